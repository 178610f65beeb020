/*
 * Lists chats in a RecyclerView with a round picture and the chat title in each row. Pictures are
 * found by comparing the title with each path's file name minus its last four characters. Glide
 * loads the picture with disk and memory caching off, and the logo is used when nothing matches or
 * the load throws. A row is marked selected when the entry of allChats at the same position is in
 * selectedChats.
 */
package com.brarifen.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brarifen.database.TitleEntry;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.wamrr.whatdelete.messagebackup.R;

import java.util.ArrayList;
import java.util.List;

public class OtherChatListAdapter extends RecyclerView.Adapter {
    Context context;
    private List<TitleEntry> chats;
    private ArrayList<String> paths;
    public List<TitleEntry> allChats;
    public List<TitleEntry> selectedChats;

    public OtherChatListAdapter(Context context, List<TitleEntry> chats, ArrayList<String> paths, List<TitleEntry> allChats, List<TitleEntry> selectedChats) {
        this.context = context;
        this.paths = paths;
        this.chats = chats;
        this.allChats = allChats;
        this.selectedChats = selectedChats;
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself.
     */
    public OtherChatViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rowforlistotherchat, parent, false);
        return new OtherChatViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    /**
     * Example: "/x/Ann.jpg" becomes "Ann". A file name shorter than four characters throws
     * StringIndexOutOfBoundsException, which bindHolder catches.
     */
    public Object findImagePath(String name) {
        for (int p = 0; p < paths.size(); p++) {
            //cut path
            String myPath = paths.get(p).substring(paths.get(p).lastIndexOf("/") + 1);
            //discard extension
            String fileName = myPath.substring(0, myPath.length() - 4);
            if (name.equals(fileName)) {
                return paths.get(p);
            }
        }
        // An Integer resource id, which Glide loads as a drawable.
        return R.drawable.logo;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((OtherChatViewHolder) holder, position);
    }

    public void bindHolder(OtherChatViewHolder holder, int position) {
        String chatName = chats.get(position).getTitle();
        try {
            // A null title or a short file name throws inside this try, and the row then shows
            // the logo instead of the image a recycled row had.
            Glide.with(context).load(findImagePath(chatName)).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(holder.circleImage);
        } catch (Exception ignore) {
            holder.circleImage.setImageResource(R.drawable.logo);
        }
        // A null title leaves the TextView unchanged, so a reused row keeps the name it showed
        // before.
        if (chatName != null) {
            holder.nameText.setText(chatName);
        }

        // Membership uses TitleEntry equality on the allChats entry at this index, so allChats
        // follows the same order as chats.
        if (selectedChats.contains(allChats.get(position))) {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_selected_state));
        } else {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_normal_state));
        }
    }

    class OtherChatViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        RelativeLayout circleLayout;
        ImageView circleImage;
        RelativeLayout itemLayout;

        OtherChatViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_chat_name);
            circleLayout = itemView.findViewById(R.id.rl_circle);
            circleImage = itemView.findViewById(R.id.iv_circle);
            itemLayout = itemView.findViewById(R.id.ll_listitem);
        }
    }

    /**
     * Reads from chats, the shown list.
     */
    public String getChatName(int position) {
        return chats.get(position).getTitle();
    }
}
