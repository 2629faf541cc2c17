/*
 * Fills annotated fields while each bean's properties are being populated. The container hands in
 * the bean factory and the environment first. For each bean, postProcessPropertyValues walks the
 * fields of its class and superclasses. For each annotated field, resolve picks a value in the
 * order secret, environment property, annotation default, and the factory's type converter turns
 * that string into the field's type. The secret service is fetched from the bean factory on first
 * use. The secretStoreAvailable flag is shared by every bean this processor handles: after the
 * first store or lookup failure, secret lookups stay off for the rest of its life.
 */
package com.dorsadex.secretmanagement.integration;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyValues;
import org.springframework.beans.TypeConverter;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessorAdapter;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

import com.dorsadex.secretmanagement.ISecretManagementService;
import com.dorsadex.secretmanagement.client.model.Secret;
import com.dorsadex.secretmanagement.exception.SecretManagementException;

/**
 * Fills the {@link SecureProperty} fields of every bean before its init methods run. The secret
 * stored in the application safe under the property key wins; without one, the property of the
 * environment is used, then the annotation's default.
 */
@Component
public class SecurePropertyBeanPostProcessor extends InstantiationAwareBeanPostProcessorAdapter
		implements BeanFactoryAware, EnvironmentAware {

	public static final String PROPERTY_APPLICATION_SAFE = "secure.storage.application.safe";

	private static final Logger logger = LoggerFactory.getLogger(SecurePropertyBeanPostProcessor.class);

	private ConfigurableListableBeanFactory beanFactory;

	private Environment environment;

	private ISecretManagementService secretManagementService;

	/**
	 * Starts true and is only ever set to false, in the catch of readSecret; nothing sets it back.
	 */
	private boolean secretStoreAvailable = true;

	@Override
	public void setBeanFactory(BeanFactory beanFactory) {
		// The cast requires a configurable listable factory; the type converter for every field
		// comes from it.
		this.beanFactory = (ConfigurableListableBeanFactory) beanFactory;
	}

	@Override
	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	@Override
	public PropertyValues postProcessPropertyValues(PropertyValues pvs, PropertyDescriptor[] pds, final Object bean,
			String beanName) throws BeansException {
		// Fetched once per bean and reused for all of that bean's annotated fields.
		final TypeConverter typeConverter = beanFactory.getTypeConverter();
		ReflectionUtils.doWithFields(bean.getClass(), new ReflectionUtils.FieldCallback() {
			@Override
			public void doWith(Field field) throws IllegalAccessException {
				SecureProperty secureProperty = field.getAnnotation(SecureProperty.class);
				if (secureProperty == null) {
					return;
				}
				// A null result leaves the field at whatever value it already had.
				String value = resolve(secureProperty);
				if (value != null) {
					ReflectionUtils.makeAccessible(field);
					// Converts the string to the field's declared type; for example, "30" becomes
					// the int 30 for an int field.
					field.set(bean, typeConverter.convertIfNecessary(value, field.getType(), field));
				}
			}
		});
		// Handed back unchanged, so the container's normal property population goes on; the
		// annotated fields are set directly, not through these values.
		return pvs;
	}

	private String resolve(SecureProperty secureProperty) {
		String key = secureProperty.value();
		String value = readSecret(key);
		if (value == null) {
			// Also reached when no safe is configured or the store has failed, so configuration
			// values stand in for secrets.
			value = environment.getProperty(key);
		}
		if (value == null && !secureProperty.defaultValue().isEmpty()) {
			value = secureProperty.defaultValue();
		}
		return value;
	}

	/**
	 * A secret store that fails once is not asked again, so the start does not wait on it for every
	 * property.
	 */
	private String readSecret(String alias) {
		// Read on every call, so a blank or missing safe property turns secret lookups off without
		// touching the availability flag.
		String safe = environment.getProperty(PROPERTY_APPLICATION_SAFE);
		if (StringUtils.isBlank(safe) || !secretStoreAvailable) {
			return null;
		}
		try {
			if (secretManagementService == null) {
				// Looked up on first use, not at construction; a failing lookup throws
				// BeansException, which is handled below like a store failure.
				secretManagementService = beanFactory.getBean(ISecretManagementService.class);
			}
			Secret secret = secretManagementService.readSecret(safe, alias);
			// A missing secret falls through to the environment and does not mark the store
			// unavailable.
			return secret != null ? secret.getValue() : null;
		} catch (SecretManagementException | BeansException e) {
			secretStoreAvailable = false;
			logger.warn("Secret store is not available, secure properties are read from the configuration: {}",
					e.getMessage());
			return null;
		}
	}
}
