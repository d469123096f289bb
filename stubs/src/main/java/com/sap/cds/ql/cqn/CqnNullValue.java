/* Stand-in for the framework's CQN null value, {"val":null}. */
package com.sap.cds.ql.cqn;

public interface CqnNullValue extends CqnValue {

}
