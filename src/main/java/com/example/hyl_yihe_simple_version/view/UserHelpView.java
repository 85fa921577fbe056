/*
 * Shows a scrollable list of help questions, each of which can expand to show its answer below it.
 * setData inflates one row per UserProblem into a vertical LinearLayout and records each row and
 * its arrow icon in lists kept in the same order. A click finds the row's index by identity and
 * passes it to showTextView, which moves one shared answer TextView under that row, so at most one
 * answer is visible.
 */
package com.example.hyl_yihe_simple_version.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.hyl_yihe_simple_version.R;
import com.example.hyl_yihe_simple_version.entity.UserProblem;

import java.util.ArrayList;
import java.util.List;

public class UserHelpView extends ScrollView {
	private LayoutInflater inflater;
	private LinearLayout mLinearLayout;
	private List<View> viewList;
	private List<ImageView> imgList;
	private List<UserProblem> list;
	private TextView mTextView;
	/**
	 * -1 means no answer is shown; otherwise it is the index of the row with the answer directly
	 * below it.
	 */
	private int mCurrentOpenIndex = -1;

	public UserHelpView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mLinearLayout = new LinearLayout(context);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		// A ScrollView takes only one direct child, so every row and the answer view go into this
		// layout.
		addView(mLinearLayout);

		inflater = LayoutInflater.from(context);
		viewList = new ArrayList<View>();
		imgList = new ArrayList<ImageView>();
		list = new ArrayList<UserProblem>();

		mTextView = new TextView(context);
		mTextView.setBackgroundColor(getResources().getColor(
				R.color.gray_15percent));
		mTextView.setTextColor(getResources()
				.getColor(R.color.gray_80percent));
		mTextView.setTextSize(15f);
		mTextView.setPadding(35, 30, 35, 30);
	}

	@SuppressLint("InflateParams")
	public void setData(List<UserProblem> list) {
		this.list = list;
		for (int i = 0; i < list.size(); i++) {
			View view = inflater.inflate(R.layout.item_user_help, null);
			TextView tv = (TextView) view.findViewById(R.id.item_user_help_tv);
			ImageView img = (ImageView) view
					.findViewById(R.id.item_user_help_img);
			img.setImageResource(R.drawable.arraw_dowm);
			// imgList, viewList and list share indices, so row i's arrow is imgList.get(i).
			imgList.add(img);
			tv.setText(list.get(i).getProblem());
			mLinearLayout.addView(view);
			viewList.add(view);
			view.setOnClickListener(onClickListener);
		}
	}

	View.OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			for (int i = 0; i < viewList.size(); i++) {
				if (v == viewList.get(i)) {
					showTextView(i);
				}
			}
		}
	};

	// Toggles the answer below item i; opening another item closes the current one first
	protected void showTextView(int i) {
		if (mCurrentOpenIndex == -1) {
			mTextView.setText(list.get(i).getSolve());
			// i+1 puts the answer right after row i; this holds because no answer view is attached
			// at this point.
			mLinearLayout.addView(mTextView, i + 1);
			mCurrentOpenIndex = i;
			imgList.get(i).setImageResource(R.drawable.arraw_up);
		} else if (mCurrentOpenIndex == i) {
			mLinearLayout.removeView(mTextView);
			mCurrentOpenIndex = -1;
			imgList.get(i).setImageResource(R.drawable.arraw_dowm);
		} else {
			mLinearLayout.removeView(mTextView);
			imgList.get(mCurrentOpenIndex).setImageResource(R.drawable.arraw_dowm);
			mCurrentOpenIndex = -1;
			// Once the answer is removed and the index is reset, the recursive call takes the
			// first branch; for example, with row 1 open, tapping row 3 inserts the answer at
			// child 4.
			showTextView(i);
		}
	}
}
