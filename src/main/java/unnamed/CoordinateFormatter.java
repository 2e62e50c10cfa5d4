/*
 * Turns degree floats into text and back again. format counts in whole units of the smallest digit
 * shown, so rounding carries cleanly, and it returns null for null units or an out-of-range value.
 * parse strips the hemisphere letter or minus sign, splits the rest into parts and sums them in
 * sixtieths, returning Float.MAX_VALUE on any failure instead of throwing.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Formats and parses latitudes and longitudes in degrees. Text is read in any of the UnitsSettings
 * forms: a signed number, or a hemisphere letter (N/S, E/W, first or last) with degrees, optional
 * minutes and optional seconds, separated by °, ', " or spaces. A comma may stand for the decimal
 * point.
 */
public class CoordinateFormatter {

	/**
	 * A run of degree, minute or second marks (ASCII or prime) and whitespace counts as one
	 * separator.
	 */
	static final Pattern SEPARATORS = Pattern.compile("[\u00b0'\"\u2032\u2033\\s]+");
	/**
	 * Matches unsigned digits with an optional fraction; signs and exponents are refused.
	 */
	static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");

	/**
	 * The format chosen in the settings (preference coordinate_format), DD_DECIMAL by default.
	 */
	public UnitsSettings loadFormat(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("coordinate_format", UnitsSettings.DD_DECIMAL.name());
		// A stored name that is not a UnitsSettings constant makes valueOf throw
		// IllegalArgumentException.
		return UnitsSettings.valueOf(name);
	}

	/**
	 * Returns null when the value is not a latitude.
	 */
	public String formatLatitude(UnitsSettings units, float degrees) {
		return format(units, degrees, 90, 'N', 'S', "%c %02d");
	}

	/**
	 * Returns null when the value is not a longitude.
	 */
	public String formatLongitude(UnitsSettings units, float degrees) {
		return format(units, degrees, 180, 'E', 'W', "%c%03d");
	}

	/**
	 * Returns Float.MAX_VALUE when the text is not a readable latitude.
	 */
	public float parseLatitude(String text) {
		return parse(text, 90, 'N', 'S');
	}

	/**
	 * Returns Float.MAX_VALUE when the text is not a readable longitude.
	 */
	public float parseLongitude(String text) {
		return parse(text, 180, 'E', 'W');
	}

	String format(UnitsSettings units, float degrees, float limit, char positive, char negative, String head) {
		// The negated <= also rejects NaN, since every comparison with NaN is false.
		if (units == null || !(Math.abs(degrees) <= limit))
			return null;
		char letter = degrees < 0 ? negative : positive;
		double value = Math.abs((double) degrees);
		long n;
		switch (units) {
		case DD_DECIMAL:
			// The decimal form keeps the sign and ignores the letter and head, so -33.5 gives
			// "-33.50000".
			return String.format(Locale.ENGLISH, "%.5f", degrees);
		case DD_HEMISPHERE:
			// Counted in 1e-5 degrees so that rounding carries into the degrees.
			n = Math.round(value * 100000);
			return String.format(Locale.ENGLISH, head + ".%05d\u00b0", letter, n / 100000, n % 100000);
		case DM_HEMISPHERE:
			// Counted in thousandths of a minute.
			n = Math.round(value * 60000);
			// For example, latitude 55.75 gives n = 3345000, which splits into 55 degrees, 45
			// minutes and 000 thousandths: "N 55°45.000'".
			return String.format(Locale.ENGLISH, head + "\u00b0%02d.%03d'", letter, n / 60000,
					n % 60000 / 1000, n % 1000);
		case DMS_HEMISPHERE:
			// Counted in tenths of a second.
			n = Math.round(value * 36000);
			// For example, longitude 37.5 gives n = 1350000, which splits into 37, 30, 0 and 0:
			// "E037°30'00.0"", with the head padding longitude degrees to three digits.
			return String.format(Locale.ENGLISH, head + "\u00b0%02d'%02d.%d\"", letter, n / 36000,
					n % 36000 / 600, n % 600 / 10, n % 10);
		}
		return null;
	}

	float parse(String text, float limit, char positive, char negative) {
		// text must not be null. Upper-casing lets lowercase letters match, and a comma becomes
		// the decimal point.
		String s = text.trim().toUpperCase(Locale.ENGLISH).replace(',', '.');
		int sign = 1;
		boolean letter = false;
		if (s.length() > 0) {
			char first = s.charAt(0);
			char last = s.charAt(s.length() - 1);
			if (first == positive || first == negative) {
				letter = true;
				sign = first == negative ? -1 : 1;
				s = s.substring(1).trim();
			} else if (last == positive || last == negative) {
				letter = true;
				sign = last == negative ? -1 : 1;
				s = s.substring(0, s.length() - 1).trim();
			}
		}
		// A minus sign is honoured only when there is no letter, so "S -5" leaves "-5", which then
		// fails NUMBER.
		if (!letter && s.startsWith("-")) {
			sign = -1;
			s = s.substring(1);
		}
		String[] parts = SEPARATORS.split(s);
		// Empty text splits into one empty part, which fails NUMBER below; more parts than
		// degrees, minutes and seconds are refused.
		if (parts.length < 1 || parts.length > 3)
			return Float.MAX_VALUE;
		double value = 0;
		double unit = 1;
		for (int i = 0; i < parts.length; i++) {
			if (!NUMBER.matcher(parts[i]).matches())
				return Float.MAX_VALUE;
			double part = Double.parseDouble(parts[i]);
			// Only the last part may have decimals; minutes and seconds stay below 60.
			if ((i < parts.length - 1 && parts[i].indexOf('.') >= 0) || (i > 0 && part >= 60))
				return Float.MAX_VALUE;
			// Each part is worth a sixtieth of the one before it, so "55 45.5" gives 55 + 45.5/60
			// = 55.758333.
			value += part / unit;
			unit *= 60;
		}
		// The limit is checked on the magnitude before the sign is applied, so "90 30" (90.5) is
		// refused as a latitude.
		if (value > limit)
			return Float.MAX_VALUE;
		return (float) (sign * value);
	}
}
