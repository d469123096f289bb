package com.sap.cds.services.utils;

import com.sap.cds.Struct;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Helper to retrieve a {@link Method} instance for a target method of the {@link #as(Class, Class, Object, Supplier)} method.
 */
public class ClassMethods {

	private final Map<String, List<Method>> classMethods = new HashMap<>();

	private static final Map<Class<?>, ClassMethods> createdClassMethods = new ConcurrentHashMap<>();

	/**
	 * Returns the cached method collection of the given class, creating it if not yet present.
	 *
	 * @param clazz class to collect the methods of
	 * @return the method collection of the given class
	 */
	public static ClassMethods create(Class<?> clazz) {
		ClassMethods cachedClassMethods = createdClassMethods.get(clazz);

		if (cachedClassMethods == null) {
			cachedClassMethods = new ClassMethods(clazz);
			createdClassMethods.put(clazz, cachedClassMethods);
		}

		return cachedClassMethods;
	}

	/**
	 * Scanning a class and its interfaces for methods and collecting the methods.
	 * 
	 * @param clazz base class to scan; usually that's the class for the target object
	 */
	private ClassMethods(Class<?> clazz) {
		for (Method m : clazz.getMethods()) {
			List<Method> originalMethods = classMethods.get(m.getName());
			if (originalMethods == null) {
				originalMethods = new ArrayList<>();
				classMethods.put(m.getName(), originalMethods);
			}
			originalMethods.add(m);
		}
	}

	/**
	 * Looks up a method matching the name and parameters of a given method instance from the collected methods.
	 *
	 * @param proxyMethod method of proxy generated using {@link #as(Class, Class, Object, Supplier)}
	 * @return found method or <code>null</code> when no matching method was found
	 */
	public Method lookupMethod(Method proxyMethod) {
		List<Method> originalMethods = classMethods.get(proxyMethod.getName());

		if (originalMethods != null) {
			for (Method originalMethod : originalMethods) {
				if (originalMethod.getParameterCount() == proxyMethod.getParameterCount()) {
					// names seem to match; check parameter types...
					boolean sameParameterList = true;
					Class<?>[] originalParameterTypes = originalMethod.getParameterTypes();
					Class<?>[] proxyParameterTypes = proxyMethod.getParameterTypes();
					for (int i = 0; i < originalMethod.getParameterCount(); ++i) {
						if (originalParameterTypes[i] != proxyParameterTypes[i]) {
							sameParameterList = false;
							break;
						}
					}

					if (sameParameterList) {
						return originalMethod;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Attempts to convert the target object into the desired target type using a dynamic proxy. The proxy implements
	 * both the original interface of the target object and the target type. Methods are forwarded to the original
	 * interface if it has a matching signature, otherwise they are forwarded to the target type via the
	 * data-binding API (see {@link Struct#access(Map)}).
	 *
	 * @param targetClazz type that the result shall implement
	 * @param baseClazz type of the object to be converted
	 * @param impl base object to be converted
	 * @param additionalData additional data to be used via the data-binding API if the base object does not match the
	 *        method signature
	 * @return object that implements both the original type and the specified target type
	 */
	@SuppressWarnings("unchecked")
	public static <V, T extends V> T as(Class<T> targetClazz, Class<V> baseClazz, V impl,
			Supplier<Map<String, Object>> additionalData) {

		if (targetClazz.isAssignableFrom(impl.getClass())) {
			return (T) impl;  
		}

		ClassMethods classMethods = create(baseClazz);
		T mapAccessor = Struct.access(additionalData.get()).as(targetClazz);

		return (T) Proxy.newProxyInstance(targetClazz.getClassLoader(), new Class<?>[] { targetClazz, baseClazz },
			(proxy, method, methodArgs) -> {
				
				Method originalMethod = classMethods.lookupMethod(method);
				
				try {
					if (originalMethod != null) {
						if (method.getName().equals("as") && (methodArgs.length == 1)
								&& ((Class<?>) methodArgs[0]).isAssignableFrom(targetClazz)) {
							return proxy;
						}
						// invoke original method with matching signature on provided object
						return originalMethod.invoke(impl, methodArgs);
					}
					// no matching method found in original interface
					// invoke method on data behind mapAccessor object
					return method.invoke(mapAccessor, methodArgs);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			});
	}

}
