/*
 * A view the user drags around inside a FrameLayout by rewriting its left and top margins; it also
 * reports double taps and tells ProductFragment through its static move flag while a drag is under
 * way. On each down, onTouch records the view bounds, the raw finger position and the size, and
 * getDirection sorts the touch into a corner, edge or centre zone. handleDrag then shifts the view
 * by each move delta and settles it on up. mlp must first be filled by setLeftAndTop,
 * setWidthsAndHeight or move, and a double-click listener must be set before two quick taps, since
 * both are used without checks.
 */
package com.welvetra.iconnect.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.welvetra.iconnect.ui.design.product.ProductFragment;

public class LogoRectView extends View implements View.OnTouchListener {

	private FrameLayout.LayoutParams mlp;
	private DragRectView.OnMyTouchListener myTouchListener;
	private int dleft;
	private int dtop;
	private int dright;
	private int dbottom;
	/**
	 * 缩放偏移量
	 */
	private int offset = 40;
	/**
	 * Size last applied by setWidthsAndHeight. It starts at 0, so the first call counts the whole
	 * new size as growth when centring.
	 */
	private int view_width = 0;
	private int view_height = 0;
	DragRectView.DoubleClickListener doubleClickListener;

	/** 矩形的画笔 */
	private Paint mPaint;
	/** 矩形画笔的宽度，线的宽度 */
	private int mLineSize = 0;
	/** 四个角的半径 */
	private int mRectSize = 15;

	/** 手指拖动的方向 */
	private int dragDirection;

	private Bitmap bitmap;

	/** 绘画的形状 */
	private Paint.Style mStyle;

	/** 上下左右中 */
	private Rect mRect, mTopRect, mBottomRect, mLeftRect, mRightRect;
	/** 四个角 */
	private Rect mLeftTopRect, mRightTopRect, mLeftBottomRect, mRightBottomRect;
	private int lastX, lastY;// 上一次触摸的坐标
	/**
	 * Raw position at down, compared with lastX and lastY on up to tell a real drag (more than 10
	 * px on either axis) from a tap.
	 */
	private int downx, downy;
	// 记住刚开始按下时候的坐标和view的宽高
	private int starw, starh;
	/**
	 * Size at up, compared with starw and starh against a 5 px threshold.
	 */
	private int endw, endh;
	/**
	 * Zone codes returned by getDirection; they are only compared for equality, and 0 in
	 * dragDirection means no touch is active.
	 */
	private static final int LEFT_TOP = 23;
	private static final int RIGHT_TOP = 24;
	private static final int LEFT_BOTTOM = 25;
	private static final int RIGHT_BOTTOM = 32;
	private static final int LEFT = 34;
	private static final int TOP = 33;
	private static final int RIGHT = 36;
	private static final int BOTTOM = 35;
	private static final int CENTER = 37;
	private static final int minSize = 100;
	/**
	 * Time of the previous down in milliseconds, from System.currentTimeMillis.
	 */
	private long lastTime = 0;

	public LogoRectView(Context context) {
		super(context);
		init();
	}

	private void init() {

		setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		System.out.println("onTouch action:0");
		int action = event.getAction();
		// Raw screen coordinates are kept because the view moves under the
		// finger, so view-local ones would shift on every step. Two downs within 300 ms fire the
		// double-click listener. lastTime is refreshed on every down, so a third quick tap fires
		// it again.
		if (action == MotionEvent.ACTION_DOWN) {
			dleft = v.getLeft();
			dright = v.getRight();
			dtop = v.getTop();
			dbottom = v.getBottom();

			downx = (int) event.getRawX();
			downy = (int) event.getRawY();
			lastX = (int) event.getRawX();
			lastY = (int) event.getRawY();

			starw = view_width;
			starh = view_height;

			dragDirection = getDirection(v, (int) event.getX(),
					(int) event.getY());
			if (System.currentTimeMillis() - lastTime <= 300) {
				doubleClickListener.onDoubleClickListener();
			}
			lastTime = System.currentTimeMillis();

		}

		// Runs for every action, including the down just handled, which handleDrag ignores.
		handleDrag(v, event, action);

		invalidate();
		// Returning false lets the view's own onTouchEvent see the event too.
		return false;
	}

	private void handleDrag(View v, MotionEvent event, int action) {
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			// 设置ProductFragment.move的状态
			ProductFragment.move = true;
			// Moves the view by the distance since the previous move event, whatever zone the
			// touch began in; for example lastX 100 and raw x 112 shift it 12 px right.
			center(v, (int) event.getRawX() - lastX,
					(int) event.getRawY() - lastY);
			lastX = (int) event.getRawX();
			lastY = (int) event.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			endw = view_width;
			endh = view_height;

			if (dragDirection == CENTER) {
				// A centre touch that travelled more than 10 px is re-anchored at its current
				// layout position.
				if (Math.abs(lastX - downx) > 10 || Math.abs(lastY - downy) > 10) {
					move(v);
				}
			} else {
				if (Math.abs(endw-starw)>5){
					
				}
				if (Math.abs(endh-starh)>5){
									
				}
			}

			// Clears the zone and the shared flag so the next gesture starts fresh.
			dragDirection = 0;
			ProductFragment.move = false;
			break;
		}
	}

	// 移动view
	private void move(View v) {
		System.out.println("...move ...");
		// 左上坐标不变，右下坐标移动
		mlp = (FrameLayout.LayoutParams) v.getLayoutParams();
		// Every margin update in this class uses -1000 for right and bottom, so only left and top
		// carry the position.
		mlp.setMargins(v.getLeft(), v.getTop(), -1000, -1000);
		setLayoutParams(mlp);
	}

	/*
	 * 获得当前拖拽控件的方向
	 */
	private int getDirection(View v, int x, int y) {
		// x and y are view-local. Corners are tested before edges, so a point inside both bands is
		// a corner; for a view 300 wide with offset 40, x = 270 gives 300 - 270 = 30 < 40, which
		// falls in the right band.
		int left = v.getLeft();
		int right = v.getRight();
		int bottom = v.getBottom();
		int top = v.getTop();
		if (x < offset && y < offset) {
			return LEFT_TOP;
		}

		if (y < offset && right - left - x < offset) {
			return RIGHT_TOP;
		}

		if (x < offset && bottom - top - y < offset) {
			return LEFT_BOTTOM;
		}

		if (right - left - x < offset && bottom - top - y < offset) {
			return RIGHT_BOTTOM;
		}

		if (x < offset) {
			return LEFT;
		}

		if (y < offset) {
			return TOP;
		}

		if (right - left - x < offset) {
			return RIGHT;
		}

		if (bottom - top - y < offset) {
			return BOTTOM;
		}

		return CENTER;
	}

	// 移動
	private void center(View v, int x, int y) {
		System.out.println("...center ..." + x + "/" + y);
		// Adds the delta to the view's current layout position and reuses mlp from an earlier
		// setLeftAndTop, setWidthsAndHeight or move.
		int left = v.getLeft() + x;
		int top = v.getTop() + y;

		mlp.setMargins(left, top, -1000, -1000);
		setLayoutParams(mlp);
	}

	/**
	 * 设置左，上坐标
	 */
	public void setLeftAndTop(int left, int top) {
		System.out.println("...setLeftAndTop ...left:" + left + " top:" + top);
		mlp = (FrameLayout.LayoutParams) this.getLayoutParams();
		mlp.setMargins(left, top, -1000, -1000);
		setLayoutParams(mlp);
	}

	/**
	 * 设置view的宽和高
	 */
	public void setWidthsAndHeight(int width, int height) {
		int thisLeft = this.getLeft();
		int thisTop = this.getTop();
		// Keeps the centre fixed: growing width from 200 to 260 gives offsetWidth 60, so left
		// moves 30 px left; odd deltas truncate toward zero (61 gives 30).
		int offsetWidth = width - this.view_width;
		int offsetHeight = height - this.view_height;
		thisLeft -= offsetWidth / 2;
		thisTop -= offsetHeight / 2;
		this.view_width = width;
		this.view_height = height;
		mlp = (FrameLayout.LayoutParams) this.getLayoutParams();
		mlp.width = this.view_width;
		mlp.height = this.view_height;
		mlp.setMargins(thisLeft, thisTop, -1000, -1000);
		setLayoutParams(mlp);
	}

	/**
	 * Must be set before a second tap within 300 ms, because onTouch calls it unchecked.
	 */
	public void setDoubleClickListener(DragRectView.DoubleClickListener listener) {
		this.doubleClickListener = listener;
	}

}
