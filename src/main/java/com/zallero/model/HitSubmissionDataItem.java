/*
 * Each value list lives in two forms: the persisted JSON string and a transient cached list that
 * getValues fills on first read. setValues and addDataItemValues write the JSON at once.
 * setJsonDataItemValues drops the cache so the next read parses the new text. Code that changes
 * the list returned by getValues directly must call updateJsonFromValues before the entity is
 * saved, because only the JSON column is stored. Lookups by name ignore case, while getValuesAsMap
 * keys by the exact name.
 */
package com.zallero.model;

import com.zallero.model.enums.ContentItemSourceEnum;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.dorsadex.model.instance.tracking.DataItemTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

/**
 * One line of task input data. Its named values are stored as a JSON array in
 * jsonDataItemValues; {@link #getValues()} reads them from there and
 * {@link #updateJsonFromValues()} writes changes back.
 */
@Entity
public class HitSubmissionDataItem {

    /**
     * Assigned by the database on insert, so it is null until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long hitId;

    private Long runId;

    private Long campaignId;

    private Integer lineNo;

    /**
     * Stored by constant name, so renaming a ContentItemSourceEnum constant would leave existing
     * rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private ContentItemSourceEnum type;

    private boolean markedGold;

    private boolean rework;

    private boolean reworkNotification;

    private Long originalItemId;

    private Long destinationCrowdId;

    /**
     * Boxed, so unlike markedGold and rework it can be null when never set.
     */
    private Boolean sandbox;

    /**
     * Fetched lazily, so the tracker is loaded on first access rather than together with the item.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private DataItemTracker tracker;

    public Long getHitId() {
        return hitId;
    }

    public void setHitId(Long hitId) {
        this.hitId = hitId;
    }

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }

    public Long getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(Long campaignId) {
        this.campaignId = campaignId;
    }

    public Integer getLineNo() {
        return lineNo;
    }

    public void setLineNo(Integer lineNo) {
        this.lineNo = lineNo;
    }

    public ContentItemSourceEnum getType() {
        return type;
    }

    public void setType(ContentItemSourceEnum type) {
        this.type = type;
    }

    public boolean isMarkedGold() {
        return markedGold;
    }

    public void setMarkedGold(boolean markedGold) {
        this.markedGold = markedGold;
    }

    public boolean isRework() {
        return rework;
    }

    public void setRework(boolean rework) {
        this.rework = rework;
    }

    public boolean isReworkNotification() {
        return reworkNotification;
    }

    public void setReworkNotification(boolean reworkNotification) {
        this.reworkNotification = reworkNotification;
    }

    public Long getOriginalItemId() {
        return originalItemId;
    }

    public void setOriginalItemId(Long originalItemId) {
        this.originalItemId = originalItemId;
    }

    public Long getDestinationCrowdId() {
        return destinationCrowdId;
    }

    public void setDestinationCrowdId(Long destinationCrowdId) {
        this.destinationCrowdId = destinationCrowdId;
    }

    public Boolean getSandbox() {
        return sandbox;
    }

    public void setSandbox(Boolean sandbox) {
        this.sandbox = sandbox;
    }

    public DataItemTracker getTracker() {
        return tracker;
    }

    public void setTracker(DataItemTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * The only stored form of the values; anything held only in the transient list is lost on save
     * unless written here first.
     */
    @Column(columnDefinition = "LONGTEXT")
    private String jsonDataItemValues;

    /**
     * Cache of the parsed JSON; null means the JSON has not been parsed since it was last set.
     */
    @Transient
    private List<HitSubmissionDataItemValue> values;

    public HitSubmissionDataItem() {
    }

    /**
     * Creates an item holding the given values in their order.
     */
    public HitSubmissionDataItem(Map<String, String> data) {
        // Entries are copied in the map's iteration order, so a LinkedHashMap keeps column order;
        // a null map gives an item with no values and JSON "[]".
        List<HitSubmissionDataItemValue> itemValues = new ArrayList<>();
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                itemValues.add(new HitSubmissionDataItemValue(entry.getKey(), entry.getValue()));
            }
        }
        setValues(itemValues);
    }

    public HitSubmissionDataItem(Map<String, String> data, int lineNo) {
        // this(data) builds the values and JSON first; lineNo is set only afterwards.
        this(data);
        this.lineNo = lineNo;
    }

    public HitSubmissionDataItem(Long hitId, ContentItemSourceEnum type) {
        this.hitId = hitId;
        this.type = type;
        // Starting from an empty list stores "[]", so items made this way never have a null JSON
        // column.
        setValues(new ArrayList<HitSubmissionDataItemValue>());
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getJsonDataItemValues() {
        return jsonDataItemValues;
    }

    public void setJsonDataItemValues(String jsonDataItemValues) {
        this.jsonDataItemValues = jsonDataItemValues;
        // Without this reset getValues would keep returning the list parsed from the old JSON.
        this.values = null;
    }

    /**
     * @return the values, read from the JSON on first use; changes are stored by
     *         {@link #updateJsonFromValues()}
     */
    public List<HitSubmissionDataItemValue> getValues() {
        if (values == null) {
            values = new ArrayList<>();
            // Null or empty JSON yields an empty list without calling Gson.
            if (jsonDataItemValues != null && !jsonDataItemValues.isEmpty()) {
                // Gson returns null for the JSON text "null", hence the check below;
                // "[{"name":"a","value":"1"}]" gives one value named a.
                HitSubmissionDataItemValue[] stored = GsonUtils.GSON.fromJson(jsonDataItemValues, HitSubmissionDataItemValue[].class);
                if (stored != null) {
                    // Copied into the ArrayList because Arrays.asList is fixed-size, and callers
                    // such as addDataItemValues add to this list.
                    values.addAll(Arrays.asList(stored));
                }
            }
        }
        return values;
    }

    public void setValues(List<HitSubmissionDataItemValue> values) {
        this.values = values;
        // Writes the JSON at once so the stored column matches the new list.
        updateJsonFromValues();
    }

    public void updateJsonFromValues() {
        // Goes through getValues, so on an item never read this parses and rewrites the same JSON
        // rather than writing null.
        jsonDataItemValues = GsonUtils.GSON.toJson(getValues());
    }

    /**
     * @return the value of that name, the case of the name not counting, or null
     */
    public HitSubmissionDataItemValue getValue(String name) {
        return getValue(name, getValues());
    }

    /**
     * @return the value of that name among the values, the case of the name not counting, or null
     */
    public static HitSubmissionDataItemValue getValue(String name, List<HitSubmissionDataItemValue> values) {
        // A null name or list gives null instead of throwing.
        if (name == null || values == null) {
            return null;
        }
        for (HitSubmissionDataItemValue value : values) {
            // The first match wins; values with a null name never match, since
            // equalsIgnoreCase(null) is false.
            if (name.equalsIgnoreCase(value.getName())) {
                return value;
            }
        }
        return null;
    }

    /**
     * @return the values by name in their order; of values sharing a name the last one wins
     */
    public Map<String, String> getValuesAsMap() {
        // Keys are exact, unlike getValue: values [a=1, b=2, a=3] give {a=3, b=2} with a kept in
        // first position, while a and A would be separate keys.
        Map<String, String> result = new LinkedHashMap<>();
        for (HitSubmissionDataItemValue value : getValues()) {
            result.put(value.getName(), value.getValue());
        }
        return result;
    }

    /**
     * @return whether both items hold the same value under the key
     */
    public boolean isSameByKey(String key, HitSubmissionDataItem other) {
        HitSubmissionDataItemValue mine = getValue(key);
        HitSubmissionDataItemValue theirs = other == null ? null : other.getValue(key);
        // Both items need the key with a non-null value, so two missing or null values do not
        // count as the same; values compare case-sensitively.
        return mine != null && theirs != null && mine.getValue() != null && mine.getValue().equals(theirs.getValue());
    }

    /**
     * Appends the other item's values, except the one under the key, which both share.
     */
    public void addDataItemValues(HitSubmissionDataItem other, String key) {
        // other must not be null; its values are copied as new objects, so the two items share no
        // value instances.
        for (HitSubmissionDataItemValue value : other.getValues()) {
            // A null key copies every value of the other item.
            if (key == null || !key.equalsIgnoreCase(value.getName())) {
                getValues().add(new HitSubmissionDataItemValue(value.getName(), value.getValue()));
            }
        }
        // One JSON write after the loop, since the adds above change only the cached list.
        updateJsonFromValues();
    }
}
