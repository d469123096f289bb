/* Stand-in for the framework's CQN scalar subquery value (the builders here create none). */
package com.sap.cds.ql.cqn;

public interface CqnScalarSubquery extends CqnValue {

}
