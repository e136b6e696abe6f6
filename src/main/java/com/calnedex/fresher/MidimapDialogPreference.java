/*
 * Dialog preference holding a MIDI mapping, stored as a string; "None" means no mapping. The
 * summary shows the mapping's name and its MIDI message, and every change made through
 * setMapping() reloads the main engine.
 */
package com.calnedex.fresher;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import app.engine.MainEngine;
import app.engine.ListenerRegistry;
import app.engine.MidiMessage;

public class MidimapDialogPreference extends DialogPreference {
	public ListenerRegistry.ResourceKey mapping = null;

	public MidimapDialogPreference(Context context) {
		super(context);
	}

	public MidimapDialogPreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public MidimapDialogPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
		super(context, attributeSet, defStyleAttr);
	}

	public MidimapDialogPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
		super(context, attributeSet, defStyleAttr, defStyleRes);
	}

	@Override
	public int getDialogLayoutResource() {
		return R.layout.dialog_midi_learn;
	}

	@Override
	public Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default value is read as a string and later passed to getPersistedString().
		return a.getString(index);
	}

	@Override
	public void onSetInitialValue(Object defaultValue) {
		// Returns the stored string, or the XML default when nothing is stored yet.
		String mapping = getPersistedString((String) defaultValue);
		if (mapping.equalsIgnoreCase("None")) {
			return;
		}

		// Parse failures are swallowed, leaving mapping null and the summary unchanged.
		try {
			this.mapping = new ListenerRegistry.ResourceKey(mapping);
			setSummary(this.mapping.name + "/" + new MidiMessage(this.mapping.hash).toString());
		} catch (Exception e) {
		}
	}

	public void setMapping(ListenerRegistry.ResourceKey newMapping) {
		mapping = newMapping;

		// A null mapping or a hash of 0 is stored as "None" and clears the summary.
		if (mapping == null || mapping.hash == 0) {
			persistString("None");
			setSummary("");
		} else {
			persistString(mapping.toString());
			setSummary(mapping.name + "/" + new MidiMessage(mapping.hash).toString());
		}

		// Reloads the engine so the new mapping takes effect at once.
		MainEngine.getInstance().reload(getContext());
	}

}
