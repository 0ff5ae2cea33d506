/*
 * Lists the player modes a stored preference can name; STREAM is also the fallback.
 */
package com.fenvetor.canadaradioaceh;

/**
 * How the player gets its audio. STREAM plays straight from the source.
 */
public enum PodcastPreferencesMode {
	STREAM
}
