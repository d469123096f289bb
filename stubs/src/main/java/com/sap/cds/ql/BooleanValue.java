/* Stand-in for the framework's boolean value builder: a value that is also a predicate (true, false, boolean functions). */
package com.sap.cds.ql;

public interface BooleanValue extends SelectableValue, Predicate {

}
