/* Stand-in for the framework's query result: the rows a handler returned, each a CdsData view of its map. */
package com.sap.cds;

import java.util.List;
import java.util.Map;

public interface Result {

	List<? extends CdsData> list();

	@SuppressWarnings("unchecked")
	static Result of(List<? extends Map<String, ?>> rows) {
		List<CdsData> list = rows.stream().map(r -> Struct.access((Map<String, Object>) r).as(CdsData.class)).toList();
		return () -> list;
	}

}
