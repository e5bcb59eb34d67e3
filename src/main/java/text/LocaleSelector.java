/*
 * Matches locale strings against the string tables' language codes and returns the index to use.
 * It tries the Force-Locale property first, then the current choice, then the phone locale, then
 * falls back to the first language.
 */
package text;

import javax.microedition.midlet.MIDlet;

/**
 * Picks the language to use from the language codes of the string tables (Strings.getLanguages).
 */
public final class LocaleSelector {

	public LocaleSelector() {
	}

	/**
	 * Returns the index in languages of the language named by the JAD property Force-Locale;
	 * else, unless force is set and current is a valid index, current; else the language of the
	 * phone (system property microedition.locale); else 0. Returns -1 without languages. A
	 * locale names a language when its language part (before '-' or '_') equals the code, case
	 * ignored: "de-DE" and "de_AT" name "de".
	 */
	public int select(MIDlet midlet, String[] languages, int current, boolean force) {
		if (languages == null || languages.length == 0) {
			return -1;
		}
		String forced = null;
		if (midlet != null) {
			forced = midlet.getAppProperty("Force-Locale");
		}
		int index = find(languages, forced);
		if (index >= 0) {
			return index;
		}
		// force lets the phone locale win over a valid current choice, but never over
		// Force-Locale.
		if (!force && current >= 0 && current < languages.length) {
			return current;
		}
		String phone = null;
		try {
			phone = System.getProperty("microedition.locale");
		} catch (RuntimeException e) {
			phone = null;
		}
		index = find(languages, phone);
		if (index >= 0) {
			return index;
		}
		return 0;
	}

	private static int find(String[] languages, String locale) {
		if (locale == null) {
			return -1;
		}
		String wanted = normalize(locale);
		if (wanted.length() == 0) {
			return -1;
		}
		// Exact matches win over language-part matches. With codes "pt-BR" and "pt", locale
		// "pt_BR" picks index 0 exactly, while "pt-PT" falls to the second loop and takes the
		// first code whose language part is "pt".
		for (int i = 0; i < languages.length; i++) {
			if (languages[i] != null && normalize(languages[i]).equals(wanted)) {
				return i;
			}
		}
		String wantedPart = languagePart(wanted);
		for (int i = 0; i < languages.length; i++) {
			if (languages[i] != null && languagePart(normalize(languages[i])).equals(wantedPart)) {
				return i;
			}
		}
		return -1;
	}

	private static String normalize(String locale) {
		// Trimming, lower-casing and turning '_' into '-' make "DE_at " and "de-AT" compare equal.
		return locale.trim().toLowerCase().replace('_', '-');
	}

	private static String languagePart(String locale) {
		int dash = locale.indexOf('-');
		return dash < 0 ? locale : locale.substring(0, dash);
	}
}
