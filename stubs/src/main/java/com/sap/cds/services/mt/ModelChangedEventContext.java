/* Stand-in for the framework's model-changed event context: when the tenant's model changed. */
package com.sap.cds.services.mt;

import java.time.Instant;

import com.sap.cds.services.EventContext;

public interface ModelChangedEventContext extends EventContext {

	String EVENT = "MODEL_CHANGED";

	static ModelChangedEventContext create() {
		return EventContext.create(EVENT, null).as(ModelChangedEventContext.class);
	}

	Instant getTimestamp();

	void setTimestamp(Instant timestamp);

}
