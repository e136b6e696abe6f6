/*
 * Shows a swipeable tutorial of two images. A button advances one page or, on the last page,
 * closes the screen, and a checkbox is stored inversely as the show_tutorial preference. On the
 * first run onCreate also copies every .mp3 asset into the app's files/tracks folder on the main
 * thread, then sets Audio_Extracted. audioReady tells the page callback whether the last page may
 * offer OK or must show a disabled waiting button.
 */
package com.calnedex.fresher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TutorialActivity extends AppCompatActivity {

    /**
     * Page order follows this array. The adapter's item count and its binding both read it
     * directly.
     */
    public int[] tutorialImages = {R.drawable.tutorial_02, R.drawable.tutorial_01};
    public SharedPreferences prefs;
    public Button okButton;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        ViewPager2 viewPager = findViewById(R.id.tutorialViewPager);
        TutorialPagerAdapter adapter = new TutorialPagerAdapter();
        viewPager.setAdapter(adapter);

        ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Called repeatedly while swiping. position is the first visible page, so OK
                // appears only once the last page is current.
                if(position >= tutorialImages.length - 1)  {
                    if (audioReady) {
                        okButton.setText(android.R.string.ok);
                    } else {
                        okButton.setText("A moment...");
                        okButton.setEnabled(false);
                    }

                } else {
                    okButton.setText("Next");
                }
            }
        };
        viewPager.registerOnPageChangeCallback(pageChangeCallback);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        CheckBox checkBox = findViewById(R.id.tutorialCheckBox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A checked box means "do not show again", hence the inversion.
                prefs.edit().putBoolean("show_tutorial", !isChecked).apply();
            }
        });
        // This runs after the listener is attached, so a change here writes the same value back to
        // the preferences.
        checkBox.setChecked(!prefs.getBoolean("show_tutorial", true));

        okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page the button finishes the activity; on any other page it moves
                // one page on.
                if (viewPager.getCurrentItem() == tutorialImages.length - 1) {
                    finish();
                } else {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            }
        });
        // Extraction runs once. The flag is written only after every .mp3 has been copied, so a
        // failure leaves it unset and the copy is retried on the next launch.
        if (!prefs.getBoolean("Audio_Extracted", false)) {
            String parenDirFiles = getApplicationContext().getFilesDir().toString() + "/tracks/";
            try {

                File folder = new File(parenDirFiles);
                folder.mkdirs();
                // list("") returns the names at the asset root; entries that do not end in .mp3
                // are skipped.
                for (String filename : getResources().getAssets().list("")) {
                    OutputStream out = null;
                    if (!filename.endsWith(".mp3"))
                        continue;
                    File outFile = new File(parenDirFiles + filename);
                    // If a file of the same name already exists, the output stream truncates it
                    // and it is rewritten.
                    outFile.createNewFile();
                    out = new FileOutputStream(outFile);
                    InputStream in = getResources().getAssets().open(filename);
                    byte[] buffer = new byte[1024*16];
                    int read;
                    try {
                        while ((read = in.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        out.close();
                        outFile.delete();
                        throw e;
                    } finally {
                        in.close();
                        out.close();
                    }
                }
                prefs.edit().putBoolean("Audio_Extracted", true).apply();

            } catch (IOException e) {
                e.printStackTrace();
            }
            // audioReady is set whether or not the copy succeeded.
            audioReady = true;
            // Restores the button if the page callback has already put it in the waiting state.
            if (okButton.getText().toString().equalsIgnoreCase("A moment...")) {
                okButton.setText(android.R.string.ok);
                okButton.setEnabled(true);
            }
        } else {
            audioReady = true;
        }

    }
    public boolean audioReady = false;
    /**
     * getItemCount is overridden to return the image count, so the pages do not depend on a
     * submitted list.
     */
    public class TutorialPagerAdapter extends ListAdapter {

        public TutorialPagerAdapter() {
            super(new PageItemCallback());
        }

        public class PageViewHolder extends RecyclerView.ViewHolder {

            public PageViewHolder(View itemView) {
                super(itemView);
            }
        }

        @Override
        public int getItemCount() {
            return tutorialImages.length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each page is a bare full-size ImageView; its image is set in onBindViewHolder.
            ImageView imageView = new ImageView(parent.getContext());
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            imageView.setLayoutParams(layoutParams);

            return new PageViewHolder(imageView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ImageView imageView = (ImageView) ((PageViewHolder) holder).itemView;
            imageView.setImageResource(tutorialImages[position]);
        }
    }

    /**
     * Items count as equal when their Integer values match.
     */
    public static class PageItemCallback extends DiffUtil.ItemCallback<Integer> {
        public PageItemCallback() {}

        @Override
        public boolean areItemsTheSame(Integer oldItem, Integer newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areContentsTheSame(Integer oldItem, Integer newItem) {
            return oldItem.equals(newItem);
        }
    }
}
