/* Stand-in for the framework's CQN statement: its target entity ref and its kind. */
package com.sap.cds.ql.cqn;

public interface CqnStatement extends CqnToken {

	CqnStructuredTypeRef ref();

	default boolean isSelect() {
		return this instanceof CqnSelect;
	}

	default CqnSelect asSelect() {
		return (CqnSelect) this;
	}

	default boolean isUpdate() {
		return this instanceof CqnUpdate;
	}

	default boolean isDelete() {
		return this instanceof CqnDelete;
	}

}
