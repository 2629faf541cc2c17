/*
 * Contract for a plugin that reports whether it is active and adds entries to a template model.
 */
package com.zallero.appliance.taskrender;

import java.util.Map;

public interface ITaskRenderPlugin {

	public boolean isActive();

	public void addTemplateData(Map<String, Object> templateData);

}
