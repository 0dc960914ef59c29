/*
 * View contract for the main screen, adding nothing beyond a Context.
 */
package com.dalvivia.appkiosk.controller.mvp.views;

public interface MainView extends BaseView {

}
