/*
 * Sets up the Android side the app meets in tests through Robolectric shadows, reflection and
 * proxies: a speaker output with a frames-per-buffer value, audio devices with fixed rates, WAV
 * files served through the media extractor and a copying decoder, a MIDI service that opens
 * devices, and a billing service that binding reaches. writeWav produces files that wav can then
 * register; each method stands alone and changes host state that the app reads later.
 */
package com.calnedex.fresher;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.net.Uri;
import android.os.Bundle;

import com.android.vending.billing.PlayBillingService;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Plays the host's part for the start and the tests: devices, media decoders, the Play Store. */
public class Host {
    /** The built-in speaker as the output device, with its frames-per-buffer property. */
    public static void speaker(Context context, int framesPerBuffer) {
        HostAudioManager.framesPerBuffer = Integer.toString(framesPerBuffer);
        // Replaces the output device list with the speaker alone.
        shadowOf(context.getSystemService(AudioManager.class)).setOutputDevices(
                Collections.singletonList(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)));
    }

    /** A stereo device of the given type, at 44100 and 48000 Hz. */
    public static AudioDeviceInfo device(int type) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // Rates and masks live on the device's hidden port, so they are set there by reflection;
        // the index masks get an empty array rather than none.
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(port, "mSamplingRates", new int[] {44100, 48000});
        ReflectionHelpers.setField(port, "mChannelMasks", new int[] {AudioFormat.CHANNEL_OUT_STEREO});
        ReflectionHelpers.setField(port, "mChannelIndexMasks", new int[0]);
        return device;
    }

    /** Registers a PCM WAV file with the media extractor and a pass-through "audio/raw" decoder. */
    public static void wav(Context context, Uri uri, Path wav) throws IOException {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav)).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0, sampleRate = 0;
        // Skips the 12-byte RIFF header (RIFF, size, WAVE) to the first chunk; each chunk is a
        // 4-byte ASCII id then a 4-byte little-endian size.
        bytes.position(12);
        while (bytes.remaining() >= 8) {
            String id = new String(bytes.array(), bytes.position(), 4, "US-ASCII");
            bytes.position(bytes.position() + 4);
            int size = bytes.getInt();
            if (id.equals("fmt ")) {
                // Skips the format tag; channels and sample rate follow it.
                bytes.getShort();
                channels = bytes.getShort();
                sampleRate = bytes.getInt();
                // 8 bytes of the fmt body are read, so the rest is skipped; for a 16-byte fmt
                // chunk that is byte rate, block align and bit depth.
                bytes.position(bytes.position() + size - 8);
            } else if (id.equals("data")) {
                byte[] data = Arrays.copyOfRange(bytes.array(), bytes.position(), bytes.position() + size);
                MediaFormat format = MediaFormat.createAudioFormat("audio/raw", sampleRate, channels);
                // Duration in microseconds, counting 2 bytes per sample: 176400 data bytes of
                // stereo at 44100 Hz give 44100 frames and 1000000 us.
                format.setLong(MediaFormat.KEY_DURATION, size / (2L * channels) * 1000000L / sampleRate);
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri), format, data);
                // An audio/raw decoder with buffers as large as the whole data that copies input
                // straight to output, so decoded PCM equals the file's bytes.
                ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(data.length, data.length,
                        (in, out) -> out.put(in)));
                return;
            } else {
                // Other chunks are skipped, plus a pad byte when the size is odd, since RIFF keeps
                // chunks at even offsets.
                bytes.position(bytes.position() + size + (size & 1));
            }
        }
        // Reached when the chunks run out before a data chunk.
        throw new IOException("No PCM data in " + wav);
    }

    /** Writes a 16-bit stereo PCM WAV file: clicks at a tempo from a first beat, else a 440 Hz tone. */
    public static Path writeWav(Path path, int sampleRate, double seconds, double bpm, double firstBeat) throws IOException {
        int frames = (int) (sampleRate * seconds);
        ByteBuffer wav = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        // 44-byte header: the RIFF size counts all bytes after its first 8, and fmt is 16 bytes of
        // PCM format 1, 2 channels, byte rate sampleRate*4, block align 4, 16 bits.
        wav.put("RIFF".getBytes()).putInt(36 + frames * 4).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 2).putInt(sampleRate).putInt(sampleRate * 4).putShort((short) 4).putShort((short) 16)
                .put("data".getBytes()).putInt(frames * 4);
        for (int i = 0; i < frames; i++) {
            double t = (double) i / sampleRate, sample;
            if (bpm > 0) {
                // Time since the last beat; at 120 bpm the period is 0.5 s, so with firstBeat 0.25
                // clicks play over 0.25-0.26 s, 0.75-0.76 s and so on.
                double sinceBeat = (t - firstBeat) % (60 / bpm);
                // A 10 ms burst of 1000 Hz at 0.8; the t >= firstBeat guard keeps the start
                // silent, because % of a negative value is negative and would pass the 0.01 test.
                sample = t >= firstBeat && sinceBeat < 0.01 ? Math.sin(2 * Math.PI * 1000 * sinceBeat) * 0.8 : 0;
            } else {
                sample = Math.sin(2 * Math.PI * 440 * t) * 0.5;
            }
            // Scales to 16 bits and writes the same value to both channels.
            short value = (short) (sample * 32767);
            wav.putShort(value).putShort(value);
        }
        return Files.write(path, wav.array());
    }

    /** Android's MIDI service, as far as opening a device goes: it opens the device with the ports its info gives. */
    public static MidiManager midiManager() {
        IMidiDeviceServer server = (IMidiDeviceServer) Proxy.newProxyInstance(IMidiDeviceServer.class.getClassLoader(),
                new Class<?>[] {IMidiDeviceServer.class}, (p, method, args) -> null);
        IMidiManager service = (IMidiManager) Proxy.newProxyInstance(IMidiManager.class.getClassLoader(),
                new Class<?>[] {IMidiManager.class}, (p, method, args) -> {
                    // openDevice reports success at once by handing the server to the callback in
                    // its third argument.
                    if (method.getName().equals("openDevice")) ((IMidiDeviceOpenCallback) args[2]).onDeviceOpened(server, null);
                    return null;
                });
        // Built by reflection around the proxied service.
        return ReflectionHelpers.callConstructor(MidiManager.class, ReflectionHelpers.ClassParameter.from(IMidiManager.class, service));
    }

    /** The info of a USB MIDI device without ports, as Android hands it: a new copy on every call. */
    public static MidiDeviceInfo midiDevice(int id) {
        return new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, id, 0, 0, new String[0], new String[0], new Bundle(), false,
                MidiDeviceInfo.PROTOCOL_UNKNOWN);
    }

    /** Registers the billing stand-in as the Play Store's billing service. */
    public static PlayBillingService playStore(Context context) {
        PlayBillingService service = new PlayBillingService();
        ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = name.getPackageName();
        info.serviceInfo.name = name.getClassName();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Makes the billing bind intent resolve to the Play Store's billing component.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, info);
        // Binding to that component hands the app this service object.
        shadowOf((android.app.Application) context.getApplicationContext()).setComponentNameAndServiceForBindService(name, service);
        // as on Android, an unbind does not call onServiceDisconnected
        shadowOf((android.app.Application) context.getApplicationContext()).setUnbindServiceCallsOnServiceDisconnected(false);
        return service;
    }
}
