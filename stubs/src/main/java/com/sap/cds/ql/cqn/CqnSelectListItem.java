/* Stand-in for the framework's CQN select list item (a column). */
package com.sap.cds.ql.cqn;

public interface CqnSelectListItem extends CqnToken {

}
