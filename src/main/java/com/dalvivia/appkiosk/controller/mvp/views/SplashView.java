/*
 * View for the splash screen, told about auth errors and completion.
 */
package com.dalvivia.appkiosk.controller.mvp.views;

public interface SplashView extends BaseView {
    void authError(Throwable e);
    void authError();

    void gtmComplete();
}
