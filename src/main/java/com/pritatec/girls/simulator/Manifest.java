/*
 * Holds a custom permission name as a string constant.
 */
package com.pritatec.girls.simulator;

/** Automatic generated android.Manifest stub */
public final class Manifest {
  public static final class permission {
    public static final String TT_PANGOLIN = "com.lxd.cshjxtse.mi.openadsdk.permission.TT_PANGOLIN";
  }
}
