/*
 * Callback interface whose onComplete receives a result of the given type.
 */
package com.dalvivia.appkiosk.model.utils;

public interface CompletionBlock<T> {

	public void onComplete(T response);
}
