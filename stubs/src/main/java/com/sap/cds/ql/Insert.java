/* Stand-in for the framework's insert builder. */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.impl.InsertBuilder;

import java.util.Map;

public interface Insert extends CqnInsert {

	static Insert into(String entity) {
		return new InsertBuilder.Ins(CQL.entity(entity));
	}

	Insert entry(Map<String, ?> entry);

}
