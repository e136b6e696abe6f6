package com.calnedex.fresher;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import app.engine.MainEngine;
import app.engine.MidiMapper;
import app.engine.MidiMessage;

public class MidimapDialogPreference extends DialogPreference {
	public MidiMapper.MidiBinding mapping = null;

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
	public int N() {
		return R.layout.dialog_midi_learn;
	}

	@Override
	public Object y(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	public void D(Object defaultValue) {
		// The persisted value wins over the default; "None" means no binding is stored.
		String mapping = k((String) defaultValue);
		if (mapping.equalsIgnoreCase("None")) {
			return;
		}

		// An unparseable stored binding is ignored and leaves the summary unchanged.
		try {
			this.mapping = new MidiMapper.MidiBinding(mapping);
			J(this.mapping.name + "/" + new MidiMessage(this.mapping.value).toString());
		} catch (Exception e) {
		}
	}

	public void setMapping(MidiMapper.MidiBinding newMapping) {
		mapping = newMapping;

		// A null binding or a zero message value both clear the mapping and persist "None".
		if (mapping == null || mapping.value == 0) {
			G("None");
			J("");
		} else {
			G(mapping.toString());
			J(mapping.name + "/" + new MidiMessage(mapping.value).toString());
		}

		MainEngine.getInstance().rightEqLowListener(j);
	}

}
