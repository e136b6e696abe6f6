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
import app.engine.AudioFormatChunk;
import app.engine.ByteChunk;
import app.engine.ChannelMap;
import app.engine.AbstractChunk;
import app.engine.AbstractTable;
import app.engine.ContainerChunk;
import app.engine.CountChunk;
import app.engine.CueMapChunk;
import app.engine.DenseTable;
import app.engine.EntryChunk;
import app.engine.ExtraChunk;
import app.engine.IndexChunk;
import app.engine.LengthChunk;
import app.engine.MetaEvent;
import app.engine.MidiDataEvent;
import app.engine.MidiFile;
import app.engine.MidiNode;
import app.engine.MidiTrackList;
import app.engine.OffsetTable;
import app.engine.PlainChunk;
import app.engine.PositionChunk;
import app.engine.RecordChunk;
import app.engine.SequenceEvent;
import app.engine.ShiftTable;
import app.engine.SignedTable;
import app.engine.SparseTable;
import app.engine.TrackMapChunk;
import app.engine.TreeChunk;
import app.engine.UnsetChunk;
import app.engine.UsbPort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class UsbManager {

	static {
		System.loadLibrary("native-lib");
		nativeUSBInit();
	}
	public static UsbManager instance;

	public static UsbManager getInstance() {
		if (instance == null)
			instance = new UsbManager();
		return instance;
	}

	public static class DeviceState {
		public String name;
		public UsbDevice usbDevice;
		public MidiFile descriptors;
		public UsbDeviceConnection connection = null;
		public UsbConfiguration configuration = null;
		public ArrayList<UsbPort> audioStreams = new ArrayList<>();
		public ArrayList<UsbPort> attachedStreams = new ArrayList<>();
		public ArrayList<UsbPort> pendingStreams = new ArrayList<>();
		public long nativeHandle = 0;
		public boolean permissionRequested;
	}

	public static native void nativeUSBInit();
	public static native long nativeNewDeviceHandle(
			long fd, int configuration, int numInterfaces);
	public static native void nativeReleaseDevice(long device);

	public HashMap<String, DeviceState> devices = new HashMap<>();
	public PendingIntent permissionIntent;
	public android.hardware.usb.UsbManager usbManager;
	public final ArrayList<UsbDevice> pendingPermissionDevices = new ArrayList<>();
	public boolean permissionPending = false;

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

	public ArrayList<UsbAudioStream> inputAudioStreams = new ArrayList<>();
	public ArrayList<UsbAudioStream> outputAudioStreams = new ArrayList<>();
	public ArrayList<UsbMidiInStream> midiInStreams = new ArrayList<>();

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
		stream.close();
		deviceState.pendingStreams.add(stream);
		deviceState.configuration = device.getConfiguration(stream.getState() - 1);
		if (!usbManager.hasPermission(device)) {
			if (!deviceState.permissionRequested) {
				deviceState.permissionRequested = true;
				requestOrQueuePermission(device);
			}
		} else {
			UsbDeviceConnection connection = usbManager.openDevice(device);
			if (connection == null) {
				failDevice(device);
				return;
			}
			parseDescriptors(device, connection);
		}
	}

	public void detachStream(UsbPort stream) {
		stream.release();
		DeviceState deviceState = stream.getDevice();
		if (deviceState == null)
			return;
		deviceState.attachedStreams.remove(stream);
		if (deviceState.attachedStreams.size() == 0)
			releaseDevice(deviceState);
	}

	@SuppressWarnings("ConstantConditions")
	public void scanDevices() {
		HashMap<String, UsbDevice> devList = usbManager.getDeviceList();
		ArrayList<String> toRemove = new ArrayList<>();
		for (String id : devices.keySet()) {
			if (devList.containsKey(id))
				continue;
			// Detach device
			DeviceState device = devices.get(id);
			if (device == null)
				continue;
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
			releaseDevice(device);
			toRemove.add(id);
		}
		for (String id : toRemove) {
			devices.remove(id);
		}

		devList = usbManager.getDeviceList();
		for (String deviceid : devList.keySet()) {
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
			devices.put(deviceid, state);

			Log.d("UsbManager", "Found device " + deviceid);

			// Find applicable class, subclass, and interfaces
			int configurationCount = device.getConfigurationCount();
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
								if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
									Log.d("UsbManager",
											Strings.newBuilder("find MIDISTREAMING@")
													.append(iface.getId()).toString());
									UsbMidiInStream midiIn = new UsbMidiInStream(state, configuration,
											iface, endpoint);
									state.audioStreams.add(midiIn);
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
		permissionIntent = PendingIntent.getBroadcast(context, 0,
				new Intent("USB_PERMISSION").setPackage(context.getPackageName()), 0);

		IntentFilter f = new IntentFilter("USB_PERMISSION");
		context.registerReceiver(permissionReceiver, f, Context.RECEIVER_NOT_EXPORTED);

		scanDevices();
	}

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

		byte[] data = connection.getRawDescriptors();
		if (data == null || data.length < 2) {
			connection.close();
			failDevice(device);
			return;
		}

		MidiFile file = new MidiFile(data, 0);

		int offset = file.readByte(0);

		ChannelMap channelMap = null;
		EntryChunk interfaceDescriptor = null;
		IndexChunk indexChunk = null;
		MidiTrackList midiTrackList = null;
		CueMapChunk cueChunk = null;

		ByteChunk desc;
		for (; offset + 1 < data.length; offset += desc.readByte(0)) {
			int length = data[offset] & 0xFF;
			if (length < 2 || offset + length > data.length)
				break;
			switch (data[offset + 1] & 0xFF) {
				case 0x02: // Configuration
					if (length < 9) {
						desc = new ByteChunk(data, offset);
						break;
					}
					channelMap = new ChannelMap(data, offset);
					file.tracks.put(channelMap.readByte(5), channelMap);
					desc = channelMap;
					break;

				case 0x04: // Interface
					if (channelMap == null || length < 9) {
						interfaceDescriptor = null;
						midiTrackList = null;
						desc = new ByteChunk(data, offset);
						break;
					}
					interfaceDescriptor = new EntryChunk(data, offset);
					HashMap<Integer, EntryChunk> trackMap =
							channelMap.eventsByKey.get(interfaceDescriptor.getCount());
					if (trackMap == null) {
						channelMap.eventsByKey.put(interfaceDescriptor.getCount(),
								new HashMap<Integer, EntryChunk>());
					}
					// Add interface descriptor to current track mapping
					Objects.requireNonNull(channelMap.eventsByKey
					.get(interfaceDescriptor.getCount()))
					.put(interfaceDescriptor.readByte(3),
					interfaceDescriptor);

					// Add interface descriptor to every association covering its number
					for (TrackMapChunk t : channelMap.entries) {
						if (t.readByte(2) <= interfaceDescriptor.getCount()
							&& t.readByte(2) + t.readByte(3) - 1 >= interfaceDescriptor.getCount())
							t.tracksByIndex.put(interfaceDescriptor.getCount(), interfaceDescriptor);
					}

					if (interfaceDescriptor.readByte(5) == 1) { // Audio class
						if (interfaceDescriptor.getKind() == 2) { // Subclass 2: audio streaming
							// Associate with the audio control header listing this interface
							if (indexChunk != null) {
								int id = interfaceDescriptor.getCount();
								boolean associated = false;
								for (int i = 8; i < 8 + indexChunk.readByte(7)
										&& i < indexChunk.data.length; i++) {
									if (indexChunk.data[i] == id) {
										associated = true;
										break;
									}
								}
								if (associated)
									indexChunk.tracks.add(interfaceDescriptor);
							}
						}
					}
					desc = interfaceDescriptor;
					break;

				case 0x05: // Endpoint
					if (interfaceDescriptor == null || length < 7) {
						midiTrackList = null;
						desc = new ByteChunk(data, offset);
						break;
					}
					midiTrackList =
							new MidiTrackList(data, offset);
					interfaceDescriptor.tagsByIndex.put(midiTrackList.readByte(2), midiTrackList);
					desc = midiTrackList;
					break;

				case 0x0B: // Interface association
					if (channelMap == null || length < 8) {
						desc = new ByteChunk(data, offset);
						break;
					}
					TrackMapChunk association = new TrackMapChunk(data, offset);
					channelMap.entries.add(association);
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
					switch (interfaceDescriptor.getKind()) {
						case 1: // Audio control
							if (indexChunk == null && (data[offset + 2] & 0xFF) != 1) {
								desc = new ByteChunk(data, offset);
								break;
							}
							switch (data[offset + 2] & 0xFF) {
								case 1: // Header
									indexChunk = new IndexChunk(data, offset);
									interfaceDescriptor.children.add(indexChunk);
									desc = indexChunk;
									break;
								case 2:
									UnsetChunk unsetChunk = new UnsetChunk(data, offset);
									indexChunk.valuesByIndex.put(unsetChunk.getChannel(), unsetChunk);
									desc = unsetChunk;
									break;
								case 3:
									LengthChunk lengthChunk = new LengthChunk(data, offset);
									indexChunk.valuesByIndex.put(lengthChunk.getChannel(), lengthChunk);
									desc = lengthChunk;
									break;
								case 4:
									ShiftTable shiftTable = new ShiftTable(data, offset);
									indexChunk.valuesByIndex.put(shiftTable.getChannel(), shiftTable);
									desc = shiftTable;
									break;
								case 5:
									MidiDataEvent midiDataEvent = new MidiDataEvent(data, offset);
									indexChunk.valuesByIndex.put(midiDataEvent.getChannel(), midiDataEvent);
									desc = midiDataEvent;
									break;
								case 6:
									PositionChunk positionChunk = new PositionChunk(data, offset);
									indexChunk.valuesByIndex.put(positionChunk.getChannel(), positionChunk);
									desc = positionChunk;
									break;
								case 7:
									SignedTable signedTable = new SignedTable(data, offset);
									indexChunk.valuesByIndex.put(signedTable.getChannel(), signedTable);
									desc = signedTable;
									break;
								case 8:
									OffsetTable offsetTable = new OffsetTable(data, offset);
									indexChunk.valuesByIndex.put(offsetTable.getChannel(), offsetTable);
									desc = offsetTable;
									break;
								default:
									desc = new ByteChunk(data, offset);
									break;
							}
							break;
						case 2: // Audio streaming
							switch (data[offset + 2] & 0xFF) {
								case 1: //AS_GENERAL
									TreeChunk treeChunk = new TreeChunk(data, offset);
									interfaceDescriptor.children.add(treeChunk);
									desc = treeChunk;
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
							if (cueChunk == null && (data[offset + 2] & 0xFF) != 1) {
								desc = new ByteChunk(data, offset);
								break;
							}
							switch (data[offset + 2] & 0xFF) {
								case 1: //MS_HEADER
									cueChunk = new CueMapChunk(data, offset);
									interfaceDescriptor.children.add(cueChunk);
									desc = cueChunk;
									break;
								case 2: //MIDI_IN_JACK
									CountChunk countChunk = new CountChunk(data, offset);
									cueChunk.cuesByIndex.put(countChunk.getCount(), countChunk);
									desc = countChunk;
									break;
								case 3: //MIDI_OUT_JACK
									DenseTable denseTable = new DenseTable(data, offset);
									cueChunk.cuesByIndex.put(denseTable.getStart(), denseTable);
									desc = denseTable;
									break;
								case 4: //ELEMENT
									SparseTable sparseTable = new SparseTable(data, offset);
									cueChunk.cuesByIndex.put(sparseTable.getStart(), sparseTable);
									desc = sparseTable;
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
					if (interfaceDescriptor == null || midiTrackList == null) {
						desc = new ByteChunk(data, offset);
						break;
					}
					switch (interfaceDescriptor.getKind()) {
						case 2: // Audio streaming
							RecordChunk recordChunk = new RecordChunk(data, offset);
							midiTrackList.eventChunks.add(recordChunk);
							desc = recordChunk;
							break;
						case 3: // MIDI streaming
							SequenceEvent sequenceEvent = new SequenceEvent(data, offset);
							midiTrackList.eventChunks.add(sequenceEvent);
							desc = sequenceEvent;
							break;
						default:
							ExtraChunk extraChunk = new ExtraChunk(data, offset);
							midiTrackList.eventChunks.add(extraChunk);
							desc = extraChunk;
					}
					break;

				default:
					desc = new ByteChunk(data, offset);
			}
		}
		// Proceed to create references between chunks

		for (ChannelMap c: file.tracks.values()) {
			for (HashMap<Integer, EntryChunk> ec : c.eventsByKey.values()) {
				for (EntryChunk chunk: ec.values()) {
					for (MetaEvent mc: chunk.children) {
						if (mc instanceof IndexChunk) {
							IndexChunk i = (IndexChunk) mc;
							// Link units and terminals with their sources
							for (MidiNode e : i.valuesByIndex.values()) {
								if (e instanceof ContainerChunk) {
									ContainerChunk cc = (ContainerChunk) e;
									for (int src = 0; src < cc.getItemCount(); src++) {
										MidiNode esrc = i.valuesByIndex.get(cc.getItemAt(src));
										cc.items.add(esrc);
										if (esrc != null)
											esrc.children.add(e);
									}
								}
								else {
									MidiNode p = i.valuesByIndex.get(e.getStatus());
									if (p != null)
										p.children.add(e);
								}
							}
							// Point each streaming interface's general descriptor at its terminal
							for (EntryChunk t : i.tracks) {
								for (MetaEvent te : t.children) {
									if (te instanceof TreeChunk) {
										TreeChunk tc = (TreeChunk) te;
										tc.value = i.valuesByIndex.get(tc.readByte(3));
									}
								}
							}
						} else if (mc instanceof CueMapChunk){
							CueMapChunk cc = (CueMapChunk) mc;
							for (AbstractChunk e: cc.cuesByIndex.values()) {
								if (e instanceof AbstractTable) {
									AbstractTable t = (AbstractTable) e;
									for (int i = 0; i < t.getSize(); i++) {
										t.entriesByIndex.put(t.getOffsetAt(i),
												cc.cuesByIndex.get(t.getValueAt(i)));
									}
								}
							}
						}
					}
				}
			}
		}

		deviceState.descriptors = file;

		ChannelMap mainTrackMap = file.tracks.get(deviceState.configuration.getId());
		if (mainTrackMap == null) {
			connection.close();
			failDevice(device);
			return;
		}

		deviceState.nativeHandle = nativeNewDeviceHandle(connection.getFileDescriptor(),
				mainTrackMap.readByte(5), mainTrackMap.eventsByKey.size());
		deviceState.connection = connection;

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
				permissionPending = false;
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(
							android.hardware.usb.UsbManager.EXTRA_DEVICE);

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
