/*
 * Holds one timed transcript segment and renders it as a line: formatted start time, a dash, the
 * speaker when non-blank, then the speech.
 */
package com.eldanix.service;

record TranscriptEntry(double startSec, double endSec, String speaker, String speech) {
	boolean hasSpeaker() {
		return speaker != null && !speaker.isBlank();
	}

	String line() {
		String prefix = MeetingText.formatHumanTimestamp(startSec) + " — ";
		return speaker != null && !speaker.isBlank()
				? prefix + speaker + ": " + speech : prefix + speech;
	}
}
