/* Stand-in for the framework's CQN window function, {"func":..,"args":[..],"over":[..]} (read from CXN by ExpressionParser). */
package com.sap.cds.ql.cqn;

public interface CqnWindowFunc extends CqnFunc {

}
