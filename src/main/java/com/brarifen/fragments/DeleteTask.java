/*
 * Deletes the selected files off the UI thread under a progress dialog, then refreshes the grid
 * and closes the action mode. doInBackground posts a DeleteProgressRunnable per file, and
 * onPostExecute rebinds the adapter, dismisses the dialog, finishes the mode and restores the
 * scroll state that ConfirmDeleteListener saved.
 */
package com.brarifen.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.SparseBooleanArray;

import com.brarifen.LClasses.FileEntry;

class DeleteTask extends AsyncTask<Void, Void, Void> {
    final ConfirmDeleteListener listener;
    /**
     * Incremented only by DeleteProgressRunnable on the UI thread.
     */
    int deletedCount = 0;

    DeleteTask(ConfirmDeleteListener confirmDeleteListener) {
        this.listener = confirmDeleteListener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        SparseBooleanArray selectedIds = this.listener.callback.fragment.adapter.getSelectedPositions();
        // The denominator counts every entry, including positions whose value is false, which are
        // skipped below.
        float count = selectedIds.size();
        // Walking from the highest position down means that if deleteItem shifts later entries,
        // the smaller keys still to visit are unaffected.
        for (int i = selectedIds.size() - 1; i >= 0; i--) {
            if (selectedIds.valueAt(i)) {
                FileEntry fileItem = this.listener.callback.fragment.adapter.getFileItem(selectedIds.keyAt(i));
                this.listener.callback.fragment.adapter.deleteItem(fileItem);
                // Progress updates are posted only while getActivity() is non-null.
                if (this.listener.callback.fragment.getActivity() != null) {
                    this.listener.callback.fragment.getActivity().runOnUiThread(new DeleteProgressRunnable(this, selectedIds, count));
                }
            }
        }
        return null;
    }

    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        this.listener.callback.fragment.adapter.notifyDataSetChanged();
        // Setting the adapter again rebinds the grid, and the saved state restored below puts the
        // scroll position back.
        this.listener.callback.fragment.gridView.setAdapter(this.listener.callback.fragment.adapter);
        if (this.listener.callback.fragment.progressDialog != null && this.listener.callback.fragment.progressDialog.isShowing()) {
            this.listener.callback.fragment.progressDialog.dismiss();
        }
        // Finishing the mode runs onDestroyActionMode, which nulls fragment.actionMode, so the
        // later check only finishes a mode started since.
        this.listener.mode.finish();
        if (this.listener.callback.fragment.gridState != null) {
            this.listener.callback.fragment.gridView.onRestoreInstanceState(this.listener.callback.fragment.gridState);
        }
        if (this.listener.callback.fragment.actionMode != null) {
            this.listener.callback.fragment.actionMode.finish();
        }
        this.listener.callback.fragment.updateEmptyView();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is shown only when getActivity() is non-null and not finishing, and it can't
        // be cancelled mid-delete.
        if (this.listener.callback.fragment.getActivity() != null && !this.listener.callback.fragment.getActivity().isFinishing()) {
            this.listener.callback.fragment.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.listener.callback.fragment.progressDialog.setMessage("Deleting...");
            this.listener.callback.fragment.progressDialog.show();
            this.listener.callback.fragment.progressDialog.setCancelable(false);
            this.listener.callback.fragment.progressDialog.setCanceledOnTouchOutside(false);
        }
    }
}
