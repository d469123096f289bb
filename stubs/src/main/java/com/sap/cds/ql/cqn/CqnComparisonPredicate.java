/* Stand-in for the framework's CQN comparison: left operator right. */
package com.sap.cds.ql.cqn;

public interface CqnComparisonPredicate extends CqnPredicate {

	CqnValue left();

	Operator operator();

	CqnValue right();

	enum Operator {
		EQ("="), NE("<>"), GT(">"), GE(">="), LT("<"), LE("<="), IS("is"), IS_NOT("is not");

		private final String symbol;

		Operator(String symbol) {
			this.symbol = symbol;
		}

		public String symbol() {
			return symbol;
		}
	}

}
