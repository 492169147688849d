/*
 * Fullscreen host for the post pager. Each time the top bar style changes, it pins the fragment
 * container's top to the parent's top, so content runs under the bar instead of below it.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;

import com.lanmetra.thechurchapp.R;

public final class ReaderPostActivity extends FullscreenFragmentActivity {
	@Override
	public void onTopBarStyleChanged() {
		super.onTopBarStyleChanged();
		
		// adjust the fragment container's constraints
		View fragmentContainer = findViewById(R.id.fragment_container);
		ViewGroup.LayoutParams existingLayoutParams = fragmentContainer.getLayoutParams();
		// If the container is not in a ConstraintLayout, its constraints are left unchanged.
		ConstraintLayout.LayoutParams layoutParams = (existingLayoutParams instanceof ConstraintLayout.LayoutParams) ? (ConstraintLayout.LayoutParams) existingLayoutParams : null;
		if (layoutParams != null) {
			layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
			// topToBottom is cleared so it no longer competes with the new top-to-parent
			// constraint.
			layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
			fragmentContainer.setLayoutParams(layoutParams);
		}		
	}
	
}
