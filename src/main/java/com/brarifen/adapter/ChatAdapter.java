/*
 * Binds chat message rows from displayedMessages in reverse order, so the last entry appears at
 * the top. It colours each row by whether its entry is in selectedMessages. Both lists are held by
 * reference, so callers change them in place and then notify the adapter.
 */
package com.brarifen.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarifen.database.MessageEntry;
import com.wamrr.whatdelete.messagebackup.R;

import java.util.List;

/**
 * Messages of one chat, newest first: row position p shows the entry counted p from the end of
 * displayedMessages. Selected entries get the selected background.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> {

    Context context;
    private List<MessageEntry> messages;
    public List<MessageEntry> displayedMessages;
    public List<MessageEntry> selectedMessages;

    public ChatAdapter(Context context, List<MessageEntry> messages, List<MessageEntry> displayedMessages, List<MessageEntry> selectedMessages) {
        this.context = context;
        this.messages = messages;
        this.displayedMessages = displayedMessages;
        this.selectedMessages = selectedMessages;
    }

    @Override
    public int getItemCount() {
        // The row count follows displayedMessages alone.
        return displayedMessages.size();
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rowforchatmessage, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        // Reverses the index: with three entries, position 0 shows index 2 and position 2 shows
        // index 0.
        MessageEntry message = displayedMessages.get(displayedMessages.size() - 1 - position);
        holder.messageText.setText(message.getText());
        holder.dateText.setText(message.getDate());

        // contains compares entries with equals, so a row counts as selected only if the selection
        // holds that entry or one equal to it.
        if (selectedMessages.contains(message)) {
            // Both branches set a colour because rows are recycled; without the else, a reused row
            // would keep the selected background.
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_selected_state));
        } else {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_normal_state));
        }
    }

    class ChatViewHolder extends RecyclerView.ViewHolder {

        TextView messageText;
        TextView dateText;
        RelativeLayout itemLayout;

        ChatViewHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.tv_message);
            dateText = itemView.findViewById(R.id.tv_message_date);
            // The generic findViewById casts the result to the field's RelativeLayout type, so the
            // row layout's root view must be a RelativeLayout.
            itemLayout = itemView.findViewById(R.id.ll_listitem);
        }
    }
}
