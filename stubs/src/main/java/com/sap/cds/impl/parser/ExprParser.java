/*
 * Stand-in for the framework's expression parser: turns the tokens of an xpr (values, predicates and operator
 * keywords) into a predicate, with or below and below not: exists <ref>, exists <subquery>, <value> in <subquery>,
 * <value> <op> <value>, a predicate token.
 * A sequence that fits none of these stays one expression of its tokens.
 */
package com.sap.cds.impl.parser;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSubquery;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.Tokens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

public class ExprParser {

	private List<CqnToken> tokens;
	private int pos;

	public CqnPredicate parsePredicate(Stream<? extends CqnToken> tokens) {
		CqnToken token = parse(tokens.map(CqnToken.class::cast).toList());
		return token instanceof CqnPredicate predicate ? predicate : new Tokens.Xpr(List.of(token));
	}

	CqnToken parse(List<CqnToken> list) {
		if (list.size() == 1) {
			return list.get(0);
		}
		tokens = list;
		pos = 0;
		try {
			Predicate predicate = or();
			if (pos == list.size()) {
				return predicate;
			}
		} catch (RuntimeException e) {
			// no predicate form fits: kept as one expression below
		}
		return new Tokens.Xpr(list);
	}

	private Predicate or() {
		Predicate predicate = and();
		while (keyword("or")) {
			predicate = Tokens.connect(predicate, "or", and());
		}
		return predicate;
	}

	private Predicate and() {
		Predicate predicate = not();
		while (keyword("and")) {
			predicate = Tokens.connect(predicate, "and", not());
		}
		return predicate;
	}

	private Predicate not() {
		return keyword("not") ? Tokens.not(not()) : primary();
	}

	private Predicate primary() {
		if (keyword("exists")) {
			if (tokens.get(pos) instanceof CqnSubquery subquery) {
				pos++;
				return new Tokens.Xpr(List.of(new Tokens.Keyword("exists"), subquery));
			}
			CqnElementRef ref = (CqnElementRef) tokens.get(pos++);
			List<CqnReference.Segment> segments = new ArrayList<>(ref.segments());
			CqnReference.Segment last = segments.remove(segments.size() - 1);
			segments.add(new Tokens.Seg(last.id(), null));
			return CQL.match(new Tokens.ElementRefImpl(segments), (Predicate) last.filter().orElse(null),
					CqnMatchPredicate.Quantifier.ANY);
		}
		CqnToken left = tokens.get(pos++);
		if (keyword("in")) {
			return new Tokens.InSubquery((CqnValue) left, (CqnSubquery) tokens.get(pos++));
		}
		Operator operator = operator();
		if (operator != null) {
			return new Tokens.Comparison((CqnValue) left, operator, (CqnValue) tokens.get(pos++));
		}
		return (Predicate) left;
	}

	private Operator operator() {
		if (pos < tokens.size() && tokens.get(pos) instanceof Tokens.Keyword keyword) {
			String symbol = keyword.text().toLowerCase().replace("!=", "<>");
			Operator operator = Arrays.stream(Operator.values()).filter(o -> o.symbol().equals(symbol)).findFirst().orElse(null);
			if (operator != null) {
				pos++;
				return operator == Operator.IS && keyword("not") ? Operator.IS_NOT : operator;
			}
		}
		return null;
	}

	private boolean keyword(String word) {
		if (pos < tokens.size() && tokens.get(pos) instanceof Tokens.Keyword keyword && keyword.text().equalsIgnoreCase(word)) {
			pos++;
			return true;
		}
		return false;
	}

}
