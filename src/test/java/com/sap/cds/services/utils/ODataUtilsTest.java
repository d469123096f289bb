/*
 * Checks how toODataTarget renders a CQN reference as an OData path with key predicates for each
 * serialization. It also checks how the prefix arguments are joined to that path.
 */
package com.sap.cds.services.utils;

import static com.sap.cds.services.utils.ODataUtils.TargetSerialization.*;
import static com.sap.cds.services.utils.ODataUtils.toODataTarget;
import static org.junit.jupiter.api.Assertions.*;

import com.sap.cds.impl.parser.ExpressionParser;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnReference;

import org.junit.jupiter.api.Test;

class ODataUtilsTest {

	static final String U = "1b6a1a0e-3f5c-4d4e-9d7a-1c2b3c4d5e6f";
	/**
	 * Two segments. Books is filtered by IsActiveEntity and ID, and pages uses a comparison with
	 * the literal on the left.
	 */
	final CqnReference ref = CQL.entity("S.Books").filter(CQL.get("IsActiveEntity").eq(false).and(CQL.get("ID").eq(U)))
			.to("pages").filter(CQL.val(3).eq(CQL.get("no")));

	@Test
	void errorTargetWithKeysAndDraftKeyLast() {
		assertEquals("S_Books", ODataUtils.toODataName("S.Books"));
		// IsActiveEntity moves after ID. The comparison 3 = no still renders as no=3. "in" is
		// joined with a slash, and "b" does not appear.
		assertEquals("in/S.Books(ID=" + U + ",IsActiveEntity=false)/pages(no=3)", toODataTarget("b", "in", ref, V4_ERROR));
	}

	@Test
	void prefixPerSerialization() {
		String path = "S.Books(ID=" + U + ",IsActiveEntity=false)/pages(no=3)";
		// V2 wraps the UUID as guid'…'. A prefix that already ends in "/" gets no second slash.
		assertEquals("in/S.Books(ID=guid'" + U + "',IsActiveEntity=false)/pages(no=3)", toODataTarget(null, "in/", ref, V2));
		// For V4_HEADER the first argument becomes "$Parameter/in/", and the second argument "cqn"
		// is not in the result.
		assertEquals("$Parameter/in/" + path, toODataTarget("in", "cqn", ref, V4_HEADER));
		assertEquals(path, toODataTarget(null, "", ref, V4_HEADER));
		// A null reference returns the prefix alone.
		assertEquals("p", toODataTarget("b", "p", null, V4_ERROR));
	}

	@Test
	void valuesOfEqualityAndIsOnly() {
		var ref = CQL.entity("S.Books").filter(ExpressionParser.parsePredicate("""
				[{"ref":["title"]},"=",{"val":"t"},"and",{"ref":["IsActiveEntity"]},"=",{"val":true},"and",{"ref":["d"]},"is","null",
				"and",{"ref":["n"]},"<>",{"val":1},"and",{"ref":["ID"]},"=","x"]"""));
		// Only "=" and "is null" terms become keys, and the "<>" term is dropped. V4_ERROR keeps
		// filter order, while V4_STABLE sorts by name with uppercase first. Both put
		// IsActiveEntity last.
		assertEquals("S.Books(title='t',d=null,ID=x,IsActiveEntity=true)", toODataTarget(null, null, ref, V4_ERROR));
		assertEquals("S.Books(ID=x,d=null,title='t',IsActiveEntity=true)", toODataTarget(null, null, ref, V4_STABLE));
	}
}
