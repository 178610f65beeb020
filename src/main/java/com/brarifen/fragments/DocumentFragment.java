/*
 * Shows the device's document files in a grid, loaded by a DocumentLoader through the support
 * LoaderManager into a list that the adapter shares. The grid reloads on pull-to-refresh, when the
 * fragment becomes visible or resumes and the count on disk differs, and after multi-select
 * actions end. Tapping an item plays an animation, then opens the file in another app through a
 * FileProvider content URI chosen from its extension. A long press starts a contextual action mode
 * whose listener selects all, shares the selected paths, or deletes them on a background task with
 * a progress dialog. The loader, action mode and dialog live in fields so that lifecycle callbacks
 * and the listener can reach them.
 */
package com.brarifen.fragments;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brarifen.LClasses.DocumentLoader;
import com.brarifen.LClasses.FileEntry;
import com.brarifen.LClasses.FileHelper;
import com.brarifen.adapter.DocumentAdapter;
import com.wamrr.whatdelete.messagebackup.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DocumentFragment extends Fragment {
    /**
     * Raw loader returned by initLoader in initViews; it stays null when no activity was attached
     * then, and reloadFiles does nothing until it is set.
     */
    Loader loader;
    GridView gridView;
    Parcelable listState;
    /**
     * The same list instance is handed to DocumentAdapter, so onLoadFinished refills it in place
     * with clear and addAll instead of replacing it, and the adapter sees the new rows after
     * notifyDataSetChanged.
     */
    ArrayList<FileEntry> files = new ArrayList<>();
    DocumentAdapter adapter;
    SwipeRefreshLayout swipeRefreshLayout;
    FileHelper fileSharer;
    RelativeLayout emptyView;
    /**
     * Count from the last synchronous scan in syncFileCount; it keeps its previous value if that
     * scan fails.
     */
    int fileCount = 0;

    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode, so code outside the listener
     * can end an active selection.
     */
    ActionMode actionMode = null;
    /**
     * Created once per view in initViews and reused by every delete task.
     */
    ProgressDialog progressDialog = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_document, container, false);

        initViews(view);

        return view;
    }

    /**
     * Cheap staleness check: counts the documents on disk and forces a full reload only when the
     * count differs from the rows shown, for example 12 files on disk against 10 shown triggers a
     * reload, while 10 against 10 does not.
     */
    private void syncFileCount() {
        // getView() is null before onCreateView has returned, which can happen when
        // setUserVisibleHint is called early, so the scan is skipped then.
        if (getView() != null) {
            // Runs the loader's scan directly on the calling thread, outside the LoaderManager,
            // just to get a count.
            List<FileEntry> documentFiles = new DocumentLoader(getContext()).loadFiles();

            try {
                // If loadFiles returns null, size() throws, the exception is swallowed, and
                // fileCount keeps its earlier value.
                fileCount = documentFiles.size();

            } catch (Exception e) {

            }

            if (files.size() != fileCount) {
                reloadFiles();
            }

            updateEmptyView();
        }
    }


    /**
     * Toggles the "no files" layout from the adapter's count rather than from the files list.
     */
    public void updateEmptyView() {
        // The check runs 100 ms later on the calling thread's looper, not immediately, so a
        // notifyDataSetChanged issued just before it has been posted first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter.getCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        }, 100);

    }


    /**
     * Wires the grid, the refresh layout and the listeners, and starts the loader. Everything
     * after the activity check depends on an attached activity, so without one the adapter and
     * loader stay null.
     */
    private void initViews(View view) {

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        fileSharer = new FileHelper();
        emptyView = (RelativeLayout) view.findViewById(R.id.hide_nofile);

        progressDialog = new ProgressDialog(getContext());
        gridView = (GridView) view.findViewById(R.id.grid);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_layout);

        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);

        // Pull-to-refresh and the grid both react to vertical drags, so swiping is enabled only
        // when the grid cannot scroll further up.
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // An empty grid has no first child; the early return leaves the refresh layout's
                // enabled state as it was.
                if (gridView.getChildAt(0) == null)
                    return;

                // Pull-to-refresh only while the grid is scrolled to the very top
                boolean topRowVerticalPosition =
                        gridView.getFirstVisiblePosition() == 0 && gridView.getChildAt(0).getTop() == 0;
                swipeRefreshLayout.setEnabled(topRowVerticalPosition);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The reload is delayed by 2000 ms after the gesture; the spinner is then stopped
                // here, and also in onLoadFinished if it is still running.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadFiles();

                        if (swipeRefreshLayout.isRefreshing())
                            swipeRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }

        });


        if (getActivity() != null) {
            // Uses a multi-modal choice mode so a long press enters an action mode driven by
            // MultiChoiceListener instead of a plain selection.
            adapter = new DocumentAdapter(getContext(), R.layout.rowfordocumentactivity, files);
            gridView.setAdapter(adapter);
            gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);


            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                    // The file is opened only in onAnimationEnd, so the tap animation finishes
                    // before another app takes over.
                    final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.animate);
                    view.startAnimation(animation);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            // position is the adapter position captured at tap time; it indexes
                            // files directly after the animation ends.
                            FileEntry fileEntry = files.get(position);
                            File file = new File(fileEntry.getPath());
                            String fileName = file.getName();
                            // Takes the text after the last dot; with no dot, lastIndexOf gives -1
                            // and the whole name is used. For "notes.v2.docx" this yields "docx".
                            // The branches below use contains, so they are tested in order and the
                            // first matching branch wins.
                            String extension = fileName.substring(fileName.lastIndexOf(".") + 1);

                            if (extension.contains("pdf")) {


                                Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                                // The authority must match a FileProvider declared for this
                                // package, or getUriForFile throws. The read-grant flag lets the
                                // receiving app open the content URI, because it cannot read the
                                // raw path.
                                Uri resultUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".my.package.name.provider", file);
                                pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                pdfIntent.setDataAndType(resultUri, "application/pdf");

                                // startActivity throws when no installed app handles the MIME
                                // type; that case, and any other failure to launch, shows a short
                                // toast instead.
                                try {
                                    getActivity().startActivity(pdfIntent);
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), "Something went Wrong..!", Toast.LENGTH_SHORT).show();
                                }
                            } else if (extension.contains("docx")) {


                                Intent wordIntent = new Intent(Intent.ACTION_VIEW);
                                // Same launch pattern as the pdf branch; only the MIME type
                                // differs, here the Office Open XML word-processing type.
                                Uri resultUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".my.package.name.provider", file);
                                wordIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                wordIntent.setDataAndType(resultUri, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");

                                try {
                                    getActivity().startActivity(wordIntent);
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), "Something went Wrong..!", Toast.LENGTH_SHORT).show();
                                }
                            } else if (extension.contains("rar")) {


                                Intent rarIntent = new Intent(Intent.ACTION_VIEW);
                                // Same launch pattern, with the RAR archive MIME type.
                                Uri resultUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".my.package.name.provider", file);
                                rarIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                rarIntent.setDataAndType(resultUri, "application/x-rar-compressed");

                                try {
                                    getActivity().startActivity(rarIntent);
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), "Something went Wrong..!", Toast.LENGTH_SHORT).show();
                                }
                            } else if (extension.contains("zip")) {


                                Intent zipIntent = new Intent(Intent.ACTION_VIEW);
                                // Same launch pattern, with the standard zip MIME type.
                                Uri resultUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".my.package.name.provider", file);
                                zipIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                zipIntent.setDataAndType(resultUri, "application/zip");

                                try {
                                    getActivity().startActivity(zipIntent);
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), "Something went Wrong..!", Toast.LENGTH_SHORT).show();
                                }

                            } else if (extension.contains("apk")) {


                                Intent apkIntent = new Intent(Intent.ACTION_VIEW);
                                // Same launch pattern; the package-archive MIME type hands the
                                // file to the system's package installer flow.
                                Uri resultUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".my.package.name.provider", file);
                                apkIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                apkIntent.setDataAndType(resultUri, "application/vnd.android.package-archive");

                                try {
                                    getActivity().startActivity(apkIntent);
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), "Something went Wrong..!", Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                // Any extension not matched above reaches this branch and only
                                // shows a toast; no intent is sent.
                                Toast.makeText(getActivity(), "You cannot open zip file", Toast.LENGTH_SHORT).show();
                            }

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }
            });


            // The listener receives the fragment itself because it is a static nested class and
            // reaches grid, adapter and loader through that reference.
            gridView.setMultiChoiceModeListener(new MultiChoiceListener(this));

            // Loader id 0 is unique within this fragment's LoaderManager; a retained loader with
            // that id is reused rather than recreated.
            loader = LoaderManager.getInstance(this).initLoader(0, null, loaderCallbacks);

            // Forces a fresh scan even when initLoader returned an existing loader that already
            // holds data.
            reloadFiles();

            updateEmptyView();
        }

    }


    /**
     * Pager visibility hook: becoming visible checks for changes on disk, and being hidden ends
     * any selection so the action bar does not stay in selection mode over another page.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            syncFileCount();
        } else {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    @Override
    public void onResume() {
        // Resuming from another app may follow outside changes to the files, so the count is
        // checked again.
        syncFileCount();
        super.onResume();
    }


    /**
     * Callback to multiple choice listener
     */
    static class MultiChoiceListener implements GridView.MultiChoiceModeListener {
        /**
         * Strong reference to the owning fragment, used for every field the callbacks touch.
         */
        final DocumentFragment fragment;

        MultiChoiceListener(DocumentFragment frag) {
            super();
            this.fragment = frag;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            mode.setTitle("" + fragment.gridView.getCheckedItemCount());
            fragment.adapter.toggleSelection(position);
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.select_all:
                    // Checks every position in the grid and then marks them all in the adapter, so
                    // both selection records agree.
                    for (int i = 0; i < fragment.files.size(); i++) {
                        fragment.gridView.setItemChecked(i, true);
                    }
                    fragment.adapter.selectAll();
                    fragment.adapter.notifyDataSetChanged();

                    return true;

                case R.id.delete:
                    // Deletion waits for the dialog's positive button; the cancel button just ends
                    // the action mode.
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                    builder.setTitle("Confirm")
                            .setMessage("Do you want to delete selected image files")
                            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The grid's scroll state is saved first because onPostExecute
                                    // calls setAdapter again, which resets the scroll position.
                                    fragment.listState = fragment.gridView.onSaveInstanceState();

                                    new AsyncTask<Void, Void, Void>() {
                                        // Count of completed deletions; it is incremented only
                                        // inside the UI-thread runnables.
                                        int progress = 0;

                                        @Override
                                        protected void onPreExecute() {
                                            super.onPreExecute();
                                            // Showing a dialog on a finishing activity fails, so
                                            // the dialog is shown only while the activity is
                                            // alive.
                                            if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                                                fragment.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                                fragment.progressDialog.setMessage("Deleting...");
                                                fragment.progressDialog.show();
                                                fragment.progressDialog.setCancelable(false);
                                                fragment.progressDialog.setCanceledOnTouchOutside(false);
                                            }
                                        }

                                        @Override
                                        protected Void doInBackground(Void... voids) {
                                            // Works from the adapter's selection map, whose keys
                                            // are grid positions and whose values tell whether
                                            // each position is selected.
                                            final SparseBooleanArray checked = fragment.adapter.getSelectedPositions();
                                            // total counts every entry in the map, including false
                                            // ones, while progress counts only deleted files, so
                                            // the bar reaches 100 only when every entry is true.
                                            final float total = checked.size();
                                            // Walks keys from the highest position down to the
                                            // lowest.
                                            for (int i = checked.size() - 1; i >= 0; i--) {
                                                if (checked.valueAt(i)) {
                                                    final FileEntry entry = fragment.adapter.getFileItem(checked.keyAt(i));
                                                    fragment.adapter.deleteItem(entry);
                                                    if (fragment.getActivity() != null) {
                                                        fragment.getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Posted to the UI thread because the dialog cannot
                                                                // be changed from the background thread. Example:
                                                                // with 4 selected, the second update reads
                                                                // "Deleting... 2/4" and sets the bar to (2/4)*100 =
                                                                // 50.
                                                                fragment.progressDialog.setMessage("Deleting... " + ++progress + "/" + checked.size());
                                                                fragment.progressDialog.setProgress((int) ((progress / total) * 100f));
                                                            }
                                                        });
                                                    }
                                                }
                                            }

                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            super.onPostExecute(aVoid);
                                            // Runs on the UI thread after all deletions, so the
                                            // grid is refreshed once here instead of once per
                                            // file.
                                            fragment.adapter.notifyDataSetChanged();
                                            fragment.gridView.setAdapter(fragment.adapter);
                                            if (fragment.progressDialog != null) {
                                                if (fragment.progressDialog.isShowing()) {
                                                    fragment.progressDialog.dismiss();
                                                }
                                            }
                                            // Finishing the mode calls onDestroyActionMode, which
                                            // tells the loader its content changed so the list is
                                            // rebuilt from disk.
                                            mode.finish();

                                            if (fragment.listState != null) {
                                                // Restores the scroll position saved before
                                                // deletion, after setAdapter has reset it.
                                                fragment.gridView.onRestoreInstanceState(fragment.listState);
                                                if (fragment.actionMode != null) {
                                                    fragment.actionMode.finish();
                                                }
                                            }
                                            fragment.updateEmptyView();
                                        }

                                    }.execute();

                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mode.finish();
                                }
                            })
                            .show();

                    // This runs as soon as the dialog is shown, before the user chooses; the
                    // reload after a delete comes through onDestroyActionMode.
                    fragment.reloadFiles();

                    return true;


                case R.id.share:
                    ArrayList<String> filePathsList = new ArrayList<>();
                    SparseBooleanArray checked = fragment.adapter.getSelectedPositions();
                    for (int i = checked.size() - 1; i >= 0; i--) {
                        if (checked.valueAt(i)) {
                            FileEntry entry = fragment.adapter.getFileItem(checked.keyAt(i));
                            // Only checked when assertions are enabled; otherwise a null entry
                            // would fail on the next line.
                            assert entry != null;

                            // Paths are collected from the highest selected position to the
                            // lowest, so the shared order is the reverse of the grid order.
                            filePathsList.add(entry.getPath());
                        }
                    }

                    fragment.fileSharer.shareFiles(filePathsList, fragment.getActivity());

                    return true;

                default:
                    return false;
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_delete, menu);
            // The mode is stored so that setUserVisibleHint and the delete task can finish it from
            // outside this listener.
            fragment.actionMode = mode;

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // The status bar calls exist only from API 21. They restore the primary-dark status
            // bar, and any failure, such as a detached activity, is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    fragment.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    fragment.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    if (fragment.getContext() != null) {
                        fragment.getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(fragment.getContext(), R.color.colorPrimaryDark));
                    }
                } catch (Exception e) {
                }
            }
            // Animates the action bar from actionbarcolor to colorPrimary over 400 ms.
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), fragment.getResources().getColor(R.color.actionbarcolor), fragment.getResources().getColor(R.color.colorPrimary));
            // The animation runs for 400 ms.
            colorAnimation.setDuration(400);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                // One drawable is recolored on each frame instead of a new one being created per
                // frame.
                private final ColorDrawable background =
                        new ColorDrawable(fragment.getResources().getColor(R.color.colorPrimary));

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // The cast and getSupportActionBar can fail if the activity is gone or has no
                    // support action bar; that frame is then skipped silently.
                    try {
                        background.setColor((Integer) animator.getAnimatedValue());
                        ((AppCompatActivity) fragment.getActivity()).getSupportActionBar().setBackgroundDrawable(background);
                    } catch (Exception e) {
                    }
                }
            });
            colorAnimation.start();

            // onContentChanged makes a started loader reload, so closing the selection after share
            // or delete refreshes the grid from disk.
            fragment.loader.onContentChanged();


            // The adapter's selection is cleared separately, since finishing the mode clears only
            // the grid's checked state.
            fragment.adapter.clearSelection();
            fragment.actionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Here you can perform updates to the CAB due to
            // an invalidate() request
            return false;
        }
    }


    /**
     * forceLoad starts an asynchronous scan whose result arrives in onLoadFinished; the empty-view
     * check here only uses the adapter count 100 ms later, which may still be the old one.
     */
    public void reloadFiles() {
        if (loader != null) {
            loader.forceLoad();
            updateEmptyView();
        }
    }

    /**
     * Field initializer, so it already exists when initViews calls initLoader; it reads
     * swipeRefreshLayout, which initViews sets before that call.
     */
    LoaderManager.LoaderCallbacks<List<FileEntry>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<FileEntry>>() {
        @Override
        public Loader<List<FileEntry>> onCreateLoader(int i, Bundle bundle) {

            // The spinner is shown only when the loader is first created; later reloads reuse the
            // loader and do not pass through here.
            if (!swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(true);
            }
            return new DocumentLoader(getContext());
        }

        @Override
        public void onLoadFinished(Loader<List<FileEntry>> listLoader, List<FileEntry> documentEntries) {
            try {
                // Clearing before adding keeps the shared list reference; a null result leaves the
                // grid empty.
                files.clear();

                if (documentEntries != null) {
                    files.addAll(documentEntries);
                }

                // Any exception while refilling or notifying is swallowed, and the spinner and
                // empty view are still updated below.
                adapter.notifyDataSetChanged();
            } catch (Exception e) {

            }
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }

            updateEmptyView();

        }

        @Override
        public void onLoaderReset(Loader<List<FileEntry>> listLoader) {
        }
    };

}
