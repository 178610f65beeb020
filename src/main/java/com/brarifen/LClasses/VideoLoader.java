/*
 * Returns video files from the visible and hidden video folders as FileEntry paths, newest first.
 * loadInBackground runs loadFiles, which runs buildFileList. That method scans both folders with a
 * fresh FileHelper, copies the results into one array, sorts it by last-modified time in
 * descending order and wraps each absolute path.
 */
package com.brarifen.LClasses;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoLoader extends AsyncTaskLoader {

    FileHelper scanner;

    public VideoLoader(Context context) {
        super(context);
    }

    private List<FileEntry> buildFileList() {

        scanner = new FileHelper();
        List<FileEntry> list = new ArrayList<FileEntry>();

        List<File> listFiles = scanner.listFiles(StoragePaths.videosFolder);
        List<File> listHiddenFiles = scanner.listFiles(StoragePaths.hiddenVideosFolder);

        // A null from either folder scan means an empty result, not an exception.
        if (listFiles != null && listHiddenFiles != null) {

            int totalSize = listFiles.size() + listHiddenFiles.size();
            File[] arrayFilePaths = new File[totalSize];

            // Indices below the hidden count take hidden files; e.g. 2 hidden and 2 visible map
            // indices 2 and 3 to visible get(0) and get(1).
            for (int i = 0; i < totalSize; i++) {
                if (i < listHiddenFiles.size())
                    arrayFilePaths[i] = listHiddenFiles.get(i);
                else
                    arrayFilePaths[i] = listFiles.get(i - listHiddenFiles.size());
            }

            // The descending last-modified sort overrides the merge order.
            Arrays.sort(arrayFilePaths, org.apache.commons.io.comparator.LastModifiedFileComparator.LASTMODIFIED_REVERSE);

            for (int i = 0; i < totalSize; i++) {
                list.add(new FileEntry(arrayFilePaths[i].getAbsolutePath()));
            }
        }

        return list;
    }

    @Override
    public Object loadInBackground() {
        return this.loadFiles();
    }

    public List<FileEntry> loadFiles() {
        return buildFileList();
    }
}
