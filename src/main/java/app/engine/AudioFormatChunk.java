/*
 * Block chunk that, when constructed, logs its data array as formatted by Arrays.toString under a
 * debug tag.
 */
package app.engine;

import android.util.Log;

import app.util.Strings;

import java.util.Arrays;

public class AudioFormatChunk extends BlockChunk {
    public AudioFormatChunk(final byte[] bytes, int offset) {
        super(bytes, offset);
        Log.d("USBAudioFormatIF", Strings.newBuilder("AudioFormat raw=").append(Arrays.toString(data)).toString());
    }
}
