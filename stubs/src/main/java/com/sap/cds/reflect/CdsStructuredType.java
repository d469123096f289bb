/* Stand-in for the framework's CDS model: a definition with elements (entity or event); associations lead to their target entity. */
package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

public interface CdsStructuredType extends CdsDefinition {

	Stream<CdsElement> elements();

	default Optional<CdsElement> findElement(String name) {
		return elements().filter(e -> e.getName().equals(name)).findFirst();
	}

	default Optional<CdsElement> findAssociation(String name) {
		return findElement(name).filter(e -> e.getType().isAssociation());
	}

	default CdsEntity getTargetOf(String association) {
		return findAssociation(association).orElseThrow(() -> new CdsElementNotFoundException(association, this))
				.getType().as(CdsAssociationType.class).getTarget();
	}

}
