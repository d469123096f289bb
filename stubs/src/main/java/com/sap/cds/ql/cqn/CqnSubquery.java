/* Stand-in for the framework's CQN subquery token (the builders here create none). */
package com.sap.cds.ql.cqn;

public interface CqnSubquery extends CqnToken {

}
