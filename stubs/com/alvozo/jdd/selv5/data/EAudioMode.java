/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): where the audio port sends its sound.
 */
package com.alvozo.jdd.selv5.data;

public enum EAudioMode {
	AUTO,
	SPEAKER,
	HEADPHONE,
	SPEAKER_AND_HEADPHONE
}
