/*
 * Persistent, exportable set of answer fields with a uuid, an origination, a status and a name and
 * description. The answers cascade from the schema. clone makes an unsaved copy that shares the
 * answer objects but has its own list.
 */
package com.zallero.requester.model;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.model.enums.EntityStatus;
import com.zallero.requester.model.enums.Origination;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;

/**
 * A set of answer fields describing data.
 */
@Entity
public class FieldSchema implements XmlExportImportObject, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String uuid;

	@Enumerated(EnumType.STRING)
	private Origination origination;

	/**
	 * A new schema starts ACTIVE; loading a row replaces this with the stored value.
	 */
	@Enumerated(EnumType.STRING)
	private EntityStatus status = EntityStatus.ACTIVE;

	/**
	 * There is no mappedBy and no join column, so by JPA default the link is kept in a join table.
	 * ALL cascades every operation, including remove, to the answers.
	 */
	@OneToMany(cascade = CascadeType.ALL)
	private List<Answer> answers = new ArrayList<>();

	private String name;

	@Column(columnDefinition = "LONGTEXT")
	private String description;

	public FieldSchema() {
	}

	public FieldSchema(String uuid) {
		this.uuid = uuid;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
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

	public List<Answer> getAnswers() {
		return answers;
	}

	/**
	 * Stores the given list reference, so later changes to it by the caller are seen by the
	 * schema.
	 */
	public void setAnswers(List<Answer> answers) {
		this.answers = answers;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Builds the copy field by field rather than through super.clone, so no
	 * CloneNotSupportedException can arise. The id is not copied, so the copy persists as a new
	 * row.
	 */
	@Override
	public FieldSchema clone() {
		FieldSchema copy = new FieldSchema(uuid);
		copy.origination = origination;
		copy.status = status;
		// Copies the list but not its elements: for answers [a, b] the copy gets a new list [a, b]
		// holding the same a and b, so removing b from the copy's list leaves the original with
		// two entries, while editing a shows in both.
		copy.answers = answers == null ? null : new ArrayList<>(answers);
		copy.name = name;
		copy.description = description;
		return copy;
	}
}
