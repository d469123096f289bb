/*
 * Stand-in for the framework's CQN modifier: CQL.copy rebuilds a token bottom-up and passes each element ref,
 * literal, match predicate, subquery inside an expression, in-subquery predicate and data entry of the copy
 * through these methods, which return it unchanged unless overridden.
 */
package com.sap.cds.ql.cqn;

import java.util.Map;

public interface Modifier {

	default CqnValue ref(CqnElementRef ref) {
		return ref;
	}

	default CqnValue literal(CqnLiteral<?> literal) {
		return literal;
	}

	default CqnPredicate match(CqnMatchPredicate match) {
		return match;
	}

	default <S extends CqnSubquery> S subquery(S subquery) {
		return subquery;
	}

	default CqnPredicate in(CqnInSubquery inSubquery) {
		return inSubquery;
	}

	default Map<String, Object> data(Map<String, Object> entry) {
		return entry;
	}

}
