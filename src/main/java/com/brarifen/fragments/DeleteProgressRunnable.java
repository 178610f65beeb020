/*
 * Posted to the UI thread once per deleted file, it bumps the task's count there and shows it as
 * text and percent. Because total is a float, 3 of 4 gives "Deleting... 3/4" and 75 rather than 0.
 */
package com.brarifen.fragments;

import android.util.SparseBooleanArray;

class DeleteProgressRunnable implements Runnable {
    final DeleteTask task;
    final float total;
    final SparseBooleanArray selected;

    DeleteProgressRunnable(DeleteTask deleteTask, SparseBooleanArray selected, float total) {
        this.task = deleteTask;
        this.selected = selected;
        this.total = total;

    }

    @Override
    public void run() {
        task.listener.callback.fragment.progressDialog.setMessage("Deleting... " + (++task.deletedCount) + "/" + selected.size());
        task.listener.callback.fragment.progressDialog.setProgress((int) (task.deletedCount / total * 100));
    }
}
