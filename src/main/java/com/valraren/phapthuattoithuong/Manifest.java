/*
 * Holds the app's custom permission name strings, one for C2D messaging and one named bridge.
 */
package com.valraren.phapthuattoithuong;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.valraren.phapthuattoithuong.permission.C2D_MESSAGE";
    public static final String bridge = "com.valraren.phapthuattoithuong.andpermission.bridge";
  }
}
