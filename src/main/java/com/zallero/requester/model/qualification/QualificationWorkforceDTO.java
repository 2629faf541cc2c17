package com.zallero.requester.model.qualification;

import java.io.Serializable;

/**
 * One row of the summary of a qualification by workforce.
 */
public class QualificationWorkforceDTO implements Serializable {

	private static final long serialVersionUID = 1L;
}
