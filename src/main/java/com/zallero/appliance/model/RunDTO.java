/*
 * Holds a run's settings as serializable data: ids and UUIDs, question and template references,
 * gold mappings, crowd and workforce, status, price, due date and bonus strategy. The campaign and
 * work-setting hit counts are read lazily through transient Supplier fields. The int setters wrap
 * a fixed value in a lambda, while the supplier setters accept any computation that runs on each
 * getter call. Transient fields are skipped by Java serialization, so in a deserialized copy those
 * suppliers are null and the count getters throw until a setter runs again. getLicense is derived
 * from the crowd, and two lists start empty and grow through their add methods.
 */
package com.zallero.appliance.model;

import com.zallero.account.model.License;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.mes.Workforce;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class RunDTO implements Serializable {

    private static final long serialVersionUID = -8475177125518883646L;

    private Long runId;

    private String runUUID;

    private Integer runStep;

    /**
     * Stored as a plain int, unlike the campaign and work-setting counts, which come from
     * suppliers.
     */
    private int runHitCount;

    /**
     * Stays null until setCampaignHitCount or setCampaignHitCountSupplier runs.
     */
    private transient Supplier<Integer> campaignHitCountSupplier;

    /**
     * Read by getWorkSettingHitCount and set by both work-setting hit-count setters.
     */
    private transient Supplier<Integer> useCaseHitCountSupplier;

    private Question question;

    private String questionUUID;

    private String templateUUID;

    private String availabilityTemplateUUID;

    private boolean questionAvailable;

    /**
     * A wrapper, so null stands for a value that was never set.
     */
    private Boolean sandboxInd;

    private String prevHitProcessingData;

    private int assigmnetCount = 0;

    private Long parentRunId;

    private Long hitId;

    private String hitUUID;

    /**
     * Starts empty. setParentRunIds replaces the list, and addParentRunId then throws if the new
     * list is null or does not support add.
     */
    private List<Long> parentRunIds = new ArrayList<Long>();

    private Long campaignId;

    private Map<String, String> mapping;

    private Map<String, String> runGoldMapping;

    private String runType;

    private Crowd crowd;

    private boolean isQualification;

    private boolean isQualificationTraining;

    private boolean useGoldBacket;

    private RunStatusEnum status;

    private Map<String, String> goldMapping;

    private Long workSettingId;

    private Double hitTypePrice;

    private Date dueDate;

    private Workforce workforce;

    private boolean taskNotFound;

    private String onlineLearningEGID;

    /**
     * Starts empty. The setter can replace it, so the same rules as parentRunIds apply to
     * addQuestionDataItemsToSecure.
     */
    private List<String> questionDataItemsToSecure = new ArrayList<>();

    private Boolean showSuggestedTags;

    private BonusStrategyDTO bonusStrategy;

    private String subject;

    public int getAssigmnetCount() {
        return assigmnetCount;
    }

    public void setAssigmnetCount(int assigmnetCount) {
        this.assigmnetCount = assigmnetCount;
    }

    public String getPrevHitProcessingData() {
        return prevHitProcessingData;
    }

    public void setPrevHitProcessingData(String prevHitProcessingData) {
        this.prevHitProcessingData = prevHitProcessingData;
    }

    public String getQuestionUUID() {
        return questionUUID;
    }

    public void setQuestionUUID(String questionUUID) {
        this.questionUUID = questionUUID;
    }

    public Boolean getSandboxInd() {
        return sandboxInd;
    }

    public void setSandboxInd(Boolean sandboxInd) {
        this.sandboxInd = sandboxInd;
    }

    public String getTemplateUUID() {
        return templateUUID;
    }

    public void setTemplateUUID(String templateUUID) {
        this.templateUUID = templateUUID;
    }

    public String getAvailabilityTemplateUUID() {
        return availabilityTemplateUUID;
    }

    public void setAvailabilityTemplateUUID(String availabilityTemplateUUID) {
        this.availabilityTemplateUUID = availabilityTemplateUUID;
    }

    public BonusStrategyDTO getBonusStrategy() {
        return bonusStrategy;
    }

    public void setBonusStrategy(BonusStrategyDTO bonusStrategy) {
        this.bonusStrategy = bonusStrategy;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public boolean isQuestionAvailable() {
        return questionAvailable;
    }

    public void setQuestionAvailable(boolean questionAvailable) {
        this.questionAvailable = questionAvailable;
    }

    public Question getQuestion() {
        return question;
    }

    public void setQuestion(Question question) {
        this.question = question;
    }

    public Long getParentRunId() {
        return parentRunId;
    }

    public void setParentRunId(Long parentRunId) {
        this.parentRunId = parentRunId;
    }

    public Long getHitId() {
        return hitId;
    }

    public void setHitId(Long hitId) {
        this.hitId = hitId;
    }

    public String getHitUUID() {
        return hitUUID;
    }

    public void setHitUUID(String hitUUID) {
        this.hitUUID = hitUUID;
    }

    public List<Long> getParentRunIds() {
        return parentRunIds;
    }

    public void setParentRunIds(List<Long> parentRunIds) {
        this.parentRunIds = parentRunIds;
    }

    public void addParentRunId(Long parentRunId) {
        this.parentRunIds.add(parentRunId);
    }

    public Long getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(Long campaignId) {
        this.campaignId = campaignId;
    }

    public Map<String, String> getMapping() {
        return mapping;
    }

    public void setMapping(Map<String, String> mapping) {
        this.mapping = mapping;
    }

    public Map<String, String> getGoldMapping() {
        return goldMapping;
    }

    public void setGoldMapping(Map<String, String> goldMapping) {
        this.goldMapping = goldMapping;
    }

    public Map<String, String> getRunGoldMapping() {
        return runGoldMapping;
    }

    public void setRunGoldMapping(Map<String, String> runGoldMapping) {
        this.runGoldMapping = runGoldMapping;
    }

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }

    public String getRunType() {
        return runType;
    }

    public void setRunType(String runType) {
        this.runType = runType;
    }

    /**
     * Returns null when no crowd is set; otherwise returns whatever the crowd holds.
     */
    public License getLicense() {
        if (crowd == null) {
            return null;
        }
        return crowd.getLicense();
    }

    public Crowd getCrowd() {
        return crowd;
    }

    public void setCrowd(Crowd crowd) {
        this.crowd = crowd;
    }

    public String getRunUUID() {
        return runUUID;
    }

    public void setRunUUID(String runUUID) {
        this.runUUID = runUUID;
    }

    @Deprecated
    public int getRunHitCount() {
        return runHitCount;
    }

    public void setRunHitCount(int runHitCount) {
        this.runHitCount = runHitCount;
    }

    @Deprecated
    public int getCampaignHitCount() {
        // Calls the supplier on each read and unboxes its Integer. Throws NullPointerException if
        // no supplier was set or if it returns null.
        return campaignHitCountSupplier.get();
    }

    public void setCampaignHitCount(int campaignHitCount) {
        // Captures the value in a lambda and replaces any supplier set earlier. For example, after
        // setCampaignHitCount(12), getCampaignHitCount returns 12 until another setter runs.
        this.campaignHitCountSupplier = () -> campaignHitCount;
    }

    /**
     * The supplier is not cached: it is called on every getCampaignHitCount, so successive reads
     * can differ.
     */
    public void setCampaignHitCountSupplier(Supplier<Integer> campaignHitCountSupplier) {
        this.campaignHitCountSupplier = campaignHitCountSupplier;
    }

    @Deprecated
    public int getWorkSettingHitCount() {
        // Same behaviour as getCampaignHitCount, but uses the work-setting supplier.
        return useCaseHitCountSupplier.get();
    }

    /**
     * Replaces any supplier set earlier with a fixed value.
     */
    public void setWorkSettingHitCount(int workSettingHitCount) {
        this.useCaseHitCountSupplier = () -> workSettingHitCount;
    }

    /**
     * Called on every getWorkSettingHitCount, with no caching.
     */
    public void setWorkSettingHitCountSupplier(Supplier<Integer> useCaseHitCountSupplier) {
        this.useCaseHitCountSupplier = useCaseHitCountSupplier;
    }

    public Integer getRunStep() {
        return runStep;
    }

    public void setRunStep(Integer runStep) {
        this.runStep = runStep;
    }

    public boolean isQualification() {
        return isQualification;
    }

    public void setQualification(boolean qualification) {
        isQualification = qualification;
    }

    public boolean isQualificationTraining() {
        return isQualificationTraining;
    }

    public void setQualificationTraining(boolean isQualificationTraining) {
        this.isQualificationTraining = isQualificationTraining;
    }

    public boolean isUseGoldBacket() {
        return useGoldBacket;
    }

    public void setUseGoldBacket(boolean useGoldBacket) {
        this.useGoldBacket = useGoldBacket;
    }

    public RunStatusEnum getStatus() {
        return status;
    }

    public void setStatus(RunStatusEnum status) {
        this.status = status;
    }

    public Long getWorkSettingId() {
        return workSettingId;
    }

    public void setWorkSettingId(Long workSettingId) {
        this.workSettingId = workSettingId;
    }

    public Double getHitTypePrice() {
        return hitTypePrice;
    }

    public void setHitTypePrice(Double hitTypePrice) {
        this.hitTypePrice = hitTypePrice;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Workforce getWorkforce() {
        return workforce;
    }

    public void setWorkforce(Workforce workforce) {
        this.workforce = workforce;
    }

    public boolean isTaskNotFound() {
        return taskNotFound;
    }

    public void setTaskNotFound(boolean taskNotFound) {
        this.taskNotFound = taskNotFound;
    }

    public String getOnlineLearningEGID() {
        return onlineLearningEGID;
    }

    public void setOnlineLearningEGID(String onlineLearningEGID) {
        this.onlineLearningEGID = onlineLearningEGID;
    }

    public List<String> getQuestionDataItemsToSecure() {
        return questionDataItemsToSecure;
    }

    public void setQuestionDataItemsToSecure(List<String> questionDataItemsToSecure) {
        this.questionDataItemsToSecure = questionDataItemsToSecure;
    }

    public void addQuestionDataItemsToSecure(String answerCode) {
        this.questionDataItemsToSecure.add(answerCode);
    }

    public void setShowSuggestedTags(Boolean showSuggestedTags) {
        this.showSuggestedTags = showSuggestedTags;
    }

    public Boolean getShowSuggestedTags() {
        return this.showSuggestedTags;
    }

    @Override
    public String toString() {
        // Includes only the UUIDs, question availability and status; numeric ids, the question
        // object and the crowd are left out.
        return "RunDTO [runUUID=" + runUUID + ", questionUUID=" + questionUUID + ", templateUUID=" + templateUUID
                + ", availabilityTemplateUUID=" + availabilityTemplateUUID + ", questionAvailable=" + questionAvailable
                + ", status=" + status + "]";
    }

}
