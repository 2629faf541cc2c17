/*
 * Folds rows of category paths into a tree of Category nodes under a root that is never returned.
 * For each row, trailing blank names are trimmed, then addChild walks the path. At each step it
 * reuses a child whose name equals the next segment or creates one with that level's id and
 * description, then recurses on the remaining segments. Rows that share a prefix therefore share
 * nodes.
 */
package com.dorsadex.service.datastore;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class TaxonomyConverter {

    public List<Category> toCategoriesTree(List<List<String>> categories, List<List<String>> ids, List<List<String>> descriptions) {
        Category root = new Category("root", null, null);
        for (int i = 0; i < categories.size(); i++) {
            List<String> categoriesRow = categories.get(i);

            // Only trailing blanks are removed, in place in the caller's list: A, blank, C keeps
            // its blank middle segment, and an all-blank row becomes empty and adds nothing.
            while (!categoriesRow.isEmpty() && StringUtils.isBlank(categoriesRow.get(categoriesRow.size() - 1))) {
                categoriesRow.remove(categoriesRow.size() - 1);
            }

            root.addChild(categories.get(i), ids.get(i), descriptions.get(i));
        }

        // root.children stays null when every row is empty, hence the empty-list fallback.
        return root.children != null ? root.children : Collections.emptyList();
    }

    /**
     * NON_NULL inclusion leaves null fields out of the JSON, such as the children of leaf nodes,
     * which are never initialised.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static final class Category implements Serializable {
        private String id;
        private String name;
        private String description;
        private List<Category> children;

        public Category(String name, String id, String description) {
            // A null id is replaced by a random UUID, so every node has an id even when the data
            // supplies none.
            this.id = id != null ? id : UUID.randomUUID().toString();
            this.name = name;
            this.description = description;
        }

        public void addChild(List<String> categories, List<String> ids, List<String> descriptions) {
            if (categories.isEmpty()) {
                return;
            } else {
                if (children == null) {
                    children = new ArrayList<>();
                }
            }

            String childName = categories.get(0);

            Category child = null;
            for (Category current : children) {
                // Matching is by name only, so once a node exists, the ids and descriptions that
                // later rows give for that level are ignored.
                if (current.name.equals(childName)) {
                    child = current;
                    break;
                }
            }

            if (child == null) {
                child = new Category(childName, !ids.isEmpty() ? ids.get(0) : null, !descriptions.isEmpty() ? descriptions.get(0) : null);
                children.add(child);
            }

            // Sublist views pass the rest of the path down; when ids or descriptions run out, they
            // pass as empty, and deeper nodes get UUID ids and null descriptions.
            child.addChild(categories.subList(1, categories.size()), !ids.isEmpty() ? ids.subList(1, ids.size()) : ids, !descriptions.isEmpty() ? descriptions.subList(1, descriptions.size()) : descriptions);
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public List<Category> getChildren() {
            return children;
        }
    }
}
