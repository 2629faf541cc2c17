/*
 * Returns the template arguments, or the elements of a sequence given as the first argument, in
 * random order as a SimpleCollection.
 */
package com.zallero.appliance.freemarker.methods;

import freemarker.template.SimpleCollection;
import freemarker.template.SimpleSequence;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Class implements Freemarker shuffle method
 * 
 */
public class ShuffleMethod implements TemplateMethodModelEx {

	private Map<String, Object> context;

	@Override
	public TemplateModel exec(@SuppressWarnings("rawtypes") List args) throws TemplateModelException {
		Object firstArg = args.get(0);
		List target = args;
		// A sequence as first argument replaces the whole argument list, so any further arguments
		// are dropped; otherwise each argument, such as "a", "b", "c", is itself an element and is
		// shuffled in place.
		if (firstArg instanceof SimpleSequence) {
			SimpleSequence simpleSequence = ((SimpleSequence) firstArg);
			target = simpleSequence.toList();
		}

		Collections.shuffle(target);
		return new SimpleCollection(target);
	}

	public Map<String, Object> getContext() {
		return context;
	}

	public void setContext(Map<String, Object> context) {
		this.context = context;
	}

}
