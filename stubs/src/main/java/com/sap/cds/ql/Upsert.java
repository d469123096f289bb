/* Stand-in for the framework's upsert builder. */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.ql.impl.InsertBuilder;

import java.util.Map;

public interface Upsert extends CqnUpsert {

	static Upsert into(String entity) {
		return new InsertBuilder.Ups(CQL.entity(entity));
	}

	Upsert entry(Map<String, ?> entry);

}
