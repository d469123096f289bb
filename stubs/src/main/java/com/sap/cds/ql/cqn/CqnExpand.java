/* Stand-in for the framework's CQN expand column (the builders here create none). */
package com.sap.cds.ql.cqn;

import java.util.List;

public interface CqnExpand extends CqnSelectListItem {

	CqnElementRef ref();

	List<CqnSelectListItem> items();

}
