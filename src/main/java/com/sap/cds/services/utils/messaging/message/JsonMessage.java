package com.sap.cds.services.utils.messaging.message;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.services.messaging.message.JsonMessageEventContext;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Internal message class handling raw JSON message data (no CdsMessage wrapper/structure)
 */
public class JsonMessage {
	private static ObjectMapper mapper = new ObjectMapper();

	private Map<String, Object> json;
	private String messageId;

	/**
	 * Creates a new JSON message by parsing a raw JSON string into a JSON map and registering the message ID
	 * @param jsonString the raw JSON data as string
	 * @param messageId the ID of the message
	 */
	public JsonMessage(String jsonString, String messageId) {
		this.messageId = messageId;
		try {
			TypeReference<HashMap<String,Object>> typeRef = new TypeReference<HashMap<String,Object>>() {};
			this.json = mapper.readValue(jsonString, typeRef);
		} catch (IOException e) {
			throw new ErrorStatusException(CdsErrorStatuses.INVALID_JSON_MESSAGE, e);
		}
	}
	
	/**
	 * Creates a Json message from raw JSON data
	 * @param json the raw JSON message data
	 */
	public JsonMessage(Map<String, Object> json) {
		this.json = json;
	}
	
	/**
	 * Creates a JSON based message event context for consumer processing from the raw JSON message data.
	 * @return the JSON message event context
	 */
	public JsonMessageEventContext toJsonMessageEventContext() {
		JsonMessageEventContext ctx = JsonMessageEventContext.create();
		ctx.setData(json);
		ctx.setMessageId(messageId);		
		return ctx;
	}
	
}
