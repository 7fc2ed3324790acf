/*
 * Logs each lifecycle callback of subclass fragments through KJLoger.state, tagged with the
 * runtime class name so each subclass appears under its own name. onAttach, onStart,
 * onViewCreated, onCreate and onDetach log after calling super. onResume, onPause, onStop and
 * onDestroyView log before it. No callback changes behaviour beyond logging.
 */
package com.sina.merp.basicfragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import org.kymjs.kjframe.utils.KJLoger;

/**
 * Abstract, so only concrete subclasses are created; it declares no abstract methods of its own.
 */
public abstract class MerpFragment extends BasicFragment {
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		KJLoger.state(getClass().getName(), "---------onAttach ");
	}

	@Override
	public void onStart() {
		super.onStart();
		KJLoger.state(getClass().getName(), "---------onStart ");
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		KJLoger.state(getClass().getName(), "---------onViewCreated ");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KJLoger.state(getClass().getName(), "---------onCreateView ");
	}

	@Override
	public void onResume() {
		KJLoger.state(getClass().getName(), "---------onResume ");
		super.onResume();
	}

	@Override
	public void onPause() {
		KJLoger.state(getClass().getName(), "---------onPause ");
		super.onPause();
	}

	@Override
	public void onStop() {
		KJLoger.state(getClass().getName(), "---------onStop ");
		super.onStop();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		KJLoger.state(getClass().getName(), "---------onDetach ");
	}

	@Override
	public void onDestroyView() {
		KJLoger.state(getClass().getName(), "---------onDestroy ");
		super.onDestroyView();
	}

}
