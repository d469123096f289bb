/*
 * Checks how Privilege reads the where condition from its map. The CXN form under _where is
 * parsed, and its literals must come out constant, including inside an exists subquery. A where
 * with no CXN, or one of a non-string type, fails with INVALID_WHERE_CONDITION.
 */
package com.sap.cds.services.utils.model;

import static org.junit.jupiter.api.Assertions.*;

import com.sap.cds.impl.parser.ExpressionParser;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnSubquery;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PrivilegeTest {

	@Test
	void cxnWhereLiteralsAreSealed() {
		var p = new Privilege(Map.of("grant", "READ", "where", "a = 1", "_where", "[{\"ref\":[\"a\"]},\"=\",{\"val\":1}]"), "S.X");
		assertEquals("a = 1", p.getWhereCQL());
		// The right side of a = 1 must be a constant literal.
		assertTrue(((CqnLiteral<?>) ((CqnComparisonPredicate) p.getWhereXpr()).right()).isConstant());
	}

	@Test
	void subqueriesInWhere() {
		String exists = "[\"exists\",{\"SELECT\":{\"from\":{\"ref\":[\"S.Y\"]},\"where\":[{\"ref\":[\"b\"]},\"=\",{\"val\":2}]}}]";
		var p = new Privilege(Map.of("grant", "READ", "where", "exists S.Y", "_where", exists), "S.X");
		// Token 1 of the exists expression is the subquery; the literal in its own where must be
		// constant as well.
		assertTrue(((CqnLiteral<?>) ((CqnComparisonPredicate) ((CqnSubquery) p.getWhereXpr().tokens().toList().get(1))
				.query().where().get()).right()).isConstant());
		// Drops the leading exists token from the same string, giving a in (subquery). Passed as
		// an already parsed predicate, this makes Privilege throw UnsupportedOperationException.
		var in = ExpressionParser.parsePredicate("[{\"ref\":[\"a\"]},\"in\"," + exists.substring(10));
		assertThrows(UnsupportedOperationException.class, () -> new Privilege(Map.of("where", in), "S.X"));
	}

	@Test
	void whereWithoutCxnOrOfOtherTypeIsRejected() {
		// A plain CQL string without _where and a non-string value are both rejected the same way.
		for (Object where : new Object[] { "a = 1", 1 }) {
			var e = assertThrows(ErrorStatusException.class, () -> new Privilege(Map.of("where", where), "S.X"));
			assertEquals(CdsErrorStatuses.INVALID_WHERE_CONDITION, e.getErrorStatus());
		}
	}
}
