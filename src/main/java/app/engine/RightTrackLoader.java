/*
 * Thread that loads the right track. It decodes from the uri when Track.needsRebuild reports true
 * for the file and otherwise opens the file directly. Either way it stores the track on the engine
 * and attaches it through MainEngine.attachRightTrack. An IOException is logged and passed to the
 * host's onRightTrackLoadFailed when a host is set.
 */
package app.engine;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.calnedex.fresher.MainActivity;
import com.calnedex.fresher.Track;

import java.io.File;
import java.io.IOException;

public class RightTrackLoader extends Thread {

    public final MainEngine owner;
    public final Uri uri;
    public final File file;
    public final Context context;

    public RightTrackLoader(MainEngine owner, Uri uri, File file, Context context) {
        this.owner = owner;
        this.uri = uri;
        this.file = file;
        this.context = context;
    }

    @Override
    public void run() {
        // With neither a uri nor a file there is nothing to load, so the thread ends at once.
        if (uri == null && file == null) return;
        try {
            if (Track.needsRebuild(file)) {
                Log.d("DVS Engine", "Load right track by decoding");
                // Decoding needs a uri; without one the thread ends with no track assigned and no
                // failure reported.
                if (uri == null) return;
                owner.rightTrack = new Track(
                        context, uri, file, owner.rightTrackListener);
            } else {
                owner.rightTrack = new Track(file, owner.rightTrackListener);
            }
            MainEngine.attachRightTrack(owner);
        } catch (IOException e) {
            Log.d("DVS Engine","Invalid opening right track");
            MainEngine.UiHost host = owner.uiHost;
            if (host != null) ((MainActivity) host).onRightTrackLoadFailed();
        }
    }
}
