/* Stand-in for the framework's CQN update: target entity, data entries and where. */
package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface CqnUpdate extends CqnStatement {

	List<Map<String, Object>> entries();

	Optional<CqnPredicate> where();

}
