/*
 * Stand-in for the framework's event context: a map of values with the event, its target entity and the
 * service that emits it. as(Type) gives a java.lang.reflect.Proxy view in which getX/isX/setX read and
 * write key x, and the members declared here go to the context itself.
 */
package com.sap.cds.services;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.request.UserInfo;

/**
 * Only part of the framework's event context is offered here; the framework's interface also has
 * members such as getCdsRuntime and getChangeSetContext.
 */
public interface EventContext {

	static EventContext create(String event, String entity) {
		return new Values(event, entity);
	}

	String getEvent();

	String getTarget();

	Service getService();

	void setService(Service service);

	Object get(String key);

	void put(String key, Object value);

	boolean isCompleted();

	void setCompleted();

	default UserInfo getUserInfo() {
		return RequestContext.isActive() ? RequestContext.getCurrent(null).getUserInfo() : null;
	}

	default ParameterInfo getParameterInfo() {
		return RequestContext.isActive() ? RequestContext.getCurrent(null).getParameterInfo() : null;
	}

	default CdsModel getModel() {
		return RequestContext.isActive() ? RequestContext.getCurrent(null).getModel() : null;
	}

	<T extends EventContext> T as(Class<T> type);

	final class Values implements EventContext {

		private final String event;
		private final String entity;
		private final Map<String, Object> values = new HashMap<>();
		private Service service;
		private boolean completed;

		private Values(String event, String entity) {
			this.event = event;
			this.entity = entity;
		}

		public String getEvent() { return event; }
		public String getTarget() { return entity; }
		public Service getService() { return service; }
		public void setService(Service service) { this.service = service; }
		public Object get(String key) { return values.get(key); }
		public void put(String key, Object value) { values.put(key, value); }
		public boolean isCompleted() { return completed; }
		public void setCompleted() { completed = true; }

		@Override
		public <T extends EventContext> T as(Class<T> type) {
			if (type.isInstance(this)) {
				return type.cast(this);
			}
			return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
				String name = method.getName();
				if (method.getDeclaringClass() == EventContext.class || method.getDeclaringClass() == Object.class) {
					return method.invoke(this, args);
				}
				if (name.startsWith("set") && args != null && args.length == 1) {
					values.put(key(name.substring(3)), args[0]);
					return null;
				}
				Object value = values.get(key(name.substring(name.startsWith("is") ? 2 : 3)));
				if (value == null && method.getReturnType() == boolean.class) {
					return false;
				}
				return value;
			}));
		}

		private static String key(String property) {
			return Character.toLowerCase(property.charAt(0)) + property.substring(1);
		}
	}

}
