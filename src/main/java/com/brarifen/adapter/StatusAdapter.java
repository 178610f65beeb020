/*
 * Backs a three-column grid of saved status media, each cell showing a Glide thumbnail loaded from
 * the file's Uri. A play icon marks names ending in mp4, and an eye marker marks files under a
 * dot-prefixed status folder. A listener hides the cell's progress spinner once Glide finishes,
 * whether or not the load succeeded. Selection is a set of positions in a SparseBooleanArray,
 * changed through setSelected, toggleSelection, selectAll and clearSelection, each followed by a
 * redraw; remove deletes the backing file too.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brarifen.LClasses.FileEntry;
import com.brarifen.LClasses.FileHelper;
import com.brarifen.LClasses.ScreenUtils;
import com.wamrr.whatdelete.messagebackup.R;

import java.io.File;
import java.util.List;

public class StatusAdapter extends ArrayAdapter {

    /**
     * Holds the view being filled by the current getView call, which is also its return value.
     */
    View rowView;
    private Context context;
    /**
     * Keeps only selected positions as true keys, so get() yields false for anything deselected or
     * never touched.
     */
    private SparseBooleanArray selectedPositions;
    private int layoutResId;
    private List<FileEntry> items;
    FileHelper fileHelper;
    private LayoutInflater inflater;
    /**
     * Overwritten on every getView call with the current cell's file name; it only carries that
     * name to the mp4 check.
     */
    private String fileName;

    /**
     * Items is kept here and not handed to super, so every count and lookup is overridden to read
     * it.
     */
    public StatusAdapter(Context context, int layoutResId, List items) {
        super(context, layoutResId);
        this.context = context;
        selectedPositions = new SparseBooleanArray();
        this.layoutResId = layoutResId;
        this.items = items;
        fileHelper = new FileHelper();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public FileEntry getFileItem(int position) {
        return items.get(position);
    }


    public void clearSelection() {
        // Swaps in a new array, so an array handed out earlier by getSelectedPositions keeps the
        // old selection.
        selectedPositions = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void setSelected(int position, boolean isSelected) {
        if (isSelected)
            selectedPositions.put(position, isSelected);
        else
            selectedPositions.delete(position);
        notifyDataSetChanged();
    }

    public void deleteItem(FileEntry item) {
        // Calls fileHelper.deleteFile with the entry's path and then drops the entry; the caller
        // must call notifyDataSetChanged to redraw.
        fileHelper.deleteFile(item.getPath(), context);
        items.remove(item);
    }

    public void selectAll() {
        // Sets every position from 0 to items.size() - 1 as selected.
        for (int i = 0; i < items.size(); i++)
            selectedPositions.put(i, true);
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        // Unknown positions read as false, so the first toggle selects.
        setSelected(position, !selectedPositions.get(position));
    }

    public SparseBooleanArray getSelectedPositions() {
        return selectedPositions;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getFileItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        StatusViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null root the layout's root params are lost, so a square size is set
            // explicitly below.
            rowView = inflater.inflate(layoutResId, null);

            holder = new StatusViewHolder();


            holder.thumbnail = (ImageView) rowView.findViewById(R.id.imageviewforsc);
            holder.progressBar = (ProgressBar) rowView.findViewById(R.id.progress);
            holder.tickIcon = (ImageView) rowView.findViewById(R.id.imagetick);
            holder.playIcon = (ImageView) rowView.findViewById(R.id.playbtn);
            holder.hiddenEyeLayout = (RelativeLayout) rowView.findViewById(R.id.rl_hidden_eye);

            rowView.setTag(holder);
            int itemsWide = 3;
            int cellWidth = ScreenUtils.getScreenWidth(context) / itemsWide;
            // Example: a 1080-pixel screen gives 360 per column and a 340 x 340 cell; recycled
            // views keep these params from when they were inflated.
            rowView.setLayoutParams(new AbsListView.LayoutParams(cellWidth - 20, cellWidth - 20));

        } else {
            rowView = convertView;
            holder = (StatusViewHolder) rowView.getTag();
        }

        FileEntry item = items.get(position);
        File file = new File(item.getPath());
        fileName = file.getName();

        // The test is case-sensitive and checks the name's ending with no dot, so "clip.mp4" shows
        // the play icon while "clip.MP4" does not.
        if (fileName.endsWith("mp4")) {
            holder.playIcon.setVisibility(View.VISIBLE);
        } else {
            holder.playIcon.setVisibility(View.GONE);
        }

            // Shows the eye marker when the full path contains the dot-prefixed status folder.
            if (file.getPath().contains("/WhatsDelete/.WhatsDelete Status")) {
                holder.hiddenEyeLayout.setVisibility(View.VISIBLE);
            } else {
                holder.hiddenEyeLayout.setVisibility(View.GONE);
            }

        try {

            // A final copy of the holder that the anonymous listener can capture.
            final StatusViewHolder h = holder;
            // Glide tracks the request per target ImageView, so a load into a recycled cell
            // replaces the one started for its earlier position.
            Glide.with(context)
                    .load(Uri.fromFile(file))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException glideException, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false lets Glide go on with its default handling, so the
                            // image or failure still reaches the view.
                            h.progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            h.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(holder.thumbnail);
        } catch (Exception e) {
            Toast.makeText(context, "Something Went Wrong", Toast.LENGTH_SHORT).show();
        }

        return rowView;
    }


    @Override
    public void remove(Object item) {
        deleteItem((FileEntry) item);
    }

    /**
     * View references stored as the row's tag so recycled cells skip findViewById.
     */
    public class StatusViewHolder {
        ImageView thumbnail;
        ProgressBar progressBar;
        ImageView tickIcon;
        ImageView playIcon;
        RelativeLayout hiddenEyeLayout;
    }
}
