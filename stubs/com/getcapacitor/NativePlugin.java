// Stand-in for Capacitor 1.x (com.getcapacitor), not served: marks a class as a plug-in of the bridge.
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NativePlugin {
    /** The name the web layer calls the plug-in by; the class's simple name when empty. */
    String name() default "";
}
