/*
 * Packages a hit id, a stripe key and a set of worker ids as a StripedObject that is also a
 * Callable. Running it, directly or through call, fetches a ReviewableHitStripedRunnable bean from
 * the Spring application context, hands it this object and runs it under a thread name built from
 * the hit id. Equality and hash code use only the hit id and stripe, so two objects for the same
 * hit and stripe match even when their worker ids differ.
 */
package com.dorsadex.concurrency.stripes.dto;

import com.zallero.objective.impl.runnable.ReviewableHitStripedRunnable;
import com.zallero.spring.ApplicationContextProvider;
import com.dorsadex.concurrency.stripes.StripedObject;
import com.dorsadex.utils.thread.NamedThreadTemplate;

import java.util.Set;
import java.util.concurrent.Callable;

public class ReviewableHitStripedObject implements StripedObject, Callable<Boolean> {
    private Long hitId;
    private String stripe;
    private Set<String> workerIds;

    public ReviewableHitStripedObject(Long hitId, String stripe, Set<String> workerIds) {
        this.hitId = hitId;
        this.stripe = stripe;
        this.workerIds = workerIds;
    }

    @Override
    public Boolean call() throws Exception {
        run();
        return true;
    }

    @Override
    public void run() {
        // The bean is looked up on every run rather than kept in a field, and it receives this
        // object through setStripedObject before it is run.
        ReviewableHitStripedRunnable runnable = ApplicationContextProvider.getContext().getBean(ReviewableHitStripedRunnable.class);
        runnable.setStripedObject(this);
        // For hit 7 the thread name is "review-hit-7".
        NamedThreadTemplate.executeWithNamedThread("review-hit-" + hitId, runnable::run);
    }

    @Override
    public String getStripe() {
        return stripe;
    }

    @Override
    public Object getTaskId() {
        return "process-hit-" + hitId;
    }

    public Long getHitId() {
        return hitId;
    }

    public void setHitId(Long hitId) {
        this.hitId = hitId;
    }

    public void setStripe(String stripe) {
        this.stripe = stripe;
    }

    public Set<String> getWorkerIds() {
        return workerIds;
    }

    public void setWorkerIds(Set<String> workerIds) {
        this.workerIds = workerIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReviewableHitStripedObject that = (ReviewableHitStripedObject) o;

        // Both hitId and stripe must be non-null here and in hashCode, otherwise a
        // NullPointerException is thrown.
        if (!hitId.equals(that.hitId)) return false;
        return stripe.equals(that.stripe);

    }

    @Override
    public int hashCode() {
        int result = hitId.hashCode();
        result = 31 * result + stripe.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ReviewableHitStripedObject{" +
                "hitId=" + hitId +
                ", stripe='" + stripe + '\'' +
                ", workerIds=" + workerIds +
                '}';
    }
}
