/* Stand-in for the framework's CQN predicate: a boolean expression. */
package com.sap.cds.ql.cqn;

public interface CqnPredicate extends CqnExpression {

}
