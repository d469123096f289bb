/* Stand-in for the framework's delete builder. */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.impl.DeleteBuilder;

import java.util.function.Function;

public interface Delete<T extends StructuredType<?>> extends CqnDelete {

	static Delete<StructuredType<?>> from(String entity) {
		return from(CQL.entity(entity));
	}

	static Delete<StructuredType<?>> from(CqnStructuredTypeRef ref) {
		return new DeleteBuilder<>(ref);
	}

	Delete<T> where(CqnPredicate predicate);

	Delete<T> where(Function<T, CqnPredicate> predicate);

}
