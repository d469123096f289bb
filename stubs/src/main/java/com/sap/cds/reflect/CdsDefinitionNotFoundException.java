/* Stand-in for the framework's exception for a definition that the model does not have. */
package com.sap.cds.reflect;

import com.sap.cds.CdsException;

public class CdsDefinitionNotFoundException extends CdsException {

	private static final long serialVersionUID = 1L;

	private final String qualifiedName;

	public CdsDefinitionNotFoundException(String qualifiedName) {
		super("No CDS definition '" + qualifiedName + "' in the model");
		this.qualifiedName = qualifiedName;
	}

	public String getQualifiedName() {
		return qualifiedName;
	}

}
