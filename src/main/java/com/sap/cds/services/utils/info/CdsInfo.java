package com.sap.cds.services.utils.info;

public interface CdsInfo {

	public enum Details {
		LOW, MEDIUM, HIGH;
	}

	String name();

	/**
	 * Returns the info object for the given details
	 * 
	 * @param details
	 *            Definition of details provided in the info object.
	 * @return the info object
	 */
	Object info(Details details);

}
