/* Stand-in for the framework's older message type: the kinds of message payload a queue receives. */
package com.sap.cds.services.messaging.message;

public enum MessageType {
	CDS, JSON, STRING
}
