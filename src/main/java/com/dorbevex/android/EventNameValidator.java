/*
 * Checks an event name: a null or blank name is rejected by returning null, and a name over the
 * byte limit is cut until it fits.
 */
package com.dorbevex.android;

import com.dorbevex.android.internal.utils.Ln;

public class EventNameValidator {

	private EventNameValidator() {
	}

	private static final Ln logger = new Ln(EventNameValidator.class);

	public static String validateEventName(int maxEventNameSize, String name) {

		if (name == null || name.trim().length() == 0) {
			logger.e("This log has a null or empty name, this should not happen, this log will not be saved.\n");

			return null;
		}

		if (name.getBytes().length > maxEventNameSize) {
			logger.w("Name is too long; truncating name " + name);
			// multi-byte characters can make the byte count exceed the character count
			name = name.substring(0, Math.min(maxEventNameSize, name.length()));
			// Drops one character per pass. With a limit of 4 and "ééé" (2 bytes each in UTF-8),
			// the substring keeps all 3 characters (6 bytes), then one pass leaves "éé" at 4
			// bytes.
			while (name.getBytes().length > maxEventNameSize) {
				name = name.substring(0, name.length() - 1);
			}
		}

		return name;
	}

}
