/*
 * Converts progress between a fraction and an int of 100000 steps. For example, toInt(0.5) gives
 * 50000 and toFloat(50000) gives 0.5. Only exactly 100000 counts as maximum.
 */
package com.torlatra.torrent.prof.ClientService;

public class ProgressScale {
    private static int scale = 100000;
    public static float toFloat(int progress) {
        return ((float)progress / scale);
    }

    public static int toInt(double progress) {
        return (int)Math.round(progress * scale);
    }

    public static int getScale() {
        return scale;
    }

    public static boolean isMaximum(int progress) {
        return progress == scale;
    }
}
