/*
 * Default display names for human, machine and end tasks, with a check that tells whether a string
 * equals one of them.
 */
package com.dorsadex.service.model;

import java.util.Arrays;
import java.util.Optional;

public enum DefaultTaskName {
	DEFAULT_HUMAN_TASK_NAME("Human Task"),
    DEFAULT_MACHINE_TASK_NAME("Machine Task"),
    DEFAULT_END_TASK_NAME("Final Results");

	String name;

	DefaultTaskName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * The match is exact and case-sensitive against the display names, not the constant names:
	 * "Human Task" gives true, while "human task" and null give false.
	 */
	public static boolean isContain(String name) {
		if (name == null) {
			return false;
		}
		Optional<DefaultTaskName> defaultTaskNameOptional = Arrays.stream(DefaultTaskName.values()).filter(defaultTaskName -> defaultTaskName.getName().equals(name)).findAny();
		return defaultTaskNameOptional.isPresent();
	}
}
