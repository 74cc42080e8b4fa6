/*
 * Presenter bound by @BindView to HomeView; adds nothing to BasePresenter.
 */
package demo;

import com.cv.media.lib.anotation.BindView;
import com.cv.media.lib.mvx.mvp.BasePresenter;

@BindView(HomeView.class)
public class HomePresenter extends BasePresenter {
}
