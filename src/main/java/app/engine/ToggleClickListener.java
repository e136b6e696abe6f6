/*
 * A click handler that flips an ImageToggleButton's checked flag and refreshes its drawable state.
 * It then notifies the button's click listener before its checked-change listener.
 */
package app.engine;

import android.view.View;

import com.calnedex.fresher.ImageToggleButton;

/**
 * An OnClickListener which toggles the {@code ImageToggleButton} it's bound to
 * and notifies the button's listeners.
 */

public class ToggleClickListener implements View.OnClickListener {

	public final ImageToggleButton toggleButton;

	public ToggleClickListener(ImageToggleButton toggleButton) {
		this.toggleButton = toggleButton;
	}

	@Override
	public void onClick(View view) {
		// The flag is flipped before either listener runs, so both see the new value.
		this.toggleButton.checked = !this.toggleButton.checked;
		this.toggleButton.refreshDrawableState();
		if (this.toggleButton.clickListener != null) {
			this.toggleButton.clickListener.onClick(this.toggleButton);
		}
		if (this.toggleButton.checkedChangeListener != null) {
			this.toggleButton.checkedChangeListener
				.onCheckedChanged(this.toggleButton, this.toggleButton.checked, true);
		}
	}

}
