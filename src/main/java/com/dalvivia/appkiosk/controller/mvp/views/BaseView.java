/*
 * Base contract for MVP views, giving presenters an Android Context.
 */
package com.dalvivia.appkiosk.controller.mvp.views;

import android.content.Context;

public interface BaseView {

    Context getContext();
}
