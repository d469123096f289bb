/* Stand-in for the framework's CQN expression. */
package com.sap.cds.ql.cqn;

public interface CqnExpression extends CqnValue {

	default CqnPredicate asPredicate() {
		return (CqnPredicate) this;
	}

}
