package com.dorsadex.service.schedule;

/**
 * The subject and body of the email telling that a scheduled upload failed.
 */
public class ScheduleFailureEmail {

	private final String subject;

	private final String body;

	/**
	 * Immutable once built; a null subject or body is kept as given.
	 */
	public ScheduleFailureEmail(String subject, String body) {
		this.subject = subject;
		this.body = body;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}
}
