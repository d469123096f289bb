/*
 * Stand-in for the framework's CQN visitor. token.accept(visitor) walks the tree children first and calls the
 * visit method of each token's kind: a statement visits its source ref, columns and where, then itself; an
 * expression its operands; a function its arguments (a window function also its window). References, match
 * predicates, expand and inline columns and subqueries are leaves: their filters, items and queries are left to
 * the visitor (segment.filter(), match.predicate(), expand.items(), subquery.query()).
 */
package com.sap.cds.ql.cqn;

public interface CqnVisitor {

	default void visit(CqnSelect select) {
	}

	default void visit(CqnUpdate update) {
	}

	default void visit(CqnDelete delete) {
	}

	default void visit(CqnStructuredTypeRef typeRef) {
	}

	default void visit(CqnElementRef elementRef) {
	}

	default void visit(CqnLiteral<?> literal) {
	}

	default void visit(CqnNullValue nullValue) {
	}

	default void visit(CqnPlain plain) {
	}

	default void visit(CqnFunc func) {
	}

	default void visit(CqnWindowFunc func) {
	}

	default void visit(CqnExpand expand) {
	}

	default void visit(CqnInline inline) {
	}

	default void visit(CqnSubquery subquery) {
	}

	default void visit(CqnScalarSubquery subquery) {
	}

	default void visit(CqnComparisonPredicate comparison) {
	}

	default void visit(CqnMatchPredicate match) {
	}

}
