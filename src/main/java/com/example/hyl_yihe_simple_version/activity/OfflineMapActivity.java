/*
 * Lets the user download, update and remove offline map data through the SDK's OfflineMapManager.
 * A ViewPager holds two pages: an expandable province → city list and a list of downloaded cities.
 * The header tabs and swiping both switch pages, and showTab recolours the tabs. The manager
 * reports through onDownload, onCheckUpdate and onRemove; these record per-city status in
 * cityStates and redraw or refill the lists. Rows show the recorded state when one exists,
 * otherwise the city's own SDK state.
 */
package com.example.hyl_yihe_simple_version.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapProvince;
import com.amap.api.maps.offlinemap.OfflineMapStatus;
import com.example.hyl_yihe_simple_version.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * 离线地图：城市列表(按省份展开)和已下载列表
 ***/
public class OfflineMapActivity extends Activity implements
		OfflineMapManager.OfflineMapDownloadListener, View.OnClickListener {

	private OfflineMapManager amapManager;
	private ViewPager viewPager;
	private TextView downloadText, downloadedText;
	/**
	 * Backing lists for the two adapters. They are refilled in place, so the adapters keep the
	 * same references.
	 */
	private List<OfflineMapProvince> provinceList = new ArrayList<OfflineMapProvince>();
	private List<OfflineMapCity> downloadedList = new ArrayList<OfflineMapCity>();
	// 城市名 -> {状态, 百分比}，由onDownload回调更新
	private Map<String, int[]> cityStates = new HashMap<String, int[]>();
	private ProvinceAdapter provinceAdapter;
	private DownloadedAdapter downloadedAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offline_map_layout);

		findViewById(R.id.back_image_view).setOnClickListener(this);
		downloadText = (TextView) findViewById(R.id.download_list_text);
		downloadedText = (TextView) findViewById(R.id.downloaded_list_text);
		downloadText.setOnClickListener(this);
		downloadedText.setOnClickListener(this);
		viewPager = (ViewPager) findViewById(R.id.content_viewpage);

		// The activity is its own download listener. The manager must exist before refreshLists
		// runs at the end of onCreate.
		amapManager = new OfflineMapManager(this, this);

		LayoutInflater inflater = LayoutInflater.from(this);
		View provinceView = inflater.inflate(R.layout.offline_province_listview, null);
		ExpandableListView provinceListView = (ExpandableListView) provinceView
				.findViewById(R.id.province_download_list);
		provinceAdapter = new ProvinceAdapter();
		provinceListView.setAdapter(provinceAdapter);
		provinceListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The group and child positions index provinceList and its city lists, the same
				// lists the adapter draws. Returning true consumes the click.
				download(provinceList.get(groupPosition).getCityList().get(childPosition).getCity());
				return true;
			}
		});

		View downloadedView = inflater.inflate(R.layout.offline_downloaded_list, null);
		ListView downloadedListView = (ListView) downloadedView.findViewById(R.id.downloaded_map_list);
		downloadedAdapter = new DownloadedAdapter();
		downloadedListView.setAdapter(downloadedAdapter);

		// Each page is inflated once. instantiateItem adds that same view object again after
		// destroyItem has removed it.
		final View[] pages = { provinceView, downloadedView };
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages[position]);
				return pages[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showTab(position);
			}
		});
		// Colours the tabs for page 0, which the pager shows first.
		showTab(0);
		refreshLists();
	}

	private void showTab(int position) {
		// The selected tab gets the highlight colour and the other tab gets black.
		downloadText.setTextColor(position == 0 ? Color.rgb(0x1E, 0x88, 0xE5) : Color.BLACK);
		downloadedText.setTextColor(position == 1 ? Color.rgb(0x1E, 0x88, 0xE5) : Color.BLACK);
	}

	private void refreshLists() {
		provinceList.clear();
		// Both lists are re-read from the manager on every refresh; row state not in cityStates
		// comes from these objects.
		provinceList.addAll(amapManager.getOfflineMapProvinceList());
		downloadedList.clear();
		downloadedList.addAll(amapManager.getDownloadOfflineMapCityList());
		provinceAdapter.notifyDataSetChanged();
		downloadedAdapter.notifyDataSetChanged();
	}

	private void download(String cityName) {
		try {
			// Only refusals come back here as AMapException; progress and the result arrive later
			// through onDownload.
			amapManager.downloadByCityName(cityName);
		} catch (AMapException e) {
			Toast.makeText(this, e.getErrorMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_image_view:
			onBackPressed();
			break;
		case R.id.download_list_text:
			viewPager.setCurrentItem(0);
			break;
		case R.id.downloaded_list_text:
			viewPager.setCurrentItem(1);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_close_open, R.anim.activity_close_exit);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		amapManager.destroy();
	}

	// 下载状态回调
	@Override
	public void onDownload(int status, int completeCode, String downName) {
		// The latest callback for a city overrides its SDK state. The key is the name the SDK
		// passes, and stateOf looks it up by getCity(), so the two match only when these names
		// agree.
		cityStates.put(downName, new int[] { status, completeCode });
		// A finished city has to appear in the downloaded list, so only SUCCESS re-reads both
		// lists. Other statuses just redraw the rows with the new entry.
		if (status == OfflineMapStatus.SUCCESS) {
			refreshLists();
		} else {
			provinceAdapter.notifyDataSetChanged();
			downloadedAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCheckUpdate(boolean hasNew, String name) {
		Toast.makeText(this, name + (hasNew ? "有新版本，开始更新" : "没有新版本"), Toast.LENGTH_SHORT).show();
		// The update result changes city states, so both lists are re-read.
		refreshLists();
	}

	@Override
	public void onRemove(boolean success, String name, String describe) {
		if (success) {
			// Dropping the entry lets the row fall back to the SDK's own state for the removed
			// city.
			cityStates.remove(name);
		}
		Toast.makeText(this, name + (success ? "已删除" : "删除失败 " + describe), Toast.LENGTH_SHORT).show();
		refreshLists();
	}

	// 城市当前状态：回调中记下的优先，否则取SDK中城市自身的状态
	private int[] stateOf(OfflineMapCity city) {
		int[] state = cityStates.get(city.getCity());
		// For example, a city with no callback yet shows {city.getState(),
		// city.getcompleteCode()}.
		return state != null ? state : new int[] { city.getState(), city.getcompleteCode() };
	}

	private static String stateText(int[] state) {
		// state[0] is the status and state[1] the percent. ERROR and START_DOWNLOAD_FAILD share
		// one text, and any status not listed shows as not downloaded.
		switch (state[0]) {
		case OfflineMapStatus.SUCCESS:
			return "已下载";
		case OfflineMapStatus.LOADING:
			return "下载中 " + state[1] + "%";
		case OfflineMapStatus.UNZIP:
			return "解压中 " + state[1] + "%";
		case OfflineMapStatus.WAITING:
			return "等待中";
		case OfflineMapStatus.PAUSE:
			return "暂停 " + state[1] + "%";
		case OfflineMapStatus.STOP:
			return "已停止";
		case OfflineMapStatus.NEW_VERSION:
			return "有更新";
		case OfflineMapStatus.ERROR:
		case OfflineMapStatus.START_DOWNLOAD_FAILD:
			return "下载失败";
		case OfflineMapStatus.EXCEPTION_NETWORK_LOADING:
			return "网络异常";
		case OfflineMapStatus.EXCEPTION_AMAP:
			return "认证异常";
		case OfflineMapStatus.EXCEPTION_SDCARD:
			return "存储卡异常";
		default: // CHECKUPDATES 为未下载城市的初始状态
			return "未下载";
		}
	}

	private static int stateImage(int status) {
		// Picks the row icon from the status alone. Any status not listed gets the download arrow.
		switch (status) {
		case OfflineMapStatus.SUCCESS:
		case OfflineMapStatus.NEW_VERSION:
			return R.drawable.offlinearrow_down;
		case OfflineMapStatus.LOADING:
		case OfflineMapStatus.UNZIP:
		case OfflineMapStatus.WAITING:
			return R.drawable.offlinearrow_start;
		case OfflineMapStatus.PAUSE:
		case OfflineMapStatus.STOP:
			return R.drawable.offlinearrow_stop;
		default:
			return R.drawable.offlinearrow_download;
		}
	}

	private static String sizeText(long size) {
		// Converts bytes to megabytes with one decimal, for example 5,242,880 → "5.0 MB". The
		// decimal separator follows the default locale.
		return String.format("%.1f MB", size / 1024f / 1024f);
	}

	private class ProvinceAdapter extends BaseExpandableListAdapter {
		@Override
		public int getGroupCount() {
			return provinceList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Children are the province's city list, the same list that getChild and the child
			// click handler index.
			return provinceList.get(groupPosition).getCityList().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return provinceList.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return provinceList.get(groupPosition).getCityList().get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, not stable, because the lists are refilled on each refresh.
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.offlinemap_group, parent, false);
			}
			((TextView) convertView.findViewById(R.id.group_text)).setText(provinceList
					.get(groupPosition).getProvinceName());
			((ImageView) convertView.findViewById(R.id.group_image))
					.setImageResource(isExpanded ? R.drawable.downarrow : R.drawable.rightarrow);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.offlinemap_child, parent, false);
			}
			OfflineMapCity city = (OfflineMapCity) getChild(groupPosition, childPosition);
			// stateOf lets progress from onDownload show before the SDK lists are re-read.
			int[] state = stateOf(city);
			((TextView) convertView.findViewById(R.id.name)).setText(city.getCity());
			((TextView) convertView.findViewById(R.id.name_size)).setText(sizeText(city.getSize()));
			((TextView) convertView.findViewById(R.id.download_progress_status)).setText(stateText(state));
			((ImageView) convertView.findViewById(R.id.download_status_image))
					.setImageResource(stateImage(state[0]));
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	private class DownloadedAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return downloadedList.size();
		}

		@Override
		public Object getItem(int position) {
			return downloadedList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_down_list, parent, false);
			}
			// Final so the click listeners capture this row's city. The listeners are set again on
			// every bind, so a recycled row acts on its current city.
			final OfflineMapCity city = downloadedList.get(position);
			((TextView) convertView.findViewById(R.id.title)).setText(city.getCity());
			((TextView) convertView.findViewById(R.id.ratio)).setText(sizeText(city.getSize())
					+ " " + stateText(stateOf(city)));
			convertView.findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The outcome arrives later through onCheckUpdate.
						amapManager.updateOfflineCityByName(city.getCity());
					} catch (AMapException e) {
						Toast.makeText(OfflineMapActivity.this, e.getErrorMessage(),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			convertView.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The outcome arrives later through onRemove, which shows a toast and
					// refreshes the lists.
					amapManager.remove(city.getCity());
				}
			});
			return convertView;
		}
	}
}
