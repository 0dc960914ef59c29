/*
 * Holds a response status, plus a typed objects list and an error, either possibly null.
 */
package com.dalvivia.appkiosk.model.network.pojo.responses;

import android.support.annotation.Nullable;

import java.util.List;

public class ServerResponse<T> {
    public String status;
    @Nullable
    public List<T> objects;
    @Nullable
    public String error;
}
