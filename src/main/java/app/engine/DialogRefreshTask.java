package app.engine;

import android.app.AlertDialog;
import android.widget.EditText;

import java.util.Locale;

/**
 * Copies the MidimapDialogFragment's current mapping into its views
 * and refreshes the dialog state.
 */
public class DialogRefreshTask implements Runnable {

	/**
	 * The MidimapDialogFragment to read data from.
	 */
	public final MidimapDialogFragment fragment;

	/**
	 * The AlertDialog to enable/disable depending on whether a valid mapping is in place.
	 */
	public final AlertDialog alertDialog;

	public DialogRefreshTask(MidimapDialogFragment fragment, AlertDialog alertDialog) {
		this.fragment = fragment;
		this.alertDialog = alertDialog;
	}

	@Override
	public void run() {
		if (fragment.mapping == null) {
			// Position 8 is past the seven standard types; it relies on the spinner having that
			// many items.
			fragment.messageSpinner.setSelection(8);
			fragment.channelField.setText("0");
			fragment.numberField.setText("0");
			fragment.portField.setText("0");
		} else {
			EditText channelField = fragment.channelField;
			channelField.setText(
					String.format(Locale.US, "%d", fragment.mapping.getChannel()));
			fragment.numberField.setText(
					String.format(Locale.US, "%d", fragment.mapping.getData1()));
			fragment.portField.setText(
					String.valueOf(fragment.mapping.port));
			fragment.deviceSpinner.setSelection(
					fragment.deviceAdapter.getPosition(fragment.deviceName));

			fragment.messageSpinner.setSelection(fragment.mapping.getType().code);
		}
		// Cleared only after all fields are written, so their listeners saw the flag set.
		fragment.updatingFields = false;
		fragment.refreshState(alertDialog);
	}
}
