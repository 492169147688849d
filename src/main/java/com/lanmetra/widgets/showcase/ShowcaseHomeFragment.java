/*
 * Shows a showcase card by id. The id comes from setShowcaseId or from saved state, the content
 * comes from the static showcase map, and any click on the card removes the fragment.
 */
package com.lanmetra.widgets.showcase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.lanmetra.thechurchapp.R;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ViewUtils;

/**
 * The home card of a showcase, shown over the current screen; a tap anywhere dismisses it.
 */
public class ShowcaseHomeFragment extends Fragment {
	private static final String KEY_SHOWCASE_ID = "showcase_id";

	private String showcaseId;

	public ShowcaseHomeFragment() {
		super();
	}

	public ShowcaseHomeFragment setShowcaseId(String showcaseId) {
		this.showcaseId = showcaseId;
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The id is not kept in the fragment arguments, so after recreation it comes only from the
		// state written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showcaseId = savedInstanceState.getString(KEY_SHOWCASE_ID);
		}

		View view = inflater.inflate(R.layout.showcase_home, container, false);
		ShowcaseContentHandler content = ShowcaseContentHandler.find(showcaseId);
		// If no showcase with that id is loaded, for example because the in-memory map is empty
		// after a process restart, the layout is shown without its content filled in.
		if (content != null) {
			ViewUtils.setText(view, R.id.title, content.title, true);
			ViewUtils.setText(view, R.id.subtitle, content.text, true);
			String imageUrl = content.images != null ? content.images.getOptimalUrlString(-1, 0, null) : null;
			ImageView image = (ImageView) view.findViewById(R.id.showcase_image);
			// The image view is hidden when there is no URL, so no empty space is left for it.
			ViewUtils.setVisible(image, imageUrl != null);
			if (imageUrl != null) {
				ImageLoader.loadImage(image, imageUrl, true);
			}
		}

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_SHOWCASE_ID, showcaseId);
	}

	public void dismiss() {
		if (isAdded()) {
			// commitAllowingStateLoss means a tap made after the state was saved still removes the
			// card instead of throwing.
			getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}
}
