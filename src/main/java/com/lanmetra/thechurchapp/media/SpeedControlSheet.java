/*
 * Shows a bottom sheet whose list holds a single row bound to the PlaybackController singleton,
 * with a slider for playback speed from 0.5x to 2.0x in 15 steps of 0.1x. A user drag turns the
 * slider position into a speed through progressToSpeed, and applySpeed sets it on the controller.
 * The reset button applies 1.0x and moves the slider back. After each change updateSpeedLabel
 * places the speed text above the thumb and shows the reset button only away from 1.0x.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.SpeedFormatter;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.BaseSheet;
import com.lanmetra.thechurchapp.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class SpeedControlSheet extends BaseSheet {
    private SpeedAdapter adapter;

    public SpeedControlSheet(Context context) {
        super(context);

        setContentView(R.layout.bottom_sheet);
        ListView lv = findViewById(android.R.id.list);
        if (lv != null) {
            lv.setAdapter(getAdapter());
        }
    }

    private SpeedAdapter getAdapter() {
        if (adapter == null) {
            // A one-item list, so the adapter produces exactly one row, bound to the controller.
            adapter = new SpeedAdapter(getContext(), Arrays.asList(PlaybackController.getInstance()));
        }
        return adapter;
    }

    public void clearAdapter() {
        adapter = null;
    }

    private static class SpeedAdapter extends ArrayAdapter<PlaybackController> {
        private static final int speedLayoutId = R.layout.media_speed_control;

        public SpeedAdapter(Context context, List<PlaybackController> ctrl) {
            super(context, speedLayoutId, ctrl);
        }

        /**
         * Maps a speed to a step of 0.1x above 0.5x, clamped to 0..15. Example: 1.5x gives
         * round(1.0 / 0.1) = 10.
         */
        private int speedToProgress(float speed) {
            if (speed > 2.0f) return 15;
            if (speed < 0.5f) return 0;
            return Math.round((speed - 0.5f) / 0.1f);
        }

        /**
         * Takes a fraction of the slider's range, not a raw step. Example: step 5 of 15 gives
         * 0.333, and 0.5 + 0.333 * 15 * 0.1 = 1.0x; negative input gives 0.5x and results cap at
         * 2.0x.
         */
        private float progressToSpeed(float progress) {
            if (progress < 0f) return 0.5f;
            return Math.min(2.0f, 0.5f + progress * 15f * 0.1f);
        }

        private void applySpeed(PlaybackController controller, View view, float speed) {
            if (controller == null) {
                return;
            }

            SeekBar seek = view.findViewById(R.id.seek);
            if (seek != null) {
                // Moves the slider to match; setProgress from code reports fromUser false, so the
                // change listener doesn't apply the speed again.
                seek.setProgress(speedToProgress(speed));
            }

            controller.setPlaybackSpeed(speed);
            updateSpeedLabel(view);
        }

        private void updateSpeedLabel(View view) {
            if (view == null) return;
            SeekBar slider = view.findViewById(R.id.seek);
            if (slider == null) return;

            // The speed shown is derived from the slider position, not read from the controller.
            final float fraction = (float)slider.getProgress() / slider.getMax();
            float speed = progressToSpeed(fraction);

            // Reset appears only when the speed differs from 1.0x.
            ViewUtils.setVisible(view.findViewById(R.id.reset), speed != 1f);
            final TextView label = view.findViewById(R.id.indicator_text);
            if (label == null) return;
            label.setText(SpeedFormatter.format(speed));

            // position the label above the thumb once the slider has been laid out
            slider.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Each call adds its own listener, which waits until the slider has a width,
                    // places the label once and then removes itself.
                    if (slider.getWidth() > 0) {
                        int bounds = slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight();
                        // Centers the label over the thumb's spot on the track. Example: left 0,
                        // padding 16 on each side and width 332 give a 300 px track, so fraction
                        // 1/3 puts the label's center at 116.
                        int offset = (int)(slider.getLeft() + slider.getPaddingLeft() + (bounds * fraction)) - (label.getWidth() / 2);
                        label.setX(offset);
                        // remove the pre-draw listener so that we don't get continual callbacks.
                        if (slider.getViewTreeObserver().isAlive()) {
                            slider.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                    }
                    return true;
                }
            });
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            if (position >= getCount()) return null;
            if (view == null) {
                view = ViewUtils.inflate(speedLayoutId, null, getContext());
                // The vertical padding is trimmed only when the row is first inflated, so recycled
                // rows aren't trimmed twice.
                int verticalPadding = TheChurchApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.bottom_sheet_vertical_padding);
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop() - verticalPadding, view.getPaddingRight(), view.getPaddingBottom() - verticalPadding);
            }

            final PlaybackController controller = getItem(position);
            final View row = view;

            Button resetButton = view.findViewById(R.id.reset);
            if (resetButton != null) {
                resetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reset applies 1.0x, which also moves the slider back to step 5.
                        applySpeed(controller, row,1.0f);
                    }
                });
            }
            ViewUtils.setText((TextView) view.findViewById(R.id.min_value), SpeedFormatter.format(0.5f), false);
            ViewUtils.setText((TextView) view.findViewById(R.id.max_value), SpeedFormatter.format(2.0f), false);

            SeekBar bar = view.findViewById(R.id.seek);
            if (bar != null) {
                // Fifteen steps of 0.1x cover 0.5x to 2.0x.
                bar.setMax(15);
                bar.setProgress(speedToProgress(controller.getPlaybackSpeed()));
                updateSpeedLabel(view);

                // set colors
                int color = 0;
                ColorPalette palette = ApplicationInstance.getCurrentInstance().displayOptions.getPalette("brand");
                if (palette != null && palette.primary != null) {
                    color = ColorUtils.parseColor(palette.primary);
                }
                // A color of 0 counts as no usable brand color; the fixed fallback is also used
                // when the brand color lacks contrast against white.
                if (color == 0 || !ColorUtils.hasSufficientContrast(color, Color.WHITE)) {
                    color = ColorUtils.parseColor("#323233");
                }

                ViewUtils.setThumbColor(bar, color);
                ViewUtils.setProgressColor(bar, color);

                // The listener holds the adapter only weakly.
                final WeakReference<SpeedAdapter> adapterRef = new WeakReference<>(this);
                bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar visual, int progress, boolean fromUser) {
                        SpeedAdapter adapter = adapterRef.get();
                        if (adapter == null) {
                            return;
                        }

                        // Only user drags set the speed; progress changes made from code are
                        // ignored.
                        if (fromUser) {
                            float fraction = (float)progress / visual.getMax();
                            float speed = progressToSpeed(fraction);

                            adapter.applySpeed(controller, row, speed);
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar visual) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar visual) {
                    }
                });
            }
            return view;
        }
    }
}
