/*
 * Holds the settings for one data source run, filled in through the nested Builder and then read
 * back through getters only. A caller gets a builder from newBuilder, chains the setters it needs
 * and calls build, which hands the builder to the private constructor; that constructor copies all
 * eleven fields in one pass. The context has no setters, so its field references cannot be
 * replaced after build. Any field never set stays null for object types, including the Boolean
 * qualification flag, or false for the two primitive booleans.
 */
package com.zallero.objective.model;

import com.zallero.account.model.User;
import com.zallero.requester.model.BonusStrategy;
import com.zallero.requester.model.QuestionMixStrategy;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.model.ScheduledUploadRequirement;

import java.util.Date;

public class DataSourceRunContext {
	
    private Long campaignId;
    private RunDescription runDescription;
    private QuestionMixStrategy mixStrategy;
    /**
     * Boxed Boolean, so it has three states: true, false, or null when the builder never set it.
     */
    private Boolean isQualificationRun;
    private boolean sandboxInd;
    private String tags;
    private BonusStrategy bonusStrategy;
    private User user;
    /**
     * Only the Date reference is stored, so the same Date object is shared with whoever passed it
     * in and with every caller of the getter.
     */
    private Date dueDate;
    private ScheduledUploadRequirement scheduledUploadRequirement;
    private boolean isAutomationAlreadyPrepared;
    
    /**
     * Private, so build is the only way to create an instance.
     */
    private DataSourceRunContext(Builder builder) {
        this.campaignId = builder.campaignId;
        this.runDescription = builder.runDescription;
        this.mixStrategy = builder.mixStrategy;
        this.isQualificationRun = builder.isQualificationRun;
        this.sandboxInd = builder.sandboxInd;
        this.tags = builder.tags;
        this.bonusStrategy = builder.bonusStrategy;
        this.user = builder.user;
        this.dueDate = builder.dueDate;
        this.scheduledUploadRequirement = builder.scheduledUploadRequirement;
        this.isAutomationAlreadyPrepared = builder.isAutomationAlreadyPrepared;
    }

    public static Builder newBuilder() {
        return new Builder();
    }
    
	public Long getCampaignId() {
		return campaignId;
	}

	public RunDescription getRunDescription() {
		return runDescription;
	}

	public QuestionMixStrategy getMixStrategy() {
		return mixStrategy;
	}

	/**
	 * Returns null when the flag was never set; unboxing that result into a boolean throws a
	 * NullPointerException.
	 */
	public Boolean getQualificationRun() {
		return isQualificationRun;
	}

	public boolean isSandboxInd() {
		return sandboxInd;
	}

	public String getTags() {
		return tags;
	}

	public BonusStrategy getBonusStrategy() {
		return bonusStrategy;
	}

	public User getUser() {
		return user;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public ScheduledUploadRequirement getScheduledUploadRequirement() {
		return scheduledUploadRequirement;
	}

	public boolean isAutomationAlreadyPrepared() {
		return isAutomationAlreadyPrepared;
	}

    /**
     * Mutable collector whose field list mirrors the outer class one to one; adding a setting
     * means adding it in both places and in the outer constructor.
     */
    public static final class Builder {
        private Long campaignId;
        private RunDescription runDescription;
        private QuestionMixStrategy mixStrategy;
        private Boolean isQualificationRun;
        private boolean sandboxInd;
        private String tags;
        private BonusStrategy bonusStrategy;
        private User user;
        private Date dueDate;
        private ScheduledUploadRequirement scheduledUploadRequirement;
        private boolean isAutomationAlreadyPrepared;

        /**
         * Private, so newBuilder is the only entry point.
         */
        private Builder() {
        }
        
        public Builder campaignId(Long val) {
            campaignId = val;
            return this;
        }
        
        public Builder runDescription(RunDescription val) {
            runDescription = val;
            return this;
        }
        
        public Builder mixStrategy(QuestionMixStrategy val) {
            mixStrategy = val;
            return this;
        }
        
        public Builder isQualificationRun(Boolean val) {
            isQualificationRun = val;
            return this;
        }
        
        public Builder sandboxInd(boolean val) {
            sandboxInd = val;
            return this;
        }
        
        public Builder tags(String val) {
            tags = val;
            return this;
        }
        
        public Builder bonusStrategy(BonusStrategy val) {
            bonusStrategy = val;
            return this;
        }
        
        public Builder user(User val) {
            user = val;
            return this;
        }
        
        public Builder dueDate(Date val) {
            dueDate = val;
            return this;
        }
        
        public Builder scheduledUploadRequirement(ScheduledUploadRequirement val) {
            scheduledUploadRequirement = val;
            return this;
        }
        
        public Builder isAutomationAlreadyPrepared(boolean val) {
            isAutomationAlreadyPrepared = val;
            return this;
        }

        /**
         * Each call creates a new context from the builder's current values, so one builder can
         * produce several contexts, and changing the builder afterwards leaves contexts that were
         * already built unchanged.
         */
        public DataSourceRunContext build() {
            return new DataSourceRunContext(this);
        }
    }
}
