/*
 * Holds a menu and a main view and slides between them by scrolling the whole group. onLayout puts
 * child 0 just left of the visible area and child 1 over it. openMenu and closeMenu record which
 * screen shows and start a 300 ms Scroller animation, and computeScroll applies each step of it.
 * At least two children are needed, with the menu first.
 */
package com.dalrorex.book.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 侧滑菜单：第一个子View是菜单（在左侧，滑出时显示），第二个是主界面
 */
public class SlideMenu extends ViewGroup {
	private Scroller mScroller;
	/** 0：菜单显示，1：主界面显示 */
	private int mCurrentScreen = 1;

	public SlideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View menu = getChildAt(0);
		// The menu sits at negative x, so it only comes into view once scrollX goes negative.
		menu.layout(-menu.getMeasuredWidth(), 0, 0, b - t);
		getChildAt(1).layout(0, 0, r - l, b - t);
	}

	@Override
	public void computeScroll() {
		// Each frame takes the Scroller's next position until the animation ends; postInvalidate
		// asks for another draw, which calls computeScroll again.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	public boolean isMainScreenShowing() {
		return mCurrentScreen == 1;
	}

	public void openMenu() {
		mCurrentScreen = 0;
		// The delta runs from the current scroll to minus the menu width; with a 240 px menu and
		// scrollX 0, the target is -240, so the whole menu shows.
		mScroller.startScroll(getScrollX(), 0, -getChildAt(0).getWidth() - getScrollX(), 0, 300);
		invalidate();
	}

	public void closeMenu() {
		mCurrentScreen = 1;
		mScroller.startScroll(getScrollX(), 0, -getScrollX(), 0, 300);
		invalidate();
	}

	public Scroller getmScroller() {
		return mScroller;
	}

	/**
	 * Sets only the flag read by isMainScreenShowing; it starts no scroll.
	 */
	public void setmCurrentScreen(int mCurrentScreen) {
		this.mCurrentScreen = mCurrentScreen;
	}
}
