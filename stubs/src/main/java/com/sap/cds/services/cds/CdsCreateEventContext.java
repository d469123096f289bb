/* Stand-in for the framework's create event context: the statement run on an entity and the handlers' result. */
package com.sap.cds.services.cds;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.services.EventContext;

public interface CdsCreateEventContext extends EventContext {

	String EVENT = "CREATE";

	static CdsCreateEventContext create(String entity) {
		return EventContext.create(EVENT, entity).as(CdsCreateEventContext.class);
	}

	CqnInsert getCqn();

	void setCqn(CqnInsert cqn);

	Result getResult();

	void setResult(Result result);

}
