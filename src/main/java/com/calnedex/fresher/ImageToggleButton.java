/*
 * Image button with a checked state that shows up as android state_checked in its drawable state.
 * Clicks go through a ToggleClickListener bound to this button. setChecked() changes the state,
 * redraws, and tells the listener with fromUser false.
 */
package com.calnedex.fresher;

import androidx.appcompat.widget.AppCompatImageButton;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import app.engine.ToggleClickListener;

public class ImageToggleButton extends AppCompatImageButton {
	public interface OnCheckedChangeListener {
		void onCheckedChanged(ImageToggleButton imageToggleButton, boolean checked, boolean fromUser);
	}


	public boolean checked = false;
	public OnCheckedChangeListener checkedChangeListener;
	public View.OnClickListener clickListener;

	public ImageToggleButton(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		TypedArray styledAttributes = context.obtainStyledAttributes(attributeSet, new int[]{
				android.R.attr.checked,
		});

		// Reads the initial android:checked XML attribute, defaulting to false, before the
		// drawable state is rebuilt.
		checked = styledAttributes.getBoolean(0, false);
		refreshDrawableState();
		styledAttributes.recycle();


		// Calls the super method because this class's own setOnClickListener only stores the
		// listener, and this keeps the toggle handler installed.
		super.setOnClickListener(new ToggleClickListener(this));
	}

    @Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Reserves one extra slot so state_checked can be merged without overflowing the array.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (checked) {
			mergeDrawableStates(drawableState, new int[]{
							android.R.attr.state_checked
					});
		}
		return drawableState;
	}


	public void setChecked(boolean checked) {
		// Setting the same value is a no-op, so the listener fires only on real changes.
		if (checked == this.checked) {
			return;
		}

		this.checked = checked;
		refreshDrawableState();

		if (checkedChangeListener != null) {
			checkedChangeListener.onCheckedChanged(this, this.checked, false);
		}
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.checkedChangeListener = listener;
	}


	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		// Only stored, never installed, so callers cannot replace the toggle click handler.
		clickListener = listener;
	}
}
