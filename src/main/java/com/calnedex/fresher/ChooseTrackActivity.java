/*
 * Lets the user pick a track from one of two lists: cached tracks or a file browser over the
 * storage roots. The cached list holds files in the cache folder that have a ".trackData" sidecar
 * and need no rebuild, newest sidecar first. Choosing a cached track returns result -99 with its
 * file URI, and choosing a browsed file returns -98. refreshList picks the adapter from useCache
 * and runs from the mode buttons, onResume, search edits, folder clicks and a storage permission
 * grant. The browser's folder is saved under "chooser_folder" and restored in onCreate when its
 * path contains a known root.
 */
package com.calnedex.fresher;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import app.engine.ErrorDialog;
import app.engine.VisibleFileFilter;
import app.util.Strings;

public class ChooseTrackActivity extends AppCompatActivity {

    public EditText searchBar;
    public TextWatcher searchWatcher;
    public CacheAdapter cacheAdapter;
    public Button cachedButton;
    public Button browserButton;
    public TextView pathText;
    public RecyclerView fileList;

    /**
     * True shows cached tracks and false shows the file browser; refreshList reads it to choose
     * the adapter.
     */
    public boolean useCache;

    public SharedPreferences prefs;
    /**
     * Folder the browser lists, saved under "chooser_folder" on each browser refresh.
     */
    public File currentDir;

    /**
     * Maps each root path to its display label; the path text and the browser's root listing both
     * use it.
     */
    public HashMap<String, String> storageRoots = new HashMap<>();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 1 passes the child activity's result straight on to this screen's
            // caller, then closes.
            case 1:setResult(resultCode, data);
            finish();
            break;

            // Request code 2 is the storage permission path; it rebuilds the list.
            case 2:refreshList();
            break;
            default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // the storage request (code 2) is answered here; once allowed, the list refreshes
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Refreshes through the request-code-2 branch of onActivityResult.
            onActivityResult(requestCode, RESULT_OK, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        storageRoots.clear();
        storageRoots.put(getApplicationContext().getFilesDir().toString() + "/tracks", "Fresher Built-in");

        File[] dirs = getExternalFilesDirs(Environment.DIRECTORY_DCIM);
        for (File dir : dirs) {
            // getExternalFilesDirs can hold null for a volume that is not available.
            if (dir == null) continue;
            Log.d("ChooseTrack", Strings.newBuilder("got ").append (dir.toString()).toString());
            // Strips the app-specific suffix back to the volume root:
            // "/storage/emulated/0/Android/data/com.calnedex.fresher/files/DCIM" becomes
            // "/storage/emulated/0", labelled "Storage 0".
            String root = dir.toString().replace("/Android/data/com.calnedex.fresher/files/DCIM", "");
            File rootDir = new File(root);
            storageRoots.put(root, Strings.newBuilder("Storage ").append(rootDir.getName()).toString());
        }

        setContentView(R.layout.activity_choose_track);

        fileList = (RecyclerView) findViewById(R.id.fileList);
        cachedButton = (Button) findViewById(R.id.cachedBtn);
        browserButton = (Button) findViewById(R.id.browserBtn);
        pathText = (TextView) findViewById(R.id.pathText);
        searchBar = (EditText) findViewById(R.id.searchBar);

        fileList.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        cachedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useCache = true;
                refreshList();
            }
        });
        
        browserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useCache = false;
                refreshList();
            }
        });

        // refreshTracks scans this folder; tracks stays null until the first scan in onResume.
        cacheAdapter = new CacheAdapter(new File(getFilesDir() + "/cache/"));

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        currentDir = null;
        // A saved folder is reused only if its path contains one of the root paths; otherwise
        // browsing starts at the external storage directory.
        String chooserFolder = prefs.getString("chooser_folder", null);
        if (chooserFolder != null) {
            for (String root : storageRoots.keySet()) {
                if (chooserFolder.contains(root)) {
                    currentDir = new File(chooserFolder);
                    break;
                }
            }
        }

        if (currentDir == null) {
            currentDir = Environment.getExternalStorageDirectory();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rescans on every resume so new and deleted caches show, and opens in the cache view
        // whenever at least one cached track exists.
        cacheAdapter.refreshTracks();
        useCache = cacheAdapter.tracks.length != 0;

        refreshList();
        // With no cached tracks, the cached button is disabled.
        if (cacheAdapter.tracks.length == 0) {
            cachedButton.setEnabled(false);
        }

        // one listener at a time, however often the screen resumes
        searchBar.removeTextChangedListener(searchWatcher);
        searchBar.addTextChangedListener(searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                refreshList();
            }
        });
    }

    public void refreshList() {
        if (searchBar != null && searchBar.getText() != null && !searchBar.getText().toString().isEmpty()) {
            // a non-empty search leaves the list unchanged
        } else if (useCache) {
            fileList.setAdapter(cacheAdapter);
            pathText.setVisibility(View.GONE);

            browserButton.setBackgroundColor(Color.BLACK);
            browserButton.setTextColor(Color.WHITE);

            cachedButton.setBackgroundColor(Color.WHITE);
            cachedButton.setTextColor(Color.BLACK);
        } else {
            // Without storage permission the list is left unchanged; the grant comes back through
            // onRequestPermissionsResult with code 2, which leads to refreshList again.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                return;
            }
            cachedButton.setBackgroundColor(Color.BLACK);
            cachedButton.setTextColor(Color.WHITE);

            browserButton.setBackgroundColor(Color.WHITE);
            browserButton.setTextColor(Color.BLACK);

            // Each refresh builds a new FileAdapter, which rescans currentDir.
            fileList.setAdapter(new FileAdapter(currentDir));
            boolean handled = false;

            String storagePath = Environment.getExternalStorageDirectory().toString();
            String internalPath = getApplicationContext().getFilesDir().toString();

            // A storage root shows its label in brackets instead of its folder name.
            for (String root : storageRoots.keySet()) {
               if (currentDir.toString().equalsIgnoreCase(root)) {
                   pathText.setText(Strings.newBuilder("(").append(storageRoots.get(root)).append(")").toString());
                   handled = true;
               }
            }

            if (!handled) {
                // After a back click, currentDir is the ParentDirectoryFile itself, whose getName
                // is "(back)", so the real folder name is needed here.
                if (currentDir instanceof ParentDirectoryFile) {
                    pathText.setText(((ParentDirectoryFile) currentDir).getRealName());
                } else {
                    pathText.setText(currentDir.getName());
                }
            }
            pathText.setVisibility(View.VISIBLE);
            // Saved on each browser refresh, so the next onCreate restores this folder.
            prefs.edit().putString("chooser_folder", currentDir.toString()).apply();
        }
    }

    /**
     * Row for a cached track; track is set on each bind and read by both listeners.
     */
    public class TrackViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView titleView;
        public TextView filenameView;
        public TextView artistView;
        public TextView bpmView;
        public TextView lengthView;
        public ImageView coverView;
        public File track;

        public TrackViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            titleView = (TextView)rootView.findViewById(R.id.titleLabel);
            filenameView = (TextView)this.rootView.findViewById(R.id.filenameLabel);
            artistView = (TextView)this.rootView.findViewById(R.id.artistLabel);
            bpmView = (TextView)this.rootView.findViewById(R.id.bpmLabel);
            coverView = (ImageView)this.rootView.findViewById(R.id.coverImage);
            lengthView = (TextView)this.rootView.findViewById(R.id.lengthLabel);
            this.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent result = new Intent();
                    result.setData(Uri.fromFile(track));
                    // -99 tells the caller a cached track was chosen; the browser returns -98.
                    setResult(-99, result);
                    finish();
                }
            });
            this.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press opens a Delete/Cancel dialog, and Delete then opens a second
                    // confirm dialog before anything is removed.
                    ErrorDialog errorDialog = new ErrorDialog(ChooseTrackActivity.this, R.style.AlertDialogTheme);
                    errorDialog.positiveListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                            ErrorDialog confirmDialog = new ErrorDialog(ChooseTrackActivity.this, R.style.AlertDialogTheme);
                            confirmDialog.title = "Confirm delete?";
                            confirmDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface deleteDialog, int which) {
                                    try {
                                        // The ".trackData" sidecar is removed only if the track
                                        // file itself was deleted, and the cache list is rescanned
                                        // either way.
                                        if (track.delete()) {
                                            new File(track + ".trackData").delete();
                                        }
                                        cacheAdapter.refreshTracks();
                                    } catch (Exception err) {

                                    } finally {
                                        // Runs even if deletion throws, so the confirm dialog
                                        // always closes.
                                        deleteDialog.dismiss();
                                    }
                                }
                            });
                            confirmDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface deleteDialog, int which) {
                                    deleteDialog.dismiss();
                                }
                            });
                            confirmDialog.show();
                        }
                    };
                    errorDialog.positiveText = "Delete";
                    errorDialog.negativeListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    };
                    errorDialog.negativeText = "Cancel";
                    errorDialog.updateViews();
                    errorDialog.show();
                    return true;
                }
            });
        }
    }

    /**
     * Lists cached tracks under cacheDir; refreshTracks must fill tracks before the RecyclerView
     * asks for a count.
     */
    public class CacheAdapter extends RecyclerView.Adapter {
        public File cacheDir;
        public File[] tracks;

        public CacheAdapter(File cacheDir) {
            this.cacheDir = cacheDir;
        }

        public void refreshTracks() {
            if (cacheDir.exists()) {
                tracks = cacheDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        // Keeps a file only if its ".trackData" sidecar exists and
                        // Track.needsRebuild is false; the sidecars themselves drop out, since
                        // "x.trackData.trackData" does not exist.
                        File info = new File(file.getPath() + ".trackData");
                        return info.exists() && !Track.needsRebuild(file);
                    }
                });
            }
            // listFiles returns null on an I/O error, and tracks is null before the first scan;
            // both cases become an empty array.
            if (tracks == null) {
                tracks = new File[0];
            }
            // Newest sidecar first.
            Arrays.sort(tracks, new RecentFirstComparator());

            notifyDataSetChanged();
        }

        @Override
        public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackViewHolder(getLayoutInflater().inflate(R.layout.listitem_caches, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TrackViewHolder trackViewHolder = (TrackViewHolder)holder;
            File track = tracks[position];
            // Set here so the click listeners act on the track this row now shows.
            trackViewHolder.track = track;
            // a recycled row shows nothing of the track it held before
            trackViewHolder.filenameView.setText("");
            trackViewHolder.artistView.setText("");
            trackViewHolder.lengthView.setText("");
            trackViewHolder.coverView.setImageResource(R.drawable.ic_audiotrack_black_18dp);

            File info = new File(track + ".trackData");

            try {
                // A missing sidecar goes to the catch block like any other bad metadata.
                if (!info.exists()) throw new Exception();
                // Reads the whole sidecar, sized by available(), and parses it as UTF-8 JSON.
                FileInputStream infoFs = new FileInputStream(info);
                byte[] b = new byte[infoFs.available()];
                infoFs.read(b);
                infoFs.close();
                String infoStr = new String(b, StandardCharsets.UTF_8);
                JSONObject infoJson = new JSONObject(infoStr);
                String type = infoJson.getString("type");
                // The type string and version 1 must both match, or the row is marked invalid.
                if (!type.equalsIgnoreCase("com.calnedex.fresher.track_meta_data")) {
                    throw new Exception();
                }
                int version = infoJson.getInt("version");
                if (version != 1) {
                    throw new Exception();
                }
                double bpm = infoJson.getDouble("");
                trackViewHolder.bpmView.setText(String.format(Locale.US, "", bpm));

                if (infoJson.has("artist")) {
                    trackViewHolder.artistView.setText(infoJson.getString("artist"));
                } else {
                    trackViewHolder.artistView.setText("No Artist");
                }

                // With a title, the file name moves to the second line; without one, the file name
                // becomes the title and the second line stays blank.
                if (infoJson.has("title")) {
                    trackViewHolder.titleView.setText(infoJson.getString("title"));
                    trackViewHolder.filenameView.setText(track.getName());
                } else {
                    trackViewHolder.titleView.setText(track.getName());
                }

                if (infoJson.has("cover")) {
                    String coverJpg = infoJson.getString("cover");
                    // The cover is Base64-encoded image bytes decoded into a bitmap.
                    byte[] artImage = Base64.decode(coverJpg, Base64.DEFAULT);
                    trackViewHolder.coverView.setImageBitmap(BitmapFactory.decodeByteArray(artImage, 0, artImage.length));
                } else {
                    trackViewHolder.coverView.setImageResource(R.drawable.ic_audiotrack_black_18dp);
                }

                if (infoJson.has("length")) {
                    // Fractions of a second are dropped: 3725.6 becomes 3725 s and 62 min, which
                    // gives 1 h, 2 min and 5 s.
                    int seconds = (int) infoJson.getDouble("length");
                    int minutes = seconds / 60;
                    int hours = minutes / 60;
                    minutes = minutes % 60;
                    seconds = seconds % 60;
                    trackViewHolder.lengthView.setText(String.format(Locale.US, "", hours, minutes, seconds));
                }
            } catch (Exception err) {
                // Any failure lands here, including a key missing from the JSON; fields already
                // filled keep their values.
                trackViewHolder.titleView.setText("(Invalid metadata)");
            }
        }

        @Override
        public int getItemCount() {
            return tracks.length;
        }
    }

    /**
     * Browser row: a click enters a directory through currentDir and refreshList, or returns the
     * file with result code -98.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView titleView;
        public ImageView iconView;
        public File file;

        public FileViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            titleView = (TextView)rootView.findViewById(R.id.titleLabel);
            iconView = (ImageView)this.rootView.findViewById(R.id.iconImage);

            this.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // LabeledDirectory always reports a directory, so a root entry is always
                    // entered, never returned.
                    if (file.isDirectory()) {
                        currentDir = file;
                        refreshList();
                    } else {
                        Intent result = new Intent();
                        result.setData(Uri.fromFile(file));
                        setResult(-98, result);
                        finish();
                    }
                }
            });
        }
    }

    /**
     * entries is built once in the constructor, so refreshList makes a new adapter to show
     * changes.
     */
    public class FileAdapter extends RecyclerView.Adapter {
        public File directory;
        public File[] entries = new File[0];

        public final List<String> placeholders = Arrays.asList("", "", "", "", "", "", "", "", "");

        public FileAdapter(File directory) {
            this.directory = directory;
            List<File> filterData = new ArrayList<>();
            boolean needBack = true;

            // If directory matches a root, ignoring case, the other roots are listed as bracketed
            // entries and no back entry is added. For example, at "/storage/emulated/0" the
            // built-in folder appears as "(Fresher Built-in)".
            for (String root : storageRoots.keySet()) {
                if (!directory.toString().equalsIgnoreCase(root)) continue;

                // at the root - add dirs for accessible storage areas
                for (String root2 : storageRoots.keySet()) {
                    if (!directory.toString().equalsIgnoreCase(root2)) {
                        String label = Strings.appendTwo(Strings.newBuilder("("), storageRoots.get(root2), ")");
                        filterData.add(new LabeledDirectory(root2, label));
                    }
                }
                needBack = false;
                break;
            }

            if (needBack) {
                // not at root - add fake 'up' dir, but hide actual name
                filterData.add(new ParentDirectoryFile(directory.getParent()));
            }

            File[] realFiles = directory.listFiles(new VisibleFileFilter(this));
            // The listing is null when the folder cannot be read; the list then holds only the
            // entries added above.
            if (realFiles != null) {
                filterData.addAll(Arrays.asList(realFiles));
            }
            // Directories come first, then names in case-insensitive order; "(back)" and the
            // bracketed root labels start with '(', which sorts before letters and digits among
            // directories.
            Collections.sort(filterData, new DirsFirstComparator());
            // entries is a zero-length array here, so toArray allocates a new one of the list's
            // size.
            entries = filterData.toArray(entries);

        }

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FileViewHolder(getLayoutInflater().inflate(R.layout.listitem_files, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FileViewHolder fileViewHolder = (FileViewHolder)holder;
            File file = entries[position];
            fileViewHolder.file = file;
            fileViewHolder.titleView.setText(file.getName());

            // Checked before isDirectory because the back entry is a real directory and would
            // otherwise get the folder icon.
            if (file instanceof ParentDirectoryFile) {
                fileViewHolder.iconView.setImageResource(R.drawable.ic_arrow_back_24px);
            } else if (file.isDirectory()) {
                fileViewHolder.iconView.setImageResource(R.drawable.ic_folder_24px);
            } else {
                fileViewHolder.iconView.setImageResource(R.drawable.ic_audiotrack_black_18dp);
            }
        }

        @Override
        public int getItemCount() {
            return entries.length;
        }
    }

    /**
     * Orders by the sidecar's last-modified time, newest first; comparing file2 to file1 reverses
     * the usual order.
     */
    public static class RecentFirstComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            File file1 = (File)o1;
            File file2 = (File)o2;
            return Long.compare(new File(file2.getPath() + ".trackData").lastModified(),
                    new File(file1.getPath() + ".trackData").lastModified());
        }
    }

    /**
     * Directories before files; otherwise case-insensitive name order.
     */
    public static class DirsFirstComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            File file1 = (File)o1;
            File file2 = (File)o2;
            int retVal;
            if (file1.isDirectory() && !file2.isDirectory()) {
                retVal = -1;
            } else if (file2.isDirectory() && !file1.isDirectory()) {
                retVal = 1;
            } else {
                retVal = file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
            }
            return retVal;
        }
    }

    /**
     * Points at the parent folder but shows "(back)" in the list; getRealName gives the folder's
     * real name for the path text.
     */
    public static class ParentDirectoryFile extends File {
        public ParentDirectoryFile(String s) {
            super(s);
        }

        @Override
        public String getName() {
            return "(back)";
        }

        public String getRealName() { return super.getName(); }
    }

    /**
     * Stands for a storage root: its name is the label, and it always reports a directory whatever
     * exists at the path.
     */
    public static class LabeledDirectory extends File {
        public String label;
        public LabeledDirectory(String pathname, String label) {
            super(pathname);
            this.label = label;
        }

        @Override
        public boolean isDirectory() {
            return true;
        }

        @Override
        public String getName() {
            return label;
        }
    }
}
