/* Stand-in for the framework's generic data: a map of values that writes itself as JSON (a Struct view of a map). */
package com.sap.cds;

import java.util.Map;

public interface CdsData extends Map<String, Object> {

	String toJson();

}
