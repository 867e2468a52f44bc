/*
 * Keeps one shared ExoPlayer that buffers a deal's video and opens the video screen once playback
 * can start. play() opens the screen directly when the config has no URL or player setup throws.
 * Otherwise it shows a progress dialog, replaces any earlier player and starts loading the URL. A
 * one-shot listener then dismisses the dialog and launches the screen. getPlayer() exposes the
 * current player, and release() frees it along with the bitmap.
 */
package com.zalrolix.screens.mydeals.upsell.product.pca;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;

public class PcaVideoPlayer {

    private static PcaVideoPlayer instance;
    private SimpleExoPlayer player;
    private ProgressDialog progressDialog;
    private Bitmap thumbnail;
    private String videoUrl;

    private PcaVideoPlayer() {

    }

    /**
     * Lazily creates the single instance; the second null check inside the lock stops two threads
     * that both saw null from each building one.
     */
    public static PcaVideoPlayer getInstance() {
        if (instance == null) {
            synchronized(PcaVideoPlayer.class) {
                if (instance == null)
                    instance = new PcaVideoPlayer();
            }
        }

        return instance;
    }

    public void play(final Context context, final UpsellProductFactory.ProductConfig config) {
        String videoUrl = config.getVideoUrl();
        if (TextUtils.isEmpty(videoUrl)) {
            Intent intent = new Intent(context, MDGiftPCAVideoActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            context.startActivity(intent);
            return;
        }

        this.videoUrl = videoUrl;
        try {
            showProgressDialog(context);

            // Keeps a small buffer of 1 to 2 seconds and treats playback as ready after 0.5
            // seconds. A -1 byte target leaves the size limit unset, so the time thresholds
            // decide.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(1000, 2000, 500, 0)
                    .setTargetBufferBytes(-1)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build();

            // The field is overwritten next, so an earlier player must be released here or its
            // resources stay held.
            if (player != null)
                player.release();
            player = new SimpleExoPlayer.Builder(context).setLoadControl(loadControl).setVideoScalingMode(
                    C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING).build();
            MediaItem mediaItem = MediaItem.fromUri(videoUrl);
            player.setMediaItem(mediaItem);
            // Opens the video screen once the player has buffered enough to play, or once loading fails.
            player.addListener(new Player.EventListener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_READY || state == Player.STATE_IDLE) {
                        dismissProgressDialog();
                        // Detached on the first READY or IDLE so later state changes, such as after a
                        // seek or rebuffer, don't open the screen again.
                        player.removeListener(this);
                        Intent intent = new Intent(context, MDGiftPCAVideoActivity.class);
                        // The extra is true only when the config value is exactly "1"; null or any
                        // other string gives false.
                        intent.putExtra("INTENT_PARAM_SHOW_DIALOG", "1".equals(config.getShowOrderCompleteMessage()) ? true : false);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        context.startActivity(intent);
                        return;
                    }
                }
            });
            // The listener is attached before prepare(), so the first state change reported during
            // loading is not missed.
            player.prepare();
        } catch (Exception e) {
            Intent intent = new Intent(context, MDGiftPCAVideoActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            context.startActivity(intent);
        }
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    private void showProgressDialog(final Context context) {
        if (progressDialog == null)
            progressDialog = new ProgressDialog(context);
        // Title and message are resource strings with "..." appended.
        progressDialog.setTitle(context.getString(AppResources.StringIds.progressDialogTitle)+"...");
        progressDialog.setMessage(context.getString(AppResources.StringIds.progressDialogMessage)+"...");
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // Nulling the field makes the next showProgressDialog() build a new dialog bound to that
        // call's context.
        progressDialog = null;
    }

    /**
     * After this, getPlayer() returns null until play() builds a new player.
     */
    public void release() {
        videoUrl = null;
        progressDialog = null;
        if (thumbnail != null) {
            thumbnail.recycle();
            thumbnail = null;
        }

        if (player != null) {
            player.release();
            player = null;
        }
    }
}
