/*
 * Persists one subgroup of filter items under a lazily loaded filter, with a boolean disjunction
 * flag that isDisjunctionTrue reads null-safely. The subgroup owns its items, so saving or
 * deleting it saves or deletes them too. clone gives a detached copy that carries over only that
 * flag.
 */
package com.zallero.account.model;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity
public class FilterItemSubgroup implements Cloneable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    private Filter filter;

    /**
     * New instances start with TRUE, but the boxed field can still be set to null, and
     * isDisjunctionTrue then reads it as false.
     */
    private Boolean disjunction = Boolean.TRUE;

    /**
     * Cascade ALL saves and deletes items with this subgroup, and orphanRemoval deletes an item
     * once it leaves this set. Because of mappedBy, each item's subgroup field holds the link, so
     * it must point here for the row to be written.
     */
    @OneToMany(mappedBy = "subgroup", cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<FilterItem> filterItems = new HashSet<>();

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public Boolean getDisjunction() {
        return disjunction;
    }

    public void setDisjunction(Boolean disjunction) {
        this.disjunction = disjunction;
    }

    public Set<FilterItem> getFilterItems() {
        return filterItems;
    }

    public void setFilterItems(Set<FilterItem> filterItems) {
        this.filterItems = filterItems;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isDisjunctionTrue() {
        return Boolean.TRUE.equals(disjunction);
    }

    /**
     * Copies the disjunction flag only, without filter and items.
     */
    @Override
    public FilterItemSubgroup clone() {
        // Built with new instead of super.clone, so id stays null and the item set starts empty,
        // and persisting the copy inserts a new row.
        FilterItemSubgroup copy = new FilterItemSubgroup();
        copy.setDisjunction(disjunction);
        return copy;
    }
}
