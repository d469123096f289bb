/* Stand-in for the framework's CDS model: the definitions read from a CSN document, found by qualified name. */
package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

public interface CdsModel {

	Stream<CdsService> services();

	Optional<CdsService> findService(String qualifiedName);

	Optional<CdsEntity> findEntity(String qualifiedName);

	Optional<CdsEvent> findEvent(String qualifiedName);

	default CdsEntity getEntity(String qualifiedName) {
		return findEntity(qualifiedName).orElseThrow(() -> new CdsDefinitionNotFoundException(qualifiedName));
	}

}
