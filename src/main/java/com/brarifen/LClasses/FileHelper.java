/*
 * Lists the files in a folder, deletes a file by path, and shares several files in one chooser
 * through the app's FileProvider.
 */
package com.brarifen.LClasses;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists, deletes and shares the saved files.
 */
public class FileHelper {

    /**
     * Null when the folder can't be listed (for example when it does not exist).
     */
    public List<File> listFiles(File folder) {
        File[] files = folder.listFiles();
        if (files == null)
            return null;
        // The array is copied into a resizable ArrayList so callers can remove entries from the
        // result.
        return new ArrayList<>(Arrays.asList(files));
    }

    public void deleteFile(String path, Context context) {
        new File(path).delete();
    }

    /**
     * One chooser for all paths, each sent as a content URI of the app's file provider.
     */
    public void shareFiles(ArrayList<String> paths, Activity activity) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            // The authority is the app's package name plus a fixed suffix.
            // FileProvider.getUriForFile throws if no provider with that authority covers the
            // file's folder.
            uris.add(FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".my.package.name.provider", new File(path)));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // A wildcard type is used because one share may mix images, videos and documents.
        shareIntent.setType("*/*");
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The read grant lets the receiving app open the content URIs without holding storage
        // permission.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(shareIntent, "Share via"));
    }
}
