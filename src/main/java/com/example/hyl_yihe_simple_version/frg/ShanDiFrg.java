/*
 * Fragment that shows the frg_shandi layout. onCreateView keeps the inflated view, and
 * onActivityCreated, which runs after it, passes that view to closeSoftKeyboard. Inflating with a
 * null parent ignores the root's layout_* attributes.
 */
package com.example.hyl_yihe_simple_version.frg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.hyl_yihe_simple_version.R;

public class ShanDiFrg extends BaseFrg {
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.frg_shandi, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		closeSoftKeyboard(view);
	}
}
