/* Stand-in for the framework's exception for an element (or association) that a definition does not have. */
package com.sap.cds.reflect;

import com.sap.cds.CdsException;

public class CdsElementNotFoundException extends CdsException {

	private static final long serialVersionUID = 1L;

	private final String elementName;
	private final transient CdsDefinition definition;

	public CdsElementNotFoundException(String elementName, CdsDefinition definition) {
		super("No element '" + elementName + "' in '" + definition.getQualifiedName() + "'");
		this.elementName = elementName;
		this.definition = definition;
	}

	public String getElementName() {
		return elementName;
	}

	public CdsDefinition getDefinition() {
		return definition;
	}

}
