package com.sap.cds.services.utils;

import java.util.Map;
import java.util.Objects;

public class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}

	/**
	 * @return the given value, or {@code null} if it is empty
	 */
	public static String notEmpty(String value) {
		return isEmpty(value) ? null : value;
	}

	/**
	 * Removes the given character from both ends of the value.
	 */
	public static String trim(String value, char c) {
		if (value == null) {
			return null;
		}
		int start = 0;
		int end = value.length();
		while (start < end && value.charAt(start) == c) {
			++start;
		}
		while (end > start && value.charAt(end - 1) == c) {
			--end;
		}
		return value.substring(start, end);
	}

	/**
	 * @return {@code true}, if both maps hold the same values, with keys compared ignoring case
	 */
	public static boolean equalsMapIgnoreCase(Map<String, ?> a, Map<String, ?> b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a.size() != b.size()) {
			return false;
		}
		return a.entrySet().stream().allMatch(e -> b.entrySet().stream()
				.anyMatch(o -> o.getKey().equalsIgnoreCase(e.getKey()) && Objects.equals(o.getValue(), e.getValue())));
	}

}
