/*
 * Binds two parallel string lists, names and times, into rows of the item_history_list layout,
 * reusing row views through a ViewHolder kept in each view's tag. Row selection is stored in
 * HistoryListActivity.isCheck, indexed by position, rather than in this adapter. The static canSee
 * decides whether the checkbox and the click area are shown. The static isCheckNum counts
 * selections made by clicks and is passed to HistoryListActivity.isAllCheck after every toggle.
 * Both statics are shared by every instance.
 */
package com.example.hyl_yihe_simple_version.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.hyl_yihe_simple_version.R;
import com.example.hyl_yihe_simple_version.activity.HistoryListActivity;

import java.util.List;

public class DataListAdapter extends BaseAdapter {
	/**
	 * name and time are read by the same index, but getCount uses only name's size, so time needs
	 * at least as many entries or getView throws IndexOutOfBoundsException.
	 */
	private List<String> name;
	private List<String> time;
	private LayoutInflater inflater;
	/**
	 * Read on every getView; when true the checkbox and the click area are shown and the click
	 * toggle is attached.
	 */
	public static boolean canSee = false;
	/**
	 * Raised and lowered by row clicks; set back to 0 by the constructor and by the three-argument
	 * update, but not by the one-argument update.
	 */
	public static int isCheckNum = 0;

	public DataListAdapter(List<String> name, List<String> time, Context context) {
		this.name = name;
		this.time = time;
		this.inflater = LayoutInflater.from(context);
		// Resets only the counter; the isCheck array kept by HistoryListActivity is not touched
		// here.
		isCheckNum = 0;
	}

	@Override
	public int getCount() {
		return this.name.size();
	}

	@Override
	public Object getItem(int position) {
		return this.name.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// The child views are looked up only when a row is first inflated; recycled rows take them
		// from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_history_list, null);
			holder = new ViewHolder();
			holder.name_tv = (TextView) convertView
					.findViewById(R.id.item_history_name);
			holder.time_tv = (TextView) convertView
					.findViewById(R.id.item_history_time);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.item_history_checkbox);
			holder.view = (RelativeLayout) convertView
					.findViewById(R.id.deleteBtn_note_listview_item);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name_tv.setText(name.get(position));
		holder.time_tv.setText(time.get(position));
		
		// Set on every bind because a recycled row may still hold another row's check state.
		holder.checkBox.setChecked(HistoryListActivity.isCheck[position]);
		if(canSee){
			holder.view.setVisibility(View.VISIBLE);
			holder.checkBox.setVisibility(View.VISIBLE);
			// Clicking the area flips the stored flag and the counter. For example, isCheck[3]
			// false with count 2 becomes true with count 3, and isAllCheck(3) is then called.
			holder.view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(HistoryListActivity.isCheck[position]){
						HistoryListActivity.isCheck[position] = false;
						holder.checkBox.setChecked(HistoryListActivity.isCheck[position]);
						isCheckNum--;
					}else{
						HistoryListActivity.isCheck[position] = true;
						holder.checkBox.setChecked(HistoryListActivity.isCheck[position]);
						isCheckNum++;
					}
					HistoryListActivity.isAllCheck(isCheckNum);
				}
			});
		}else{
			// GONE removes both views from the layout so the row takes no space for them.
			holder.checkBox.setVisibility(View.GONE);
			holder.view.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Changes only visibility mode for all rows; the data and the counter stay, and
	 * notifyDataSetChanged makes every visible row rebind.
	 */
	public void update(boolean canSee) {
		DataListAdapter.canSee = canSee;
		this.notifyDataSetChanged();
	}

	/**
	 * Swaps in new lists and zeroes the counter before redrawing.
	 */
	public void update(List<String> name, List<String> time, boolean canSee) {
		this.name = name;
		this.time = time;
		DataListAdapter.canSee = canSee;
		isCheckNum = 0;
		this.notifyDataSetChanged();
	}

	/**
	 * Holds the four child views found at inflation so rebinding skips findViewById.
	 */
	private class ViewHolder {
		TextView name_tv;
		TextView time_tv;
		CheckBox checkBox;
		RelativeLayout view;
	}
}
