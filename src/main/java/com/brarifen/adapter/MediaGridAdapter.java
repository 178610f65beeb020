/*
 * Fills a grid with square thumbnails of media files, one cell per FileEntry in items, each loaded
 * by Glide from a file Uri. A view holder is reused through the view tag, and new cells are sized
 * to a third of the screen width less 20 px. Selection is a SparseBooleanArray keyed by position,
 * changed through setChecked, toggleSelection, selectAll and clearSelection, and each of these
 * asks the grid to redraw. Removing an entry deletes its file through FileHelper and then drops it
 * from items.
 */
package com.brarifen.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.Glide;
import com.brarifen.LClasses.FileEntry;
import com.brarifen.LClasses.FileHelper;
import com.brarifen.LClasses.ScreenUtils;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.wamrr.whatdelete.messagebackup.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaGridAdapter extends ArrayAdapter {

    private Context context;
    private List<FileEntry> items;
    private int layoutResId;
    private FileHelper fileManager;
    View currentView;
    /**
     * Holds only true values: setChecked deletes the key instead of storing false, so size() gives
     * the number of selected cells.
     */
    private SparseBooleanArray checkedItems;
    ArrayList<String> selectedPaths = new ArrayList<>();


    /**
     * super is given no list, so ArrayAdapter's own storage stays empty, and count and items come
     * from this class's overrides.
     */
    public MediaGridAdapter(Context context, int resource, List items) {
        super(context, resource);
        this.context = context;
        checkedItems = new SparseBooleanArray();
        this.items = items;
        fileManager = new FileHelper();
        this.layoutResId = resource;
    }

    public FileEntry getEntry(int position) {
        return items.get(position);
    }

    public void clearSelection() {
        // Builds a new array, so a reference taken earlier from getCheckedItems keeps the old
        // state.
        checkedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void setChecked(int position, boolean isChecked) {
        if (isChecked) checkedItems.put(position, isChecked);
        else checkedItems.delete(position);
        notifyDataSetChanged();
    }

    public void deleteItem(FileEntry item) {
        fileManager.deleteFile(item.getPath(), context);
        // Removes by equals. No redraw is requested here, so the caller refreshes the grid.
        items.remove(item);
    }

    public void selectAll() {
        // Marks positions 0 to size-1; an empty list stores nothing.
        for (int i = 0; i < items.size(); i++)
            checkedItems.put(i, true);
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        // get returns false for a missing key, so an unselected position becomes selected.
        setChecked(position, !checkedItems.get(position));
    }

    public SparseBooleanArray getCheckedItems() {
        return checkedItems;
    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final MediaViewHolder viewHolder;
        if (convertView == null) {
            currentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    layoutResId, null);
            viewHolder = new MediaViewHolder();
            viewHolder.thumbnail = currentView.findViewById(R.id.imageviewforsc);
            viewHolder.progressBar = currentView.findViewById(R.id.progress);
            viewHolder.playIcon = currentView.findViewById(R.id.btnplay);
            viewHolder.eyeOverlay = currentView.findViewById(R.id.rl_hidden_eye);
            currentView.setTag(viewHolder);
            // Example: a 1080 px wide screen gives 360, so each cell is 340 by 340 px. The size is
            // set only when a cell is inflated; reused cells keep it.
            int screenWidth = ScreenUtils.getScreenWidth(context);
            int desiredWidth = screenWidth / 3;
            currentView.setLayoutParams(new AbsListView.LayoutParams(desiredWidth - 20, desiredWidth - 20));
        } else {
            currentView = convertView;
            viewHolder = (MediaViewHolder)currentView.getTag();
        }

        FileEntry entry = items.get(position);
        File file = new File(entry.getPath());
        // Paths inside the dot-prefixed hidden videos folder get the eye overlay. Both branches
        // set it because a reused cell carries its last state.
        if(file.getPath().contains("/WhatsDelete/.WhatsDelete Videos"))viewHolder.eyeOverlay.setVisibility(View.VISIBLE);
        else viewHolder.eyeOverlay.setVisibility(View.GONE);

        currentView.setTag(viewHolder);

        try {
            Glide.with(context).load(Uri.fromFile(file)).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // Runs once the thumbnail is ready and swaps the spinner for the play icon.
                    viewHolder.progressBar.setVisibility(View.GONE);
                    viewHolder.playIcon.setVisibility(View.VISIBLE);
                    return false;
                }
            }).into(viewHolder.thumbnail);
        } catch (Exception e) {
            // An error thrown while starting the request shows a short toast, and the cell is
            // still returned.
            Toast.makeText(context, "Something Went Wrong", Toast.LENGTH_SHORT).show();
        }
        return currentView;
    }

    @Override
    public void remove(Object object) {
        // ArrayAdapter.remove is routed here, so removing an entry deletes its file on storage,
        // not just the list entry.
        deleteItem((FileEntry) object);
    }

    class MediaViewHolder {
        ImageView thumbnail;
        ProgressBar progressBar;
        ImageView playIcon;
        RelativeLayout eyeOverlay;
    }
}
