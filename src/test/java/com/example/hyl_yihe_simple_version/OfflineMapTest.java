package com.example.hyl_yihe_simple_version;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.example.hyl_yihe_simple_version.activity.OfflineMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 离线地图 from the sliding menu, on the map SDK's OfflineMapManager (its download server cannot be reached here). */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {

	@Test
	public void citiesAreListedAndATappedCityShowsItsDownloadState() throws Exception {
		OfflineMapActivity offline = Screens.openFromMenu(R.id.activity_sliding_offline, OfflineMapActivity.class);
		ExpandableListView list = (ExpandableListView) offline.findViewById(R.id.province_download_list);
		assertTrue(list.getExpandableListAdapter().getGroupCount() > 30);

		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0)); // 展开第一个省
		ShadowLooper.idleMainLooper();
		assertEquals("安徽省", text(list.getChildAt(0), R.id.group_text));
		View city = list.getChildAt(1);
		assertEquals("合肥市", text(city, R.id.name));
		assertTrue(text(city, R.id.name_size).matches("\\d+\\.\\d MB"));
		assertEquals("未下载", text(city, R.id.download_progress_status));

		list.performItemClick(city, 1, list.getItemIdAtPosition(1));
		// the SDK's threads are real: 等待中, then its error state once its servers cannot be reached
		Screens.waitUntil(() -> !text(list.getChildAt(1), R.id.download_progress_status).matches("未下载|等待中"), 30000);
		assertEquals("认证异常", text(list.getChildAt(1), R.id.download_progress_status));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
