/* Stand-in for the framework's CQN plain text token, written as a JSON string. */
package com.sap.cds.ql.cqn;

public interface CqnPlain extends CqnValue {

	String plain();

}
