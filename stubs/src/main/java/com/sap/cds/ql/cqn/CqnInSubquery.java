/* Stand-in for the framework's CQN "in subquery" predicate, <value> in <subquery> (read from CXN by ExpressionParser). */
package com.sap.cds.ql.cqn;

public interface CqnInSubquery extends CqnPredicate {

}
