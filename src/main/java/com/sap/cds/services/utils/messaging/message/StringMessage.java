package com.sap.cds.services.utils.messaging.message;

import com.sap.cds.services.messaging.message.StringMessageEventContext;

/**
 * Internal message class handling raw String message data (no CdsMessage wrapper/structure)
 */
public class StringMessage {
	private String stringMessage;
	private String messageId;

	/**
	 * Creates a String message from raw data and a message ID
	 * @param stringMessage the raw message string data
	 * @param messageId the ID of the message
	 */
	public StringMessage(String stringMessage, String messageId) {
		this.stringMessage = stringMessage;
		this.messageId = messageId;
	}
	
	/**
	 * Creates a String based message event context for consumer processing from the raw String message data.
	 * @return the String message event context
	 */
	public StringMessageEventContext toStringMessageEventContext() {
		StringMessageEventContext ctx = StringMessageEventContext.create();
		ctx.setData(stringMessage);
		ctx.setMessageId(messageId);
		return ctx;
	}
	
}
