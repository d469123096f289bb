/*
 * Stand-in for the framework's CXN reader: reads the JSON that toJson() writes back into CQN tokens:
 * {"ref":[...]} (segments "id" or {"id":..,"where":[..]}), a ref with "expand":[..] or "inline":[..] items,
 * {"val":..}, {"func":..,"args":[..]} (with "over":[..] a window function), {"xpr":[..]},
 * {"SELECT":{"from":..,"columns":[..],"where":[..]}}, which is a subquery inside a token list and a scalar
 * subquery as a column; inside an xpr the strings and, or, not, exists, in, is and the comparison operators are
 * keywords, "null" is the null value and any other string is plain text.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.ql.impl.Tokens;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public final class ExpressionParser {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "exists", "in", "is", "is not", "=", "!=", "<>", "<", "<=", ">", ">=");

	private ExpressionParser() {
	}

	// a predicate from CXN: an expression object or the token list of a where clause
	public static CqnPredicate parsePredicate(String cxn) {
		JsonNode node;
		try {
			node = MAPPER.readTree(cxn);
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid CXN: " + cxn, e);
		}
		return new ExprParser().parsePredicate(node.isArray() ? tokens(node).stream() : Stream.of(parseToken(node)));
	}

	public static CqnToken parseToken(JsonNode node) {
		if (node.isTextual()) {
			String text = node.asText();
			return KEYWORDS.contains(text.toLowerCase()) ? new Tokens.Keyword(text)
					: "null".equalsIgnoreCase(text) ? CQL.val(null) : CQL.plain(text);
		} else if (node.has("ref")) {
			CqnElementRef ref = new Tokens.ElementRefImpl(segments(node.get("ref")));
			return node.has("expand") ? new Tokens.Expand(ref, columns(node.get("expand")))
					: node.has("inline") ? new Tokens.Inline(ref, columns(node.get("inline"))) : ref;
		} else if (node.has("val")) {
			return CQL.val(MAPPER.convertValue(node.get("val"), Object.class));
		} else if (node.has("func")) {
			List<CqnValue> args = tokens(node.path("args")).stream().map(CqnValue.class::cast).toList();
			return node.has("over") ? new Tokens.WindowFunc(node.get("func").asText(), args, tokens(node.get("over")))
					: new Tokens.Func(node.get("func").asText(), args);
		} else if (node.has("xpr")) {
			return new ExprParser().parse(tokens(node.get("xpr")));
		} else if (node.has("SELECT")) {
			JsonNode select = node.get("SELECT");
			JsonNode from = select.path("from");
			SelectBuilder<?> builder = new SelectBuilder<>(from.has("ref") ? new Tokens.TypeRef(segments(from.get("ref"))) : (CqnSource) parseToken(from));
			builder.columns(columns(select.path("columns")).toArray(CqnSelectListItem[]::new));
			return select.has("where") ? builder.where(where(select.get("where"))) : builder;
		}
		throw new IllegalArgumentException("Unsupported CXN: " + node);
	}

	private static List<CqnToken> tokens(JsonNode array) {
		List<CqnToken> tokens = new ArrayList<>();
		array.forEach(n -> tokens.add(n.has("SELECT") ? new Tokens.Subquery((CqnSelect) parseToken(n)) : parseToken(n)));
		return tokens;
	}

	private static List<CqnSelectListItem> columns(JsonNode array) {
		return tokens(array).stream()
				.map(t -> t instanceof Tokens.Subquery s ? new Tokens.ScalarSubquery(s.query()) : (CqnSelectListItem) t).toList();
	}

	private static CqnPredicate where(JsonNode array) {
		return new ExprParser().parsePredicate(tokens(array).stream());
	}

	private static List<CqnReference.Segment> segments(JsonNode ref) {
		List<CqnReference.Segment> segments = new ArrayList<>();
		ref.forEach(s -> segments.add(s.isTextual() ? new Tokens.Seg(s.asText(), null)
				: new Tokens.Seg(s.get("id").asText(), s.has("where") ? where(s.get("where")) : null)));
		return segments;
	}

}
