/* Stand-in for the framework's CDS model: a service with the entities and unbound actions and functions that its name prefixes. */
package com.sap.cds.reflect;

import java.util.stream.Stream;

public interface CdsService extends CdsDefinition {

	Stream<CdsEntity> entities();

	Stream<CdsAction> actions();

	Stream<CdsFunction> functions();

}
