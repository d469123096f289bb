/* Stand-in for the framework's element reference builder: an element ref that can be compared. */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnElementRef;

public interface ElementRef extends CqnElementRef, SelectableValue {

}
