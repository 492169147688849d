/*
 * Shows the full-screen media player screen and keeps its look in step with the shared
 * PlaybackController. onCreate syncs the controller, applies keep-screen-on, registers
 * playbackStateListener and colours the system bars; onDestroy removes that listener.
 * updateSystemBarColors remembers the last PlayerState it saw in playbackState, so it repaints
 * only when playback starts. Picture-in-picture entry and exit are passed on to the controller.
 */
package com.lanmetra.thechurchapp.media;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.databinding.Observable;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.PlayerState;

import com.lanmetra.thechurchapp.R;

public class MediaActivity extends FullscreenFragmentActivity {
    /**
     * Starts as Idle so the first updateSystemBarColors call always repaints.
     */
    private PlayerState playbackState = PlayerState.Idle;
    private Observable.OnPropertyChangedCallback playbackStateListener = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int i) {
            updateSystemBarColors();
        }
    };

    private void updateSystemBarColors() {
        PlayerState lastPlaybackState = playbackState;
        // The new state is stored before the check, so the next call compares against it.
        playbackState = PlaybackController.getInstance().getState();

        // Ignore changes when playback is active, since playback always starts from Idle or Preparing.
        if (lastPlaybackState != PlayerState.Idle &&
                playbackState != PlayerState.Preparing) {
            // Repaints only if the previous state was Idle or the new one is Preparing.
            // Playing→Paused returns here; Idle→Playing and Paused→Preparing repaint.
            return;
        }

        // Change system bar colors based on playback state.
        int targetColorId = R.color.transparent;
        if (PlaybackController.getInstance().active && PlaybackController.getInstance().isPlaying()) {
            // The tinted colour is used only when the controller is both active and playing; every
            // other state gives transparent bars.
            targetColorId = R.color.now_playing_status_bar;
        }
        int color = ContextCompat.getColor(TheChurchApp.getAppContext(), targetColorId);

        // The navigation and status bars always get the same colour.
        getWindow().setNavigationBarColor(color);
        getWindow().setStatusBarColor(color);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.media_activity;
    }

    @Override
    // This override is necessary to change the activity animation when finish() is called.
    public void finish() {
        super.finish();
        // No enter animation; the closing screen uses the showcase exit animation.
        overridePendingTransition(0, R.anim.showcase_content_exit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate, so it is already false while the base activity sets up.
        PlaybackController.getInstance().keepAlive = false;

        super.onCreate(savedInstanceState);

        View decorView = getWindow().getDecorView();

        // Let the content be laid out behind the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            // Older releases use system UI flags for the same edge-to-edge layout.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // Let the window draw the system bar backgrounds.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Apply the keep screen on state if syncing did not change whether playback is active.
        boolean wasPlaybackActive = PlaybackController.getInstance().isPlaybackActive();
        PlaybackController.getInstance().syncState();
        // The keep-screen-on flag is applied only if syncState left the active state unchanged;
        // for example, active before and after gives setKeepScreenOn(true).
        if (wasPlaybackActive == PlaybackController.getInstance().isPlaybackActive()) {
            setKeepScreenOn(wasPlaybackActive);
        }

        // Registered after the sync and followed by an immediate update, so the bars match the
        // current state straight away.
        PlaybackController.getInstance().addOnPropertyChangedCallback(playbackStateListener);
        updateSystemBarColors();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Remove listeners to avoid memory leaks
        PlaybackController.getInstance().removeOnPropertyChangedCallback(playbackStateListener);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

        PlaybackController.getInstance().setPictureInPicture(isInPictureInPictureMode);
        if (!isInPictureInPictureMode) {
            // Leaving picture-in-picture also restores the launcher task through AppUtil.
            AppUtil.restoreLauncherTask();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sync the playback state
        PlaybackController.getInstance().syncState();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Picture-in-picture is entered on user leave only when the controller allows it.
        if (PlaybackController.getInstance().canEnterPictureInPicture())
            PlaybackController.getInstance().enterPictureInPicture(this);
    }

    /**
     * Returning false keeps the options menu from being shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hide menu
        return false;
    }
}
