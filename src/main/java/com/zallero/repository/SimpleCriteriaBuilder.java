package com.zallero.repository;

import com.zallero.account.model.enums.FilterItemConditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.search.SortField;

/**
 * Query description that services hand to the repositories: restrictions ANDed by expression name,
 * named disjunction groups (ORed inside a group, ANDed between groups), orders, joins, eagerly
 * loaded attributes, paging and query cache use.
 */
public class SimpleCriteriaBuilder implements Cloneable {

    /**
     * Group name of the disjunction filled by {@link #or(Expression)}.
     */
    public static final String DEFAULT_DISJUNCTION = "or";

    public enum Order {
        ASCENDING,
        DESCENDING
    }

    public enum Conditions {
        eq,
        ne,
        gt,
        ge,
        lt,
        le,
        like,
        contains,
        in,
        notIn,
        between,
        notBetween,
        isNull,
        isNotNull,
        eqp,
        rawSql
    }

    /**
     * Restrictions keyed by expression name, in order of first use; several expressions on one
     * name are all ANDed.
     */
    private Map<String, List<Expression>> criteria = new LinkedHashMap<>();
    private Map<String, List<Expression>> disjunctions = new LinkedHashMap<>();
    private List<Expression> orders = new ArrayList<>();
    private List<String> joins = new ArrayList<>();
    private List<String> eagerAttributes = new ArrayList<>();
    private List<String> eagerSelectAttributes = new ArrayList<>();
    private Integer firstResult;
    private Integer limit;
    /**
     * Query cache use is on unless turned off.
     */
    private boolean queryCache = true;

    public static SimpleCriteriaBuilder getInstance() {
        return new SimpleCriteriaBuilder();
    }

    /**
     * Adds a restriction; all restrictions are ANDed. An expression with only a direction is an
     * order.
     */
    public SimpleCriteriaBuilder add(Expression expression) {
        // Only an expression with a direction and no condition becomes an order. One with both is
        // a restriction, and its direction is not used.
        if (expression.getType() == null && expression.getOrder() != null) {
            return addOrder(expression);
        }
        List<Expression> expressions = criteria.get(expression.getName());
        if (expressions == null) {
            expressions = new ArrayList<>();
            criteria.put(expression.getName(), expressions);
        }
        expressions.add(expression);
        return this;
    }

    /**
     * Adds an expression to the default disjunction group.
     */
    public SimpleCriteriaBuilder or(Expression expression) {
        return addDisjunction(DEFAULT_DISJUNCTION, expression);
    }

    public SimpleCriteriaBuilder addDisjunction(String group, Expression expression) {
        List<Expression> expressions = disjunctions.get(group);
        if (expressions == null) {
            expressions = new ArrayList<>();
            disjunctions.put(group, expressions);
        }
        expressions.add(expression);
        return this;
    }

    /**
     * Replaces the expressions of the disjunction group.
     */
    public SimpleCriteriaBuilder setDisjunctions(String group, List<Expression> expressions) {
        // The list is copied, so later changes to the argument don't reach the builder; an empty
        // list leaves a group that adds no restriction.
        disjunctions.put(group, new ArrayList<>(expressions));
        return this;
    }

    public SimpleCriteriaBuilder mergeCriteria(Map<String, List<Expression>> criteriaToMerge) {
        for (Map.Entry<String, List<Expression>> entry : criteriaToMerge.entrySet()) {
            for (Expression expression : entry.getValue()) {
                // Goes through add, so map keys are ignored: names come from the expressions, and
                // order-only expressions become orders.
                add(expression);
            }
        }
        return this;
    }

    public SimpleCriteriaBuilder mergeDisjunction(Map<String, List<Expression>> disjunctionsToMerge) {
        for (Map.Entry<String, List<Expression>> entry : disjunctionsToMerge.entrySet()) {
            for (Expression expression : entry.getValue()) {
                // Group names are kept, and expressions are appended to existing groups.
                addDisjunction(entry.getKey(), expression);
            }
        }
        return this;
    }

    public boolean isContainsCriteria(String expressionName) {
        List<Expression> expressions = criteria.get(expressionName);
        return expressions != null && !expressions.isEmpty();
    }

    /**
     * The restrictions (not disjunctions) on the named property, or null when there are none.
     */
    public List<Expression> get(String expressionName) {
        // Returns the live list, so changes to it change the builder.
        return criteria.get(expressionName);
    }

    public Expression getFirst(String expressionName) {
        List<Expression> expressions = criteria.get(expressionName);
        return expressions == null || expressions.isEmpty() ? null : expressions.get(0);
    }

    public SimpleCriteriaBuilder removeCriteriaByExpressionName(String expressionName) {
        criteria.remove(expressionName);
        return this;
    }

    public boolean isContainsDisjunction(String expressionName) {
        // Searches every disjunction group, not a group of that name.
        return !getDisjunction(expressionName).isEmpty();
    }

    /**
     * The expressions on the named property found in any disjunction group.
     */
    public List<Expression> getDisjunction(String expressionName) {
        List<Expression> result = new ArrayList<>();
        for (List<Expression> expressions : disjunctions.values()) {
            for (Expression expression : expressions) {
                if (expressionName.equals(expression.getName())) {
                    result.add(expression);
                }
            }
        }
        return result;
    }

    public SimpleCriteriaBuilder removeDisjunctionByExpressionName(String expressionName) {
        Iterator<Map.Entry<String, List<Expression>>> groups = disjunctions.entrySet().iterator();
        while (groups.hasNext()) {
            List<Expression> expressions = groups.next().getValue();
            Iterator<Expression> it = expressions.iterator();
            while (it.hasNext()) {
                if (expressionName.equals(it.next().getName())) {
                    it.remove();
                }
            }
            // A group left empty is removed.
            if (expressions.isEmpty()) {
                groups.remove();
            }
        }
        return this;
    }

    /**
     * Adds an order; an expression without a direction sorts ascending.
     */
    public SimpleCriteriaBuilder addOrder(Expression expression) {
        if (expression.getOrder() == null) {
            // Sets the direction on the expression itself, which copies made by clone share.
            expression.setOrder(Order.ASCENDING);
        }
        orders.add(expression);
        return this;
    }

    /**
     * Joins and fetches the given association paths in the same query.
     */
    public SimpleCriteriaBuilder join(String... associations) {
        for (String association : associations) {
            // Duplicates are ignored, and the order of first addition is kept.
            if (!joins.contains(association)) {
                joins.add(association);
            }
        }
        return this;
    }

    /**
     * Adds attributes to the selection: association paths loaded with the entities, or the columns
     * of a data store query.
     */
    public SimpleCriteriaBuilder select(String... attributes) {
        for (String attribute : attributes) {
            if (!eagerSelectAttributes.contains(attribute)) {
                eagerSelectAttributes.add(attribute);
            }
        }
        return this;
    }

    /**
     * Stored boxed; null (never set) means no paging.
     */
    public SimpleCriteriaBuilder setFirstResult(int firstResult) {
        this.firstResult = firstResult;
        return this;
    }

    public SimpleCriteriaBuilder setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public SimpleCriteriaBuilder withQueryCache(boolean queryCache) {
        this.queryCache = queryCache;
        return this;
    }

    public Integer getFirstResult() {
        return firstResult;
    }

    public Integer getLimit() {
        return limit;
    }

    public boolean isQueryCache() {
        return queryCache;
    }

    /**
     * Restrictions by expression name.
     */
    public Map<String, List<Expression>> getCriteria() {
        return criteria;
    }

    /**
     * Disjunction groups by group name.
     */
    public Map<String, List<Expression>> getDisjunctions() {
        return disjunctions;
    }

    public List<Expression> getOrders() {
        return orders;
    }

    public List<String> getJoins() {
        return joins;
    }

    /**
     * Association paths initialized on the loaded entities; callers may add to the list.
     */
    public List<String> getEagerAttributes() {
        return eagerAttributes;
    }

    public List<String> getEagerSelectAttributes() {
        return eagerSelectAttributes;
    }

    /**
     * The orders as sort fields of a full-text query.
     */
    public List<SortField> getSortFields() {
        List<SortField> sortFields = new ArrayList<>();
        for (Expression order : orders) {
            // Every order sorts as a string field; DESCENDING reverses it.
            sortFields.add(new SortField(order.getName(), SortField.Type.STRING, order.getOrder() == Order.DESCENDING));
        }
        return sortFields;
    }

    /**
     * Copies the restrictions, groups, orders and attribute lists, so changes to the copy leave
     * this builder as it is. Expressions are shared.
     */
    @Override
    public SimpleCriteriaBuilder clone() {
        SimpleCriteriaBuilder copy;
        try {
            copy = (SimpleCriteriaBuilder) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        // Maps and lists are copied one level deep, but Expression objects stay shared, so setting
        // a value, type or direction on one shows in both builders.
        copy.criteria = copyGroups(criteria);
        copy.disjunctions = copyGroups(disjunctions);
        copy.orders = new ArrayList<>(orders);
        copy.joins = new ArrayList<>(joins);
        copy.eagerAttributes = new ArrayList<>(eagerAttributes);
        copy.eagerSelectAttributes = new ArrayList<>(eagerSelectAttributes);
        return copy;
    }

    private static Map<String, List<Expression>> copyGroups(Map<String, List<Expression>> groups) {
        Map<String, List<Expression>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<Expression>> entry : groups.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }

    /**
     * One condition on a property path (dotted for associations), or one order when used with
     * {@link SimpleCriteriaBuilder#addOrder(Expression)}.
     */
    public static class Expression {

        private final String name;
        private final boolean root;
        private Conditions type;
        private Object value;
        private Order order;
        private String conjunctionGroup;

        protected Expression(String name, boolean root) {
            this.name = name;
            this.root = root;
        }

        public static Expression forName(String name) {
            return new Expression(name, false);
        }

        /**
         * @param root true when the name is a property of the queried entity itself, so that no
         *            join is made for it even when it holds a dot
         */
        public static Expression forName(String name, boolean root) {
            return new Expression(name, root);
        }

        private Expression condition(Conditions condition, Object conditionValue) {
            this.type = condition;
            this.value = conditionValue;
            return this;
        }

        public Expression eq(Object value) {
            return condition(Conditions.eq, value);
        }

        /**
         * Equality with another property of the same entity.
         */
        public Expression eqp(String propertyName) {
            return condition(Conditions.eqp, propertyName);
        }

        public Expression ne(Object value) {
            return condition(Conditions.ne, value);
        }

        public Expression gt(Object value) {
            return condition(Conditions.gt, value);
        }

        public Expression ge(Object value) {
            return condition(Conditions.ge, value);
        }

        public Expression lt(Object value) {
            return condition(Conditions.lt, value);
        }

        public Expression le(Object value) {
            return condition(Conditions.le, value);
        }

        public Expression like(String value) {
            return condition(Conditions.like, value);
        }

        /**
         * The value is the argument array; a single collection argument stands for its elements.
         */
        public Expression in(Object... values) {
            // in(list) stores a one-element array holding the list, which getValues flattens:
            // in(List.of(1, 2), 3) yields [1, 2, 3].
            return condition(Conditions.in, values);
        }

        public Expression notIn(Object... values) {
            return condition(Conditions.notIn, values);
        }

        public Expression between(Object low, Object high) {
            // getValues returns the low bound first, then the high one.
            return condition(Conditions.between, new Object[] {low, high});
        }

        public Expression isNull() {
            return condition(Conditions.isNull, null);
        }

        public Expression isNotNull() {
            return condition(Conditions.isNotNull, null);
        }

        public Expression order(Order order) {
            this.order = order;
            return this;
        }

        public Expression setOrder(Order order) {
            return order(order);
        }

        public Order getOrder() {
            return order;
        }

        public String getName() {
            return name;
        }

        public boolean isRoot() {
            return root;
        }

        public Conditions getType() {
            return type;
        }

        public void setType(Conditions type) {
            this.type = type;
        }

        /**
         * Takes the condition of the same name.
         */
        public void setType(FilterItemConditions condition) {
            // Throws IllegalArgumentException when Conditions has no constant of that name.
            this.type = condition == null ? null : Conditions.valueOf(condition.name());
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        /**
         * True when the expression compares the property with a value (not with another property,
         * not a null check, not an order).
         */
        public boolean isValueExpr() {
            return type != null && type != Conditions.eqp && type != Conditions.isNull && type != Conditions.isNotNull;
        }

        public String getConjunctionGroup() {
            return conjunctionGroup;
        }

        /**
         * Expressions of one disjunction group that share a conjunction group are ANDed together.
         */
        public void setConjunctionGroup(String conjunctionGroup) {
            this.conjunctionGroup = conjunctionGroup;
        }

        /**
         * The values of an in / notIn / between expression as a flat list.
         */
        public List<Object> getValues() {
            // A null value gives an empty list that cannot be changed.
            if (value == null) {
                return Collections.emptyList();
            }
            List<Object> values = new ArrayList<>();
            // Flattening goes one level only: a collection nested in a collection stays a single
            // element.
            if (value instanceof Object[]) {
                for (Object element : (Object[]) value) {
                    addFlat(values, element);
                }
            } else {
                addFlat(values, value);
            }
            return values;
        }

        private static void addFlat(List<Object> values, Object element) {
            if (element instanceof Collection) {
                values.addAll((Collection<?>) element);
            } else if (element instanceof Object[]) {
                values.addAll(Arrays.asList((Object[]) element));
            } else {
                values.add(element);
            }
        }

        @Override
        public String toString() {
            // Array values are printed element by element.
            return name + " " + type + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value)
                    + (order != null ? " " + order : "");
        }
    }
}
