/*
 * Backs a ViewPager that shows one file per FileEntry, loading each file with Glide into an
 * ImageView with pinch-to-zoom. Pages whose file name ends in "mp4" show a play button that calls
 * ImageViewerActivity.playVideo. A tap on the image, told apart from a drag by a 10 px window,
 * toggles the activity's static controlsLayout between visible and invisible. The touch state and
 * the hidden flag are adapter fields, so all pages share one toggle. Page views are both created
 * and matched by identity, through instantiateItem and isViewFromObject.
 */
package com.brarifen.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler;
import com.bumptech.glide.Glide;
import com.brarifen.AppActivities.ImageViewerActivity;
import com.brarifen.LClasses.FileEntry;
import com.wamrr.whatdelete.messagebackup.R;

import java.io.File;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<FileEntry> items;
    /**
     * These three are overwritten on each instantiateItem call, so they always refer to the most
     * recently created page.
     */
    private ImageView playButton;
    private FileEntry currentItem;
    private File currentFile;
    /**
     * Touch position saved at ACTION_DOWN and shared by the listeners of all pages.
     */
    private float downX;
    private float downY;
    private boolean pressed = false;
    /**
     * Shared across pages, so a tap on any page flips the same state.
     */
    private boolean controlsHidden = false;

    public ImagePagerAdapter(Context context, List<FileEntry> items) {
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // attachToRoot is false because the view is added to container by hand below.
        View view = inflater.inflate(R.layout.rowforpageradapter, container, false);
        ImageView imageView = view.findViewById(R.id.imageView);
        playButton = view.findViewById(R.id.btn_play);
        currentItem = items.get(position);
        currentFile = new File(currentItem.getPath());
        // Only ever set to VISIBLE here; other files keep the visibility set in the layout.
        if (currentFile.getName().endsWith("mp4"))
            playButton.setVisibility(View.VISIBLE);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Any exception from starting playback is dropped, so a failed tap changes
                    // nothing on screen.
                    ImageViewerActivity.playVideo(context);
                } catch (Exception ignored) {
                }
            }
        });

        Glide.with(context).load(currentFile).into(imageView);


        try {
            // Extends the zoom handler, so pinch and pan still work: every event is passed on to
            // super after the tap check.
            imageView.setOnTouchListener(new ImageMatrixTouchHandler(context) {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {

                        case (MotionEvent.ACTION_DOWN):
                            downX = event.getX();
                            downY = event.getY();
                            pressed = true;
                            break;
                        case (MotionEvent.ACTION_MOVE):
                            // A move of 10 px or more along x or y cancels the tap, so a drag does
                            // not toggle the controls.
                            if (!(event.getX() < (downX + 10) && event.getX() > (downX - 10) && event.getY() < (downY + 10) && event.getY() > (downY - 10)))
                                pressed = false;
                            break;
                        case MotionEvent.ACTION_UP:
                            // True only if no move left the 10 px window since ACTION_DOWN.
                            if (pressed) {
                                if (!controlsHidden) {
                                    ImageViewerActivity.controlsLayout.setVisibility(View.INVISIBLE);
                                    controlsHidden = true;
                                } else {
                                    ImageViewerActivity.controlsLayout.setVisibility(View.VISIBLE);
                                    controlsHidden = false;
                                }
                            }
                            break;
                    }
                    return super.onTouch(view, event);
                }
            });
        } catch (Exception ignored) {

        }

        // The page view itself is the key object returned to the pager.
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast relies on the layout's root view being a RelativeLayout.
        container.removeView((RelativeLayout) object);
    }
}
