/*
 * Stand-in for the framework's CXN reader: reads the JSON that toJson() writes back into CQN tokens:
 * {"ref":[...]} (segments "id" or {"id":..,"where":[..]}), {"val":..}, {"func":..,"args":[..]}, {"xpr":[..]},
 * {"SELECT":{"from":..,"columns":[..],"where":[..]}}; inside an xpr the strings and, or, not, exists, is and the
 * comparison operators are keywords, "null" is the null value and any other string is plain text.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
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
	private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "exists", "is", "is not", "=", "!=", "<>", "<", "<=", ">", ">=");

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
			return new Tokens.ElementRefImpl(segments(node.get("ref")));
		} else if (node.has("val")) {
			return CQL.val(MAPPER.convertValue(node.get("val"), Object.class));
		} else if (node.has("func")) {
			return new Tokens.Func(node.get("func").asText(), tokens(node.path("args")).stream().map(CqnValue.class::cast).toList());
		} else if (node.has("xpr")) {
			return new ExprParser().parse(tokens(node.get("xpr")));
		} else if (node.has("SELECT")) {
			JsonNode select = node.get("SELECT");
			JsonNode from = select.path("from");
			SelectBuilder<?> builder = new SelectBuilder<>(from.has("ref") ? new Tokens.TypeRef(segments(from.get("ref"))) : (CqnSource) parseToken(from));
			builder.columns(tokens(select.path("columns")).stream().map(CqnSelectListItem.class::cast).toArray(CqnSelectListItem[]::new));
			return select.has("where") ? builder.where(where(select.get("where"))) : builder;
		}
		throw new IllegalArgumentException("Unsupported CXN: " + node);
	}

	private static List<CqnToken> tokens(JsonNode array) {
		List<CqnToken> tokens = new ArrayList<>();
		array.forEach(n -> tokens.add(parseToken(n)));
		return tokens;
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
