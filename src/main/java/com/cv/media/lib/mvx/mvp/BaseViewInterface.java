package com.cv.media.lib.mvx.mvp;

/**
 * Base type of the views that presenters are bound to.
 */
public interface BaseViewInterface {
}
