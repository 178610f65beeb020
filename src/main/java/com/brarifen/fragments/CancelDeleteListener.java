/*
 * Handles the Cancel button of the delete confirmation by finishing the action mode, which runs
 * onDestroyActionMode and so clears the selection without deleting anything.
 */
package com.brarifen.fragments;

import android.content.DialogInterface;
import android.view.ActionMode;

class CancelDeleteListener implements DialogInterface.OnClickListener {
    final ActionModeCallback callback;
    final ActionMode mode;

    CancelDeleteListener(ActionModeCallback callback, ActionMode actionMode) {
        this.callback = callback;
        this.mode = actionMode;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.mode.finish();
    }
}
