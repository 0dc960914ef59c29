/*
 * Declares the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.dalvivia.appkiosk;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.dalvivia.Newsstand.news.UA.permission.C2D_MESSAGE";
  }
}
