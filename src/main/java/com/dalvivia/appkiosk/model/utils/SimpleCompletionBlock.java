/*
 * Callback invoked with no arguments and no result when work completes.
 */
package com.dalvivia.appkiosk.model.utils;

public interface SimpleCompletionBlock {
    void onComplete();
}
