package com.zallero.account.model;

import com.zallero.account.model.enums.FilterTypeEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

/**
 * A saved list filter: subgroups of items, where the items of a disjunctive subgroup are ORed and
 * the rest are ANDed. Filters are also kept as JSON in the preferences, see {@link #clone()}.
 */
@Entity
public class Filter implements Cloneable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Stored by constant name, so renaming a constant breaks stored rows, while reordering does
     * not.
     */
    @Enumerated(EnumType.STRING)
    private FilterTypeEnum type;

    @ManyToOne(fetch = FetchType.LAZY)
    private User user;

    private Date creationDate;

    private Boolean shared;

    private Boolean matchAll;

    private boolean predefined;

    private String filterGroup;

    /**
     * Not stored in the database. It is carried over only by clone().
     */
    @Transient
    private boolean complicated;

    /**
     * Subgroups are saved and deleted with the filter, and one taken out of the list is deleted.
     */
    @OneToMany(mappedBy = "filter", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<FilterItemSubgroup> subgroups = new ArrayList<>();

    /**
     * Inverse side: the assignedFilters field of User owns the link, so changes made only here are
     * not stored.
     */
    @ManyToMany(mappedBy = "assignedFilters")
    private Set<User> assignedUsers = new HashSet<>();

    /**
     * Owning side, stored in the table UserGroup_Filter.
     */
    @ManyToMany
    @JoinTable(name = "UserGroup_Filter")
    private Set<UserGroup> userGroups = new HashSet<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FilterTypeEnum getType() {
        return type;
    }

    public void setType(FilterTypeEnum type) {
        this.type = type;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Boolean getShared() {
        return shared;
    }

    public void setShared(Boolean shared) {
        this.shared = shared;
    }

    public Boolean getMatchAll() {
        return matchAll;
    }

    /**
     * Also joins the items of the subgroups there are: all of them must hold, or else any one
     * (a typed-in word is looked for in every search column).
     */
    public void setMatchAll(Boolean matchAll) {
        this.matchAll = matchAll;
        if (subgroups != null) {
            // Only the subgroups present now are changed, and one added later keeps its own flag.
            // A null matchAll ORs the items, as false does.
            subgroups.forEach(subgroup -> subgroup.setDisjunction(!Boolean.TRUE.equals(matchAll)));
        }
    }

    public boolean isPredefined() {
        return predefined;
    }

    public void setPredefined(boolean predefined) {
        this.predefined = predefined;
    }

    public String getFilterGroup() {
        return filterGroup;
    }

    public void setFilterGroup(String filterGroup) {
        this.filterGroup = filterGroup;
    }

    public boolean isComplicated() {
        return complicated;
    }

    public void setComplicated(boolean complicated) {
        this.complicated = complicated;
    }

    public List<FilterItemSubgroup> getSubgroups() {
        return subgroups;
    }

    public void setSubgroups(List<FilterItemSubgroup> subgroups) {
        this.subgroups = subgroups;
    }

    public Set<User> getAssignedUsers() {
        return assignedUsers;
    }

    public void setAssignedUsers(Set<User> assignedUsers) {
        this.assignedUsers = assignedUsers;
    }

    public Set<UserGroup> getUserGroups() {
        return userGroups;
    }

    public void setUserGroups(Set<UserGroup> userGroups) {
        this.userGroups = userGroups;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return whether no subgroup holds an item
     */
    public boolean isEmpty() {
        // Subgroups without items do not count, so a filter with only empty subgroups is empty.
        if (subgroups == null) {
            return true;
        }
        for (FilterItemSubgroup subgroup : subgroups) {
            if (subgroup.getFilterItems() != null && !subgroup.getFilterItems().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the first subgroup, added first when the filter has none
     */
    public FilterItemSubgroup getOrCreateSubgroup() {
        if (subgroups == null) {
            subgroups = new ArrayList<>();
        }
        if (subgroups.isEmpty()) {
            return addSubgroup();
        }
        return subgroups.get(0);
    }

    /**
     * Adds the item to the first subgroup.
     */
    public void addFilterItem(FilterItem item) {
        FilterItemSubgroup subgroup = getOrCreateSubgroup();
        // Both sides are set, since the item side owns the link to its subgroup.
        item.setSubgroup(subgroup);
        subgroup.getFilterItems().add(item);
    }

    /**
     * Adds a new subgroup holding the given items.
     */
    public FilterItemSubgroup addSubgroup(FilterItem... items) {
        FilterItemSubgroup subgroup = new FilterItemSubgroup();
        // The subgroup side owns the link that mappedBy refers to, so setting it is what stores
        // the subgroup with this filter.
        subgroup.setFilter(this);
        for (FilterItem item : items) {
            item.setSubgroup(subgroup);
            subgroup.getFilterItems().add(item);
        }
        if (subgroups == null) {
            subgroups = new ArrayList<>();
        }
        subgroups.add(subgroup);
        return subgroup;
    }

    /**
     * Copies the values and the subgroups with copies of their items: no id, owner or assignments,
     * so that the copy can be stored as a new filter or written as JSON.
     */
    @Override
    public Filter clone() {
        // Built with new rather than super.clone, so no id, owner, assignment or group set is
        // shared with the original.
        Filter copy = new Filter();
        copy.setName(name);
        copy.setType(type);
        copy.setCreationDate(creationDate);
        copy.setShared(shared);
        // The copy has no subgroups yet, so this changes none. Each subgroup's own flag is copied
        // below.
        copy.setMatchAll(matchAll);
        copy.setPredefined(predefined);
        copy.setFilterGroup(filterGroup);
        copy.setComplicated(complicated);
        if (subgroups != null) {
            for (FilterItemSubgroup subgroup : subgroups) {
                // Each original subgroup gets a fresh one with cloned items and keeps its
                // disjunction flag, whatever matchAll says.
                copy.addSubgroup(subgroup.getFilterItems().stream().map(FilterItem::clone).toArray(FilterItem[]::new))
                        .setDisjunction(subgroup.getDisjunction());
            }
        }
        return copy;
    }
}
