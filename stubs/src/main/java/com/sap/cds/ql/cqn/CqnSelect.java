/* Stand-in for the framework's CQN select: source, columns, where, lock and hints; ref() is the (innermost) source entity. */
package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface CqnSelect extends CqnStatement, CqnSource {

	CqnSource from();

	List<CqnSelectListItem> items();

	Optional<CqnPredicate> where();

	Optional<String> getLock();

	Map<String, Object> hints();

	@Override
	default boolean isSelect() {
		return true;
	}

	@Override
	default CqnSelect asSelect() {
		return this;
	}

}
