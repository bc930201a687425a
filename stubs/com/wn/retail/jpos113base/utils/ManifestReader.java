/*
 * Replacement of the maker's utility library (com.wn.retail.jpos113base.utils): reads a main
 * attribute from the manifest of the jar a class was loaded from.
 */
package com.wn.retail.jpos113base.utils;

import java.io.File;
import java.net.URL;
import java.security.CodeSource;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;

public class ManifestReader {
	private static final WNLogger logger = WNLibLoggerFactory.getLogger(ManifestReader.class.getName());

	/**
	 * Returns the main attribute attributeName of the manifest of the jar file clazz was loaded
	 * from, or null when there is none: the class came from a directory or has no code source,
	 * the jar has no manifest, or the manifest lacks the attribute.
	 */
	public static String getAttributesValue(Class<?> clazz, String attributeName) {
		if (clazz == null || attributeName == null) {
			return null;
		}
		try {
			CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
			if (codeSource == null) {
				return null;
			}
			URL location = codeSource.getLocation();
			if (location == null || !"file".equals(location.getProtocol())) {
				return null;
			}
			File file = new File(location.toURI());
			if (!file.isFile()) {
				// a class directory has no manifest of its own
				return null;
			}
			try (JarFile jar = new JarFile(file, false)) {
				Manifest manifest = jar.getManifest();
				if (manifest == null) {
					return null;
				}
				return manifest.getMainAttributes().getValue(attributeName);
			}
		} catch (Exception e) {
			// covers an unreadable jar, a bad URL and an attribute name that is not a valid name
			logger.debug("manifest attribute '%s' of %s not readable: %s", attributeName, clazz.getName(), e);
			return null;
		}
	}
}
