package com.zallero.dorsadex.repository.campaign;

import java.util.Date;

/**
 * A campaign as the process designer lists it: its title, creation date and the category of its
 * work setting.
 */
public class ProcessDesignerCampaignDto {

    private final Long id;
    private final String title;
    private final Date creationDate;
    /**
     * Taken from the first of the composite, question or machine work setting that has a category;
     * null when none does.
     */
    private final Long categoryId;

    public ProcessDesignerCampaignDto(Long id, String title, Date creationDate, Long categoryId) {
        this.id = id;
        this.title = title;
        this.creationDate = creationDate;
        this.categoryId = categoryId;
    }

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Long getCategoryId() {
        return categoryId;
    }
}
