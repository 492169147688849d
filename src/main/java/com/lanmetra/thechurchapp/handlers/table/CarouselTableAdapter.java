package com.lanmetra.thechurchapp.handlers.table;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ViewUtils;

import java.net.URL;

import com.lanmetra.thechurchapp.R;

/**
 * One pager page per table row, each page showing a large carousel image.
 */
public class CarouselTableAdapter extends PagerAdapter {
	
	private CarouselTableHandler tableHandler;
	private View.OnClickListener clickListener = null;
	private Context context;
	private View currentView = null;
	private int currentPosition = -1;
	private int imageWidth;
	private int imageHeight;
	
	public CarouselTableAdapter(Context _context, CarouselTableHandler _tableHandler, int _imageWidth, int _imageHeight) {
		context = _context;
		tableHandler = _tableHandler;
		imageWidth = _imageWidth;
		imageHeight = _imageHeight;
	}
	
	private String getImageUrl(int position) 
	{
		//first, see if the content is loaded (since it should be), and contains an image...
		
		CarouselContentHandler content = tableHandler.getItemContent(position);
		URL url = null;
		// Yields null when the content is missing, not loaded, or has no URL for this request.
		if(content != null && content.hasData()) {  
			url = content.images.getOptimalUrl(-1, 0, null);
		}
		
		if(url != null) {
			return url.toString();
		} else {
			return null;
		}
	}
	
	private void loadImage(View v, String url) 
	{
		final Context context = this.context;
		final View spinner = v.findViewById(R.id.loading_spinner);
		final ImageView iv = (ImageView)v.findViewById(R.id.carousel_image_large);

		//if the new image is actually new (not just resetting from being in the viewpager)...
		if(url != null && !url.equals(iv.getTag())) 
		{
			// The spinner is hidden when loading completes, whether or not it succeeded.
			spinner.setVisibility(View.VISIBLE);
			ImageLoader.loadImageWithListener(iv, url, true, new ImageLoader.LoadListener() {
				@Override
				public void onComplete(ImageView view, boolean success) {
					ViewUtils.animateVisibility(spinner, false, context);
				}
				@Override
				public void onStart(ImageView view) {
				}
				
			});
		} 
	}
	
	private void preloadImages()
	{
		// Preloads at imageWidth for every row whose content is already loaded. Rows without
		// content are skipped.
		for(int i = 0; i < tableHandler.tableRows.size(); i++) 
		{
			CarouselContentHandler content = tableHandler.getItemContent(i);
			if(content != null && content.hasData()) 
			{
				URL url = content.images.getOptimalUrl(imageWidth, 0, null);
				if(url != null)
				{
					ImageLoader.preload(url.toString());
				}
			}
		}
	}
	
	@Override
	public void destroyItem( ViewGroup container, int position, Object object ) 
	{
		View view = (View) object;
		ViewUtils.releaseView(view);
		container.removeView(view);
	}

	@Override
	public int getCount() {
		return tableHandler.tableRows.size();
	}

	
	@Override
	public Object instantiateItem(ViewGroup container, int position) 
	{
		Log.d("CarouselTableAdapter", "instantiateItem(" + position + ")");
		
		TableRow row = tableHandler.tableRows.get(position);
		// Positions are one-based, so the first page's row gets "1". TableRow.compareTo treats 0
		// as unset.
		row.setPosition(Integer.toString(position + 1));

		View view = ViewUtils.inflate(R.layout.table_carousel_item, null, context);
		container.addView(view);
		
		ImageView imageView = (ImageView)view.findViewById(R.id.carousel_image_large);
		imageView.setOnClickListener(clickListener);

		//first, see if the content is loaded (since it should be), and contains an image...		
		String url = getImageUrl(position);
		// The row thumbnail shows at once while the content image is missing or uncached.
		// setPrimaryItem later swaps in the full image.
		if(url == null || !ImageLoader.isCached(url)) //if no image in the content, then fall back to using the row thumbnail
		{
			//do our best to display the row thumbnail - a row without one keeps the content image, if any
			URL thumbnailUrl = row.getOptimalUrl((int)context.getResources().getDimension(R.dimen.small_carousel_thumbnail_width), 0, null);
			url = thumbnailUrl != null ? thumbnailUrl.toString() : url;
			ActionHandler content = tableHandler.getItemContent(position);
			if(content != null && !content.hasData()) //if the content exists but isn't loaded yet
				view.findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE); //show the spinner
		} 
		
		ImageLoader.loadImage(imageView, url, true);

		return view;
	}

	@Override
	public boolean isViewFromObject( View view, Object object ) {
		// Identity check against the view returned from instantiateItem.
		return view == object;
	}

	@Override
	public void restoreState( Parcelable parcelable, ClassLoader classLoader ) 
	{
	}

	/**
	 * Page state is not saved, and restoreState does nothing to match.
	 */
	@Override
	public Parcelable saveState() 
	{
		return null;
	}

	@Override
	public void setPrimaryItem( ViewGroup container, int position, Object object ) 
	{
		// Kept so refreshItem can reload the image on the page currently shown.
		currentView = (ViewGroup) object;
		currentPosition = position;
		String url = getImageUrl(position); //this is so we can check and see whether it's actually a new URL, or if we're just cycling back to a URL we've already seen...
		loadImage(currentView, url);
		
		super.setPrimaryItem(container, position, object);
	}
	
	public void refreshItem(int position)
	{
		// Only the current primary page is reloaded. Other pages pick up their image in
		// instantiateItem or setPrimaryItem.
		if(position == currentPosition && currentView != null) { //as long as we're on the right page
			String url = getImageUrl(position);
			loadImage(currentView, url);
		}
	}
	
	public void release()
	{
		// Must run before tableHandler is cleared, because preloadImages reads it. The adapter
		// cannot be used after release.
		preloadImages();
		context = null;
		currentView = null;
		tableHandler = null;
	}
	
	public void setClickListener(View.OnClickListener _clickListener)
	{
		clickListener = _clickListener;
	}

}
