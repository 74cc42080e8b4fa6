package com.cv.media.lib.anotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Binds a presenter class to the view it serves; MVPProcessor maps value() to the annotated
 * class when that class extends BasePresenter.
 */
@Target(ElementType.TYPE)
public @interface BindView {
    /**
     * Becomes the map key, which the filler types as a BaseViewInterface class.
     */
    Class<?> value();
}
