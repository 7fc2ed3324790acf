package com.sina.merp.basicactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sina.merp.AppManager;

import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of the app's activities. onCreate registers the activity with AppManager, then runs
 * setRootView, initData and initWidget, in that order. Setting the content view binds every
 * @BindView field to its view; a field bound with click = true gets this activity as its click
 * listener, and its clicks reach widgetClick.
 */
public abstract class MerpActivity extends Activity implements View.OnClickListener,
		I_Activity, I_Broadcast, I_SwtichActivity {

	/**
	 * This activity itself, for use inside inner classes.
	 */
	public Activity aty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		aty = this;
		AppManager.create().addActivity(this);
		KJLoger.state(getClass().getName(), "---------onCreate ");
		super.onCreate(savedInstanceState);
		setRootView();
		initData();
		initWidget();
		registerBroadcast();
	}

	/**
	 * Sets each field of owner (and of its superclasses up to, not including, the framework's
	 * classes) annotated with @BindView to root.findViewById(id). A field with click = true gets
	 * the listener as its OnClickListener. Static fields are set as well.
	 */
	public static void bindViews(Object owner, View root, View.OnClickListener listener) {
		if (owner == null || root == null) {
			return;
		}
		for (Class<?> cls = owner.getClass(); cls != null && !cls.getName().startsWith("android."); cls = cls.getSuperclass()) {
			for (Field field : cls.getDeclaredFields()) {
				BindView bindView = field.getAnnotation(BindView.class);
				if (bindView == null) {
					continue;
				}
				try {
					View view = root.findViewById(bindView.id());
					field.setAccessible(true);
					field.set(Modifier.isStatic(field.getModifiers()) ? null : owner, view);
					if (bindView.click() && view != null) {
						view.setOnClickListener(listener);
					}
				} catch (Exception e) {
					throw new RuntimeException("cannot bind " + cls.getName() + "." + field.getName(), e);
				}
			}
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		bindViews(this, getWindow().getDecorView(), this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		bindViews(this, getWindow().getDecorView(), this);
	}

	@Override
	public void setRootView() {
	}

	@Override
	public void initData() {
	}

	@Override
	public void initWidget() {
	}

	@Override
	public void widgetClick(View v) {
	}

	@Override
	public void onClick(View v) {
		widgetClick(v);
	}

	@Override
	public void registerBroadcast() {
	}

	@Override
	public void unRegisterBroadcast() {
	}

	@Override
	protected void onStart() {
		super.onStart();
		KJLoger.state(getClass().getName(), "---------onStart ");
	}

	@Override
	protected void onResume() {
		super.onResume();
		KJLoger.state(getClass().getName(), "---------onResume ");
	}

	@Override
	protected void onPause() {
		super.onPause();
		KJLoger.state(getClass().getName(), "---------onPause ");
	}

	@Override
	protected void onStop() {
		super.onStop();
		KJLoger.state(getClass().getName(), "---------onStop ");
	}

	@Override
	protected void onDestroy() {
		unRegisterBroadcast();
		AppManager.create().removeActivity(this);
		super.onDestroy();
		KJLoger.state(getClass().getName(), "---------onDestroy ");
	}

	@Override
	public void showActivity(Activity aty, Intent it) {
		aty.startActivity(it);
	}

	@Override
	public void showActivity(Activity aty, Class<?> cls) {
		showActivity(aty, new Intent(aty, cls));
	}

	@Override
	public void showActivity(Activity aty, Class<?> cls, Bundle extras) {
		Intent intent = new Intent(aty, cls);
		intent.putExtras(extras);
		showActivity(aty, intent);
	}

	@Override
	public void skipActivity(Activity aty, Intent it) {
		showActivity(aty, it);
		aty.finish();
	}

	@Override
	public void skipActivity(Activity aty, Class<?> cls) {
		showActivity(aty, cls);
		aty.finish();
	}

	@Override
	public void skipActivity(Activity aty, Class<?> cls, Bundle extras) {
		showActivity(aty, cls, extras);
		aty.finish();
	}
}
