/* Stand-in for the framework's CQN "in subquery" predicate (the builders here create none). */
package com.sap.cds.ql.cqn;

public interface CqnInSubquery extends CqnPredicate {

}
