/*
 * Shows one stored media file in a VideoView. The file is resolved from the property item media id
 * before any layout is inflated. If it can't be found, or the player reports an error, the screen
 * toasts and closes. Playback starts on its own once the video is prepared and pauses whenever the
 * activity is paused.
 */
package com.cynevio.mobile.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import com.cynevio.mobile.R;
import com.cynevio.mobile.data.PropertyItemMediaTableHelper;
import com.cynevio.mobile.domain.PropertyItemMedia;
import com.cynevio.mobile.misc.ImageUtils;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.Utility;

import java.io.File;

/**
 * Plays one property item media file (a video) with the standard media controls. The media is
 * given by its property_item_media id in {@link #EXTRA_PROPERTY_ITEM_MEDIA}. When the file is not
 * on the device a toast is shown and the screen closes.
 */
public class MediaViewerActivity extends AppCompatActivity {

    private static final String TAG = LogUtils.makeLogTag(MediaViewerActivity.class);

    public static final String EXTRA_PROPERTY_ITEM_MEDIA = "extra_property_item_media";

    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lookup runs before setContentView, so a missing file closes the screen without ever
        // inflating the player.
        File mediaFile = getMediaFile(getIntent().getStringExtra(EXTRA_PROPERTY_ITEM_MEDIA));
        if (mediaFile == null) {
            Utility.showToast(this, R.string.media_viewer_file_missing);
            finish();
            return;
        }

        setContentView(R.layout.activity_media_viewer);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mVideoView = (VideoView) findViewById(R.id.media_viewer_video_view);

        // Anchoring to the VideoView places the playback controls over the video.
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);

        // Playback starts as soon as preparation finishes, with no tap needed.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mVideoView.start();
            }
        });

        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.w(TAG, "Cannot play media, what: " + what + ", extra: " + extra);
                Utility.showToast(MediaViewerActivity.this, R.string.media_viewer_cannot_play);
                finish();
                // Returning true marks the error as handled, so the player's default error
                // handling does not run after this toast.
                return true;
            }
        });

        // Setting the URI starts preparation, so both listeners above must be set before this
        // line.
        mVideoView.setVideoURI(Uri.fromFile(mediaFile));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mVideoView is still null when onCreate returned early for a missing file.
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the local file of the given property item media, or null when the media row, its
     * filename or the file itself is missing.
     */
    private static File getMediaFile(String propertyItemMediaId) {
        if (propertyItemMediaId == null) {
            Log.w(TAG, "No property item media id given");
            return null;
        }

        // A missing row gives a null filename, and that case takes the same exit as a row without
        // a filename.
        PropertyItemMedia media = new PropertyItemMediaTableHelper().getById(propertyItemMediaId);
        String filename = media != null ? media.getFilename() : null;
        if (filename == null) {
            Log.w(TAG, "No filename for property item media " + propertyItemMediaId);
            return null;
        }

        File file = ImageUtils.getImageOrMediaFile(filename);
        if (file == null || !file.exists()) {
            Log.w(TAG, "Media file not found: " + filename);
            return null;
        }
        return file;
    }
}
