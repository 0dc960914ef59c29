/*
 * Extends the generic server response with an objectId string field.
 */
package com.dalvivia.appkiosk.model.network.pojo.responses;

public class IdServerResponse<T> extends ServerResponse<T> {
    public String objectId;

}
