/* Stand-in for the framework's select builder: source, columns, where, lock and hints; filterSource filters the innermost source. */
package com.sap.cds.ql.impl;

import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.Modifier;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public class SelectBuilder<T extends StructuredType<?>> extends FilterableStatementBuilder<SelectBuilder<T>> implements Select<T> {

	private List<CqnSelectListItem> items = List.of();
	private String lock;
	private Map<String, Object> hints = Map.of();

	public SelectBuilder(CqnSource source) {
		super(source);
	}

	public static <T extends StructuredType<?>> SelectBuilder<T> copyShallow(SelectBuilder<T> select) {
		SelectBuilder<T> copy = new SelectBuilder<>(select.source);
		copy.where = select.where;
		copy.items = select.items;
		copy.lock = select.lock;
		copy.hints = select.hints;
		return copy;
	}

	public SelectBuilder<T> filterSource(CqnPredicate predicate) {
		if (source instanceof SelectBuilder<?> inner) {
			source = copyShallow(inner).filterSource(predicate);
			return this;
		}
		return filter(predicate);
	}

	@Override
	public CqnSource from() {
		return source;
	}

	@Override
	public List<CqnSelectListItem> items() {
		return items;
	}

	@Override
	public Optional<String> getLock() {
		return Optional.ofNullable(lock);
	}

	@Override
	public Map<String, Object> hints() {
		return hints;
	}

	@Override
	public SelectBuilder<T> columns(CqnSelectListItem... items) {
		this.items = List.of(items);
		return this;
	}

	@Override
	@SuppressWarnings("unchecked")
	public SelectBuilder<T> where(Function<T, CqnPredicate> predicate) {
		return where(predicate.apply((T) source));
	}

	@Override
	public SelectBuilder<T> lock() {
		// Only the mode is kept, as a string, while the framework's lock() builds a lock object in
		// exclusive mode.
		lock = "EXCLUSIVE";
		return this;
	}

	@Override
	public SelectBuilder<T> hints(Map<String, Object> hints) {
		this.hints = Map.copyOf(hints);
		return this;
	}

	@Override
	public void accept(CqnVisitor visitor) {
		source.accept(visitor);
		items.forEach(i -> i.accept(visitor));
		if (where != null) {
			where.accept(visitor);
		}
		visitor.visit(this);
	}

	@Override
	public Object json() {
		return json("SELECT", "from", "columns", items.isEmpty() ? null : Tokens.json(items.stream()));
	}

	@Override
	public CqnToken copy(Modifier modifier) {
		// Columns and where are only copied token by token here, while the framework's Modifier
		// also passes them through its items and where methods.
		SelectBuilder<T> copy = copyShallow(this);
		copy.source = Tokens.copy(source, modifier);
		copy.items = items.stream().map(i -> Tokens.copy(i, modifier)).toList();
		copy.where = Tokens.copy(where, modifier);
		return copy;
	}

}
