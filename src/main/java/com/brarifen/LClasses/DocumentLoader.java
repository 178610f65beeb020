/*
 * Builds the document list shown to the user by merging the visible and hidden document folders
 * into FileEntry paths, most recently modified first. loadInBackground runs loadFiles, which runs
 * buildFileList. The scan, join and sort steps are the same as in the other media loaders; only
 * the two folders differ.
 */
package com.brarifen.LClasses;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DocumentLoader extends AsyncTaskLoader {

    FileHelper scanner;

    public DocumentLoader(Context context) {
        super(context);
    }

    private List<FileEntry> buildFileList() {

        scanner = new FileHelper();

        List<FileEntry> list = new ArrayList<FileEntry>();

        List<File> listFiles = scanner.listFiles(StoragePaths.documentsFolder);
        List<File> listHiddenFiles = scanner.listFiles(StoragePaths.hiddenDocumentsFolder);

        // A null scan of either folder yields an empty list rather than a partial one.
        if (listFiles != null && listHiddenFiles != null) {

            int totalSize = listFiles.size() + listHiddenFiles.size();
            File[] arrayFilePaths = new File[totalSize];

            // Hidden entries come first: with 1 hidden and 4 visible, index 0 is hidden and
            // indices 1–4 read the visible list at i minus 1.
            for (int i = 0; i < totalSize; i++) {
                if (i < listHiddenFiles.size())
                    arrayFilePaths[i] = listHiddenFiles.get(i);
                else
                    arrayFilePaths[i] = listFiles.get(i - listHiddenFiles.size());
            }

            // Newest modification time comes first, whichever folder the file came from.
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
