/* Stand-in for the framework's statement builder base: a source and a where condition that filter() extends with "and". */
package com.sap.cds.ql.impl;

import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnVisitor;

import java.util.Map;
import java.util.Optional;

public abstract class FilterableStatementBuilder<B extends FilterableStatementBuilder<B>> extends Tokens.Tok {

	protected CqnSource source;
	protected CqnPredicate where;

	protected FilterableStatementBuilder(CqnSource source) {
		this.source = source;
	}

	public StructuredType<?> getType() {
		return (StructuredType<?>) source;
	}

	public CqnStructuredTypeRef ref() {
		return source.isSelect() ? source.asSelect().ref() : source.asRef();
	}

	public Optional<CqnPredicate> where() {
		return Optional.ofNullable(where);
	}

	@SuppressWarnings("unchecked")
	public B where(CqnPredicate predicate) {
		where = predicate;
		return (B) this;
	}

	@SuppressWarnings("unchecked")
	public B filter(CqnPredicate predicate) {
		where = where == null ? predicate : Tokens.connect(where, "and", predicate);
		return (B) this;
	}

	// visits the source, then the where condition
	protected void acceptSourceAndWhere(CqnVisitor visitor) {
		source.accept(visitor);
		if (where != null) {
			where.accept(visitor);
		}
	}

	// {kind: {sourceKey: source, ...more, "where": [...]}}, leaving out absent parts
	protected Map<String, Object> json(String kind, String sourceKey, Object... more) {
		Map<String, Object> statement = Tokens.map(sourceKey, ((Tokens.Tok) source).json());
		statement.putAll(Tokens.map(more));
		statement.values().removeIf(v -> v == null);
		if (where != null) {
			statement.put("where", Tokens.json(where.tokens()));
		}
		return Tokens.map(kind, statement);
	}

}
