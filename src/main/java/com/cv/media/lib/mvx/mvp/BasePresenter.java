package com.cv.media.lib.mvx.mvp;

/**
 * Base class of presenters: only its subclasses annotated with @BindView enter the map.
 */
public class BasePresenter {
}
