/*
 * Carries the inputs for launching an automation run: the run, the main file id, the username, a
 * separator and the automation campaign. Callers get a Builder from newBuilder, set any subset of
 * values through its chainable setters and call build, which copies them into final fields. Any
 * value never set stays null.
 */
package com.zallero.requester.service.automation.model;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.Run;

public class LaunchContext {
	// automation context
	private final Run run;
	private final Long mainFileId;
	private final String username;
	private final String separator;
	private final Campaign automationCampaign;

	private LaunchContext(final Builder builder) {
		run = builder.run;
		mainFileId = builder.mainFileId;
		username = builder.username;
		separator = builder.separator;
		automationCampaign = builder.automationCampaign;
	}
	
	public static Builder newBuilder() {
		return new Builder();
	}

	public Run getRun() {
		return run;
	}

	public Long getMainFileId() {
		return mainFileId;
	}

	public String getUsername() {
		return username;
	}

	public String getSeparator() {
		return separator;
	}

	public Campaign getAutomationCampaign() {
		return automationCampaign;
	}

	/**
	 * Only the main file id decides validity, so a context with a null run, username, separator or
	 * campaign still counts as valid.
	 */
	public boolean isValid(){
		return mainFileId != null;
	}

	public static final class Builder {
		private Run run;
		private Long mainFileId;
		private String username;
		private String separator;
		private Campaign automationCampaign;

		private Builder() {
		}

		public Builder run(Run val) {
			run = val;
			return this;
		}


		public Builder mainFileId(Long val) {
			mainFileId = val;
			return this;
		}

		public Builder username(String val) {
			username = val;
			return this;
		}


		public Builder separator(String val) {
			separator = val;
			return this;
		}

		public Builder automationCampaign(Campaign val) {
			automationCampaign = val;
			return this;
		}

		/**
		 * Copies the builder's current values, so later setter calls on the same builder do not
		 * change a context that was already built.
		 */
		public LaunchContext build() {
			return new LaunchContext(this);
		}
	}
}
