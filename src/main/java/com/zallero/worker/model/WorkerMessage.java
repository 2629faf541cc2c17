/*
 * Stores one message sent to a worker, with its type saved by enum name. The feedback and sender
 * links are lazy. This is the owning side of the feedback link: its foreign key is what
 * WorkerFeedback.workerMessages reads back. The amount and sandbox flag are nullable wrappers.
 * Nothing here ties the amount to the message type.
 */
package com.zallero.worker.model;

import com.zallero.account.model.User;
import com.zallero.worker.model.enums.MessageTypeEnum;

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

/**
 * A message sent to a worker: a reply, a bonus, a qualification change, a rejection or news of
 * new tasks.
 */
@Entity
public class WorkerMessage {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String nativeWorkerId;

    private String hitId;

    /**
     * Not filled automatically. The sender must set it.
     */
    private Date date;

    private String subject;

    /**
     * Declared as LONGTEXT, so long message bodies fit beyond a default column length.
     */
    @Column(columnDefinition = "LONGTEXT")
    private String message;

    /**
     * Saved by name, so renaming a MessageTypeEnum constant leaves stored rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private MessageTypeEnum messageType;

    /**
     * Nullable, and not checked against the message type.
     */
    private Double amount;

    /**
     * Three-state: null, true or false. Unboxing a null into a boolean throws
     * NullPointerException.
     */
    private Boolean sandboxInd;

    /**
     * Setting this persists the link, but it does not update the in-memory message list of an
     * already loaded feedback.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private WorkerFeedback workerFeedback;

    @ManyToOne(fetch = FetchType.LAZY)
    private User sender;

    public String getNativeWorkerId() {
        return nativeWorkerId;
    }

    public void setNativeWorkerId(String nativeWorkerId) {
        this.nativeWorkerId = nativeWorkerId;
    }

    public String getHitId() {
        return hitId;
    }

    public void setHitId(String hitId) {
        this.hitId = hitId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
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

    public MessageTypeEnum getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageTypeEnum messageType) {
        this.messageType = messageType;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public Boolean getSandboxInd() {
        return sandboxInd;
    }

    public void setSandboxInd(Boolean sandboxInd) {
        this.sandboxInd = sandboxInd;
    }

    public WorkerFeedback getWorkerFeedback() {
        return workerFeedback;
    }

    public void setWorkerFeedback(WorkerFeedback workerFeedback) {
        this.workerFeedback = workerFeedback;
    }

    public User getSender() {
        return sender;
    }

    public void setSender(User sender) {
        this.sender = sender;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
