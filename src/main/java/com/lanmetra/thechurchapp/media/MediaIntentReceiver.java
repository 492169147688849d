/*
 * Turns system broadcasts about audio output becoming noisy and about media buttons into calls on
 * the shared PlaybackController. onReceive maps buttons to play or pause requests through
 * handleMediaKey, which reports the action and then chooses between pause and stop. Next, previous
 * and stop keys go to the controller directly.
 */
package com.lanmetra.thechurchapp.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

public class MediaIntentReceiver extends BroadcastReceiver
{
    /**
     * Acts only on the pause and play key codes; any other code does nothing.
     */
    private void handleMediaKey(int key)
    {
        PlaybackController controller = PlaybackController.getInstance();

        switch(key)
        {
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                controller.reportAction("pause");

                //stop when there is no current index, otherwise pause
                if(controller.getCurrentIndex()<0)
                    controller.stop();
                else
                    controller.pause();
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                controller.reportAction("play");

                controller.play();
                break;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String intentAction = intent.getAction();

        // Output becoming noisy, such as headphones being removed, pauses only if something is
        // playing.
        if (intentAction.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        {
            //pause playback when audio output is about to become noisy
            if(PlaybackController.getInstance().isPlaying())
                handleMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
            return;
        }

        //everything below relates to media buttons
        if(!intentAction.equals(Intent.ACTION_MEDIA_BUTTON))
            return;

        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A button press sends a down and an up event; acting only on down handles each press
        // once.
        if(keyEvent.getAction()!=KeyEvent.ACTION_DOWN)
            return;

        PlaybackController controller = PlaybackController.getInstance();

        switch(keyEvent.getKeyCode())
        {
            // The play/pause toggle and the headset hook flip playback based on whether the
            // controller is currently playing.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                handleMediaKey(controller.isPlaying() ? KeyEvent.KEYCODE_MEDIA_PAUSE : KeyEvent.KEYCODE_MEDIA_PLAY);
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                handleMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
                break;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                handleMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
                break;

            case KeyEvent.KEYCODE_MEDIA_STOP:
                // Stop prepares the controller to stop and then pauses if it is playing; it never
                // calls stop directly, though the pause path stops when no item index is current.
                controller.prepareStop();
                if(controller.isPlaying())
                    handleMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
                break;

            case KeyEvent.KEYCODE_MEDIA_NEXT:
                controller.skipToNext();
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                controller.skipToPrevious();
                break;
        }
    }
}
