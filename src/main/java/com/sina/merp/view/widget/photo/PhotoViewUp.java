/*
 * A view whose context menu lets the user pick an image from the album or take a new one with the
 * camera. It behaves the same way as PhotoView. The album choice starts an image picker from the
 * topmost activity with the ALBUM request code. The camera choice delegates to PhotoController.
 * Each path first calls LockController.forceForeground().
 */
package com.sina.merp.view.widget.photo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.sina.merp.intent.ActivitySwitcher;
import com.sina.merp.AppManager;
import com.sina.merp.R;
import com.sina.merp.sub_activity.photo.PhotoController;
import com.sina.merp.view.widget.basic.BasicView;
import com.sina.merp.view.widget.lock.LockController;

public class PhotoViewUp extends BasicView {

    public PhotoViewUp(Context context) {
        super(context);
    }
    
    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        MenuItem fromAlbum = menu.add(getResources().getString(R.string.photo_from_album));
        MenuItem fromCamera = menu.add(getResources().getString(R.string.photo_from_camera));
        fromAlbum.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            // The annotation covers ACTION_OPEN_DOCUMENT, an API 19 constant; the version check
            // means it is only used on devices that have it.
            @SuppressLint("InlinedApi")
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent();
                // Open what kind of type entity
                intent.setType("image/*");
                // Check the sdk version to choose action
                if (Build.VERSION.SDK_INT >= 19) {
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                } else {
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                }
                
                LockController.forceForeground();
                // The selected image is delivered to the top activity's onActivityResult under
                // RequestCode.ALBUM; this view does not see the result.
                AppManager.create().topActivity().startActivityForResult(intent, ActivitySwitcher.RequestCode.ALBUM);
                // False means the listener does not consume the click, so the menu's default
                // handling still follows.
                return false;
            }
        });
        
        fromCamera.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				LockController.forceForeground();
				PhotoController.startCamera(AppManager.create().topActivity());
				return false;
			}
		});
        
        // Calling the parent last places anything it adds after the two photo items.
        super.onCreateContextMenu(menu);
    }

}
