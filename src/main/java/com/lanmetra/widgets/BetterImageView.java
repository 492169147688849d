/*
 * ImageView that, when android:gravity is set, scales its image to cover the view, cropping around
 * the focus the gravity picks. It does this with a custom image matrix that is recomputed on frame
 * and layout changes. A positive corner radius makes setImageBitmap round the bitmap's corners
 * first.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;

import com.lanmetra.util.BitmapUtil;

/**
 * Rounded corner ImageView
 */
public class BetterImageView extends ImageView {

	private double cornerRadius = 0;
	private int gravity = 0;
	private float focusX = 0;
	private float focusY = 0;

	public BetterImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		int defaultStyle = 0;
		readAttributes(context, attrs, defaultStyle);
	}

	private void readAttributes(final Context context, AttributeSet attrs, int defaultStyle) {

		if (attrs == null) {
			return;
		}

		int[] attrsToRead = new int[] {
				android.R.attr.gravity,
		};

		TypedArray a = context.obtainStyledAttributes(attrs, attrsToRead, defaultStyle, 0);
		// Index 0 is android.R.attr.gravity, the only attribute requested; 0 means unset and keeps
		// the normal ImageView scaling.
		gravity = a.getInt(0, 0);
		if (gravity != 0) {
			applyGravity();
		}
		a.recycle();
	}

	private void applyGravity() {

		// Only these exact values match. A combined gravity such as TOP|LEFT leaves the focus at
		// (0, 0), the top-left, but still switches to matrix scaling.
		switch (gravity) {
		case Gravity.CENTER:
			setFocus(0.5f, 0.5f);
			break;
		case Gravity.TOP:
			setFocus(0.5f, 0f);
			break;
		case Gravity.BOTTOM:
			setFocus(0.5f, 1f);
			break;
		case Gravity.LEFT:
			setFocus(0f, 0.5f);
			break;
		case Gravity.RIGHT:
			setFocus(1f, 0.5f);
			break;
		}

		setScaleType(ScaleType.MATRIX);
	}

	private void setFocus(float x, float y) {

		focusX = x;
		focusY = y;
	}

	private void updateImageMatrix() {

		int drawableWidth = getDrawable() != null ? getDrawable().getIntrinsicWidth() : 0;
		int drawableHeight = getDrawable() != null ? getDrawable().getIntrinsicHeight() : 0;

		// With no drawable, or a zero intrinsic size, the current matrix is left in place.
		if (drawableWidth == 0 || drawableHeight == 0) {
			return;
		}

		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();

		// Takes the larger of the two scales so the image covers the whole area. For a 200x100
		// drawable in 100x100: 20000 > 10000, so the ratio is 1 and the frame is 100x100. With
		// focus 0.5, frameX is 0.5 * (200 - 100) = 50, which keeps the middle.
		float ratio = drawableWidth * height > drawableHeight * width ? height / (float) drawableHeight : width
				/ (float) drawableWidth;
		float frameWidthRatio = width / ratio;
		float frameHeightRatio = height / ratio;
		float frameX = focusX * (drawableWidth - frameWidthRatio);
		float frameY = focusY * (drawableHeight - frameHeightRatio);

		RectF frame = new RectF(frameX, frameY, frameX + frameWidthRatio, frameY + frameHeightRatio);
		RectF output = new RectF(0, 0, width, height);

		Matrix matrix = getImageMatrix();
		matrix.setRectToRect(frame, output, Matrix.ScaleToFit.FILL);
		setImageMatrix(matrix);
	}

   // ****************************************************************************
    // * PUBLIC METHODS
    // ****************************************************************************

	public double getCornerRadius() {
		return cornerRadius;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (gravity != 0) {
			updateImageMatrix();
		}
	}

	/**
	 * Method to set the radius of the corners if you want rounded corners in
	 * your application.
	 *
	 * @param radius Corner radius
	 */
			public void setCornerRadius(double radius) {
				this.cornerRadius = radius;
			}

	// ****************************************************************************
    // * OVERRIDDEN METHODS
    // ****************************************************************************

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {

		// At this point getWidth and getHeight still hold the old frame, so onLayout computes the
		// matrix again once the new size applies.
		if (gravity != 0) {
			updateImageMatrix();
		}

		return super.setFrame(l, t, r, b);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// Rounding uses the view's size at this moment, not a later laid-out size; with a radius
		// of 0 or less the bitmap passes through unchanged.
		if (cornerRadius > 0) {
			setBackgroundColor(Color.TRANSPARENT);
			bitmap = BitmapUtil.BitmapOps.roundCornersSafely(bitmap, getWidth(), getHeight(), cornerRadius);
		}
		super.setImageBitmap(bitmap);
	}
}
