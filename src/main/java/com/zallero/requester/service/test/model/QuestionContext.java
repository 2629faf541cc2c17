/*
 * Carries ten values (title, description, keywords, block size, price, workforce, assignment
 * limit, a rendering flag, a date and an adjudication rule) and is created only through its nested
 * Builder. Each Builder setter stores its value and returns the builder for chaining, and build
 * hands the builder to the private constructor, which copies every field once. The class has
 * getters only, so its fields stay as built, though the Workforce, Date and BusinessRule objects
 * are shared references rather than copies.
 */
package com.zallero.requester.service.test.model;

import com.zallero.requester.model.BusinessRule;
import com.zallero.dorsadex.model.mes.Workforce;

import java.util.Date;

public class QuestionContext {
    private String title;
    private String description;
    private String keywords;
    private int blockSize;
    private double price;
    private Workforce workforce;
    private int maxAssignments;
    private boolean dynamicTaskRenderingEnabled;
    private Date currentDate;
    private BusinessRule adjudicationRule;

    /**
     * Private, so build() is the only way to create an instance. Because the fields are copied
     * here, later setter calls on the same builder do not change a context already built, and one
     * builder can produce several independent contexts.
     */
    private QuestionContext(Builder builder) {
        this.title = builder.title;
        this.description = builder.description;
        this.keywords = builder.keywords;
        this.blockSize = builder.blockSize;
        this.price = builder.price;
        this.workforce = builder.workforce;
        this.maxAssignments = builder.maxAssignments;
        this.dynamicTaskRenderingEnabled = builder.dynamicTaskRenderingEnabled;
        this.currentDate = builder.currentDate;
        this.adjudicationRule = builder.adjudicationRule;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getKeywords() {
        return keywords;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public double getPrice() {
        return price;
    }

    public Workforce getWorkforce() {
        return workforce;
    }

    public int getMaxAssignments() {
        return maxAssignments;
    }

    public boolean isDynamicTaskRenderingEnabled() {
        return dynamicTaskRenderingEnabled;
    }

    /**
     * Returns the stored Date object itself, so changing it with setTime also changes what this
     * context reports.
     */
    public Date getCurrentDate() {
        return currentDate;
    }

    public BusinessRule getAdjudicationRule() {
        return adjudicationRule;
    }

    public static final class Builder {
        private String title;
        private String description;
        private String keywords;
        private int blockSize;
        private double price;
        private Workforce workforce;
        private int maxAssignments;
        private boolean dynamicTaskRenderingEnabled;
        private Date currentDate;
        private BusinessRule adjudicationRule;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder keywords(String keywords) {
            this.keywords = keywords;
            return this;
        }

        public Builder blockSize(int blockSize) {
            this.blockSize = blockSize;
            return this;
        }

        public Builder price(double price) {
            this.price = price;
            return this;
        }

        public Builder workforce(Workforce workforce) {
            this.workforce = workforce;
            return this;
        }

        public Builder maxAssignments(int maxAssignments) {
            this.maxAssignments = maxAssignments;
            return this;
        }

        public Builder dynamicTaskRenderingEnabled(boolean dynamicTaskRenderingEnabled) {
            this.dynamicTaskRenderingEnabled = dynamicTaskRenderingEnabled;
            return this;
        }

        public Builder currentDate(Date currentDate) {
            this.currentDate = currentDate;
            return this;
        }

        public Builder adjudicationRule(BusinessRule adjudicationRule) {
            this.adjudicationRule = adjudicationRule;
            return this;
        }

        /**
         * Performs no validation, so any value never set keeps its Java default. An empty builder
         * yields null strings, workforce and rule, blockSize and maxAssignments of 0, price 0.0
         * and dynamic rendering off.
         */
        public QuestionContext build() {
            return new QuestionContext(this);
        }
    }
}
