/* Stand-in for the framework's data helpers: the values of a type's key elements (associations left out) in a data map. */
package com.sap.cds.util;

import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DataUtils {

	private DataUtils() {
	}

	public static Map<String, Object> keyValues(CdsStructuredType type, Map<String, ?> data) {
		Map<String, Object> keys = new LinkedHashMap<>();
		type.elements().filter(e -> e.isKey() && !e.getType().isAssociation()).map(CdsElement::getName)
				.forEach(k -> keys.put(k, data.get(k)));
		return keys;
	}

}
