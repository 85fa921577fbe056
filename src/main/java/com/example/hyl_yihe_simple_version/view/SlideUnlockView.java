/*
 * Custom view that draws a background stretched to its bounds and a block at mBlockLeft, sized by
 * blockWidth. A drag starts only on a press inside the block; the block follows the finger, kept
 * within [0, maxLeft()]. Reaching maxLeft locks the block at the right end, sets mUnLocked and
 * calls the listener once, and letting go earlier snaps the block back to 0. While unlocked,
 * touches are ignored until reset().
 */
package com.example.hyl_yihe_simple_version.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.example.hyl_yihe_simple_version.R;

/**
 * 滑动结束测量的滑块：背景图铺满整个控件，滑块图从左端开始，
 * 手指按住滑块拖到最右端时回调一次 setUnLocked(true)；中途松手则滑块回到左端。
 */
public class SlideUnlockView extends View {
	private Drawable mBackground;// 背景图
	private Drawable mBlock;// 滑块图
	/**
	 * true once the block has reached the right end. The block then stays there and takes no
	 * touches until reset().
	 */
	private boolean mUnLocked;
	private boolean mDragging;// 手指正按住滑块
	private float mBlockLeft;// 滑块左边的位置
	private float mTouchOffset;// 按下点与滑块左边的距离
	private OnUnLockListener mListener;

	public SlideUnlockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.SlideUnlockButton);
		mBackground = a.getDrawable(R.styleable.SlideUnlockButton_slideUnlockBackgroundResource);
		mBlock = a.getDrawable(R.styleable.SlideUnlockButton_slideUnlockBlockResource);
		// unLockState="true" shows the bar already slid to the end.
		mUnLocked = a.getBoolean(R.styleable.SlideUnlockButton_unLockState, false);
		a.recycle();
	}

	public void setOnUnLockListener(OnUnLockListener listener) {
		mListener = listener;
	}

	/**
	 * 滑块回到左端，可再次滑动
	 */
	public void reset() {
		mUnLocked = false;
		mDragging = false;
		mBlockLeft = 0;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = 0, h = 0;
		if (mBackground != null) {
			w = mBackground.getIntrinsicWidth();
			h = mBackground.getIntrinsicHeight();
		}
		if (mBlock != null)
			h = Math.max(h, mBlock.getIntrinsicHeight());
		// Asks for the background's intrinsic width and the taller of the two heights, and
		// resolveSize fits them to the parent's spec. The max with 0 guards the -1 that drawables
		// without an intrinsic size return.
		setMeasuredDimension(resolveSize(Math.max(w, 0), widthMeasureSpec),
				resolveSize(Math.max(h, 0), heightMeasureSpec));
	}

	/**
	 * The block is as tall as the view and keeps its picture's aspect ratio.
	 */
	private int blockWidth() {
		int h = getHeight();
		if (mBlock == null)
			return h;
		int iw = mBlock.getIntrinsicWidth();
		int ih = mBlock.getIntrinsicHeight();
		// Integer arithmetic. For example, a 60×40 image in a view 90 pixels high gives 60*90/40 =
		// 135 pixels.
		return (iw > 0 && ih > 0) ? iw * h / ih : h;
	}

	private float maxLeft() {
		// If the block is wider than the view, this is 0, so the first MOVE already counts as
		// reaching the end.
		return Math.max(0, getWidth() - blockWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBackground != null) {
			mBackground.setBounds(0, 0, getWidth(), getHeight());
			mBackground.draw(canvas);
		}
		if (mBlock != null) {
			// An unlocked view, including one set by unLockState, draws the block at the right end
			// whatever mBlockLeft holds.
			int left = (int) (mUnLocked ? maxLeft() : mBlockLeft);
			mBlock.setBounds(left, 0, left + blockWidth(), getHeight());
			mBlock.draw(canvas);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mUnLocked || !isEnabled())
			return false;
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Only a press on the block starts a slide.
			if (x < mBlockLeft || x > mBlockLeft + blockWidth())
				return false;
			mDragging = true;
			// Keeps the grab point under the finger. For example, block left 0 and press at 30
			// give an offset of 30, and a finger at 130 then puts the left edge at 100.
			mTouchOffset = x - mBlockLeft;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging)
				return false;
			mBlockLeft = Math.min(Math.max(x - mTouchOffset, 0), maxLeft());
			if (mBlockLeft >= maxLeft()) {
				// 滑到最右端：只回调一次，监听里可以直接调用 reset()
				mDragging = false;
				// Set before the callback, so a reset() called inside the listener is what remains
				// in effect.
				mUnLocked = true;
				invalidate();
				if (mListener != null)
					mListener.setUnLocked(true);
				return true;
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!mDragging)
				return false;
			// 没有滑到头就松手，滑块回到左端
			mDragging = false;
			mBlockLeft = 0;
			invalidate();
			return true;
		}
		// Other actions, such as a second finger, are consumed only while a drag is in progress.
		return mDragging;
	}

	public interface OnUnLockListener {
		void setUnLocked(boolean unLock);
	}
}
