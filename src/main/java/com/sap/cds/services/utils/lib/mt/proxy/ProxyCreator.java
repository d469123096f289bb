/*
 * Builds JDK dynamic proxies for an interface. The builder records fixed return values keyed by
 * method name. When the proxy is created, these are wrapped in an invocation handler that returns
 * the recorded value for a matching call and otherwise forwards the call to the wrapped instance.
 */
package com.sap.cds.services.utils.lib.mt.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Allows to create proxies for interfaces to enable override individual methods even in cases a
 * custom implementation does not already exist.
 * 
 */
public class ProxyCreator {

  private ProxyCreator() {
  }

  /**
   * 
   * Creates a proxy for the given interface using the InvocationHandler
   *
   */
  public static <T> T create(Class<T> clazz, InvocationHandler invocationHandler) {
    // The proxy implements only the given interface, is defined in that interface's class loader,
    // and is returned through an unchecked cast.
    return (T) Proxy.newProxyInstance(clazz.getClassLoader(),
        new Class[] { clazz }, invocationHandler);
  }

  /**
   * 
   * Creates a proxy for the given interface using instance to provide a default implementation
   *
   */
  public static <T> ProxyBuilder<T> proxy(Class<T> clazz, T instance) {
    return new ProxyBuilder<>(clazz, instance);
  }

  /**
   * 
   * Allows to create proxy instances which will either substitute method implementations or use the
   * default one
   *
   */
  public static class ProxyBuilder<T> {
    /**
     * Keyed by name alone, so every overload of a name returns the same value, and repeating a
     * name replaces the earlier value.
     */
    Map<String, Object> substitutes = new HashMap<>();
    private final Class<T> clazz;
    private final T instance;

    public ProxyBuilder(Class<T> clazz, T instance) {
      super();
      this.clazz = clazz;
      this.instance = instance;
    }

    public ProxyBuilder<T> overwrite(String methodName, Object value) {
      substitutes.put(methodName, value);
      return this;
    }

    public T create() {
      InvocationHandler invocationHandler = new InvocationHandler() {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
          // The handler reads the map on every call, so overwrites made after create still take
          // effect, and a null value counts as no substitute.
          Object substitute = substitutes.get(method.getName());
          if (substitute != null) {
            return substitute;
          }

          // Calls without a substitute, including equals, hashCode and toString, go to the wrapped
          // instance.
          try {
            return method.invoke(instance, args);
          } catch (InvocationTargetException e) {
            throw e.getCause();
          }
        }
      };

      return ProxyCreator.create(clazz, invocationHandler);
    }
  }
}
