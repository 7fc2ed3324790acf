/*
 * Checks the contact calls that a page makes on AI_COMMON, run against DeviceContacts.
 * check_contact_info answers through a javascript: callback URL. add_contact_info writes the
 * contact and shows a toast, and adding a known contact again opens an update dialog. Each call is
 * followed by idle, so its posted work has run before the toast or the loaded URL is read.
 */
package com.sina.merp.helper;

import static com.sina.merp.sub_activity.BrowserActivityTest.APP;
import static com.sina.merp.sub_activity.BrowserActivityTest.home;
import static com.sina.merp.sub_activity.BrowserActivityTest.idle;
import static com.sina.merp.sub_activity.BrowserActivityTest.open;
import static com.sina.merp.sub_activity.BrowserActivityTest.web;
import static org.junit.Assert.assertEquals;

import com.sina.merp.Backend;
import com.sina.merp.R;
import com.sina.merp.view.widget.web.interfaces.forward.AI_COMMON;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneOperationHelperTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * One person as the page sends it, as JSON. mobileNum is stored as the phone and departName as
     * the organization.
     */
    static final String LISI = "{\"personName\":\"李四\",\"departName\":\"技术部\",\"telNum\":\"010-62675000\","
            + "\"mobileNum\":\"13800000002\",\"email\":\"lisi@corp.example\"}";

    /**
     * Opens the app page in the browser and returns its AI_COMMON interface, through which the
     * tests call as the page's script would.
     */
    static AI_COMMON page() {
        open(home(), APP);
        return (AI_COMMON) web().getJavascriptInterface("AI_COMMON");
    }

    @Test
    public void aPageAddsAContactAndFindsItThen() {
        // The provider is registered before the page calls, so the app's resolver reaches it under
        // com.android.contacts.
        DeviceContacts.install();
        AI_COMMON page = page();
        page.check_contact_info(LISI, "onCheck");
        idle();
        // The answer is loaded as javascript:<callback>('<result>'), here with the callback name
        // onCheck passed in and the result notexist.
        assertEquals("javascript:onCheck('notexist');", web().getLastLoadedUrl());

        page.add_contact_info(LISI, "onAdd");
        idle();
        assertEquals("添加联系人成功", ShadowToast.getTextOfLatestToast());
        assertEquals("13800000002", DeviceContacts.value("李四", "vnd.android.cursor.item/phone_v2") );
        assertEquals("技术部", DeviceContacts.value("李四", "vnd.android.cursor.item/organization"));

        page.check_contact_info(LISI, "onCheck");
        idle();
        assertEquals("javascript:onCheck('exist');", web().getLastLoadedUrl());
    }

    @Test
    public void addingAKnownContactOffersToUpdateIt() {
        DeviceContacts.install();
        AI_COMMON page = page();
        page.add_contact_info(LISI, "onAdd");
        idle();
        // the page leaves the mail out this time: the stored one stays
        page.add_contact_info(LISI.replace("技术部", "测试部").replace(",\"email\":\"lisi@corp.example\"", ""), "onAdd");
        idle();
        // btn_ok_dlg accepts the dialog's offer to update the stored contact.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok_dlg).performClick();
        assertEquals("更新联系人成功", ShadowToast.getTextOfLatestToast());
        assertEquals("测试部", DeviceContacts.value("李四", "vnd.android.cursor.item/organization"));
        assertEquals("lisi@corp.example", DeviceContacts.value("李四", "vnd.android.cursor.item/email_v2"));
    }

    @Test
    public void withoutTheContactsAddingFails() {
        // With no DeviceContacts installed, no contacts provider is registered, and the add ends
        // in its failure toast.
        AI_COMMON page = page();
        page.add_contact_info(LISI, "onAdd");
        idle();
        assertEquals("添加联系人失败", ShadowToast.getTextOfLatestToast());
    }
}
