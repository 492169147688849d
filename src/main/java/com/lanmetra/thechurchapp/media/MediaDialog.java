/*
 * Shows the current playlist in a bottom sheet list and turns taps into playback commands on the
 * PlaybackController singleton. The adapter is built lazily from the controller's playlist;
 * clearAdapter drops it and refreshAdapter installs a new one before notifying the list. Tapping
 * the playing item toggles play/pause, and tapping another item plays it.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.BaseSheet;
import com.lanmetra.thechurchapp.R;

import java.util.List;

public class MediaDialog extends BaseSheet implements AdapterView.OnItemClickListener {
	private PlaylistAdapter adapter;
	
	public MediaDialog(Context context) {
		super(context);

		setContentView(R.layout.bottom_sheet);

		ListView lv = findViewById(android.R.id.list);
		if (lv != null) {
			lv.setAdapter(getAdapter());
			lv.setOnItemClickListener(this);
		}
	}

	/**
	 * Built on first use from the controller's current playlist; after clearAdapter the next call
	 * builds a new one.
	 */
	private PlaylistAdapter getAdapter() {
		if (adapter == null) {
			adapter = new PlaylistAdapter(getContext(), PlaybackController.getInstance().getCurrentPlaylist());
		}
		return adapter;
	}

	public void refreshAdapter() {
		// After clearAdapter() the new adapter built from the current playlist goes on the list.
		ListView lv = findViewById(android.R.id.list);
		// Only a cleared adapter is replaced on the list; either way the current adapter is
		// notified.
		if (adapter == null && lv != null) {
			lv.setAdapter(getAdapter());
		}
		getAdapter().notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int index, long id) {
		// Taps outside the adapter's range close the sheet instead of changing playback.
		if (index < 0 || index >= getAdapter().getCount()) {
			dismiss();
			return;
		}

		List<PlaylistItem> items = PlaybackController.getInstance().getCurrentPlaylist();
		PlaylistItem currentItem = PlaybackController.getInstance().getCurrentItem();
		// The index is checked again against the controller's list before it is used.
		if (items.size() > index) {
			if ((items.get(index)).matches(currentItem)) {
				// if the index and the current item are matches, then the current item is the user's selection. When the user selects the current item,
				// we consider that to be a play / pause action.
				PlaybackController.getInstance().togglePlayPause();
			}
			else {
				// activate the user's selection
				PlaybackController.getInstance().playItemAt(index);
			}
		}
	}

	public void clearAdapter() {
		adapter = null;
	}

	private static class PlaylistAdapter extends ArrayAdapter<PlaylistItem> {
		private static final int rowLayoutId = R.layout.now_playing_playlist_row;
		
		public PlaylistAdapter(Context context, List<PlaylistItem> items) {
			super(context, rowLayoutId, items);
		}
		
		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			// Positions past the end produce no row.
			if (index >= getCount()) return null;

			View v = convertView == null ? ViewUtils.inflate(rowLayoutId, null, getContext()) : convertView;
			PlaylistItem item = getItem(index);
			int currentIndex = PlaybackController.getInstance().getCurrentIndex();
			
			// Track numbers are one-based: index 0 shows 1.
			ViewUtils.setText(v, R.id.row_track_number, Integer.toString(index + 1), false);
			ViewUtils.setText(v, R.id.row_track_title, item.title, false);
			
			// update the currently playing icon
			boolean isCurrentIndex = index == currentIndex;
			// Only the current row is tinted, but visibility is set on every row because rows are
			// recycled.
			if (isCurrentIndex) {
                ViewUtils.setTintList(v.findViewById(R.id.row_playing_indicator), ColorUtils.toColorStateList(ApplicationInstance.getCurrentInstance().getTintColor()));
            }
			ViewUtils.setVisible(v.findViewById(R.id.row_playing_indicator), isCurrentIndex);
			return v;
		}
	}
}
