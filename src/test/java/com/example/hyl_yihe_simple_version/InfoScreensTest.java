/*
 * Drives three screens reached from the main screen's sliding menu, each opened through
 * Screens.openFromMenu. The help test checks that the question list keeps at most one answer open.
 * The About test checks the version text and that its back button finishes with the closing
 * animation. The shop test checks that the WebView loads the shop URL with JavaScript enabled and
 * keeps links in the view. It also checks that the back key steps through page history before it
 * closes the screen. The tests share no state.
 */
package com.example.hyl_yihe_simple_version;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.hyl_yihe_simple_version.activity.AboutActivity;
import com.example.hyl_yihe_simple_version.activity.HelpActivity;
import com.example.hyl_yihe_simple_version.activity.MainActivity;
import com.example.hyl_yihe_simple_version.activity.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help, About and Shop, each opened from the main screen's sliding menu. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

	@Test
	public void helpOpensOneAnswerAtATime() {
		HelpActivity help = Screens.openFromMenu(R.id.activity_sliding_help, HelpActivity.class);
		// The rows sit in the first child of the help list. With no answer open there is one row
		// per question, and an answer appears as an extra TextView right after its question.
		ViewGroup list = (ViewGroup) ((ViewGroup) help.findViewById(R.id.activity_help_list)).getChildAt(0);
		String[] problems = help.getResources().getStringArray(R.array.help_problems);
		String[] solves = help.getResources().getStringArray(R.array.help_solves);
		assertEquals(problems.length, list.getChildCount());
		assertEquals(problems[0], ((TextView) list.getChildAt(0).findViewById(R.id.item_user_help_tv)).getText().toString());

		list.getChildAt(0).performClick();
		// The answer is inserted at index 1, directly below the first question at index 0.
		assertEquals(solves[0], ((TextView) list.getChildAt(1)).getText().toString());
		list.getChildAt(3).performClick(); // the third question, below the open answer: the first answer closes
		// One more row than questions means only one answer is open: the first answer was removed
		// and the third one added.
		assertEquals(problems.length + 1, list.getChildCount());
		// Once the first answer closes, the third question moves up to index 2, so its answer
		// lands at index 3.
		assertEquals(solves[2], ((TextView) list.getChildAt(3)).getText().toString());
		list.getChildAt(2).performClick(); // the same question again closes its answer
		assertEquals(problems.length, list.getChildCount());
	}

	@Test
	public void aboutShowsVersionAndLeaves() {
		AboutActivity about = Screens.openFromMenu(R.id.activity_sliding_about, AboutActivity.class);
		// Concatenating with "" turns MainActivity.Version into text whatever its type, so the
		// check works with any numeric form of it.
		assertTrue(((TextView) about.findViewById(R.id.textView1)).getText().toString().contains("" + MainActivity.Version));

		about.findViewById(R.id.activity_about_back).performClick();
		assertTrue(about.isFinishing());
		// The back button is expected to call overridePendingTransition with this animation as the
		// entering one.
		assertEquals(R.anim.activity_close_open, shadowOf(about).getPendingTransitionEnterAnimationResourceId());
	}

	@Test
	public void shopLoadsPageAndGoesBackInItFirst() {
		WebviewActivity shop = Screens.openFromMenu(R.id.activity_sliding_shop, WebviewActivity.class);
		WebView web = (WebView) shop.findViewById(R.id.webView);
		ShadowWebView page = shadowOf(web);
		String url = shop.getString(R.string.shop_url);
		assertEquals(url, page.getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// A false return means the WebView loads the URL itself instead of handing it to another
		// app.
		assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(web, url + "?item=1")); // links stay in the view

		page.pushEntryToHistory(url); // the user follows a link on the shop page
		page.pushEntryToHistory(url + "?item=1");
		// With two history entries, the first back press must go back in the page, not finish the
		// activity.
		shop.onBackPressed();
		assertEquals(1, page.getGoBackInvocations());
		assertFalse(shop.isFinishing());
		// With the history stepped back, the second press is expected to leave the screen.
		shop.onBackPressed();
		assertTrue(shop.isFinishing());
	}
}
