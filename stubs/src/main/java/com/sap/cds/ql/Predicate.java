/* Stand-in for the framework's predicate builder. */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.impl.Tokens;

public interface Predicate extends CqnPredicate {

	default Predicate and(CqnPredicate other) {
		return Tokens.connect(this, "and", other);
	}

}
