/* Stand-in for the framework's service: a name, handler registration and event dispatch. */
package com.sap.cds.services;

import com.sap.cds.services.handler.Handler;

public interface Service {

	String getName();

	void emit(EventContext context);

	void on(String[] events, String[] entities, int order, Handler handler);

	void before(String[] events, String[] entities, int order, Handler handler);

	default void on(String event, String entity, Handler handler) {
		on(new String[] { event }, new String[] { entity }, 0, handler);
	}

	default void before(String event, String entity, Handler handler) {
		before(new String[] { event }, new String[] { entity }, 0, handler);
	}

}
