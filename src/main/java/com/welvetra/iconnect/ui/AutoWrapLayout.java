/*
 * FrameLayout that places children left to right and starts a new row when the next child, with
 * its margins, would pass the right edge. onMeasure lets FrameLayout measure the children first
 * and then sums the row heights. onLayout repeats the same wrap rule to position the children, so
 * the two methods must stay in step.
 */
package com.welvetra.iconnect.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 自动换行布局
 */
public class AutoWrapLayout extends FrameLayout {

	public AutoWrapLayout(Context context) {
		super(context);
	}

	public AutoWrapLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoWrapLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Width is taken from the spec size whatever its mode; height is the padding plus the
		// tallest child of each row.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int lineWidth = 0;
		int height = getPaddingTop() + getPaddingBottom();
		int lineHeight = 0;

		for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
			View child = getChildAt(childIndex);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

			// Example: width 300, padding 10 on each side and three 100-wide children. The row
			// fills to 20+100=120, then 220, and the third child gives 320>300, so it wraps to a
			// second row.
			if (lineWidth + childWidth > width) {
				height += lineHeight;
				lineWidth = 0;
				lineHeight = 0;
			}

			if (lineWidth == 0) {
				lineWidth = getPaddingLeft() + getPaddingRight();
			}

			lineWidth += childWidth;

			if (lineHeight < childHeight) {
				lineHeight = childHeight;
			}

			// The last row is added only here, so with no children the height stays at top plus
			// bottom padding.
			if (childIndex == getChildCount() - 1) {
				height += lineHeight;
			}
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int top = getPaddingTop();
		int left = 0;
		int lineHeight = 0;

		for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
			View child = getChildAt(childIndex);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

			// 子视图坐标相对于本布局，换行判断使用自身宽度
			if (left + childWidth > (r - l) - getPaddingRight()) {
				// On wrap, top moves down by the finished line's tallest height, as in onMeasure.
				top += lineHeight;
				left = 0;
				lineHeight = 0;
			}

			if (left == 0) {
				left += getPaddingLeft();
			}

			int childRight = left + childWidth;
			int childBottom = top + childHeight;
			child.layout(left, top, childRight, childBottom);
			left = childRight;
			lineHeight = Math.max(lineHeight, childHeight);
		}
	}

}
