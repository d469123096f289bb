/* Stand-in for the framework's @HandlerOrder annotation: handlers run in ascending order. */
package com.sap.cds.services.handler.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HandlerOrder {

	int value();

}
