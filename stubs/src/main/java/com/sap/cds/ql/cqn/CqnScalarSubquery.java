/* Stand-in for the framework's CQN scalar subquery value, a {"SELECT":..} column (read from CXN by ExpressionParser). */
package com.sap.cds.ql.cqn;

public interface CqnScalarSubquery extends CqnValue {

}
