/*
 * Pages through saved files in full screen, using static fields to hand over state. start stores
 * the list and index, onCreate builds the pager from them, and each page change writes
 * currentIndex back so that playVideo opens the item being shown. The file-name label always
 * follows currentIndex.
 */
package com.brarifen.AppActivities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarifen.LClasses.FileEntry;
import com.brarifen.adapter.ImagePagerAdapter;
import com.wamrr.whatdelete.messagebackup.R;

import java.io.File;
import java.util.List;

/**
 * Pages through the static imageList, starting at currentIndex. start() must set both before this
 * activity is created.
 */
public class ImageViewerActivity extends AppCompatActivity {
    /**
     * The overlay showing the current file's name; ImagePagerAdapter hides and shows it on a tap.
     */
    public static RelativeLayout controlsLayout;
    /**
     * Static, so VideoPlayerActivity receives the same list object through playVideo. Changes a
     * caller makes to this list also show up here.
     */
    public static List<FileEntry> imageList;
    /**
     * Set by start and by page swipes. It must be a valid index into imageList, because
     * showFileName reads that entry.
     */
    public static int currentIndex;

    ViewPager viewPager;
    TextView fileNameText;

    /**
     * Stores the list by reference along with the position, then launches. A null context only
     * stores them, and launch failures are ignored.
     */
    public static void start(Context context, List<FileEntry> imageList, int position) {

        ImageViewerActivity.imageList = imageList;
        ImageViewerActivity.currentIndex = position;

        if (context != null) {
            try {
                context.startActivity(new Intent(context, ImageViewerActivity.class));

            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Opens the video player on the page currently shown.
     */
    public static void playVideo(Context context) {
        VideoPlayerActivity.start(context, imageList, currentIndex);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        controlsLayout = (RelativeLayout) findViewById(R.id.controls_layout);
        fileNameText = (TextView) findViewById(R.id.tv_file_name);
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        viewPager.setAdapter(new ImagePagerAdapter(this, imageList));
        // The jump to the start page happens before the listener is added, so it does not trigger
        // onPageSelected. That is why showFileName is called directly on the next line.
        viewPager.setCurrentItem(currentIndex);
        showFileName();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeping the index in step with the pager lets playVideo open the page the user
                // is looking at.
                currentIndex = position;
                showFileName();
            }
        });
    }

    private void showFileName() {
        // Only the last path segment is shown: "/x/y/clip.jpg" becomes "clip.jpg".
        fileNameText.setText(new File(imageList.get(currentIndex).getPath()).getName());
    }
}
