/* Stand-in for the framework's CDS model: an element of an entity or event, with its type and key flag. */
package com.sap.cds.reflect;

public interface CdsElement extends CdsAnnotatable {

	String getName();

	CdsType getType();

	boolean isKey();

}
