/*
 * JPA entity for one kind of answer field. It holds its AnswerTypeEnum type, code, value type,
 * separator and group, plus flags for whether it offers options, takes several values, shows a
 * default value, and appears in field schemes, human tasks or machine configs. Answer reads its
 * type and type code from here in preference to its own stored code.
 */
package com.zallero.requester.model;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.model.enums.AnswerTypeGroupEnum;
import com.zallero.requester.model.enums.AnswerValueType;
import com.zallero.requester.model.enums.FileSeparatorEnum;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;

/**
 * A kind of answer field.
 */
@Entity
public class AnswerType implements XmlExportImportObject, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Inverse side of AnswerTypeOptions.answerType: the link is written from each option, so
	 * adding an option to this set alone does not link it in the database.
	 */
	@OneToMany(mappedBy = "answerType")
	private Set<AnswerTypeOptions> options = new HashSet<>();

	/**
	 * Enums in this entity are stored by constant name, so renaming a constant leaves existing
	 * rows unreadable as that value, while reordering constants does not.
	 */
	@Enumerated(EnumType.STRING)
	private AnswerValueType valueType;

	/**
	 * Answer.getType returns this value whenever the answer links to this type, so null here gives
	 * a null answer type even when the answer has its own code.
	 */
	@Enumerated(EnumType.STRING)
	private AnswerTypeEnum type;

	/**
	 * Answer.getAnswerTypeCode uses this when it is non-null and otherwise falls back to the
	 * answer's own stored code.
	 */
	private String code;

	private boolean optionsAvailable;

	private boolean multivalue;

	@Enumerated(EnumType.STRING)
	private FileSeparatorEnum valueSeparator;

	@Enumerated(EnumType.STRING)
	private AnswerTypeGroupEnum answerTypeGroup;

	/**
	 * Declared with a LONGTEXT column definition, so long descriptions fit.
	 */
	@Column(columnDefinition = "LONGTEXT")
	private String description;

	private boolean showDefaultValue;

	private boolean showForFieldScheme;

	private boolean showForHumanTask;

	private boolean showForMachineConfig;

	private String title;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Set<AnswerTypeOptions> getOptions() {
		return options;
	}

	public void setOptions(Set<AnswerTypeOptions> options) {
		this.options = options;
	}

	public AnswerValueType getValueType() {
		return valueType;
	}

	public void setValueType(AnswerValueType valueType) {
		this.valueType = valueType;
	}

	public AnswerTypeEnum getType() {
		return type;
	}

	public void setType(AnswerTypeEnum type) {
		this.type = type;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isOptionsAvailable() {
		return optionsAvailable;
	}

	public void setOptionsAvailable(boolean optionsAvailable) {
		this.optionsAvailable = optionsAvailable;
	}

	public boolean isMultivalue() {
		return multivalue;
	}

	public void setMultivalue(boolean multivalue) {
		this.multivalue = multivalue;
	}

	public FileSeparatorEnum getValueSeparator() {
		return valueSeparator;
	}

	public void setValueSeparator(FileSeparatorEnum valueSeparator) {
		this.valueSeparator = valueSeparator;
	}

	public AnswerTypeGroupEnum getAnswerTypeGroup() {
		return answerTypeGroup;
	}

	public void setAnswerTypeGroup(AnswerTypeGroupEnum answerTypeGroup) {
		this.answerTypeGroup = answerTypeGroup;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isShowDefaultValue() {
		return showDefaultValue;
	}

	public void setShowDefaultValue(boolean showDefaultValue) {
		this.showDefaultValue = showDefaultValue;
	}

	public boolean isShowForFieldScheme() {
		return showForFieldScheme;
	}

	public void setShowForFieldScheme(boolean showForFieldScheme) {
		this.showForFieldScheme = showForFieldScheme;
	}

	public boolean isShowForHumanTask() {
		return showForHumanTask;
	}

	public void setShowForHumanTask(boolean showForHumanTask) {
		this.showForHumanTask = showForHumanTask;
	}

	public boolean isShowForMachineConfig() {
		return showForMachineConfig;
	}

	public void setShowForMachineConfig(boolean showForMachineConfig) {
		this.showForMachineConfig = showForMachineConfig;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
