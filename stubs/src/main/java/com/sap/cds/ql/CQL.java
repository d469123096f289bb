/*
 * Stand-in for the framework's CQL builder: entity and element refs, literals and constants, plain text, the
 * function calls (among them the ones that CqnValidator allows), match predicates, key matching, "or" over a
 * stream of predicates, and copying a token through a Modifier.
 */
package com.sap.cds.ql;

import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.Tokens;

import java.util.List;
import java.util.Map;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public final class CQL {

	public static final BooleanValue TRUE = CqnBoolLiteral.TRUE;
	public static final BooleanValue FALSE = CqnBoolLiteral.FALSE;

	private CQL() {
	}

	public static StructuredType<?> entity(String qualifiedName) {
		return new Tokens.TypeRef(List.of(new Tokens.Seg(qualifiedName, null)));
	}

	public static ElementRef get(String element) {
		return new Tokens.ElementRefImpl(List.of(new Tokens.Seg(element, null)));
	}

	public static SelectableValue val(Object value) {
		return literal(value, false);
	}

	public static SelectableValue constant(Object value) {
		return literal(value, true);
	}

	private static SelectableValue literal(Object value, boolean constant) {
		if (value == null) {
			return new Tokens.NullValue();
		} else if (value instanceof Boolean b) {
			return b ? CqnBoolLiteral.TRUE : CqnBoolLiteral.FALSE;
		}
		return new Tokens.Literal<>(value, constant);
	}

	public static SelectableValue plain(String text) {
		return new Tokens.Plain(text);
	}

	public static SelectableValue func(String name, CqnValue... args) {
		return new Tokens.Func(name, List.of(args));
	}

	private static BooleanValue booleanFunc(String name, CqnValue... args) {
		return new Tokens.BoolFunc(name, List.of(args));
	}

	private static CqnValue lower(CqnValue value, boolean caseInsensitive) {
		return caseInsensitive ? toLower(value) : value;
	}

	public static SelectableValue length(CqnValue value) {
		return func("length", value);
	}

	public static SelectableValue trim(CqnValue value) {
		return func("trim", value);
	}

	public static SelectableValue toLower(CqnValue value) {
		return func("tolower", value);
	}

	public static SelectableValue toUpper(CqnValue value) {
		return func("toupper", value);
	}

	public static BooleanValue contains(CqnValue value, CqnValue substring, boolean caseInsensitive) {
		return booleanFunc("contains", lower(value, caseInsensitive), lower(substring, caseInsensitive));
	}

	public static BooleanValue startsWith(CqnValue value, CqnValue prefix, boolean caseInsensitive) {
		return booleanFunc("startswith", lower(value, caseInsensitive), lower(prefix, caseInsensitive));
	}

	public static BooleanValue endsWith(CqnValue value, CqnValue suffix, boolean caseInsensitive) {
		return booleanFunc("endswith", lower(value, caseInsensitive), lower(suffix, caseInsensitive));
	}

	public static SelectableValue indexOf(CqnValue value, CqnValue substring) {
		return func("indexof", value, substring);
	}

	public static SelectableValue substring(CqnValue value, int start, int length) {
		return func("substring", value, val(start), val(length));
	}

	public static BooleanValue matchesPattern(CqnValue value, CqnValue pattern) {
		return booleanFunc("matchesPattern", value, pattern);
	}

	public static SelectableValue ceiling(CqnValue value) {
		return func("ceiling", value);
	}

	public static SelectableValue floor(CqnValue value) {
		return func("floor", value);
	}

	public static SelectableValue round(CqnValue value) {
		return func("round", value);
	}

	public static SelectableValue average(CqnValue value) {
		return func("average", value);
	}

	public static SelectableValue min(CqnValue value) {
		return func("min", value);
	}

	public static SelectableValue max(CqnValue value) {
		return func("max", value);
	}

	public static SelectableValue sum(CqnValue value) {
		return func("sum", value);
	}

	public static SelectableValue count() {
		return func("count");
	}

	public static SelectableValue date(CqnValue value) {
		return func("date", value);
	}

	public static SelectableValue time(CqnValue value) {
		return func("time", value);
	}

	public static SelectableValue year(CqnValue value) {
		return func("year", value);
	}

	public static SelectableValue month(CqnValue value) {
		return func("month", value);
	}

	public static SelectableValue day(CqnValue value) {
		return func("day", value);
	}

	public static SelectableValue hour(CqnValue value) {
		return func("hour", value);
	}

	public static SelectableValue minute(CqnValue value) {
		return func("minute", value);
	}

	public static SelectableValue second(CqnValue value) {
		return func("second", value);
	}

	public static SelectableValue secondsBetween(CqnValue from, CqnValue to) {
		return func("seconds_between", from, to);
	}

	public static SelectableValue daysBetween(CqnValue from, CqnValue to) {
		return func("days_between", from, to);
	}

	public static SelectableValue monthsBetween(CqnValue from, CqnValue to) {
		return func("months_between", from, to);
	}

	public static SelectableValue yearsBetween(CqnValue from, CqnValue to) {
		return func("years_between", from, to);
	}

	public static Predicate match(CqnElementRef ref, Predicate predicate, CqnMatchPredicate.Quantifier quantifier) {
		return new Tokens.Match(ref, predicate, quantifier);
	}

	// element = value for each entry, joined with and; true for no entries
	public static Predicate matching(Map<String, ?> values) {
		return values.entrySet().stream().map(e -> get(e.getKey()).eq(e.getValue()))
				.reduce(Predicate::and).orElse(CqnBoolLiteral.TRUE);
	}

	// the predicates of a stream joined with or; null for none
	public static Collector<CqnPredicate, ?, CqnPredicate> withOr() {
		return Collectors.reducing(null, (a, b) -> a == null ? b : Tokens.connect(a, "or", b));
	}

	public static <T extends CqnToken> T copy(T token) {
		return copy(token, new Modifier() {
		});
	}

	public static <T extends CqnToken> T copy(T token, Modifier modifier) {
		return Tokens.copy(token, modifier);
	}

}
