package com.zallero.requester.service.template;

import com.zallero.requester.model.Template;

public interface ITemplateManagementService {

	/**
	 * Deletes the template if it is not used by any work setting or machine config.
	 * A template with questions is only marked as deleted, and only when none of
	 * its questions is active.
	 *
	 * @param template the template to delete
	 * @return whether successfully deleted or not
	 */
	boolean delete(Template template);

}
