/* Stand-in for the framework's @Before handler annotation: the events and entities it handles, none meaning all. */
package com.sap.cds.services.handler.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Before {

	String[] event() default {};

	String[] entity() default {};

}
