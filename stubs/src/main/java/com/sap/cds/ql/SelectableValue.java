/* Stand-in for the framework's value builder: a value that can be a column and be compared with eq (a plain object becomes a literal). */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.Tokens;

public interface SelectableValue extends CqnValue, CqnSelectListItem {

	default Predicate eq(Object value) {
		return new Tokens.Comparison(this, CqnComparisonPredicate.Operator.EQ, value instanceof CqnValue v ? v : CQL.val(value));
	}

}
