/*
 * Holds the package-scoped C2D_MESSAGE permission string as a constant.
 */
package com.norvilix.tomokidsJunglesurvival;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.norvilix.tomokidsJunglesurvival.permission.C2D_MESSAGE";
  }
}
