/* Stand-in for the framework's CDS model: an entity with its bound actions and functions. */
package com.sap.cds.reflect;

import java.util.stream.Stream;

public interface CdsEntity extends CdsStructuredType {

	Stream<CdsAction> actions();

	Stream<CdsFunction> functions();

}
