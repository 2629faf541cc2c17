package com.zallero.requester.export.xml.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of an exported entity whose value identifies an already stored duplicate on import: stored objects
 * are looked up by example on the marked fields only. A class without any marked field is never a duplicate.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CheckForEquals {
}
