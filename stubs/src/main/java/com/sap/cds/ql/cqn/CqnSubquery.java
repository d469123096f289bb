/* Stand-in for the framework's CQN subquery token, a {"SELECT":..} inside an expression (read from CXN by ExpressionParser). */
package com.sap.cds.ql.cqn;

public interface CqnSubquery extends CqnToken {

	CqnSelect query();

}
