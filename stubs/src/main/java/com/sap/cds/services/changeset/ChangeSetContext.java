/* Stand-in for the framework's change set context: only its id, which the library puts into span names. */
package com.sap.cds.services.changeset;

public interface ChangeSetContext {

	int getId();

}
