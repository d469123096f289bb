/* Stand-in for the framework's event handler. */
package com.sap.cds.services.handler;

import com.sap.cds.services.EventContext;

@FunctionalInterface
public interface Handler {

	void process(EventContext context);

}
