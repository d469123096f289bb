/* Stand-in for the framework's CQN literal, {"val":...}; a constant literal is sealed against parameterization. */
package com.sap.cds.ql.cqn;

public interface CqnLiteral<T> extends CqnValue {

	T value();

	boolean isConstant();

}
