/*
 * Shows a RecyclerView list of chats, one row per TitleEntry in chats, each with a round picture,
 * the chat title and the chat's latest message. The picture path comes from matching the title
 * against the file names in paths, and Glide loads it with disk and memory caching off, falling
 * back to the logo. The latest message is read from MessageDatabase on an AsyncTask and written
 * only if the row still carries the same chat tag. A row is shown as selected when the entry of
 * allChats at the same position is in selectedChats; both lists are public and shared with
 * callers.
 */
package com.brarifen.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brarifen.database.MessageDatabase;
import com.brarifen.database.TitleEntry;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.wamrr.whatdelete.messagebackup.R;

import java.util.ArrayList;
import java.util.List;

public class ChatListAdapter2 extends RecyclerView.Adapter {

    Context context;
    /**
     * Rows shown by this adapter; its size is the item count and its titles drive each bind.
     */
    private List<TitleEntry> chats;
    /**
     * File paths searched by findImagePath. The last four characters of each file name are cut off
     * before the compare, so a dot and three-letter extension such as ".jpg" is dropped.
     */
    private ArrayList<String> paths;
    /**
     * Read by index in bindHolder, so callers keep allChats in the same order as chats.
     */
    public List<TitleEntry> allChats;
    public List<TitleEntry> selectedChats;
    /**
     * Opened once per adapter in the constructor and then used from background tasks.
     */
    MessageDatabase chatDatabase;

    public ChatListAdapter2(Context context, List<TitleEntry> chats, ArrayList<String> paths, List<TitleEntry> allChats, List<TitleEntry> selectedChats) {
        this.context = context;
        this.paths = paths;
        this.chats = chats;
        this.allChats = allChats;
        this.selectedChats = selectedChats;
        chatDatabase = new MessageDatabase(this.context);
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    /**
     * Inflates with parent for layout params but attachToRoot false, because RecyclerView attaches
     * the row itself.
     */
    public ChatViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rowforlistviewallchat, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    /**
     * Matches name against each file name with its last four characters removed. For example,
     * "/x/Ann.jpg" gives "Ann". Names shorter than four characters throw, and the caller then
     * shows the logo. With no match, the logo resource id is returned instead of a path.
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
        // Returned as an Integer resource id. The Object return type lets one Glide load call take
        // either a path String or an id.
        return R.drawable.logo;
    }

    @SuppressLint("StaticFieldLeak")
    private void loadLastMessage(final String chatName, final TextView messageView){
        // The anonymous task holds references to the adapter and the TextView, which is why the
        // lint warning is suppressed on the method.
        AsyncTask<Void, Void, Void> lastMessageTask = new AsyncTask<Void, Void, Void>() {
            String lastMessage;

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Runs off the main thread. lastMessage is a field of the task so that
                // onPostExecute can read the value on the main thread.
                lastMessage = chatDatabase.getLatestChatText(chatName);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // A recycled row now showing another chat keeps that chat's text.
                if (chatName.equals(messageView.getTag())) messageView.setText(lastMessage);
            }
        };
        // The tag is set before execute so that the check in onPostExecute compares against the
        // newest bind of this row.
        messageView.setTag(chatName);
        lastMessageTask.execute();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ChatViewHolder) holder, position);
    }

    public void bindHolder(ChatViewHolder holder, int position) {
        String chatName = chats.get(position).getTitle();
        try {
            // With both caches skipped, each bind reads the file again, so a file changed at the
            // same path is not served from an old cached copy. A null title throws from equals
            // once paths is non-empty, and the catch shows the logo.
            Glide.with(context).load(findImagePath(chatName)).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(holder.circleImage);
        } catch (Exception ignore) {
            holder.circleImage.setImageResource(R.drawable.logo);
        }
        holder.nameText.setText(chatName);
        loadLastMessage(chatName, holder.lastMessageText);

        // Membership uses TitleEntry equality on the allChats entry at this index, not on the
        // chats entry.
        if (selectedChats.contains(allChats.get(position))) {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_selected_state));
        } else {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_normal_state));
        }
    }

    /**
     * Looks up the row's child views once, when the row is created, so binds do no view searches.
     */
    class ChatViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        RelativeLayout circleLayout;
        ImageView circleImage;
        RelativeLayout itemLayout;
        TextView lastMessageText;

        ChatViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_chat_name);
            circleLayout = itemView.findViewById(R.id.rl_circle);
            circleImage = itemView.findViewById(R.id.iv_circle);
            itemLayout = itemView.findViewById(R.id.ll_listitem);
            lastMessageText = itemView.findViewById(R.id.tv_last_message);
        }
    }

    /**
     * Reads from chats, the shown list, not from allChats.
     */
    public String getChatName(int position) {
        return chats.get(position).getTitle();
    }
}
