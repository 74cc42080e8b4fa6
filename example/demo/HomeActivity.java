/*
 * Implements HomeView with three empty @ViewCallback methods, two overloading onError.
 */
package demo;

import com.cv.media.lib.anotation.ViewCallback;

public class HomeActivity implements HomeView {
    @ViewCallback
    void onLoad() {
    }

    @ViewCallback
    void onError(String msg) {
    }

    @ViewCallback
    void onError(int code) {
    }
}
