/* Stand-in for the framework's CQN window function (the builders here create none). */
package com.sap.cds.ql.cqn;

public interface CqnWindowFunc extends CqnFunc {

}
