/* Stand-in for the framework's CQN match predicate: any (exists) or all targets of an association path match a predicate. */
package com.sap.cds.ql.cqn;

import java.util.Optional;

public interface CqnMatchPredicate extends CqnPredicate {

	CqnElementRef ref();

	Optional<CqnPredicate> predicate();

	Quantifier quantifier();

	enum Quantifier {
		ANY, ALL
	}

}
