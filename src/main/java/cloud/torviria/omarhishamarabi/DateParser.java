package cloud.torviria.omarhishamarabi;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates the app shows: an RSS pubDate (RFC 822, e.g. "Tue, 10 Jun 2003 04:00:00 GMT")
 * and the year tag of a file ("2003").
 */
public final class DateParser {

	// Applied after the optional day name is cut off, as feeds often name the wrong day
	private static final String[] PATTERNS = {
			"d MMM yyyy HH:mm:ss z",
			"d MMM yyyy HH:mm:ss Z",
			"d MMM yyyy HH:mm z",
			"d MMM yyyy HH:mm Z",
			"d MMM yyyy",
			"yyyy"
	};

	private DateParser() {
	}

	// The date, or null if the text is in none of the formats
	public static Date parse(String text) {
		String s = text.trim().replaceFirst("^[A-Za-z]+,\\s*", "");
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(s, position);
			if (date != null && position.getIndex() == s.length()) {
				return date;
			}
		}
		return null;
	}
}
