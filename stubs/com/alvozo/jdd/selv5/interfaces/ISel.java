/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): one device instance of a SEL, as handed out by JddFactory.createDeviceInstance().
 */
package com.alvozo.jdd.selv5.interfaces;

import java.util.List;

import com.alvozo.jdd.ESelType;
import com.alvozo.jdd.exceptions.JddException;
import com.alvozo.jdd.selv5.data.ESelPortClass;

public interface ISel {
	/** the SEL types to look for; to be set before open() */
	void setSelTypeList(List<ESelType> selTypes);

	void open() throws JddException;

	/** the listener is told the current status at once when the device is open */
	void addDeviceChangedListener(IDeviceChangedListener listener);

	void removeDeviceChangedListener(IDeviceChangedListener listener);

	List<ISelBoard> getBoards();

	List<ISelPort> getPorts();

	List<ISelPort> getPorts(ESelPortClass portClass);

	List<IAudio> getAudioPorts();
}
