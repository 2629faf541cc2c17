package com.zallero.requester.service.project;

/**
 * Named object that may conflict with another one during package import.
 */
public interface IConflictInfo {

	/**
	 * The name is the key on which two objects are said to conflict.
	 */
	String getName();

	void setName(String name);

}
