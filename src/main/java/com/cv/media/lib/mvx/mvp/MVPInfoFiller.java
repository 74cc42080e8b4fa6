package com.cv.media.lib.mvx.mvp;

import java.util.HashMap;

/**
 * Implemented by the generated MVPInfoFillerImpl_&lt;module&gt;, whose fill puts each view
 * class with its presenter class into map.
 */
public interface MVPInfoFiller {
    void fill(HashMap<Class<? extends BaseViewInterface>, Class<? extends BasePresenter>> map);
}
