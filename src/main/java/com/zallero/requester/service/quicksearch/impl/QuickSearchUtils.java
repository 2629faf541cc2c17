/*
 * Finds the entity classes annotated for Hibernate Search and filters out skipped ones by simple
 * name. A classpath scan runs lazily and is cached in a static list. The public overloads merge a
 * configured comma-separated skip list with an optional per-request list, then filter the cached
 * classes. The search service uses the full filtered array as its query targets and the first
 * element to build queries.
 */
package com.zallero.requester.service.quicksearch.impl;

import com.zallero.repository.SimpleCriteriaBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.search.annotations.Indexed;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

public class QuickSearchUtils {

	private static final Logger logger = LoggerFactory.getLogger(QuickSearchUtils.class);

	/**
	 * Spring resolves this pattern to every package under com.zallero.
	 */
	private static final String ZALLERO_BASE_PACKADGE = "com.zallero.*";

	private static List<Class<?>> allIndexedClasses;

	private static synchronized List<Class<?>> getIndexedClasses() {
		if (CollectionUtils.isEmpty(allIndexedClasses)) {

			allIndexedClasses = new ArrayList<>();

			ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
			scanner.addIncludeFilter(new AnnotationTypeFilter(Indexed.class));

			for (BeanDefinition bd : scanner.findCandidateComponents(ZALLERO_BASE_PACKADGE)) {
				try {
					Class<?> clazz = Class.forName(bd.getBeanClassName());
					allIndexedClasses.add(clazz);
				} catch (ClassNotFoundException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}

		return allIndexedClasses;
	}

	/**
	 * Keeps scan order and drops each class whose simple name is in the list, so classes that
	 * share a simple name across packages are all dropped.
	 */
	public static Class<?>[] getIndexedClasses(String skippedClasses) {
		List<Class<?>> indexedClasses = getIndexedClasses();

		List<Class<?>> resultClasses = new ArrayList<>();

		List<String> skippedClassList = getSkippedClassNames(skippedClasses);

		if (CollectionUtils.isNotEmpty(skippedClassList)) {
			for (Class<?> indexedClass : indexedClasses) {
				if (!skippedClassList.contains(indexedClass.getSimpleName())) {
					resultClasses.add(indexedClass);
				}
			}
		} else {
			resultClasses.addAll(indexedClasses);
		}

		return resultClasses.toArray(new Class[resultClasses.size()]);
	}

	/**
	 * The request list counts only when it is a value expression; otherwise only the configured
	 * list applies, with null treated as empty.
	 */
	public static Class<?>[] getIndexedClasses(String skippedClasses, SimpleCriteriaBuilder.Expression skippedClassesExpression) {
		StringBuilder mergedSkippedClasses = skippedClasses != null ? new StringBuilder(skippedClasses) : new StringBuilder("");
		if (skippedClassesExpression != null && skippedClassesExpression.isValueExpr()) {
			return getIndexedClasses(skippedClasses, skippedClassesExpression.getValue().toString());
		}
		return getIndexedClasses(mergedSkippedClasses.toString());
	}

	/**
	 * Adds a comma only when the first list is non-empty: "Run" and "Hit" give "Run,Hit", while
	 * null and "Hit" give "Hit".
	 */
	public static Class<?>[] getIndexedClasses(String skippedClasses, String additionalSkippedClasses) {
		StringBuilder mergedSkippedClasses = skippedClasses != null ? new StringBuilder(skippedClasses) : new StringBuilder("");
		if (mergedSkippedClasses.length() > 0) {
			mergedSkippedClasses.append(",");
		}
		mergedSkippedClasses.append(additionalSkippedClasses);
		return getIndexedClasses(mergedSkippedClasses.toString());
	}

	/**
	 * Splits on commas and trims each name, so "Run, Hit" skips Run and Hit; null or empty input
	 * skips nothing.
	 */
	private static List<String> getSkippedClassNames(String skippedClasses) {
		List<String> skippedClassesList = new ArrayList<>();

		if (StringUtils.isNotEmpty(skippedClasses)) {
			List<String> skippedClassesNames = Arrays.asList(skippedClasses.split(","));

			for (String name: skippedClassesNames) {
				skippedClassesList.add(name.trim());
			}
		}
		return skippedClassesList;
	}

	/**
	 * Returns null when every indexed class is skipped, which makes the service build no query.
	 */
	public static Class<Object> evenOneIndexedClass(String skippedClasses, SimpleCriteriaBuilder.Expression skippedClassesExpression) {
		Class<?>[] indexedClasses = getIndexedClasses(skippedClasses, skippedClassesExpression);
		if (indexedClasses.length == 0) {
			return null;
		}
		return (Class<Object>) indexedClasses[0];
	}
}
