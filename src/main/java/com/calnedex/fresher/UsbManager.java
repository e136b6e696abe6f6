/*
 * Tracks attached USB devices, finds their audio-streaming and MIDI-streaming IN endpoints as
 * stream objects, and opens a device connection only when a stream asks to attach. scanDevices
 * compares the platform device list with the devices map, releasing devices that vanished and
 * building a DeviceState plus per-endpoint streams for new ones. attachStream either binds a
 * stream to an already open connection or queues it in pendingStreams and goes through permission
 * and openDevice. Only one permission request is outstanding at a time; others wait in
 * pendingPermissionDevices until the broadcast receiver handles the previous answer.
 * parseDescriptors turns the raw descriptor bytes into a linked tree, creates the native device
 * handle and then attaches every pending stream. init must run first, because it sets usbManager
 * and permissionIntent.
 */
package com.calnedex.fresher;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import app.util.Strings;
import app.engine.RecordChunk;
import app.engine.AudioFormatChunk;
import app.engine.ByteChunk;
import app.engine.ConfigurationDescriptor;
import app.engine.ContainerChunk;
import app.engine.ControlHeaderChunk;
import app.engine.DescriptorChunk;
import app.engine.DeviceDescriptor;
import app.engine.ElementChunk;
import app.engine.EndpointChunk;
import app.engine.EndpointDescriptor;
import app.engine.ExtensionUnitChunk;
import app.engine.FeatureUnitChunk;
import app.engine.AbstractTable;
import app.engine.InputTerminalChunk;
import app.engine.InterfaceAssociation;
import app.engine.InterfaceDescriptor;
import app.engine.AbstractChunk;
import app.engine.MidiHeaderChunk;
import app.engine.MidiInJackChunk;
import app.engine.MidiOutJackChunk;
import app.engine.MixerUnitChunk;
import app.engine.ExtraChunk;
import app.engine.OutputTerminalChunk;
import app.engine.PlainChunk;
import app.engine.ProcessingUnitChunk;
import app.engine.SelectorUnitChunk;
import app.engine.StreamingGeneralChunk;
import app.engine.UnitChunk;
import app.engine.UsbPort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class UsbManager {

	static {
		// The library must be loaded before nativeUSBInit runs, or the native method cannot be
		// bound.
		System.loadLibrary("native-lib");
		nativeUSBInit();
	}
	/**
	 * Created on the first getInstance call and shared from then on.
	 */
	public static UsbManager instance;

	public static UsbManager getInstance() {
		if (instance == null)
			instance = new UsbManager();
		return instance;
	}

	/**
	 * Per-device record stored in devices under the platform device name. A nativeHandle of zero
	 * or a null connection means the device is not open.
	 */
	public static class DeviceState {
		public String name;
		public UsbDevice usbDevice;
		public DeviceDescriptor descriptors;
		public UsbDeviceConnection connection = null;
		public UsbConfiguration configuration = null;
		/**
		 * Holds every stream found on the device by scanDevices, MIDI input streams included, not
		 * only audio.
		 */
		public ArrayList<UsbPort> audioStreams = new ArrayList<>();
		/**
		 * Streams currently bound to the open connection; when the last one detaches, the device
		 * is released.
		 */
		public ArrayList<UsbPort> attachedStreams = new ArrayList<>();
		/**
		 * Streams waiting for permission or descriptor parsing; parseDescriptors attaches them and
		 * failDevice resets them, and both empty the list.
		 */
		public ArrayList<UsbPort> pendingStreams = new ArrayList<>();
		public long nativeHandle = 0;
		/**
		 * Stops a second permission prompt for the same device; failDevice clears it so a later
		 * attach can ask again.
		 */
		public boolean permissionRequested;
	}

	public static native void nativeUSBInit();
	/**
	 * Takes the connection's file descriptor, the configuration value (byte 5 of the configuration
	 * descriptor) and the number of interfaces in that configuration.
	 */
	public static native long nativeNewDeviceHandle(
			long fd, int configuration, int numInterfaces);
	public static native void nativeReleaseDevice(long device);

	/**
	 * Keyed by UsbDevice device name, the same key used by getDeviceList, failDevice and
	 * parseDescriptors.
	 */
	public HashMap<String, DeviceState> devices = new HashMap<>();
	public PendingIntent permissionIntent;
	public android.hardware.usb.UsbManager usbManager;
	public final ArrayList<UsbDevice> pendingPermissionDevices = new ArrayList<>();
	/**
	 * True while a requestPermission call is unanswered; the receiver clears it before dequeuing
	 * the next device.
	 */
	public boolean permissionPending = false;

	/**
	 * While a request is in flight the device is queued at most once; otherwise the request is
	 * sent at once and marks the flag, so requests to the system never overlap.
	 */
	public final void requestOrQueuePermission(UsbDevice device) {
		if (permissionPending) {
			synchronized (pendingPermissionDevices) {
				if (!pendingPermissionDevices.contains(device))
					pendingPermissionDevices.add(device);
			}
		}
		else {
			permissionPending = true;
			usbManager.requestPermission(device, permissionIntent);
		}

	}

	/**
	 * Global lists across all devices; scanDevices adds to them on discovery and removes a
	 * device's streams when it disappears.
	 */
	public ArrayList<UsbAudioStream> inputAudioStreams = new ArrayList<>();
	public ArrayList<UsbAudioStream> outputAudioStreams = new ArrayList<>();
	public ArrayList<UsbMidiInStream> midiInStreams = new ArrayList<>();

	/**
	 * With an open connection, a stream whose getState differs from the open configuration's id is
	 * ignored, an already attached stream is reset, and a new one is attached straight away.
	 */
	public void attachStream(UsbPort stream) {
		DeviceState deviceState = stream.getDevice();
		UsbDevice device = deviceState.usbDevice;
		if (deviceState.connection != null) {
			if (stream.getState() != deviceState.configuration.getId())
				return;
			if (deviceState.attachedStreams.contains(stream)) {
				stream.reset();
			}
			else {
				deviceState.attachedStreams.add(stream);
				stream.attachDevice(deviceState);
			}
			return;
		}
		// Without a connection the stream is closed and queued, and the configuration it names
		// becomes the one to open.
		stream.close();
		deviceState.pendingStreams.add(stream);
		// getConfiguration takes an index, so a stream whose getState returns 1 selects index 0.
		deviceState.configuration = device.getConfiguration(stream.getState() - 1);
		// Only the first attach asks for permission; later attaches just add to pendingStreams
		// until the receiver calls parseDescriptors or failDevice.
		if (!usbManager.hasPermission(device)) {
			if (!deviceState.permissionRequested) {
				deviceState.permissionRequested = true;
				requestOrQueuePermission(device);
			}
		} else {
			UsbDeviceConnection connection = usbManager.openDevice(device);
			if (connection == null) {
				// failDevice resets every queued stream, including the one just added.
				failDevice(device);
				return;
			}
			// parseDescriptors takes ownership of the connection: it closes it on failure and
			// keeps it in deviceState on success.
			parseDescriptors(device, connection);
		}
	}

	public void detachStream(UsbPort stream) {
		// The stream's native handle is released before the device, since the device handle may be
		// released right after.
		stream.release();
		DeviceState deviceState = stream.getDevice();
		if (deviceState == null)
			return;
		deviceState.attachedStreams.remove(stream);
		// When the last attached stream leaves, the connection and native handle close, so the
		// next attach must open the device again.
		if (deviceState.attachedStreams.size() == 0)
			releaseDevice(deviceState);
	}

	@SuppressWarnings("ConstantConditions")
	public void scanDevices() {
		HashMap<String, UsbDevice> devList = usbManager.getDeviceList();
		ArrayList<String> toRemove = new ArrayList<>();
		// Vanished ids are collected in toRemove and removed afterwards, because removing from the
		// keySet while iterating it throws ConcurrentModificationException.
		for (String id : devices.keySet()) {
			if (devList.containsKey(id))
				continue;
			// Detach device
			DeviceState device = devices.get(id);
			if (device == null)
				continue;
			// Each stream of a vanished device is detached if attached and dropped from the global
			// lists by its type.
			for (UsbPort stream : device.audioStreams) {
				if (device.attachedStreams.contains(stream))
					detachStream(stream);
				if (stream instanceof UsbAudioStream) {
					inputAudioStreams.remove(stream);
					outputAudioStreams.remove(stream);
				} else if (stream instanceof UsbMidiInStream) {
					midiInStreams.remove(stream);
				}
			}
			// Called even with no attached streams; releaseDevice skips a zero handle and a null
			// connection, so repeating it is harmless.
			releaseDevice(device);
			toRemove.add(id);
		}
		for (String id : toRemove) {
			devices.remove(id);
		}

		devList = usbManager.getDeviceList();
		for (String deviceid : devList.keySet()) {
			// Known devices are skipped, so their DeviceState and streams are kept as they are.
			if (devices.containsKey(deviceid))
				continue;
			UsbDevice device = devList.get(deviceid);

			if (device == null)
				continue;

			DeviceState state = new DeviceState();
			state.usbDevice = device;
			String deviceName = device.getProductName();
			// Pick the first name not yet used by another device
			for (int suffix = 1; ; suffix++) {
				String testName = Strings.newBuilder(deviceName)
						.append(suffix > 1 ? " (" + suffix + ")" : "").toString();
				boolean taken = false;
				for (DeviceState other : devices.values()) {
					if (testName.equalsIgnoreCase(other.name)) {
						taken = true;
						break;
					}
				}
				if (!taken) {
					state.name = testName;
					break;
				}
			}
			// The state is stored before streams are built, and streams keep a reference to this
			// same object.
			devices.put(deviceid, state);

			Log.d("UsbManager", "Found device " + deviceid);

			// Find applicable class, subclass, and interfaces
			int configurationCount = device.getConfigurationCount();
			// Every configuration is scanned, not only the active one; each stream remembers its
			// own configuration so attachStream can pick it later.
			for (int confid = 0; confid < configurationCount; confid++) {
				UsbConfiguration configuration = device.getConfiguration(confid);
				int interfaceCount = configuration.getInterfaceCount();
				for (int inteId = 0; inteId < interfaceCount; inteId++) {
					UsbInterface iface = configuration.getInterface(inteId);
					int endpointCount = iface.getEndpointCount();
					if (iface.getInterfaceClass() == 1) {
						if (iface.getInterfaceSubclass() == 2) {
							// Audio streaming
							for (int epid = 0; epid < endpointCount; epid++) {
								UsbEndpoint endpoint = iface.getEndpoint(epid);
								UsbAudioStream audioStream =
										new UsbAudioStream(state, configuration, iface, endpoint);
								state.audioStreams.add(audioStream);
								if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
									if (!inputAudioStreams.contains(audioStream))
										inputAudioStreams.add(audioStream);
								}
								else {
									if (!outputAudioStreams.contains(audioStream))
										outputAudioStreams.add(audioStream);
								}
							}
						} else if (iface.getInterfaceSubclass() == 3) {
							// MIDI streaming
							for (int endpoint_id = 0; endpoint_id < endpointCount; endpoint_id++) {
								UsbEndpoint endpoint = iface.getEndpoint(endpoint_id);
								// Only IN endpoints become MIDI streams; OUT endpoints of a
								// MIDI-streaming interface are not listed.
								if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
									Log.d("UsbManager",
											Strings.newBuilder("find MIDISTREAMING@")
													.append(iface.getId()).toString());
									UsbMidiInStream midiIn = new UsbMidiInStream(state, configuration,
											iface, endpoint);
									state.audioStreams.add(midiIn);
									// UsbMidiInStream.equals ignores the alternate setting, so
									// when two alternates of one interface share an endpoint
									// address only the first joins midiInStreams, while both are
									// added to state.audioStreams.
									if (!midiInStreams.contains(midiIn)) {
										midiInStreams.add(midiIn);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public void init(Context context) {
		usbManager = (android.hardware.usb.UsbManager)
				context.getSystemService(Context.USB_SERVICE);
		// The broadcast is limited to this package and the receiver is registered as not exported,
		// so only this app's permission results reach it.
		permissionIntent = PendingIntent.getBroadcast(context, 0,
				new Intent("USB_PERMISSION").setPackage(context.getPackageName()), 0);

		IntentFilter f = new IntentFilter("USB_PERMISSION");
		context.registerReceiver(permissionReceiver, f, Context.RECEIVER_NOT_EXPORTED);

		// The receiver is registered before scanning so permission answers for any later attach
		// are caught.
		scanDevices();
	}

	/**
	 * Unknown devices are ignored. Otherwise every pending stream is reset and the permission flag
	 * cleared so a later attachStream can try again.
	 */
	public final void failDevice(UsbDevice device) {
		DeviceState deviceState = devices.get(device.getDeviceName());
		if (deviceState == null)
			return;
		for (UsbPort stream: deviceState.pendingStreams) {
			stream.reset();
		}
		deviceState.pendingStreams.clear();
		deviceState.permissionRequested = false;
	}

	public final void parseDescriptors(UsbDevice device, UsbDeviceConnection connection) {
		DeviceState deviceState = devices.get(device.getDeviceName());
		if (deviceState == null) {
			connection.close();
			return;
		}

		// getRawDescriptors returns the device descriptor followed by the configuration
		// descriptors; fewer than 2 bytes cannot hold even a length and type.
		byte[] data = connection.getRawDescriptors();
		if (data == null || data.length < 2) {
			connection.close();
			failDevice(device);
			return;
		}

		DeviceDescriptor descriptors = new DeviceDescriptor(data, 0);

		// Parsing starts just past the device descriptor, whose first byte is its own length.
		int offset = descriptors.readByte(0);

		ConfigurationDescriptor configuration = null;
		InterfaceDescriptor interfaceDescriptor = null;
		ControlHeaderChunk controlHeader = null;
		EndpointDescriptor endpoint = null;
		MidiHeaderChunk midiHeader = null;

		ByteChunk desc;
		// Each pass moves ahead by the current descriptor's length byte, so every branch must
		// assign desc, falling back to a plain ByteChunk when it cannot use the bytes.
		for (; offset + 1 < data.length; offset += desc.readByte(0)) {
			int length = data[offset] & 0xFF;
			// A length below 2 would not move forward, and an overrunning one would read past the
			// buffer; with 100 bytes, offset 95 and length 9 gives 104 and parsing stops.
			if (length < 2 || offset + length > data.length)
				break;
			switch (data[offset + 1] & 0xFF) {
				case 0x02: // Configuration
					if (length < 9) {
						desc = new ByteChunk(data, offset);
						break;
					}
					configuration = new ConfigurationDescriptor(data, offset);
					// Configurations are keyed by byte 5, the value later matched against
					// UsbConfiguration.getId.
					descriptors.configurations.put(configuration.readByte(5), configuration);
					desc = configuration;
					break;

				case 0x04: // Interface
					// The current interface and endpoint are cleared so following class-specific
					// descriptors are not attached to the previous interface.
					if (configuration == null || length < 9) {
						interfaceDescriptor = null;
						endpoint = null;
						desc = new ByteChunk(data, offset);
						break;
					}
					interfaceDescriptor = new InterfaceDescriptor(data, offset);
					// interfaces maps interface number to a map of alternate setting (byte 3) to
					// descriptor.
					HashMap<Integer, InterfaceDescriptor> alternates =
							configuration.interfaces.get(interfaceDescriptor.getNumber());
					if (alternates == null) {
						configuration.interfaces.put(interfaceDescriptor.getNumber(),
								new HashMap<Integer, InterfaceDescriptor>());
					}
					// Add interface descriptor to current track mapping
					Objects.requireNonNull(configuration.interfaces
					.get(interfaceDescriptor.getNumber()))
					.put(interfaceDescriptor.readByte(3),
					interfaceDescriptor);

					// Add interface descriptor to every association covering its number
					for (InterfaceAssociation t : configuration.associations) {
						// An association covers the interface numbers from byte 2 for byte 3
						// interfaces; first 1 with count 2 covers 1 and 2. Only associations seen
						// earlier in the stream are matched.
						if (t.readByte(2) <= interfaceDescriptor.getNumber()
							&& t.readByte(2) + t.readByte(3) - 1 >= interfaceDescriptor.getNumber())
							t.interfaces.put(interfaceDescriptor.getNumber(), interfaceDescriptor);
					}

					if (interfaceDescriptor.readByte(5) == 1) { // Audio class
						if (interfaceDescriptor.getSubclass() == 2) { // Subclass 2: audio streaming
							// Associate with the audio control header listing this interface
							if (controlHeader != null) {
								int id = interfaceDescriptor.getNumber();
								boolean associated = false;
								// Byte 7 of the header gives how many interface numbers are listed
								// from index 8, and the loop also stops at the end of the header's
								// data.
								for (int i = 8; i < 8 + controlHeader.readByte(7)
										&& i < controlHeader.data.length; i++) {
									if (controlHeader.data[i] == id) {
										associated = true;
										break;
									}
								}
								if (associated)
									controlHeader.streamingInterfaces.add(interfaceDescriptor);
							}
						}
					}
					desc = interfaceDescriptor;
					break;

				case 0x05: // Endpoint
					if (interfaceDescriptor == null || length < 7) {
						endpoint = null;
						desc = new ByteChunk(data, offset);
						break;
					}
					endpoint =
							new EndpointDescriptor(data, offset);
					// Endpoints are keyed by byte 2, the endpoint address, which streams use to
					// look them up.
					interfaceDescriptor.endpoints.put(endpoint.readByte(2), endpoint);
					desc = endpoint;
					break;

				case 0x0B: // Interface association
					if (configuration == null || length < 8) {
						desc = new ByteChunk(data, offset);
						break;
					}
					InterfaceAssociation association = new InterfaceAssociation(data, offset);
					configuration.associations.add(association);
					desc = association;
					break;

				case 0x21:
					if (interfaceDescriptor == null) {
						desc = new ByteChunk(data, offset);
						break;
					}
					PlainChunk plainChunk = new PlainChunk(data, offset);
					interfaceDescriptor.children.add(plainChunk);
					desc = plainChunk;
					break;

				case 0x24: // Class-specific interface
					if (interfaceDescriptor == null || length < 3) {
						desc = new ByteChunk(data, offset);
						break;
					}
					switch (interfaceDescriptor.getSubclass()) {
						case 1: // Audio control
							// Audio control unit descriptors before any header are skipped, since
							// units are stored in the header's map.
							if (controlHeader == null && (data[offset + 2] & 0xFF) != 1) {
								desc = new ByteChunk(data, offset);
								break;
							}
							switch (data[offset + 2] & 0xFF) {
								case 1: // Header
									controlHeader = new ControlHeaderChunk(data, offset);
									interfaceDescriptor.children.add(controlHeader);
									desc = controlHeader;
									break;
								case 2:
									InputTerminalChunk inputTerminal = new InputTerminalChunk(data, offset);
									controlHeader.units.put(inputTerminal.getId(), inputTerminal);
									desc = inputTerminal;
									break;
								case 3:
									OutputTerminalChunk outputTerminal = new OutputTerminalChunk(data, offset);
									controlHeader.units.put(outputTerminal.getId(), outputTerminal);
									desc = outputTerminal;
									break;
								case 4:
									MixerUnitChunk mixerUnit = new MixerUnitChunk(data, offset);
									controlHeader.units.put(mixerUnit.getId(), mixerUnit);
									desc = mixerUnit;
									break;
								case 5:
									SelectorUnitChunk selectorUnit = new SelectorUnitChunk(data, offset);
									controlHeader.units.put(selectorUnit.getId(), selectorUnit);
									desc = selectorUnit;
									break;
								case 6:
									FeatureUnitChunk featureUnit = new FeatureUnitChunk(data, offset);
									controlHeader.units.put(featureUnit.getId(), featureUnit);
									desc = featureUnit;
									break;
								case 7:
									ProcessingUnitChunk processingUnit = new ProcessingUnitChunk(data, offset);
									controlHeader.units.put(processingUnit.getId(), processingUnit);
									desc = processingUnit;
									break;
								case 8:
									ExtensionUnitChunk extensionUnit = new ExtensionUnitChunk(data, offset);
									controlHeader.units.put(extensionUnit.getId(), extensionUnit);
									desc = extensionUnit;
									break;
								default:
									desc = new ByteChunk(data, offset);
									break;
							}
							break;
						case 2: // Audio streaming
							switch (data[offset + 2] & 0xFF) {
								case 1: //AS_GENERAL
									StreamingGeneralChunk streamingGeneral = new StreamingGeneralChunk(data, offset);
									interfaceDescriptor.children.add(streamingGeneral);
									desc = streamingGeneral;
									break;
								case 2: //FORMAT_TYPE
									AudioFormatChunk formatChunk = new AudioFormatChunk(data, offset);
									interfaceDescriptor.children.add(formatChunk);
									desc = formatChunk;
									break;
								default:
									desc = new ByteChunk(data, offset);
							}
							break;
						case 3: // MIDI streaming
							// As with audio control, jacks need a MIDI header to be stored in, so
							// those before one are skipped.
							if (midiHeader == null && (data[offset + 2] & 0xFF) != 1) {
								desc = new ByteChunk(data, offset);
								break;
							}
							switch (data[offset + 2] & 0xFF) {
								case 1: //MS_HEADER
									midiHeader = new MidiHeaderChunk(data, offset);
									interfaceDescriptor.children.add(midiHeader);
									desc = midiHeader;
									break;
								case 2: //MIDI_IN_JACK
									MidiInJackChunk midiInJack = new MidiInJackChunk(data, offset);
									midiHeader.jacks.put(midiInJack.getId(), midiInJack);
									desc = midiInJack;
									break;
								case 3: //MIDI_OUT_JACK
									MidiOutJackChunk midiOutJack = new MidiOutJackChunk(data, offset);
									midiHeader.jacks.put(midiOutJack.getId(), midiOutJack);
									desc = midiOutJack;
									break;
								case 4: //ELEMENT
									ElementChunk element = new ElementChunk(data, offset);
									midiHeader.jacks.put(element.getId(), element);
									desc = element;
									break;
								default:
									desc = new ByteChunk(data, offset);
									break;
							}
							break;
						default:
							desc = new ByteChunk(data, offset);
							break;
					}
					break;

				case 0x25: // Class-specific endpoint
					// A class-specific endpoint descriptor is only kept when it follows an
					// endpoint of the current interface.
					if (interfaceDescriptor == null || endpoint == null) {
						desc = new ByteChunk(data, offset);
						break;
					}
					switch (interfaceDescriptor.getSubclass()) {
						case 2: // Audio streaming
							RecordChunk audioEndpoint = new RecordChunk(data, offset);
							endpoint.classDescriptors.add(audioEndpoint);
							desc = audioEndpoint;
							break;
						case 3: // MIDI streaming
							EndpointChunk midiEndpoint = new EndpointChunk(data, offset);
							endpoint.classDescriptors.add(midiEndpoint);
							desc = midiEndpoint;
							break;
						default:
							ExtraChunk otherEndpoint = new ExtraChunk(data, offset);
							endpoint.classDescriptors.add(otherEndpoint);
							desc = otherEndpoint;
					}
					break;

				default:
					desc = new ByteChunk(data, offset);
			}
		}
		// Proceed to create references between chunks

		for (ConfigurationDescriptor c: descriptors.configurations.values()) {
			for (HashMap<Integer, InterfaceDescriptor> ec : c.interfaces.values()) {
				for (InterfaceDescriptor chunk: ec.values()) {
					for (DescriptorChunk mc: chunk.children) {
						if (mc instanceof ControlHeaderChunk) {
							ControlHeaderChunk i = (ControlHeaderChunk) mc;
							// Link units and terminals with their sources
							for (UnitChunk e : i.units.values()) {
								// Multi-source units keep one items entry per listed source, null
								// when the id is unknown, so positions match; only found sources
								// gain the unit as a child.
								if (e instanceof ContainerChunk) {
									ContainerChunk cc = (ContainerChunk) e;
									for (int src = 0; src < cc.getItemCount(); src++) {
										UnitChunk esrc = i.units.get(cc.getItemAt(src));
										cc.items.add(esrc);
										if (esrc != null)
											esrc.children.add(e);
									}
								}
								else {
									UnitChunk p = i.units.get(e.getSourceId());
									if (p != null)
										p.children.add(e);
								}
							}
							// Point each streaming interface's general descriptor at its terminal
							for (InterfaceDescriptor t : i.streamingInterfaces) {
								for (DescriptorChunk te : t.children) {
									if (te instanceof StreamingGeneralChunk) {
										StreamingGeneralChunk tc = (StreamingGeneralChunk) te;
										tc.terminal = i.units.get(tc.readByte(3));
									}
								}
							}
						} else if (mc instanceof MidiHeaderChunk){
							MidiHeaderChunk cc = (MidiHeaderChunk) mc;
							for (AbstractChunk e: cc.jacks.values()) {
								if (e instanceof AbstractTable) {
									AbstractTable t = (AbstractTable) e;
									// Each table entry maps its getOffsetAt index to the jack
									// whose id is getValueAt, or null when no such jack exists.
									for (int i = 0; i < t.getSize(); i++) {
										t.entriesByIndex.put(t.getOffsetAt(i),
												cc.jacks.get(t.getValueAt(i)));
									}
								}
							}
						}
					}
				}
			}
		}

		// The parsed tree is stored even when the chosen configuration is missing from it.
		deviceState.descriptors = descriptors;

		// The active configuration is the one picked in attachStream, looked up by its
		// configuration value.
		ConfigurationDescriptor activeConfiguration = descriptors.configurations.get(deviceState.configuration.getId());
		if (activeConfiguration == null) {
			connection.close();
			failDevice(device);
			return;
		}

		// The native handle is created before the connection is stored, so attachStream only sees
		// an open connection once the handle exists.
		deviceState.nativeHandle = nativeNewDeviceHandle(connection.getFileDescriptor(),
				activeConfiguration.readByte(5), activeConfiguration.interfaces.size());
		deviceState.connection = connection;

		// Pending streams are attached in order, or reset if already attached, and the queue is
		// emptied.
		for (UsbPort stream: deviceState.pendingStreams) {
			if (deviceState.attachedStreams.contains(stream)) {
				stream.reset();
			}
			else {
				deviceState.attachedStreams.add(stream);
				stream.attachDevice(deviceState);
			}
		}
		deviceState.pendingStreams.clear();
	}

	/**
	 * Can be called repeatedly; the native handle is released before the connection is closed, and
	 * descriptors and stream lists are kept.
	 */
	public final void releaseDevice(DeviceState deviceState) {
		if (deviceState.nativeHandle != 0) {
			nativeReleaseDevice(deviceState.nativeHandle);
		}
		if (deviceState.connection != null) {
			deviceState.connection.close();
		}
		deviceState.connection = null;
		deviceState.nativeHandle = 0;
	}

	public final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("USB_PERMISSION".equals(action)) {
				// Cleared first so the requestOrQueuePermission call at the end sends the next
				// request instead of queuing it.
				permissionPending = false;
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(
							android.hardware.usb.UsbManager.EXTRA_DEVICE);

					// A granted permission opens and parses the device; a refusal, or a failed
					// open, resets its pending streams through failDevice.
					if (intent.getBooleanExtra(
							android.hardware.usb.UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							//call method to set up device communication
							UsbDeviceConnection connection = usbManager.openDevice(device);
							if (connection == null)
								failDevice(device);
							else
								parseDescriptors(device, connection);
						}
					}
					else {
						if (device != null) {
							//user choose NO for the requested permission
							failDevice(device);
						}
					}
					// At most one queued device is taken per answer, so queued requests go out one
					// after another.
					synchronized (pendingPermissionDevices){
						if (pendingPermissionDevices.size() > 0) {
							device = pendingPermissionDevices.get(0);
							pendingPermissionDevices.remove(device);
							requestOrQueuePermission(device);
						}
					}
				}
			}
		}
	};
}
