/*
 * Lists one folder of external storage at a time: directories first, then files, each group sorted
 * by name ignoring case, with hidden entries skipped. Tapping a folder opens it, and tapping a
 * file toggles its path in one selection list. The adapter reads that list to draw check marks.
 * The selection is kept across folder changes, so files picked in several folders come back
 * together. Back climbs toward the starting folder before it closes the picker.
 */
package com.velberia.filemanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The file picker: browses the folders of the external storage, where tapping a file marks or
 * unmarks it; OK returns the marked paths as the "selectedFiles" string list. With "loaderId"
 * LOADER_IMAGES only pictures are listed.
 */
public class FileManager extends Activity {
    public static final String EXTRA_LOADER_ID = "loaderId";
    public static final String EXTRA_SELECTED_FILES = "selectedFiles";
    /**
     * Any other loaderId, or none (read as 0), lists every file.
     */
    public static final int LOADER_IMAGES = 5;

    /**
     * Keeps paths in tap order. Each path appears at most once, because a tap removes a present
     * path before it could add it again.
     */
    private final ArrayList<String> mSelectedFiles = new ArrayList<String>();
    private File mRootDir;
    private File mCurrentDir;
    private boolean mImagesOnly;
    private TextView mPathView;
    private ArrayAdapter<FileEntry> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImagesOnly = getIntent().getIntExtra(EXTRA_LOADER_ID, 0) == LOADER_IMAGES;
        mRootDir = Environment.getExternalStorageDirectory();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mPathView = new TextView(this);
        // 8 dp in pixels: at density 3.0 this is 24.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        mPathView.setPadding(padding, padding, padding, padding);
        root.addView(mPathView);
        ListView listView = new ListView(this);
        // A height of 0 with weight 1 gives the list all the space between the path line and the
        // button, so OK stays on screen.
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        root.addView(ok);
        setContentView(root);

        mAdapter = new ArrayAdapter<FileEntry>(this, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                FileEntry entry = getItem(position);
                // A marked file "a.jpg" shows as a check mark followed by "a.jpg", and a folder
                // "DCIM" shows as "DCIM/".
                view.setText((mSelectedFiles.contains(entry.mPath) ? "\u2713 " : "")
                        + entry.mName + (entry.mIsDirectory ? "/" : ""));
                return view;
            }
        };
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileEntry entry = mAdapter.getItem(position);
                if (entry.mIsDirectory) {
                    showDir(new File(entry.mPath));
                } else if (!mSelectedFiles.remove(entry.mPath)) {
                    mSelectedFiles.add(entry.mPath);
                }
                mAdapter.notifyDataSetChanged();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // An empty selection still finishes with RESULT_OK and an empty list.
                data.putStringArrayListExtra(EXTRA_SELECTED_FILES, mSelectedFiles);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        showDir(mRootDir);
    }

    private void showDir(File dir) {
        mCurrentDir = dir;
        mPathView.setText(dir.getAbsolutePath());
        List<FileEntry> entries = new ArrayList<FileEntry>();
        // listFiles gives null for a folder that cannot be read, and such a folder is shown empty.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Only files are tested against the image filter, so folders always stay listed in
                // images-only mode.
                if (file.isHidden() || (mImagesOnly && file.isFile() && !isImage(file))) {
                    continue;
                }
                entries.add(new FileEntry(file));
            }
        }
        Collections.sort(entries, new Comparator<FileEntry>() {
            @Override
            public int compare(FileEntry a, FileEntry b) {
                if (a.mIsDirectory != b.mIsDirectory) {
                    // For example, a folder "zeta" sorts before a file "alpha".
                    return a.mIsDirectory ? -1 : 1;
                }
                return a.mName.compareToIgnoreCase(b.mName);
            }
        });
        // Clearing first makes the new folder's rows replace the old ones instead of being added
        // to them.
        mAdapter.clear();
        mAdapter.addAll(entries);
    }

    private static boolean isImage(File file) {
        String type = FileManagerUtils.inferMimeType(file.getName(), null);
        // With a null default, a missing or unknown extension yields null, so such files count as
        // non-images.
        return type != null && type.startsWith("image/");
    }

    /**
     * Back goes up a folder until the storage's top.
     */
    @Override
    public void onBackPressed() {
        // Climbing stops at the folder the picker opened on, or at a folder without a parent. From
        // there Back closes the activity without setting a result.
        if (mCurrentDir != null && !mCurrentDir.equals(mRootDir) && mCurrentDir.getParentFile() != null) {
            showDir(mCurrentDir.getParentFile());
        } else {
            super.onBackPressed();
        }
    }
}
