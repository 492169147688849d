/*
 * Lays out location pins as child views over a solid background. setPosition, setLocationPins and
 * the ratio setters store state and request a layout. onMeasure forces one side from the other
 * when a ratio is set, and onLayout projects the centre and every pin into Web Mercator pixels,
 * placing each pin relative to the view's middle. Pin clicks come back through onClick, which
 * reads the Location from the pin's tag.
 */
package com.lanmetra.widgets.tcaMapView;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.handlers.location.Location;

import java.util.List;

import com.lanmetra.thechurchapp.R;

/**
 * Stand-in for the map renderer (a Google Maps view), which cannot be had here: it draws no
 * tiles, only a plain background with one marker view per location pin, each placed by the Web
 * Mercator projection around the centre position and zoom, its tip on the location. Tapping a
 * pin reports its location to the pin listener.
 */
public class TCAMapView extends FrameLayout implements View.OnClickListener {
	public interface OnPinClickListener {
		void onPinClick(Location location);
	}

	private static final int BACKGROUND_COLOR = 0xFFDDE3E8;

	private MapPosition position = new MapPosition();
	/**
	 * 0 means no ratio is set; heightRatio wins when both are set.
	 */
	private float heightRatio = 0;
	private float widthRatio = 0;
	private OnPinClickListener pinClickListener;

	public TCAMapView(Context context) {
		super(context);
		setBackgroundColor(BACKGROUND_COLOR);
	}

	public void setPosition(MapPosition position) {
		this.position = position;
		requestLayout();
	}

	public MapPosition getPosition() {
		return position;
	}

	/**
	 * One marker per location that has a position; the location's own pin drawable when it has
	 * one.
	 */
	public void setLocationPins(List<Location> locations) {
		// onLayout reads every child's tag as a Location, so this view must hold only the pins
		// made here.
		removeAllViews();
		for (Location location : locations) {
			if (!location.hasPosition()) {
				continue;
			}
			ImageView pin = new ImageView(getContext());
			Drawable drawable = location.getMapPin();
			pin.setImageDrawable(drawable != null ? drawable : getContext().getDrawable(R.drawable.map_pin));
			pin.setContentDescription(location.title);
			pin.setTag(location);
			pin.setOnClickListener(this);
			// Taps go to the pins only while the map is enabled.
			pin.setClickable(isEnabled());
			addView(pin, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		// setLocationPins gives new pins their clickable state from isEnabled, so together the two
		// paths keep every pin in step with the map.
		super.setEnabled(enabled);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setClickable(enabled);
		}
	}

	public void setOnPinClickListener(OnPinClickListener listener) {
		pinClickListener = listener;
	}

	/**
	 * The height follows the width: 0.5625 gives 16:9.
	 */
	public void setHeightRatio(float heightRatio) {
		this.heightRatio = heightRatio;
		requestLayout();
	}

	/**
	 * The width follows the height, at height / widthRatio: 0.7 gives 40:28.
	 */
	public void setWidthRatio(float widthRatio) {
		this.widthRatio = widthRatio;
		requestLayout();
	}

	@Override
	public void onClick(View v) {
		if (pinClickListener != null && v.getTag() instanceof Location) {
			pinClickListener.onPinClick((Location) v.getTag());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (heightRatio > 0) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Example: a width of 1080 px with ratio 0.5625 gives 607.5, rounded to a height of
			// exactly 608 px.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(width * heightRatio), MeasureSpec.EXACTLY);
		} else if (widthRatio > 0) {
			int height = MeasureSpec.getSize(heightMeasureSpec);
			// Example: a height of 700 px with ratio 0.7 gives a width of exactly 1000 px.
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(height / widthRatio), MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		double centreX = projectX(position.longitude);
		double centreY = projectY(position.latitude);
		int width = right - left;
		int height = bottom - top;
		for (int i = 0; i < getChildCount(); i++) {
			View pin = getChildAt(i);
			Location location = (Location) pin.getTag();
			// Offsets are pixel distances from the projected centre, shifted to the view's middle.
			// Example: zoom 0 at density 2 gives a 512 px world; a centre longitude of 0 projects
			// to 256 and longitude 90 to 384, so that pin sits 128 px right of the middle.
			int x = (int) Math.round(projectX(location.getLongitude()) - centreX) + width / 2;
			int y = (int) Math.round(projectY(location.getLatitude()) - centreY) + height / 2;
			// The pin's bottom centre marks the location.
			int pinLeft = x - pin.getMeasuredWidth() / 2;
			int pinTop = y - pin.getMeasuredHeight();
			pin.layout(pinLeft, pinTop, pinLeft + pin.getMeasuredWidth(), pinTop + pin.getMeasuredHeight());
		}
	}

	/**
	 * Web Mercator: the world is 256 dp wide at zoom 0 and doubles at each zoom level.
	 */
	private double worldSize() {
		// Density converts dp to pixels; for example, zoom 1 at density 2 gives a 1024 px world.
		return 256 * getResources().getDisplayMetrics().density * Math.pow(2, position.zoom);
	}

	private double projectX(double longitude) {
		return (longitude + 180) / 360 * worldSize();
	}

	private double projectY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		// Latitude 0 gives sin 0 and log 1 = 0, so y is half the world size. North of the equator
		// y gets smaller, so pins move up.
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}
}
