/*
 * Carries the values needed to send a templated mail for an event: recipient addresses, a template
 * name and subject, an account id, and template parameter values and parameter names in separate
 * arrays.
 */
package com.zallero.requester.model;

/**
 * Parameters of a mail sent for an event.
 */
public class MailEventParams {

	/**
	 * Several recipients can be given. The arrays in this class are stored and returned as they
	 * are, without copying, so later changes by a caller show through.
	 */
	private String[] toEmail;

	private String[] templateParams;

	private String[] templateParamsNames;

	private String template;

	private String subject;

	private String accountId;

	public String[] getToEmail() {
		return toEmail;
	}

	public void setToEmail(String[] toEmail) {
		this.toEmail = toEmail;
	}

	public String[] getTemplateParams() {
		return templateParams;
	}

	public void setTemplateParams(String[] templateParams) {
		this.templateParams = templateParams;
	}

	public String[] getTemplateParamsNames() {
		return templateParamsNames;
	}

	public void setTemplateParamsNames(String[] templateParamsNames) {
		this.templateParamsNames = templateParamsNames;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
}
