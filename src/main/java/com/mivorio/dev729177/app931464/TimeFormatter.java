package com.mivorio.dev729177.app931464;

import java.util.Locale;

/**
 * Play times as text.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * @param ms A time in milliseconds.
     * @return "m:ss", e.g. "0:00" or "12:05".
     */
    static String format(int ms) {
        // Integer division drops the partial second, and minutes are not capped: 61999 ms gives
        // "1:01" and 3600000 gives "60:00".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
