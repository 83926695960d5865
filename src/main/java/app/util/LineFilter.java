package app.util;

public final class LineFilter {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }

    /** @return true for a line of shell output that carries nothing */
    public static boolean shouldSkip(String line) {
        return isEmpty(line);
    }

}
