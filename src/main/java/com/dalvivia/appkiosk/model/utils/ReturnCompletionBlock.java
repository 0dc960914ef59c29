/*
 * Callback that receives a value of type T and returns one of type R.
 */
package com.dalvivia.appkiosk.model.utils;

public interface ReturnCompletionBlock<T,R> {
    R onComplete(T t);
}
