/*
 * Renders a media detail screen from a MediaDetailHandler: a poster with artwork, title and
 * subtitle texts, an HTML description, a share menu, and two grids of navigation buttons. When the
 * item has audio, the first grid also gets a listen button with an optional download control.
 * initializeContent runs the setup steps once the view exists, starting with the handler's
 * playlist, and then shows the content. The fragment registers as a PlaylistLibrary listener in
 * onCreateView and unregisters in onDestroyView. In between, item updates, library changes, resume
 * and tab activation all refresh the download icon. Audio and video playback both hand a playlist
 * to the shared PlaybackController.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.ActionMenuView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.gridlayout.widget.GridLayout;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.util.AnalyticsTracker;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.LogoLoaderUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.TCAShareActionProvider;


import java.net.URL;
import java.util.List;

import com.lanmetra.thechurchapp.R;

import com.lanmetra.util.ImageLoader;
import com.bumptech.glide.Glide;

public class MediaDetailFragment extends HandlerFragment implements PlaylistLibrary.Listener
{
  private static final String TAG = "MediaDetailFragment";

  /**
   * Supplied only by the one-argument constructor; the no-argument constructor leaves it null. The
   * setup steps read it, so it must be set before initializeContent runs.
   */
  private MediaDetailHandler mediaDetail = null;

  private static final int ID_POSTER_CONTAINER = R.id.detail_poster_container;
  private static final int ID_ARTWORK = R.id.detail_artwork;
  private static final int ID_TITLE = R.id.detail_title;
  private static final int ID_SUBTITLE = R.id.detail_subtitle;
  private static final int ID_ALT1 = R.id.detail_alt1;
  private static final int ID_ALT2 = R.id.detail_alt2;
  private static final int ID_ALT3 = R.id.detail_alt3;
  private static final int ID_DESCRIPTION = R.id.detail_description;
  private static final int ID_PREBUTTONS = R.id.detail_pre_buttons;
  private static final int ID_POSTBUTTONS = R.id.detail_post_buttons;

  private static final int LAYOUT_BUTTON = R.layout.button;
  private static final int LAYOUT_LISTEN_BUTTON_WITH_DOWNLOAD = R.layout.button_listen_with_download;
  private static final int LAYOUT_LISTEN_BUTTON_NO_DOWNLOAD = R.layout.button_listen_no_download;

  private PlaylistItem item = null;

  public MediaDetailFragment()
  {
    super();
  }

  @SuppressLint("ValidFragment")
  public MediaDetailFragment(MediaDetailHandler mediaDetail)
  {
    super(mediaDetail);
    this.mediaDetail = mediaDetail;
  }

  /**
   * The view is added before its layout params are read, because addView gives a view inflated
   * without a parent default GridLayout.LayoutParams, which makes the cast valid. A width of -1
   * from getButtonWidthForGridLayout equals MATCH_PARENT.
   */
  private void addViewToGrid(View view, GridLayout gridLayout, int width, int height, int topMargin)
  {
    gridLayout.addView(view);
    GridLayout.LayoutParams params = (GridLayout.LayoutParams)view.getLayoutParams();
    // Odd child positions get Gravity.LEFT and even ones Gravity.RIGHT, so consecutive children
    // alternate between the two.
    int gravity = (gridLayout.getChildCount() % 2 == 1) ? Gravity.LEFT : Gravity.RIGHT;
    params.setGravity(gravity);
    params.width = width;
    params.height = height;
    params.topMargin = topMargin;
    view.setLayoutParams(params);
  }

  /**
   * Looks up the library's copy of the item so the decision uses its latest download state. A
   * finished or running download opens the mediaDownloads screen instead of starting again.
   * Analytics is logged only when downloadItem reports that a download actually started. Any other
   * state does nothing.
   */
  private void downloadAudio()
  {
    PlaylistItem item = PlaylistLibrary.getItem(mediaDetail.getPlaylistItem());
    switch (item.downloadState)
    {
    case DOWNLOAD_COMPLETE:
    case DOWNLOAD_PENDING:
    case DOWNLOAD_IN_PROGRESS:
      NavigationHandler.navigate("mediaDownloads", null, getContext());
      break;
    case ONLINE_FILE:
    case UNKNOWN:
      boolean downloadStarted = PlaylistLibrary.downloadItem(item);
      if (downloadStarted)
      {
        AnalyticsTracker.INSTANCE.trackEvent("download_started_from_media_detail", null);
      }
      break;
    }
  }

  /**
   * Returns null when there is no audio, so setupButtonGrid then adds no custom view. Only the
   * downloadable layout has the download cap, so its click handler is wired only in that branch.
   */
  private ViewGroup getAudioButtonView(boolean hasAudio, boolean downloadable)
  {
    ViewGroup listenButtonView = null;

    if (hasAudio)
    {
      ColorPalette theme = ApplicationInstance.getThemePalette();

      // first load the container
      if (downloadable)
      {
        listenButtonView = (ViewGroup)ViewUtils.inflate(LAYOUT_LISTEN_BUTTON_WITH_DOWNLOAD, null, getActivity());
        View download_button = listenButtonView.findViewById(R.id.detail_play_audio_button_action_cap);
        ViewUtils.setBackgroundTint(download_button, theme.block);
        download_button.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            downloadAudio();
          }
        });
      }
      else
      {
        listenButtonView = (ViewGroup)ViewUtils.inflate(LAYOUT_LISTEN_BUTTON_NO_DOWNLOAD, null, getActivity());
      }

      // hook up the listen button
      View play_button = listenButtonView.findViewById(R.id.detail_play_audio_button_action_main);
      play_button.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          playAudio();
        }
      });
      ViewUtils.setBackgroundTint(play_button, theme.block);
      View play_button_icon = listenButtonView.findViewById(R.id.button_listen_imageview);
      ViewUtils.setBackgroundTint(play_button_icon, theme.primaryAccent);
      ViewUtils.setTextColor(listenButtonView, R.id.button_listen_textview, theme.primaryAccent);
    }

    return listenButtonView;
  }

  /**
   * Returns -1 for a missing grid or one without exactly two columns, so the buttons get
   * MATCH_PARENT width. Worked example: a 1080 px screen with a ratio of 0.9 gives a grid width of
   * 972; with 24 px of scaled column spacing each button is (972 - 24) / 2 = 474 px.
   */
  private int getButtonWidthForGridLayout(GridLayout gridView)
  {
    int buttonWidthInPixels = -1;

    if (gridView == null || gridView.getColumnCount() != 2)
    {
      return buttonWidthInPixels;
    }

    int screenWidthInPixels = DeviceUtils.getDisplayMetrics().widthPixels;
    float buttonGridWidthPercentage = AppUtil.getFloatResource(R.dimen.detail_button_grid_width_ratio);
    int columnSpacing = getActivity().getResources().getDimensionPixelSize(R.dimen.button_column_spacing);
    float buttonGridWidth = screenWidthInPixels*buttonGridWidthPercentage;
    float totalXMargins = ViewUtils.scaleDimension(columnSpacing);
    buttonWidthInPixels = (int)((buttonGridWidth - totalXMargins)/2);

    Log.d(TAG, "2 column grid --> gridWidth(px)=" + buttonGridWidth + " buttonWidth (px)=" + buttonWidthInPixels);

    return buttonWidthInPixels;
  }

  private PlaybackController getPlayer()
  {
    return PlaybackController.getInstance();
  }

  private boolean hasPlayer()
  {
    return getPlayer() != null;
  }

  /**
   * Takes the player's current playlist, or its saved one when the current one is empty. If
   * comparePlaylist matches that list against the handler's playlist, the player's own list is
   * reloaded; otherwise the handler's list is. Playback always starts at index 0, and the third
   * argument is false here, while the video path passes true. A toast is shown when no player
   * instance exists yet.
   */
  private void playAudio()
  {
    if (hasPlayer())
    {
      List<PlaylistItem> playlistItems = getPlayer().getCurrentPlaylist();
      if (!StringUtils.hasItems(playlistItems))
      {
        playlistItems = getPlayer().getSavedPlaylist();
      }
      List<PlaylistItem> currentPlaylist = mediaDetail.getPlaylist();

      List<PlaylistItem> toPlay = (PlaylistUtil.comparePlaylist(currentPlaylist, playlistItems) ? playlistItems : currentPlaylist);
      {
        getPlayer().autoPlay = true;
        getPlayer().loadPlaylist(toPlay, 0, false);
        getPlayer().showPlayer(getActivity());
      }
    }
    else
    {
      AppUtil.showToast(getActivity(), getString(R.string.error_player_not_ready));
    }
  }

  /**
   * Chooses the icon from the item's download state: finished, pending or in progress, and any
   * other state as not downloaded. The icon is tinted with primaryAccent. Nothing happens when the
   * current layout has no download icon view.
   */
  private void setDownloadIcon(PlaylistItem item)
  {
    int iconId;
    switch (item.downloadState)
    {
    case DOWNLOAD_COMPLETE:
      iconId = R.drawable.icon_button_downloaded_mediadetail;
      break;
    case DOWNLOAD_PENDING:
    case DOWNLOAD_IN_PROGRESS:
      iconId = R.drawable.icon_button_downloading_mediadetail;
      break;
    default:
      iconId = R.drawable.icon_button_download;
      break;
    }
    ImageView imageView = (ImageView)findViewById(R.id.detail_play_audio_icon_download);
    if (imageView != null)
    {
      imageView.setBackgroundResource(iconId);
      ColorPalette theme = ApplicationInstance.getThemePalette();
      ViewUtils.setBackgroundTint(imageView, theme.primaryAccent);
    }
  }

  /**
   * Clears the grid first so that repeated setup does not duplicate buttons. The custom view is
   * added before the navigation buttons, so it takes the first slot. Items whose hideItem is true
   * are skipped and take no slot, which keeps the left/right alternation of the rest. Each click
   * navigates through the item's own handler, which shows an error on failure.
   */
  private void setupButtonGrid(GridLayout gridView, final List<NavigationItem> buttons, int buttonHeight, int topMargin, ViewGroup customView)
  {
    if (gridView != null)
    {
      gridView.removeAllViews();
      
      final int buttonWidth = getButtonWidthForGridLayout(gridView);
      if (customView != null)
      {
        addViewToGrid(customView, gridView, buttonWidth, buttonHeight, topMargin);
      }

      if (buttons != null)
      {
        for (final NavigationItem navItem : buttons)
        {
          if (navItem.hideItem())
          {
            continue;
          }

          Button button = (Button)ViewUtils.inflate(LAYOUT_BUTTON, null, getActivity());
          ViewUtils.setBackgroundTint(button, ApplicationInstance.getThemePalette().block);
          ViewUtils.setTextColor(button, ApplicationInstance.getThemePalette().primaryAccent);
          button.setText(navItem.getName());
          button.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View v)
            {
              NavigationHandler.navigateOrShowError(navItem.getNavigationHandler(), getActivity());
            }
          });

          addViewToGrid(button, gridView, buttonWidth, buttonHeight, topMargin);
        }
      }
    }
  }

  /**
   * Group 0 fills the pre-buttons grid with the listen button first, and group 1 fills the
   * post-buttons grid. The download icon is set last, after the listen button that holds it has
   * been inflated and added. getPlaylistItem must not return null here, because isDownloadable is
   * called on its result directly.
   */
  private void setupButtons()
  {
    ViewGroup listenButtonContainer = getAudioButtonView(mediaDetail.hasAudio(), mediaDetail.getPlaylistItem().isDownloadable());

    GridLayout preButtonsLayout = (GridLayout)getView().findViewById(ID_PREBUTTONS);
    GridLayout postButtonsLayout = (GridLayout)getView().findViewById(ID_POSTBUTTONS);

    int buttonHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.button_height);
    int buttonTopMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.button_top_margin);
    
    setupButtonGrid(preButtonsLayout, mediaDetail.getButtons(0), buttonHeight, buttonTopMargin, listenButtonContainer);
    setupButtonGrid(postButtonsLayout, mediaDetail.getButtons(1), buttonHeight, buttonTopMargin, null);

    setupDownloadIcon();
  }

  private void setupDivider()
  {
    // color the divider
    View divider = findViewById(R.id.detail_divider);
    if (divider != null)
    {
      divider.setBackgroundColor(ColorUtils.parseColor(ApplicationInstance.getThemePalette().block));
    }

    // get button container
    ViewGroup buttonContainer = (ViewGroup)findViewById(R.id.button_container);
    
    // hide button container and show divider when there is sharing data and a description, but no audio and no pre buttons
    if (divider != null && buttonContainer != null && mediaDetail.hasActionSheetData() && mediaDetail.description != null && !mediaDetail.hasAudio() && !mediaDetail.hasButtons(0))
    {
      // on tablets in portrait orientation
      if (DeviceUtils.isTablet() && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
      {
        // if there are no post buttons, then hide the button container and show the divider
        if (!mediaDetail.hasButtons(1))
        {
          buttonContainer.setVisibility(View.GONE);
          divider.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        // in all other cases, divider should show and the button container should be hidden
        buttonContainer.setVisibility(View.GONE);
        divider.setVisibility(View.VISIBLE);
      }
    }
  }

  private void setupDownloadIcon()
  {
    // set the initial download state (don't have to wait for an update, if it has already been set)
    View download_imageview = findViewById(R.id.detail_play_audio_icon_download);
    if (download_imageview != null)
    {
      PlaylistItem item = PlaylistLibrary.getItem(mediaDetail.getPlaylistItem());
      setDownloadIcon(item);
    }
  }

  /**
   * 0.5625 is 9/16, so the container gets a 16:9 box. For example, a 1080 px screen with a width
   * ratio of 1.0 gives 1080 × 607, since the cast truncates 607.5. These params must be set before
   * setupPosterImage runs, because it reads them to size the artwork.
   */
  private void setupPosterContainer()
  {
    ViewGroup poster_container = (ViewGroup)findViewById(ID_POSTER_CONTAINER);
    if (poster_container != null)
    {
      ViewGroup.LayoutParams layoutParams = poster_container.getLayoutParams();
      layoutParams.width = (int)(DeviceUtils.getDisplayMetrics().widthPixels*AppUtil.getFloatResource(R.dimen.detail_poster_width_ratio));
      layoutParams.height = (int)(layoutParams.width*0.5625f);
      poster_container.setLayoutParams(layoutParams);

      poster_container.setBackgroundColor(ColorUtils.parseColor(ApplicationInstance.getThemePalette().block));

      // clear the action bar spacer's margins when not in fullscreen mode
      ViewGroup actionBarSpacer = (ViewGroup)findViewById(R.id.action_bar_spacer);
      if ((actionBarSpacer != null) && !(getActivity() instanceof FullscreenFragmentActivity))
      {
        LinearLayout.LayoutParams actionBarSpacerLayoutParams = (LinearLayout.LayoutParams)actionBarSpacer.getLayoutParams();
        actionBarSpacerLayoutParams.setMargins(0, 0, 0, 0);
        actionBarSpacer.setLayoutParams(actionBarSpacerLayoutParams);
      }
    }

    setupPosterImage();
  }

  /**
   * Uses the poster container's size, or a square the width of the screen when there is no
   * container. The logo loader is placed in contentRootView at that size. The artwork URL is
   * requested for that width and loaded with the same override size; nothing is loaded when the
   * handler returns no URL.
   */
  private void setupPosterImage()
  {
    int height;
    int width;

    ViewGroup poster_container = (ViewGroup)findViewById(ID_POSTER_CONTAINER);
    if (poster_container != null)
    {
      ViewGroup.LayoutParams layoutParams = poster_container.getLayoutParams();
      width = layoutParams.width;
      height = layoutParams.height;
    }
    else
    {
      width = height = DeviceUtils.getScreenWidth();
    }

    // add logo preloader view
    LogoLoaderUtil.createLogoLoader(Glide.with(this), contentRootView, width, height);

    // now we add the artwork, if any
    ImageView artwork = (ImageView)findViewById(ID_ARTWORK);
    if (artwork != null)
    {
      URL artworkImageUrl = mediaDetail.getImageUrl(false, width);
      if (artworkImageUrl != null)
      {
        ImageLoader.load(artworkImageUrl.toString(), Glide.with(this))
            .override(width, height).into(artwork);
      }
    }
  }

  /**
   * mutate gives the share icon its own drawable state, so tinting it with secondaryAccent does
   * not change other users of the same drawable. The whole menu view is hidden when there is no
   * sharing data or the data is empty.
   */
  private void setupSharingView()
  {
    ActionMenuView sharingView = (ActionMenuView)findViewById(R.id.detail_share_action_menu_view);
    SharingData data = (mediaDetail != null ? mediaDetail.sharingData : null);
    if (sharingView != null)
    {
      sharingView.setPopupTheme(androidx.appcompat.R.style.ThemeOverlay_AppCompat_Light);
      TCAShareActionProvider.setup(getActivity(), sharingView.getMenu(), data, null);

      MenuItem shareItem = sharingView.getMenu().findItem(R.id.menuitem_share);
      if (shareItem != null)
      {
        ColorPalette theme = ApplicationInstance.getThemePalette();

        Drawable icon = DrawableCompat.wrap(shareItem.getIcon()).mutate();
        DrawableCompat.setTint(icon, ColorUtils.parseColor(theme.secondaryAccent));
        shareItem.setIcon(icon);
      }
    }

    ViewUtils.setVisible(sharingView, data != null && data.hasData());
  }

  /**
   * Extra subtitles 0 to 2 fill the three alt text views in order. The description is set as HTML,
   * unlike the plain-text fields above it.
   */
  private void setupTextViews()
  {
    ColorPalette theme = ApplicationInstance.getThemePalette();
    ViewUtils.setText(getView(), ID_TITLE, mediaDetail.title, true);
    ViewUtils.setTextColor(getView(), ID_TITLE, theme.primaryAccent);
    ViewUtils.setText(getView(), ID_SUBTITLE, mediaDetail.subtitle, true);
    ViewUtils.setTextColor(getView(), ID_SUBTITLE, theme.secondaryAccent);
    ViewUtils.setText(getView(), ID_ALT1, mediaDetail.getExtraSubtitle(0), true);
    ViewUtils.setTextColor(getView(), ID_ALT1, theme.secondaryAccent);
    ViewUtils.setText(getView(), ID_ALT2, mediaDetail.getExtraSubtitle(1), true);
    ViewUtils.setTextColor(getView(), ID_ALT2, theme.secondaryAccent);
    ViewUtils.setText(getView(), ID_ALT3, mediaDetail.getExtraSubtitle(2), true);
    ViewUtils.setTextColor(getView(), ID_ALT3, theme.secondaryAccent);
    ViewUtils.setChildHtml(getView(), ID_DESCRIPTION, mediaDetail.description, false);
    ViewUtils.setTextColor(getView(), ID_DESCRIPTION, theme.secondaryAccent);
  }

  /**
   * The overlay shows only when the handler has video, and its click listener is cleared
   * otherwise. The click follows the same playlist choice as playAudio but passes true as the load
   * flag. Unlike playAudio, it does nothing, with no toast, when no player exists.
   */
  private void setupVideoLayout()
  {
    boolean imgPlayButtonWillShow = mediaDetail.hasVideo();
    showIntermediaryPlayButton(imgPlayButtonWillShow);
    ImageButton imgPlayButtonOverlay = (ImageButton)findViewById(R.id.video_play_button_overlay);
    if (imgPlayButtonOverlay != null)
    {
      imgPlayButtonOverlay.setOnClickListener(imgPlayButtonWillShow ? new View.OnClickListener()
      {
        public void onClick(View v)
        {
          if (hasPlayer())
          {
            List<PlaylistItem> playlistItems = getPlayer().getCurrentPlaylist();
            if (!StringUtils.hasItems(playlistItems))
            {
              playlistItems = getPlayer().getSavedPlaylist();
            }
            List<PlaylistItem> currentPlaylist = mediaDetail.getPlaylist();

            List<PlaylistItem> toPlay = (PlaylistUtil.comparePlaylist(currentPlaylist, playlistItems) ? playlistItems : currentPlaylist);
            {
              getPlayer().autoPlay = true;
              getPlayer().loadPlaylist(toPlay, 0, true);
              getPlayer().showPlayer(getActivity());
            }
          }
        }
      } : null);
    }
  }
    
  @Override
  public int getLayoutResourceId()
  {
    return R.layout.detail;
  }

  @Override
  public void initializeContent()
  {
    // force the supported orientation
    if (!DeviceUtils.isTablet())
    {
      getActivity().setRequestedOrientation(getSupportedOrientations());
    }
    
    // Runs before every setup step that reads the handler.
    mediaDetail.initializePlaylist();
    setupPosterContainer();
    setupVideoLayout();
    setupSharingView();
    setupTextViews();
    setupDivider();
    setupButtons();
    setTitle(mediaDetail.getHeaderTitle());
    
    // keep hasMedia in sync with the available audio and video
    boolean hadMedia = mediaDetail.hasMedia;
    boolean hasMedia = (mediaDetail.hasAudio() || mediaDetail.hasVideo());
    // refreshOptionsMenu is called only after this update.
    if (hadMedia != hasMedia)
    {
      mediaDetail.hasMedia = hasMedia;
    }
    
    refreshOptionsMenu();

    showContent();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The background is set after the base view has been created. Registering as a library
    // listener here pairs with the removal in onDestroyView, so callbacks stop once the view is
    // gone.
    View view = super.onCreateView(inflater, container, savedInstanceState);
    setBackgroundColor(ColorUtils.parseColor(ApplicationInstance.getThemePalette().primary));

    PlaylistLibrary.addListener(this);
    return view;
  }

  @Override
  public void onDestroyView()
  {
    PlaylistLibrary.removeListener(this);
    super.onDestroyView();
  }

  /**
   * Only updates for this screen's item change the icon, and the updated item passed in is used
   * directly.
   */
  @Override
  public void onItemUpdated(PlaylistItem item)
  {
    if (item.matches(mediaDetail.getPlaylistItem()))
    {
      setDownloadIcon(item);
    }
  }

  /**
   * A whole-library change carries no item, so the item is fetched from the library again. The
   * null checks cover a fragment created without a handler.
   */
  @Override
  public void onLibraryChanged()
  {
    if (mediaDetail != null && mediaDetail.getPlaylistItem() != null)
    {
      PlaylistItem item = PlaylistLibrary.getItem(mediaDetail.getPlaylistItem());
      setDownloadIcon(item);
    }
  }

  @Override
  public void onResume()
  {
    // refresh the download icon in case the download state changed
    super.onResume();
    setupDownloadIcon();
  }

  @Override
  public void onTabActive(boolean isNewTabInFocus)
  {
    super.onTabActive(isNewTabInFocus);
    if (isNewTabInFocus)
    {
      // refresh the download icon in case the download state changed
      setupDownloadIcon();
    }
  }

  public void showIntermediaryPlayButton(boolean show)
  {
    View videoPlayButtonOverlay = findViewById(R.id.video_play_button_overlay);
    ViewUtils.setVisibility(videoPlayButtonOverlay, show, View.INVISIBLE, false);
  }

  /**
   * Ignores the given options and always uses the displayOptions of the theming instance.
   */
  @Override
  protected void updateLoadingView(DisplayOptions displayOptions)
  {
    super.updateLoadingView(ApplicationInstance.getInstanceForTheming().displayOptions);
  }
}
