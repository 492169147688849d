package adapters;

import androidx.viewpager.widget.PagerAdapter;

/**
 * A pager adapter whose pages map onto the dots of a DotIndicator (a looping pager shows fewer dots than pages).
 */
public abstract class IndicatorPagerAdapter extends PagerAdapter {

    /** The number of dots to show. */
    public abstract int getDotCount();

    /** The dot that stands for the page. */
    public abstract int getDotPosition(int page);
}
