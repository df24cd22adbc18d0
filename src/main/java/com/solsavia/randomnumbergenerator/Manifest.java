/*
 * Declares the app's custom cloud-to-device message permission name as a constant.
 */
package com.solsavia.randomnumbergenerator;

public final class Manifest {

  public static final class permission {
    public static final String C2D_MESSAGE = "com.solsavia.randomnumbergenerator.permission.C2D_MESSAGE";
  }
}
