/*
 * Thread that loads the left track from a file only when Track.needsRebuild reports false for it.
 * It then stores the track on the engine and attaches it through MainEngine.attachLeftTrack. An
 * IOException is logged and passed to onTrackLoadFailed on the UI host, cast to MainActivity, when
 * a host is set.
 */
package app.engine;

import android.util.Log;

import com.calnedex.fresher.MainActivity;
import com.calnedex.fresher.Track;

import java.io.File;
import java.io.IOException;

public class LeftCacheLoader extends Thread {

    public final MainEngine owner;
    public final File file;

    public LeftCacheLoader(MainEngine owner, File file) {
        this.owner = owner;
        this.file = file;
    }

    @Override
    public void run() {
        try {
            if (Track.needsRebuild(file)) return;
            Log.d("DVS Engine", "Load left track from cache");
            owner.leftTrack = new Track(file, owner.leftTrackListener);
            MainEngine.attachLeftTrack(owner);
        } catch (IOException e) {
            Log.d("DVS Engine","Invalid opening left track");
            MainEngine.UiHost host = owner.uiHost;
            if (host != null) ((MainActivity) host).onTrackLoadFailed();
        }
    }
}
