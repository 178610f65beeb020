/*
 * Gathers the audio files from the visible audio folder and its hidden counterpart into one list
 * of FileEntry paths, newest first, on a loader background thread. loadInBackground delegates to
 * loadFiles, which calls buildFileList. That method scans both folders with a fresh FileHelper,
 * joins the results into one array, sorts the array by last-modified time in descending order and
 * wraps each absolute path in a FileEntry.
 */
package com.brarifen.LClasses;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioLoader extends AsyncTaskLoader {

    FileHelper scanner;

    public AudioLoader(Context context) {
        super(context);
    }

    private List<FileEntry> buildFileList() {

        scanner = new FileHelper();
        List<FileEntry> list = new ArrayList<FileEntry>();

        List<File> listFiles = scanner.listFiles(StoragePaths.audioFolder);
        List<File> listHiddenFiles = scanner.listFiles(StoragePaths.hiddenAudioFolder);

        // If either folder scan returns null, both results are dropped and an empty list is
        // returned, never null.
        if (listFiles != null && listHiddenFiles != null) {

            int totalSize = listFiles.size() + listHiddenFiles.size();
            File[] arrayFilePaths = new File[totalSize];

            // Hidden files fill the first slots and visible files follow at offset i minus the
            // hidden count: 2 hidden and 3 visible put hidden at 0–1 and visible at 2–4.
            for (int i = 0; i < totalSize; i++) {
                if (i < listHiddenFiles.size())
                    arrayFilePaths[i] = listHiddenFiles.get(i);
                else
                    arrayFilePaths[i] = listFiles.get(i - listHiddenFiles.size());
            }

            // The sort sets the final order, so the concatenation order above does not show in the
            // result.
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
