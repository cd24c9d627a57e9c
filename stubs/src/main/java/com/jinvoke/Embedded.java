/*
 * Stand-in for J/Invoke (com.jinvoke), a Windows-only library that binds Java native methods to
 * DLLs. No DLL can be loaded here, so the drivers that use it take their "not installed" path.
 */
package com.jinvoke;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field (structure or array) stored inline in its native structure. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Embedded {
    int length() default 0;
}
