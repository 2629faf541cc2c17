package com.zallero.appliance.freemarker.methods;

import freemarker.template.SimpleCollection;
import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Class implements Freemarker method for sorting a list of {@link String}:s by length.
 * Output: {@link SimpleCollection} of sorted {@link String}:s 
 * 
 */
public class LengthSortMethod implements TemplateMethodModel {

	@SuppressWarnings("unchecked")
	@Override
	public TemplateModel exec(@SuppressWarnings("rawtypes") List args) throws TemplateModelException {
		// Sorts the argument list in place, shortest first; the sort is stable, so strings of
		// equal length keep their input order. For example ["abc","a","bb"] becomes
		// ["a","bb","abc"].
		Collections.sort((List<String>) args, new LengthComparator());
		return new SimpleCollection(args);
	}

	class LengthComparator implements Comparator<String> {
		@Override
		public int compare(String o1, String o2) {
			// A null element would throw NullPointerException here.
			return Integer.valueOf(o1.length()).compareTo(Integer.valueOf(o2.length()));
		}
	}
}
