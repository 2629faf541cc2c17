/*
 * Contract for renaming a workflow step by UUID, returning an int.
 */
package com.zallero.crowdcontrol.workflow.designer.service;

public interface IWorkflowStructureUpdateService {

	public int updateStepName(String stepUuid, String newName);

}
