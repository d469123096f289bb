/* Stand-in for the framework's typed query result: a Result whose rows are views of the given data type. */
package com.sap.cds;

import java.util.List;

public interface CdsResult<D extends CdsData> extends Result {

	@Override
	List<D> list();

	static <D extends CdsData> CdsResult<D> of(Result result, Class<D> type) {
		if (result == null) {
			return null;
		}
		List<D> rows = result.list().stream().map(r -> Struct.access(r).as(type)).toList();
		return () -> rows;
	}

}
