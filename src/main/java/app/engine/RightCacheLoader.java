/*
 * Thread that loads the right track from a file only when Track.needsRebuild reports false for it.
 * It then stores the track on the engine and attaches it through MainEngine.attachRightTrack. An
 * IOException is logged and passed to onTrackLoadFailed on the UI host, cast to MainActivity, when
 * a host is set.
 */
package app.engine;

import android.util.Log;

import com.calnedex.fresher.MainActivity;
import com.calnedex.fresher.Track;

import java.io.File;
import java.io.IOException;

public class RightCacheLoader extends Thread {

    public final MainEngine owner;
    public final File file;

    public RightCacheLoader(MainEngine owner, File file) {
        this.owner = owner;
        this.file = file;
    }

    @Override
    public void run() {
        try {
            if (Track.needsRebuild(file)) return;
            Log.d("DVS Engine", "Load right track from cache");
            owner.rightTrack = new Track(file, owner.rightTrackListener);
            MainEngine.attachRightTrack(owner);
        } catch (IOException e) {
            Log.d("DVS Engine","Invalid opening right track");
            MainEngine.UiHost host = owner.uiHost;
            if (host != null) ((MainActivity) host).onTrackLoadFailed();
        }
    }
}
