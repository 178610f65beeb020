/*
 * Fixed external-storage locations read by the media loaders and the notification service. Each
 * media category has a visible folder and a dot-prefixed hidden twin under the same root, and
 * every loader reads both of its pair. cacheFolder receives the contact icons that the
 * notification service saves as PNG files named after chat titles.
 */
package com.brarifen.LClasses;

import android.os.Environment;

import java.io.File;

public class StoragePaths {

    /**
     * These paths are built once, when the class is first loaded, so a later change in the
     * external storage directory is not seen.
     */
    public static final File rootFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsDelete");
    public static final File imagesFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsDelete/WhatsDelete Images");
    public static final File videosFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsDelete/WhatsDelete Videos");
    public static final File documentsFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsDelete/WhatsDelete Documents");
    public static final File audioFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsDelete/WhatsDelete Audio");
    public static final File voiceNotesFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsDelete/WhatsDelete Voice Notes");
    public static final File statusFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsDelete/WhatsDelete Status");

    /**
     * showDeletedNotification rebuilds this same path by string concatenation for its icon extra,
     * so the two must be kept in step.
     */
    public static final File cacheFolder = new File(Environment.getExternalStorageDirectory() + "/Android/data/the.sampledev.whatsdeletf/.cache");

    /**
     * The leading dot makes these folders hidden on Unix-style file systems; the loaders merge
     * them with the visible folder of the same category.
     */
    public static final File hiddenImagesFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsDelete/.WhatsDelete Images");
    public static final File hiddenVideosFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsDelete/.WhatsDelete Videos");
    public static final File hiddenDocumentsFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsDelete/.WhatsDelete Documents");
    public static final File hiddenAudioFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsDelete/.WhatsDelete Audio");
    public static final File hiddenVoiceNotesFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsDelete/.WhatsDelete Voice Notes");
    public static final File hiddenStatusFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsDelete/.WhatsDelete Status");
}
