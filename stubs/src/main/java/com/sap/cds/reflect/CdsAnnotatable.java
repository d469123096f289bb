/* Stand-in for the framework's CDS model: an element of the model that carries @-annotations, found by name with or without the leading @. */
package com.sap.cds.reflect;

import java.util.Optional;

public interface CdsAnnotatable {

	<T> Optional<CdsAnnotation<T>> findAnnotation(String name);

}
