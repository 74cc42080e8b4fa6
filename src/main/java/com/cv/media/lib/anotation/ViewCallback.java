package com.cv.media.lib.anotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a view method as a callback; MVPProcessor gives it a constant in the view's
 * generated _ViewCallBack class.
 */
@Target(ElementType.METHOD)
public @interface ViewCallback {
}
