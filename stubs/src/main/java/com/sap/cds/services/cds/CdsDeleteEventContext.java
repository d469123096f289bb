/* Stand-in for the framework's delete event context: the statement run on an entity and the handlers' result. */
package com.sap.cds.services.cds;

import java.util.Map;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.services.EventContext;

public interface CdsDeleteEventContext extends EventContext {

	String EVENT = "DELETE";

	static CdsDeleteEventContext create(String entity) {
		return EventContext.create(EVENT, entity).as(CdsDeleteEventContext.class);
	}

	CqnDelete getCqn();

	void setCqn(CqnDelete cqn);

	Iterable<Map<String, Object>> getCqnValueSets();

	void setCqnValueSets(Iterable<Map<String, Object>> valueSets);

	Result getResult();

	void setResult(Result result);

}
