package ovh.oft.micrecorder.libs;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "mm:ss" (minutes keep counting past the hour).
 */
public class TimeFormatter {

    public String formatTime(int milliseconds) {
        return formatDuration(milliseconds);
    }

    public String formatDuration(long milliseconds) {
        // Cut down to whole seconds. For example, 61999 ms gives "01:01", and 3600000 ms gives
        // "60:00".
        long seconds = milliseconds / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
