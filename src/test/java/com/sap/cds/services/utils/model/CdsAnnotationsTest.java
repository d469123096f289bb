/*
 * Checks the CdsAnnotations constants against the model read once from /cds/model.json, using
 * entity S.Books and its element title. The tests cover value lookup with a default or a caller's
 * fallback, isTrue versus isTruthy, detection of expressions and their conversion to a predicate,
 * and list-valued lookups that return a list, null or an empty list. Expected values depend on the
 * annotations in that model.
 */
package com.sap.cds.services.utils.model;

import static com.sap.cds.services.utils.model.CdsAnnotations.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sap.cds.ql.CQL;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CdsAnnotationsTest {

	static final CdsModel MODEL = CdsModelReader.read(CdsAnnotationsTest.class.getResourceAsStream("/cds/model.json"));
	final CdsEntity books = MODEL.getEntity("S.Books");
	final CdsElement title = books.findElement("title").get();

	@Test
	void valueByAliasOrDefault() {
		assertEquals(false, INSERTABLE.getOrDefault(books));
		assertEquals(20, QUERY_LIMIT_DEFAULT.<Integer>getOrDefault(books));
		// The annotated 20 wins over the fallback 10.
		assertEquals(20, QUERY_LIMIT_DEFAULT.<Integer>getOrValue(books, 10));
		assertEquals(false, READONLY.getOrDefault(books));
	}

	@Test
	void booleansAndExpressions() {
		assertTrue(MANDATORY.isTrue(title));
		assertTrue(API_IGNORE.isTrue(books.findElement("secret").get()));
		assertFalse(ASSERT_FORMAT.isTrue(title));
		// title's format annotation does not count for isTrue but does for isTruthy; books gives
		// false for both.
		assertTrue(ASSERT_FORMAT.isTruthy(title));
		assertFalse(ASSERT_FORMAT.isTruthy(books));
		assertTrue(ASSERT.isExpression(title));
		assertFalse(MANDATORY.isExpression(title));
		// The expression annotated on title converts to the predicate title = 'x'.
		assertEquals(CQL.get("title").eq("x"), ASSERT.asPredicate(title));
	}

	@Test
	void lists() {
		assertEquals(List.of("admin", "auditor"), REQUIRES.getListOrDefault(MODEL.getEntity("S.Pages")));
		assertEquals(List.of("any"), REQUIRES.getListOrDefault(MODEL.findEvent("S.Published").get()));
		// A missing REQUIRES yields null, while NON_EXPANDABLE_PROPERTIES below yields an empty
		// list, so the defaults differ per annotation.
		assertNull(REQUIRES.getListOrDefault(books));
		assertEquals(List.of(), NON_EXPANDABLE_PROPERTIES.getListOrDefault(books));
		assertEquals(Set.of("title", "owner"), NON_FILTERABLE_PROPERTIES.asCollectionOfValues(books));
	}
}
