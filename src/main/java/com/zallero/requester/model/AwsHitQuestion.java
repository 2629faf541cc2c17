/*
 * Keeps one data item of a hit and the answers gathered for each of its fields. The answers are
 * persisted only as the JSON text in jsonAnswers. getQuestionItems parses that text once into a
 * transient list, which the add, sort and status methods work on. updateJsonAnswersFromItems must
 * run after those changes for them to be saved, and it also rebuilds allFieldNames and
 * notToCheckFieldNames. setJsonAnswers drops the cached list, so the next read parses the new
 * text.
 */
package com.zallero.requester.model;

import com.google.gson.reflect.TypeToken;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.zallero.requester.model.enums.AwsHitQuestionStatus;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A data item of a hit with the answers gathered for it, kept as JSON.
 */
@Entity
public class AwsHitQuestion implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Rebuilt by updateJsonAnswersFromItems with the names of items not marked to check.
	 */
	@ElementCollection
	private List<String> notToCheckFieldNames = new ArrayList<>();

	@ElementCollection
	private List<String> allFieldNames = new ArrayList<>();

	/**
	 * Read-only copy of the hit_id column: insertable and updatable false leave writing it to
	 * other mappings.
	 */
	@Column(name = "hit_id", insertable = false, updatable = false)
	private Long hitId;

	private Long runId;

	private boolean gold;

	private Long itemId;

	private boolean rejected;

	@ManyToOne(fetch = FetchType.LAZY)
	private AwsHit hit;

	@Enumerated(EnumType.STRING)
	private AwsHitQuestionStatus status;

	/**
	 * The stored form of the answers and the only persisted copy of questionItems.
	 */
	@Lob
	private String jsonAnswers;

	/**
	 * Cache of the parsed jsonAnswers; null means not parsed yet.
	 */
	@Transient
	private List<AwsHitQuestionItem> questionItems;

	private int assignmentCount;

	/**
	 * The TypeToken keeps the element type that erasure would drop, so Gson builds
	 * AwsHitQuestionItem objects rather than maps.
	 */
	private static final Type ITEMS_TYPE = new TypeToken<List<AwsHitQuestionItem>>() {
	}.getType();

	/**
	 * The answers of the question, read from its JSON answers on first use.
	 */
	public List<AwsHitQuestionItem> getQuestionItems() {
		// Parses only when nothing is cached; the list returned is the live cache, so a caller's
		// changes show up in later reads.
		if (questionItems == null) {
			List<AwsHitQuestionItem> items = jsonAnswers == null || jsonAnswers.trim().isEmpty() ? null
					: GsonUtils.GSON.<List<AwsHitQuestionItem>>fromJson(jsonAnswers, ITEMS_TYPE);
			// Blank JSON, and JSON that Gson reads as null, both become an empty list: "  " gives
			// [].
			questionItems = items == null ? new ArrayList<AwsHitQuestionItem>() : items;
		}
		return questionItems;
	}

	/**
	 * Replaces the cache without touching jsonAnswers; passing null makes the next read parse the
	 * JSON again.
	 */
	public void setQuestionItems(List<AwsHitQuestionItem> questionItems) {
		this.questionItems = questionItems;
	}

	/**
	 * Adds the answer of one more field.
	 */
	public void setQuestionItem(AwsHitQuestionItem questionItem) {
		// Appends even when the field already has an item; getQuestionItem then finds the first
		// one.
		getQuestionItems().add(questionItem);
	}

	public AwsHitQuestionItem getQuestionItem(String fieldName) {
		for (AwsHitQuestionItem item : getQuestionItems()) {
			// Matches the field name, which may be derived from the form input name, or the form
			// input name itself; a null name never matches.
			if (fieldName != null && (fieldName.equals(item.getFieldName()) || fieldName.equals(item.getFormInputName()))) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Adds a value to the answer of the field, creating the answer when the field has none yet.
	 */
	public void addAnswerItem(String fieldName, String value, boolean status, int confidence) {
		AwsHitQuestionItem item = getQuestionItem(fieldName);
		if (item == null) {
			// A new item gets the field name as both field and form input name, so later lookups
			// by that name find it.
			item = new AwsHitQuestionItem();
			item.setFieldName(fieldName);
			item.setFormInputName(fieldName);
			getQuestionItems().add(item);
		}
		item.addAnswerItem(value, status, confidence);
	}

	/**
	 * Writes the answers back to their JSON form and refreshes the field name lists.
	 */
	public void updateJsonAnswersFromItems() {
		this.jsonAnswers = GsonUtils.GSON.toJson(getQuestionItems(), ITEMS_TYPE);
		// Both name lists are cleared and refilled, so they match the items as of this call; a
		// field name held by two items is listed twice.
		allFieldNames.clear();
		notToCheckFieldNames.clear();
		for (AwsHitQuestionItem item : getQuestionItems()) {
			allFieldNames.add(item.getFieldName());
			if (!item.isToCheckAnswer()) {
				notToCheckFieldNames.add(item.getFieldName());
			}
		}
	}

	/**
	 * Approved when every answer to check has an approved value, else still under review.
	 */
	public void updateStatus() {
		// Starts true, so a question with no items, or none to check, ends APPROVED; items A and B
		// both to check, with only A holding an approved value, give REVIEWING.
		boolean approved = true;
		for (AwsHitQuestionItem item : getQuestionItems()) {
			if (item.isToCheckAnswer() && !item.hasApprovedAnswers()) {
				approved = false;
			}
		}
		this.status = approved ? AwsHitQuestionStatus.APPROVED : AwsHitQuestionStatus.REVIEWING;
	}

	/**
	 * Sorts only the cached items; the new order reaches jsonAnswers after
	 * updateJsonAnswersFromItems.
	 */
	public void sortResults() {
		for (AwsHitQuestionItem item : getQuestionItems()) {
			item.sortAnswers();
		}
	}

	/**
	 * The approved values of each field to check, by field name.
	 */
	public Map<String, List<String>> getApprovedAndGoldAnswersMap() {
		// Every item gets an entry, an empty list when none of its values has status TRUE, and a
		// null status counts as not approved; a repeated field name keeps the later item's values.
		Map<String, List<String>> result = new LinkedHashMap<>();
		for (AwsHitQuestionItem item : getQuestionItems()) {
			List<String> values = new ArrayList<>();
			for (AwsHitQuestionAnswerItem answer : item.getAnswerItems()) {
				if (Boolean.TRUE.equals(answer.getStatus())) {
					values.add(answer.getFormInputValue());
				}
			}
			result.put(item.getFieldName(), values);
		}
		return result;
	}

	/**
	 * The uuid of the hit the question belongs to.
	 */
	public String getHitId() {
		// Returns the uuid of the linked hit rather than the hitId column, and null when no hit is
		// linked.
		return hit == null ? null : hit.getUuid();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public List<String> getNotToCheckFieldNames() {
		return notToCheckFieldNames;
	}

	public List<String> getAllFieldNames() {
		return allFieldNames;
	}

	public Long getRunId() {
		return runId;
	}

	public void setRunId(Long runId) {
		this.runId = runId;
	}

	public boolean isGold() {
		return gold;
	}

	public void setGold(boolean gold) {
		this.gold = gold;
	}

	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}

	public boolean isRejected() {
		return rejected;
	}

	public void setRejected(boolean rejected) {
		this.rejected = rejected;
	}

	@XmlTransient
	public AwsHit getHit() {
		return hit;
	}

	/**
	 * Links the question to its hit, both ways: saving the hit saves its questions.
	 */
	public void setHit(AwsHit hit) {
		// Each call adds this question to the hit's collection again, and a hit set earlier keeps
		// it in its own collection.
		this.hit = hit;
		if (hit != null) {
			hit.getAwsHitQuestions().add(this);
		}
	}

	public AwsHitQuestionStatus getStatus() {
		return status;
	}

	public void setStatus(AwsHitQuestionStatus status) {
		this.status = status;
	}

	public String getJsonAnswers() {
		return jsonAnswers;
	}

	public void setJsonAnswers(String jsonAnswers) {
		this.jsonAnswers = jsonAnswers;
		this.questionItems = null;
	}

	public int getAssignmentCount() {
		return assignmentCount;
	}

	public void setAssignmentCount(int assignmentCount) {
		this.assignmentCount = assignmentCount;
	}
}
