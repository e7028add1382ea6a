/*
 * Describes the pinyin-with-tones input method to the AWT input method framework: a fixed list of
 * three Chinese locales, a display name with a locale suffix, no icon, and a factory that builds a
 * new ChineseTonePY, which loads its pinyin table when constructed.
 */
package belvatro.zh_tonepy;

import java.awt.Image;
import java.awt.im.spi.InputMethod;
import java.awt.im.spi.InputMethodDescriptor;
import java.util.Locale;

public class ChineseTonePYDescriptor implements InputMethodDescriptor {

	public Locale[] getAvailableLocales() {
		return new Locale[] {
				Locale.CHINESE, Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE
		};
	}

	public boolean hasDynamicLocaleList() {
		return false;
	}

	public synchronized String getInputMethodDisplayName(Locale inputLocale,
			Locale displayLanguage) {
		String variant = null;
		// Compared by identity, so only the Locale constants themselves get a suffix; an equal but
		// separate Locale object falls through to the plain name.
		if (inputLocale == Locale.CHINESE)
			variant = "Chinese";
		else if (inputLocale == Locale.SIMPLIFIED_CHINESE)
			variant = "Simplified Chinese";
		else if (inputLocale == Locale.TRADITIONAL_CHINESE)
			variant = "Traditional Chinese";

		if (variant != null)
			return "Chinese Pinyin w/ Tones" + " - " + variant;
		else
			return "Chinese Pinyin w/ Tones";
	}

	public Image getInputMethodIcon(Locale inputLocale) {
		return null;
	}

	public InputMethod createInputMethod() throws Exception {
		return new ChineseTonePY();
	}
}
