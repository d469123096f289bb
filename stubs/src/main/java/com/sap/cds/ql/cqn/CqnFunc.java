/* Stand-in for the framework's CQN function call, {"func":...,"args":[...]}. */
package com.sap.cds.ql.cqn;

import java.util.List;

public interface CqnFunc extends CqnValue {

	String func();

	List<CqnValue> args();

}
