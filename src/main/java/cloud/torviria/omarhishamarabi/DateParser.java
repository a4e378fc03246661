package cloud.torviria.omarhishamarabi;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses feed dates: RSS pubDate (RFC 822, e.g. "Tue, 10 Jun 2003 04:00:00 GMT") and ISO 8601
 * (e.g. "2003-06-10T04:00:00Z", "2003-06-10", "2003").
 */
public final class DateParser {

	// Applied after the optional day name is cut off, as feeds often name the wrong day
	private static final String[] RFC_822_PATTERNS = {
			"d MMM yyyy HH:mm:ss z",
			"d MMM yyyy HH:mm:ss Z",
			"d MMM yyyy HH:mm z",
			"d MMM yyyy HH:mm Z",
			"d MMM yyyy"
	};

	// Applied after the zone is rewritten as +hhmm and the fraction cut to milliseconds
	private static final String[] ISO_8601_PATTERNS = {
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
			"yyyy-MM-dd'T'HH:mm:ssZ",
			"yyyy-MM-dd'T'HH:mmZ",
			"yyyy-MM-dd'T'HH:mm:ss.SSS",
			"yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd'T'HH:mm",
			"yyyy-MM-dd",
			"yyyy-MM",
			"yyyy"
	};

	private DateParser() {
	}

	// The date, or null if the text is in none of the formats
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		if (s.length() == 0) {
			return null;
		}

		Date date = parse(s.replaceFirst("^[A-Za-z]+,\\s*", ""), RFC_822_PATTERNS);
		if (date == null) {
			String iso = s.replaceFirst("(\\.\\d{3})\\d+", "$1")
					.replaceFirst("[zZ]$", "+0000")
					.replaceFirst("([+-]\\d\\d):?(\\d\\d)$", "$1$2");
			// Only a time may carry a zone; "2003-06-10" keeps its last digits
			if (iso.indexOf('T') < 0) {
				iso = s;
			}
			date = parse(iso, ISO_8601_PATTERNS);
		}
		return date;
	}

	private static Date parse(String s, String[] patterns) {
		for (String pattern : patterns) {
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
