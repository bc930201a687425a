/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): the identity data a SEL board keeps in its eeprom. Every read may fail with a JddException.
 */
package com.alvozo.jdd.eeprom;

import com.alvozo.jdd.exceptions.JddException;

public interface IWnEeprom {
	SerialNumber getSerialNumberFru() throws JddException;

	SerialNumber getSystemSerialNumber() throws JddException;

	SerialNumber getSerialNumberElectronic() throws JddException;

	ReleaseInfo getElectronicRelease() throws JddException;

	ReleaseInfo getMechanicRelease() throws JddException;

	Long getConstructionLevel() throws JddException;

	Integer getPositionCode() throws JddException;

	TeamCenterNumber getTeamCenterNumberFRU() throws JddException;

	TeamCenterNumber getTeamCenterNumberElectronic() throws JddException;

	ProductionInfo getProductionInfoElectronic() throws JddException;

	ProductionInfo getProductionInfoFru() throws JddException;

	ServiceDate getRepairDateFru() throws JddException;

	ServiceDataElectronic getServiceDataElectronic() throws JddException;
}
