/*
 * Handles the Delete button of the confirmation: it saves the grid's scroll state on the fragment
 * so DeleteTask can restore it afterwards, then starts that task to remove the selected files.
 */
package com.brarifen.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.ActionMode;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    final ActionModeCallback callback;
    final ActionMode mode;

    ConfirmDeleteListener(ActionModeCallback actionModeCallback, ActionMode actionMode) {
        this.callback = actionModeCallback;
        this.mode = actionMode;
    }

    @SuppressLint({"StaticFieldLeak"})
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.callback.fragment.gridState = this.callback.fragment.gridView.onSaveInstanceState();
        new DeleteTask(this).execute();
    }
}
