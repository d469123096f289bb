/* Stand-in for the framework's outbox service: takes a message for a target event to deliver later. */
package com.sap.cds.services.outbox;

import com.sap.cds.services.Service;

public interface OutboxService extends Service {

	void enroll(String targetEvent, String message);

}
