/*
 * Exposes the app-specific C2D_MESSAGE permission name as a compile-time string constant.
 */
package ru.ixtebex.goodok;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "vodafone.goodok.ua.permission.C2D_MESSAGE";
  }
}
