/* Stand-in for the framework's CDS service: runs CQN statements as events and returns the handlers' result. */
package com.sap.cds.services.cds;

import java.util.Map;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.services.Service;

public interface CdsService extends Service {

	Result run(CqnSelect select, Object... paramValues);

	Result run(CqnSelect select, Map<String, Object> namedValues);

	Result run(CqnInsert insert);

	Result run(CqnUpsert upsert);

	Result run(CqnUpdate update, Object... paramValues);

	Result run(CqnUpdate update, Map<String, Object> namedValues);

	Result run(CqnUpdate update, Iterable<Map<String, Object>> valueSets);

	Result run(CqnDelete delete, Object... paramValues);

	Result run(CqnDelete delete, Map<String, Object> namedValues);

	Result run(CqnDelete delete, Iterable<Map<String, Object>> valueSets);

}
