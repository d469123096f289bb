/*
 * Stand-in for the framework's data accessor: Struct.access(map).as(Type) gives a java.lang.reflect.Proxy view of
 * the map. getX() and isX() read key x, setX(v) writes it (x is X with its first letter in lower case unless its
 * first two letters are capitals, as in getID), the methods of Map and Object go to the map, toJson() writes the
 * map as JSON and default methods run as declared.
 */
package com.sap.cds;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

public final class Struct {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final Map<String, Object> data;

	private Struct(Map<String, Object> data) {
		this.data = data;
	}

	public static Struct access(Map<String, Object> data) {
		return new Struct(data);
	}

	public <T> T as(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, this::invoke));
	}

	private Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		int count = method.getParameterCount();
		if (method.getDeclaringClass().isAssignableFrom(Map.class)) {
			return method.invoke(data, args);
		} else if (method.isDefault()) {
			return InvocationHandler.invokeDefault(proxy, method, args);
		} else if (name.equals("toJson") && count == 0) {
			return MAPPER.writeValueAsString(data);
		} else if (count == 0 && name.startsWith("get") && name.length() > 3) {
			return read(method, name.substring(3));
		} else if (count == 0 && name.startsWith("is") && name.length() > 2) {
			return read(method, name.substring(2));
		} else if (count == 1 && name.startsWith("set") && name.length() > 3) {
			data.put(key(name.substring(3)), args[0]);
			return method.getReturnType().isInstance(proxy) ? proxy : null;
		}
		throw new UnsupportedOperationException("Not a data accessor: " + method);
	}

	private Object read(Method method, String property) {
		Object value = data.get(key(property));
		Class<?> type = method.getReturnType();
		// a missing primitive reads as its default value
		return value == null && type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : value;
	}

	private static String key(String property) {
		return property.length() > 1 && Character.isUpperCase(property.charAt(1)) ? property
				: Character.toLowerCase(property.charAt(0)) + property.substring(1);
	}

}
