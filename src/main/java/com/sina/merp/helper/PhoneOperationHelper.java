/*
 * Adds or updates a contact in the device address book from JSON sent by the web layer, and
 * reports to a JavaScript callback whether a matching contact already exists. Both public entry
 * points parse the JSON and call checkInfoExist, which looks for a contact with the same display
 * name and then matches it by phone number, email or organization. When nothing matches,
 * operateContactInfo inserts a new raw contact. When a contact matches, it keeps the values in
 * instance fields and shows a confirmation dialog, and only that dialog's OK handler runs the
 * update. The class is a process-wide singleton, so the pending fields are shared by all callers.
 */
package com.sina.merp.helper;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.widget.Toast;

import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.view.widget.dialog.ContactUpdateTipDlg;
import com.sina.merp.view.widget.web.interfaces.back.JavaScriptCommon;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneOperationHelper {
	/**
	 * Public and volatile; getInstance creates it once through double-checked locking.
	 */
	public static volatile PhoneOperationHelper phoneOperation = null;
	/**
	 * The m_ fields carry a pending update from operateContactInfo to the dialog listener; a
	 * second matching call before the user confirms overwrites them.
	 */
	private String m_contactId;						//联系人ID
	private String m_personName;					//联系人名字
	
	private String m_mobileNum;						//联系人手机号码
	private String m_telNum;						//联系人座机号码
	private String m_email;							//电子邮箱
	private String m_departName;					//所在部门
	
	private PhoneOperationHelper(){
		
	}
	
	public static PhoneOperationHelper getInstance(){
		if(phoneOperation == null){
			synchronized (PhoneOperationHelper.class) {
				if(phoneOperation == null){
					phoneOperation = new PhoneOperationHelper();
				}
			}
		}
		
		return phoneOperation;
	}
	
	/**检查通讯录中是否联系人是否存在，若存在返回联系人ID(require: permission 和 判断社交方式)
	 * 参数1：联系人姓名，参数2：座机号码，参数3：移动电话号码，参数4：邮箱，参数5：部门名称，参数6：是否是保存操作
	 */
	private String checkInfoExist(String personName, String telNum,String mobileNum,String email,String departName,boolean isSaving){
		//1.通过uri 获取sqlite中contacts表中的内容
		ContentResolver resolver = MerpApplication.getContext().getContentResolver();
		// Reads every row of the aggregated contacts table; a null cursor returns "fail", which
		// callers handle apart from null (no match).
		Uri uri = Uri.parse("content://com.android.contacts/contacts");
		Cursor cursor = resolver.query(uri, null, null, null, null);
		if(cursor == null){
			return "fail";
		}
		
		//2.查询名字相同的联系人
		while(cursor.moveToNext()){
			
			// The contact _ID is the key that the Data, Email and Phone queries below filter on,
			// and it is what a match returns.
			String idByName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			String nameCol = cursor.getString(cursor.getColumnIndex("display_name"));
			// Exact, case-sensitive comparison with display_name, so "Li Lei" does not match "li
			// lei" or "Li  Lei".
			if(nameCol != null && nameCol.equals(personName)){
				//3.移动电话和座机号码都为空，这是根据邮箱对比，否则根据电话号码对比
				if((telNum==null || telNum.equals("")) && (mobileNum == null || mobileNum.equals(""))){
					//3.1联系人的邮箱地址为空，则根据部门名称对比
					if(email == null || email.equals("")){
						// Selects this contact's Organization rows; each row's DATA value is
						// compared with the given department and the first equal one returns the
						// id.
						String orgWhere = ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.CommonDataKinds.Organization.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE+ "'";
				        String[] orgWhereParams = new String[]{idByName};
				        Cursor orgCur = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Organization.DATA, ContactsContract.CommonDataKinds.Organization.TITLE }, orgWhere, orgWhereParams, null);
				        // With no organization rows the loop is skipped, and a null departName
				        // never matches.
				        if(orgCur.moveToFirst()){
				        	do{
				        		String departTemp = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
				        		if(departName != null && departName.equals(departTemp) || (departName != null && departName.equals(departTemp))){
				        			orgCur.close();
				        			cursor.close();
				        			return idByName;
				        		}
				        	}while(orgCur.moveToNext());
				        }
				        orgCur.close();
					}else{
						//3.2联系人的邮箱地址不为空，则根据邮箱对比
						//通过联系人ID查询邮箱列表信息
						 Cursor emails = MerpApplication.getContext().getContentResolver().query(Email.CONTENT_URI,null,Email.CONTACT_ID +" = "+idByName, null, null);
						 //遍历邮箱信息
						 if(emails.moveToFirst()){
							 do {
								 // Each email row of the contact is compared exactly with the
								 // given address; the first equal one closes both cursors and
								 // returns the id.
								 String emailTemp = emails.getString(emails.getColumnIndex(Email.DATA));
								 if((email != null && emailTemp.equals(email)) || (email != null && emailTemp.equals(email))){
									 emails.close();
									 cursor.close();
									 return idByName;
								 }
							 } while (emails.moveToNext());
						 }
						 emails.close();
					}
				}
				
				//4.根据电话号码判断联系人是否已经存在,判断是同一个联系人
				Cursor phones = MerpApplication.getContext().getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + idByName, null, null);
				//遍历查询电话网格数据
				while(phones.moveToNext()){
					// Numbers are compared as exact strings, so "13800000000" does not match "138
					// 0000 0000". This phone check runs for every same-name contact, including
					// after the email or organization test failed; with both numbers null it
					// cannot match.
					String number = phones.getString(phones.getColumnIndex(Phone.DATA1));
					if((telNum != null && number.equals(telNum)) || (mobileNum != null && number.equals(mobileNum))){
						phones.close();
						cursor.close();
						return idByName;
					}

				}
				phones.close();
			}
		}
		// No same-name contact matched: null means "not found", which is different from "fail".
		cursor.close();
		return null;
	}
	
	//保存联系人信息或修改联系人信息
	public void operateContactInfo(String contactInfoStr,String callback){
		//取出json信息
		String departName = null;		//部门名字
		String personName = null;		//联系人名字
		String mobileNum = null;		//移动电话号码
		String telNum = null;			//座机电话号码
		String email = null;			//邮箱
		
		//将json字符串中的内容取出
		JSONObject contactJson;
		// Each key is optional; a parse error leaves every field null, so a bad string ends at the
		// name check below.
		try {
			contactJson = new JSONObject(contactInfoStr);
			if(contactJson.has("departName")){
				departName = contactJson.getString("departName");
			}
			if(contactJson.has("personName")){
				personName = contactJson.getString("personName");
			}
			if(contactJson.has("telNum")){
				telNum = contactJson.getString("telNum");
			}
			if(contactJson.has("mobileNum")){
				mobileNum = contactJson.getString("mobileNum");
			}
			if(contactJson.has("email")){
				email = contactJson.getString("email");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		//a.取出的json内容非法，调用失败
		if(personName == null || personName.equals("")){
			// A missing or empty personName returns silently, with no toast.
			return;
		}
		//b.查询所要添加的联系人信息是否存在
		String result = checkInfoExist(personName, telNum, mobileNum, email, departName, true);
		//c.调用失败情况
		if(result!=null && result.equals("fail")){
			// "fail" means the contacts query itself returned no cursor.
			Toast.makeText(MerpApplication.getContext(), MerpApplication.getContext().getResources().getString(R.string.phone_contact_add_fail), Toast.LENGTH_SHORT).show();
			return;
		}else if(result!=null){
			//d.不是保存联系人，由于联系人已在，提示是否修改原有的联系人的信息
			m_personName = personName;
			m_mobileNum = mobileNum;
			m_email = email;
			m_departName = departName;
			m_telNum = telNum;
			m_contactId = result;
			// The dialog opens over the current top activity; the values stored just above are
			// what its OK handler writes.
			ContactUpdateTipDlg updateDlg = new ContactUpdateTipDlg(AppManager.create().topActivity(), m_updateListener,  R.style.PopupDialog);
			updateDlg.show();
		}else{
			// No match: the new contact is inserted directly, without asking the user.
			saveContactInfo(departName, personName, telNum,mobileNum, email);
		}
	}
	
	//当所要添加的联系人不存在时，添加联系人
	private void saveContactInfo(String departName,String personName,String phoneNum,String mobileNum,String email){
		//保存联系人信息
				ContentResolver resolver = MerpApplication.getContext().getContentResolver();
				ContentValues values = new ContentValues();
				// Aggregation is disabled so the provider keeps this raw contact separate instead
				// of joining it to an existing contact with similar data.
				values.put(ContactsContract.RawContacts.AGGREGATION_MODE,ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED); // 禁止自动聚合
				
				//向rawcontact表中插入一条空的联系人数据
				Uri rawContactUri = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values);
				
				if(rawContactUri == null){
					Toast.makeText(MerpApplication.getContext(), MerpApplication.getContext().getResources().getString(R.string.phone_contact_add_fail), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The new raw contact id links every data row inserted below.
				long rawContactId = ContentUris.parseId(rawContactUri);
				
				//向data表中插入数据
				//姓名数据
				values.clear();
				values.put(Data.RAW_CONTACT_ID, rawContactId);
				values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
				// The name row is always written; the department, phone and email rows are written
				// only when their value is non-empty.
				values.put(StructuredName.DATA1, personName);
				resolver.insert(Data.CONTENT_URI, values);
				
				//公司名字数据
				if(departName!=null && !departName.equals("")){
					values.clear();
					values.put(Data.RAW_CONTACT_ID, rawContactId);
					values.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
					values.put(Organization.DATA, departName);
					values.put(Organization.TYPE, Organization.TYPE_WORK);
					resolver.insert(Data.CONTENT_URI, values);
				}
				
				//移动电话号码数据
				if(mobileNum!=null && !mobileNum.equals("")){
					values.clear();
					values.put(Data.RAW_CONTACT_ID, rawContactId);
					values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
					values.put(Phone.DATA1, mobileNum);
					// The mobile number is stored as TYPE_MOBILE and the office number as
					// TYPE_WORK; updateContactInfo filters on these types to find each row again.
					values.put(Phone.TYPE, Phone.TYPE_MOBILE);
					resolver.insert(Data.CONTENT_URI, values);
				}
				
				//公司电话号码数据
				if(phoneNum!=null && !phoneNum.equals("")){
					values.clear();
					values.put(Data.RAW_CONTACT_ID, rawContactId);
					values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
					values.put(Phone.DATA1, phoneNum);
					values.put(Phone.TYPE, Phone.TYPE_WORK);
					resolver.insert(Data.CONTENT_URI, values);
				}
				
				//电子邮件数据
				if(email!=null && !email.equals("")){
					values.clear();
					values.put(Data.RAW_CONTACT_ID, rawContactId);
					values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
					values.put(Email.DATA1, email);
					values.put(Email.TYPE, Email.TYPE_WORK);
					resolver.insert(Data.CONTENT_URI, values);
				}
				
				// Shown once the raw contact exists; the results of the data-row inserts are not
				// checked.
				Toast.makeText(MerpApplication.getContext(), MerpApplication.getContext().getResources().getString(R.string.phone_contact_add_succuss), Toast.LENGTH_SHORT).show();
	}
	
	//当存在这样的联系人时，更新联系人
	private void updateContactInfo(String departName,String personName,String phoneNum ,String mobilePhone,String email,String contactId){
		// All string arguments must be non-null because isEmpty is called on them; onInputOK turns
		// nulls into empty strings before calling this.
		ContentResolver resolver = MerpApplication.getContext().getContentResolver();
		ContentValues values = new ContentValues();
		//更新名字
		values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, personName);
		// Filtering by CONTACT_ID and MIMETYPE updates the name rows of every raw contact joined
		// into this contact.
		resolver.update(ContactsContract.Data.CONTENT_URI,
				values,
				ContactsContract.Data.CONTACT_ID + "=?" + " and "
				+ ContactsContract.Data.MIMETYPE + "=?",
				new String[] { contactId,
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }); 
		
		//更新公司名字 (an empty value was not sent, so the stored one stays; likewise below)
		values.clear();
		values.put(ContactsContract.CommonDataKinds.Organization.DATA,departName);
		values.put(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
		if (!departName.isEmpty())
		resolver.update( ContactsContract.Data.CONTENT_URI, 
		values, 
		ContactsContract.Data.CONTACT_ID+ "=?" + " and " 
		+ ContactsContract.Data.MIMETYPE + "=?", 
		new String[] {contactId,
		ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE});
		
		//更新公司电话
		values.clear();
		values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNum);
		values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
		// The TYPE filter limits this to TYPE_WORK phone rows; update never inserts, so a contact
		// with no such row still has none afterwards.
		if (!phoneNum.isEmpty())
		resolver.update(ContactsContract.Data.CONTENT_URI, 
		values,
		ContactsContract.Data.CONTACT_ID + "=?"
		+ " and " + ContactsContract.Data.MIMETYPE + "=?" + " and " + ContactsContract.CommonDataKinds.Phone.TYPE+"=?", 
		new String[]{ contactId,
		ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_WORK)});
		
		//更新移动电话号码
		values.clear();
		values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, mobilePhone);
		values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		// Same as above for TYPE_MOBILE rows, so the mobile and office numbers change
		// independently.
		if (!mobilePhone.isEmpty())
		resolver.update(ContactsContract.Data.CONTENT_URI, 
		values,
		ContactsContract.Data.CONTACT_ID + "=?"
		+ " and " + ContactsContract.Data.MIMETYPE + "=?" + " and " + ContactsContract.CommonDataKinds.Phone.TYPE+"=?", 
		new String[]{ contactId,
		ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)});
		
		//更新邮箱
		values.clear();
		values.put(Email.DATA1, email);
		// Phone.TYPE and Email.TYPE name the same data column, so this filter selects the
		// contact's work email rows.
		if (!email.isEmpty())
		resolver.update(ContactsContract.Data.CONTENT_URI,
		values,
		ContactsContract.Data.CONTACT_ID + "=?" 
		+ " AND " + ContactsContract.Data.MIMETYPE+ " = ?" 
		+ " AND " + ContactsContract.CommonDataKinds.Phone.TYPE+ "=?",
		new String[] { contactId,
		ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, String.valueOf(Email.TYPE_WORK)});
		
		// Shown even when no row changed, since the update counts are not checked.
		Toast.makeText(MerpApplication.getContext(), MerpApplication.getContext().getResources().getString(R.string.phone_contact_update_succuss), Toast.LENGTH_SHORT).show();
	}
	
	/**检查联系人是否存在(require: permission & web端传入的json解析)
	 * 1.解析json内容->personName,mobileNum,phoneNum,email,departName
	 * 2.通过personName在通讯录的所有联系人中进行比对是否有相同名字的联系人，若有则进行如下比较：
		a. 若穿过来的联系人信息的手机号码，办公电话号码皆不存在，则比对邮箱或公司名称是否相同，若相同 则是同一个联系人，否则不是。
		b. 若传过来的联系人信息的手机号码，办公电话有一个存在，则依此判断是否是同一个联系人即可	
	 * @param chenckInfo:联系人信息
	 * @param callback:存在与否结果回调
	 */
	public void checkContactInfo(String chenckInfo,String callback){
		String departName = null;
		String personName = null;
		String mobilePhone = null;
		String phoneNum = null;
		String email = null;
		//解析json内容
		JSONObject checkContactJson;
		try {
			checkContactJson = new JSONObject(chenckInfo);
			// optString with a null fallback leaves absent keys null; a parse error leaves all of
			// them null.
			personName = checkContactJson.optString("personName", null);
			departName = checkContactJson.optString("departName", null);
			phoneNum = checkContactJson.optString("telNum", null);
			mobilePhone = checkContactJson.optString("mobileNum", null);
			email = checkContactJson.optString("email", null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		//3.查看联系人是否存在，返回存在与不存在状态
		String result = checkInfoExist(personName, phoneNum, mobilePhone, email, departName, true);
		// "fail" is also reported as notexist, so the web side only ever receives one of these two
		// strings.
		if(result!=null && !result.equals("fail")){
			JavaScriptCommon.phoneCheckContactCallback(callback, "exist");
		}else{
			JavaScriptCommon.phoneCheckContactCallback(callback, "notexist");
		}
	}
	
	/**
	 * Shared by every update dialog; it reads the pending m_ fields at the moment OK is pressed,
	 * not when the dialog was shown.
	 */
	private ContactUpdateTipDlg.OnUpdateListener m_updateListener  = new ContactUpdateTipDlg.OnUpdateListener() {
		
		@Override
		public void onInputOK() {
			// Nulls become empty strings because updateContactInfo calls isEmpty on each; an empty
			// value then leaves that stored field as it was.
			if(m_departName == null){
				m_departName = "";
			}
			if(m_telNum == null){
				m_telNum = "";
			}
			if(m_mobileNum == null){
				m_mobileNum = "";
			}
			if(m_email == null){
				m_email = "";
			}
			
			// Without a contact id and a name nothing is written.
			if(m_contactId != null && !m_contactId.equals("") && m_personName != null && !m_personName.equals("")){
				updateContactInfo(m_departName, m_personName, m_telNum, m_mobileNum, m_email,m_contactId);
			}
		}
		
		// Cancel writes nothing and leaves the pending fields as they are; the next matching
		// operateContactInfo call replaces them.
		@Override
		public void onCancel() {
			
		}
		
	};
}
