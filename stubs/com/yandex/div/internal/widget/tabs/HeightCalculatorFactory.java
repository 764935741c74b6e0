// Stand-in for the DivKit library (not available here): tab height factory type carrying its measure callback.
package com.yandex.div.internal.widget.tabs;

public class HeightCalculatorFactory {
    public interface MeasureTabHeightFn {
        void a();
    }
}
