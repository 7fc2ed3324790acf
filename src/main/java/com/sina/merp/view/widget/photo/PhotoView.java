/*
 * A custom view whose context menu offers two ways to get a photo: picking one from the album or
 * taking one with the camera. The album item builds an image picker intent and starts it from the
 * current top activity. The camera item hands that same top activity to PhotoController. Both
 * items call LockController.forceForeground() before leaving the app. Results come back to that
 * activity, not to this view.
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

public class PhotoView extends BasicView {

    public PhotoView(Context context) {
        super(context);
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        MenuItem fromAlbum = menu.add(getResources().getString(R.string.photo_from_album));
        MenuItem fromCamera = menu.add(getResources().getString(R.string.photo_from_camera));
        fromAlbum.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            // ACTION_OPEN_DOCUMENT only exists from API 19, so the lint check is silenced and the
            // SDK test below keeps older devices on ACTION_GET_CONTENT.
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
                // The request code lets the top activity's onActivityResult recognise the album
                // result; the view itself never receives it.
                AppManager.create().topActivity().startActivityForResult(intent, ActivitySwitcher.RequestCode.ALBUM);
                // Returning false leaves the click unconsumed, so normal menu item dispatch still
                // runs after this listener.
                return false;
            }
        });
        
        fromCamera.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				LockController.forceForeground();
				// The camera launch and its request code are handled inside PhotoController; only
				// the activity to launch from is chosen here.
				PhotoController.startCamera(AppManager.create().topActivity());
				return false;
			}
		});
        
        // The parent is called after the two adds, so any items it adds come after them.
        super.onCreateContextMenu(menu);
    }

}
