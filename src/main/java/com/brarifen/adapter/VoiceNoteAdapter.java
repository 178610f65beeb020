/*
 * Lists voice notes in a RecyclerView and plays one at a time through a single MediaPlayer shared
 * by all rows. playingPosition and currentHolder name the row that owns the player. A tap on that
 * row pauses or resumes playback; a tap on another row releases the player, resets the old row and
 * starts the new note. While a note plays, updateProgress posts a Handler message and
 * handleMessage moves the seek bar and re-posts it every 100 ms, until a pause or a reset of the
 * current row removes it. Each row also shows its file's modified date, a hidden-folder marker, a
 * selection background and a delete/share popup.
 */
package com.brarifen.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brarifen.LClasses.FileEntry;
import com.wamrr.whatdelete.messagebackup.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class VoiceNoteAdapter extends RecyclerView.Adapter implements Handler.Callback {

    private Context context;
    private List<FileEntry> voiceNotes;
    /**
     * Null when no note is prepared; stopPlayback releases it and sets it back to null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * -1 means no row owns the player. It is set on a tap and reset in stopPlayback.
     */
    private int playingPosition;
    /**
     * Holder of the playing row, or null once that row's view is recycled; updateProgress and
     * handleMessage read it.
     */
    private VoiceNoteViewHolder currentHolder;
    /**
     * Built with this adapter as its callback on the constructing thread's Looper, so tick
     * messages arrive on that thread.
     */
    private Handler handler;
    public List<FileEntry> allNotes;
    public List<FileEntry> selectedNotes;

    public VoiceNoteAdapter(Context context, List<FileEntry> voiceNotes, List<FileEntry> allNotes, List<FileEntry> selectedNotes) {
        this.context = context;
        this.voiceNotes = voiceNotes;
        this.playingPosition = -1;
        this.allNotes = allNotes;
        this.selectedNotes = selectedNotes;
        this.handler = new Handler(this);
    }

    @Override
    public int getItemCount() {
        return voiceNotes.size();
    }

    public VoiceNoteViewHolder createHolder(ViewGroup parent, int viewType) {
        return new VoiceNoteViewHolder(LayoutInflater.from(context).inflate(R.layout.rowforvoiceactivity, parent, false));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Delete pauses playback, removes the file and sends a reload broadcast; the adapter's lists
     * are not changed here.
     */
    private void showPopupMenu(ImageView view, final int position){
        PopupMenu popup = new PopupMenu(context, view);
        popup.getMenuInflater().inflate(R.menu.mymenu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                if (id == R.id.nav_delete) {
                    // Only pauses; the player is kept until stopPlayback or a tap on another row.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                    File voiceNoteFile = new File(voiceNotes.get(position).getPath());
                    if(voiceNoteFile.exists())voiceNoteFile.delete();
                    // The toast calls exists() again, so it reports failure when the file is still
                    // there after delete.
                    Toast.makeText(context, voiceNoteFile.exists() ? "Something Went Wrong" : "Voice note deleted Successfully.", Toast.LENGTH_SHORT).show();
                    sendReloadBroadcast();
                    return true;
                }else if (id == R.id.nav_share) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                    File voiceNoteFile = new File(voiceNotes.get(position).getPath());
                    // Shares a FileProvider content Uri, and the flag below grants read access on
                    // it to the receiving app.
                    Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".my.package.name.provider", voiceNoteFile);

                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.setType("audio/*");
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    try {
                        // A chooser lets the user pick the receiving app; a failure to start it is
                        // ignored.
                        context.startActivity(Intent.createChooser(sharingIntent, "Share Voice Notes"));
                    } catch (Exception ignored) {
                    }
                    return true;
                }
                return true;
            }
        });
        popup.show();
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        bindHolder((VoiceNoteViewHolder) holder, position);
    }

    @SuppressLint("SimpleDateFormat")
    public void bindHolder(final VoiceNoteViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        // A rebound row at the playing position becomes currentHolder, so the seek bar keeps
        // moving on the new view.
        if (position == playingPosition) {
            currentHolder = holder;
            updateProgress(holder);
        } else {
            // Other rows are cleared because a recycled holder may still show another note's
            // progress.
            resetHolder(holder);
        }

        FileEntry voiceNote = voiceNotes.get(position);
        File file = new File(voiceNote.getPath());

        holder.deleteShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured at bind time.
                showPopupMenu(holder.deleteShareButton, position);
            }
        });
        // Notes in the dot-prefixed hidden folder show the eye marker. Both branches set it
        // because holders are reused.
        if(file.getPath().contains("/WhatsDelete/.WhatsDelete Voice Notes"))holder.hiddenEye.setVisibility(View.VISIBLE);
        else holder.hiddenEye.setVisibility(View.GONE);
        try {
            long lastModifies = file.lastModified();
            // Formats the file's last-modified time in the default locale and time zone; a missing
            // file gives time 0.
            SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aaa");
            Date dateObject = new Date(lastModifies);
            String date = formatter.format(dateObject);
            holder.dateText.setText(date);
        } catch (Exception ignored) {
        }

        if (selectedNotes.contains(allNotes.get(position))) {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_selected_state));
        } else {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_normal_state));
        }
    }

    /**
     * Reads currentHolder and mediaPlayer, not the argument, so currentHolder must be set first. The tick
     * loop is started while playing and cancelled while paused.
     */
    private void updateProgress(VoiceNoteViewHolder holder) {
        // A note that could not be prepared leaves no player: the row goes back to idle.
        if (mediaPlayer == null) {
            stopPlayback();
            return;
        }
        // The maximum is the note's length in milliseconds, so progress and seekTo use one scale.
        currentHolder.seekBar.setMax(mediaPlayer.getDuration());
        currentHolder.seekBar.setProgress(mediaPlayer.getCurrentPosition());
        currentHolder.seekBar.setEnabled(true);
        if (mediaPlayer.isPlaying()) {
            // handleMessage re-posts each tick, so this one message starts a loop that runs every
            // 100 ms.
            handler.sendEmptyMessageDelayed(1845, 100);
            currentHolder.playButton.setImageResource(R.drawable.svg_pause_icon_new);
        } else {
            handler.removeMessages(1845);
            currentHolder.playButton.setImageResource(R.drawable.svg_play_icon_new);
        }
    }

    private void playAudio(String src) {
        File file = new File(src);
        Uri audioUri = Uri.fromFile(file);
        // create prepares the player at once. It returns null for a file it cannot open, and then
        // nothing plays.
        mediaPlayer = MediaPlayer.create(context, audioUri);
        if (mediaPlayer == null) return;
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // At the end of the note, the row is reset and the player is released.
                stopPlayback();
            }
        });
        mediaPlayer.start();
    }

    private void resetHolder(VoiceNoteViewHolder holder) {
        // Only the current row's loop is cancelled, so resetting another row leaves the playing
        // row's ticks running.
        if (holder == currentHolder)
            handler.removeMessages(1845);
        holder.seekBar.setEnabled(false);
        holder.seekBar.setProgress(0);
        holder.playButton.setImageResource(R.drawable.svg_play_icon_new);
    }

    /**
     * The row view is reset first, then the player is released and set to null, then the position
     * is cleared, so a later tap counts as a new note.
     */
    private void stopPlayback() {
        if (currentHolder != null) resetHolder(currentHolder);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playingPosition = -1;
    }

    public void releasePlayer() {
        // Does nothing when no player is held.
        if (mediaPlayer != null) stopPlayback();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        onViewRecycled((VoiceNoteViewHolder) holder);
    }

    public void onViewRecycled(VoiceNoteViewHolder holder) {
        super.onViewRecycled(holder);
        // When the playing row's view is recycled, its ticks stop and currentHolder is cleared, so
        // no tick moves a view now showing another note. Playback goes on, and a later bind at
        // that position picks it up.
        if (playingPosition == holder.getAdapterPosition()) {
            resetHolder(holder);
            currentHolder = null;
        }
    }

    // Refreshes the seek bar of the playing row every 100 ms
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1845:
                if (currentHolder != null)
                    currentHolder.seekBar.setProgress(mediaPlayer.getCurrentPosition());
                // Re-posts itself, which keeps the loop going until removeMessages cancels it.
                handler.sendEmptyMessageDelayed(1845, 100);
                return true;
        }
        return false;
    }

    class VoiceNoteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

        ImageView playButton;
        SeekBar seekBar;
        ImageView hiddenEye;
        TextView dateText;
        ImageView deleteShareButton;
        FrameLayout itemLayout;

        VoiceNoteViewHolder(View itemView) {
            super(itemView);
            playButton = itemView.findViewById(R.id.iv_play_pause);
            playButton.setOnClickListener(this);
            seekBar = itemView.findViewById(R.id.sb_seekbar);
            hiddenEye = itemView.findViewById(R.id.iv_hidden_eye);
            dateText = itemView.findViewById(R.id.tv_date);
            deleteShareButton = itemView.findViewById(R.id.iv_delete_share);
            itemLayout = itemView.findViewById(R.id.ll_listitem);
            seekBar.setOnSeekBarChangeListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is the row's current index, which may differ from the position
            // captured at bind time.
            if (getAdapterPosition() == playingPosition) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) mediaPlayer.pause();
                    else mediaPlayer.start();
                }
            } else {
                playingPosition = getAdapterPosition();
                // The old player is released here without stopPlayback, so the new playingPosition
                // set above is kept.
                if (mediaPlayer != null) {
                    if (currentHolder != null) resetHolder(currentHolder);
                    mediaPlayer.release();
                }
                // Set before playAudio and updateProgress, both of which rely on currentHolder.
                currentHolder = this;
                playAudio(voiceNotes.get(playingPosition).getPath());
            }
            // If create failed, updateProgress finds no player and stops playback.
            updateProgress(currentHolder);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek. setProgress calls from the tick loop report fromUser as false.
            if (fromUser) mediaPlayer.seekTo(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Sends a broadcast with a fixed action string so that a registered receiver can reload the
     * list.
     */
    private void sendReloadBroadcast(){
        Intent i = new Intent("the.hexcoders.whatsdeletf_reload_data");
        context.sendBroadcast(i);
    }
}
