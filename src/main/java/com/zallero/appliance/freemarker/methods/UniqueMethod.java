/*
 * Removes duplicates from the template arguments, or from a sequence given as the first argument,
 * keeping first occurrences in their original order.
 */
package com.zallero.appliance.freemarker.methods;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import freemarker.template.SimpleCollection;
import freemarker.template.SimpleSequence;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.utility.DeepUnwrap;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * Class implements Freemarker unique method
 * 
 */
public class UniqueMethod implements TemplateMethodModelEx {

	@Override
	public TemplateModel exec(@SuppressWarnings("rawtypes") List args) throws TemplateModelException {
		Object firstArg = args.get(0);
		List target = args;
		if (firstArg instanceof SimpleSequence) {
			SimpleSequence simpleSequence = ((SimpleSequence) firstArg);
			target = simpleSequence.toList();
		} else {
			// Each argument model is unwrapped to its plain Java value so that equality compares
			// values; for example "a", "b", "a" gives [a, b].
			target = Lists.newArrayList();
			for (Object arg : args) {
				target.add(DeepUnwrap.unwrap((TemplateModel) arg));
			}
		}

		// LinkedHashSet drops later equal elements while keeping insertion order.
		LinkedHashSet<?> set = Sets.newLinkedHashSet(target);
		return new SimpleCollection(Lists.newArrayList(set));
	}
}
