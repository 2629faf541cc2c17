/*
 * Turns a base SQL query into a filtered, sorted and paged one. A factory fixes the alias, count
 * mode and LIKE style, addWhereCriteria and setStartAndLimit store the inputs, and buildSql
 * appends the clauses while putting every bound value into the caller's map. Plain criteria come
 * first, then each disjunction group as one parenthesised OR, all joined by AND. The builder keeps
 * its state, so a second buildSql call on the same map adds another set of parameters under new
 * names.
 */
package com.zallero.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.repository.SimpleCriteriaBuilder.Expression;

/**
 * Adds the conditions, order and paging of a {@link SimpleCriteriaBuilder} to a native SQL query of
 * the data-store database. Values become named parameters ({@code :p0}, {@code :p1}, ...); column
 * names are quoted unless they already are.
 */
public class NativeSqlQueryBuilder {

	private final String baseSql;

	private final String tableAlias;

	private final boolean countQuery;

	private final boolean caseInsensitiveLike;

	/**
	 * Null until addWhereCriteria is called; while null, buildSql adds no condition and no ORDER
	 * BY.
	 */
	private SimpleCriteriaBuilder criteria;

	/**
	 * Start and limit stay null until setStartAndLimit, and each clause is written only when its
	 * value is set.
	 */
	private Integer start;

	private Integer limit;

	private NativeSqlQueryBuilder(String baseSql, String tableAlias, boolean countQuery, boolean caseInsensitiveLike) {
		this.baseSql = baseSql;
		this.tableAlias = tableAlias;
		this.countQuery = countQuery;
		this.caseInsensitiveLike = caseInsensitiveLike;
	}

	/**
	 * @param tableAlias the alias column names are qualified with, or null
	 * @param countQuery true for a query that counts rows: order and paging are left out
	 */
	public static NativeSqlQueryBuilder createInstance(String baseSql, String tableAlias, boolean countQuery) {
		return new NativeSqlQueryBuilder(baseSql, tableAlias, countQuery, false);
	}

	/**
	 * As {@link #createInstance}, for the external data stores, whose text is matched case
	 * insensitively ({@code ILIKE}).
	 */
	public static NativeSqlQueryBuilder createExtInstance(String baseSql, String tableAlias, boolean countQuery) {
		return new NativeSqlQueryBuilder(baseSql, tableAlias, countQuery, true);
	}

	public NativeSqlQueryBuilder addWhereCriteria(SimpleCriteriaBuilder criteria) {
		this.criteria = criteria;
		return this;
	}

	public NativeSqlQueryBuilder setStartAndLimit(int start, int limit) {
		this.start = start;
		this.limit = limit;
		return this;
	}

	/**
	 * @param params filled with the values of the named parameters of the query
	 */
	public String buildSql(Map<String, Object> params) {
		// The trailing semicolon is cut so the appended clauses stay inside the statement: "SELECT
		// * FROM t;" becomes "SELECT * FROM t". A blank base query fails at charAt.
		StringBuilder sql = new StringBuilder(baseSql.trim());
		if (sql.charAt(sql.length() - 1) == ';') {
			sql.setLength(sql.length() - 1);
		}
		List<String> conditions = new ArrayList<>();
		if (criteria != null) {
			for (List<Expression> expressions : criteria.getCriteria().values()) {
				for (Expression expression : expressions) {
					conditions.add(toSql(expression, params));
				}
			}
			for (List<Expression> group : criteria.getDisjunctions().values()) {
				List<String> alternatives = new ArrayList<>();
				for (Expression expression : group) {
					alternatives.add(toSql(expression, params));
				}
				// An empty group is skipped so no empty "()" reaches the SQL.
				if (!alternatives.isEmpty()) {
					conditions.add("(" + StringUtils.join(alternatives, " OR ") + ")");
				}
			}
		}
		if (!conditions.isEmpty()) {
			// The base text is searched for " WHERE " in any case; when it is found, the new
			// conditions are joined to it with AND.
			sql.append(StringUtils.containsIgnoreCase(baseSql, " WHERE ") ? " AND " : " WHERE ");
			sql.append(StringUtils.join(conditions, " AND "));
		}
		if (!countQuery) {
			List<String> orders = new ArrayList<>();
			if (criteria != null) {
				for (Expression order : criteria.getOrders()) {
					orders.add(column(order.getName())
							+ (order.getOrder() == SimpleCriteriaBuilder.Order.DESCENDING ? " DESC" : " ASC"));
				}
			}
			if (!orders.isEmpty()) {
				sql.append(" ORDER BY ").append(StringUtils.join(orders, ", "));
			}
			// LIMIT is written before OFFSET; with an empty map, setStartAndLimit(20, 10) yields "
			// LIMIT :p0 OFFSET :p1" with p0 = 10 and p1 = 20.
			if (limit != null) {
				sql.append(" LIMIT ").append(parameter(params, limit));
			}
			if (start != null) {
				sql.append(" OFFSET ").append(parameter(params, start));
			}
		}
		return sql.toString();
	}

	private String toSql(Expression expression, Map<String, Object> params) {
		String column = column(expression.getName());
		String like = caseInsensitiveLike ? " ILIKE " : " LIKE ";
		Object value = expression.getValue();
		switch (expression.getType()) {
		case eq:
			return column + " = " + parameter(params, value);
		case ne:
			return column + " <> " + parameter(params, value);
		case gt:
			return column + " > " + parameter(params, value);
		case ge:
			return column + " >= " + parameter(params, value);
		case lt:
			return column + " < " + parameter(params, value);
		case le:
			return column + " <= " + parameter(params, value);
		case like:
			// The column is cast to TEXT so a number or date column can be pattern matched; the
			// value is bound unchanged, so it must carry its own wildcards.
			return "CAST(" + column + " AS TEXT)" + like + parameter(params, value);
		case contains:
			// Wraps the value in percent signs, so "ab" is bound as "%ab%".
			return "CAST(" + column + " AS TEXT)" + like + parameter(params, "%" + value + "%");
		case in:
			// An empty list gives the always-false test "1 = 0" (and notIn the always-true "1 =
			// 1"), since "IN ()" is not valid SQL; otherwise the whole list is bound to one
			// parameter.
			return expression.getValues().isEmpty() ? "1 = 0"
					: column + " IN (" + parameter(params, expression.getValues()) + ")";
		case notIn:
			return expression.getValues().isEmpty() ? "1 = 1"
					: column + " NOT IN (" + parameter(params, expression.getValues()) + ")";
		case between:
		case notBetween:
			// The first two values are the lower and upper bounds; a list with fewer than two
			// throws IndexOutOfBoundsException.
			List<Object> bounds = expression.getValues();
			return column + (expression.getType() == SimpleCriteriaBuilder.Conditions.notBetween ? " NOT" : "")
					+ " BETWEEN " + parameter(params, bounds.get(0)) + " AND " + parameter(params, bounds.get(1));
		case isNull:
			return column + " IS NULL";
		case isNotNull:
			return column + " IS NOT NULL";
		case eqp:
			// eqp compares two columns: the value's text is quoted and qualified like a column
			// name, not bound.
			return column + " = " + column(String.valueOf(value));
		case rawSql:
			// Raw SQL is inserted as given, in parentheses, with every "{alias}" replaced by the
			// table alias or by nothing.
			return "(" + String.valueOf(value).replace("{alias}", tableAlias != null ? tableAlias : "") + ")";
		default:
			throw new IllegalArgumentException("Unsupported condition " + expression.getType());
		}
	}

	private String column(String name) {
		// A name already wrapped in double quotes is kept; any other name has its quotes doubled
		// and is wrapped, so my"col becomes "my""col" and, with alias t, t."my""col". The length
		// check makes a lone quote character count as unquoted.
		String quoted = name.startsWith("\"") && name.endsWith("\"") && name.length() > 1 ? name
				: "\"" + name.replace("\"", "\"\"") + "\"";
		return tableAlias != null ? tableAlias + "." + quoted : quoted;
	}

	private static String parameter(Map<String, Object> params, Object value) {
		// Naming starts at the map's size and steps past taken keys, so entries already in the map
		// survive: with keys p1 and x present, the new name is p2.
		int index = params.size();
		while (params.containsKey("p" + index)) {
			index++;
		}
		String name = "p" + index;
		params.put(name, value);
		return ":" + name;
	}
}
