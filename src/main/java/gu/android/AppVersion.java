/*
 * Holds mutable static version values: a code, name, time and id.
 */
package gu.android;

public final class AppVersion {
    public static int versionCode = 202;
    public static String versionName = "2.0.2";
    public static long time = 1738821012578L;
    public static String vid = "44";
}
