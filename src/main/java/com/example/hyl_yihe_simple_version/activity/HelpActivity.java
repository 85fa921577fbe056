/*
 * Shows a help screen that pairs each entry of the help_problems string array with the entry at
 * the same index in help_solves. The resulting UserProblem list goes to the UserHelpView. The back
 * text and the system back key both leave through onBackPressed.
 */
package com.example.hyl_yihe_simple_version.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.example.hyl_yihe_simple_version.R;
import com.example.hyl_yihe_simple_version.entity.UserProblem;
import com.example.hyl_yihe_simple_version.view.UserHelpView;

import java.util.ArrayList;
import java.util.List;

/***
 * 显示帮助界面
 * 
 * 
 ***/
public class HelpActivity extends Activity {

	
	private TextView back_tv;//返回按钮
	private UserHelpView help_view;//问题列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		
		back_tv=(TextView) findViewById(R.id.activity_help_back);
		back_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HelpActivity.this.onBackPressed();
			}
		});

		// 问题与解答按下标一一对应
		String[] problems = getResources().getStringArray(R.array.help_problems);
		String[] solves = getResources().getStringArray(R.array.help_solves);
		List<UserProblem> list = new ArrayList<UserProblem>();
		// solves must have at least as many entries as problems, or the loop fails with an index
		// error; any extra solves are ignored.
		for (int i = 0; i < problems.length; i++) {
			list.add(new UserProblem(problems[i], solves[i]));
		}
		help_view = (UserHelpView) findViewById(R.id.activity_help_list);
		help_view.setData(list);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super.onBackPressed, so this close animation replaces the default one.
		overridePendingTransition(R.anim.activity_close_open, R.anim.activity_close_exit);	
	}

	
}
