/*
 * Returns the edit distance between the first two template arguments as an Integer, for example 3
 * for "kitten" and "sitting"; String.valueOf keeps a null argument from reaching StringUtils.
 */
package com.zallero.appliance.freemarker.methods;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Class implements Freemarker Levenshtein distance method
 * 
 */
public class LevenshteinDistanceMethod implements TemplateMethodModel {

	@Override
	public Object exec(@SuppressWarnings("rawtypes") List args) throws TemplateModelException {
		return StringUtils.getLevenshteinDistance(String.valueOf(args.get(0)), String.valueOf(args.get(1)));
	}
}
