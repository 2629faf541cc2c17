/*
 * Mutable bean holding the id and title of one subcategory; both stay null until their setters are
 * called.
 */
package com.zallero.requester.service.upwork.impl.categories;

/**
 * A topic of an Upwork job category.
 */
public class UpworkSubcategory {

    private String id;
    private String title;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
