/*
 * JPA entity holding a rule's code in content, along with its type, workflow mode, parameter
 * string, UI type label, a lazy link to the template it came from, and creation and modification
 * times. convertToApproveAllRule turns an existing instance into an approve-all rule by
 * overwriting name, type and content. setEmptyContent blanks the code. clone copies every field
 * except id into a new unsaved rule, so the copy is stored as a new row.
 */
package com.zallero.requester.model;

import com.zallero.objective.util.RuleContextFlagUtils;
import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.model.enums.RuleTypeEnum;
import com.zallero.requester.model.enums.WorkflowRuleMode;
import java.io.Serializable;
import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A rule that checks assignments and decides outcomes.
 */
@Entity
public class BusinessRule implements XmlExportImportObject, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String name;

	@Enumerated(EnumType.STRING)
	private RuleTypeEnum ruleType;

	private String uuid;

	/**
	 * The column type is given literally as LONGTEXT so rule code can outgrow an ordinary string
	 * column.
	 */
	@Column(columnDefinition = "LONGTEXT")
	private String content;

	/**
	 * Lazy link to the template the rule is built from; several rules can share one template.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private BusinessRuleTemplate template;

	@Enumerated(EnumType.STRING)
	private WorkflowRuleMode workflowRuleMode;

	/**
	 * The parameter values are held as one string column; this class does not parse them.
	 */
	private String paramValues;

	private String ruleTypeUI;

	@Temporal(TemporalType.TIMESTAMP)
	private Date createdDate;

	@Temporal(TemporalType.TIMESTAMP)
	private Date modificationDate;

	/**
	 * Makes this rule the one that approves every assignment without running rule code.
	 */
	public void convertToApproveAllRule() {
		// Only name, ruleType and content change; uuid, template, workflowRuleMode and paramValues
		// keep their old values. The content becomes a single comment line holding the flag
		// constant, that is "// " + flag + "\n", so no other rule code remains.
		this.name = "Approve all";
		this.ruleType = RuleTypeEnum.WORKFLOW_RULE;
		this.content = "// " + RuleContextFlagUtils.APPROVE_ALL_RULE + "\n";
	}

	public void setEmptyContent() {
		// Sets an empty string, not null, so readers of content get "" back.
		this.content = "";
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public RuleTypeEnum getRuleType() {
		return ruleType;
	}

	public void setRuleType(RuleTypeEnum ruleType) {
		this.ruleType = ruleType;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public BusinessRuleTemplate getTemplate() {
		return template;
	}

	public void setTemplate(BusinessRuleTemplate template) {
		this.template = template;
	}

	public WorkflowRuleMode getWorkflowRuleMode() {
		return workflowRuleMode;
	}

	public void setWorkflowRuleMode(WorkflowRuleMode workflowRuleMode) {
		this.workflowRuleMode = workflowRuleMode;
	}

	public String getParamValues() {
		return paramValues;
	}

	public void setParamValues(String paramValues) {
		this.paramValues = paramValues;
	}

	public String getRuleTypeUI() {
		return ruleTypeUI;
	}

	public void setRuleTypeUI(String ruleTypeUI) {
		this.ruleTypeUI = ruleTypeUI;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public Date getModificationDate() {
		return modificationDate;
	}

	public void setModificationDate(Date modificationDate) {
		this.modificationDate = modificationDate;
	}

	@Override
	public BusinessRule clone() {
		// The uuid is copied as is, so the copy and the source carry the same uuid. template is
		// shared, and both Date fields point to the same Date objects, so changing one in place
		// shows in both.
		BusinessRule copy = new BusinessRule();
		copy.name = name;
		copy.ruleType = ruleType;
		copy.uuid = uuid;
		copy.content = content;
		copy.template = template;
		copy.workflowRuleMode = workflowRuleMode;
		copy.paramValues = paramValues;
		copy.ruleTypeUI = ruleTypeUI;
		copy.createdDate = createdDate;
		copy.modificationDate = modificationDate;
		return copy;
	}
}
