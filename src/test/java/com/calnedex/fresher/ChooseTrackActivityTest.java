/*
 * Checks the track chooser end to end: with a saved start folder it asks for storage permission,
 * fills its list only once that is granted, puts a back entry and folders before files, and
 * returns the tapped file as its result.
 */
package com.calnedex.fresher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ChooseTrackActivityTest {
    @Test
    public void listsBackAndFoldersBeforeFilesAndHandsBackThePickedFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(app.getFilesDir(), "tracks/set");
        new File(folder, "b-sub").mkdirs();
        File song = new File(folder, "a-song.mp3");
        song.createNewFile();
        // The chooser_folder preference makes the chooser open in this folder, which holds one
        // folder and one file.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("chooser_folder", folder.getPath()).commit();

        ActivityController<ChooseTrackActivity> controller = Robolectric.buildActivity(ChooseTrackActivity.class).setup();
        ChooseTrackActivity activity = controller.get();
        RecyclerView list = activity.fileList;
        // No adapter yet, since the list is filled only after the permission answer.
        assertNull(list.getAdapter());

        // the user allows the storage request that the list makes
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Answers the chooser's own request as granted, with two grant results.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // A measure and layout pass makes the list bind its rows, so
        // findViewHolderForAdapterPosition below finds the file's row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        ChooseTrackActivity.FileAdapter adapter = (ChooseTrackActivity.FileAdapter) list.getAdapter();
        assertEquals(3, adapter.getItemCount());
        assertEquals("(back)", adapter.entries[0].getName());
        // The folder b-sub comes before a-song.mp3 although it sorts after it by name.
        assertEquals("b-sub", adapter.entries[1].getName());
        assertEquals("a-song.mp3", adapter.entries[2].getName());

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Tapping the file row sets result code -98 and the file's URI as the result data.
        assertEquals(-98, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Uri.fromFile(song), result.getData());
    }
}
