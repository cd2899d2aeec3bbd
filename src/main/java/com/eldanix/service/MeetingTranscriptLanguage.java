package com.eldanix.service;

import java.util.List;

/**
 * Распознавание языка записи по транскрипту.
 */
final class MeetingTranscriptLanguage {

	/** Меньше стольких букв — судить нечем, возвращаем null. */
	private static final int MIN_LETTERS = 40;
	/** Доля «своих» букв для присвоения ярлыка. */
	private static final double MIN_SHARE = 0.70;

	private MeetingTranscriptLanguage() {
	}

	/**
	 * ISO-639 код общего языка, на котором надиктована запись, либо null при
	 * смешении/короткой записи — тогда язык ответа целиком на LLM.
	 */
	static String detect(List<String> lines) {
		if (lines == null || lines.isEmpty()) {
			return null;
		}
		long cyrillic = 0;
		long latin = 0;
		for (String line : lines) {
			if (line == null) {
				continue;
			}
			for (int i = 0; i < line.length(); i++) {
				char ch = line.charAt(i);
				// Only а–я, А–Я and ё/Ё count as Cyrillic, and only ASCII letters as Latin. Digits
				// and other scripts are left out of the total.
				if ((ch >= 'а' && ch <= 'я') || (ch >= 'А' && ch <= 'Я') || ch == 'ё' || ch == 'Ё') {
					cyrillic++;
				} else if (Character.isLetter(ch) && ch < 0x80) {
					latin++;
				}
			}
		}
		long total = cyrillic + latin;
		if (total < MIN_LETTERS) {
			return null;
		}
		// For example, 50 letters with 36 Cyrillic give 0.72, which yields "ru". A 30/70 split
		// below 0.70 on both sides yields null.
		if ((double) cyrillic / total >= MIN_SHARE) {
			return "ru";
		}
		if ((double) latin / total >= MIN_SHARE) {
			return "en";
		}
		return null;
	}

	/** Чеканное требование языка для промпта; пусто — язык ответа целиком на LLM. */
	static String instruction(String language) {
		if ("ru".equals(language)) {
			return "Write every field of the JSON in Russian, the language the meeting was held in, "
					+ "regardless of the language of these instructions. ";
		}
		if ("en".equals(language)) {
			return "Write every field of the JSON in English, the language the meeting was held in, "
					+ "regardless of the language of these instructions. ";
		}
		return "";
	}
}
