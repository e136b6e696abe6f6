/*
 * Shadows AbsSpinner so that setSelection with INVALID_POSITION runs the framework's own method on
 * the real spinner, while every other position goes through ShadowAbsSpinner as before.
 */
package com.calnedex.fresher;

import android.widget.AbsSpinner;
import android.widget.AdapterView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/** A spinner as Android has it: selecting no valid position tells its listener nothing. */
@Implements(AbsSpinner.class)
public class HostSpinner extends ShadowAbsSpinner {
    @RealObject
    AbsSpinner spinner;

    @Implementation
    @Override
    protected void setSelection(int position) {
        if (position == AdapterView.INVALID_POSITION) {
            // @Direct calls the real AbsSpinner code instead of this shadow, so the call does not
            // come back into this method.
            reflector(SpinnerReflector.class, spinner).setSelection(position);
        } else {
            super.setSelection(position);
        }
    }

    @ForType(AbsSpinner.class)
    interface SpinnerReflector {
        @Direct
        void setSelection(int position);
    }
}
