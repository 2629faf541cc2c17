/*
 * Two shared registries that ignore the field name. One returns a new StringComparator per lookup,
 * the other a new LevenshteinComparator built with 25.
 */
package com.zallero.objective.model;

import com.zallero.objective.IAnswerComparator;

public class ComparatorRegistries {

    public static final IComparatorRegistry DEFAULT_COMPARATOR_REGISTRY = new IComparatorRegistry() {

	@Override
	public IAnswerComparator getAnswerComparator(String formInputName) {
	    return new StringComparator();
	}

    };

    public static final IComparatorRegistry LEVENSTEIN_COMPARATOR_REGISTRY = new IComparatorRegistry() {

	@Override
	public IAnswerComparator getAnswerComparator(String formInputName) {
	    return new LevenshteinComparator(25);
	}

    };

}
