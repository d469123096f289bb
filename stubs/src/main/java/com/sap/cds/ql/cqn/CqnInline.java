/* Stand-in for the framework's CQN inline column, {"ref":[..],"inline":[..]} (read from CXN by ExpressionParser). */
package com.sap.cds.ql.cqn;

import java.util.List;

public interface CqnInline extends CqnSelectListItem {

	CqnElementRef ref();

	List<CqnSelectListItem> items();

}
