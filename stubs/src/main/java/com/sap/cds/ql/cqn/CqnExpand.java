/* Stand-in for the framework's CQN expand column, {"ref":[..],"expand":[..]} (read from CXN by ExpressionParser). */
package com.sap.cds.ql.cqn;

import java.util.List;

public interface CqnExpand extends CqnSelectListItem {

	CqnElementRef ref();

	List<CqnSelectListItem> items();

}
