/*
 * Collects the outcome of one campaign-map step: accepted question contexts in a set and
 * calculated submission results in a list, plus flags marking the step as next, fired or
 * moderation. Accepting a question of either kind sets nextStep to true, and only setNextStep can
 * clear it.
 */
package com.zallero.objective.model;

import com.zallero.requester.dto.SubmissionResultDTO;
import com.zallero.requester.model.CampaignMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CompositeStep implements Serializable {

    private static final long serialVersionUID = 5001649009824091124L;

    /**
     * CompositeRuleDataItemContext does not override equals, so contexts are compared by identity.
     * The same question wrapped twice is stored twice, and getAcceptedQuestionIDs merges such
     * duplicates by identifier.
     */
    private final Set<CompositeRuleDataItemContext> acceptedQuestions = new HashSet<>();
    private final List<SubmissionResultDTO> calculatedQuestions = new ArrayList<>();

    // --- Meta Data ---
    private CampaignMap activity;

    private boolean nextStep = false;

    private boolean firedStep = false;

    private boolean moderationStep = false;

    public CompositeStep() {
    }

    public CompositeStep(CampaignMap activity) {
	this.activity = activity;
    }

    public CompositeStep(CampaignMap activity, boolean firedStep) {
	this.activity = activity;
	this.firedStep = firedStep;
    }

    public CompositeStep(CampaignMap activity, boolean firedStep, boolean moderationStep) {
	this.activity = activity;
	this.firedStep = firedStep;
	this.moderationStep = moderationStep;
    }

    public CampaignMap getActivity() {
	return activity;
    }

    public void setActivity(CampaignMap activity) {
	this.activity = activity;
    }

    public Set<CompositeRuleDataItemContext> getAcceptedQuestions() {
	return acceptedQuestions;
    }

    public List<SubmissionResultDTO> getCalculatedQuestions() {
	return calculatedQuestions;
    }

    /**
     * Builds a new set on each call, so contexts with the same item ID give one entry.
     */
    public Set<String> getAcceptedQuestionIDs() {
	Set<String> result = new HashSet<>();
	for (CompositeRuleDataItemContext ctx : acceptedQuestions) {
	    result.add(ctx.getIdentifier());
	}
	return result;
    }

    public void acceptQuestion(SubmissionResultDTO question) {
	this.calculatedQuestions.add(question);
	// "|= true" always leaves nextStep true, the same as assigning it.
	nextStep |= true;
    }

    public void acceptQuestion(CompositeRuleDataItemContext ctx) {
	this.acceptedQuestions.add(ctx);
	nextStep |= true;
    }

    public boolean isNextStep() {
	return nextStep;
    }

    public void setNextStep(boolean nextStep) {
	this.nextStep = nextStep;
    }

    public boolean isFiredStep() {
	return firedStep;
    }

    public void setFiredStep(boolean firedStep) {
	this.firedStep = firedStep;
    }

    public boolean isModeration() {
	return moderationStep;
    }

    public void setModerationStep(boolean moderationStep) {
	this.moderationStep = moderationStep;
    }

    @Override
    public String toString() {
	// Includes each accepted context's toString, which lists all of its question items, so the
	// output grows with the number of answers.
	return "CompositeStep [activity=" + activity + ", acceptedQuestions=" + acceptedQuestions + ", calculatedQuestions=" + calculatedQuestions
		+ ", nextStep=" + nextStep + ", firedStep=" + firedStep + ", moderationStep=" + moderationStep + "]";
    }
}
