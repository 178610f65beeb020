/*
 * Runs the grid's multi-select action mode. It inflates the menu, records the mode on the
 * fragment, keeps the adapter selection and the title count in step with checks, and acts on
 * delete, select-all and share. Delete goes through a confirm dialog whose listeners carry this
 * callback and the mode, and ending the mode clears the selection and the fragment's mode.
 */
package com.brarifen.fragments;

import android.support.v7.app.AlertDialog;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.brarifen.LClasses.FileEntry;
import com.wamrr.whatdelete.messagebackup.R;

import java.util.ArrayList;

class ActionModeCallback implements AbsListView.MultiChoiceModeListener {
    final ImageGridFragment fragment;

    ActionModeCallback(ImageGridFragment imageGridFragment) {
        this.fragment = imageGridFragment;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete:
                // The dialog does not block, so reload() runs at once, before either button is
                // pressed.
                new AlertDialog.Builder(this.fragment.getActivity()).setTitle("Confirm").setMessage("Do you want to delete selected image files").setPositiveButton("Delete", new ConfirmDeleteListener(this, mode)).setNegativeButton("Cancel", new CancelDeleteListener(this, mode)).show();
                this.fragment.reload();
                break;
            case R.id.select_all:
                for (int i = 0; i < this.fragment.items.size(); i++) {
                    this.fragment.gridView.setItemChecked(i, true);
                }
                this.fragment.adapter.selectAll();
                return true;
            case R.id.share:
                final ArrayList<String> listPath = new ArrayList<>();
                SparseBooleanArray selectedIds = this.fragment.adapter.getSelectedPositions();
                // SparseBooleanArray keys are sorted ascending, so this collects paths from the
                // highest checked position down; for example, positions 2 and 5 give [path of 5,
                // path of 2].
                for (int i = selectedIds.size() - 1; i >= 0; i--) {
                    if (selectedIds.valueAt(i)) {
                        FileEntry fileItem = this.fragment.adapter.getFileItem(selectedIds.keyAt(i));
                        assert fileItem != null;
                        listPath.add(fileItem.getPath());
                    }
                }
                this.fragment.shareHelper.shareFiles(listPath, this.fragment.getActivity());
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        actionMode.getMenuInflater().inflate(R.menu.menu_delete, menu);
        this.fragment.actionMode = actionMode;
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Signals the loader that its data changed, so the grid reloads after the mode ends by any
        // route.
        this.fragment.loader.onContentChanged();
        this.fragment.adapter.clearSelection();
        this.fragment.actionMode = null;
        ImageGridFragment.isActionModeActive = false;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
        // The title is the grid's checked count as text, for example "3".
        actionMode.setTitle("" + this.fragment.gridView.getCheckedItemCount());
        this.fragment.adapter.toggleSelection(position);
        ImageGridFragment.isActionModeActive = true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false tells the framework the menu was left unchanged.
        return false;
    }
}
