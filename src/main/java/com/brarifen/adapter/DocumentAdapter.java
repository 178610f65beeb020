/*
 * Backs a three-column grid of document files. Each cell shows a type icon chosen from the file
 * extension, the file name, and an eye marker for files under a dot-prefixed documents folder.
 * Rows come from the caller's items list rather than ArrayAdapter's own storage, which is why
 * count, item and remove are overridden. Selection is a set of positions kept in a
 * SparseBooleanArray and changed through setSelected, toggleSelection, selectAll and
 * clearSelection, and each of these redraws the grid.
 */
package com.brarifen.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarifen.LClasses.FileEntry;
import com.brarifen.LClasses.FileHelper;
import com.brarifen.LClasses.ScreenUtils;
import com.wamrr.whatdelete.messagebackup.R;

import java.io.File;
import java.util.List;

public class DocumentAdapter extends ArrayAdapter {

    /**
     * Reused across getView calls to hold the view being filled, which each call returns.
     */
    View rowView;
    private Context context;
    /**
     * Holds only true entries: deselecting deletes the key, so get() falls back to false for both
     * unselected and never-touched positions.
     */
    private SparseBooleanArray selectedPositions;
    private int layoutResId;
    private List<FileEntry> items;
    FileHelper fileHelper;
    private LayoutInflater inflater;

    /**
     * The list is not passed to the superclass, so ArrayAdapter's own storage stays empty and
     * every lookup goes through items.
     */
    public DocumentAdapter(Context context, int layoutResId, List items) {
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
        // A new array replaces the old one, so an array fetched earlier from getSelectedPositions
        // keeps its old contents.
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
        // Passes the path to fileHelper.deleteFile, then drops the entry; nothing here redraws, so
        // the caller must call notifyDataSetChanged.
        fileHelper.deleteFile(item.getPath(), context);
        items.remove(item);
    }

    public void selectAll() {
        // Marks every position from 0 to items.size() - 1; an empty list selects nothing but still
        // redraws.
        for (int i = 0; i < items.size(); i++)
            selectedPositions.put(i, true);
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        // An unknown position reads as false, so the first toggle selects it.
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

        DocumentViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null root drops the layout's own root params, so square params are
            // set explicitly below.
            rowView = inflater.inflate(layoutResId, null);

            holder = new DocumentViewHolder();

            holder.icon = (ImageView) rowView.findViewById(R.id.imageviewforsc);
            holder.circleLayout = (RelativeLayout) rowView.findViewById(R.id.circle_layout);
            holder.hiddenEyeLayout = (RelativeLayout) rowView.findViewById(R.id.rl_hidden_eye);
            holder.nameText = (TextView) rowView.findViewById(R.id.txt_file_name);
            rowView.setTag(holder);

            int itemsWide = 3;
            // Example: a 1080-pixel screen gives 360 per column and a 340 x 340 cell. Recycled
            // views keep the params set when they were inflated.
            int cellWidth = ScreenUtils.getScreenWidth(context) / itemsWide;
            rowView.setLayoutParams(new AbsListView.LayoutParams(cellWidth - 20, cellWidth - 20));

        } else {
            rowView = convertView;
            holder = (DocumentViewHolder) rowView.getTag();
        }

        FileEntry item = items.get(position);
        File file = new File(item.getPath());

            // Marks files stored under the dot-prefixed documents folder with a substring test on
            // the full path.
            if (file.getPath().contains("/WhatsDelete/.WhatsDelete Documents")) {
                holder.hiddenEyeLayout.setVisibility(View.VISIBLE);
            } else {
                holder.hiddenEyeLayout.setVisibility(View.GONE);
            }


        rowView.setTag(holder);

        try {
            String fileName = file.getName();
            // lastIndexOf returns -1 when there is no dot, so the substring starts at 0 and the
            // whole name is tested; "report.pdf" yields "pdf".
            String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
            // Tests use contains and run in order, so "docx" picks the DOC icon while a plain
            // "doc" extension falls through to the generic file icon.
            if (extension.contains("pdf")) {
                holder.icon.setImageResource(R.drawable.bali_pdf);
                holder.nameText.setText("PDF");
            } else if (extension.contains("docx")) {
                holder.icon.setImageResource(R.drawable.bali_doc);
                holder.nameText.setText("DOC");
            } else if (extension.contains("zip")) {
                holder.icon.setImageResource(R.drawable.bali_zip);
                holder.nameText.setText("ZIP");
            } else if (extension.contains("rar")) {
                holder.icon.setImageResource(R.drawable.bali_rar);
                holder.nameText.setText("RAR");
            } else if (extension.contains("apk")) {
                holder.icon.setImageResource(R.drawable.bali_apk);
                holder.nameText.setText("APK");
            } else {
                holder.icon.setImageResource(R.drawable.bali_file);
                holder.nameText.setText("OTHER");
            }

            // Overwrites the type label set above, so the cell text shown is the file name.
            holder.nameText.setText(file.getName());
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
     * View references cached as the row's tag so recycled rows skip findViewById.
     */
    class DocumentViewHolder {
        ImageView icon;
        RelativeLayout circleLayout, hiddenEyeLayout;
        TextView nameText;
    }
}
