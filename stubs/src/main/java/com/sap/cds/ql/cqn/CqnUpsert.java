/* Stand-in for the framework's CQN upsert: target entity and entries. */
package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Map;

public interface CqnUpsert extends CqnStatement {

	List<Map<String, Object>> entries();

}
