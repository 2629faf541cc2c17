/*
 * Carries everything needed to create one work setting: a version string, its category, template,
 * preview image, business rules, items and answers. Values are gathered through the nested Builder
 * and read back only through getters, since the context has no setters. UseCaseService fills all
 * seven fields from a use-case folder and passes the result to the work-setting flow service.
 */
package com.dorsadex.service.automation.usecase.model.context;

import com.zallero.requester.model.Answer;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Image;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.requester.model.usecase.WorkSettingItem;

import java.util.List;
import java.util.Set;

public class WorkSettingContext {
    private String version;
    private WorkCategory workCategory;
    private Template template;
    private Image image;
    /**
     * Rules and items are sets, so duplicates collapse according to the equals and hashCode of
     * BusinessRule and WorkSettingItem.
     */
    private Set<BusinessRule> businessRules;
    private Set<WorkSettingItem> items;
    private List<Answer> answers;

    /**
     * Copies references, not contents: the sets and list given to the builder are the same objects
     * the getters return, so changing them after build() changes this context too.
     */
    private WorkSettingContext(Builder builder) {
        version = builder.version;
        workCategory = builder.workCategory;
        template = builder.template;
        image = builder.image;
        businessRules = builder.businessRules;
        items = builder.items;
        answers = builder.answers;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Image getImage() {
        return image;
    }

    public String getVersion() {
        return version;
    }

    public WorkCategory getWorkCategory() {
        return workCategory;
    }

    public Template getTemplate() {
        return template;
    }

    public Set<BusinessRule> getBusinessRules() {
        return businessRules;
    }

    public Set<WorkSettingItem> getItems() {
        return items;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    /**
     * The builder is not reset by build(), so a reused builder shares its collections with every
     * context it has already built.
     */
    public static final class Builder {
        private String version;
        private WorkCategory workCategory;
        private Template template;
        private Image image;
        private Set<BusinessRule> businessRules;
        private Set<WorkSettingItem> items;
        private List<Answer> answers;

        private Builder() {
        }

        public Builder version(String val) {
            version = val;
            return this;
        }

        public Builder workCategory(WorkCategory val) {
            workCategory = val;
            return this;
        }

        public Builder template(Template val) {
            template = val;
            return this;
        }

        public Builder image(Image val) {
            image = val;
            return this;
        }

        public Builder businessRules(Set<BusinessRule> val) {
            businessRules = val;
            return this;
        }

        public Builder items(Set<WorkSettingItem> val) {
            items = val;
            return this;
        }

        public Builder answers(List<Answer> val) {
            answers = val;
            return this;
        }

        /**
         * No field is required; any value not set is null in the built context.
         */
        public WorkSettingContext build() {
            return new WorkSettingContext(this);
        }
    }
}
