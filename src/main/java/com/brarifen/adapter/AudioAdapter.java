/*
 * Shows audio files in a RecyclerView list and plays one of them at a time inside its own row. All
 * rows share a few pieces of state: a single MediaPlayer, the adapter position it plays
 * (playingPosition) and the holder currently showing it (currentHolder). A row's play button
 * starts, pauses or switches playback, and updateProgress then syncs that row's seek bar and icon.
 * While audio plays, a Handler message re-posts itself every 100 ms to move the seek bar, and the
 * chain is cut whenever the row is reset or playback pauses. Binding and recycling reattach or
 * detach the playing row as views are reused, and each row's popup menu deletes or shares its
 * file.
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

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AudioAdapter extends RecyclerView.Adapter implements Handler.Callback {

    /**
     * Read only for the selection tint: the entry at a row's index is looked up here and tested
     * against selectedItems, so this list must be at least as long as items.
     */
    public List<FileEntry> entries;
    public List<FileEntry> selectedItems;
    /**
     * Holder whose seek bar and button mirror the player; it becomes null when that row's view is
     * recycled, and the player keeps running with no row showing it.
     */
    private AudioViewHolder currentHolder;
    private MediaPlayer mediaPlayer;
    /**
     * Adapter position of the row being played, or -1 when no player is active.
     */
    private int playingPosition;
    /**
     * Drives the row count and the file paths used for playback, delete and share.
     */
    private List<FileEntry> items;
    private Context context;
    private Handler handler;

    public AudioAdapter(Context context, List<FileEntry> items, List<FileEntry> entries, List<FileEntry> selectedItems) {
        this.context = context;
        this.items = items;
        this.playingPosition = -1;
        this.entries = entries;
        this.selectedItems = selectedItems;
        // Handler(Callback) binds to the looper of the constructing thread, so the adapter must be
        // built on the UI thread for the refresh messages to touch views.
        this.handler = new Handler(this);
    }

    /**
     * The row index i is captured when the menu is built. Both actions pause any running audio
     * first, whichever row it belongs to.
     */
    private void showPopupMenu(ImageView anchor, final int i) {
        PopupMenu popupMenu = new PopupMenu(this.context, anchor);
        popupMenu.getMenuInflater().inflate(R.menu.mymenu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int id = menuItem.getItemId();
                if (id == R.id.nav_delete) {
                    if (AudioAdapter.this.mediaPlayer != null && AudioAdapter.this.mediaPlayer.isPlaying()) {
                        AudioAdapter.this.mediaPlayer.pause();
                    }
                    File file = new File(AudioAdapter.this.items.get(i).getPath());
                    if (file.exists()) {
                        file.delete();
                    }
                    // The message is chosen by checking existence after the delete attempt, so a
                    // file that was already gone also reports success.
                    Toast.makeText(AudioAdapter.this.context, file.exists() ? "Something Went Wrong" : "Audio file deleted Successfully.", Toast.LENGTH_SHORT).show();
                    // The items list is not changed here; the reload broadcast is the only
                    // follow-up to a delete.
                    AudioAdapter.this.sendReloadBroadcast();
                    return true;
                } else if (id != R.id.nav_share) {
                    return true;
                } else {

                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                    File file = new File(items.get(i).getPath());
                    // The content Uri comes from a FileProvider whose authority is the package
                    // name plus a fixed suffix; getUriForFile throws unless that authority matches
                    // a declared provider.
                    Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".my.package.name.provider", file);

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("audio/*");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    // Lets the app picked in the share sheet read the content Uri without holding
                    // storage permission itself.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // A failure to start the chooser is swallowed, so sharing then simply does
                    // nothing.
                    try {
                        context.startActivity(Intent.createChooser(intent, "Share Voice Notes"));
                    } catch (Exception e) {
                    }
                    return true;
                }
            }
        });
        popupMenu.show();
    }

    // Periodic seek bar update while audio is playing
    @Override
    public boolean handleMessage(Message message) {
        // Returning false for other codes lets the handler fall back to its own handling. Each
        // 1845 message copies the position in milliseconds to the seek bar and posts the next one
        // 100 ms later, about ten updates a second, until removeMessages breaks the chain.
        if (message.what != 1845) {
            return false;
        }
        this.currentHolder.seekBar.setProgress(this.mediaPlayer.getCurrentPosition());
        this.handler.sendEmptyMessageDelayed(1845, 100);
        return true;
    }

    private void startPlayback(String path) {
        // MediaPlayer.create returns null when the file cannot be prepared; updateProgress checks
        // for that null next.
        this.mediaPlayer = MediaPlayer.create(this.context, Uri.fromFile(new File(path)));
        if (this.mediaPlayer != null) {
            this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // When the track ends the row is reset and the player released, so the next
                    // click on any row creates a new player.
                    AudioAdapter.this.stopPlayback();
                }
            });
            this.mediaPlayer.start();
        }
    }

    /**
     * Only the current holder can have refresh messages queued, so messages are cleared only for
     * it. Any other reused holder just returns to idle: a disabled seek bar at 0 and the play
     * icon.
     */
    private void resetHolder(AudioViewHolder audioViewHolder) {
        if (audioViewHolder == this.currentHolder) {
            this.handler.removeMessages(1845);
        }
        audioViewHolder.seekBar.setEnabled(false);
        audioViewHolder.seekBar.setProgress(0);
        audioViewHolder.playPauseButton.setImageResource(R.drawable.svg_play_icon_new);
    }

    private void stopPlayback() {
        // The row is reset before the player is released, while currentHolder still points at it;
        // currentHolder itself is left unchanged.
        if (this.currentHolder != null) {
            resetHolder(this.currentHolder);
        }
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        this.playingPosition = -1;
    }

    /**
     * The argument is not read; the work targets currentHolder, which callers set beforehand. The
     * seek bar's maximum is the duration in milliseconds, so progress and seekTo values map
     * straight to playback time.
     */
    private void updateProgress(AudioViewHolder audioViewHolder) {
        // A file that could not be opened leaves no player: the row goes back to idle.
        if (this.mediaPlayer == null) {
            stopPlayback();
            return;
        }
        this.currentHolder.seekBar.setMax(this.mediaPlayer.getDuration());
        this.currentHolder.seekBar.setProgress(this.mediaPlayer.getCurrentPosition());
        this.currentHolder.seekBar.setEnabled(true);
        // A playing player starts the refresh loop and shows the pause icon; a paused one stops
        // the loop and shows the play icon, so one click toggles both.
        if (this.mediaPlayer.isPlaying()) {
            this.handler.sendEmptyMessageDelayed(1845, 100);
            this.currentHolder.playPauseButton.setImageResource(R.drawable.svg_pause_icon_new);
            return;
        }
        this.handler.removeMessages(1845);
        this.currentHolder.playPauseButton.setImageResource(R.drawable.svg_play_icon_new);
    }

    private void sendReloadBroadcast() {
        this.context.sendBroadcast(new Intent("the.hexcoders.whatsdeletf_reload_data"));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Inflates against the parent to get its layout params, with attachToRoot false because
     * RecyclerView attaches the view itself.
     */
    public AudioViewHolder createHolder(ViewGroup viewGroup, int i) {
        return new AudioViewHolder(LayoutInflater.from(this.context).inflate(R.layout.rowforaudioactivity, viewGroup, false));
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        onViewRecycled((AudioViewHolder) holder);
    }

    @Override
    @SuppressLint({"RecyclerView", "SimpleDateFormat"})
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindHolder((AudioViewHolder) holder, i);
    }

    /**
     * If the recycled view was showing the playing row, its refresh messages are cleared and
     * currentHolder dropped, so the loop never writes into a view rebound to another position.
     * Playback itself continues.
     */
    public void onViewRecycled(AudioViewHolder audioViewHolder) {
        super.onViewRecycled(audioViewHolder);
        if (this.playingPosition == audioViewHolder.getAdapterPosition()) {
            resetHolder(audioViewHolder);
            this.currentHolder = null;
        }
    }

    @SuppressLint({"RecyclerView", "SimpleDateFormat"})
    public void bindHolder(final AudioViewHolder audioViewHolder, final int i) {
        // Holders are reused, so each bind either adopts this holder as the playing row and
        // resyncs it, or clears playing state left over from an earlier position.
        if (i == this.playingPosition) {
            this.currentHolder = audioViewHolder;
            updateProgress(audioViewHolder);
        } else {
            resetHolder(audioViewHolder);
        }
        File file = new File(this.items.get(i).getPath());
        audioViewHolder.shareDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured at bind time, not a fresh adapter position.
                showPopupMenu(audioViewHolder.shareDeleteButton, i);
            }
        });
        if (file.getPath().contains("/WhatsDelete/.WhatsDelete Audio")) {
            audioViewHolder.hiddenEyeIcon.setVisibility(View.VISIBLE);
        } else {
            audioViewHolder.hiddenEyeIcon.setVisibility(View.GONE);
        }
        try {
            // Formats the file's modification time on a 12-hour clock with an AM/PM marker;
            // File.lastModified returns 0 for a missing file, which formats as the epoch.
            audioViewHolder.dateText.setText(new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aaa").format(new Date(file.lastModified())));
        } catch (Exception e) {
        }


        // Matches the entry at index i against the selected set through FileEntry equality in
        // contains.
        if (selectedItems.contains(entries.get(i))) {
            audioViewHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_selected_state));
        } else {
            audioViewHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_normal_state));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    /**
     * Stops and releases any active player and does nothing when there is none.
     */
    public void releasePlayer() {
        if (this.mediaPlayer != null) {
            stopPlayback();
        }
    }

    /**
     * Holds one row's controls and handles its play-button clicks and seek-bar drags by acting on
     * the adapter's shared player state.
     */
    class AudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

        ImageView playPauseButton;
        SeekBar seekBar;
        CircleImageView circleImage;
        TextView dateText;

        ImageView shareDeleteButton;
        FrameLayout itemLayout;
        ImageView hiddenEyeIcon;

        AudioViewHolder(View view) {
            super(view);
            this.playPauseButton = (ImageView) view.findViewById(R.id.iv_play_pause);
            this.playPauseButton.setOnClickListener(this);
            this.seekBar = (SeekBar) view.findViewById(R.id.sb_seekbar);
            hiddenEyeIcon = (ImageView) view.findViewById(R.id.iv_hidden_eye);
            this.circleImage = (CircleImageView) view.findViewById(R.id.iv_circle);
            this.dateText = (TextView) view.findViewById(R.id.tv_date);
            this.shareDeleteButton = (ImageView) view.findViewById(R.id.iv_delete_share);
            this.itemLayout = (FrameLayout) view.findViewById(R.id.ll_listitem);
            this.seekBar.setOnSeekBarChangeListener(this);
        }

        @Override
        public void onClick(View view) {
            // A click on the playing row toggles pause and resume on the same player. A click on
            // any other row makes it the playing one: any old row is reset, any old player
            // released, and a new player created for this row's file.
            if (getAdapterPosition() == AudioAdapter.this.playingPosition) {
                if (AudioAdapter.this.mediaPlayer != null) {
                    if (AudioAdapter.this.mediaPlayer.isPlaying()) {
                        AudioAdapter.this.mediaPlayer.pause();
                    } else {
                        AudioAdapter.this.mediaPlayer.start();
                    }
                }
            } else {
                AudioAdapter.this.playingPosition = getAdapterPosition();
                if (AudioAdapter.this.mediaPlayer != null) {
                    if (AudioAdapter.this.currentHolder != null) {
                        AudioAdapter.this.resetHolder(AudioAdapter.this.currentHolder);
                    }
                    AudioAdapter.this.mediaPlayer.release();
                }
                AudioAdapter.this.currentHolder = this;
                AudioAdapter.this.startPlayback(AudioAdapter.this.items.get(AudioAdapter.this.playingPosition).getPath());
            }
            // Runs on both paths so the icon and refresh loop match the new state; if the new file
            // could not be opened, it sends this row back to idle.
            AudioAdapter.this.updateProgress(AudioAdapter.this.currentHolder);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
            // Only user drags seek. The handler's own setProgress calls report fromUser as false,
            // so they do not seek back. The seek bar is enabled only on the active row.
            if (fromUser) {
                AudioAdapter.this.mediaPlayer.seekTo(i);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
