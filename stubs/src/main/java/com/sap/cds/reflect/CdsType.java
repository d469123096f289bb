/* Stand-in for the framework's CDS model: the type of an element, a built-in type (e.g. cds.String), a defined type or an association. */
package com.sap.cds.reflect;

public interface CdsType extends CdsDefinition {

	default boolean isAssociation() {
		return this instanceof CdsAssociationType;
	}

	default <T extends CdsType> T as(Class<T> type) {
		return type.cast(this);
	}

}
