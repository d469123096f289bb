/* Stand-in for the framework's update builder. */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.impl.UpdateBuilder;

import java.util.Map;
import java.util.function.Function;

public interface Update<T extends StructuredType<?>> extends CqnUpdate {

	static Update<StructuredType<?>> entity(String entity) {
		return new UpdateBuilder<>(CQL.entity(entity));
	}

	Update<T> data(Map<String, ?> data);

	Update<T> where(CqnPredicate predicate);

	Update<T> where(Function<T, CqnPredicate> predicate);

}
