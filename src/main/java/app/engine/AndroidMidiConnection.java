package app.engine;

import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A connection to a midi device. Opens the device in the background and dispatches
 * the messages received on its output ports.
 */
public class AndroidMidiConnection extends  EventDispatcher {
	public MidiDevice device;

	public ArrayList<MidiOutputPort> outputPorts = new ArrayList<>();

	public boolean failed = false;

	public AndroidMidiConnection(MidiManager man, MidiDeviceInfo info) {
		// Opening is asynchronous; the callback runs on the main thread.
		man.openDevice(info, new MidiManager.OnDeviceOpenedListener() {
			@Override
			public void onDeviceOpened(MidiDevice midiDevice) {
				try {
					device = midiDevice;
					// A failure on any port stops the loop and marks the connection failed; ports
					// opened before are closed with the device.
					for (int i = 0; i < midiDevice.getInfo().getOutputPortCount(); ++i) {
						MidiOutputPort port = midiDevice.openOutputPort(i);
						port.connect(new OutputPortReceiver(i, port));
						outputPorts.add(port);
					}
				} catch (Exception err) {
					err.printStackTrace();
					detach();
					failed = true;
				}
			}
		}, new Handler(Looper.getMainLooper()));
	}

	@Override
	public int getSize() {
		// State 1 means opening failed, 0 otherwise, including while opening is still pending.
		return failed? 1 : 0;
	}

	@Override
	public void detach() {
		// Doing nothing when no device is open makes repeated detach calls harmless.
		if (device == null) return;
		for (MidiOutputPort port : outputPorts) {
			try { port.close(); } catch (IOException err) { /* do nothing, just closing */ }
		}
		try { device.close(); } catch (IOException err) { /* do nothing, just closing */ }
		outputPorts.clear();
		device = null;
	}

	public class OutputPortReceiver extends MidiReceiver {
		public int portIndex;
		public OutputPortReceiver(int portNum, MidiOutputPort port) {
			portIndex = portNum;
		}

		@Override
		public void onSend(byte[] buffer, int offset, int count, long timeStamp) {
			int position = offset;
			// Split the buffer into consecutive messages.
			while (position < count + offset) {
				MidiMessage msg = new MidiMessage(portIndex, buffer, position, count + offset);
				dispatch(msg);
				// Moves past the message just parsed; a message of length 0 would loop forever.
				position += msg.data.length;
			}
		}
	}
}
