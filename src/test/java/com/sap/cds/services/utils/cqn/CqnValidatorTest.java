/*
 * Checks CqnValidator against a CDS model read from the test resource /cds/model.json. It covers
 * three cases: queries it must accept, queries it must reject, and the token that check reports
 * for a rejected query. Most statements are built with the CQL builder. The books helper parses
 * CXN text for shapes such as expand, inline, subqueries and window functions. isSafe returns a
 * boolean. check returns the first offending token, and an unknown entity makes it throw rather
 * than answer.
 */
package com.sap.cds.services.utils.cqn;

import static com.sap.cds.ql.cqn.CqnMatchPredicate.Quantifier.ANY;
import static com.sap.cds.services.utils.cqn.CqnValidator.isSafe;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.impl.parser.ExpressionParser;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CqnValidatorTest {

	/**
	 * Model shared by every test; each statement targets entities such as S.Books, S.Genres or
	 * db.Authors in this model.
	 */
	static final CdsModel MODEL = CdsModelReader.read(CqnValidatorTest.class.getResourceAsStream("/cds/model.json"));
	/**
	 * Kept as a statement so that Select.from(BOOKS) can test a subquery used as the source.
	 */
	static final Select<?> BOOKS = Select.from("S.Books");

	/** A select from S.Books with the given CXN columns or where, quoted with ' */
	static CqnSelect books(String cxn) {
		try {
			// Single quotes are swapped for double quotes before parsing, so callers can write
			// JSON inline without escaping; any ' inside a value would be swapped as well.
			return (CqnSelect) ExpressionParser.parseToken(new ObjectMapper().readTree(
					("{'SELECT':{'from':{'ref':['S.Books']}," + cxn + "}}").replace('\'', '"')));
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Test
	void readInsideServiceIsSafe() {
		// Accepted together: a key filter on the source, a plain column, toUpper on it, the $etag
		// element, and an ANY match over the pages association.
		assertTrue(isSafe(MODEL, Select.from(CQL.entity("S.Books").filter(CQL.get("ID").eq(1)))
				.columns(CQL.get("title"), CQL.toUpper(CQL.get("title")), CQL.get("$etag"))
				.where(CQL.match(CQL.get("pages"), CQL.get("text").eq("x"), ANY))));
		assertTrue(isSafe(MODEL, Select.from(CQL.entity("S.Books").to("pages")).columns(CQL.count())));
		// Expand on the pages association, with a nested inline on lines, is accepted when every
		// referenced element is allowed.
		assertTrue(isSafe(MODEL, books("'columns':[{'ref':['pages'],'expand':[{'ref':['text']},{'ref':['lines'],'inline':[{'ref':['no']}]}]}]")));
	}

	@Test
	void unsafeQueries() {
		// Each entry breaks one rule. They include a write, $user or session_context, a subquery
		// source, navigation to author, other entities, secret or unknown elements, a plain
		// fragment, a lock, hints, expand or inline reaching disallowed targets, a nested SELECT
		// and a window function.
		List<CqnStatement> unsafe = List.of(Update.entity("S.Books").data(Map.of("title", "t")),
				Select.from("S.Books").where(CQL.get("$user").eq("u")),
				Select.from(CQL.entity("S.Books").filter(CQL.get("$user").eq("u"))),
				Select.from("S.Books").columns(CQL.func("session_context", CQL.val("x"))),
				Select.from(BOOKS),
				Select.from(CQL.entity("S.Books").to("author")),
				Select.from("db.Authors"),
				Select.from("S.Books").columns(CQL.get("secret")),
				Select.from("S.Genres"),
				Select.from("S.Books").where(CQL.get("nope").eq(1)),
				Select.from("S.Books").where(CQL.get("title").eq(CQL.plain("x"))),
				Select.from("S.Books").where(CQL.match(CQL.get("pages"), CQL.get("secret").eq(1), ANY)),
				Select.from("S.Books").lock(),
				Select.from("S.Books").hints(Map.of("h", 1)),
				books("'columns':[{'ref':['author'],'expand':[{'ref':['name']}]}]"),
				books("'columns':[{'ref':['secret'],'expand':[{'ref':['ID']}]}]"),
				books("'columns':[{'ref':['pages'],'inline':[{'ref':['title']}]}]"),
				books("'where':['exists',{'SELECT':{'from':{'ref':['S.Pages']}}}]"),
				books("'columns':[{'SELECT':{'from':{'ref':['S.Pages']}}}]"),
				books("'columns':[{'func':'rank','args':[],'over':[{'ref':['title']}]}]"));
		// The statement's JSON is the failure message, so a failing entry can be identified.
		unsafe.forEach(s -> assertFalse(isSafe(MODEL, s), s.toJson()));
	}

	@Test
	void reportsTokenAndFailsOnUnknownEntity() {
		// check names what it rejected: a lock shows up as the constant $lock, and a disallowed
		// element as its ref.
		assertEquals(CQL.constant("$lock"), CqnValidator.check(MODEL, Select.from("S.Books").lock()));
		assertEquals(CQL.get("secret"), CqnValidator.check(MODEL, Select.from("S.Books").columns(CQL.get("secret"))));
		// An entity missing from the model is not reported as unsafe; it raises ENTITY_NOT_FOUND.
		var e = assertThrows(ErrorStatusException.class, () -> isSafe(MODEL, Select.from("S.Nope")));
		assertEquals(CdsErrorStatuses.ENTITY_NOT_FOUND, e.getErrorStatus());
	}
}
