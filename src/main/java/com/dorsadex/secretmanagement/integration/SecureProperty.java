package com.dorsadex.secretmanagement.integration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field whose value is a secret: it is read from the secret store under the property key
 * as alias, and from the application properties when the store has no such secret.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SecureProperty {

	/**
	 * The property key, also the alias of the secret.
	 */
	String value();

	/**
	 * Used when neither the secret store nor the properties hold the key. The empty string means no
	 * default: the field is then left as it is.
	 */
	String defaultValue() default "";
}
