/*
 * Hosts the app's settings screens: a main page for audio devices, control vinyl, driver mode and
 * buffer sizes, and a sub-page that edits and exports MIDI mappings. The main page fills its
 * device lists from the platform audio manager, or from the USB stream lists when the custom
 * driver is chosen or no audio manager exists. Most edits ask the shared engine singleton to
 * reload after a short delay. The engine reports back through refreshSummaries, which repaints
 * summaries and turns failed devices red. The activity also imports a shared MIDI map file into
 * default preferences, keeping only keys that the MIDI map screen defines.
 */
package com.calnedex.fresher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import app.engine.ErrorDialog;
import app.engine.MainEngine;
import app.engine.EventDispatcher;
import app.engine.ListenerRegistry;
import app.engine.MidimapDialogFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback, MainEngine.DialogHost {
    /**
     * The engine dialog now on screen, kept so showDialog can replace it and onStop can dismiss
     * it.
     */
    public ErrorDialog dialog = null;
    /**
     * Main settings page; it is both the engine's status listener and one of the application's
     * update listeners, and between onAttach and onDetach it holds its registration and a
     * repeating refresh timer.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements MainEngine.StatusListener, FresherApplication.UpdateListener {
        public SharedPreferences prefs;
        public MainEngine deviceManager;
        public FresherApplication app;
        public ListPreference inputDevice1Preference;
        public ListPreference inputDevice2Preference;
        public ListPreference outputDevicePreference;
        public ListPreference controlVinyl1Preference;
        public Preference controlVinyl1StatusPreference;
        public ListPreference controlVinyl2Preference;
        public Preference controlVinyl2StatusPreference;
        public ListPreference driverModePreference;
        public ListPreference inputBufferSizePreference;
        public ListPreference outputBufferSizePreference;
        public CheckBoxPreference warnReroutePreference;
        public Timer refreshTimer;
        public Preference subscriptionStatusPreference;

        public Preference midiMapPreference;

        /**
         * Tells whether an input holds a real capture device; null, "None" and "Speaker Loopback"
         * (any case) return false, and refreshSummaries then hides that deck's vinyl choice and
         * status rows.
         */
        public final boolean isDeviceSelectable(String deviceName) {
            return deviceName != null && !(deviceName.equalsIgnoreCase("None") || deviceName.equalsIgnoreCase("Speaker Loopback"));
        }

        /**
         * Called from the change listeners while the new value is not yet stored, since a change
         * listener runs before the preference persists. The 500 ms delay lets the value be saved
         * first, so the reload reads the user's new choice.
         */
        public void restartDevice() {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Set again before each reload so the engine's status callbacks reach this
                    // page and repaint its summaries.
                    deviceManager.statusListener = SettingsFragment.this;
                    // The fragment may have detached during the delay; without a context there is
                    // nothing to reload with.
                    if (getContext() != null)
                        deviceManager.reload(getContext());
                }
            }, 500);
        }

        public static final int DEFAULT_SAMPLE_RATE_INDEX = 0;

        /**
         * Rebuilds the entries of both input lists, the output list and both vinyl lists, leaving
         * the chosen values unchanged. It does not restart the engine.
         */
        public final void updateDeviceLists() {
            if (getContext() == null) return;
            AudioManager manager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
            UsbManager usbManager = UsbManager.getInstance();
            usbManager.init(getContext());
            ArrayList<String> deviceNames;
            boolean driverModeCustom = prefs.getString("driver_mode", "android").equalsIgnoreCase("custom");
            // Without an audio manager the platform device list can't be read, so the USB stream
            // lists are used as in custom mode.
            if (manager == null)
                driverModeCustom = true;
            // Each input list leaves out the device chosen in the other input, so both decks can't
            // take the same source.
            populateDevicePreference(inputDevice1Preference, inputDevice2Preference.getValue());
            populateDevicePreference(inputDevice2Preference, inputDevice1Preference.getValue());

            deviceNames = new ArrayList<>();
            deviceNames.add("None");
            if (app != null) {
                if (!driverModeCustom && manager != null) {
                    for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                        // Outputs must be one of the listed types and report two channels; the
                        // built-in speaker is accepted whatever its channel counts.
                        if (Arrays.binarySearch(deviceTypes, device.getType()) >= 0 && (Arrays.binarySearch(device.getChannelCounts(), 2) >= 0 || device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)) {
                            deviceNames.add(deviceName(device));
                        }
                    }
                } else {
                    // In custom mode the outputs are the USB manager's output streams, named by
                    // their own device names.
                    for (UsbAudioStream stream : usbManager.outputAudioStreams) {
                        deviceNames.add(stream.getDeviceName());
                    }
                }
            }
            outputDevicePreference.setEntries(deviceNames.toArray(new String[0]));
            outputDevicePreference.setEntryValues(deviceNames.toArray(new String[0]));


            deviceNames = new ArrayList<>();
            deviceNames.add("None");
            if (app != null) {
                // Every vinyl list starts with "None" and then lists the available definitions;
                // both decks share one set of entries.
                deviceNames.addAll(Arrays.asList(VinylControl.getAvailableDefinitions()));
            }
            controlVinyl1Preference.setEntries(deviceNames.toArray(new String[0]));
            controlVinyl1Preference.setEntryValues(deviceNames.toArray(new String[0]));
            controlVinyl2Preference.setEntries(deviceNames.toArray(new String[0]));
            controlVinyl2Preference.setEntryValues(deviceNames.toArray(new String[0]));

            deviceNames = new ArrayList<>();

            // An empty driver mode is set to "android", the same default used when the mode is
            // read from preferences.
            if (driverModePreference.getValue().isEmpty()) driverModePreference.setValue("android");
        }

        /**
         * Fills one input list with "None" plus each stereo input of a known type (or each USB
         * input stream in custom mode), skipping any whose name equals otherDeviceName ignoring
         * case. Entries and entry values are the same display names, so a stored choice is matched
         * by name.
         */
        public final void populateDevicePreference(ListPreference preference, String otherDeviceName) {
            ArrayList<String> deviceNames;
            boolean driverModeCustom = prefs.getString("driver_mode", "android").equalsIgnoreCase("custom");
            deviceNames = new ArrayList<>();
            // Uses getContext() without a null check, so it must only run while the fragment is
            // attached, as updateDeviceLists ensures before calling it.
            AudioManager manager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
            if (manager == null)
                driverModeCustom = true;
            deviceNames.add("None");
            if (app != null) {
                if (!driverModeCustom && manager != null) {
                    AudioDeviceInfo[] devices = manager.getDevices(AudioManager.GET_DEVICES_INPUTS);
                    for (AudioDeviceInfo device : devices) {
                        if (Arrays.binarySearch(deviceTypes, device.getType()) >= 0 && Arrays.binarySearch(device.getChannelCounts(), 2) >= 0) {
                            String name = deviceName(device);
                            if (otherDeviceName != null && !name.equalsIgnoreCase(otherDeviceName))
                                deviceNames.add(name);
                        }
                    }
                } else {
                    for (UsbAudioStream stream: UsbManager.getInstance().inputAudioStreams) {
                        String name = stream.getDeviceName();
                        if (otherDeviceName != null && !name.equalsIgnoreCase(otherDeviceName))
                            deviceNames.add(name);
                    }
                }
            }
            preference.setEntries(deviceNames.toArray(new String[0]));
            preference.setEntryValues(deviceNames.toArray(new String[0]));
        }

        @Override
        public void refreshSummaries() {
            updateDeviceLists();
            subscriptionStatusPreference.setVisible(false);
            if (app == null)
                subscriptionStatusPreference.setSummary("Unknown");
            else subscriptionStatusPreference.setSummary("In subscription");

            // Written as a plain count each time, e.g. 2 endpoints give "2 devices connected", so
            // the red wrapping below is applied to a fresh string and tags never pile up.
            int midiDevices = deviceManager.midiEndpoints.size();
            String summary = String.format(Locale.US, "%d devices connected", midiDevices);
            midiMapPreference.setSummary(summary);


            String value;
            controlVinyl1Preference.setVisible(isDeviceSelectable(inputDevice1Preference.getValue()));
            controlVinyl1StatusPreference.setVisible(isDeviceSelectable(inputDevice1Preference.getValue()));
            // Vinyl summaries come from the stored preference, falling back to "None" when nothing
            // is saved.
            controlVinyl1Preference.setSummary(prefs.getString(controlVinyl1Preference.getKey(), "None"));
            controlVinyl2Preference.setVisible(isDeviceSelectable(inputDevice2Preference.getValue()));
            controlVinyl2StatusPreference.setVisible(isDeviceSelectable(inputDevice2Preference.getValue()));
            controlVinyl2Preference.setSummary(prefs.getString(controlVinyl2Preference.getKey(), "None"));

            // status 1 marks a failed stream; a missing stream counts as failed
            value = inputDevice1Preference.getValue();
            if (value != null) {
                // The left input's status comes from the engine directly, while the right input
                // and the output read their stream objects here.
                int status = deviceManager.getLeftStatus();
                if (status == 1 && !value.equalsIgnoreCase("None")) {
                    inputDevice1Preference.setSummary(Html.fromHtml("<font color='red'>" + inputDevice1Preference.getValue() + "</font>"));
                } else inputDevice1Preference.setSummary(inputDevice1Preference.getValue());
            }
            value = inputDevice2Preference.getValue();
            if (value != null) {
                AudioStream stream = deviceManager.rightStream;
                int status = stream != null ? stream.getStatus() : 1;
                if (status == 1 && !value.equalsIgnoreCase("None")) {
                    inputDevice2Preference.setSummary(Html.fromHtml("<font color='red'>" + inputDevice2Preference.getValue() + "</font>"));
                } else inputDevice2Preference.setSummary(inputDevice2Preference.getValue());
            }

            value = outputDevicePreference.getValue();
            // An output of "None" or no value is never shown in red, because no stream is expected
            // for it.
            if (value != null && !value.equalsIgnoreCase("None")) {
                AudioStream stream = deviceManager.outputStream;
                int status = stream != null ? stream.getStatus() : 1;
                if (status == 1)
                    outputDevicePreference.setSummary(Html.fromHtml("<font color='red'>" + outputDevicePreference.getValue() + "</font>"));
                else
                    outputDevicePreference.setSummary(outputDevicePreference.getValue());
            } else outputDevicePreference.setSummary(outputDevicePreference.getValue());

            boolean hasError = false;
            // One endpoint whose getSize() is 1 is enough to mark the whole MIDI row red; the loop
            // stops at the first match.
            for(EventDispatcher midiDev : deviceManager.midiEndpoints) {
                if (midiDev.getSize() == 1) {
                    hasError = true;
                    break;
                }
            }
            if (hasError) {
                midiMapPreference.setSummary(Html.fromHtml("<font color='red'>" + midiMapPreference.getSummary() + "</font>"));
            } else midiMapPreference.setSummary(midiMapPreference.getSummary());

            driverModePreference.setSummary(driverModePreference.getEntry());
            // The buffer size and reroute warning rows apply to the custom driver only, so other
            // modes hide them.
            if (driverModePreference.getValue().equalsIgnoreCase("custom")) {
                inputBufferSizePreference.setVisible(true);
                inputBufferSizePreference.setSummary(inputBufferSizePreference.getEntry());
                outputBufferSizePreference.setVisible(true);
                outputBufferSizePreference.setSummary(outputBufferSizePreference.getEntry());
                warnReroutePreference.setVisible(true);
            } else {
                inputBufferSizePreference.setVisible(false);
                outputBufferSizePreference.setVisible(false);
                warnReroutePreference.setVisible(false);
            }
        }

        @Override
        public void onUpdate() {
            if (app == null) return;
            refreshSummaries();
        }

        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            deviceManager = MainEngine.getInstance();
            FragmentActivity activity = requireActivity();
            app = (FresherApplication) activity.getApplication();
            // The guard stops a second registration if onAttach runs again for the same instance;
            // onDetach removes the entry.
            if (!app.listeners.contains(this)) {
                app.listeners.add(this);
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The preferences must be loaded first, because each findPreference lookup below reads
            // the loaded tree.
            setPreferencesFromResource(R.xml.main_preferences, rootKey);
            Context context = getContext();
            // The engine is a shared singleton. Its running flag makes sure devices are opened
            // only on the first creation of this page, not every time it is recreated.
            if (!deviceManager.running) {
                deviceManager.running = true;
                deviceManager.reload(context);
            }

            inputDevice1Preference = findPreference("input_audio_device_1");
            inputDevice2Preference = findPreference("input_audio_device_2");
            outputDevicePreference = findPreference("output_audio_device");
            controlVinyl1Preference = findPreference("control_vinyl_1");
            controlVinyl1StatusPreference = findPreference("control_vinyl_1_status");
            controlVinyl2Preference = findPreference("control_vinyl_2");
            controlVinyl2StatusPreference = findPreference("control_vinyl_2_status");
            midiMapPreference = findPreference("midi_map");
            driverModePreference = findPreference("driver_mode");
            inputBufferSizePreference = findPreference("input_buffer_size");
            outputBufferSizePreference = findPreference("output_buffer_size");
            warnReroutePreference = findPreference("warn_reroute");
            subscriptionStatusPreference = findPreference("subscription_status");

            // Shows a fixed version string, also written into the bug report subject below.
            findPreference("app_version").setSummary("1.0.2110270");
            findPreference("tutorial").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getContext(), TutorialActivity.class);
                    startActivity(intent);

                    return true;
                }
            });

            findPreference("report_bug").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // ACTION_SENDTO with a "mailto:" URI leaves only email apps to handle the
                    // intent, and the chooser lets the user pick one.
                    Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
                    mailIntent.setData(Uri.parse("mailto:"));
                    mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"bugreports@support.example"});
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, "User bug report (1.0.2110270)");
                    mailIntent.putExtra(Intent.EXTRA_TEXT,
                            "Please provide us adequate information for us to proceed, information we would like to have:\n\n" +
                                    "Your android device model:\n\n" +
                                    "Your device's android version:\n\n" +
                                    "Brief description of the issue:\n\n" +
                                    "How to reproduce the issue (Step by Step):\n"+
                                    "1.\n" + "2.\n" + "3.\n\n" +
                                    "What do you expected:\n\n" +
                                    "What is observed:\n\n" +
                                    "Any screenshot would also be appreciated, in case the issues happens on specific tracks, please also kindly attach the tracks into the email.");
                    startActivity(Intent.createChooser(mailIntent, "Send Email"));
                    return true;
                }
            });
            findPreference("refresh_lists").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // Rescans USB devices before rebuilding the lists so new USB streams appear.
                    // The engine is not reopened here; "reopen_device" does that.
                    UsbManager.getInstance().scanDevices();
                    updateDeviceLists();
                    return true;
                }
            });
            findPreference("reopen_device").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    restartDevice();
                    return true;
                }
            });
            findPreference("subscription_status").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Nothing is shown when the application is unknown.
                    if (app == null)
                        return true;
                    ErrorDialog errd = new ErrorDialog(getContext(), R.style.AlertDialogTheme);
                    errd.title = "Thank you";
                    errd.message = "You already subscribed";
                    errd.positiveListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int i) {
                            try {
                                // Opens the store's subscription management page for this package;
                                // if no app can view it, the exception is printed and the dialog
                                // still closes in the finally block.
                                startActivity(
                                        new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/account/subscriptions?sku=basic_monthly&package=com.calnedex.fresher")
                                        )
                                );
                            } catch (android.content.ActivityNotFoundException e1) {
                                e1.printStackTrace();
                            } finally {
                                di.dismiss();
                            }
                        }
                    };
                    errd.positiveText = "Manage Subscription";
                    errd.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int i) {
                            di.dismiss();
                        }
                    });
                    errd.updateViews();
                    errd.show();
                    return true;
                }
            });
            driverModePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // After a driver change the user is asked to reconnect the device, and the
                    // engine is restarted now and again when the dialog closes.
                    ErrorDialog dialog = new ErrorDialog(getContext(), R.style.AlertDialogTheme);
                    dialog.title = "Tips";
                    dialog.message = "Please reconnect your device";
                    dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int i) {
                            di.dismiss();
                        }
                    });
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            restartDevice();
                        }
                    });
                    dialog.updateViews();
                    dialog.show();

                    restartDevice();

                    return true;
                }
            });
            // Each device, vinyl and buffer size change reloads the engine through the same
            // delayed restart.
            inputDevice1Preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    restartDevice();
                    return true;
                }
            });
            inputDevice2Preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    restartDevice();
                    return true;
                }
            });
            outputDevicePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    restartDevice();
                    return true;
                }
            });
            controlVinyl1Preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    restartDevice();
                    return true;
                }
            });
            controlVinyl2Preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    restartDevice();
                    return true;
                }
            });
            controlVinyl1StatusPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    VinylControl control = deviceManager.leftVinyl;
                    return true;
                }
            });
            controlVinyl2StatusPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    VinylControl control = deviceManager.rightVinyl;
                    return true;
                }
            });

            inputBufferSizePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    restartDevice();
                    return true;
                }
            });
            outputBufferSizePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    restartDevice();
                    return true;
                }
            });

            // A new timer is made on each creation and cancelled in onDetach; app.connect() is
            // called in the same step.
            refreshTimer = new Timer();
            app.connect();
            // First run is immediate, then every 100 ms, so the vinyl status rows update about ten
            // times per second. Views may only change on the UI thread, so the work is posted
            // there, and it is skipped once the fragment has no activity.
            refreshTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity != null) activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A deck with no vinyl control object shows "N/A" instead of a status
                            // text.
                            VinylControl control = deviceManager.leftVinyl;
                            if (control != null) {
                                String text = control.getStatusText();
                                controlVinyl1StatusPreference.setSummary(text);
                            } else
                                controlVinyl1StatusPreference.setSummary("N/A");
                            control = deviceManager.rightVinyl;
                            if (control != null) {
                                String text = control.getStatusText();
                                controlVinyl2StatusPreference.setSummary(text);
                            } else
                                controlVinyl2StatusPreference.setSummary("N/A");
                        }
                    });
                }
            }, 0, 100);
        }

        @Override
        public void onDetach() {
            // Undoes onAttach and onCreatePreferences: the page stops getting application updates
            // and the repeating status refresh ends.
            super.onDetach();
            if (app != null) {
                app.listeners.remove(this);
            }
            if (refreshTimer != null) refreshTimer.cancel();
        }
    }

    /**
     * MIDI mapping sub-page, opened from the main page through onPreferenceStartFragment. It saves
     * its bindings as a shareable JSON file and opens the project's own dialog for each mapping
     * row.
     */
    @Keep
    public static class MidimapFragment extends PreferenceFragmentCompat {

        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.midimap_preferences, rootKey);


            findPreference("save_map").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // The "type" and "version" fields are the markers that the activity's import
                    // checks, so both must stay in step with onCreate.
                    final JSONObject json = new JSONObject();
                    try {
                        json.put("type", "com.calnedex.fresher.midi_map");
                        json.put("version", 1);
                        // The bindings are read from the screen's second top-level preference,
                        // which must be a category; any other type there would make this cast
                        // fail.
                        PreferenceCategory category = (PreferenceCategory)getPreferenceScreen().getPreference(1);
                        for (int i = 0; i < category.getPreferenceCount(); i++) {
                            Preference pref = category.getPreference(i);
                            if (pref instanceof MidimapDialogPreference) {
                                ListenerRegistry.ResourceKey binding = ((MidimapDialogPreference) pref).mapping;
                                // Rows with no binding are left out of the file, so on import
                                // those keys keep their current values.
                                if (binding != null)
                                    json.put(pref.getKey(), binding.toString());
                            }
                        }
                        final String string = json.toString(4);
                        // The file is rewritten in the app's files directory on each save and
                        // shared through the FileProvider authority made of the package name plus
                        // ".provider", with read permission granted to the receiving app.
                        File mapFile = new File(getContext().getFilesDir() + "/com.calnedex.fresher.midi_map.json");
                        try (FileOutputStream outputStream = new FileOutputStream(mapFile)) {
                            outputStream.write(string.getBytes(StandardCharsets.UTF_8));
                        }
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", mapFile));
                        intent.setType("application/json");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getContext().startActivity(intent);
                    } catch (JSONException | IOException e) {
                        Toast.makeText(getContext(), "Settings not exported: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                    // Returning false leaves click handling to the preference's default behavior.
                    return false;
                }
            });
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            if (preference instanceof MidimapDialogPreference) {
                final String key = preference.getKey();
                Bundle args = new Bundle();
                args.putString("key", key);
                final MidimapDialogFragment f = new MidimapDialogFragment();
                f.setArguments(args);
                f.setTargetFragment(this, 0);
                FragmentManager manager = this.getFragmentManager();
                if (manager != null)
                    f.show(manager, "androidx.preference.PreferenceFragmentCompat.DIALOG");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }
    }

    /**
     * Reads two buffer sizes from "a,b" text. For example "8,4" gives {8, 4}; "x,4" gives {6, 4}
     * because the failed parse leaves 0 and values below 1 become the defaults; "5" has fewer than
     * two parts and gives {6, 3}. Parts after the second are ignored, and a null argument throws.
     */
    public static int[] parseBufferSizes(String evalString) {
        String[] strings = evalString.split(",");
        if (strings.length < 2) return new int[]{6, 3};
        int[] values = new int[2];
        try {
            values[0] = Integer.parseInt(strings[0]);
        } catch (Exception e1) {
        }
        try {
            values[1] = Integer.parseInt(strings[1]);
        } catch (Exception e1) {
        }
        if (values[0] < 1) values[0] = 6;
        if (values[1] < 1) values[1] = 3;
        return values;
    }

    /**
     * Device types accepted in the platform device lists. The array is searched with
     * Arrays.binarySearch, so it must stay in ascending order of the type constants.
     */
    public static final int[] deviceTypes = {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY,
            AudioDeviceInfo.TYPE_USB_HEADSET
    };

    /**
     * Display names indexed by the platform device type number, e.g. type 4 gives "Headphones".
     * There are 28 entries, for types 0 to 27.
     */
    public static final String[] deviceTypeNames = {
            "UNKNOWN",  // 0
            "Earpiece",  // 1
            "Speaker",  // 2
            "Headset",  // 3
            "Headphones",   // 4
            "Analog",   // 5
            "Digital",  // 6
            "Bluetooth",    // 7
            "Bluetooth A2DP",   // 8
            "HDMI", // 9
            "HDMI Arc"  // 10
            , "USB"  // 11
            , "USBA" // 12
            ,  "Dock" // 13
            , "FM" // 14
            , "Mic" // 15
            , "FM Tuner" // 16
            , "TV Tuner" // 17
            , "Telephony" // 18
            , "Aux"
            , "IP"
            , "BUS"
            , "USB Headset"
            , "Hearing Aid"
            , "Safe Speaker"
            , "Remote Submix"
            , "Bluetooth LE Headset"
            , "Bluetooth LE Speaker"
    };

    /**
     * USB devices are named by their product name with the "USB-Audio - " prefix removed, e.g.
     * "USB-Audio - Mixer" becomes "Mixer". Other types use the table name, and types past the
     * table's end use the product name.
     */
    public static String deviceName(AudioDeviceInfo device) {
        String name;
        if (device.getType() == AudioDeviceInfo.TYPE_USB_DEVICE) {
            name = device.getProductName().toString();
            name = name.replace("USB-Audio - ", "");
        }
        else
            name = device.getType() < deviceTypeNames.length ?
                    deviceTypeNames[device.getType()] : device.getProductName().toString();
        return name;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // Builds the sub-page fragment named by the clicked preference and passes the preference's
        // extras to it as arguments.
        Bundle args = pref.getExtras();
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
                getClassLoader(),
                pref.getFragment());
        fragment.setArguments(args);
        fragment.setTargetFragment(caller, 0);
        // Replace the existing Fragment with the new Fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, fragment)
                .addToBackStack(null)
                .commit();
        setTitle(pref.getTitle());
        return true;
    }

    @Override
    public void showDialog(ErrorDialog dialog) {
        if (this.dialog != null) {
            try {
                this.dialog.dismiss();
            } catch (Exception ignored) {
            }
        }
        dialog.updateViews();
        this.dialog = dialog;
        dialog.show();
    }

    @Override
    public ErrorDialog createDialog() {
        // Built on this activity with the app's alert theme, so the engine can make dialogs
        // without a context of its own.
        return new ErrorDialog(SettingsActivity.this, R.style.AlertDialogTheme);
    }

    @SuppressLint("RestrictedApi")
    private Set<String> midiMapKeys() {
        Set<String> keys = new HashSet<>();
        PreferenceScreen screen = new PreferenceManager(this).inflateFromResource(this, R.xml.midimap_preferences, null);
        collectMidiMapKeys(screen, keys);
        return keys;
    }

    /**
     * Walks nested groups depth-first and collects the keys of mapping rows only; rows without a
     * key are skipped, and a null group adds nothing.
     */
    private static void collectMidiMapKeys(PreferenceGroup group, Set<String> keys) {
        if (group == null) return;
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference pref = group.getPreference(i);
            if (pref instanceof MidimapDialogPreference) {
                if (pref.getKey() != null) keys.add(pref.getKey());
            } else if (pref instanceof PreferenceGroup) {
                collectMidiMapKeys((PreferenceGroup) pref, keys);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // Registers as the engine's dialog host; onDestroy clears it only if it still points at
        // this instance.
        MainEngine.getInstance().dialogHost = this;
        // On first creation the main page is added. On recreation the fragment manager restores
        // the fragments, so only the saved title is set again.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new SettingsFragment())
                    .commit();
        } else {
            setTitle(savedInstanceState.getCharSequence("settingsActivityTitle"));
        }
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                // An empty back stack means the main page is showing again, so the default title
                // returns.
                int count = getSupportFragmentManager().getBackStackEntryCount();
                if (count == 0) {
                    setTitle(R.string.title_activity_settings);
                }
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            // A share or view intent carries a MIDI map file to import.
            if (Objects.equals(action, Intent.ACTION_SEND)
                    || Objects.equals(action, Intent.ACTION_VIEW)) {
                Uri uri = intent.getData();
                // a share carries the file in EXTRA_STREAM
                if (uri == null) uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri == null) {
                    // The activity only closes when there is no file to read; a successful import
                    // leaves the settings open.
                    finish();
                    return;
                }
                InputStream stream;
                try {
                    stream = getContentResolver().openInputStream(uri);
                    // a content stream may report less than it holds, so it is read to its end
                    ByteArrayOutputStream total = new ByteArrayOutputStream();
                    byte[] byteBuffer = new byte[4096];
                    int count;
                    while ((count = stream.read(byteBuffer)) >= 0) {
                        total.write(byteBuffer, 0, count);
                    }
                    stream.close();
                    JSONObject object = new JSONObject(new String(total.toByteArray(), StandardCharsets.UTF_8));
                    // Only files with the export's type marker and version 1 are accepted; any
                    // other value ends in the failure toast below.
                    if (!object.getString("type").equalsIgnoreCase("com.calnedex.fresher.midi_map"))
                        throw new Exception("File not recognized");
                    if (object.getInt("version") != 1)
                        throw new Exception("File version not supported");
                    String key;
                    Set<String> allowedKeys = midiMapKeys();
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    // Each key other than the markers is stored as a string if the MIDI map screen
                    // defines it and its value is not "None"; keys missing from the file keep
                    // their current values.
                    for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                        key = it.next();
                        if (key.equalsIgnoreCase("type") || key.equalsIgnoreCase("version"))
                            continue;
                        if (!allowedKeys.contains(key)) continue;
                        if (object.getString(key).equals("None")) continue;
                        editor.putString(key, object.getString(key));
                    }
                    // Nothing is written unless parsing, both checks and all reads succeed; apply
                    // saves the edits in the background.
                    editor.apply();
                    Toast.makeText(this, "Settings imported", Toast.LENGTH_LONG).show();
                } catch (Exception e1) {
                    Toast.makeText(this, "Settings not imported: " + e1.getMessage(), Toast.LENGTH_LONG).show();
                    e1.printStackTrace();
                    // Any failure in reading, parsing or validating shows the error text and
                    // closes the activity.
                    finish();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The check keeps a newer activity's registration when an older instance is destroyed
        // later.
        if (MainEngine.getInstance().dialogHost == this) MainEngine.getInstance().dialogHost = null;
        final UsbManager manager = UsbManager.getInstance();
        Objects.requireNonNull(manager);
        try {
            // Unregistering a receiver that is not registered throws, so errors here are ignored.
            unregisterReceiver(manager.permissionReceiver);
        } catch (Exception ignored) {}
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current title, which may belong to a sub-page, so onCreate can restore it.
        outState.putCharSequence("settingsActivityTitle", getTitle());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes any engine dialog once the activity is no longer visible; errors from dismissing
        // are ignored.
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {}
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up first leaves a sub-page by popping the back stack; only on the main page does it fall
        // back to the default up navigation.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return true;
        }
        return super.onSupportNavigateUp();
    }
}
