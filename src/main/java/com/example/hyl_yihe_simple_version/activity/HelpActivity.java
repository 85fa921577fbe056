package com.example.hyl_yihe_simple_version.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.example.hyl_yihe_simple_version.R;

/***
 * 显示帮助界面
 * 
 * 
 ***/
public class HelpActivity extends Activity {

	
	private TextView back_tv;//返回按钮

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		
		back_tv=(TextView) findViewById(R.id.activity_help_back);
		back_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This goes through onBackPressed so the custom closing animation also runs for
				// this button.
				HelpActivity.this.onBackPressed();
			}
		});
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super so this transition replaces the default one.
		overridePendingTransition(R.anim.activity_close_open, R.anim.activity_close_exit);	
	}

	
}
