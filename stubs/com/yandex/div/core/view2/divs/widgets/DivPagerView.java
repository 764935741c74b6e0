// Stand-in for the DivKit library (not available here): pager view type carrying its items-updated callback.
package com.yandex.div.core.view2.divs.widgets;

public class DivPagerView {
    public interface OnItemsUpdatedCallback {
        void a();
    }
}
