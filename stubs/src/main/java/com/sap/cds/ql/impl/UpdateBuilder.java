/* Stand-in for the framework's update builder: target entity, data and where. */
package com.sap.cds.ql.impl;

import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.Modifier;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class UpdateBuilder<T extends StructuredType<?>> extends FilterableStatementBuilder<UpdateBuilder<T>> implements Update<T> {

	private List<Map<String, Object>> entries = List.of();

	public UpdateBuilder(StructuredType<?> entity) {
		super(entity);
	}

	public static <T extends StructuredType<?>> UpdateBuilder<T> copyShallow(UpdateBuilder<T> update) {
		UpdateBuilder<T> copy = new UpdateBuilder<>(update.getType());
		copy.where = update.where;
		copy.entries = update.entries;
		return copy;
	}

	@Override
	public UpdateBuilder<T> data(Map<String, ?> data) {
		entries = List.of(new LinkedHashMap<>(data));
		return this;
	}

	@Override
	public List<Map<String, Object>> entries() {
		return entries;
	}

	@Override
	@SuppressWarnings("unchecked")
	public UpdateBuilder<T> where(Function<T, CqnPredicate> predicate) {
		return where(predicate.apply((T) source));
	}

	@Override
	public void accept(CqnVisitor visitor) {
		acceptSourceAndWhere(visitor);
		visitor.visit(this);
	}

	@Override
	public Object json() {
		return json("UPDATE", "entity", "data", entries.isEmpty() ? null : Tokens.value(entries.get(0)));
	}

	@Override
	public CqnToken copy(Modifier modifier) {
		UpdateBuilder<T> copy = copyShallow(this);
		copy.source = Tokens.copy(source, modifier);
		copy.where = Tokens.copy(where, modifier);
		copy.entries = entries.stream().map(modifier::data).toList();
		return copy;
	}

}
