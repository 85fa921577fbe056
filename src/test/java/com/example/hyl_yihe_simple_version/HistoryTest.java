/*
 * Exercises the history screens reached from MainActivity's sliding menu. save writes PuMianData
 * records through SaveObjectToSdTools, and openList opens HistoryListActivity from the menu. The
 * tests then read its rows, open each record in HistoryActivity, use manage mode to select and
 * delete, and export selected records to text files. Points are stored as the map SDK's converted
 * coordinates, and the export test checks that the files bring them back near the WGS-84 input.
 * layout must run after the list changes, since ListView rows exist only once the window is
 * measured and laid out.
 */
package com.example.hyl_yihe_simple_version;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.example.hyl_yihe_simple_version.Tools.SaveObjectToSdTools;
import com.example.hyl_yihe_simple_version.activity.HistoryActivity;
import com.example.hyl_yihe_simple_version.activity.HistoryListActivity;
import com.example.hyl_yihe_simple_version.activity.MainActivity;
import com.example.hyl_yihe_simple_version.entity.PuMianData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * History: records saved as the measuring screens save them, listed, opened, deleted and exported,
 * starting from the sliding menu's history row.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	// Fields in WGS-84: one in Beijing, one in Taipei, where the map SDK does not shift GPS points.
	private static final double[] BEIJING = {39.9042, 116.4074, 39.9051, 116.4074, 39.9051, 116.4086, 39.9042, 116.4086};
	/**
	 * Three corners, so this record's export has four lines.
	 */
	private static final double[] TAIPEI = {25.0330, 121.5654, 25.0339, 121.5654, 25.0339, 121.5665};
	private MainActivity main;

	@Before
	public void noRecords() {
		// The storage paths are fixed when the class loads, so earlier tests' records may still be there.
		for (String dir : new String[] {SaveObjectToSdTools.TEXT_CHCHE_PATH, SaveObjectToSdTools.TEXT_EXPORT_PATH}) {
			// Both the record folder and the export folder are emptied, so each test counts only
			// its own files.
			for (File f : new File(dir).listFiles()) {
				f.delete();
			}
		}
	}

	@Test
	public void listShowsSavedRecords() {
		HistoryListActivity list = openList();
		list.findViewById(R.id.activity_history_manage).performClick();
		// With no records, manage mode does not open and its title bar stays hidden.
		assertEquals("当前没有数据", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, list.findViewById(R.id.title_delete_note_main).getVisibility());

		save("东地", "2024-05-01 08:00:00", 2000, 0, BEIJING);
		// This record's name equals its start time, and the list shows such a record as 未命名.
		save("2024-05-02 09:30:00", "2024-05-02 09:30:00", 1000, 6, BEIJING);
		list = openList();
		Map<String, String> rows = rows(list);
		assertEquals(2, rows.size());
		// 2000 / 666.7 = 2.9999, shown as 3.00亩, and 1000 gives 1.50亩; rows are keyed by the name
		// label and hold the time label.
		assertEquals("2024-05-01 08:00:00", rows.get("东地   面积：3.00亩"));
		assertEquals("2024-05-02 09:30:00", rows.get("未命名   面积：1.50亩"));
	}

	@Test
	public void detailDrawsEachTypeAndCarriesOnWithoutGeocoder() throws Exception {
		save("长宽", "2024-05-01 08:00:00", 10000, 1, BEIJING);
		save("定宽", "2024-05-01 09:00:00", 2000, 3, BEIJING);
		save("山地", "2024-05-01 10:00:00", 3000, 6, BEIJING);
		save("普面", "2024-05-01 11:00:00", 2500, 0, BEIJING);
		HistoryListActivity list = openList();
		ListView listView = (ListView) list.findViewById(R.id.activity_history_listview);
		assertEquals(4, listView.getCount());
		for (int i = 0; i < listView.getCount(); i++) {
			shadowOf(listView).performItemClick(i);
			// Each item click starts HistoryActivity, which is built from the intent the list
			// started.
			HistoryActivity detail = Robolectric.buildActivity(HistoryActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
			String name = ((PuMianData) detail.getIntent().getSerializableExtra("data")).getName();
			// The geocoder's server is out of reach: the SDK answers with its error code (1804) and 起点 stays.
			Screens.idleFor(1000);
			assertFalse(name, detail.isFinishing());
			assertEquals(name, "未知", Screens.text(detail, R.id.activity_history_start_point));
			if (name.equals("长宽")) {
				// default unit 亩 = 666.7 m², 70 元 per 亩
				assertEquals("10000.000(平方米)", Screens.text(detail, R.id.activity_history_mianji));
				// 10000 / 666.7 = 14.99925, shown to three places as 14.999, and × 70 = 1049.947;
				// the perimeter is the 180 that save passes.
				assertEquals("14.999亩", Screens.text(detail, R.id.activity_history_mu));
				assertEquals("180.000", Screens.text(detail, R.id.activity_history_zhouchang));
				assertEquals("1049.947", Screens.text(detail, R.id.activity_history_jiazhi));
				assertEquals("2024-05-01 08:00:00", Screens.text(detail, R.id.activity_history_time));
				// The detail keeps one marker per stored corner in regeoMarker, each at the
				// converted map position.
				Marker[] corners = ReflectionHelpers.getField(detail, "regeoMarker");
				for (int c = 0; c < 4; c++) {
					LatLng map = toMap(BEIJING[2 * c], BEIJING[2 * c + 1]);
					assertEquals(map, corners[c].getPosition());
				}
			}
		}
	}

	@Test
	public void manageSelectsAllCancelsAndDeletes() {
		save("一号地", "2024-05-01 08:00:00", 2000, 0, BEIJING);
		save("二号地", "2024-05-02 08:00:00", 2000, 0, BEIJING);
		save("三号地", "2024-05-03 08:00:00", 2000, 0, BEIJING);
		// A row ticked, then manage mode and the screen left: the next visit starts from no selection.
		HistoryListActivity list = openList();
		// Row 0 is ticked in manage mode; the first back leaves manage mode and the second closes
		// the list.
		manageByLongPress(list).getChildAt(0).findViewById(R.id.deleteBtn_note_listview_item).performClick();
		list.onBackPressed();
		list.onBackPressed();
		assertTrue(list.isFinishing());

		list = openList();
		ListView listView = manageByLongPress(list);
		// The long press on row 0 enters manage mode, which shows the title bar and the row
		// checkboxes.
		assertEquals(View.VISIBLE, list.findViewById(R.id.title_delete_note_main).getVisibility());
		assertEquals(View.VISIBLE, listView.getChildAt(0).findViewById(R.id.item_history_checkbox).getVisibility());
		String chosen = ((TextView) listView.getChildAt(0).findViewById(R.id.item_history_name)).getText().toString();
		// Ticking one row sets the count to 1; select-all then ticks all three and changes its
		// label, and a second press clears them.
		listView.getChildAt(0).findViewById(R.id.deleteBtn_note_listview_item).performClick();
		assertEquals("1", Screens.text(list, R.id.selectDeleteNumTv_note_main_title_delete));
		TextView all = (TextView) list.findViewById(R.id.selectAllBtn_note_main_title_delete);
		assertEquals("全部选择", all.getText().toString());
		all.performClick();
		assertEquals("取消全选", all.getText().toString());
		assertEquals("3", Screens.text(list, R.id.selectDeleteNumTv_note_main_title_delete));
		all.performClick();
		assertEquals("全部选择", all.getText().toString());
		// With nothing selected, the delete button is invisible.
		assertEquals(View.INVISIBLE, list.findViewById(R.id.delete_file).getVisibility());

		// Laid out again so the rows are current before the tick and the delete.
		layout(list);
		listView.getChildAt(0).findViewById(R.id.deleteBtn_note_listview_item).performClick();
		list.findViewById(R.id.delete_file).performClick();
		layout(list);
		Map<String, String> rows = rows(list);
		assertEquals(2, rows.size());
		assertFalse(rows.containsKey(chosen));
		// Deleting removes the record's file as well as its row, and manage mode closes.
		assertEquals(2, new File(SaveObjectToSdTools.TEXT_CHCHE_PATH).listFiles().length);
		assertEquals(View.GONE, list.findViewById(R.id.title_delete_note_main).getVisibility());
	}

	@Test
	public void exportWritesWgs84Points() throws Exception {
		save("北京地块", "2024-05-01 08:00:00", 2000, 0, BEIJING);
		save("台北地块", "2024-05-02 08:00:00", 1000, 0, TAIPEI);
		HistoryListActivity list = openList();
		list.findViewById(R.id.activity_history_manage).performClick();
		layout(list);
		// Select-all ticks both records, so export writes two files.
		list.findViewById(R.id.selectAllBtn_note_main_title_delete).performClick();
		list.findViewById(R.id.export_file).performClick();
		TextView path = (TextView) Screens.popup(list).findViewById(R.id.pop_window_path);
		assertEquals("SD/Android/data/a易力数据", path.getText().toString());

		File[] out = new File(SaveObjectToSdTools.TEXT_EXPORT_PATH).listFiles();
		assertEquals(2, out.length);
		for (File f : out) {
			boolean beijing = f.getName().startsWith("北京地块");
			// Export file names join the name, the 亩 figure and the start time with three spaces
			// between each.
			assertEquals(beijing ? "北京地块   3.00亩   2024-05-01 08:00:00.txt" : "台北地块   1.50亩   2024-05-02 08:00:00.txt", f.getName());
			double[] wgs = beijing ? BEIJING : TAIPEI;
			String[] lines = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\r\n");
			// One header line plus one line per point, split on CRLF.
			assertEquals(1 + wgs.length / 2, lines.length);
			// The columns are number, then longitude, then latitude.
			assertEquals(Arrays.asList("序号", "经度", "纬度"), cells(lines[0]));
			for (int i = 0; i < wgs.length / 2; i++) {
				List<String> cells = cells(lines[i + 1]);
				assertEquals(String.valueOf(i + 1), cells.get(0));
				double lng = Double.parseDouble(cells.get(1)), lat = Double.parseDouble(cells.get(2));
				// The inverse iterates the published formula, which differs from the SDK's own shift
				// by up to about 3.6 m; outside the SDK's shifted region the point is not moved at all.
				double metres = Math.hypot((lat - wgs[2 * i]) * 111320, (lng - wgs[2 * i + 1]) * 111320 * Math.cos(Math.toRadians(lat)));
				// Metres come from 111320 m per degree, with longitude scaled by the cosine of
				// latitude: at 39.9° that cosine is about 0.767, so 0.00001° of longitude is about
				// 0.85 m. Beijing points must fall within 4 m, Taipei points within 0.1 m.
				assertTrue(f.getName() + " point " + (i + 1) + " off by " + metres + " m", metres < (beijing ? 4 : 0.1));
			}
		}
	}

	private static List<String> cells(String line) {
		List<String> cells = new ArrayList<String>();
		for (String cell : line.split("\t")) {
			// Runs of tabs make split return empty strings; skipping them lets the cells be
			// indexed by column.
			if (!cell.isEmpty()) {
				cells.add(cell);
			}
		}
		return cells;
	}

	private HistoryListActivity openList() {
		// MainActivity is started once per test and reused by later calls.
		if (main == null) {
			main = Screens.startMain();
		}
		// The toggle opens the sliding menu, whose history row starts HistoryListActivity.
		main.findViewById(R.id.activity_main_toggle).performClick();
		main.findViewById(R.id.activity_sliding_history).performClick();
		HistoryListActivity list = Robolectric.buildActivity(HistoryListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		layout(list);
		return list;
	}

	private static ListView manageByLongPress(HistoryListActivity list) {
		ListView listView = (ListView) list.findViewById(R.id.activity_history_listview);
		// Calls the long-click listener directly for row 0, as a long press on that row would.
		listView.getOnItemLongClickListener().onItemLongClick(listView, listView.getChildAt(0), 0, 0);
		layout(list);
		return listView;
	}

	/** Saved as the measuring screens save them: GPS points through the SDK's converter, file named as the record. */
	private static void save(String name, String startTime, double area, int type, double[] wgs) {
		List<PuMianData.mLatLng> points = new ArrayList<PuMianData.mLatLng>();
		for (int i = 0; i < wgs.length; i += 2) {
			// Points are converted from GPS to map coordinates first, as the measuring screens
			// store them.
			LatLng map = toMap(wgs[i], wgs[i + 1]);
			points.add(new PuMianData.mLatLng(map.latitude, map.longitude));
		}
		assertTrue(new SaveObjectToSdTools<PuMianData>().WriteObjectToLocal(RuntimeEnvironment.getApplication(), name,
				new PuMianData(startTime, 0, area, 180, points, type, 0, name)));
	}

	private static LatLng toMap(double lat, double lng) {
		CoordinateConverter converter = new CoordinateConverter(RuntimeEnvironment.getApplication());
		// Marks the input as GPS coordinates, so convert returns the SDK's map coordinates.
		converter.from(CoordinateConverter.CoordType.GPS);
		converter.coord(new LatLng(lat, lng));
		return converter.convert();
	}

	private static Map<String, String> rows(HistoryListActivity list) {
		ListView listView = (ListView) list.findViewById(R.id.activity_history_listview);
		Map<String, String> rows = new HashMap<String, String>();
		// Only rows that exist as child views after layout are counted.
		for (int i = 0; i < listView.getChildCount(); i++) {
			rows.put(((TextView) listView.getChildAt(i).findViewById(R.id.item_history_name)).getText().toString(),
					((TextView) listView.getChildAt(i).findViewById(R.id.item_history_time)).getText().toString());
		}
		return rows;
	}

	private static void layout(Activity activity) {
		// Runs posted work first, then measures and lays out the window at 480 × 800 so the
		// ListView creates its child rows.
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}
}
