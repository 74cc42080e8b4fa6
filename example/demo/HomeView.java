/*
 * Empty view type extending BaseViewInterface, named by HomePresenter's @BindView.
 */
package demo;

import com.cv.media.lib.mvx.mvp.BaseViewInterface;

public interface HomeView extends BaseViewInterface {
}
