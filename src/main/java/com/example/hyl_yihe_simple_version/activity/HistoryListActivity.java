/*
 * Lists saved PuMianData records read from the files in SaveObjectToSdTools.TEXT_CHCHE_PATH and
 * lets the user open, delete or export them. getData rebuilds listFiles, the name and time label
 * lists and the isCheck flags, reading the files from last to first, so list position p always
 * maps to listFiles[length-1-p]. A long press or the manage button enters a selection mode
 * (isDeletePager); back, delete or export leave it. In that mode the static isCheck flags, shared
 * with DataListAdapter together with its static isCheckNum, record the choices, and isAllCheck
 * keeps the title bar in step with the count. A successful export opens a popup that dims the
 * window until it is dismissed.
 */
package com.example.hyl_yihe_simple_version.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.example.hyl_yihe_simple_version.R;
import com.example.hyl_yihe_simple_version.Tools.SaveObjectToSdTools;
import com.example.hyl_yihe_simple_version.Tools.SharePreferencesTools;
import com.example.hyl_yihe_simple_version.adapter.DataListAdapter;
import com.example.hyl_yihe_simple_version.entity.PuMianData;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 *  历史记录列表
 *  使用：查看、删除、导出已保存的测量数据
 */
public class HistoryListActivity extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener {
	/**
	 * Reads each record file back into a PuMianData and writes exports.
	 */
	private SaveObjectToSdTools<PuMianData> tools;
	private ListView listview;
	private DataListAdapter adapter;
	private List<String> name;		//名称+面积
	private List<String> time;		//起始时间
	private TextView path_tv;		//保存至SD卡的路径
	private Button manger;
	// 长按删除操作界面
	private boolean isDeletePager=false;
	/**
	 * Static so that the static isAllCheck can update them.
	 */
	private static Button titleView_btn,titleView_delete,titleView_export;
	private static TextView titleView_tv;
	private View deleteTitleView;
	private ImageView back_img;
	private PopupWindow mPopupWindow;
	private View contentView;
	private Button sure_btn;
	private ProgressDialog progressDialog;	//加载进度
	/**
	 * One flag per list position, not per file index; each getData resets them all to false.
	 */
	public static boolean[] isCheck;
	/**
	 * Shown in reverse, so list position 0 is the last entry of this array.
	 */
	File[] listFiles;
	/**
	 * Always read under the key "pfm0", whatever unit is chosen elsewhere; the list labels divide
	 * area by it.
	 */
	float pfm;
	//导出文件的路径
	String path="SD"+File.separator+"Android"+File.separator+"data"+File.separator+"a易力数据";
	/**
	 * Two fractional digits, so 2.0 is shown as "2.00".
	 */
	private DecimalFormat df=new DecimalFormat("######0.00"); //设置保留位数
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_list);
		// Must be loaded before init, because getData divides by it while building the labels.
		pfm=SharePreferencesTools.GetUserData(this, "Data", "pfm0");
		init();
	}
	private void init() {
		tools = new SaveObjectToSdTools<PuMianData>();
		listview=(ListView) findViewById(R.id.activity_history_listview);
		// Fills name and time before the adapter is created from them.
		getData();
		//添加名字和时间到adapter
		adapter=new DataListAdapter(name, time, HistoryListActivity.this);
		listview.setAdapter(adapter);
		//设置垂直滚动条不可见
		listview.setVerticalScrollBarEnabled(false);
		//设置Item点击事件
		listview.setOnItemClickListener(this);
		//设置长按监听
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Long press only enters selection mode; with no files it shows a toast instead.
				if (isDeletePager==false) {
					if (listFiles.length==0) {
						Toast.makeText(HistoryListActivity.this, "当前没有数据", Toast.LENGTH_SHORT).show();
					}else {
						deleteTitleView.setVisibility(View.VISIBLE);
						isDeletePager=true;
						//更新ListView
						adapter.update(isDeletePager);
					}
				}
				return false;
			}
		});
		//实例化
		mPopupWindow = new PopupWindow(800, ViewGroup.LayoutParams.WRAP_CONTENT);
		contentView = LayoutInflater.from(this).inflate(R.layout.activity_histpry_list_esport, null);
		mPopupWindow.setContentView(contentView);
		path_tv=(TextView) contentView.findViewById(R.id.pop_window_path);
		sure_btn=(Button) contentView.findViewById(R.id.pop_window_sure);
		sure_btn.setOnClickListener(this);
		mPopupWindow.setFocusable(true);
		
		Bitmap bitmap = null;
		// Gives the focusable popup a non-null background, which lets outside touches and back
		// dismiss it.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
		back_img=(ImageView) findViewById(R.id.activity_history_back);
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 返回
				HistoryListActivity.this.onBackPressed();
			}
		});
		//导出或者删除的Title
		deleteTitleView = findViewById(R.id.title_delete_note_main);
		titleView_btn = (Button) findViewById(R.id.selectAllBtn_note_main_title_delete);
		titleView_tv = (TextView) findViewById(R.id.selectDeleteNumTv_note_main_title_delete);
		titleView_delete=(Button) findViewById(R.id.delete_file);
		titleView_export=(Button) findViewById(R.id.export_file);
		titleView_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's current text decides the action. Select-all sets every flag and the
				// count to isCheck.length; the other branch clears all flags and sets the count to
				// 0.
				if (titleView_btn.getText().equals("全部选择")) {
					for (int i = 0; i < isCheck.length; i++) {
						isCheck[i]=true;
					}
					adapter.notifyDataSetChanged();
					DataListAdapter.isCheckNum=isCheck.length;
					isAllCheck(DataListAdapter.isCheckNum);
				} else if (titleView_btn.getText().equals("取消全选")) {
					for (int i = 0; i < isCheck.length; i++) {
						isCheck[i]=false;
					}
					adapter.notifyDataSetChanged();
					DataListAdapter.isCheckNum=0;
					isAllCheck(DataListAdapter.isCheckNum);
				}
			}
		});
		//删除
		titleView_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Integer> delete_list=new ArrayList<Integer>();
				// Gathers the checked list positions first, then deletes the matching files.
				// Example: with 5 files, position 0 removes listFiles[4] and position 4 removes
				// listFiles[0].
				for (int i = 0; i < isCheck.length; i++) {
					if (isCheck[i]==true) {
						delete_list.add(i);
					}
				}
				for (int j=0; j < delete_list.size();j++) {
					listFiles[listFiles.length-1-delete_list.get(j)].delete();//删除文件
				}
				deleteTitleView.setVisibility(View.GONE);
				isDeletePager=false;
				//更新数据
				getData();
				adapter.update(name, time, false);//更新adapter
				isAllCheck(DataListAdapter.isCheckNum);
			}
		});
		//导出
		titleView_export.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Integer> export_list=new ArrayList<Integer>();
				for (int i = 0; i < isCheck.length; i++) {
					if (isCheck[i]==true) {
						export_list.add(i);
					}
				}
				//导出数据
				exportData(export_list);
				deleteTitleView.setVisibility(View.GONE);
				isDeletePager=false;
				getData();
				adapter.update(name, time, false);//更新adapter
				isAllCheck(DataListAdapter.isCheckNum);
			}
		});
		//管理
		findViewById(R.id.activity_history_manage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		
				// 管理界面
				if (isDeletePager==false) {
					if (listFiles.length==0) {
						Toast.makeText(HistoryListActivity.this, "当前没有数据", Toast.LENGTH_SHORT).show();
					}else {
						deleteTitleView.setVisibility(View.VISIBLE);
						isDeletePager=true;
						//更新ListView
						adapter.update(isDeletePager);
					}
				}
			}
		});
	}
	/**
	 * 导出数据
	 * @param export_list  获取已选择的数据
	 */
	protected void exportData(List<Integer> export_list) {
		// An empty selection only shows a toast; no dialog appears and nothing is written.
		if (export_list.size()==0) {
			Toast.makeText(this, "您还没有选中数据", Toast.LENGTH_SHORT).show();
		}else {
			// Shown and dismissed within the same loop on the calling thread.
			progressDialog= ProgressDialog.show(this, "正在导出数据...", "请稍后");
			boolean exportAll = true;
			for (int j=0; j < export_list.size();j++) {
				// Same position-to-file mapping as delete and onItemClick.
				File file = listFiles[listFiles.length-1-export_list.get(j)];
				PuMianData data=tools.ReadObjectFromLocal(HistoryListActivity.this, file.getName());
				boolean exportDataToSd = tools.exportDataToSd(data, pfm);
				exportAll = exportAll && exportDataToSd;
				// After the last selected file, the path popup shows only if every file was
				// exported; any failure gives the failure toast.
				if (j==export_list.size()-1) {
					if (exportAll) {
						progressDialog.dismiss();
						showView();
						path_tv.setText(path);
					}else {
						progressDialog.dismiss();
						Toast.makeText(HistoryListActivity.this, "导出失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}
/**
 * 显示popupWindow	
 */
private void showView() {
	// Centres the popup and dims the activity window to alpha 0.5; the dismiss listener sets alpha
	// back to 1.
	mPopupWindow.showAtLocation(contentView,Gravity.CENTER, 0, 0);
	WindowManager.LayoutParams lp =getWindow().getAttributes();
	lp.alpha=0.5f;
	getWindow().setAttributes(lp);
	mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1f;
				getWindow().setAttributes(lp);
		}
	});
}
	/**
	 * 获取数据
	 */
	private void getData() {
		//获取缓存目录下的所有文件
		File file=new File(SaveObjectToSdTools.TEXT_CHCHE_PATH);
		// File.listFiles gives no defined order; only the reverse read below fixes how positions
		// map to files.
		listFiles=file.listFiles();
		Log.e("wodeFrg", "文件个数为："+listFiles.length);
		isCheck=new boolean[listFiles.length];
		name=new ArrayList<String>();
		time=new ArrayList<String>();
		for (int i = 0; i < isCheck.length; i++) {
			isCheck[i]=false;
		}
		// Walks from the last file to the first. With 3 files, listFiles[2] becomes list position
		// 0 and listFiles[0] becomes position 2.
		for (int i = listFiles.length; i > 0; i--) {
			PuMianData data=tools.ReadObjectFromLocal(HistoryListActivity.this, listFiles[i-1].getName());
			String names=data.getName();
			// A record whose name equals its start time is shown with a placeholder label instead.
			if (names.equals(data.getStartTime())) {
				names="未命名";
			}
			// Example: s_area 1000 and pfm 500 give "name   面积：2.00亩".
			name.add(names+"   "+"面积："+df.format(data.getS_area()/pfm)+"亩");
			time.add(data.getStartTime());
		}
	}
	/**
	 * 判断是否全选
	 */
	public static void isAllCheck(int num) {
		// When num equals the number of records, the button offers deselect-all; otherwise it
		// offers select-all. The count label shows num in both cases.
		if (num == isCheck.length) {
			titleView_btn.setText("取消全选");
			titleView_tv.setText(num + "");
		} else {
			titleView_btn.setText("全部选择");
			titleView_tv.setText(num + "");
		}
		// Delete and export are hidden whenever nothing is selected.
		if (num==0) {
			titleView_delete.setVisibility(View.INVISIBLE);
			titleView_export.setVisibility(View.INVISIBLE);
		}else {
			titleView_delete.setVisibility(View.VISIBLE);
			titleView_export.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens details only while the adapter's canSee is false, passing the record and its file
		// name as "time".
		if(DataListAdapter.canSee==false){
			PuMianData data = tools.ReadObjectFromLocal(HistoryListActivity.this, listFiles[listFiles.length-position-1].getName());
			Intent intent = new Intent(HistoryListActivity.this, HistoryActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("data", data);
			intent.putExtras(bundle);
			intent.putExtra("time", listFiles[listFiles.length-position-1].getName());
			startActivity(intent);
			overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
		}
	}
	@Override
	public void onBackPressed() {
		// Back first leaves selection mode; it finishes the activity only when the mode is already
		// off.
		if (isDeletePager==true) {
			// 如果处于删除模式下的话，返回则是退出这个模式
			deleteTitleView.setVisibility(View.GONE);
			isDeletePager=false;
			adapter.update(isDeletePager);
		}else {
			super.onBackPressed();
			overridePendingTransition(R.anim.activity_close_open,R.anim.activity_close_exit);
		}
	}
	@Override
	public void onClick(View v) {
		// Only sure_btn is given this listener, so any click here closes the export popup.
		mPopupWindow.dismiss();//取消popupWindow
	}
}
