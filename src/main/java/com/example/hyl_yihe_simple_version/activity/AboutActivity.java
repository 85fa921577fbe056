/*
 * Shows the version number from MainActivity.Version. Both the back label and the system back key
 * end in onBackPressed, which finishes and plays the closing animation.
 */
package com.example.hyl_yihe_simple_version.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.example.hyl_yihe_simple_version.R;

/***
 * 关于界面：软件名称与版本号
 ***/
public class AboutActivity extends Activity {

	private TextView back_tv;//返回按钮
	private TextView version_tv;//版本号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		version_tv = (TextView) findViewById(R.id.textView1);
		version_tv.setText("版本号：" + MainActivity.Version);

		back_tv = (TextView) findViewById(R.id.activity_about_back);
		back_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AboutActivity.this.onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super, so this animation replaces the default exit transition.
		overridePendingTransition(R.anim.activity_close_open, R.anim.activity_close_exit);
	}
}
