/* Stand-in for the framework's CQN element reference, e.g. {"ref":["author","name"]}. */
package com.sap.cds.ql.cqn;

public interface CqnElementRef extends CqnReference, CqnValue {

}
