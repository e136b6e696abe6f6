/*
 * Loads one audio track into a native engine object, identified by the handle field, and keeps its
 * playback state (loops, quantized loops, cues, pitch, beat grid) in Java fields that are pushed
 * to native calls and saved as JSON in a companion .trackData file. One constructor reads a
 * prepared file whose 12-byte header gives the frame count and sample rate, then streams the rest
 * of the file into the native track on a background thread. The other constructor decodes a
 * content Uri with MediaExtractor and MediaCodec on a background thread and, once it reaches end
 * of stream, exports the result to sourceFile. The loader threads, release and updateMeters
 * coordinate through the lock object and the handle, where zero means there is no native track.
 * Whenever a loader sets meterDirty, updateMeters refreshes the meter bitmaps from native buffers.
 */
package com.calnedex.fresher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Keep;

import app.engine.AudioCallback;
import app.engine.TrackScaleTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Track implements AudioCallback
{

    public static final int DEFAULT_FLAGS = 0;

    /**
     * Receives load events; both constructors make these callbacks from the background threads
     * they start, not from the UI thread.
     */
    static public interface TrackListener
    {
        void onFinished(Track track);

        /**
         * progress is a fraction of the expected total: bytes appended over sampleCount*8 for a
         * prepared file, or the native sample count over the estimated sampleCount for a decoded
         * Uri.
         */
        void onProgress(Track track, float progress);
    }

    /**
     * Has no members; every use in this class casts the host to MainActivity to reach its loop and
     * tempo callbacks and runOnUiThread.
     */
    public interface UiHost
    {

    }

    /**
     * One of the four cue slots in cues; it is saved and restored under the JSON keys active and
     * at.
     */
    public class Cue
    {
        public double position = 0;
        public boolean active = false;
    }

    static
    {
        // The static initializer loads the library when the class is initialized, so it runs
        // before any native method here can be invoked.
        System.loadLibrary("native-lib");
    }

    /**
     * Set by the Uri decoder thread only when MediaCodec reports the end-of-stream flag; a
     * cancelled or stopped decode leaves it false, which skips finishing and export.
     */
    public boolean endOfStream = false;
    /**
     * Expected frame count, read from the file header or estimated from the Uri duration; it sizes
     * the native track and the meter bitmaps.
     */
    public long sampleCount;
    public String title = "";
    /**
     * Pointer to the native track; zero means none has been created yet or it has been released.
     * Loader threads and release read or change it only while holding lock.
     */
    public long handle = 0;
    public int sampleRate = 0;
    public double playbackRate = 1;
    public double[] bandGains = {1, 1, 1};
    public UiHost uiHost;
    public Bitmap[] meterBitmaps;
    public Bitmap[] smallMeterBitmaps;
    /**
     * Cleared by a loader thread when it stops loading; volatile so other threads see the change
     * without holding lock.
     */
    public volatile boolean decoding = true;
    public float pitch = 1;
    /**
     * Positive infinity marks an unset bound. Unset bounds are left out of the saved JSON, and a
     * loop cannot be enabled while either bound is unset.
     */
    public double loopStart = Double.POSITIVE_INFINITY;
    public double loopEnd = Double.POSITIVE_INFINITY;
    public boolean loopEnabled = false;
    public boolean snapToBeat = false;
    /**
     * The qloop is a beat-length loop kept apart from the manual loop: toggleQloop snaps its start
     * from the playhead and updateQloopEnd derives its end.
     */
    public double qloopStart = 0;
    public double qloopEnd = 0;
    public int qloopBars = 4;
    public boolean qloopEnabled = false;
    /**
     * Shared by the loader threads, release and updateMeters so that release cannot free the
     * native track while samples are being appended or exported.
     */
    public final Object lock = new Object();
    public VinylControl vinylControl;
    /**
     * Always four slots; the metadata reader fills them by index and the writer saves all of them.
     */
    public Cue[] cues = new Cue[] {new Cue(), new Cue(), new Cue(), new Cue()};
    public float bpm = 0;
    public float beatOffset = 0;
    public String artist;
    public String metadataTitle;
    public byte[] coverArt;
    public int samplesPerColumn = 128;
    /**
     * Loader threads set this after each append, and updateMeters clears it once it has copied the
     * native meter buffers.
     */
    public boolean meterDirty = false;
    public final TrackListener listener;
    public final File sourceFile;
    public File metadataFile;
    /**
     * Last vinyl pitch reported to the UI; updateMeters calls onTempoChanged only when the new
     * value differs from it.
     */
    public double controlPosition = 1;
    /**
     * Polled by the loader threads between reads; once it is set they stop without exporting (Uri
     * decoder) and without calling onFinished.
     */
    public boolean cancelled = false;

    /**
     * Native bindings. All except nativeNewTrack are static and take the handle that
     * nativeNewTrack returned; nativeNewTrack is an instance method, so the native side receives
     * this Track.
     */
    public static native void nativeExportToFile(long handle, String fileName);

    public static native ByteBuffer nativeGetAllMeterBytes(long handle, int allMeterIndex);

    public static native ByteBuffer nativeGetSmallerMeterBytes(long handle, int smallerMeterIndex);

    public static native void appendSamples(long handle, byte[] newSamples);

    public static native long getNumSamples(long handle);

    public final native long nativeNewTrack(long maximumSamples, int sampleRate,
                                            int numChannels, int samplesPerColumn, boolean doAnalysis);

    public static native void nativeSetLoop(long handle, double loopStart, double loopEnd);

    public static native void nativeSetLoopEnabled(long handle, boolean loopEnabled);

    public static native float nativeGetTrackLength(long handle);

    public static native void setVolume(long handle, double volume);

    public static native void ReleaseTrack(long handle);

    public static native void setFilter(long handle, long eqFilterHandle);

    public static native void nativeSetInstantPitch(long handle, double pitch);

    public static native void nativeLinkControl(long handle, long controller);

    public static native void nativeSetTargetPitch(long handle, double pitch);

    public static native double nativeGetPlaytime(long handle);

    public static native float nativeGetTargetSpeed(long handle);

    public static native boolean nativeIsControllerLinked(long handle);

    public static native void nativeDirectAppendSamples(long handle, byte[] samples, int length);

    public static native void nativeEndInput(long handle);

    public static native void nativeSetPlaytime(long handle, double playtime);

    /**
     * Restores settings from a valid .trackData companion, then reads the 12-byte little-endian
     * header (an 8-byte frame count and a 4-byte sample rate). It creates a stereo native track
     * with 128 spare frames and streams the sample data in on a new thread.
     */
    public Track(final File file, final TrackListener listener) throws IOException
    {
        this.listener = listener;
        // Only a parsed version 1 record with the expected type sets this. It decides whether
        // native analysis is requested (doAnalysis is !valid) and whether saved loops are applied.
        boolean valid = false;
        sourceFile = file;
        metadataFile = new File(file.getPath() + ".trackData");
        title = file.getName();
        try
        {
            if (metadataFile.exists())
            {
                FileInputStream fis = new FileInputStream(metadataFile);
                byte[] fileData = new byte[fis.available()];
                fis.read(fileData);
                fis.close();
                Log.d("Track", "Found metadata");
                JSONObject jsonObject = new JSONObject(new String(fileData, StandardCharsets.UTF_8));
                // A parse error or a missing required key throws into the catch below, which
                // clears validity. Analysis then runs and saved loops are not applied, although
                // any fields already assigned keep their loaded values.
                if (jsonObject.getString("type").equalsIgnoreCase("com.calnedex.fresher.track_meta_data"))
                {
                    int version = jsonObject.getInt("version");
                    if (version == 1)
                    {
                        bpm = (float) jsonObject.getDouble("bpm");
                        beatOffset = (float) jsonObject.getDouble("offset");
                        JSONArray cuesArray = jsonObject.getJSONArray("cues");
                        // Reads exactly cues.length entries by index; with fewer entries,
                        // getJSONObject throws and the whole record is treated as invalid.
                        for (int c = 0; c < cues.length; c++)
                        {
                            JSONObject cueJson = cuesArray.getJSONObject(c);
                            if (cueJson == null) break;
                            cues[c].active = cueJson.getBoolean("active");
                            cues[c].position = cueJson.getDouble("at");
                        }
                        if (jsonObject.has("loop"))
                        {
                            JSONObject loopJson = jsonObject.getJSONObject("loop");
                            loopEnabled = loopJson.getBoolean("enabled");
                            if (loopJson.has("start"))
                                loopStart = loopJson.getDouble("start");
                            if (loopJson.has("end"))
                                loopEnd = loopJson.getDouble("end");
                        }
                        // bpm is read before this block, so updateQloopEnd here uses the saved
                        // tempo; qloopEnd is not stored and is always recomputed.
                        if (jsonObject.has("qloop"))
                        {
                            JSONObject qloopJson = jsonObject.getJSONObject("qloop");
                            qloopEnabled = qloopJson.getBoolean("enabled");
                            qloopStart = qloopJson.getDouble("start");
                            qloopBars = qloopJson.getInt("bar");
                            updateQloopEnd();
                        }
                        if (jsonObject.has("snap"))
                        {
                            snapToBeat = jsonObject.getBoolean("snap");
                        }
                        if (jsonObject.has("artist"))
                        {
                            artist = jsonObject.getString("artist");
                        }
                        if (jsonObject.has("title"))
                        {
                            // A saved title replaces the file name as the display title.
                            title = metadataTitle = jsonObject.getString("title");
                        }
                        if (jsonObject.has("cover"))
                        {
                            coverArt = android.util.Base64.decode(jsonObject.getString("cover"), android.util.Base64.DEFAULT);
                            BitmapFactory.decodeByteArray(coverArt, 0, coverArt.length);
                        }
                        valid = true;
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            valid = false;
        }
        // The stream stays open after the header; the loader thread below continues reading the
        // sample data from byte 12.
        FileInputStream fileInputStream = new FileInputStream(file);
        byte[] buffer = new byte[4096];
        // With fewer than 12 header bytes, construction ends with handle still zero and no loader
        // thread, so getDuration returns -1.
        if (fileInputStream.read(buffer, 0, 12) != 12)
        {
            fileInputStream.close();
            return;
        }
        ByteBuffer wrapped = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        sampleCount = wrapped.getLong();
        sampleRate = wrapped.getInt();
        handle = nativeNewTrack(sampleCount + 128, sampleRate, 2, samplesPerColumn, !valid);
        if (valid)
        {

            // A saved qloop takes precedence over the manual loop, and the playhead moves to the
            // start of whichever loop is applied.
            if (qloopEnabled)
            {
                nativeSetLoop(handle, qloopStart, qloopEnd);
                nativeSetLoopEnabled(handle, qloopEnabled);
                nativeSetPlaytime(handle, qloopStart);
            } else if (loopEnabled)
            {
                nativeSetLoop(handle, loopStart, loopEnd);
                nativeSetLoopEnabled(handle, loopEnabled);
                nativeSetPlaytime(handle, loopStart);
            }
            if (uiHost != null)
                ((MainActivity) uiHost).onLoopChanged(Track.this);
        }
        // Each frame takes 8 bytes, the same rule needsRebuild checks; for example, 1,000,000
        // frames means 8,000,000 sample bytes must follow the header.
        long totalBytes = sampleCount * 8;
        long samplesPerColumn2 = sampleCount;
        // Doubles samplesPerColumn until the halved count is at most 16777216, which limits bitmap
        // height. Example: 40,000,000 frames halve twice to 10,000,000, giving samplesPerColumn
        // 512, meter bitmaps 78125 rows high and small ones 1220 rows (78125 / 64 in integer
        // division).
        while (samplesPerColumn2 > 16777216)
        {
            samplesPerColumn2 /= 2;
            this.samplesPerColumn *= 2;
        }

        // Creates three meters, each a 128-pixel-wide bitmap with one row per column of samples;
        // the small versions have 64 times fewer rows.
        meterBitmaps = new Bitmap[3];
        smallMeterBitmaps = new Bitmap[3];
        for (int d = 0; d < 3; d++)
        {
            meterBitmaps[d] = Bitmap.createBitmap(128, (int) (sampleCount / this.samplesPerColumn), Bitmap.Config.ARGB_8888);
            smallMeterBitmaps[d] = Bitmap.createBitmap(128, (int) (sampleCount / this.samplesPerColumn / 64), Bitmap.Config.ARGB_8888);
        }
        // The header stream and buffer are handed to this thread. It owns closing the stream.
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // Ends when totalBytes have been appended, on cancel, on release (handle
                    // zero), or with an exception when the file is short.
                    for (long bytesRead = 0; bytesRead < totalBytes; )
                    {
                        if (cancelled)
                        {
                            break;
                        }
                        // read returns -1 at end of file, so a short file ends the load here.
                        int events = fileInputStream.read(buffer);
                        if (events <= 0)
                        {
                            throw new IOException("File is incomplete");
                        }
                        // top up the chunk so it ends on a whole 8-byte sample frame
                        while (events % 8 != 0)
                        {
                            if (cancelled)
                            {
                                break;
                            }
                            int len = events % 8;
                            int el = fileInputStream.read(buffer, events, len);
                            if (el <= 0)
                            {
                                throw new IOException("File is incomplete");
                            }
                            events += el;
                        }
                        if (cancelled)
                        {
                            break;
                        }

                        synchronized (lock)
                        {
                            // release() zeroes the handle under the same lock, so this check and
                            // the append cannot overlap with the native track being freed.
                            if (handle == 0)
                            {
                                break;
                            }
                            nativeDirectAppendSamples(handle, buffer, events);
                        }
                        meterDirty = true;
                        // Example: with totalBytes 8,000,000, the first full 4096-byte chunk
                        // reports progress 0.000512.
                        bytesRead += events;
                        if (listener != null)
                            listener.onProgress(Track.this, bytesRead / (float) totalBytes);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                } finally
                {
                    // Runs on every exit, including cancel and error, so the file and the native
                    // input are always closed, the latter when a handle exists. onFinished is
                    // skipped only on cancel.
                    try { fileInputStream.close(); } catch (IOException ignored) { }
                    decoding = false;
                    synchronized (lock)
                    {
                        if (handle != 0)
                        {
                            nativeEndInput(handle);
                        }
                    }
                    if (!cancelled && listener != null)
                        listener.onFinished(Track.this);
                }
            }
        }.start();
    }

    /**
     * Returns false only when the file exists and the bytes after its 12-byte header number
     * exactly eight times the frame count in that header; any read error returns true. Example: a
     * count of 1000 needs 8000 following bytes.
     */
    public static boolean needsRebuild(File file)
    {
        if (file == null) return true;
        try
        {
            if (!file.exists())
            {
                // no file means we need to build
                return true;
            }
            FileInputStream fileInputStream = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            if (fileInputStream.read(buffer, 0, 12) != 12)
            {
                fileInputStream.close();
                return true;
            }
            ByteBuffer wrapped = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
            long newSamples = wrapped.getLong();
            long available = fileInputStream.available();
            fileInputStream.close();
            return available != newSamples * 8;
        } catch (Exception ignored)
        {

        }
        return true;
    }

    /**
     * Formats seconds as minutes:seconds.tenths, truncating rather than rounding and with no limit
     * on minutes: 125.37 gives 02:05.3 and 3725 gives 62:05.0.
     */
    public static String formatTime(double t)
    {
        int tt = ((int) (((int) t) % 60));
        int mm = (int) (t / 60);
        int dec = (int) ((t - ((int) t)) * 10);
        return String.format(Locale.US, "%02d:%02d.%01d", mm, tt, dec);
    }

    @Keep
    public void TempoFoundCallback(float bpm, float offset)
    {
        this.bpm = bpm;
        this.beatOffset = offset;
        saveMetadata();
        if (uiHost != null)
            ((MainActivity) uiHost).onTempoChanged(Track.this);
    }

    /**
     * The native handle serves as this callback's handle.
     */
    @Override
    public long getHandle()
    {
        return handle;
    }

    /**
     * Length in seconds of the frames appended so far, so the value grows while loading; returns
     * -1 after release or when the header could not be read.
     */
    public double getDuration()
    {
        if (handle == 0) return -1;
        return getNumSamples(handle) / (double) sampleRate;
    }

    public double getPlaytime()
    {
        return nativeGetPlaytime(handle);
    }

    /**
     * When snapping is on and a tempo is known, rounds the playhead to the nearest point on the
     * beat grid beatOffset + k * 60/bpm. Example: bpm 120, offset 0.1 and playtime 1.32 give 1.22
     * / 0.5 = 2.44, which rounds to 2, so the result is 1.1.
     */
    public double getSnappedPlaytime()
    {
        double playtime = getPlaytime();
        if (!snapToBeat) return playtime;
        if (bpm == 0) return playtime;
        double beatDuration = 60f / bpm;
        return beatOffset + (Math.round((playtime - beatOffset) / beatDuration) * beatDuration);
    }

    public float getTargetSpeed()
    {
        return nativeGetTargetSpeed(handle);
    }

    public boolean isControllerLinked()
    {
        return nativeIsControllerLinked(handle);
    }

    /**
     * Reads the playhead before linking and writes it back afterwards, so the track keeps its
     * position across the switch. On unlink, a target speed of at least 0.001 in magnitude becomes
     * the pitch; otherwise the target pitch is reset to zero.
     */
    public void linkControl(VinylControl vinyl)
    {
        vinylControl = vinyl;
        double pos = getPlaytime();
        nativeLinkControl(handle, vinyl == null ? 0 : vinyl.handle);
        nativeSetPlaytime(handle, pos);
        if (vinyl == null)
        {
            if (Math.abs(getTargetSpeed()) >= 0.001)
                setPitch(getTargetSpeed(), false);
            else resetPitch();
        }
    }

    public void applyPitch()
    {
        nativeSetTargetPitch(handle, pitch);
    }

    /**
     * Frees the native track under lock. The filter is detached first because setFilter(Filter)
     * reads handle, which must still be nonzero. The handle is then zeroed so loader threads stop,
     * and only after that is the old pointer released. A second call makes no native call because
     * it sees zero.
     */
    public void release()
    {
        synchronized (lock)
        {
            long oldHandle = handle;
            if (oldHandle != 0)
            {
                setFilter(null);
            }
            handle = 0;
            meterDirty = false;
            uiHost = null;
            if (oldHandle != 0)
                ReleaseTrack(oldHandle);
        }
    }

    /**
     * Sets the end qloopBars beat lengths after the start. Example: bpm 120 and qloopBars 4 give 4
     * * 0.5 = 2 past qloopStart. With bpm zero, 60f / bpm is infinite; toggleQloop returns early
     * in that case.
     */
    public final void updateQloopEnd()
    {
        qloopEnd = qloopStart + (qloopBars * (double) (60f / bpm));
    }

    /**
     * Turns off whichever loop is active before seeking. The manual loop stays off afterwards,
     * while the qloop is re-enabled 1 ms later on the main thread, where toggleQloop starts it at
     * the snapped new playhead.
     */
    public void setPlaytime(double playtime)
    {
        boolean doQloop = qloopEnabled, doLoop = loopEnabled;
        if (doQloop)
            toggleQloop();
        else if (doLoop) setLoopEnabled(false);
        nativeSetPlaytime(handle, playtime);
        if (doQloop) new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                toggleQloop();
            }
        }, 1);
    }

    public void setFilter(Filter filter)
    {
        setFilter(handle, filter == null ? 0 : filter.handle);
    }

    /**
     * Refuses to enable unless loopStart < loopEnd; two unset bounds are both infinite and compare
     * equal, so enabling fails. It saves metadata and notifies the UI on every call, but updates
     * native only while a handle exists.
     */
    public void setLoopEnabled(boolean enabled)
    {
        if (loopStart >= loopEnd) enabled = false;
        loopEnabled = enabled;
        Log.d("Track", "Set loop" + (enabled ? "enabled" : "disabled"));
        saveMetadata();
        if (handle != 0)
        {
            nativeSetLoop(handle, loopStart, loopEnd);
            nativeSetLoopEnabled(handle, loopEnabled);
        }
        if (uiHost != null)
            ((MainActivity) uiHost).onLoopChanged(Track.this);
    }

    /**
     * Storing an end re-checks the loop. An enabled loop is turned off if either bound is unset or
     * start is not below end. A disabled loop is turned on once both bounds are set, though
     * setLoopEnabled still refuses when start >= end. Example: setting start 10 and then end 12
     * enables a loop from 10 to 12.
     */
    public void setLoopEnd(double loopEnd)
    {
        this.loopEnd = loopEnd;
        Log.d("Track", "Set loop end to " + loopEnd);
        saveMetadata();
        if (loopEnabled)
        {
            if (loopStart == Double.POSITIVE_INFINITY)
                setLoopEnabled(false);
            if (this.loopEnd == Double.POSITIVE_INFINITY)
                setLoopEnabled(false);
            if (loopStart >= this.loopEnd)
                setLoopEnabled(false);
            if (loopEnabled)
                nativeSetLoop(handle, loopStart, this.loopEnd);
        } else
        {
            if (!(loopStart == Double.POSITIVE_INFINITY) && !(this.loopEnd == Double.POSITIVE_INFINITY))
            {
                setLoopEnabled(true);
            }
        }
        if (uiHost != null)
            ((MainActivity) uiHost).onLoopChanged(Track.this);
    }

    /**
     * Unlike setLoopEnd, this never turns a disabled loop on; it only turns an enabled loop off
     * when the bounds become invalid.
     */
    public void setLoopStart(double loopStart)
    {
        this.loopStart = loopStart;
        Log.d("Track", "Set loop start to " + loopStart);
        saveMetadata();
        if (loopEnabled)
        {
            if (this.loopStart == Double.POSITIVE_INFINITY)
                setLoopEnabled(false);
            if (loopEnd == Double.POSITIVE_INFINITY)
                setLoopEnabled(false);
            if (this.loopStart >= loopEnd)
                setLoopEnabled(false);
        }
        if (loopEnabled)
            nativeSetLoop(handle, this.loopStart, loopEnd);
        if (uiHost != null)
            ((MainActivity) uiHost).onLoopChanged(Track.this);
    }

    /**
     * With a known tempo, the stored pitch is rounded so that pitch * bpm lands on a multiple of
     * 0.5. Example: bpm 128 and pitch 1.013 give 259.328, rounded to 259 and halved to 129.5, so
     * the stored pitch is 1.01171875. The native target changes only when a controller is linked
     * or a target speed is already set.
     */
    public void setPitch(float pitch, boolean left)
    {
        if (bpm == 0)
            this.pitch = pitch;
        else
            this.pitch = (Math.round(pitch * bpm * 2f) / 2f) / bpm;
        if (isControllerLinked() || getTargetSpeed() != 0)
            nativeSetTargetPitch(handle, pitch);
        if (uiHost != null)
            ((MainActivity) uiHost).runOnUiThread(new TrackScaleTask(((MainActivity) uiHost), Track.this, left));
        if (bpm != 0 && uiHost != null)
            ((MainActivity) uiHost).onTempoChanged(Track.this);
    }

    /**
     * Recomputes the qloop end and pushes it to native only while the qloop is active; otherwise
     * the new count takes effect at the next toggleQloop.
     */
    public void setQloopBars(int qloopBars)
    {
        this.qloopBars = qloopBars;
        if (qloopEnabled)
        {
            updateQloopEnd();
            nativeSetLoop(handle, qloopStart, qloopEnd);
        }
        saveMetadata();
        if (uiHost != null)
            ((MainActivity) uiHost).onLoopChanged(Track.this);
    }

    public void resetPitch()
    {
        nativeSetTargetPitch(handle, 0);
    }

    /**
     * Does nothing without a tempo or with zero bars. Turning on snaps the start to the playhead,
     * derives the end, replaces the native loop bounds with the qloop's and clears loopEnabled in
     * Java only. Turning off keeps the native bounds and only disables looping.
     */
    public void toggleQloop()
    {
        if (bpm == 0 || qloopBars == 0) return;
        if (qloopEnabled)
        {
            qloopEnabled = false;
        } else
        {
            qloopStart = getSnappedPlaytime();
            updateQloopEnd();
            qloopEnabled = true;
            loopEnabled = false;
            nativeSetLoop(handle, qloopStart, qloopEnd);
        }
        saveMetadata();
        nativeSetLoopEnabled(handle, qloopEnabled);
        if (uiHost != null)
            ((MainActivity) uiHost).onLoopChanged(Track.this);
    }

    /**
     * Runs under both this object's monitor and lock. It first refreshes the vinyl pitch; then,
     * only if a loader marked the meters dirty and the track is not released, it copies the three
     * native meter buffers into the bitmaps.
     */
    public synchronized void updateMeters()
    {
        synchronized (lock)
        {
            if (vinylControl != null)
            {
                double newControl;
                if (vinylControl.handle == 0)
                    newControl = vinylControl.pitch;
                else
                {
                    double[] result = VinylControl.nativeGetStatus(vinylControl.handle);
                    // Only a status whose first element is zero updates the pitch; otherwise the
                    // previous pitch is kept.
                    if (result[0] == 0)
                    {
                        vinylControl.pitch = result[3] / 33.333333333333336;
                        // Truncates to three decimals: 1.23456 becomes 1234 / 1000 = 1.234.
                        vinylControl.pitch = (int) (vinylControl.pitch * 1000) / 1000f;
                    }
                    newControl = vinylControl.pitch;
                }
                if (newControl != controlPosition)
                {
                    controlPosition = newControl;
                    ((MainActivity) uiHost).onTempoChanged(Track.this);
                }
            }
            if (!meterDirty) return;
            if (handle == 0) return;
            meterDirty = false;
            for (int m = 0; m < 3; m++)
            {
                meterBitmaps[m].copyPixelsFromBuffer(nativeGetAllMeterBytes(handle, m));
                smallMeterBitmaps[m].copyPixelsFromBuffer(nativeGetSmallerMeterBytes(handle, m));
            }
        }
    }

    /**
     * Rewrites the whole .trackData file with the keys the file constructor reads, plus length.
     * Unset loop bounds are left out because org.json rejects infinite numbers, and the reader
     * then keeps its infinite defaults. Errors are printed and otherwise ignored.
     */
    public final void saveMetadata()
    {
        if (metadataFile == null) return;
        Log.d("Track", "Write Metadata to " + metadataFile.getPath());
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "com.calnedex.fresher.track_meta_data");
            jsonObject.put("version", 1);
            jsonObject.put("title", metadataTitle);
            jsonObject.put("artist", artist);
            jsonObject.put("length", nativeGetTrackLength(handle));
            if (coverArt != null)
                jsonObject.put("cover", android.util.Base64.encodeToString(coverArt, android.util.Base64.NO_WRAP));
            jsonObject.put("bpm", bpm);
            jsonObject.put("offset", beatOffset);
            JSONObject loopJSON = new JSONObject();
            loopJSON.put("enabled", loopEnabled);
            if (loopStart != Double.POSITIVE_INFINITY) loopJSON.put("start", loopStart);
            if (loopEnd != Double.POSITIVE_INFINITY) loopJSON.put("end", loopEnd);
            jsonObject.put("loop", loopJSON);
            JSONObject qloopJSON = new JSONObject();
            qloopJSON.put("enabled", qloopEnabled);
            qloopJSON.put("start", qloopStart);
            qloopJSON.put("bar", qloopBars);
            jsonObject.put("qloop", qloopJSON);
            jsonObject.put("snap", snapToBeat);
            JSONArray cuesArray = new JSONArray();
            for (Cue cue : cues)
            {
                JSONObject cueJson = new JSONObject();
                cueJson.put("active", cue.active);
                cueJson.put("at", cue.position);
                cuesArray.put(cueJson);
            }
            jsonObject.put("cues", cuesArray);
            try (FileOutputStream fileOutputStream = new FileOutputStream(metadataFile))
            {
                fileOutputStream.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Decodes a content Uri. sourceFile may be null, in which case no metadata file is used and no
     * export happens. Metadata and decoding run on separate threads, so artist, title and cover
     * may arrive before or after loading finishes.
     */
    public Track(final Context context, final Uri uri, File sourceFile, TrackListener listener) throws IOException
    {
        this.listener = listener;
        this.sourceFile = sourceFile;
        if (sourceFile != null)
        {
            metadataFile = new File(sourceFile.getPath() + ".trackData");
            String filePath = sourceFile.getPath();
            // Creates the parent directory now so the later export and metadata write can create
            // their files.
            filePath = filePath.substring(0, filePath.lastIndexOf('/'));
            File parent = new File(filePath);
            parent.mkdirs();
            title = sourceFile.getName();
        }
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(context, uri);
                    artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    metadataTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    coverArt = retriever.getEmbeddedPicture();
                    if (coverArt != null)
                    {
                        BitmapFactory.decodeByteArray(coverArt, 0, coverArt.length);
                    }
                    retriever.release();
                    if (metadataTitle != null)
                    {
                        // An empty embedded title keeps the file name.
                        if (!metadataTitle.isEmpty()) title = metadataTitle;
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }.start();
        final MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(context, uri, null);
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; ++i)
        {
            MediaFormat format = extractor.getTrackFormat(i);
            final String mime = format.getString(MediaFormat.KEY_MIME);
            // Every audio track found is selected and set up, taking its sample rate, channel
            // count and duration from its format.
            if (mime.startsWith("audio/"))
            {
                extractor.selectTrack(i);
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int numChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                long duration = format.getLong(MediaFormat.KEY_DURATION);
                // Duration is in microseconds; 100 spare frames are added and at least one second
                // is reserved. Example: 44100 Hz and 180,000,000 µs give 7,938,000 + 100 =
                // 7,938,100 frames.
                sampleCount = (sampleRate * duration / 1000000) + 100;
                if (sampleCount < sampleRate)
                    sampleCount = sampleRate;
                long samplesPerColumn2 = sampleCount;
                while (samplesPerColumn2 > 16777216)
                {
                    samplesPerColumn2 /= 2;
                    samplesPerColumn *= 2;
                }

                meterBitmaps = new Bitmap[3];
                smallMeterBitmaps = new Bitmap[3];
                for (int d = 0; d < 3; d++)
                {
                    meterBitmaps[d] = Bitmap.createBitmap(128, (int) (sampleCount / samplesPerColumn), Bitmap.Config.ARGB_8888);
                    smallMeterBitmaps[d] = Bitmap.createBitmap(128, (int) (sampleCount / samplesPerColumn / 64), Bitmap.Config.ARGB_8888);
                }
                // Analysis is always requested for a decoded Uri.
                handle = nativeNewTrack(sampleCount, sampleRate, numChannels, samplesPerColumn, true);
                Log.d("Track", "native handle=" + handle);
                final MediaCodec codec = MediaCodec.createDecoderByType(mime);
                codec.configure(format, null, null, 0);
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        codec.start();
                        while (true)
                        {
                            // Waits up to one second (1,000,000 µs) for an input buffer; on
                            // timeout the index is negative and feeding is skipped.
                            int inputBufIndex = codec.dequeueInputBuffer(1000000);
                            if (cancelled) break;
                            if (inputBufIndex >= 0)
                            {
                                ByteBuffer dstBuf = codec.getInputBuffer(inputBufIndex);
                                int sampleSize = extractor.readSampleData(dstBuf, 0);
                                // A negative size means the extractor has no more data, so an
                                // empty buffer flagged as end of stream is queued.
                                if (sampleSize < 0)
                                {
                                    codec.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                } else
                                {
                                    extractor.advance();
                                    codec.queueInputBuffer(inputBufIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                                }
                            }
                            int outputBufIndex = codec.dequeueOutputBuffer(info, 1000000);
                            if (cancelled) break;
                            // Negative indices are timeouts or status codes rather than data, so
                            // the loop polls again.
                            if (outputBufIndex < 0)
                                continue;

                            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                            {
                                endOfStream = true;
                                break;
                            }
                            ByteBuffer outBuf = codec.getOutputBuffer(outputBufIndex);
                            // Copies the decoded bytes into a Java array because appendSamples
                            // takes a byte[].
                            final byte[] chunk = new byte[info.size];
                            outBuf.get(chunk);
                            synchronized (lock)
                            {
                                // A released handle or a cancel stops decoding; the output buffer
                                // is returned to the codec before leaving.
                                if (handle == 0 || cancelled)
                                {
                                    Log.e("Track", "Handle is invalid!");
                                    codec.releaseOutputBuffer(outputBufIndex, false);
                                    break;
                                }
                                appendSamples(handle, chunk);
                                meterDirty = true;
                                codec.releaseOutputBuffer(outputBufIndex, false);
                                if (Track.this.listener != null)
                                    Track.this.listener.onProgress(Track.this, getNumSamples(handle) / (float) sampleCount);
                            }
                        }
                        // Reached on end of stream, cancel or release; the codec and extractor are
                        // freed in each of these cases.
                        codec.stop();
                        codec.release();
                        extractor.release();
                        decoding = false;
                        // Only a complete decode ends native input, reports onFinished and starts
                        // the export; a cancelled or stopped decode does none of these.
                        if (endOfStream)
                        {
                            synchronized (lock)
                            {
                                if (handle != 0)
                                    nativeEndInput(handle);
                            }
                            if (listener != null) listener.onFinished(Track.this);
                            if (sourceFile != null)
                                new Thread()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // held so release() cannot free the handle mid-export
                                        synchronized (lock)
                                        {
                                            if (handle == 0)
                                                return;
                                            // Writes the decoded track to sourceFile's path and
                                            // then the matching .trackData, both inside lock.
                                            nativeExportToFile(handle, sourceFile.getPath());
                                            saveMetadata();
                                        }
                                    }
                                }.start();
                        }
                    }
                }.start();
            }
        }
    }

}
