/*
 * Produces the status file list by merging the visible and hidden status folders into FileEntry
 * paths ordered newest first. loadInBackground calls loadFiles, which calls buildFileList to scan
 * both folders, join them, sort by last-modified time descending and wrap each absolute path.
 */
package com.brarifen.LClasses;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StatusLoader extends AsyncTaskLoader {

    FileHelper scanner;

    public StatusLoader(Context context) {
        super(context);
    }

    private List<FileEntry> buildFileList() {

        scanner = new FileHelper();
        List<FileEntry> list = new ArrayList<FileEntry>();

        List<File> listFiles = scanner.listFiles(StoragePaths.statusFolder);
        List<File> listHiddenFiles = scanner.listFiles(StoragePaths.hiddenStatusFolder);

        // When either scan gives null the method skips everything and returns an empty list.
        if (listFiles != null && listHiddenFiles != null) {

            int totalSize = listFiles.size() + listHiddenFiles.size();
            File[] arrayFilePaths = new File[totalSize];

            // The first hidden-count slots hold hidden files and the rest hold visible ones; e.g.
            // 0 hidden and 2 visible copy visible items straight across.
            for (int i = 0; i < totalSize; i++) {
                if (i < listHiddenFiles.size())
                    arrayFilePaths[i] = listHiddenFiles.get(i);
                else
                    arrayFilePaths[i] = listFiles.get(i - listHiddenFiles.size());
            }

            // Ordering by modification time, newest first, replaces the hidden-then-visible order.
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
