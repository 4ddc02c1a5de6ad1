package com.velberia.filemanager;

import java.io.File;

/**
 * One row of the file picker: a file or a folder.
 */
public class FileEntry {
    public String mPath;
    public String mName;
    public boolean mIsDirectory;

    public FileEntry(File file) {
        mPath = file.getAbsolutePath();
        mName = file.getName();
        mIsDirectory = file.isDirectory();
    }
}
