/* Stand-in for the framework's CQN query source: an entity reference, a subquery or a table function. */
package com.sap.cds.ql.cqn;

public interface CqnSource extends CqnToken {

	default boolean isRef() {
		return this instanceof CqnStructuredTypeRef;
	}

	default CqnStructuredTypeRef asRef() {
		return (CqnStructuredTypeRef) this;
	}

	default boolean isSelect() {
		return this instanceof CqnSelect;
	}

	default CqnSelect asSelect() {
		return (CqnSelect) this;
	}

	default boolean isTableFunction() {
		return this instanceof TableFunction;
	}

	default TableFunction asTableFunction() {
		return (TableFunction) this;
	}

	interface TableFunction extends CqnSource {

		CqnSource source();

	}

}
