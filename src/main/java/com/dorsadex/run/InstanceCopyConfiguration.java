/*
 * Serializable options for copying a run. They name the instance and say whether data and process
 * are copied. They also say whether to create an independent definition, named by
 * independentDefinitionName, deep-copied with deepCopySuffix appended to step names.
 */
package com.dorsadex.run;

import java.io.Serializable;

public class InstanceCopyConfiguration implements Serializable {

	private String instanceUuid;
	private boolean dataCopy;
	private boolean independentDefinition;
	/**
	 * Title given to the new definition; it is read only when independentDefinition is true.
	 */
	private String independentDefinitionName;
	private boolean deepCopy;
	/**
	 * Appended to each step campaign name during a deep process copy; for example, "_2" turns
	 * "Label" into "Label_2".
	 */
	private String deepCopySuffix;
	private boolean processCopy;

	public String getInstanceUuid() {
		return instanceUuid;
	}

	public void setInstanceUuid(String instanceUuid) {
		this.instanceUuid = instanceUuid;
	}

	public boolean isDataCopy() {
		return dataCopy;
	}

	public void setDataCopy(boolean dataCopy) {
		this.dataCopy = dataCopy;
	}

	public boolean isIndependentDefinition() {
		return independentDefinition;
	}

	public void setIndependentDefinition(boolean independentDefinition) {
		this.independentDefinition = independentDefinition;
	}

	public String getIndependentDefinitionName() {
		return independentDefinitionName;
	}

	public void setIndependentDefinitionName(String independentDefinitionName) {
		this.independentDefinitionName = independentDefinitionName;
	}

	public boolean isDeepCopy() {
		return deepCopy;
	}

	public void setDeepCopy(boolean deepCopy) {
		this.deepCopy = deepCopy;
	}

	public String getDeepCopySuffix() {
		return deepCopySuffix;
	}

	public void setDeepCopySuffix(String deepCopySuffix) {
		this.deepCopySuffix = deepCopySuffix;
	}

	public boolean isProcessCopy() {
		return processCopy;
	}

	public void setProcessCopy(boolean processCopy) {
		this.processCopy = processCopy;
	}

	/**
	 * The name and suffix appear only when their flag is set; for example, deepCopy false drops
	 * the deepCopySuffix part entirely.
	 */
	@Override
	public String toString() {
		return "CopyInstanceConfiguration [instanceUuid=" + instanceUuid
				+ ", dataCopy=" + dataCopy + ", independentDefinition="
				+ independentDefinition
				+ (independentDefinition ? ", independentDefinitionName="
						+ independentDefinitionName : "") + ", deepCopy="
				+ deepCopy + (deepCopy ? ", deepCopySuffix=" + deepCopySuffix : "")
				+ ", processCopy=" + processCopy + "]";
	}

}
