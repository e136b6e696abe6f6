/*
 * A preference dialog that edits a mapping made of a device name and a MidiMessage, either from
 * typed fields and spinners or by learning from incoming messages. onBindDialogView loads the
 * stored mapping, wires the views and registers inputListener on midiMapper. onDialogClosed
 * unregisters it and, on OK, saves the mapping or null. Edits flow through applyInputs and learned
 * messages through DialogRefreshTask, and both end in refreshState. updatingFields is set before
 * each programmatic refresh so the watchers it triggers leave mapping alone.
 */
package app.engine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.calnedex.fresher.MidimapDialogPreference;
import com.calnedex.fresher.R;

public class MidimapDialogFragment extends PreferenceDialogFragmentCompat {
	public static final int DEFAULT_VALUE = 0;

	public Switch learnSwitch;
	public Spinner deviceSpinner,
			messageSpinner;
	public EditText channelField,
			numberField,
			portField;
	public ArrayAdapter<String> deviceAdapter;
	public TextView errorText;

	public String deviceName;
	/**
	 * A count of messages received by the midi event listener while learning. Used to auto
	 * un-check the learnSwitch after several messages; reset whenever the switch is toggled.
	 */
	public int messageCount = 0;

	/**
	 * A flag to indicate whether the value fields are being updated. Sometimes the editText
	 * change listeners are called upon programmatically changing the value. If such a change occurs,
	 * do not update the Midimap.
	 */
	public boolean updatingFields = false;

	public ListenerRegistry midiInput;
	public MidiMessage mapping;

	public final ListenerRegistry.Listener inputListener = new ListenerRegistry.Listener() {
		@Override
		public void onEvent(String device, MidiMessage msg) {
			Log.d("MidimapDialog", msg.toString());
			if (!learnSwitch.isChecked()) return;
			// An Unhandled message clears the mapping and returns before counting, so it never
			// advances the auto-off count.
			if (msg.getType() == MidiMessageType.Unhandled) {
				mapping = null;
				return;
			} else if (msg.getType() == MidiMessageType.NoteOff) {
				// keep the current mapping
			} else {
				deviceName = device;
				// Builds the mapping from the message's port, type, channel and first data value,
				// with 0 as the last argument.
				mapping = new MidiMessage(msg.port, msg.getType(), msg.getChannel(), msg.getData1(), 0);
				// Set before posting the refresh so that DialogRefreshTask's field writes don't
				// re-enter applyInputs and rebuild mapping from half-updated fields.
				updatingFields = true;
				getActivity().runOnUiThread(new DialogRefreshTask(MidimapDialogFragment.this, null));
			}
			// Counts NoteOff messages too. The fifth counted message posts a task that unchecks
			// learnSwitch, whose change listener resets the count to 0.
			++messageCount;
			// Auto turn off learn after several messages.
			if (messageCount >= 5) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						learnSwitch.setChecked(false);
					}
				});
			}
		}
	};

	/**
	 * Rebuilds mapping from the three text fields and messageSpinner. The spinner position is used
	 * directly as the type code, so the item order must match codes 0 to 7; position 8 becomes
	 * Unhandled through fromCode's fallback.
	 */
	public static void applyInputs(MidimapDialogFragment dialog) {
		if (dialog.updatingFields) return;
		// Empty or non-numeric text makes parseInt throw; the exception is swallowed and the
		// previous mapping stays.
		try {
			int channel = Integer.parseInt(dialog.channelField.getText().toString()),
					number = Integer.parseInt(dialog.numberField.getText().toString()),
					port = Integer.parseInt(dialog.portField.getText().toString());
			MidiMessageType type = MidiMessageType.fromCode(dialog.messageSpinner.getSelectedItemPosition());
			// Out-of-range values, such as channel 16 or number 300, leave both mapping and the
			// error display unchanged; port has no range check.
			if (channel >= 0 && channel <= 15 && number >= 0 && number <= 255) {
				if (type == MidiMessageType.Unhandled) {
					dialog.mapping = null;
				} else {
					dialog.mapping = new MidiMessage(port, type, channel, number, 0);
				}
				dialog.refreshState(null);
			}
		} catch (Exception err) { } // ignore
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstance) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// The view is bound before the dialog is built, so every field and listener exists before
		// onShow posts its refresh.
		View dontLeaveView = inflater.inflate(R.layout.dialog_midi_learn, null);
		onBindDialogView(dontLeaveView);

		final AlertDialog alertDialog = (new AlertDialog.Builder(getContext()))
				.setView(dontLeaveView)
				.setTitle(getPreference().getDialogTitle())
				.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Delete clears the mapping and then takes the OK path, so onDialogClosed
						// stores null in the preference.
						mapping = null;
						MidimapDialogFragment.this.onClick(dialogInterface, DialogInterface.BUTTON_POSITIVE);
					}
				})
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, this)
				.create();

		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// Refreshes again once the dialog is shown, passing the AlertDialog so
				// refreshState can reach its OK button.
				updatingFields = true;
				getActivity().runOnUiThread(new DialogRefreshTask(MidimapDialogFragment.this, alertDialog));
			}
		});

		return alertDialog;
	}

	@Override
	public void onBindDialogView(View view) {
		super.onBindDialogView(view);

		// A stored ResourceKey supplies the device name and the packed message; without one, the
		// device is the "(Invalid)" placeholder and the message is built from 0L.
		ListenerRegistry.ResourceKey binding = ((MidimapDialogPreference)getPreference()).mapping;
		if (binding != null) {
			deviceName = binding.name;
			mapping = new MidiMessage(binding.hash);
		} else {
			deviceName = "(Invalid)";
			mapping = new MidiMessage(0L);
		}

		learnSwitch = (Switch) view.findViewById(R.id.learnSwitch);
		learnSwitch.setChecked(true);
		learnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				messageCount = 0;
			}
		});

		deviceAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
		// Position 0 is the placeholder, so devices start at position 1; this text must match the
		// "(Invalid)" checks in refreshState and onDialogClosed.
		deviceAdapter.add("(Invalid)");
		for (EventDispatcher endpoint : MainEngine.getInstance().midiEndpoints) {
			deviceAdapter.add(endpoint.prefix);
		}
		deviceSpinner = (Spinner)view.findViewById(R.id.devSpinner);
		deviceSpinner.setAdapter(deviceAdapter);
		deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				if (i == 0) { // "invalid device" selected. Unset the name.
					deviceName = "";
				} else {
					deviceName = deviceAdapter.getItem(i);
				}
				refreshState(null);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				// no-op
			}
		});

		portField = (EditText)view.findViewById(R.id.portEditText);
		portField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable editable) {
				applyInputs(MidimapDialogFragment.this);
			}
		});

		channelField = (EditText)view.findViewById(R.id.channelEditText);
		channelField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable editable) {
				applyInputs(MidimapDialogFragment.this);
			}
		});

		numberField = (EditText)view.findViewById(R.id.numberEditText);
		numberField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable editable) {
				applyInputs(MidimapDialogFragment.this);
			}
		});

		messageSpinner = (Spinner)view.findViewById(R.id.messageSpinner);
		messageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				applyInputs(MidimapDialogFragment.this);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				// no-op
			}
		});

		errorText = (TextView)view.findViewById(R.id.errMsg);

		// Fills the fields from the loaded mapping with the watchers suppressed; the task clears
		// updatingFields when it finishes.
		updatingFields = true;
		getActivity().runOnUiThread(new DialogRefreshTask(MidimapDialogFragment.this, null));

		midiInput = MainEngine.getInstance().midiMapper;
		// The contains check keeps a second bind from registering the listener twice, which would
		// handle each message twice.
		if (!midiInput.wildcardListeners.contains(inputListener)) midiInput.wildcardListeners.add(inputListener);
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		midiInput.wildcardListeners.remove(inputListener);

		if (!positiveResult) return;

		MidimapDialogPreference preference = (MidimapDialogPreference)getPreference();
		Log.d("MidimapDialog", (mapping == null) ? "NULL" : (mapping.toString() + "@" + deviceName));
		// No mapping, a SystemMessage type, or an empty or placeholder device all store null
		// instead of a ResourceKey.
		if (mapping == null || mapping.getType() == MidiMessageType.SystemMessage ||
				deviceName.equalsIgnoreCase("(Invalid)") || deviceName.isEmpty()) {
			preference.setMapping(null);
		} else {
			preference.setMapping(new ListenerRegistry.ResourceKey(deviceName, mapping.value));
		}
	}

	public void refreshState(AlertDialog ad) {
		// With no mapping there is nothing to check: the error text is hidden and the OK button
		// keeps its current enabled state.
		if (mapping == null) {
			errorText.setVisibility(View.GONE);
			return;
		}

		boolean mappingIsValid = true;

		// If both checks fail, the SysEx text overwrites the device text; either failure alone
		// disables OK.
		if (deviceName.equalsIgnoreCase("(Invalid)") || deviceName.isEmpty()) {
			if (mapping != null && mapping.getType() != MidiMessageType.Unhandled) {
				errorText.setText("Invalid device selected");
				mappingIsValid = false;
			}
		}

		// Checks the spinner as well as mapping, because applyInputs leaves a stale mapping when a
		// field is out of range.
		if (MidiMessageType.fromCode(messageSpinner.getSelectedItemPosition()) == MidiMessageType.SystemMessage ||
				(mapping != null && mapping.getType() == MidiMessageType.SystemMessage)) {
			errorText.setText("Cannot handle SysEx message");
			mappingIsValid = false;
		}

		// With no dialog passed in, the fragment's own dialog is used.
		if (ad == null) ad = (AlertDialog)getDialog();
		if (ad != null && ad.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
			ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(mappingIsValid);
		}
		errorText.setVisibility(mappingIsValid ? View.GONE : View.VISIBLE);
	}

}
