/*
 * Mutable bean for a category: its id, its title and its list of subcategories, all set through
 * setters.
 */
package com.zallero.requester.service.upwork.impl.categories;

import java.util.ArrayList;
import java.util.List;

/**
 * An Upwork job category with its topics.
 */
public class UpworkCategory {

    private String id;
    private String title;
    /**
     * Empty by default, so getChildren returns a list before any setter call; setChildren replaces
     * the list, null included.
     */
    private List<UpworkSubcategory> children = new ArrayList<>();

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

    public List<UpworkSubcategory> getChildren() {
        return children;
    }

    public void setChildren(List<UpworkSubcategory> children) {
        this.children = children;
    }
}
