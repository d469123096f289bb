package com.sap.cds.services.utils.messaging;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.CdsData;
import com.sap.cds.Struct;
import com.sap.cds.services.messaging.CloudEventMessageEventContext;
import com.sap.cds.services.messaging.TopicMessageEventContext;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.StringUtils;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

/**
 * Utility class for handling Cloud event related data manipulation
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CloudEventUtils {
	private static ObjectMapper mapper = new ObjectMapper();

	/**
	 * Converts message content into a CloudEvents conform message with attributes.
	 * 
	 * @param message
	 *            The message data to be enriched with CloudEvent attributes.
	 * @param defaultType
	 *            The CloudEvent type to apply to the message if not manually provided
	 *            in the data.
	 * @param namespace
	 *            The service namespace to apply to the message if not manually
	 *            provided in the data.
	 * @return A CloudEvent conform message content containing mandatory and
	 *         optional CloudEvent attribute properties.
	 */
	@SuppressWarnings("unchecked")
	public static String toCloudEvent(String message, String defaultType, String namespace) {
		Map<String, Object> data = toMap(message);
		if (data == null)
			return message; // we only consider valid JSON as pass-through message

		data.computeIfAbsent("id", k -> UUID.randomUUID().toString());
		data.putIfAbsent("specversion", "1.0");
		data.putIfAbsent("datacontenttype", "application/json");
		data.computeIfAbsent("time", k -> Instant.now().toString());
		data.putIfAbsent("type", defaultType);
		data.computeIfAbsent("source", k -> getDefaultSource(namespace));
		return toJson(data);
	}

	private static String getDefaultSource(String namespace) {
		String source = null;
		if (namespace != null) {
			String normalizedNamespace = StringUtils.trim(namespace.trim(), '/');
			if (normalizedNamespace.endsWith("/ce")) // remove the optional ce segment
				normalizedNamespace = normalizedNamespace.substring(0, normalizedNamespace.length() - 3);

			if (normalizedNamespace.endsWith("/-")) // remove the optional dash segment
				normalizedNamespace = normalizedNamespace.substring(0, normalizedNamespace.length() - 2);

			long slashCount = normalizedNamespace.chars().filter(ch -> ch == '/').count();
			if (slashCount == 2 || slashCount == 1) // namespace is a supported 2- or 3-level notation
				source = "/" + normalizedNamespace;
		}

		if (source == null) // the namespace is not qualified
			source = "/default/sap.cap/" + getPID(); // use default source

		return source;
	}

	/**
	 * Provides a Cloud event message event context.
	 * 
	 * @param context
	 *            The received message event context to be converted into a
	 *            CloudEventMessageEventContext.
	 * @param eventName
	 *            The event name to be used within the given operation.
	 * @return A CloudEventMessageEventContext instance containing CloudEvent data
	 *         properties.
	 */
	@SuppressWarnings("unchecked")
	public static CloudEventMessageEventContext toCloudEventMessageContext(TopicMessageEventContext context,
			String eventName) {
		CloudEventMessageEventContext ctx = CloudEventMessageEventContext.create(eventName);
		Map<String, Object> data = toMap(context.getData());
		if (data == null)
			throw new ErrorStatusException(CdsErrorStatuses.INVALID_CLOUDEVENTS_MESSAGE);

		data.entrySet().forEach(e -> {
			if (e.getKey().equals("time"))
				ctx.setTime(Instant.parse((String) e.getValue()));
			else
				ctx.put(e.getKey(), e.getValue());
		});

		return ctx;
	}

	/**
	 * Convert any cds object to json
	 * 
	 * @param map
	 *            cds pojo or structured map, may be {@code null}
	 * @return JSON String representing object's contents
	 */
	public static String toJson(Map<String, Object> map) {
		return Struct.access(map).as(CdsData.class).toJson();
	}

	private static Map<String, Object> toMap(String jsonString) {
		try {
			TypeReference<Map<String, Object>> typeRef = new TypeReference<Map<String, Object>>() {
			};
			return mapper.readValue(jsonString, typeRef);
		} catch (IOException ex) {
			return null;
		}
	}

	private static long getPID() {
		String processName = ManagementFactory.getRuntimeMXBean().getName();
		if (!StringUtils.isEmpty(processName)) {
			try {
				return Long.parseLong(processName.split("@")[0]);
			} catch (Exception ex) {
			}
		}

		return 0;
	}

}
