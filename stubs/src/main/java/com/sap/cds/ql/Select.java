/* Stand-in for the framework's select builder. */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.impl.SelectBuilder;

import java.util.Map;
import java.util.function.Function;

public interface Select<T extends StructuredType<?>> extends CqnSelect {

	static Select<StructuredType<?>> from(String entity) {
		return from(CQL.entity(entity));
	}

	static Select<StructuredType<?>> from(CqnSource source) {
		return new SelectBuilder<>(source);
	}

	Select<T> columns(CqnSelectListItem... items);

	Select<T> where(CqnPredicate predicate);

	Select<T> where(Function<T, CqnPredicate> predicate);

	Select<T> lock();

	Select<T> hints(Map<String, Object> hints);

}
