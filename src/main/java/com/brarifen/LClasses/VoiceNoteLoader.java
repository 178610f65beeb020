/*
 * Loads voice-note files from the visible and hidden voice-note folders, newest first, as
 * FileEntry paths. loadInBackground delegates through loadFiles to buildFileList. That method
 * scans both folders with a new FileHelper, joins the lists into one array, sorts it by
 * last-modified time descending and wraps each absolute path.
 */
package com.brarifen.LClasses;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VoiceNoteLoader extends AsyncTaskLoader {

    FileHelper scanner;

    public VoiceNoteLoader(Context context) {
        super(context);
    }

    private List<FileEntry> buildFileList() {

        scanner = new FileHelper();
        List<FileEntry> list = new ArrayList<FileEntry>();

        List<File> listFiles = scanner.listFiles(StoragePaths.voiceNotesFolder);
        List<File> listHiddenFiles = scanner.listFiles(StoragePaths.hiddenVoiceNotesFolder);

        // If either folder's scan is null, nothing is added and the empty list is returned.
        if (listFiles != null && listHiddenFiles != null) {

            int totalSize = listFiles.size() + listHiddenFiles.size();
            File[] arrayFilePaths = new File[totalSize];

            // Hidden files come first in the array; e.g. 4 hidden and 1 visible put the lone
            // visible file at index 4 as get(0).
            for (int i = 0; i < totalSize; i++) {
                if (i < listHiddenFiles.size())
                    arrayFilePaths[i] = listHiddenFiles.get(i);
                else
                    arrayFilePaths[i] = listFiles.get(i - listHiddenFiles.size());
            }

            // Sorting by modification time, newest first, fixes the order the caller receives.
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
