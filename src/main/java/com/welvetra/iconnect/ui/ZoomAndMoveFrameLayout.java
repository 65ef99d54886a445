/*
 * A FrameLayout that turns touches on itself into panning and pinch-zoom of the children it tracks
 * in childViewList, and reports double taps on children that are not DragRectView. Only children
 * added through the overridden addView(View) are tracked. A down deselects DragRectView children
 * and checks for a double tap. Each move averages the pointer positions: one finger pans TextView
 * children, while several fingers either pan DragRectView children or, when the centre holds
 * still, scale the non-TextView children around it. Up, cancel or pointer-up resets the gesture
 * state.
 */
package com.welvetra.iconnect.ui;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class ZoomAndMoveFrameLayout extends FrameLayout {

	/** 当前手指的中心点 */
	private PointF currentCenter = new PointF();

	/** 上次手指的中心点 */
	private PointF prevCurrentCenter = null;

	/** 点距上次记录 */
	private float prevDistance = Float.MIN_VALUE;
	/** 点击所组成面积的缓存容器 */
	private Queue<Float> touchDistanceQueue = new LinkedBlockingQueue<Float>();

	/** 子View列表 */
	private List<View> childViewList = new LinkedList<View>();

	/** 总缩放大小 */
	public float totalScale = 1.0f;
	/**
	 * Called without a null check on a second hit within 300 ms, so it must be set first.
	 */
	private DoubleClickListener doubleClickListener;
	private long lastTime=0;

	public ZoomAndMoveFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {

		super(context, attrs, defStyle);
	}

	public ZoomAndMoveFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZoomAndMoveFrameLayout(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The masked action is used so that a second finger lifting arrives as ACTION_POINTER_UP.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			 // DragRectView children are deselected. The first other child under the finger counts
			 // toward a double tap within 300 ms. lastTime is not refreshed when the listener
			 // fires, so further taps inside that window fire again.
			 boolean hit = false;
			 for (int i = 0; i < childViewList.size(); i++) {
	                View v = childViewList.get(i);
	                if (v instanceof DragRectView) {
	                	((DragRectView) v).setSelected(false);
	                } else {
	                	if (!hit && event.getX() >= v.getX() && event.getX() <= v.getX() + v.getWidth() && event.getY() >= v.getY() && event.getY() <= v.getY() + v.getHeight()) {
	                		hit = true;
	                		if (System.currentTimeMillis()-lastTime<=300){
	                			doubleClickListener.onDoubleClickListener();
	                		}else{
	                			lastTime=System.currentTimeMillis();
	                		}
	                	}
	                }
	            }
			break;
		// currentCenter is summed and then divided by the pointer count; it starts at zero because
		// each move ends by replacing it with a new PointF.
		case MotionEvent.ACTION_MOVE:
			PointF leftCenter = new PointF();
			PointF rightCenter = new PointF();
			// 计算中心点
			for (int i = 0; i < event.getPointerCount(); i++) {
				currentCenter.x += event.getX(i);
				currentCenter.y += event.getY(i);
			}
			currentCenter.x = currentCenter.x / event.getPointerCount();
			currentCenter.y = currentCenter.y / event.getPointerCount();
			// 缩放
			if (event.getPointerCount() > 1) {
				int leftCount = 0, rightCount = 0;
				for (int i = 0; i < event.getPointerCount(); i++) {
					if ((i + 1) % 2 == 0) { // 双数点
						rightCenter.x += event.getX(i);
						rightCenter.y += event.getY(i);
						rightCount++;
					} else {
						leftCenter.x += event.getX(i);
						leftCenter.y += event.getY(i);
						leftCount++;
					}
				}
				rightCenter.x = rightCenter.x / rightCount;
				rightCenter.y = rightCenter.y / rightCount;
				leftCenter.x = leftCenter.x / leftCount;
				leftCenter.y = leftCenter.y / leftCount;
				// Path绘制屏幕已记录的点
				Path path = new Path();
				for (int i = 0; i < event.getPointerCount(); i++) {
					for (int j = 0; j < event.getPointerCount(); j++) {
						path.moveTo(event.getX(i), event.getY(i));
						path.lineTo(event.getX(j), event.getY(j));
					}
				}
				RectF rect = new RectF();
				// 计算图形rect四个点的精确位置
				path.computeBounds(rect, false);
				// 计算所有触点外接矩形的周长
				float distanceNew = 2 * (rect.width() + rect.height());
				// Once four samples exist, each gets 200 added before averaging, which damps the
				// zoom ratio: samples 400 to 460 average 630 rather than 430, and against a
				// previous 600 that gives 1.05 instead of 430/400 = 1.075.
				touchDistanceQueue.add(distanceNew);
				if (touchDistanceQueue.size() >= 4) {
					float dis = 0f;
					for (Float f : touchDistanceQueue) {
						dis += f;
						dis += 200f;
					}
					distanceNew = dis / touchDistanceQueue.size();

					// prevCurrentCenter is set by now, because the queue only reaches four entries
					// after earlier move events, each of which stored it.
					float moveX = currentCenter.x - prevCurrentCenter.x;
					float moveY = currentCenter.y - prevCurrentCenter.y;
					// 增加判断，手指移动幅度大于几个像素才移动图片，增加对比
					if (Math.abs(moveX) > 2.0f || Math.abs(moveY) > 2) {
						translate(moveX, moveY, 0, 0);
					} else {
						// Float.MIN_VALUE marks that there is no previous distance, so the first
						// still sample only records one.
						if (prevDistance != Float.MIN_VALUE) {
							totalScale *= distanceNew / prevDistance;
							scale(distanceNew / prevDistance, currentCenter.x,
									currentCenter.y);
						}
						prevDistance = distanceNew;
					}
					Log.i("点距", "" + distanceNew);
					// Keeps a sliding window of the last four samples.
					while (touchDistanceQueue.size() > 4) {
						touchDistanceQueue.poll();
					}
				}
			} else { // 单指移动
				if (prevCurrentCenter == null) {

				} else {
					// A nonzero centre makes translate move only TextView children.
					translate(currentCenter.x - prevCurrentCenter.x,
							currentCenter.y - prevCurrentCenter.y,
							currentCenter.x, currentCenter.y);
				}
			}
			prevCurrentCenter = currentCenter;
			currentCenter = new PointF();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends the gesture, so the next move rebuilds the queue and the
			// centre history from scratch.
			touchDistanceQueue.clear();
			prevDistance = Float.MIN_VALUE;
			prevCurrentCenter = null;
		}
		// Always claims the event so the layout keeps receiving the rest of the gesture.
		return true;
	}

	@Override
	public void addView(View child) {
		super.addView(child);
		childViewList.add(child);
	}

	@Override
	public void removeView(View view) {
		super.removeView(view);
		childViewList.remove(view);
	}

	@Override
	public void removeAllViews() {
		super.removeAllViews();
		childViewList.clear();
	}

	/**
	 * 缩放
	 * 
	 * @param scaleBy
	 *            缩放比例
	 * @param x
	 *            中心点x
	 * @param y
	 *            中心点y
	 */
	public void scale(float scaleBy, float x, float y) {

		// TextView children are not scaled. Each scaled child is re-placed so its centre becomes
		// mid + (x - mid) * (1 - scaleBy); with scaleBy 1.1, mid 100 and focal x 200, k is -10, so
		// the centre moves to 90, 110 from the focal point instead of 100.
		for (View v : childViewList) {
			if (v.getVisibility() == View.VISIBLE && !(v instanceof TextView)) {
				v.setScaleX(v.getScaleX() * scaleBy);
				v.setScaleY(v.getScaleY() * scaleBy);

				// 中心点
				float midX = v.getX() + v.getWidth() / 2;
				float midY = v.getY() + v.getHeight() / 2;
				// 第i件事物的实际大小的缩放率
				float scaleRate = 1.0f - scaleBy;
				// 该项事物从中心点到缩放中点的间距
				float k = (x - midX) * scaleRate;
				float q = (y - midY) * scaleRate;
				v.setX(midX + k - v.getWidth() / 2);
				v.setY(midY + q - v.getHeight() / 2);
				Log.i("View"
						+ v.hashCode()
						+ "的信息",
						String.format("长度:%d, 宽度:%d, 坐标x:%f, 坐标y:%f",
								v.getWidth(), v.getHeight(), v.getX(),
								v.getY()));
			}
		}
		Log.i("缩放", String.format("百分比：%f", totalScale));
	}

	/**
	 * 移动
	 * 
	 * @param moveX
	 *            x移动
	 * @param moveY
	 *            y移动
	 */
	private void translate(float moveX, float moveY, float x, float y) {
		for (View v : childViewList) {
			if (v.getVisibility() == View.VISIBLE) {
				// With a 0, 0 centre (multi-finger pan) only DragRectView children move; with any
				// other centre only TextView children move.
				if (x == 0 && y == 0 && v instanceof DragRectView) {
					float newX = v.getX() + moveX;
					float newY = v.getY() + moveY;
					v.setX(newX);
					v.setY(newY);
					Log.e("View"
							+ v.hashCode()
							+ "的信息",
							String.format("长度:%d, 宽度:%d, 坐标x:%f, 坐标y:%f",
									v.getWidth(), v.getHeight(), v.getX(),
									v.getY()));
				} else if (!(x == 0 && y == 0)) {
					if (v instanceof TextView) {
						v.setX(v.getX() + moveX);
						v.setY(v.getY() + moveY);
					}
				}
			}
		}
		Log.i("移动", String.format("x位移：%f， y位移：%f", moveX, moveY));
	}
	 /**
	  * Callback for a double tap on a child that is not a DragRectView.
	  */
	 public interface DoubleClickListener {
		    public void onDoubleClickListener();
		}

		public void setDoubleClickListener(DoubleClickListener listener) {
			this.doubleClickListener = listener;
		}
}
