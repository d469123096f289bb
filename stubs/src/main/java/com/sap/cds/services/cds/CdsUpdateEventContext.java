/* Stand-in for the framework's update event context: the statement run on an entity and the handlers' result. */
package com.sap.cds.services.cds;

import java.util.Map;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.services.EventContext;

public interface CdsUpdateEventContext extends EventContext {

	String EVENT = "UPDATE";

	static CdsUpdateEventContext create(String entity) {
		return EventContext.create(EVENT, entity).as(CdsUpdateEventContext.class);
	}

	CqnUpdate getCqn();

	void setCqn(CqnUpdate cqn);

	Iterable<Map<String, Object>> getCqnValueSets();

	void setCqnValueSets(Iterable<Map<String, Object>> valueSets);

	Result getResult();

	void setResult(Result result);

}
