/*
 * Contract for work done on a process definition once saved.
 */
package com.dorsadex.run;

import com.zallero.requester.model.Campaign;

public interface IDefinitionPostSaveProcessingService {
	
	void performPostSaveProcessing(Campaign savedDefinition);

}
