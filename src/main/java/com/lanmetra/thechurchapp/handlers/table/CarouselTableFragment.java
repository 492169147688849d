/*
 * Adds a carousel pager above the table. initializeContent builds one CarouselTableAdapter per
 * view and then asks the handler to load each row's carousel content. onItemContentLoaded
 * refreshes a page when its content arrives. A tap opens the row under the current page, and
 * onDestroyView lets go of the pager and the adapter.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.DeviceUtils;

/**
 * Screen of a CarouselTableHandler: a pager of the rows' carousel images above the list of rows.
 * Tapping a page opens its row's handler.
 */
public class CarouselTableFragment extends TableFragment {

	private ViewPager viewPager = null;
	private CarouselTableAdapter carouselAdapter = null;

	public CarouselTableFragment() {
		super();
	}

	@SuppressLint("ValidFragment")
	public CarouselTableFragment(NavigationHandler handler) {
		super(handler);
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.table_carousel;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		return view;
	}

	@Override
	public void initializeContent() {
		super.initializeContent();

		// Nothing is shown until the rows exist. A layout without a pager also skips the carousel,
		// but super has already set up the table itself.
		if (!(handler instanceof CarouselTableHandler) || ((CarouselTableHandler) handler).tableRows == null || viewPager == null) {
			return;
		}
		if (carouselAdapter == null) {
			// Pages are sized to the screen width and to the height in the pager's layout params.
			carouselAdapter = new CarouselTableAdapter(getActivity(), (CarouselTableHandler) handler,
					DeviceUtils.getScreenWidth(), viewPager.getLayoutParams().height);
			carouselAdapter.setClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPage(viewPager.getCurrentItem());
				}
			});
			viewPager.setAdapter(carouselAdapter);
		} else {
			// Later calls only refresh the pages, so the adapter and its click listener stay the
			// same for the life of the view.
			carouselAdapter.notifyDataSetChanged();
		}
		((CarouselTableHandler) handler).loadItemContent();
	}

	/**
	 * Shows the page's content image once the row's carousel content has loaded.
	 */
	public void onItemContentLoaded(int position) {
		if (carouselAdapter != null) {
			carouselAdapter.refreshItem(position);
		}
	}

	private void openPage(int position) {
		if (!(handler instanceof CarouselTableHandler) || ((CarouselTableHandler) handler).tableRows == null
				|| position < 0 || position >= ((CarouselTableHandler) handler).tableRows.size()) {
			return;
		}
		ActionHandler rowHandler = ((CarouselTableHandler) handler).tableRows.get(position).getHandler();
		if (rowHandler instanceof NavigationHandler) {
			NavigationHandler.navigateOrShowError((NavigationHandler) rowHandler, getActivity());
		} else {
			NavigationHandler.navigateOrShowError(rowHandler, getActivity(), null, null);
		}
	}

	@Override
	public void onDestroyView() {
		// The pager is detached and the adapter released before the view goes. Both fields are
		// nulled, so the next onCreateView and initializeContent build fresh ones.
		if (viewPager != null) {
			viewPager.setAdapter(null);
		}
		if (carouselAdapter != null) {
			carouselAdapter.release();
		}
		carouselAdapter = null;
		viewPager = null;
		super.onDestroyView();
	}
}
