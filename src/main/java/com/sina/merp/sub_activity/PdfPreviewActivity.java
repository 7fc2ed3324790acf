/*
 * Shows a PDF taken from one of several sources named by the launching intent: a read-only file
 * fetched through FileManager, a chat SDK file fetched with EMClient downloadFile, a regular file
 * fetched through setInfo, or a file already on disk. initData picks the source. The chat SDK
 * callbacks move to the UI thread with runOnUiThread before they call downloadFinish.
 * downloadFinish closes the loading dialog, checks the file, refuses files over 30 MB and
 * otherwise hands the file to PDFView. The loading dialog is created through the handler field and
 * dismissed on completion or in onDestroy.
 */
package com.sina.merp.sub_activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMFileMessageBody;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.basicactivity.TitleBarActivity;
import com.sina.merp.filemanager.FileManager;
import com.sina.merp.utils.CommonUtils;
import com.sina.vdun.internal.utils.ToastUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.kymjs.kjframe.ui.BindView;

public class PdfPreviewActivity extends TitleBarActivity implements OnPageChangeListener, OnLoadCompleteListener {

    /**
     * Static, so these values are shared by every instance of the activity. Only the read-only
     * branch of initData sets them, and only its delayed download runnable reads them.
     */
    private static String fileReadId;
    private static String fileReadName;

    private boolean readOnly = false;

    /**
     * initWidget assigns these fields again with findViewById, using the same layout ids.
     */
    @BindView(id = R.id.pdfview)
    private PDFView pdfView;
    
    @BindView(click = true, id = R.id.titlebar_img_back)
    private ImageView imgBack;
    
    @BindView(click = false, id = R.id.titlebar_img_menu)
    private ImageView imgMenu;
    
    @BindView(click = true, id = R.id.titlebar_text_title)
    private TextView textTitle;
    /**
     * Null until progressThread's message is handled, which is why downloadFinish, loadComplete
     * and onDestroy each check it before dismissing.
     */
    private MaterialDialog materialDialog;

    /**
     * The handler is created while the activity is constructed on the main thread. handleMessage
     * therefore runs there even though progressThread sends from a worker thread, so building and
     * showing the dialog is allowed. Returning false lets Handler's own handleMessage run as well.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            materialDialog = new MaterialDialog.Builder(PdfPreviewActivity.this)
                    .backgroundColor(getResources().getColor(R.color.white))
                    .contentColor(getResources().getColor(R.color.lt_setting_text_bk_color))
                    .widgetColor(getResources().getColor(R.color.lt_homeview_paint_bk_color))
                    .content("加载中...").progress(true, 0).cancelable(true).progressIndeterminateStyle(true).show();
            return false;
        }
    });
    
    @Override
    public void setRootView() {
        super.setRootView();
        setContentView(R.layout.pdf_preview);
    }

    @Override
    public void  initWidget(){
        super.initWidget();

        imgBack = (ImageView)findViewById(R.id.titlebar_img_back);
        textTitle = (TextView)findViewById(R.id.titlebar_text_title);
        imgMenu = (ImageView) findViewById(R.id.titlebar_img_menu);
        imgMenu.setVisibility(View.GONE);
        pdfView = (PDFView) findViewById(R.id.pdfview);
    }

    @Override
    public void initData() {
        super.initData();

        // The readOnly extra is compared as the string "1". A missing extra or any other value
        // takes the else branch.
        final Bundle data = getIntent().getExtras();
        String readOnlyFlag = data.getString("readOnly");
        //只读文件
        if(readOnlyFlag != null && readOnlyFlag.equals("1")){
        	// The dialog is posted through progressThread and the handler, so it appears on a
        	// later pass of the main loop, not during this call.
        	new progressThread().start();
        	final String fileName = getIntent().getStringExtra("fileName");
			final String fileId = getIntent().getStringExtra("fileId");
        	this.fileReadId = fileId;
			this.fileReadName = CommonUtils.checkEndsWithInStringArray(fileName, MerpApplication.getContext().getResources().getStringArray(R.array.fileOnlyRead));
        	textTitle.setText(fileReadName);
        	//延迟后开始下载
        	new Handler().postDelayed(new Runnable() {
                public void run() {
                	FileManager.get().FileReadOnlyDownload(fileReadName, fileReadId, 0, "", false);
                }
            }, 500);
        	
        } else {
	         // A non-null msgbody selects the chat SDK path. When it is null, the file is
	         // described by separate intent extras.
	         final EMFileMessageBody messageBody = getIntent().getParcelableExtra("msgbody");
             if (messageBody == null) {
            	 // A non-null fileSecret means the file is described by separate intent strings.
            	 // Without it, the bundle keys name, file_uid, origin_file_size and MD5 are used
            	 // instead.
            	 final String fileSecret = getIntent().getStringExtra("fileSecret");
            	 if (fileSecret != null){
            		 final String fileName = getIntent().getStringExtra("fileName");
        			 final String fileId = getIntent().getStringExtra("fileId");
        			 final String fileRemoteUrl = getIntent().getStringExtra("fileRemoteUrl");
        			 final String fileLocalUrl = getIntent().getStringExtra("fileLocalUrl");
        			 textTitle.setText(fileName);
        			 // The order of preference is name plus id through FileManager first, then the
        			 // local path, and with neither of these a download of the remote URL on a new
        			 // thread.
        			 if (fileName != null && fileId != null){
        				 final String file = CommonUtils.checkEndsWithInStringArray(fileName, MerpApplication.getContext().getResources().getStringArray(R.array.fileOnlyRead));
                    	 FileManager.get().FileReadOnlyDownload(file, fileId, 0, "",false);         
        			 }else if (fileLocalUrl != null){
        	             if (new File(fileLocalUrl).exists()){  //如果已经存在本地的时候。则不下载
        	                 downloadFinish(new File(fileLocalUrl));
        	             }else{
        	            	 // If the local file is missing, the download to that path starts 1 s
        	            	 // later on the main thread.
        	            	 new Handler().postDelayed(new Runnable() {
        	 					@Override
        	 					public void run() {
        	 						loadPdf(fileSecret, fileRemoteUrl, fileLocalUrl);
        	 					}
        	 				}, 1000);
        	             }
        			 }else{
        				 // downloadFile reports back through callbacks that switch to the UI
        				 // thread themselves, so the call can be started from this background
        				 // thread.
        				 new Thread(new Runnable() {
        					public void run() {
        						loadPdf(fileSecret, fileRemoteUrl, fileLocalUrl);
        					}
        				}).start();
        				
        			 }
        	 	} else {
                     //普通文件 ，非环信
        	 		final String filename = CommonUtils.checkEndsWithInStringArray(data.getString("name"), MerpApplication.getContext().getResources().getStringArray(R.array.fileOnlyRead));
        	 		setInfo(filename, data.getString("file_uid"), "", data.getInt("origin_file_size"), data.getString("MD5"),false);
        	 		textTitle.setText(filename);
             	}
        	 
             } else {      //从环信获取的文件
            	 final String filename = CommonUtils.checkEndsWithInStringArray(messageBody.getFileName(), MerpApplication.getContext().getResources().getStringArray(R.array.fileOnlyRead));
            	 final String fileId = getIntent().getStringExtra("fileId");
            	 textTitle.setText(messageBody.getFileName());
            	 if(filename != null && fileId != null && !messageBody.getFileName().endsWith("pdf") && !messageBody.getFileName().endsWith("PDF")){
            	 } else {
            		 // A non-empty secret means the file must be fetched. An empty secret with a
            		 // local path means the file is already on disk. With neither, nothing is
            		 // loaded.
            		 if(!TextUtils.isEmpty(messageBody.getSecret())) {
            			 //如果环信的文件messageBody的secret不为空则要在线下载pdf文件
            			 loadPdf(messageBody);                             
            		 } else {
            			 if (!TextUtils.isEmpty(messageBody.getLocalUrl())) {
            				 //如果环信的文件messageBody的secret为空则证明pdf文件已经存在本地
            				 runOnUiThread(new Runnable() {
	           						public void run() {
	           							downloadFinish(new File(messageBody.getLocalUrl()));
	           						}
           					});
            			 } 
                     }	
            	 }
            	 
            }
        }
    }

    /**
     * Downloads the body's remote file to the body's own local path, adding the secret as the
     * share-secret header when it is present. Success opens the file through downloadFinish and
     * failure shows a toast. Progress reports are ignored.
     */
    private void loadPdf(final EMFileMessageBody messageBody) {
    	  Map<String, String> maps = new HashMap<String, String>();
			//带上环信文件的访问密钥
		  if (!TextUtils.isEmpty(messageBody.getSecret())) {
				maps.put("share-secret", messageBody.getSecret());
		  }
		  EMClient.getInstance().chatManager().downloadFile(messageBody.getRemoteUrl(), messageBody.getLocalUrl(), maps, new EMCallBack() {
				@Override
				public void onSuccess() {
					runOnUiThread(new Runnable() {
						public void run() {
							downloadFinish(new File(messageBody.getLocalUrl()));
						}
					});
				}

				@Override
				public void onProgress(int progress, String status) {
					
				}

				@Override
				public void onError(int error, String msg) {
					
					runOnUiThread(new Runnable() {
						public void run() {
							ToastUtils.show(MerpApplication.getContext(), "文件加载失败");
						}
					});
				}
		    });
	}
	
	/**
	 * Same download as the message-body variant, but the URL, path and secret come as plain intent
	 * strings. localUrl must not be null, because the success callback builds a File from it.
	 */
	private void loadPdf(String secret, String remoteUrl, final String localUrl) {
		Map<String, String> maps = new HashMap<String, String>();
		//带上环信文件的访问密钥
		    if (!TextUtils.isEmpty(secret)) {
				maps.put("share-secret", secret);
			}
			EMClient.getInstance().chatManager().downloadFile(remoteUrl, localUrl, maps, new EMCallBack() {
				@Override
				public void onSuccess() {

					runOnUiThread(new Runnable() {
						public void run() {
							downloadFinish(new File(localUrl));
						}
					});
				}

				@Override
				public void onProgress(int progress, String status) {
				}

				@Override
				public void onError(int code, String message) {
					runOnUiThread(new Runnable() {
						public void run() {
							ToastUtils.show(MerpApplication.getContext(), "文件加载失败");
						}
					});
				}
			});
		}
	
	/**
	 * Starts a regular FileManager download only when both the name and the id are present.
	 * Otherwise nothing is started.
	 */
	private void setInfo(String fileName,String fileId,String fileUnicode,int fileSize,String MD5, boolean downloadOnly){
		if(fileName != null && fileId != null){
	    	 FileManager.get().FileDownload(fileName, fileId, fileUnicode, fileSize, MD5, false);         
	    }
	}

    @Override
    public void widgetClick(View v){
        super.widgetClick(v);
         switch (v.getId()){
             case R.id.titlebar_img_back:
                 finish();
                 // Calling overridePendingTransition right after finish applies the slide-to-right
                 // exit, matching the back-key path in onKeyDown.
                 overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
            default:
                break;
        }
    }

    /**
     * In this class, both the already-local paths and the chat SDK success callbacks end here on
     * the UI thread.
     */
    public void downloadFinish(File file) {
            if ( materialDialog != null){
            	materialDialog.dismiss();
            }
	        //判断是否为pdf文件
            if ( !file.exists() || file.length() <= 0 || !checkEndsWithInArray(file.getName(), getResources().getStringArray(R.array.fileEndingPdf))) {
            	ToastUtils.show(MerpApplication.getContext(), "文件加载失败");
            } else {
            	 try {
                	  // The limit is 30 × 1024 × 1024 = 31,457,280 bytes. A file of 31,457,281
                	  // bytes gets the refusal dialog, while one of exactly 31,457,280 bytes is
                	  // opened.
                	  if (file.length() > (1024 * 1024 * 30)){
            		  //大于30M只读文件无法预览
            		  new MaterialDialog.Builder(this)
     	 	                .backgroundColor(getResources().getColor(R.color.white))
     	 	                .contentColor(getResources().getColor(R.color.lt_setting_text_bk_color))
     	 	                .buttonRippleColor(Color.parseColor("#FFF0F0F0"))
     	 	                .content("大于30M只读文件无法在线预览，如有条件请至IOS端查看")
     	 	                .positiveText("确定")
     	 	                .onPositive(new MaterialDialog.SingleButtonCallback() {
     	 	                    @Override
     	 	                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
     	 	                    	dialog.dismiss();
     	 	                    	// Confirming the refusal closes the activity, because nothing
     	 	                    	// will be shown.
     	 	                    	PdfPreviewActivity.this.finish();
     	 	                    }
     	 	                })
     	 	                .show();
            	  	} else {
	            		//文件大小合适则可以预览打开
	            		pdfView.setVisibility(View.VISIBLE);
	            		// Errors that PDFView reports go to onErrorListener. The catch only sees
	            		// what is thrown synchronously while this call chain runs.
	            		pdfView.fromFile(file)
	            		.defaultPage(0)
	            		.onError(onErrorListener)
	                    .onPageChange(this)
	                    .load();
            		  }
            	}catch (Throwable e) {
            		ToastUtils.show(MerpApplication.getContext(), "文件加载失败");
              }
            }
          
        
        }
        
    
       
      /**
       * Returns true at the first suffix that matches, and false when none match or the array is
       * empty. For example, "a.pdf" against {".pdf"} is true, but "a.PDF" is false because
       * endsWith is case-sensitive. A null name throws NullPointerException.
       */
      public static boolean checkEndsWithInArray(String checkItsEnd,
		      String[] fileEndings) {
    	  boolean endsWith = false;
          for (String aEnd : fileEndings) {
              if (checkItsEnd.endsWith(aEnd)) {
                  return true;
              }
          }
          return endsWith;
    	}

      /**
       * Applies the same suffix rule as checkEndsWithInArray.
       */
      private static boolean checkEndsWithInStringArray(String checkItsEnd,
  		      String[] fileEndings) {
      	  boolean endsWith = false;
            for (String aEnd : fileEndings) {
                if (checkItsEnd.endsWith(aEnd)) {
                	endsWith = true;
                    return endsWith;
                }
            }
            return endsWith;
      	}
        
    
      public void loadError() {
    	  ToastUtils.show(MerpApplication.getContext(), "文件加载失败");
    	 
    }

    /**
     * Dismisses the loading dialog if it exists. The page count is not used.
     */
    @Override
    public void loadComplete(int nbPages) {
    	if ( materialDialog != null){
    		materialDialog.dismiss();
    	}
    }

    @Override
    protected void onDestroy() {
    	// Drops any pending dialog message from progressThread so the callback cannot build a
    	// dialog for a destroyed activity. An open dialog is dismissed and released before the
    	// superclass teardown.
    	handler.removeCallbacksAndMessages(null);
    	if (materialDialog != null) {
    		materialDialog.dismiss();
    		materialDialog = null;
    	}
    	super.onDestroy();
    }
      
      private OnErrorListener onErrorListener = new OnErrorListener() {
    	  
          @Override
          public void onError(Throwable t) {
        	  ToastUtils.show(MerpApplication.getContext(), "文件加载失败");
          }

      };

    @Override
    public void onPageChanged(int page, int pageCount) {
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean onKeyDown = false;
		// Only the first back event (repeat count 0) finishes the screen with the slide animation
		// and is consumed. Held-down repeats and all other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
            onKeyDown = true;
		} else {
			onKeyDown = super.onKeyDown(keyCode, event);
		}
		return onKeyDown;
	}
	
	 /**
	  * Exists only to send message 0 to handler from a background thread. The handler callback
	  * ignores the message fields and builds the dialog on the main thread.
	  */
	 private class progressThread extends Thread {		
			public void run() {
				handler.sendEmptyMessage(0);
			}
	 }

}
