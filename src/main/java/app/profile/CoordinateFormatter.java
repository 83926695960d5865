/*
 * Turns a decimal-degree coordinate into a degrees-minutes-seconds string with at most two
 * fractional second digits and a hemisphere letter in place of the sign. format has the platform
 * build colon-separated DMS text, then formatCoordinate swaps in the degree and minute marks,
 * truncates after the locale's decimal separator and moves any minus sign into a suffix letter.
 */
package app.profile;

import android.location.Location;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public final class CoordinateFormatter {
	/**
	 * Reads the default locale's decimal separator, falling back to locale symbols when the
	 * NumberFormat is not a DecimalFormat; it marks where the seconds fraction starts.
	 */
	private static char decimalSeparator() {
		NumberFormat nf = NumberFormat.getInstance();
        DecimalFormatSymbols symbols = (nf instanceof DecimalFormat)
				? ((DecimalFormat)nf).getDecimalFormatSymbols()
				: new DecimalFormatSymbols(Locale.getDefault());
		return symbols.getDecimalSeparator();
	}

    public static String format(double coordinate, char positiveSuffix, char negativeSuffix) {
        String result = Location.convert(coordinate, Location.FORMAT_SECONDS);
        return formatCoordinate(result, 2, positiveSuffix, negativeSuffix);
    }

	private static String formatCoordinate(String input, int maxDecimalDigits, char positiveSuffix, char negativeSuffix) {
		// Replace first occurences of colons with degree sign and apostrophe. Example result: 51°46'11.35"
		// and truncate decimal digits.
		String result = input.replaceFirst(":", "°").replaceFirst(":", "'");
		int idx = result.indexOf(decimalSeparator());

		if (idx >= 0) {
			// Cuts after the separator plus maxDecimalDigits characters without rounding; e.g.
			// seconds 11.3512 with 2 digits keep 11.35. Text without a separator is left whole.
			int length = idx + 1 + maxDecimalDigits;

			if (length < result.length())
				result = result.substring(0, length);
		}

		boolean isNegative = result.startsWith("-");

		if (isNegative)
			result = result.substring(1); // Chop off minus, add the negative suffix later instead.

		// A seconds mark and a space come before the suffix, so a negative latitude with suffixes
		// 'N' and 'S' ends with the seconds, the mark, a space and S.
		return String.format("%s\" %c", result, isNegative ? negativeSuffix : positiveSuffix);
	}
}
