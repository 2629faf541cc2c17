package com.zallero.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.hibernate.Hibernate;

/**
 * Helpers for collections mapped by Hibernate.
 */
public final class HibernateUtils {

	private HibernateUtils() {
	}

	/**
	 * Rehashes a set whose members changed their hash code after they were added (as entities do
	 * when their id is assigned on save): such members are not found by {@code contains} or
	 * {@code remove} until the set is rebuilt. An uninitialized lazy set is left alone.
	 */
	public static <T> void rebuildSetIfRequired(Set<T> set) {
		// The isInitialized check comes first so that checking a lazy set does not load it.
		if (set == null || !Hibernate.isInitialized(set) || !needsRebuild(set)) {
			return;
		}
		// The members are copied before clear(), which empties the set they are read from.
		List<T> members = new ArrayList<>(set);
		set.clear();
		set.addAll(members);
	}

	private static boolean needsRebuild(Collection<?> set) {
		// A member that is present but not found by contains sits in a bucket for its old hash
		// code.
		for (Object member : new ArrayList<>(set)) {
			if (!set.contains(member)) {
				return true;
			}
		}
		return false;
	}
}
