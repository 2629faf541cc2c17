/*
 * Looks up an answer comparator by its name.
 */
package com.zallero.objective.model;

import com.zallero.objective.IAnswerComparator;

public interface IComparatorRegistry {
	
	public IAnswerComparator getAnswerComparator(String name);
}
