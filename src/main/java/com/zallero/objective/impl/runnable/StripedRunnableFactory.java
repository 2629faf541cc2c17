package com.zallero.objective.impl.runnable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.ResolvableType;
import org.springframework.stereotype.Component;

import com.dorsadex.concurrency.stripes.StripedObject;
import com.dorsadex.concurrency.stripes.StripedProcessor;

/**
 * Finds the processor bean for a striped task: the {@link StripedProcessor} whose task type is the
 * closest match to the task's class. Processors are prototype beans, so each task gets its own.
 */
@Component
public class StripedRunnableFactory {

	/**
	 * Cached for task classes that no processor handles, because ConcurrentHashMap takes no null
	 * values.
	 */
	private static final String NO_PROCESSOR = "";

	private final ApplicationContext applicationContext;

	private final Map<Class<?>, String> processorBeanNames = new ConcurrentHashMap<>();

	@Autowired
	public StripedRunnableFactory(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	/**
	 * @return the processor set up with the task, or null when no processor handles the task's
	 *         class (the task then runs itself)
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Runnable createStripedRunnable(StripedObject task) {
		String beanName = processorBeanNames.get(task.getClass());
		// The get and the put are not atomic; two threads may both search, and they store the same
		// name.
		if (beanName == null) {
			beanName = findProcessorBeanName(task.getClass());
			processorBeanNames.put(task.getClass(), beanName);
		}
		if (NO_PROCESSOR.equals(beanName)) {
			return null;
		}
		// Each getBean call on a prototype bean gives a new instance, so tasks never share a
		// striped object.
		StripedProcessor processor = applicationContext.getBean(beanName, StripedProcessor.class);
		processor.setStripedObject(task);
		return processor;
	}

	private String findProcessorBeanName(Class<?> taskClass) {
		String bestName = NO_PROCESSOR;
		Class<?> bestType = null;
		for (String name : applicationContext.getBeanNamesForType(StripedProcessor.class)) {
			Class<?> beanType = applicationContext.getType(name);
			if (beanType == null) {
				continue;
			}
			// The task type comes from the bean's StripedProcessor type argument; a raw processor
			// resolves to null and is skipped.
			Class<?> handled = ResolvableType.forClass(beanType).as(StripedProcessor.class).getGeneric(0).resolve();
			if (handled != null && handled.isAssignableFrom(taskClass)
					&& (bestType == null || bestType.isAssignableFrom(handled))) {
				bestType = handled;
				bestName = name;
			}
		}
		return bestName;
	}
}
