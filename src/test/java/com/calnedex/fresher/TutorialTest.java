/*
 * Runs the tutorial and then the track chooser. The first TutorialActivity copies the bundled
 * track into files/tracks and sets Audio_Extracted. It pages through two images with one button
 * that reads Next, then OK, and records the don't-show choice. A second run, with the flag set,
 * copies nothing, and the chooser shows the tracks folder as the built-in one.
 */
package com.calnedex.fresher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    @Test
    public void pagesThroughCopiesTheBundledTrackOnceAndListsItAsBuiltIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        File track = new File(app.getFilesDir(), "tracks/fresher_beat.mp3");
        // More than 1000 bytes, so the track was really copied and the file is not empty.
        assertTrue(track.length() > 1000);
        assertTrue(prefs.getBoolean("Audio_Extracted", false));

        ViewPager2 pager = tutorial.findViewById(R.id.tutorialViewPager);
        Button ok = tutorial.findViewById(R.id.okButton);
        RecyclerView.Adapter adapter = pager.getAdapter();
        assertEquals(2, adapter.getItemCount());
        // Binds both positions to one holder and samples pixel (10, 10) to tell the two page
        // images apart.
        RecyclerView.ViewHolder page = adapter.onCreateViewHolder((RecyclerView) pager.getChildAt(0), 0);
        adapter.onBindViewHolder(page, 0);
        assertEquals(Color.rgb(0x7D, 0x77, 0x4D),
                ((BitmapDrawable) ((ImageView) page.itemView).getDrawable()).getBitmap().getPixel(10, 10));
        adapter.onBindViewHolder(page, 1);
        assertEquals(Color.rgb(0x39, 0x50, 0x5B),
                ((BitmapDrawable) ((ImageView) page.itemView).getDrawable()).getBitmap().getPixel(10, 10));

        // Lets posted page work run before the button text is read.
        DeckFixture.idle(50);
        assertEquals("Next", ok.getText().toString());
        ok.performClick();
        DeckFixture.idle(50);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(app.getString(android.R.string.ok), ok.getText().toString());
        ((CheckBox) tutorial.findViewById(R.id.tutorialCheckBox)).performClick();
        // Ticking the box writes show_tutorial as false at once, before OK is pressed.
        assertFalse(prefs.getBoolean("show_tutorial", true));
        ok.performClick();
        assertTrue(tutorial.isFinishing());

        // a later run copies nothing
        track.delete();
        // The copy is deleted while Audio_Extracted stays true, and this second launch must not
        // put it back.
        Robolectric.buildActivity(TutorialActivity.class).setup();
        assertFalse(track.exists());

        track.getParentFile().mkdirs();
        // Same path as track: the folder gets an empty file to list.
        new File(app.getFilesDir(), "tracks/fresher_beat.mp3").createNewFile();
        // With storage granted and chooser_folder set to the tracks folder, the chooser must label
        // that folder as built-in and list the track as its last entry.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        prefs.edit().putString("chooser_folder", track.getParent()).commit();
        ChooseTrackActivity chooser = Robolectric.buildActivity(ChooseTrackActivity.class).setup().get();
        assertEquals("(Fresher Built-in)", chooser.pathText.getText().toString());
        ChooseTrackActivity.FileAdapter files = (ChooseTrackActivity.FileAdapter) chooser.fileList.getAdapter();
        assertEquals("fresher_beat.mp3", files.entries[files.entries.length - 1].getName());
    }
}
