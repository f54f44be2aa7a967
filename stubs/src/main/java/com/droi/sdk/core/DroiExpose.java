// Stand-in for the Droi cloud SDK (com.droi.sdk, served by no registry): marks the fields that travel.
package com.droi.sdk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DroiExpose {
}
