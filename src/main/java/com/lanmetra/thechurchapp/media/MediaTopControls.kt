/*
 * Builds the bar shown above the audio and video players: it inflates its layout, sets up the
 * media route menu and wires the playlist, close and give buttons. The displayed state is pulled
 * from the PlaybackController singleton by refreshState, which runs once during construction and
 * again each time the owner calls it. The playlist dialog is created on the first playlist click
 * and kept until releaseListeners drops it, and onDetachedFromWindow dismisses it.
 */
package com.lanmetra.thechurchapp.media

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.handlers.common.ActionHandler
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.util.PlayerState
import com.lanmetra.util.ViewUtils
import casting.CastHelper
import com.lanmetra.thechurchapp.R

/**
 * Media top controls
 *
 * Controls View at top of Audio/Video Players
 *
 * @constructor
 *
 * @param context
 * @param attrs
 */
class MediaTopControls
/**
 * Instantiates a new Media top controls.
 *
 * @param context the context
 * @param attrs   the attrs
 */
(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    // Null until the first playlist click, and null again after releaseListeners.
    private var playlistDialog: MediaDialog? = null

    // Holds the state seen at the previous refresh; it starts as Idle so the first refreshState
    // binds the text and the give button.
    private var playbackState: PlayerState = PlayerState.Idle

    init {
        commonInit()
    }

    private fun commonInit() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The inflated layout is attached to this view, so the findViewById calls below search it.
        DataBindingUtil.inflate<ViewDataBinding>(inflater, R.layout.media_top_controls, this, true)

        // In the layout editor setup stops after inflation, so the menu, the listeners and the
        // controller are never touched.
        if (isInEditMode) return

        // Setup menu button
        val actionMenuView = findViewById<ActionMenuView>(R.id.media_route_action_menu_view)
        CastHelper.setUpMediaRouteMenu(actionMenuView.menu, context)

        // Setup playlist button
        val playlistButton = findViewById<ImageButton>(R.id.media_playlist_button)
        if (playlistButton != null) {
            playlistButton.setOnClickListener { view -> onPlaylistClick(this@MediaTopControls, view) }
        }

        val closeButton = findViewById<ImageButton>(R.id.media_close_button)
        closeButton?.setOnClickListener(View.OnClickListener { view -> onCloseClick(view) })

        // Set initial state on controls
        refreshState()
    }

    /**
     * Prepare the playlist dialog: refresh an existing one or create it.
     */
    private fun showPlaylistDialog() {
        // Does nothing when the layout has no playlist button. An existing dialog is dismissed and
        // its adapter refreshed, so the caller's show() reopens it with the current items.
        if (findViewById<View>(R.id.media_playlist_button) != null)
            if (playlistDialog != null) {
                playlistDialog!!.dismiss()
                playlistDialog!!.refreshAdapter()
            } else {
                playlistDialog = MediaDialog(context)
            }
    }

    /**
     * Bind now playing text
     *
     */
    private fun bindNowPlayingText() {
        val playlistItem = PlaybackController.getInstance().getCurrentItem()
        var title: String? = playlistItem?.title
        var subtitle: String? = playlistItem?.subtitle

        // Title and subtitle are shown only for video; for audio both are set to null.
        if (!PlaybackController.getInstance().isVideo) {
            title = null
            subtitle = null
        }

        ViewUtils.setText(findViewById<TextView>(R.id.title), title, true)
        ViewUtils.setText(findViewById<TextView>(R.id.subtitle), subtitle, true)
    }

    /**
     * Bind the give button, if applicable.
     */
    private fun bindGiveButton() {
        val giveButton = findViewById<ImageButton>(R.id.media_give_button)
        if (giveButton != null) {
            val playlistItem = PlaybackController.getInstance().getCurrentItem()
            // The give action is read once here and captured by the listener, so it stays tied to
            // the item that was current at bind time until the next bind.
            val giveAction = playlistItem?.activeMediaItem?.giveAction
            giveButton.setOnClickListener { view -> onGiveClick(giveAction, view) }
            // The button is visible only when the current item has a give action and the
            // controller has not hidden it.
            ViewUtils.setVisible(giveButton, giveAction != null && !PlaybackController.getInstance().giveButtonHidden)
        }
    }

    /**
     * Release listeners
     *
     */
    fun releaseListeners() {
        // Clears the playlist and give listeners, empties the dialog's adapter and drops the
        // dialog; the close button keeps its listener, and a later playlist click creates a new
        // dialog.
        val playlistButton = findViewById<ImageButton>(R.id.media_playlist_button)
        playlistButton?.setOnClickListener(null)

        if (playlistDialog != null) {
            playlistDialog!!.clearAdapter()
        }

        playlistDialog = null

        val giveButton = findViewById<ImageButton>(R.id.media_give_button)
        giveButton?.setOnClickListener(null)
    }

    /**
     * Dismiss playlist dialog
     *
     */
    fun dismissPlaylistDialog() {
        playlistDialog?.dismiss()
    }

    /**
     * Refresh the state of the controls.
     *
     */
    fun refreshState() {
        val previousPlaybackState = playbackState
        playbackState = PlaybackController.getInstance().state

        // Text and give button are rebound only when leaving Idle or entering Preparing: going
        // from Playing to Paused skips them, while Idle to Playing or any state to Preparing
        // rebinds both.
        if (previousPlaybackState == PlayerState.Idle || playbackState == PlayerState.Preparing) {
            bindGiveButton()
            bindNowPlayingText()
        }

        // The playlist button appears only when the playlist has two or more items.
        ViewUtils.setVisible(findViewById<View>(R.id.media_playlist_button), PlaybackController.getInstance().getPlaylistSize() > 1)

        if (this.playlistDialog != null) {
            // The dialog's list is refreshed whether or not it is currently showing.
            this.playlistDialog!!.refreshAdapter()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (!isInEditMode) {
            // Dismiss the playlist dialog once the controls are detached.
            this.playlistDialog?.dismiss()
        }
    }

    companion object {

        /**
         * On playlist click.
         *
         * @param view the view
         */
        private fun onPlaylistClick(controls: MediaTopControls, view: View) {

            // When there is no playlist button the dialog can stay null, and the safe call below
            // then shows nothing.
            controls.showPlaylistDialog()
            controls.playlistDialog?.show()
        }

        /**
         * On close click.
         *
         * @param view the view
         */
        private fun onCloseClick(view: View) {
            // Closes the player by finishing whichever activity is current; nothing happens when
            // there is none.
            val activity = TheChurchApp.getCurrentActivity()
            activity?.finish()
        }

        /**
         * On give click.
         *
         * @param giveAction the give action
         * @param view       the view
         */
        private fun onGiveClick(giveAction: ActionHandler?, view: View) {
            // A give action that is not a NavigationHandler is passed on as null.
            NavigationHandler.navigate(giveAction as? NavigationHandler, TheChurchApp.getAppContext());
        }
    }
}
