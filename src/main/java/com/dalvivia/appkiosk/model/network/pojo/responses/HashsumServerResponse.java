/*
 * Extends the generic server response with a hashsum string field.
 */
package com.dalvivia.appkiosk.model.network.pojo.responses;

public class HashsumServerResponse<T> extends ServerResponse<T> {
    public String hashsum;
}
