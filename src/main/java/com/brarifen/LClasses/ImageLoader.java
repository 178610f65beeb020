/*
 * Lists image files from the visible and hidden image folders as FileEntry paths, sorted newest
 * first. loadInBackground goes through loadFiles to buildFileList, which scans both folders with a
 * new FileHelper, merges them into an array, sorts by last-modified time descending and wraps each
 * absolute path.
 */
package com.brarifen.LClasses;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageLoader extends AsyncTaskLoader {

    FileHelper scanner;

    public ImageLoader(Context context) {
        super(context);
    }

    private List<FileEntry> buildFileList() {

        scanner = new FileHelper();

        List<FileEntry> list = new ArrayList<FileEntry>();

        List<File> listFiles = scanner.listFiles(StoragePaths.imagesFolder);
        List<File> listHiddenFiles = scanner.listFiles(StoragePaths.hiddenImagesFolder);

        // Both scans must succeed; a null from either gives an empty list.
        if (listFiles != null && listHiddenFiles != null) {

            int totalSize = listFiles.size() + listHiddenFiles.size();
            File[] arrayFilePaths = new File[totalSize];

            // Hidden files take the low indices; e.g. 3 hidden and 2 visible read visible items at
            // indices 3 and 4 as get(0) and get(1).
            for (int i = 0; i < totalSize; i++) {
                if (i < listHiddenFiles.size())
                    arrayFilePaths[i] = listHiddenFiles.get(i);
                else
                    arrayFilePaths[i] = listFiles.get(i - listHiddenFiles.size());
            }

            // This reverse last-modified sort decides the order the caller sees.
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
