/* Stand-in for the framework's delete builder: target entity and where. */
package com.sap.cds.ql.impl;

import com.sap.cds.ql.Delete;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.Modifier;

import java.util.function.Function;

public class DeleteBuilder<T extends StructuredType<?>> extends FilterableStatementBuilder<DeleteBuilder<T>> implements Delete<T> {

	public DeleteBuilder(CqnStructuredTypeRef ref) {
		super(ref);
	}

	public static <T extends StructuredType<?>> DeleteBuilder<T> copyShallow(DeleteBuilder<T> delete) {
		DeleteBuilder<T> copy = new DeleteBuilder<>(delete.ref());
		copy.where = delete.where;
		return copy;
	}

	@Override
	@SuppressWarnings("unchecked")
	public DeleteBuilder<T> where(Function<T, CqnPredicate> predicate) {
		return where(predicate.apply((T) source));
	}

	@Override
	public void accept(CqnVisitor visitor) {
		acceptSourceAndWhere(visitor);
		visitor.visit(this);
	}

	@Override
	public Object json() {
		return json("DELETE", "from");
	}

	@Override
	public CqnToken copy(Modifier modifier) {
		// Where is only copied token by token here, while the framework's Modifier also passes the
		// whole where through its where method.
		DeleteBuilder<T> copy = copyShallow(this);
		copy.source = Tokens.copy(source, modifier);
		copy.where = Tokens.copy(where, modifier);
		return copy;
	}

}
