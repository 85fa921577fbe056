/*
 * Opens the shop page from shop_url in a WebView with JavaScript enabled. The default
 * WebViewClient keeps link navigation inside the view. The back key steps through the page history
 * first and leaves the activity, with the closing animation, only when there is nothing left to go
 * back to.
 */
package com.example.hyl_yihe_simple_version.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.hyl_yihe_simple_version.R;

/***
 * 商城界面：在WebView中打开商城页面（地址见字符串资源shop_url）
 ***/
public class WebviewActivity extends Activity {

	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient()); // 页面内的链接仍在本界面打开，不跳到浏览器
		webView.loadUrl(getString(R.string.shop_url));
	}

	@Override
	public void onBackPressed() {
		// 先在网页中后退，退到第一页再离开
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.activity_close_open, R.anim.activity_close_exit);
		}
	}
}
