/*
 * Replacement of the maker's utility library (com.wn.retail.jpos113base.utils): checks the object
 * argument of a directIO command against a short type description.
 */
package com.wn.retail.jpos113base.utils;

import java.lang.reflect.Array;

import com.wn.log.WNLogger;

import jpos.JposConst;
import jpos.JposException;

public class DirectIOHelperWNLogger {

	/**
	 * Throws JPOS_E_ILLEGAL unless object fits expected, and logs the refusal to logger.
	 * <p>
	 * expected is either one array description "type[n]" (e.g. "String[1]"), which object itself
	 * must fit, or a comma separated list of them (e.g. "int[4], String[4]"), which object must fit
	 * as an Object[] holding one fitting element per description, in that order. An array fits
	 * "type[n]" when its component type is type (int or String) and it holds at least n elements,
	 * as the callers only read and write the first n. Elements of a String[] may be null, since
	 * output arguments are usually passed as new String[1].
	 */
	public static void checkDirectIOObjectParameter(int command, Object object, String expected, WNLogger logger)
			throws JposException {
		String[] parts = expected.split(",");
		boolean fits;
		if (parts.length == 1) {
			fits = fitsArray(object, parts[0], expected);
		} else {
			fits = object instanceof Object[] && ((Object[]) object).length >= parts.length;
			for (int i = 0; fits && i < parts.length; i++) {
				fits = fitsArray(((Object[]) object)[i], parts[i], expected);
			}
		}
		if (!fits) {
			String message = "directIO(command=" + command + "): object must be " + (parts.length == 1 ? "" : "Object[] {")
					+ expected + (parts.length == 1 ? "" : "}") + ", but is " + describe(object);
			if (logger != null) {
				logger.warn("%s", message);
			}
			throw new JposException(JposConst.JPOS_E_ILLEGAL, message);
		}
	}

	/** whether value is an array of the type in description "type[n]" with at least n elements */
	private static boolean fitsArray(Object value, String description, String expected) {
		String d = description.trim();
		int open = d.indexOf('[');
		if (open <= 0 || !d.endsWith("]")) {
			throw new IllegalArgumentException("bad object description: '" + expected + "'");
		}
		String type = d.substring(0, open).trim();
		int minLength;
		try {
			minLength = Integer.parseInt(d.substring(open + 1, d.length() - 1).trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("bad object description: '" + expected + "'", e);
		}
		if (type.equals("String")) {
			return value instanceof String[] && ((String[]) value).length >= minLength;
		}
		if (type.equals("int")) {
			return value instanceof int[] && ((int[]) value).length >= minLength;
		}
		throw new IllegalArgumentException("unknown type in object description: '" + expected + "'");
	}

	private static String describe(Object object) {
		if (object instanceof Object[] && !(object instanceof String[])) {
			Object[] elements = (Object[]) object;
			StringBuilder sb = new StringBuilder(object.getClass().getComponentType().getSimpleName()).append("[")
					.append(elements.length).append("] {");
			for (int i = 0; i < elements.length; i++) {
				sb.append(i == 0 ? "" : ", ").append(describeShallow(elements[i]));
			}
			return sb.append("}").toString();
		}
		return describeShallow(object);
	}

	private static String describeShallow(Object object) {
		if (object == null) {
			return "null";
		}
		Class<?> c = object.getClass();
		if (c.isArray()) {
			return c.getComponentType().getSimpleName() + "[" + Array.getLength(object) + "]";
		}
		return c.getSimpleName();
	}
}
