/* Stand-in for the framework's error status: a code, a description and the HTTP status it maps to. */
package com.sap.cds.services;

public interface ErrorStatus {

	String getCodeString();

	String getDescription();

	int getHttpStatus();

}
