/*
 * A small working replacement of the outside library SlidingMenu (com.jeremyfeinstein.slidingmenu.lib),
 * written from this app's calls in MainActivity: a left menu beside the activity's window content,
 * shown and hidden by toggle(), opened by a swipe from the left margin, the content strip dimmed while open.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int SLIDING_WINDOW = 1;
	public static final int TOUCHMODE_MARGIN = 2;

	private final FrameLayout menuContainer; // 菜单容器，位于内容之下
	private View menu;
	private View content; // 窗口原来的内容
	private boolean showing;
	private int behindOffset;
	private float fadeDegree; // 菜单边上内容的阴影深度
	private float offsetFadeDegree; // 屏幕右边内容的阴影深度
	private boolean fadeEnabled;
	private int touchMode = -1;
	private float downX;
	private final Paint fadePaint = new Paint();

	public SlidingMenu(Activity activity) {
		super(activity);
		menuContainer = new FrameLayout(activity);
		menuContainer.setFitsSystemWindows(true);
		menuContainer.setVisibility(View.GONE);
		addView(menuContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * The mode is ignored and the menu is always on the left, whereas the library can also place
	 * it on the right or on both sides.
	 */
	public void setMode(int mode) { // 只有左边菜单
	}

	public void setBehindOffset(int offset) {
		behindOffset = offset;
		menuContainer.getLayoutParams().width = menuWidth();
		menuContainer.requestLayout();
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setOffsetFadeDegree(float degree) {
		offsetFadeDegree = degree;
	}

	public void setFadeEnabled(boolean enabled) {
		fadeEnabled = enabled;
	}

	public void setTouchModeAbove(int mode) {
		touchMode = mode;
	}

	/** 把窗口的内容放到菜单之上，再把自己放回窗口（只有 SLIDING_WINDOW） */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		content = decor.getChildAt(0);
		decor.removeView(content);
		addView(content);
		decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		menu = LayoutInflater.from(getContext()).inflate(layoutResId, menuContainer, false);
		menuContainer.removeAllViews();
		menuContainer.addView(menu);
	}

	public View getMenu() {
		return menu;
	}

	public boolean isMenuShowing() {
		return showing;
	}

	/**
	 * The menu opens and closes at once, whereas the library's toggle() animates the slide.
	 */
	public void toggle() {
		showing = !showing;
		menuContainer.setVisibility(showing ? View.VISIBLE : View.GONE);
		content.setTranslationX(showing ? menuWidth() : 0);
		invalidate();
	}

	private int menuWidth() {
		return getResources().getDisplayMetrics().widthPixels - behindOffset;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			if (showing && downX >= menuWidth()) { // 点右边露出的内容：收起菜单
				toggle();
				return true;
			}
		} else if (!showing && touchMode == TOUCHMODE_MARGIN && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			int margin = (int) (32 * getResources().getDisplayMetrics().density);
			if (downX < margin && ev.getX() - downX > margin) { // 从左边缘向右滑：打开菜单
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
				toggle();
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (showing && fadeEnabled) { // 露出的内容上画一层由深到浅的阴影
			int left = menuWidth();
			fadePaint.setShader(new LinearGradient(left, 0, getWidth(), 0, (int) (fadeDegree * 255) << 24,
					(int) (offsetFadeDegree * 255) << 24, Shader.TileMode.CLAMP));
			canvas.drawRect(left, 0, getWidth(), getHeight(), fadePaint);
		}
	}
}
