/*
 * Declares a type with no fields or methods, so its instances carry no data.
 */
package com.dalvivia.appkiosk.model.network.pojo;

public class AdPojo {
}
