/*
 * Stores a worker's feedback message together with the ids of the run, HIT and task it refers to.
 * The message column is declared as LONGTEXT so long texts fit. The display name is transient, so
 * it is empty after a load until a caller fills it. The reply list is the inverse side of
 * WorkerMessage.workerFeedback. getFixedMessage turns the stored markup into plain text for
 * display.
 */
package com.zallero.worker.model;


import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A message a worker sent about a task, with the messages written back to the worker. The users
 * who have read it are kept in WorkerFeedbackHasReadBy.
 */
@Entity
public class WorkerFeedback {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String runUUID;

    private String hitId;

    private String hitTypeId;

    private String endpointTaskNativeId;

    private String nativeWorkerId;

    private String name;

    private String subject;

    @Column(columnDefinition = "LONGTEXT")
    private String message;

    /**
     * Transient: it is never written to the database, and every loaded instance starts with null
     * here.
     */
    @Transient
    private String displayName;

    /**
     * The link is owned by WorkerMessage.workerFeedback. Adding a message to this list alone
     * stores nothing; the message's own feedback field must be set. The list starts empty, but the
     * setter can replace it with null.
     */
    @OneToMany(mappedBy = "workerFeedback")
    private List<WorkerMessage> workerMessages = new ArrayList<>();


    public String getRunUUID() {
        return runUUID;
    }

    public void setRunUUID(String runUUID) {
        this.runUUID = runUUID;
    }

    public String getHitId() {
        return hitId;
    }

    public void setHitId(String hitId) {
        this.hitId = hitId;
    }

    public String getHitTypeId() {
        return hitTypeId;
    }

    public void setHitTypeId(String hitTypeId) {
        this.hitTypeId = hitTypeId;
    }

    public String getEndpointTaskNativeId() {
        return endpointTaskNativeId;
    }

    public void setEndpointTaskNativeId(String endpointTaskNativeId) {
        this.endpointTaskNativeId = endpointTaskNativeId;
    }

    public String getNativeWorkerId() {
        return nativeWorkerId;
    }

    public void setNativeWorkerId(String nativeWorkerId) {
        this.nativeWorkerId = nativeWorkerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<WorkerMessage> getWorkerMessages() {
        return workerMessages;
    }

    public void setWorkerMessages(List<WorkerMessage> workerMessages) {
        this.workerMessages = workerMessages;
    }



    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return the message as plain text: line breaks kept, other markup removed, entities decoded
     */
    public String getFixedMessage() {
        // A null message yields null, not an empty string.
        if (message == null) {
            return null;
        }
        // The br tags in any case and spacing (such as <br>, <BR />) become newlines, then all
        // other tags are dropped. Unescaping runs after tag removal, so an encoded &lt;b&gt;
        // survives as literal "<b>" text. For example, "Hi<br/>a &amp; <b>b</b> " becomes "Hi\na &
        // b".
        String text = message.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]+>", "");
        return StringEscapeUtils.unescapeHtml4(text).trim();
    }
}
