/* Stand-in for the framework's boolean literal token: the constants true and false, each a value and a predicate. */
package com.sap.cds.impl.parser.token;

import com.sap.cds.ql.BooleanValue;
import com.sap.cds.ql.impl.Tokens;

public final class CqnBoolLiteral extends Tokens.Literal<Boolean> implements BooleanValue {

	public static final CqnBoolLiteral TRUE = new CqnBoolLiteral(true);
	public static final CqnBoolLiteral FALSE = new CqnBoolLiteral(false);

	private CqnBoolLiteral(boolean value) {
		super(value, true);
	}

}
