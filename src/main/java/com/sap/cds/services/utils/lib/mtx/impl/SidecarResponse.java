package com.sap.cds.services.utils.lib.mtx.impl;

/**
 * Answer of a {@link SidecarAccess}: the payload with its entity tag, or, if the requested entity
 * tag still matched, no payload and the not-modified flag.
 */
public class SidecarResponse {

	private final String payload;
	private final String eTag;
	private final boolean notModified;

	public SidecarResponse(String payload, String eTag, boolean notModified) {
		this.payload = payload;
		this.eTag = eTag;
		this.notModified = notModified;
	}

	/**
	 * @return the payload, null if not modified
	 */
	public String getPayload() {
		return payload;
	}

	/**
	 * @return the entity tag of the payload, may be null
	 */
	public String getETag() {
		return eTag;
	}

	public boolean isNotModified() {
		return notModified;
	}
}
