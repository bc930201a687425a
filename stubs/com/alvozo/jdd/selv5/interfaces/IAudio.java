/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): the audio port (speaker, headphone, beeper).
 */
package com.alvozo.jdd.selv5.interfaces;

import com.alvozo.jdd.exceptions.JddIoException;
import com.alvozo.jdd.selv5.data.EAudioMode;

public interface IAudio extends ISelPort {
	boolean isAudioEnabled() throws JddIoException;

	boolean isSpeakerEnabled() throws JddIoException;

	boolean isHeadphonePlugged() throws JddIoException;

	boolean isBeeping() throws JddIoException;

	boolean isConfigured() throws JddIoException;

	EAudioMode getAudioMode() throws JddIoException;

	int getVolumeHeadphone() throws JddIoException;

	int getVolumeSpeaker() throws JddIoException;

	void setAudioMode(EAudioMode mode) throws JddIoException;

	void enableAudio() throws JddIoException;

	void disableAudio() throws JddIoException;

	void enableSpeaker() throws JddIoException;

	void disableSpeaker() throws JddIoException;

	/** volumes are 0 to 100 */
	void setVolumeHeadphone(int volume) throws JddIoException;

	void saveVolumeHeadphone(int volume) throws JddIoException;

	void setVolumeSpeaker(int volume) throws JddIoException;

	void saveVolumeSpeaker(int volume) throws JddIoException;

	void beeperOff() throws JddIoException;
}
