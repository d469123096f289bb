/* Stand-in for the framework's CQN value: a token usable as an operand; tokens() lists the tokens of its expression. */
package com.sap.cds.ql.cqn;

import java.util.stream.Stream;

public interface CqnValue extends CqnToken {

	default Stream<CqnToken> tokens() {
		return Stream.of(this);
	}

	default CqnFunc asFunction() {
		return (CqnFunc) this;
	}

}
