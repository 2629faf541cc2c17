/*
 * Turns the restrictions, disjunctions and orders of a SimpleCriteriaBuilder into an HQL fragment
 * with numbered named parameters. The call order is forAlias, then any rename and alias calls,
 * then with(builder). Only after with do and(), orderBy() and bind() reflect the builder. bind
 * must be applied to a query whose text contains and(), so that the names :p0, :p1 and so on bound
 * by bind are the ones in the text. Parameters accumulate per instance, so each instance serves
 * one builder.
 */
package com.zallero.dorsadex.repository.worker.impl;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.repository.SimpleCriteriaBuilder.Conditions;
import com.zallero.repository.SimpleCriteriaBuilder.Expression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.query.Query;

/**
 * The restrictions and orders of a {@link SimpleCriteriaBuilder} as an HQL condition with named
 * parameters, for the aggregating queries that the Criteria API can't express. Names that start
 * with a known alias are used as they are, others are taken as properties of the default alias;
 * column-style names can be renamed to property paths.
 */
public final class HqlCriteria {

    /**
     * Prefix for every name that does not start with a registered alias followed by a dot.
     */
    private final String defaultAlias;
    /**
     * Maps an exact name to a full property path; it is checked before alias handling and again on
     * the part after a known alias.
     */
    private final Map<String, String> renames = new HashMap<>();
    /**
     * Holds the default alias too, so "l.runUUID" with default "l" is kept as written.
     */
    private final List<String> aliases = new ArrayList<>();
    /**
     * Insertion order is kept and the size gives the next index, so names run p0, p1, p2 in the
     * order the values appear in the condition.
     */
    private final Map<String, Object> parameters = new LinkedHashMap<>();
    /**
     * Empty until with runs, so and() before with adds no restriction.
     */
    private String condition = "";
    private String orderBy = "";

    private HqlCriteria(String defaultAlias) {
        this.defaultAlias = defaultAlias;
        this.aliases.add(defaultAlias);
    }

    public static HqlCriteria forAlias(String defaultAlias) {
        return new HqlCriteria(defaultAlias);
    }

    /**
     * A later rename of the same name replaces the earlier one.
     */
    public HqlCriteria rename(String name, String path) {
        renames.put(name, path);
        return this;
    }

    public HqlCriteria alias(String alias) {
        aliases.add(alias);
        return this;
    }

    /**
     * Reads the builder; afterwards {@link #and()} and {@link #orderBy()} give the HQL parts.
     */
    public HqlCriteria with(SimpleCriteriaBuilder builder) {
        // With a null builder the condition stays empty and orderBy keeps its empty value.
        StringBuilder where = new StringBuilder();
        if (builder != null) {
            // Each plain criterion becomes its own " and " term, so every one of them must hold.
            for (List<Expression> expressions : builder.getCriteria().values()) {
                for (Expression expression : expressions) {
                    where.append(" and ").append(toHql(expression));
                }
            }
            for (List<Expression> expressions : builder.getDisjunctions().values()) {
                // An empty list is skipped because it would produce " and ()", which is not valid
                // HQL.
                if (expressions.isEmpty()) {
                    continue;
                }
                // Each disjunction list becomes one parenthesised OR. Expressions sharing a
                // conjunction group are joined with AND and sit where the group's first member
                // appeared. Example: A (no group), B (g1), C (no group), D (g1) give alternatives
                // [A, null, C] and g1 = [B, D], so the result is " and (A or (B and D) or C)".
                Map<String, List<String>> groups = new LinkedHashMap<>();
                List<String> alternatives = new ArrayList<>();
                for (Expression expression : expressions) {
                    String hql = toHql(expression);
                    if (expression.getConjunctionGroup() == null) {
                        alternatives.add(hql);
                    } else {
                        List<String> group = groups.get(expression.getConjunctionGroup());
                        if (group == null) {
                            group = new ArrayList<>();
                            groups.put(expression.getConjunctionGroup(), group);
                            // The null marks the group's slot. Groups are then consumed in
                            // first-appearance order, which matches the slots because the
                            // LinkedHashMap keeps that order.
                            alternatives.add(null);
                        }
                        group.add(hql);
                    }
                }
                List<String> parts = new ArrayList<>();
                List<List<String>> groupList = new ArrayList<>(groups.values());
                int groupIndex = 0;
                for (String alternative : alternatives) {
                    // groupIndex advances once per null slot, and there is exactly one null per
                    // group, so it never runs past groupList.
                    parts.add(alternative != null ? alternative
                            : "(" + String.join(" and ", groupList.get(groupIndex++)) + ")");
                }
                where.append(" and (").append(String.join(" or ", parts)).append(")");
            }
            List<String> orders = new ArrayList<>();
            for (Expression order : builder.getOrders()) {
                // Order names resolve through path like restrictions do; any order other than
                // DESCENDING becomes " asc".
                orders.add(path(order.getName()) + (order.getOrder() == SimpleCriteriaBuilder.Order.DESCENDING
                        ? " desc" : " asc"));
            }
            orderBy = orders.isEmpty() ? "" : " order by " + String.join(", ", orders);
        }
        condition = where.toString();
        return this;
    }

    /**
     * The restrictions, each preceded by " and " (empty when there are none).
     */
    public String and() {
        return condition;
    }

    /**
     * " order by ..." or an empty string.
     */
    public String orderBy() {
        return orderBy;
    }

    /**
     * Collection values need setParameterList so they expand inside "in (...)"; in() stores its
     * list as a single parameter.
     */
    public <Q extends Query<?>> Q bind(Q query) {
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            if (parameter.getValue() instanceof Collection) {
                query.setParameterList(parameter.getKey(), (Collection<?>) parameter.getValue());
            } else {
                query.setParameter(parameter.getKey(), parameter.getValue());
            }
        }
        return query;
    }

    /**
     * Example with default "l" and rename question_type to l.questionType.id: "question_type" and
     * "l.question_type" both give "l.questionType.id", "runUUID" gives "l.runUUID", and "w.id"
     * with no "w" alias gives "l.w.id". Because dot must be above 0, a name starting with "." gets
     * the default prefix.
     */
    public String path(String name) {
        String renamed = renames.get(name);
        if (renamed != null) {
            return renamed;
        }
        int dot = name.indexOf('.');
        if (dot > 0 && aliases.contains(name.substring(0, dot))) {
            String rest = name.substring(dot + 1);
            String renamedRest = renames.get(rest);
            return renamedRest != null ? renamedRest : name;
        }
        return defaultAlias + "." + name;
    }

    private String parameter(Object value) {
        // The first call yields ":p0". Entries are never removed, so names stay unique within an
        // instance.
        String name = "p" + parameters.size();
        parameters.put(name, value);
        return ":" + name;
    }

    private String toHql(Expression expression) {
        // A missing condition type means equality.
        Conditions type = expression.getType() != null ? expression.getType() : Conditions.eq;
        if (type == Conditions.rawSql) {
            // Raw SQL can't be placed inside an HQL string, so it is rejected rather than
            // embedded.
            throw new IllegalArgumentException("SQL restrictions can't be used here: " + expression);
        }
        String path = path(expression.getName());
        Object value = expression.getValue();
        switch (type) {
            case eq:
                if (value == null) {
                    // A null value becomes "is null" because "= null" never matches in SQL.
                    return path + " is null";
                }
                if (value instanceof Collection || value instanceof Object[]) {
                    // Equality against a collection or array becomes an in-list built from
                    // getValues().
                    return in(path, expression.getValues(), false);
                }
                return path + " = " + parameter(value);
            case ne:
                return value == null ? path + " is not null" : path + " <> " + parameter(value);
            case gt:
                return path + " > " + parameter(value);
            case ge:
                return path + " >= " + parameter(value);
            case lt:
                return path + " < " + parameter(value);
            case le:
                return path + " <= " + parameter(value);
            case like:
            case contains:
                String pattern = String.valueOf(value);
                // A pattern that already holds "%" is used as is; otherwise it is wrapped, so
                // "abc" matches as "%abc%".
                return path + " like " + parameter(pattern.indexOf('%') >= 0 ? pattern : "%" + pattern + "%");
            case in:
                return in(path, expression.getValues(), false);
            case notIn:
                return in(path, expression.getValues(), true);
            case between:
                // Uses the first two entries of getValues(); fewer than two throws
                // IndexOutOfBoundsException.
                return path + " between " + parameter(expression.getValues().get(0)) + " and "
                        + parameter(expression.getValues().get(1));
            case notBetween:
                return path + " not between " + parameter(expression.getValues().get(0)) + " and "
                        + parameter(expression.getValues().get(1));
            case isNull:
                return path + " is null";
            case isNotNull:
                return path + " is not null";
            case eqp:
                // Compares two properties: the value is a property name resolved through path, not
                // a bound parameter.
                return path + " = " + path(String.valueOf(value));
            default:
                throw new IllegalArgumentException("Unsupported condition " + type);
        }
    }

    private String in(String path, List<Object> values, boolean negated) {
        if (values.isEmpty()) {
            // "in ()" is not valid HQL, so an empty list becomes a constant: nothing matches for
            // in, everything matches for not in.
            return negated ? "1 = 1" : "1 = 0";
        }
        return path + (negated ? " not in (" : " in (") + parameter(values) + ")";
    }
}
