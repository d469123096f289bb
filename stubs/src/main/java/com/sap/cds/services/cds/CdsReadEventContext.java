/* Stand-in for the framework's read event context: the statement run on an entity and the handlers' result. */
package com.sap.cds.services.cds;

import java.util.Map;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.services.EventContext;

public interface CdsReadEventContext extends EventContext {

	String EVENT = "READ";

	static CdsReadEventContext create(String entity) {
		return EventContext.create(EVENT, entity).as(CdsReadEventContext.class);
	}

	CqnSelect getCqn();

	void setCqn(CqnSelect cqn);

	Map<String, Object> getCqnNamedValues();

	void setCqnNamedValues(Map<String, Object> namedValues);

	Result getResult();

	void setResult(Result result);

}
