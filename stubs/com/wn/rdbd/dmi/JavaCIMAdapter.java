/*
 * Stand-in for a CIM server client (com.wn.rdbd.dmi): keeps and logs the inventory and monitoring
 * entries a device service reports, instead of sending them to a server.
 */
package com.wn.rdbd.dmi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;

public class JavaCIMAdapter {
	private static final WNLogger logger = WNLibLoggerFactory.getLogger(JavaCIMAdapter.class.getName());

	/** adapters created and not yet disposed, oldest first */
	private static final List<JavaCIMAdapter> INSTANCES = new ArrayList<JavaCIMAdapter>();

	private final String category;
	private final String logicalName;
	private final Map<String, String> inventoryEntries = new LinkedHashMap<String, String>();
	private final List<String> monitoringEntries = new ArrayList<String>();

	public JavaCIMAdapter(String category, String logicalName) {
		this.category = category;
		this.logicalName = logicalName;
		synchronized (INSTANCES) {
			INSTANCES.add(this);
		}
		logger.info("CIM adapter created: category=%s, logicalName=%s", category, logicalName);
	}

	/** always true: this stand-in is never globally disabled */
	public boolean getEnabled() {
		return true;
	}

	public void dispose() {
		synchronized (INSTANCES) {
			INSTANCES.remove(this);
		}
		logger.info("CIM adapter disposed: category=%s, logicalName=%s", category, logicalName);
	}

	public synchronized void addMonitoringEntry(int entryType, int errorCode, int extendedCode, String description,
			String details) {
		String entry = "entryType=" + entryType + ", errorCode=" + errorCode + ", extendedCode=" + extendedCode
				+ ", description=" + description + ", details=" + details;
		monitoringEntries.add(entry);
		logger.info("CIM %s/%s monitoring entry: %s", category, logicalName, entry);
	}

	public synchronized void setInventoryEntry(String key, String value) {
		inventoryEntries.put(key, value);
		logger.info("CIM %s/%s inventory entry: %s=%s", category, logicalName, key, value);
	}

	public synchronized void updateInventoryEntries() {
		logger.info("CIM %s/%s inventory update: %s", category, logicalName, inventoryEntries);
	}

	// ----- for tests -----

	/** a copy of the inventory entries set so far, in the order first set */
	public synchronized Map<String, String> getInventoryEntries() {
		return new LinkedHashMap<String, String>(inventoryEntries);
	}

	/** a copy of the monitoring entries added so far, one line each holding all five values */
	public synchronized List<String> getMonitoringEntries() {
		return new ArrayList<String>(monitoringEntries);
	}

	/** a copy of the list of adapters created and not yet disposed, oldest first */
	public static List<JavaCIMAdapter> getInstances() {
		synchronized (INSTANCES) {
			return Collections.unmodifiableList(new ArrayList<JavaCIMAdapter>(INSTANCES));
		}
	}
}
