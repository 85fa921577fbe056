/*
 * closeSoftKeyboard puts a touch listener on a given view so that any touch on it hides the soft
 * keyboard for the hosting activity's window.
 */
package com.example.hyl_yihe_simple_version.frg;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 用来关闭Fragment中的软键盘，包括带EditText的fragment
 */
public class BaseFrg extends Fragment {
	protected void closeSoftKeyboard(View view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// peekDecorView returns null if the window has no decor view yet; then nothing is
				// hidden.
				View view = getActivity().getWindow().peekDecorView();
				if (view != null) {
					InputMethodManager inputmanger = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				// Returning true consumes every touch, so the view's own touch handling after this
				// listener does not run.
				return true;
			}
		});
	}
}
