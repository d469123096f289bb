package com.sap.cds.services.utils.messaging.message;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.feature.config.Properties;
import com.sap.cds.feature.config.pojo.CdsProperties;
import com.sap.cds.feature.platform.ApplicationProperties;
import com.sap.cds.feature.platform.PlatformEnvironment;
import com.sap.cds.services.messaging.message.CdsMessageEventContext;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;

/**
 * Internal message class capsuling the CloudEvent based structure of Enterprise Messaging 
 */
public class CdsMessage {
	private static ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	
	@JsonProperty("specversion")
	private String specversion;
	@JsonProperty("type")
	private String type;
	@JsonProperty("source")
	private String source;
	@JsonProperty("subject")
	private String subject;
	@JsonProperty("id")
	private String id;
	@JsonProperty("datacontenttype")
	private String datacontenttype;
	@JsonProperty("dataschema")
	private String dataschema;
	@JsonProperty("sappassport")
	private String sappassport;
	@JsonProperty("time")
	private String time;
	@JsonProperty("data")
	private Map<String, Object> data;
	
	/**
	 * Creates a new CDS message for emission with a service name and event name and a payload based on the provided event data:
	 * @param service The name of the service
	 * @param event The name of the event to be sent
	 * @param data The payload to be sent
	 * @return the created message
	 */
	public static CdsMessage create(String service, String event, Map<String, Object> data) {
		CdsMessage result = new CdsMessage();
		result.specversion = "1.0";
		result.datacontenttype = "application/json";
		result.time = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.now().atZone(ZoneId.of("UTC")));
		result.id = UUID.randomUUID().toString();
		
		CdsProperties.Service serviceCfg = Properties.getCds().getService(service);
		if(serviceCfg != null) {
			result.source = serviceCfg.getSource();
		}
		if(result.source == null) {
			ApplicationProperties appProperties = PlatformEnvironment.INSTANCE.getApplicationProperties();
			result.source = "/default/" + appProperties.getApplicationName();
		}
		result.type = service + '.' + event;
		result.data = data;
		return result; 
	}
	
	/**
	 * Creates a CdsMessage instance parsing the paylod of a CloudEvent:
	 * @param jsonString the JSON data to be parsed
	 * @return the created CdsMessage data object
	 */
	public static CdsMessage parse(String jsonString) {
		try {
			return mapper.readValue(jsonString, CdsMessage.class);
		} catch (IOException e) {
			throw new ErrorStatusException(CdsErrorStatuses.INVALID_CDS_MESSAGE, e);
		}
	}
	
	/**
	 * Creates a CDS message event context on the base of this CdsMessage for event processing
	 * @return the created CDS message event context instance
	 */
	public CdsMessageEventContext toCdsMessageEventContext() {
		String event = type;
		if(type.indexOf('.') != -1) {
			event = type.substring(type.lastIndexOf('.') + 1);
		}
		CdsMessageEventContext ctx = CdsMessageEventContext.create(event);
		ctx.setSpecVersion(specversion);
		ctx.setType(type);
		ctx.setSource(source);
		ctx.setSubject(subject);
		ctx.setId(id);
		ctx.setDataContentType(datacontenttype);
		ctx.setDataSchema(dataschema);
		ctx.setSapPassport(sappassport);
		ctx.setTime(time == null ? null : Instant.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(time)));
		ctx.setData(data);
		return ctx; 
	}
}
