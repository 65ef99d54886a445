/*
 * A Spinner that calls its item-selected listener even when the already-selected position is
 * chosen again, and raises a flag when it is clicked open that only callers can clear.
 */
package com.welvetra.iconnect.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class ReSpinner extends Spinner {
	public ReSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ReSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReSpinner(Context context) {
		super(context);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * Set true only by performClick; nothing here sets it back to false except
	 * setDropDownMenuShown.
	 */
	public boolean isDropDownMenuShown = false;

	@Override
	public void setSelection(int position) {
		// 选择相同项时也回调监听
		boolean sameSelected = position == getSelectedItemPosition();
		// Sameness is checked before the super call, because afterwards the selected position
		// always equals position.
		super.setSelection(position);
		if (sameSelected) {
			// An OnItemSelectedListener must be set, since it is called without a check.
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(),
					position, getSelectedItemId());
		}
	}

	@Override
	public void setSelection(int position, boolean animate) {
		boolean sameSelected = position == getSelectedItemPosition();
		super.setSelection(position, animate);
		if (sameSelected) {
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(),
					position, getSelectedItemId());
		}
	}

	@Override
	public boolean performClick() {
		isDropDownMenuShown = true;
		return super.performClick();
	}

	public boolean isDropDownMenuShown() {
		return isDropDownMenuShown;
	}

	public void setDropDownMenuShown(boolean isDropDownMenuShown) {
		this.isDropDownMenuShown = isDropDownMenuShown;
	}
}
