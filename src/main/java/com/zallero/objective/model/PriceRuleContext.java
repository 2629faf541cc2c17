/*
 * Carries the state of a pricing rule run inside the rule engine: the run being priced, the new
 * reward overall and per crowd key, free-form properties, and the names of the rules that fired.
 * Rules fill these in and call updateWorkingMemory, which sets the initialized flag and then tells
 * the working memory that this fact has changed. logData then writes everything out at debug
 * level.
 */
package com.zallero.objective.model;

import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Run;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.drools.runtime.rule.FactHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PriceRuleContext extends RuleContextSupport {

    private static final Logger logger = LoggerFactory.getLogger(PriceRuleContext.class);

	private static final long serialVersionUID = -8835161733936053998L;

	private Run run;
	private Double newReward;
	/**
	 * The map is only ever reached through its getter, and callers fill the returned map directly.
	 */
	private Map<Long, Double> newRewardPerCrowd = new HashMap<Long, Double>();
	private final Map<String, Object> properties = new HashMap<String, Object>();
	private boolean initialized;
    private final List<String> executedRules = new ArrayList<String>();

    public PriceRuleContext(BusinessRule rule) {
        super(rule);
    }

    public void updateWorkingMemory() {
        initialized = true;
        // The handle is found only if this context was inserted into the working memory; the flag
        // is set before the update so that rules reacting to the update already see it.
        FactHandle handle = workingMemory.getFactHandle(this);
        workingMemory.update(handle, this);
    }

    public void logExecutedRule(String rule) {
        executedRules.add(rule);
    }

    public void logData() {
        getLog().debug("Executed rules: {}", executedRules);
        // logData and toString both dereference run, so setRun must be called before either.
        getLog().debug("Run id = {}", run.getId());
        getLog().debug("Rule id = {}, name = {}", rule.getId(), rule.getName());
        getLog().debug("Context properties: {}", properties);
        getLog().debug("New reward: {}\n", newReward);
    }

    public static Logger getLog() {
        return logger;
    }

    public Run getRun() {
		return run;
	}

	public void setRun(Run run) {
		this.run = run;
	}

	public Double getNewReward() {
		return newReward;
	}

	public void setNewReward(Double newReward) {
		this.newReward = newReward;
	}

    public Map<Long, Double> getNewRewardPerCrowd() {
        return newRewardPerCrowd;
    }

    public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

    @Override
    public String toString() {
        return "PriceRuleContext [run=" + run.getUuid() + ", newReward=" + newReward + ", properties=" + properties + "]";
    }

}
