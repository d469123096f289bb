/* Stand-in for the framework's CQN token: writes itself as CXN JSON and lets a CqnVisitor walk it. */
package com.sap.cds.ql.cqn;

public interface CqnToken {

	String toJson();

	void accept(CqnVisitor visitor);

}
