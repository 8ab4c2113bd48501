// Stand-in for Cling's org.fourthline.cling.model.ModelUtil (UPnP library): UPnP H+:MM:SS[.F+] time strings.
package org.fourthline.cling.model;

public class ModelUtil {
    // Seconds in "H:MM:SS" or "H:MM:SS.fff" (fraction dropped); -1 for anything else (e.g. NOT_IMPLEMENTED).
    public static long fromTimeString(String s) {
        if (s == null || !s.matches("\\d+:\\d{1,2}:\\d{1,2}(\\.\\d+)?")) return -1;
        String[] f = s.split("[:.]");
        return Long.parseLong(f[0]) * 3600 + Long.parseLong(f[1]) * 60 + Long.parseLong(f[2]);
    }

    public static String toTimeString(long seconds) {
        return String.format("%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }
}
