/*
 * Packs a 24-hour time into one int, with hours from bit 16 up and minutes in the low byte, so
 * packed values sort in clock order. The methods compare and round times in this form.
 */
package app.profile;

import android.annotation.SuppressLint;

// Methods for dealing with packed time values in a primitive.
public final class TimeEncoding {
    
    public static int getHours(int encodedTime) {
        return encodedTime >> 16;
    }

    public static int packTime(int hours, int minutes) {
        // For example, 7:45 packs to (7 << 16) | 45 = 458797.
        return (hours << 16) | (minutes & 0xFF);
    }
    
    public static boolean isTimeInRange(int start, int end, int current, boolean roundToFiveMinutes, boolean invert) {
        if (roundToFiveMinutes) {
            start = roundToFiveMinutes(start);
            end = roundToFiveMinutes(end);
        }
            
        // Swapping the ends tests the opposite span, so 22:00 to 7:00 becomes 7:00 to 22:00. The
        // current time is never rounded.
        if (invert) {
            int tmp = start;
            start = end;
            end = tmp;
        }
        
        if (start > end) {
            // start: 22:00, end: 7:00
            return current >= start || current < end;
        } else {
            // start: 1:00, end: 23:00
            return current >= start && current < end;
        }
    }

    public static int getMinutes(int encodedTime) {
        return encodedTime & 0xFF;
    }

    @SuppressLint("DefaultLocale")
    public static String formatTime(int encodedTime) {
        return String.format("%02d:%02d", getHours(encodedTime), getMinutes(encodedTime));
    }

    public static int roundToFiveMinutes(int encodedTime) {
        int hours = getHours(encodedTime);
        int minutes = getMinutes(encodedTime);

        // Round to the nearest multiple of five, carrying over into the next hour.
        int roundUp = minutes % 5 > 2 ? 5 : 0;
        // Minutes ending in 3 or 4 round up: 10:58 gives 55 + 5 = 60, which carries to 11:00, and
        // 23:58 wraps to 00:00.
        minutes = (minutes / 5 * 5) + roundUp;
        if (minutes >= 60) {
            minutes %= 60;
            hours += 1;
        }
        return packTime(hours % 24, minutes);
    }
    
}
