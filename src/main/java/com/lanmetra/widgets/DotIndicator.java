/*
 * Row of dot views that mirrors a ViewPager: one dot per the adapter's dot count, with the current
 * page's dot drawn selected. rebuildDots and both listeners rely on setViewPager having stored the
 * pager and adapter. A page-change listener moves the selection, and a data-set observer rebuilds
 * the dots when their count changes. Rebuilt dots use zero-duration animator copies so they jump
 * to their end state, while selection changes run the full animators.
 */
package com.lanmetra.widgets;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.lanmetra.util.ViewUtils;

import adapters.IndicatorPagerAdapter;
import com.lanmetra.thechurchapp.R;

public class DotIndicator extends LinearLayout{
	/**
	 * -1 marks sizes not set in XML; initFromDefaults then fills them with 5 dp.
	 */
	private int dotMargin = -1;
	private int dotWidth = -1;
	private int dotHeight = -1;
	private int animatorResId = R.animator.scale_with_alpha;
	private int reverseAnimatorResId = 0;
	private int selectedDrawableResId = R.drawable.white_radius;
	/**
	 * Field initializers run in order, so this starts equal to the white_radius default.
	 */
	private int unselectedDrawableResId = selectedDrawableResId;
	private int selectedIndex = -1;
	private Animator selectedAnimator;
	private Animator selectedAnimatorInstant;
	private Animator unselectedAnimator;
	private Animator unselectedAnimatorInstant;
	private IndicatorPagerAdapter adapter;
	private ViewPager viewPager;

	public DotIndicator(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context, attrs);
	}

	private void addDot(int resid, Animator animator){
		// Ending a running animator first leaves its previous dot at its final values before the
		// animator is retargeted to the new dot.
		if (animator.isRunning()){
			animator.end();
			animator.cancel();
		}

		final View dot = new View(getContext());
		dot.setBackgroundResource(resid);

		addView(dot, dotWidth, dotHeight);

		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)dot.getLayoutParams();
		params.rightMargin = params.leftMargin = dotMargin;
		dot.setLayoutParams(params);

		animator.setTarget(dot);
		animator.start();
	}

	private void initFromDefaults(Context context){
		int defaultSize = ViewUtils.dpToPx(5);
		dotWidth = dotWidth < 0 ? defaultSize : dotWidth;
		dotHeight = dotHeight < 0 ? defaultSize : dotHeight;
		// When attributes are present, readAttributes already defaults dotMargin to 4 dp, so 5 dp
		// applies only without attributes.
		dotMargin = dotMargin >= 0 ? dotMargin : defaultSize;
		animatorResId = animatorResId == 0 ? R.animator.scale_with_alpha : animatorResId;

		selectedAnimator = loadAnimator(context);
		selectedAnimatorInstant = loadAnimator(context);
		// Separate zero-duration copies let rebuilt dots appear in their end state without
		// disturbing the animators used for page changes.
		selectedAnimatorInstant.setDuration(0);

		unselectedAnimator = loadReverseAnimator(context);
		unselectedAnimatorInstant = loadReverseAnimator(context);
		unselectedAnimatorInstant.setDuration(0);
		selectedDrawableResId = selectedDrawableResId == 0 ? R.drawable.white_radius : selectedDrawableResId;
		unselectedDrawableResId = unselectedDrawableResId == 0 ? selectedDrawableResId : unselectedDrawableResId;
	}

	private Animator loadReverseAnimator(Context context){
		Animator animator;
		// Without a dedicated reverse animator, the forward one is played backwards through
		// ReverseInterpolator.
		if (reverseAnimatorResId == 0){
			animator = AnimatorInflater.loadAnimator(context, animatorResId);
			animator.setInterpolator(new ReverseInterpolator());
		}else{
			animator = AnimatorInflater.loadAnimator(context, reverseAnimatorResId);
		}
		return animator;
	}

	private Animator loadAnimator(Context context){
		return AnimatorInflater.loadAnimator(context, animatorResId);
	}

	private void rebuildDots(){
		removeAllViews();

		int count = adapter.getDotCount();

		if (count <= 0){ return; }

		// The selected dot is the one whose index equals the pager's current item.
		int currentItem = viewPager.getCurrentItem();

		for (int i = 0; i < count; i++){
			if (currentItem == i){
				addDot(selectedDrawableResId, selectedAnimatorInstant);
			}else{
				addDot(unselectedDrawableResId, unselectedAnimatorInstant);
			}
		}
	}

	private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener(){
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){
		}

		@Override
		public void onPageScrollStateChanged(int state){
		}

		@Override
		public void onPageSelected(int position){
			// The adapter maps a page position to a dot index; if that dot is already selected,
			// nothing changes.
			int newIndex = adapter.getDotPosition(position);

			if (newIndex == selectedIndex){
				return;
			}

			if (viewPager.getAdapter() == null || adapter.getDotCount() <= 0){
				return;
			}

			// Both animators are ended before reuse, so a fast page change cannot leave a dot
			// half-animated.
			if (unselectedAnimator.isRunning()){
				unselectedAnimator.end();
				unselectedAnimator.cancel();
			}

			if (selectedAnimator.isRunning()){
				selectedAnimator.end();
				selectedAnimator.cancel();
			}

			// selectedIndex is -1 when nothing was selected, so there is no old dot to reset.
			if (selectedIndex >= 0){
				View currentDot = getChildAt(selectedIndex);
				currentDot.setBackgroundResource(unselectedDrawableResId);
				unselectedAnimator.setTarget(currentDot);
				unselectedAnimator.start();
			}

			View selectedDot = getChildAt(newIndex);
			selectedDot.setBackgroundResource(selectedDrawableResId);
			selectedAnimator.setTarget(selectedDot);
			selectedAnimator.start();

			selectedIndex = newIndex;
		}
	};

	private DataSetObserver dataSetObserver = new DataSetObserver(){
		@Override
		public void onChanged(){
			super.onChanged();

			// Only a change in dot count rebuilds the row; changes that keep the same count keep
			// the current dots.
			int newCount = adapter.getDotCount();

			// Adapter views have not changed
			if (newCount == getChildCount()){
				return;
			}

			// If the old selected index is still within the dataset then keep the selection
			if (selectedIndex < newCount){
				// A value of -1 is also below any count, so it too is reset to the pager's current
				// item.
				selectedIndex = viewPager.getCurrentItem();
			}else{
				selectedIndex = -1;
			}

			rebuildDots();
		}
	};

	private void readAttributes(Context context, AttributeSet attrs){

		if (attrs == null){ return; }

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DotIndicator);

		dotWidth = typedArray.getDimensionPixelSize(R.styleable.DotIndicator_ci_width, -1);
		dotHeight = typedArray.getDimensionPixelSize(R.styleable.DotIndicator_ci_height, -1);
		dotMargin = typedArray.getDimensionPixelSize(R.styleable.DotIndicator_ci_margin, ViewUtils.dpToPx(4));

		animatorResId = typedArray.getResourceId(R.styleable.DotIndicator_ci_animator, R.animator.scale_with_alpha);
		reverseAnimatorResId = typedArray.getResourceId(R.styleable.DotIndicator_ci_animator_reverse, 0);

		selectedDrawableResId = typedArray.getResourceId(R.styleable.DotIndicator_ci_drawable, R.drawable.white_radius);
		unselectedDrawableResId = typedArray.getResourceId(R.styleable.DotIndicator_ci_drawable_unselected, selectedDrawableResId);

		typedArray.recycle();
	}

	private void init(Context context, AttributeSet attrs){
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		readAttributes(context, attrs);
		initFromDefaults(context);
	}

	public void setViewPager(ViewPager viewPager){
		this.viewPager = viewPager;
		// The pager's adapter must be an IndicatorPagerAdapter; the cast fails for any other type.
		this.adapter = (IndicatorPagerAdapter)viewPager.getAdapter();
		if (this.viewPager != null && adapter != null){
			selectedIndex = adapter.getDotPosition(this.viewPager.getCurrentItem());
			rebuildDots();

			// Removing the listener first keeps repeated calls from registering it twice on the
			// same pager.
			this.viewPager.removeOnPageChangeListener(pageChangeListener);
			this.viewPager.addOnPageChangeListener(pageChangeListener);
			adapter.registerDataSetObserver(dataSetObserver);
		}
	}

	private class ReverseInterpolator implements Interpolator{
		@Override
		public float getInterpolation(float value){
			// Maps progress t to |1 - t|: 0 gives 1, 0.25 gives 0.75 and 1 gives 0, so the
			// animation runs backwards.
			return Math.abs(1.0f - value);
		}
	}


}
