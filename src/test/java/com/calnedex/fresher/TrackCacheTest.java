/*
 * Tests Track's cache file handling without an activity. needsRebuild compares the frame count in
 * a file's header with the frames the file holds. A complete file decodes into meter buffers at
 * least as big as Track's bitmaps. A file too short for its header yields an empty Track.
 */
package com.calnedex.fresher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A cache file whose header says frames, holding framesWritten frames of a quiet tone. */
    File cache(String name, long frames, long framesWritten) throws IOException {
        File file = folder.newFile(name);
        // The layout is an 8-byte frame count and a 4-byte sample rate, then two floats (8 bytes)
        // per frame. So cache("short", 1000, 999) gives 12 + 999 * 8 = 8004 bytes while its header
        // still claims 1000 frames.
        ByteBuffer bytes = ByteBuffer.allocate((int) (12 + framesWritten * 8)).order(ByteOrder.LITTLE_ENDIAN);
        bytes.putLong(frames).putInt(44100);
        for (long i = 0; i < framesWritten; i++) {
            float sample = (float) Math.sin(i * 0.06) * 0.3f;
            bytes.putFloat(sample).putFloat(sample);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes.array());
        }
        return file;
    }

    @Test
    public void needsRebuildUnlessTheCacheHoldsEveryFrameItsHeaderCounts() throws IOException {
        assertFalse(Track.needsRebuild(cache("complete", 1000, 1000)));
        assertTrue(Track.needsRebuild(cache("short", 1000, 999)));
        // A file that does not exist also counts as needing a rebuild.
        assertTrue(Track.needsRebuild(new File(folder.getRoot(), "missing")));
    }

    @Test
    public void meterBuffersHoldAtLeastTheBitmapsTrackMakes() throws Exception {
        // That is 128 * 64 * 2 + 50 = 16434 frames. Track decodes on another thread, so the loop
        // spins until its decoding flag drops before the native buffers are read.
        Track track = new Track(cache("meters", 128 * 64 * 2 + 50, 128 * 64 * 2 + 50), null);
        while (track.decoding) Thread.sleep(5);
        for (int band = 0; band < 3; band++) {
            assertTrue(Track.nativeGetAllMeterBytes(track.handle, band).capacity() >= track.meterBitmaps[band].getByteCount());
            assertTrue(Track.nativeGetSmallerMeterBytes(track.handle, band).capacity() >= track.smallMeterBitmaps[band].getByteCount());
        }
        // updateMeters runs with the dirty flag set, and release frees the track's handle at the
        // end.
        track.meterDirty = true;
        track.updateMeters();
        track.release();
    }

    @Test
    public void aHeaderItCannotReadLeavesTheTrackEmpty() throws IOException {
        File broken = folder.newFile("broken");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            // Eight bytes are fewer than the 12-byte header, so the frame count and the rate
            // cannot both be read.
            out.write(new byte[8]);
        }
        Track track = new Track(broken, null);
        assertEquals(0, track.handle);
        assertNull(track.meterBitmaps);
        assertEquals(-1, track.getDuration(), 0);
        assertTrue(Track.needsRebuild(broken));
    }
}
