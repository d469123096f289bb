/* Stand-in for the framework's upsert event context: the statement run on an entity and the handlers' result. */
package com.sap.cds.services.cds;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.services.EventContext;

public interface CdsUpsertEventContext extends EventContext {

	String EVENT = "UPSERT";

	static CdsUpsertEventContext create(String entity) {
		return EventContext.create(EVENT, entity).as(CdsUpsertEventContext.class);
	}

	CqnUpsert getCqn();

	void setCqn(CqnUpsert cqn);

	Result getResult();

	void setResult(Result result);

}
