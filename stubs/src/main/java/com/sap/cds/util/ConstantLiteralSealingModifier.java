/* Stand-in for the framework's modifier that seals the literals of a copied token as constants. */
package com.sap.cds.util;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;

public class ConstantLiteralSealingModifier implements Modifier {

	@Override
	public CqnValue literal(CqnLiteral<?> literal) {
		return CQL.constant(literal.value());
	}

}
