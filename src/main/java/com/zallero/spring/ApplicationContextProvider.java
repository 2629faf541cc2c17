/*
 * Keeps the Spring application context in a static field once Spring injects it into this
 * component, so objects outside the container can fetch it through getContext; until then
 * getContext returns null.
 */
package com.zallero.spring;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Gives code that Spring does not create (such as serialized tasks) the application context.
 */
@Component
public class ApplicationContextProvider implements ApplicationContextAware {

	/**
	 * Volatile, so a thread other than the one Spring used sees the context once it is set.
	 */
	private static volatile ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		setContext(applicationContext);
	}

	private static void setContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	public static ApplicationContext getContext() {
		return context;
	}
}
