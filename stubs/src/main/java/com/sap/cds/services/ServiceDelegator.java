/*
 * Stand-in for the framework's service base class: keeps a name and the handlers given to on/before and,
 * on first use, those of the @On/@Before methods of its own class hierarchy. emit runs the matching Before
 * handlers, then the On handlers until the context is completed, each in ascending order.
 */
package com.sap.cds.services;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sap.cds.services.handler.Handler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;

public class ServiceDelegator implements Service {

	private record Registration(boolean before, String[] events, String[] entities, int order, Handler handler) {
		boolean matches(EventContext context) {
			return matches(events, context.getEvent()) && matches(entities, context.getTarget());
		}

		private static boolean matches(String[] names, String name) {
			return names == null || Arrays.stream(names).anyMatch(n -> n == null || n.equals("*") || n.equals(name));
		}
	}

	private final String name;
	private final List<Registration> registrations = new CopyOnWriteArrayList<>();
	private boolean annotatedRegistered;

	protected ServiceDelegator(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void on(String[] events, String[] entities, int order, Handler handler) {
		register(new Registration(false, events, entities, order, handler));
	}

	@Override
	public void before(String[] events, String[] entities, int order, Handler handler) {
		register(new Registration(true, events, entities, order, handler));
	}

	@Override
	public void emit(EventContext context) {
		registerAnnotated();
		context.setService(this);
		List<Registration> sorted = registrations.stream().sorted(Comparator.comparingInt(Registration::order)).toList();
		sorted.stream().filter(r -> r.before() && r.matches(context)).forEach(r -> r.handler().process(context));
		for (Registration r : sorted) {
			if (context.isCompleted()) {
				break;
			}
			if (!r.before() && r.matches(context)) {
				r.handler().process(context);
			}
		}
	}

	private void register(Registration registration) {
		registerAnnotated();
		registrations.add(registration);
	}

	@SuppressWarnings("unchecked")
	private synchronized void registerAnnotated() {
		if (annotatedRegistered) {
			return;
		}
		annotatedRegistered = true;
		for (Class<?> c = getClass(); c != ServiceDelegator.class; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				On on = method.getAnnotation(On.class);
				Before before = method.getAnnotation(Before.class);
				if (on == null && before == null) {
					continue;
				}
				method.setAccessible(true);
				HandlerOrder order = method.getAnnotation(HandlerOrder.class);
				Class<? extends EventContext> type = (Class<? extends EventContext>) method.getParameterTypes()[0];
				Handler handler = context -> invoke(method, context.as(type));
				String[] events = on != null ? on.event() : before.event();
				String[] entities = on != null ? on.entity() : before.entity();
				// Here an @On or @Before without events matches every event, whereas the framework
				// can take the event from the handler's event context argument type.
				events = events.length == 0 ? new String[] { "*" } : events;
				entities = entities.length == 0 ? null : entities;
				if (on != null) {
					on(events, entities, order == null ? 0 : order.value(), handler);
				} else {
					before(events, entities, order == null ? 0 : order.value(), handler);
				}
			}
		}
	}

	private void invoke(Method method, EventContext context) {
		try {
			method.invoke(this, context);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

}
