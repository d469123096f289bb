/*
 * Stand-in for the framework's CQN token classes: small immutable tokens (entity and element refs, literals,
 * null, plain text, operator keywords, function and window function calls, comparisons, expressions, match and
 * in-subquery predicates, expand and inline columns, subqueries) that write their CXN JSON, walk a CqnVisitor and
 * copy themselves through a Modifier. Tokens are equal when their JSON is.
 * A predicate's where form is the JSON list of its tokens; an expression nested in another one is {"xpr":[...]}.
 */
package com.sap.cds.ql.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.CdsData;
import com.sap.cds.ql.BooleanValue;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.LinkedStructuredType;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.SelectableValue;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnInSubquery;
import com.sap.cds.ql.cqn.CqnInline;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnNullValue;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnScalarSubquery;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSubquery;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.CqnWindowFunc;
import com.sap.cds.ql.cqn.Modifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public final class Tokens {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private Tokens() {
	}

	public static Predicate connect(CqnPredicate left, String operator, CqnPredicate right) {
		return new Xpr(List.of(left, new Keyword(operator), right));
	}

	public static Predicate not(CqnPredicate predicate) {
		return new Xpr(List.of(new Keyword("not"), predicate));
	}

	@SuppressWarnings("unchecked")
	public static <T extends CqnToken> T copy(T token, Modifier modifier) {
		return token == null ? null : (T) ((Tok) token).copy(modifier);
	}

	// a subquery inside an expression or predicate is copied, then passed through the modifier
	static CqnToken copyChild(CqnToken token, Modifier modifier) {
		return token instanceof CqnSubquery subquery ? modifier.subquery(copy(subquery, modifier)) : copy(token, modifier);
	}

	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	static List<Object> json(Stream<? extends CqnToken> tokens) {
		return tokens.map(t -> ((Tok) t).json()).toList();
	}

	// JSON-safe form of a literal or data value: maps, collections, strings, numbers and booleans as they are
	static Object value(Object value) {
		if (value instanceof Map<?, ?> map) {
			Map<Object, Object> json = new LinkedHashMap<>();
			map.forEach((k, v) -> json.put(k, value(v)));
			return json;
		} else if (value instanceof Collection<?> collection) {
			return collection.stream().map(Tokens::value).toList();
		}
		return value == null || value instanceof Number || value instanceof Boolean || value instanceof String ? value
				: value.toString();
	}

	// the segments with the filter of the last one and-ed with the predicate
	static List<CqnReference.Segment> filterLast(List<CqnReference.Segment> segments, CqnPredicate predicate) {
		List<CqnReference.Segment> result = new ArrayList<>(segments);
		Seg last = (Seg) result.remove(result.size() - 1);
		CqnPredicate where = last.where() == null ? predicate
				: predicate == null ? last.where() : connect(last.where(), "and", predicate);
		result.add(new Seg(last.id(), where));
		return result;
	}

	public abstract static class Tok implements CqnToken {

		public abstract Object json();

		public abstract CqnToken copy(Modifier modifier);

		@Override
		public String toJson() {
			try {
				return MAPPER.writeValueAsString(json());
			} catch (JsonProcessingException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof Tok token && json().equals(token.json());
		}

		@Override
		public int hashCode() {
			return json().hashCode();
		}

		@Override
		public String toString() {
			return toJson();
		}
	}

	public record Seg(String id, CqnPredicate where) implements CqnReference.Segment {

		@Override
		public Optional<CqnPredicate> filter() {
			return Optional.ofNullable(where);
		}

		Object json() {
			return where == null ? id : map("id", id, "where", Tokens.json(where.tokens()));
		}
	}

	public abstract static class Ref extends Tok implements CqnReference {

		private final List<Segment> segments;

		Ref(List<? extends Segment> segments) {
			this.segments = List.copyOf(segments);
		}

		@Override
		public List<Segment> segments() {
			return segments;
		}

		@Override
		public Object json() {
			return map("ref", segments.stream().map(s -> ((Seg) s).json()).toList());
		}

		List<Segment> copySegments(Modifier modifier) {
			return segments.stream().map(s -> (Segment) new Seg(s.id(), Tokens.copy(((Seg) s).where(), modifier))).toList();
		}
	}

	public static final class ElementRefImpl extends Ref implements ElementRef {

		public ElementRefImpl(List<? extends Segment> segments) {
			super(segments);
		}

		@Override
		public void accept(CqnVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public CqnToken copy(Modifier modifier) {
			return modifier.ref(new ElementRefImpl(copySegments(modifier)));
		}
	}

	public static final class TypeRef extends Ref implements LinkedStructuredType<CdsData, TypeRef> {

		public TypeRef(List<? extends Segment> segments) {
			super(segments);
		}

		@Override
		public ElementRef get(String element) {
			return new ElementRefImpl(List.of(new Seg(element, null)));
		}

		@Override
		public TypeRef filter(CqnPredicate predicate) {
			return new TypeRef(filterLast(segments(), predicate));
		}

		@Override
		public TypeRef to(String association) {
			List<Segment> segments = new ArrayList<>(segments());
			segments.add(new Seg(association, null));
			return new TypeRef(segments);
		}

		@Override
		public Class<CdsData> getCdsDataClass() {
			return CdsData.class;
		}

		@Override
		public void accept(CqnVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public CqnToken copy(Modifier modifier) {
			// The copy does not go through the modifier in this stub, while the framework's
			// Modifier also has a ref method for entity refs.
			return new TypeRef(copySegments(modifier));
		}
	}

	public static class Literal<T> extends Tok implements CqnLiteral<T>, SelectableValue {

		private final T value;
		private final boolean constant;

		public Literal(T value, boolean constant) {
			this.value = value;
			this.constant = constant;
		}

		@Override
		public T value() {
			return value;
		}

		@Override
		public boolean isConstant() {
			return constant;
		}

		@Override
		public Object json() {
			return map("val", Tokens.value(value));
		}

		@Override
		public void accept(CqnVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public CqnToken copy(Modifier modifier) {
			return modifier.literal(this);
		}
	}

	public static final class NullValue extends Tok implements CqnNullValue, SelectableValue {

		@Override
		public Object json() {
			return map("val", null);
		}

		@Override
		public void accept(CqnVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public CqnToken copy(Modifier modifier) {
			return this;
		}
	}

	public static final class Plain extends Tok implements CqnPlain, SelectableValue {

		private final String text;

		public Plain(String text) {
			this.text = text;
		}

		@Override
		public String plain() {
			return text;
		}

		@Override
		public Object json() {
			return text;
		}

		@Override
		public void accept(CqnVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public CqnToken copy(Modifier modifier) {
			return this;
		}
	}

	// an operator inside an expression (and, or, not, exists, =, is, ...); visitors do not see it
	public static final class Keyword extends Tok {

		private final String text;

		public Keyword(String text) {
			this.text = text;
		}

		public String text() {
			return text;
		}

		@Override
		public Object json() {
			return text;
		}

		@Override
		public void accept(CqnVisitor visitor) {
			// an operator has nothing to visit
		}

		@Override
		public CqnToken copy(Modifier modifier) {
			return this;
		}
	}

	public static class Func extends Tok implements CqnFunc, SelectableValue {

		private final String name;
		private final List<CqnValue> args;

		public Func(String name, List<? extends CqnValue> args) {
			this.name = name;
			this.args = List.copyOf(args);
		}

		@Override
		public String func() {
			return name;
		}

		@Override
		public List<CqnValue> args() {
			return args;
		}

		@Override
		public Object json() {
			return map("func", name, "args", Tokens.json(args.stream()));
		}

		@Override
		public void accept(CqnVisitor visitor) {
			args.forEach(a -> a.accept(visitor));
			visitor.visit(this);
		}

		@Override
		public CqnToken copy(Modifier modifier) {
			List<CqnValue> copies = args.stream().map(a -> Tokens.copy(a, modifier)).toList();
			// Only the arguments are copied here, and the call itself does not go through the
			// modifier, while the framework's Modifier has a function method for it.
			return this instanceof BooleanValue ? new BoolFunc(name, copies) : new Func(name, copies);
		}
	}

	// a function over a window: the over tokens (partition and order) as written
	public static final class WindowFunc extends Func implements CqnWindowFunc {

		private final List<CqnToken> over;

		public WindowFunc(String name, List<? extends CqnValue> args, List<? extends CqnToken> over) {
			super(name, args);
			this.over = List.copyOf(over);
		}

		@Override
		@SuppressWarnings("unchecked")
		public Object json() {
			Map<String, Object> json = (Map<String, Object>) super.json();
			json.put("over", Tokens.json(over.stream()));
			return json;
		}

		@Override
		public void accept(CqnVisitor visitor) {
			args().forEach(a -> a.accept(visitor));
			over.forEach(t -> t.accept(visitor));
			visitor.visit(this);
		}

		@Override
		public CqnToken copy(Modifier modifier) {
			return new WindowFunc(func(), args().stream().map(a -> Tokens.copy(a, modifier)).toList(),
					over.stream().map(t -> Tokens.copy(t, modifier)).toList());
		}
	}

	public static final class BoolFunc extends Func implements BooleanValue {

		public BoolFunc(String name, List<? extends CqnValue> args) {
			super(name, args);
		}
	}

	public static final class Comparison extends Tok implements CqnComparisonPredicate, Predicate {

		private final CqnValue left;
		private final Operator operator;
		private final CqnValue right;

		public Comparison(CqnValue left, Operator operator, CqnValue right) {
			this.left = left;
			this.operator = operator;
			this.right = right;
		}

		@Override
		public CqnValue left() {
			return left;
		}

		@Override
		public Operator operator() {
			return operator;
		}

		@Override
		public CqnValue right() {
			return right;
		}

		@Override
		public Stream<CqnToken> tokens() {
			return Stream.of(left, new Keyword(operator.symbol()), right);
		}

		@Override
		public Object json() {
			return map("xpr", Tokens.json(tokens()));
		}

		@Override
		public void accept(CqnVisitor visitor) {
			left.accept(visitor);
			right.accept(visitor);
			visitor.visit(this);
		}

		@Override
		public CqnToken copy(Modifier modifier) {
			// Only the operands are copied in this stub, while the framework's Modifier also
			// passes each comparison through its comparison method.
			return new Comparison(Tokens.copy(left, modifier), operator, Tokens.copy(right, modifier));
		}
	}

	// an expression of tokens: predicates joined by and/or, a negation, or tokens that no predicate form fits
	public static final class Xpr extends Tok implements Predicate {

		private final List<CqnToken> tokens;

		public Xpr(List<? extends CqnToken> tokens) {
			this.tokens = List.copyOf(tokens);
		}

		@Override
		public Stream<CqnToken> tokens() {
			return tokens.stream();
		}

		@Override
		public Object json() {
			return map("xpr", Tokens.json(tokens.stream()));
		}

		@Override
		public void accept(CqnVisitor visitor) {
			// Only the inner tokens are visited here, while the framework models and, or and not
			// as connective and negation predicates, each with its own visit method.
			tokens.forEach(t -> t.accept(visitor));
		}

		@Override
		public CqnToken copy(Modifier modifier) {
			// Only the tokens are copied in this stub, while the framework's Modifier also passes
			// and/or and not through its connective and negation methods.
			return new Xpr(tokens.stream().map(t -> copyChild(t, modifier)).toList());
		}
	}

	// <value> in <subquery>
	public static final class InSubquery extends Tok implements CqnInSubquery, Predicate {

		private final CqnValue value;
		private final CqnSubquery subquery;

		public InSubquery(CqnValue value, CqnSubquery subquery) {
			this.value = value;
			this.subquery = subquery;
		}

		@Override
		public Stream<CqnToken> tokens() {
			return Stream.of(value, new Keyword("in"), subquery);
		}

		@Override
		public Object json() {
			return map("xpr", Tokens.json(tokens()));
		}

		@Override
		public void accept(CqnVisitor visitor) {
			value.accept(visitor);
			subquery.accept(visitor);
		}

		@Override
		public CqnToken copy(Modifier modifier) {
			return modifier.in(new InSubquery(Tokens.copy(value, modifier), (CqnSubquery) copyChild(subquery, modifier)));
		}
	}

	// a select inside an expression, written as the select itself
	public static class Subquery extends Tok implements CqnSubquery {

		private final CqnSelect query;

		public Subquery(CqnSelect query) {
			this.query = query;
		}

		@Override
		public CqnSelect query() {
			return query;
		}

		@Override
		public Object json() {
			return ((Tok) query).json();
		}

		@Override
		public void accept(CqnVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public CqnToken copy(Modifier modifier) {
			return new Subquery(Tokens.copy(query, modifier));
		}
	}

	// a select as a value, such as a column
	public static final class ScalarSubquery extends Subquery implements CqnScalarSubquery, SelectableValue {

		public ScalarSubquery(CqnSelect query) {
			super(query);
		}

		@Override
		public void accept(CqnVisitor visitor) {
			visitor.visit((CqnScalarSubquery) this);
		}

		@Override
		public CqnToken copy(Modifier modifier) {
			return new ScalarSubquery(Tokens.copy(query(), modifier));
		}
	}

	// a column of the items of an association or structure: nested in the result (expand) or flattened (inline)
	abstract static class Nested extends Tok implements CqnSelectListItem {

		private final String kind;
		private final CqnElementRef ref;
		private final List<CqnSelectListItem> items;

		Nested(String kind, CqnElementRef ref, List<? extends CqnSelectListItem> items) {
			this.kind = kind;
			this.ref = ref;
			this.items = List.copyOf(items);
		}

		public CqnElementRef ref() {
			return ref;
		}

		public List<CqnSelectListItem> items() {
			return items;
		}

		@Override
		@SuppressWarnings("unchecked")
		public Object json() {
			Map<String, Object> json = (Map<String, Object>) ((Tok) ref).json();
			json.put(kind, Tokens.json(items.stream()));
			return json;
		}

		CqnElementRef copyRef(Modifier modifier) {
			return new ElementRefImpl(((Ref) ref).copySegments(modifier));
		}

		List<CqnSelectListItem> copyItems(Modifier modifier) {
			return items.stream().map(i -> Tokens.copy(i, modifier)).toList();
		}
	}

	public static final class Expand extends Nested implements CqnExpand {

		public Expand(CqnElementRef ref, List<? extends CqnSelectListItem> items) {
			super("expand", ref, items);
		}

		@Override
		public void accept(CqnVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public CqnToken copy(Modifier modifier) {
			return new Expand(copyRef(modifier), copyItems(modifier));
		}
	}

	public static final class Inline extends Nested implements CqnInline {

		public Inline(CqnElementRef ref, List<? extends CqnSelectListItem> items) {
			super("inline", ref, items);
		}

		@Override
		public void accept(CqnVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public CqnToken copy(Modifier modifier) {
			return new Inline(copyRef(modifier), copyItems(modifier));
		}
	}

	// ANY is written as exists ref[predicate], ALL as not exists ref[not predicate]
	public static final class Match extends Tok implements CqnMatchPredicate, Predicate {

		private final CqnElementRef ref;
		private final CqnPredicate predicate;
		private final Quantifier quantifier;

		public Match(CqnElementRef ref, CqnPredicate predicate, Quantifier quantifier) {
			this.ref = ref;
			this.predicate = predicate;
			this.quantifier = quantifier;
		}

		@Override
		public CqnElementRef ref() {
			return ref;
		}

		@Override
		public Optional<CqnPredicate> predicate() {
			return Optional.ofNullable(predicate);
		}

		@Override
		public Quantifier quantifier() {
			return quantifier;
		}

		@Override
		public Stream<CqnToken> tokens() {
			boolean all = quantifier == Quantifier.ALL;
			CqnPredicate filter = all && predicate != null ? not(predicate) : predicate;
			CqnToken path = new ElementRefImpl(filterLast(ref.segments(), filter));
			return all ? Stream.of(new Keyword("not"), new Keyword("exists"), path)
					: Stream.of(new Keyword("exists"), path);
		}

		@Override
		public Object json() {
			return map("xpr", Tokens.json(tokens()));
		}

		@Override
		public void accept(CqnVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public CqnToken copy(Modifier modifier) {
			CqnElementRef path = new ElementRefImpl(((Ref) ref).copySegments(modifier));
			return modifier.match(new Match(path, Tokens.copy(predicate, modifier), quantifier));
		}
	}
}
