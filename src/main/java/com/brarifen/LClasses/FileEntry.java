/*
 * Holds one file's path; the no-argument constructor leaves it null.
 */
package com.brarifen.LClasses;

public class FileEntry {

    private String path;

    public FileEntry() {
    }

    public FileEntry(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

}
