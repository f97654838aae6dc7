/*
 * Holds the child views of one gallery item, each found once by id from the item's layout. When
 * the layout has a video view, a listener owned by this tag is attached to it. That listener loops
 * the video once it is prepared and swallows playback errors.
 */
package com.ixsatec.android.pok.model;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixsatec.android.pok.R;
import com.ixsatec.android.pok.views.POKVideoView;

public class GalleryItemTag {
    public ImageView image;
    public POKVideoView video;
    public TextView title;
    public TextView subreddit;
    public ImageView plus;
    public ImageView play;
    public String requested;
    public String loaded;
    public ProgressBar progress;
    public int pos;
    public PerViewMediaListener listener;
    /**
     * Read when the video becomes prepared, so it must be set before playback is prepared for the
     * crop to apply.
     */
    public boolean crop;

    public GalleryItemTag(View v) {
        image = (ImageView)v.findViewById(R.id.gallery_item_pic);
        video = (POKVideoView)v.findViewById(R.id.gallery_item_vid);
        if (video != null) {
            listener = new PerViewMediaListener();
            video.setOnPreparedListener(listener);
            video.setOnErrorListener(listener);
        }
        title = (TextView)v.findViewById(R.id.gallery_item_title);
        subreddit = (TextView)v.findViewById(R.id.gallery_item_subreddit);
        plus = (ImageView)v.findViewById(R.id.gallery_album_expand);
        progress = (ProgressBar)v.findViewById(R.id.progress);
        play = (ImageView)v.findViewById(R.id.gallery_play);
    }

    class PerViewMediaListener implements
            MediaPlayer.OnPreparedListener,
            MediaPlayer.OnErrorListener {

        @Override
        @TargetApi(16)
        public void onPrepared(MediaPlayer player) {
            // Video scaling modes exist only from API 16, so older devices, or crop set to false,
            // keep the player's default scaling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && crop) {
                player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            }
            // Looping is set before start, so the clip repeats with no completion handling.
            player.setLooping(true);
            player.start();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error as handled, so MediaPlayer skips its follow-up
            // handling, such as calling a completion listener.
            return true;
        }
    }
}
