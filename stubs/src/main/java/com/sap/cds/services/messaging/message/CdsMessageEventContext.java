/* Stand-in for the framework's older CDS message event context: the CloudEvent attributes and data of a message. */
package com.sap.cds.services.messaging.message;

import java.time.Instant;
import java.util.Map;

import com.sap.cds.services.EventContext;

public interface CdsMessageEventContext extends EventContext {

	static CdsMessageEventContext create(String event) {
		return EventContext.create(event, null).as(CdsMessageEventContext.class);
	}

	void setSpecVersion(String specVersion);

	String getType();

	void setType(String type);

	String getSource();

	void setSource(String source);

	void setSubject(String subject);

	String getId();

	void setId(String id);

	void setDataContentType(String dataContentType);

	void setDataSchema(String dataSchema);

	void setSapPassport(String sapPassport);

	Instant getTime();

	void setTime(Instant time);

	Map<String, Object> getData();

	void setData(Map<String, Object> data);

}
