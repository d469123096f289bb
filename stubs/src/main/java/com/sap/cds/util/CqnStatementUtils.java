/* Stand-in for the framework's statement helpers: a copy of a statement with every literal and data value replaced, for logs. */
package com.sap.cds.util;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CqnStatementUtils {

	private static final String HIDDEN = "***";

	private static final Modifier ANONYMIZER = new Modifier() {

		@Override
		public CqnValue literal(CqnLiteral<?> literal) {
			return CQL.val(HIDDEN);
		}

		@Override
		public Map<String, Object> data(Map<String, Object> entry) {
			Map<String, Object> hidden = new LinkedHashMap<>();
			entry.keySet().forEach(k -> hidden.put(k, HIDDEN));
			return hidden;
		}
	};

	private CqnStatementUtils() {
	}

	public static <S extends CqnStatement> S anonymizeStatement(S statement) {
		return CQL.copy(statement, ANONYMIZER);
	}

}
