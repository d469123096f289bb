/* Stand-in for the framework's CDS model: an association or composition type with its target entity. */
package com.sap.cds.reflect;

public interface CdsAssociationType extends CdsType {

	CdsEntity getTarget();

	boolean isComposition();

}
