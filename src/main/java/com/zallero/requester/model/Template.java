/*
 * JPA entity for a named template whose content is stored as a large text column. It also carries
 * a type, origination, status, creation kind, embedded chain version, uuid, code and creation
 * date. isBlank and isMacro answer the two checks the content and type allow. clone produces an
 * unsaved copy for reuse, and the link to questions is owned by Question.
 */
package com.zallero.requester.model;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.model.enums.CreationType;
import com.zallero.requester.model.enums.EntityStatus;
import com.zallero.requester.model.enums.Origination;
import com.zallero.requester.model.enums.TemplateTypeEnum;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A page or message template.
 */
@Entity
public class Template extends Chain implements XmlExportImportObject, Cloneable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Enumerated(EnumType.STRING)
	private Origination origination;

	@Enumerated(EnumType.STRING)
	private EntityStatus status;

	@Enumerated(EnumType.STRING)
	private CreationType creationType;

	private String name;

	@Enumerated(EnumType.STRING)
	private TemplateTypeEnum type;

	/**
	 * Mapped as a large object, so content is not limited to a normal string column length.
	 */
	@Lob
	private String content;

	/**
	 * Embedded: its fields sit in the template's own table row.
	 */
	@Embedded
	private ChainVersion version;

	/**
	 * Owned by Question.templates through mappedBy, so changing only this set does not store or
	 * remove a link; the question's set must change.
	 */
	@ManyToMany(mappedBy = "templates")
	private Set<Question> questions = new HashSet<>();

	private String uuid;

	@Temporal(TemporalType.TIMESTAMP)
	private Date creationDate;

	private String code;

	/**
	 * True for null, empty, or whitespace-only content such as " \n"; any other character makes it
	 * false.
	 */
	public boolean isBlank() {
		return content == null || content.trim().isEmpty();
	}

	/**
	 * Identity comparison of enum constants; a null type gives false.
	 */
	public boolean isMacro() {
		return type == TemplateTypeEnum.MACRO;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Origination getOrigination() {
		return origination;
	}

	public void setOrigination(Origination origination) {
		this.origination = origination;
	}

	public EntityStatus getStatus() {
		return status;
	}

	public void setStatus(EntityStatus status) {
		this.status = status;
	}

	public CreationType getCreationType() {
		return creationType;
	}

	public void setCreationType(CreationType creationType) {
		this.creationType = creationType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public TemplateTypeEnum getType() {
		return type;
	}

	public void setType(TemplateTypeEnum type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public ChainVersion getVersion() {
		return version;
	}

	public void setVersion(ChainVersion version) {
		this.version = version;
	}

	/**
	 * Marked transient for JAXB, so the questions are left out of XML output.
	 */
	@XmlTransient
	public Set<Question> getQuestions() {
		return questions;
	}

	public void setQuestions(Set<Question> questions) {
		this.questions = questions;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	@Override
	public Template clone() {
		// Only this class's fields are set, leaving the id null, so the copy is unsaved. Fields
		// inherited from Chain are not copied here.
		Template copy = new Template();
		copy.origination = origination;
		copy.status = status;
		copy.creationType = creationType;
		copy.name = name;
		copy.type = type;
		copy.content = content;
		// The version is copied through its own copy method rather than shared, and a null version
		// stays null.
		copy.version = version == null ? null : version.copy();
		// A new set holding the same Question instances. Because Question owns the link, the copy
		// is not linked to them in the database until the questions are updated.
		copy.questions = questions == null ? null : new HashSet<>(questions);
		// The uuid and code are carried over unchanged, so the copy shares them with the source
		// until the caller sets new ones.
		copy.uuid = uuid;
		copy.creationDate = creationDate;
		copy.code = code;
		return copy;
	}
}
