// Stand-in for the DivKit library (not available here): pager indicator that records how often it was updated.
package com.yandex.div.internal.widget.indicator;

public class PagerIndicatorView {
    /** Number of times {@link #a(PagerIndicatorView)} was called on this view. */
    public int updates;

    public PagerIndicatorView() {
    }

    public static void a(PagerIndicatorView view) {
        view.updates++;
    }
}
