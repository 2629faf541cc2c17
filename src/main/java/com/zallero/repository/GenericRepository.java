/*
 * Gives every entity repository the same Hibernate-backed reads and writes for the entity class
 * fixed by the subclass's type argument. A SimpleCriteriaBuilder is turned into a Criteria by
 * buildCriteria: toCriterion maps each expression, and resolvePath turns dotted paths into
 * aliases, creating left outer joins. Each query gets its own Context, which records the aliases
 * made and whether a collection was joined. list and count read that flag to page over distinct
 * roots or count distinct ids. After loading, initialize walks association paths to load lazy
 * data. Writes go straight to the Session unwrapped from the injected EntityManager.
 */
package com.zallero.repository;

import com.zallero.repository.SimpleCriteriaBuilder.Conditions;
import com.zallero.repository.SimpleCriteriaBuilder.Expression;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.beanutils.PropertyUtils;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Hibernate;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.Session;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.sql.JoinType;
import org.hibernate.type.CollectionType;
import org.hibernate.type.CompositeType;
import org.hibernate.type.EntityType;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.GenericTypeResolver;
import org.springframework.transaction.annotation.Transactional;

/**
 * Hibernate implementation of the generic calls. The entity class is the first type argument the
 * subclass gives. Dotted property paths are joined (left outer) with one alias per association,
 * named after the path with '_' for '.', the first level keeping its own name.
 */
@Transactional
public abstract class GenericRepository<T, PK extends Serializable> implements IGenericRepository<T, PK> {

    /**
     * This logger is used only at debug level, when a path segment cannot be typed and is used as
     * given.
     */
    private static final Logger logger = LoggerFactory.getLogger(GenericRepository.class);

    /**
     * The EntityManager is injected by the container. getSession unwraps it, so every Session call
     * works in the persistence context bound to the current transaction.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * This is the root class for createCriteria(), getById, getIdName() and count(builder).
     * Methods taking a class argument can query other roots.
     */
    private final Class<T> entityClass;

    /**
     * The constructor resolves T from the concrete subclass. A subclass that leaves T unbound
     * fails here at construction, not at the first query.
     */
    @SuppressWarnings("unchecked")
    protected GenericRepository() {
        Class<?>[] arguments = GenericTypeResolver.resolveTypeArguments(getClass(), GenericRepository.class);
        if (arguments == null || arguments[0] == null) {
            throw new IllegalStateException("Entity class of " + getClass().getName() + " is not given");
        }
        this.entityClass = (Class<T>) arguments[0];
    }

    /**
     * This is for subclasses that pass the entity class directly instead of binding the type
     * argument.
     */
    protected GenericRepository(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    protected Class<T> getEntityClass() {
        return entityClass;
    }

    protected EntityManager getEntityManager() {
        return entityManager;
    }

    /**
     * unwrap requires the JPA provider behind the EntityManager to be Hibernate.
     */
    protected Session getSession() {
        return entityManager.unwrap(Session.class);
    }

    protected Criteria createCriteria() {
        return createCriteria(entityClass);
    }

    /**
     * Every query in this class goes through the legacy Criteria API. The deprecation warning of
     * Session.createCriteria is silenced here.
     */
    @SuppressWarnings("deprecation")
    protected Criteria createCriteria(Class<?> rootClass) {
        return getSession().createCriteria(rootClass);
    }

    // ---------------------------------------------------------------- by id

    @Override
    @Transactional(readOnly = true)
    public T getById(PK id) {
        // A null id short-circuits to null instead of being passed to Session.get.
        if (id == null) {
            return null;
        }
        return getSession().get(entityClass, id);
    }

    @Override
    @Transactional(readOnly = true)
    public List<T> getByIds(Collection<PK> ids) {
        // An empty or null collection returns a new empty list without querying.
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }
        // The collection value is turned into IN: byProperty makes an eq expression, and
        // toCriterion turns an eq whose value is a Collection into in(), giving id IN (...).
        return findByProperty(getIdName(), ids);
    }

    @Override
    public T fetchByIdExclusive(PK id) {
        if (id == null) {
            return null;
        }
        // PESSIMISTIC_WRITE takes a row lock that is held until the surrounding transaction ends.
        // That is why this method is not read-only.
        return getSession().get(entityClass, id, new LockOptions(LockMode.PESSIMISTIC_WRITE));
    }

    @Override
    @SuppressWarnings("unchecked")
    public T fetchByPropertyExclusive(String property, Object value) {
        // Built as a non-projection query, so joins are fetched. The lock then applies to the
        // first matching row only, because of setMaxResults(1).
        Criteria criteria = buildCriteria(byProperty(property, value), false);
        criteria.setLockMode(LockMode.PESSIMISTIC_WRITE);
        criteria.setMaxResults(1);
        List<T> result = criteria.list();
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    @Transactional(readOnly = true)
    public T fetchEagerlyById(PK id, List<String> associations) {
        // A missing entity yields null, which initialize ignores.
        T entity = getById(id);
        initialize(entity, associations);
        return entity;
    }

    @Override
    @Transactional(readOnly = true)
    public List<T> fetchEagerlyById(Collection<PK> ids, List<String> associations) {
        // Each entity is initialized separately, so each lazy association may be loaded with its
        // own query per entity.
        List<T> entities = getByIds(ids);
        for (T entity : entities) {
            initialize(entity, associations);
        }
        return entities;
    }

    // ---------------------------------------------------------------- by property

    @Override
    @Transactional(readOnly = true)
    public T getByProperty(String property, Object value) {
        return getByProperty(property, value, false);
    }

    @Override
    @Transactional(readOnly = true)
    public T getByProperty(String property, Object value, boolean cacheable) {
        // findAny clones the builder and limits it to one row. cacheable only sets the query cache
        // flag on the fresh builder.
        return findAny(byProperty(property, value).withQueryCache(cacheable));
    }

    @Override
    @Transactional(readOnly = true)
    public List<T> findByProperty(String property, Object value) {
        // findAllNoCache forces the query cache off on a clone. A null value becomes IS NULL, and
        // a Collection or array becomes IN.
        return findAllNoCache(byProperty(property, value));
    }

    @Override
    @Transactional(readOnly = true)
    public List<T> findByProperties(Map<String, Object> properties) {
        return findAllNoCache(byProperties(properties));
    }

    @Override
    @Transactional(readOnly = true)
    public Long countByProperty(String property, Object value) {
        return countByProperty(property, value, false);
    }

    @Override
    @Transactional(readOnly = true)
    public Long countByProperty(String property, Object value, boolean cacheable) {
        // The count is distinct per entity when the property path joins a collection (see count).
        return count(byProperty(property, value).withQueryCache(cacheable));
    }

    @Override
    @Transactional(readOnly = true)
    public Long countByProperties(Map<String, Object> properties) {
        // The query cache flag is turned off here, but count builds a projection, and
        // buildCriteria only applies setCacheable to non-projection queries.
        return count(byProperties(properties).withQueryCache(false));
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<Long> findIdsByProperty(String property, Object value) {
        // This is a projection, so joins are made without fetching and no orders are added. The
        // distinct keeps ids from repeating when a collection join multiplies rows.
        Criteria criteria = buildCriteria(byProperty(property, value), true);
        criteria.setProjection(Projections.distinct(Projections.id()));
        return criteria.list();
    }

    @Override
    @Transactional(readOnly = true)
    public Long getIdByProperty(String property, Object value) {
        Criteria criteria = buildCriteria(byProperty(property, value), true);
        // Only the first row's id is returned. The cast assumes the entity's id type is Long.
        criteria.setProjection(Projections.id());
        criteria.setMaxResults(1);
        List<?> result = criteria.list();
        return result.isEmpty() ? null : (Long) result.get(0);
    }

    // ---------------------------------------------------------------- eager

    @Override
    @Transactional(readOnly = true)
    public T getEager(String property, Object value, String... eagerAttributes) {
        // This starts from an empty builder, with the given association paths initialized after
        // loading.
        return getEager(property, value, SimpleCriteriaBuilder.getInstance(), eagerAttributes);
    }

    @Override
    @Transactional(readOnly = true)
    public T getEager(String property, Object value, SimpleCriteriaBuilder criteria, String... eagerAttributes) {
        // The caller's builder is cloned, so the added condition and eager attributes do not leak
        // back into it.
        SimpleCriteriaBuilder builder = criteria.clone().add(Expression.forName(property, true).eq(value));
        builder.getEagerAttributes().addAll(Arrays.asList(eagerAttributes));
        return findAny(builder);
    }

    @Override
    @Transactional(readOnly = true)
    public List<T> getEagerItems(String property, List values, SimpleCriteriaBuilder criteria, String... eagerAttributes) {
        // No query is run for a null or empty value list. An empty list is returned instead.
        if (values == null || values.isEmpty()) {
            return new ArrayList<>();
        }
        SimpleCriteriaBuilder builder = criteria.clone().add(Expression.forName(property, true).in(values));
        builder.getEagerAttributes().addAll(Arrays.asList(eagerAttributes));
        return getByCriteria(builder);
    }

    @Override
    @Transactional(readOnly = true)
    public List<T> findEager(String property, Object value, String... eagerAttributes) {
        // The builder is created here, so adding eager attributes to it directly affects no
        // caller. findAllNoCache still clones it.
        SimpleCriteriaBuilder builder = byProperty(property, value);
        builder.getEagerAttributes().addAll(Arrays.asList(eagerAttributes));
        return findAllNoCache(builder);
    }

    @Override
    @Transactional(readOnly = true)
    public List<T> findEagerByProperties(Map<String, Object> properties, String... eagerAttributes) {
        SimpleCriteriaBuilder builder = byProperties(properties);
        builder.getEagerAttributes().addAll(Arrays.asList(eagerAttributes));
        return findAllNoCache(builder);
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<T> findByExample(T example, String... excludeProperties) {
        // Example.create matches the example's non-null simple properties. It ignores the id and
        // associations, and each named property is excluded as well.
        Example criterion = Example.create(example);
        for (String property : excludeProperties) {
            criterion.excludeProperty(property);
        }
        return createCriteria().add(criterion).list();
    }

    @Override
    @Transactional(readOnly = true)
    public List<T> findByExample(T example, Collection<String> excludeProperties) {
        // The collection form converts to an array and uses the varargs overload.
        return findByExample(example, excludeProperties.toArray(new String[excludeProperties.size()]));
    }

    // ---------------------------------------------------------------- by criteria

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<T> findAll() {
        // This query has no paging, query cache or eager initialization, unlike the builder-based
        // reads.
        return createCriteria().list();
    }

    @Override
    @Transactional(readOnly = true)
    public List<T> findAll(SimpleCriteriaBuilder criteria) {
        return getByCriteria(criteria);
    }

    @Override
    @Transactional(readOnly = true)
    public List<T> findAllNoCache(SimpleCriteriaBuilder criteria) {
        return getByCriteria(criteria.clone().withQueryCache(false));
    }

    @Override
    @Transactional(readOnly = true)
    public List<T> getByCriteria(SimpleCriteriaBuilder builder) {
        // Results for this repository's own entity class go through the shared paged listing.
        return list(entityClass, builder);
    }

    /**
     * The entities of the given class that match the builder, paged, with its eager attributes
     * initialized.
     */
    @SuppressWarnings("unchecked")
    protected <E> List<E> list(Class<E> rootClass, SimpleCriteriaBuilder builder) {
        // A fresh Context per query keeps aliases and the collection flag from leaking between
        // queries.
        Context context = new Context(rootClass);
        Criteria criteria = buildCriteria(builder, false, context);
        List<E> result;
        if (context.collectionJoined) {
            // Joined collections repeat the root row, so paging is applied to the distinct roots.
            criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
            result = new ArrayList<>(new LinkedHashSet<>((List<E>) criteria.list()));
            // In-memory paging: with firstResult 10, limit 5 and 12 distinct roots, first is 10
            // and end is min(12, 15) = 12, giving two results. A negative firstResult is clamped
            // to 0.
            int first = builder.getFirstResult() != null ? Math.max(0, builder.getFirstResult()) : 0;
            int end = builder.getLimit() != null ? Math.min(result.size(), first + builder.getLimit()) : result.size();
            // When first reaches or passes end, for example firstResult 20 on 12 roots, the result
            // is an empty list. subList is copied so the result does not depend on the full list.
            result = first >= end ? new ArrayList<E>() : new ArrayList<>(result.subList(first, end));
        } else {
            // With no collection join, each row is one root, so paging is left to the database.
            if (builder.getFirstResult() != null) {
                criteria.setFirstResult(builder.getFirstResult());
            }
            if (builder.getLimit() != null) {
                criteria.setMaxResults(builder.getLimit());
            }
            result = criteria.list();
        }
        // Both kinds of eager attributes are loaded after the query, one entity at a time, by
        // walking their paths.
        List<String> eager = new ArrayList<>(builder.getEagerAttributes());
        eager.addAll(builder.getEagerSelectAttributes());
        for (E entity : result) {
            initialize(entity, eager);
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public int getCountByCriteria(SimpleCriteriaBuilder criteria) {
        return count(criteria).intValue();
    }

    @Override
    @Transactional(readOnly = true)
    public T findAny(SimpleCriteriaBuilder criteria) {
        // setLimit works on a clone, so the caller's limit is untouched. The single row is taken
        // in SQL or in memory, depending on list's branch.
        List<T> result = getByCriteria(criteria.clone().setLimit(1));
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean entityExists(SimpleCriteriaBuilder builder) {
        // Only the existence of a match is checked. The projection of the id, with no fetch joins
        // or orders, keeps the query to one id.
        Criteria criteria = buildCriteria(builder, true);
        criteria.setProjection(Projections.id());
        criteria.setMaxResults(1);
        return !criteria.list().isEmpty();
    }

    // ---------------------------------------------------------------- writes

    @Override
    public T create(T entity) {
        // save assigns the id and makes the instance managed. The same instance is returned.
        getSession().save(entity);
        return entity;
    }

    @Override
    public void saveOrUpdate(T entity) {
        getSession().saveOrUpdate(entity);
    }

    @Override
    public void saveOrUpdate(Collection<T> entities) {
        saveList(entities);
    }

    /**
     * Nothing is flushed here. The rows are written at the next flush or commit.
     */
    @Override
    public void saveList(Collection<T> entities) {
        Session session = getSession();
        for (T entity : entities) {
            session.saveOrUpdate(entity);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public T merge(T entity) {
        // merge returns the managed copy. The argument itself stays detached, so callers must use
        // the returned instance.
        return (T) getSession().merge(entity);
    }

    @Override
    public T delete(PK id) {
        // A missing id deletes nothing and returns null.
        T entity = getById(id);
        if (entity != null) {
            getSession().delete(entity);
        }
        return entity;
    }

    @Override
    public void delete(T entity) {
        Session session = getSession();
        // A detached instance is merged first, so the managed copy returned by merge is the one
        // deleted.
        session.delete(session.contains(entity) ? entity : session.merge(entity));
    }

    @Override
    public void delete(Collection<T> entities) {
        for (T entity : entities) {
            delete(entity);
        }
    }

    @Override
    public boolean contains(T entity) {
        return getSession().contains(entity);
    }

    @Override
    public void load(T entity, PK id) {
        // Session.load(Object, id) fills the given instance with the state of the row with that
        // id.
        getSession().load(entity, id);
    }

    @Override
    public void refresh(T entity) {
        getSession().refresh(entity);
    }

    @Override
    public void evict(T entity) {
        getSession().evict(entity);
    }

    @Override
    public void flush() {
        // Sends pending inserts, updates and deletes to the database without committing.
        getSession().flush();
    }

    // ---------------------------------------------------------------- criteria building

    protected SimpleCriteriaBuilder byProperty(String property, Object value) {
        // Not marked as root, so a dotted property is resolved through joins by resolvePath.
        return SimpleCriteriaBuilder.getInstance().add(Expression.forName(property).eq(value));
    }

    protected SimpleCriteriaBuilder byProperties(Map<String, Object> properties) {
        SimpleCriteriaBuilder builder = SimpleCriteriaBuilder.getInstance();
        // The entries are combined with AND. A null value becomes IS NULL and a Collection becomes
        // IN, as in toCriterion.
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            builder.add(Expression.forName(entry.getKey()).eq(entry.getValue()));
        }
        return builder;
    }

    protected Long count(SimpleCriteriaBuilder builder) {
        return count(entityClass, builder);
    }

    /**
     * The number of distinct entities of the given class that match the builder.
     */
    protected Long count(Class<?> rootClass, SimpleCriteriaBuilder builder) {
        Context context = new Context(rootClass);
        Criteria criteria = buildCriteria(builder, true, context);
        // A joined collection repeats the root row, so rowCount would overcount. A root with three
        // matching collection elements counts once under countDistinct of the id.
        criteria.setProjection(context.collectionJoined ? Projections.countDistinct(getIdName(rootClass)) : Projections.rowCount());
        Object result = criteria.uniqueResult();
        // An empty result is treated as a count of 0.
        return result == null ? 0L : ((Number) result).longValue();
    }

    /**
     * Hibernate criteria for the builder: restrictions, disjunctions, joins and orders (no paging).
     * For a count or projection the joins are not fetched and no order is added.
     */
    protected Criteria buildCriteria(SimpleCriteriaBuilder builder, boolean projection) {
        return buildCriteria(builder, projection, new Context(entityClass));
    }

    private Criteria buildCriteria(SimpleCriteriaBuilder builder, boolean projection, Context context) {
        Criteria criteria = createCriteria(context.rootClass);
        // The criteria must be in the Context before any resolvePath call, because alias() creates
        // its joins on it.
        context.criteria = criteria;
        // joinPath creates aliases for every association of the path. Only entity listings also
        // ask Hibernate to fetch the join, so projections do not load associations.
        for (String join : builder.getJoins()) {
            String alias = joinPath(context, join);
            if (!projection && alias != null) {
                criteria.setFetchMode(join, FetchMode.JOIN);
            }
        }
        // All plain expressions are added straight to the criteria, so they are combined with AND.
        for (List<Expression> expressions : builder.getCriteria().values()) {
            for (Expression expression : expressions) {
                criteria.add(toCriterion(context, expression));
            }
        }
        // Each disjunction list becomes one OR clause. Expressions sharing a conjunction group are
        // ANDed inside one branch: a, b in group g and c in group g give a OR (b AND c).
        for (List<Expression> expressions : builder.getDisjunctions().values()) {
            // An empty list is skipped, so it adds no clause.
            if (expressions.isEmpty()) {
                continue;
            }
            Disjunction disjunction = Restrictions.disjunction();
            Map<String, Conjunction> conjunctions = new HashMap<>();
            for (Expression expression : expressions) {
                Criterion criterion = toCriterion(context, expression);
                String group = expression.getConjunctionGroup();
                if (group == null) {
                    disjunction.add(criterion);
                } else {
                    Conjunction conjunction = conjunctions.get(group);
                    // The first member of a group creates its conjunction and places it in the
                    // disjunction at that point. Later members only fill it.
                    if (conjunction == null) {
                        conjunction = Restrictions.conjunction();
                        conjunctions.put(group, conjunction);
                        disjunction.add(conjunction);
                    }
                    conjunction.add(criterion);
                }
            }
            criteria.add(disjunction);
        }
        // Orders and the query cache flag apply only to entity listings. Counts and id projections
        // get neither.
        if (!projection) {
            for (Expression order : builder.getOrders()) {
                String path = resolvePath(context, order.getName(), order.isRoot());
                // Every order other than DESCENDING sorts ascending.
                criteria.addOrder(order.getOrder() == SimpleCriteriaBuilder.Order.DESCENDING ? Order.desc(path) : Order.asc(path));
            }
            criteria.setCacheable(builder.isQueryCache());
        }
        return criteria;
    }

    private Criterion toCriterion(Context context, Expression expression) {
        // A missing condition type means equality.
        Conditions type = expression.getType() != null ? expression.getType() : Conditions.eq;
        if (type == Conditions.rawSql) {
            // A raw SQL value is passed through as an SQL fragment, with no path resolution.
            return Restrictions.sqlRestriction(String.valueOf(expression.getValue()));
        }
        String path = resolvePath(context, expression.getName(), expression.isRoot());
        Object value = expression.getValue();
        switch (type) {
            case eq:
                // For eq, a null value means IS NULL, and a Collection or array means IN over all
                // its values.
                if (value == null) {
                    return Restrictions.isNull(path);
                }
                if (value instanceof Collection || value instanceof Object[]) {
                    return in(path, expression.getValues());
                }
                return Restrictions.eq(path, value);
            case ne:
                // For ne, a null value means IS NOT NULL.
                return value == null ? Restrictions.isNotNull(path) : Restrictions.ne(path, value);
            case gt:
                return Restrictions.gt(path, value);
            case ge:
                return Restrictions.ge(path, value);
            case lt:
                return Restrictions.lt(path, value);
            case le:
                return Restrictions.le(path, value);
            case like:
            case contains:
                // like and contains are the same condition, both built with likePattern.
                return Restrictions.like(path, likePattern(value));
            case in:
                return in(path, expression.getValues());
            case notIn:
                List<Object> excluded = expression.getValues();
                // Excluding no values filters nothing, so an always-true restriction is used
                // instead of an empty NOT IN.
                return excluded.isEmpty() ? Restrictions.sqlRestriction("1=1") : Restrictions.not(Restrictions.in(path, excluded));
            case between:
                // Only the first two values are used, as the lower and upper bounds.
                return Restrictions.between(path, expression.getValues().get(0), expression.getValues().get(1));
            case notBetween:
                return Restrictions.not(Restrictions.between(path, expression.getValues().get(0), expression.getValues().get(1)));
            case isNull:
                return Restrictions.isNull(path);
            case isNotNull:
                return Restrictions.isNotNull(path);
            case eqp:
                // For eqp, the value names a second property, which is resolved like the first and
                // compared column to column.
                return Restrictions.eqProperty(path, resolvePath(context, String.valueOf(value), expression.isRoot()));
            default:
                throw new IllegalArgumentException("Unsupported condition " + type);
        }
    }

    private static Criterion in(String path, List<Object> values) {
        // An empty value list matches nothing, so it is rendered as the always-false 1=0 instead
        // of an empty IN.
        return values.isEmpty() ? Restrictions.sqlRestriction("1=0") : Restrictions.in(path, values);
    }

    private static String likePattern(Object value) {
        String pattern = String.valueOf(value);
        // A value with no percent sign is wrapped, so abc becomes %abc%. A value that already has
        // one, like ab%, is used unchanged.
        return pattern.indexOf('%') >= 0 ? pattern : "%" + pattern + "%";
    }

    /**
     * Per-query state: the root class, the criteria that aliases are created on, and aliases
     * cached by property path so each association is joined once. It also holds whether any
     * collection was joined.
     */
    private static final class Context {
        private final Class<?> rootClass;
        private Criteria criteria;
        private final Map<String, String> aliases = new HashMap<>();
        private boolean collectionJoined;

        private Context(Class<?> rootClass) {
            this.rootClass = rootClass;
        }
    }

    private SessionFactoryImplementor getSessionFactory() {
        return (SessionFactoryImplementor) getSession().getSessionFactory();
    }

    protected String getIdName() {
        return getIdName(entityClass);
    }

    protected String getIdName(Class<?> rootClass) {
        // The identifier property name is read from the Hibernate metamodel for the given root
        // class.
        return getSessionFactory().getMetamodel().entityPersister(rootClass).getIdentifierPropertyName();
    }

    /**
     * Joins every association of the path, the last one included; returns its alias.
     */
    private String joinPath(Context context, String path) {
        // A dummy last segment makes resolvePath treat the whole join path as associations. For
        // example, a.b becomes a.b.x, which resolves to a_b.x, and a_b is returned.
        String resolved = resolvePath(context, path + ".x", false);
        return resolved.endsWith(".x") && resolved.length() > 2 ? resolved.substring(0, resolved.length() - 2) : null;
    }

    /**
     * Turns a dotted property path into an alias-qualified path, creating the left outer joins of
     * its associations. The id of a to-one association needs no join.
     */
    private String resolvePath(Context context, String path, boolean root) {
        // A root-marked or undotted path is used as given, with no joins.
        if (root || path.indexOf('.') < 0) {
            return path;
        }
        String[] segments = path.split("\\.");
        SessionFactoryImplementor factory = getSessionFactory();
        EntityPersister persister = factory.getMetamodel().entityPersister(context.rootClass);
        CompositeType component = null;
        String prefix = null;
        StringBuilder componentPath = new StringBuilder();
        // Only the segments before the last are walked. The last one is the property read on the
        // final alias or component.
        for (int i = 0; i < segments.length - 1; i++) {
            String segment = segments[i];
            Type type;
            // An unknown property in the entity or component is not an error here. The rest of the
            // path is then used unresolved.
            try {
                type = component != null ? componentType(component, segment) : persister.getPropertyType(segment);
            } catch (RuntimeException e) {
                logger.debug("Path {} is used as given: {}", path, e.getMessage());
                type = null;
            }
            // The path is qualified by the current alias and any components between. For example,
            // a.b.c with a and b entities resolves to a_b.c.
            String propertyPath = (prefix == null ? "" : prefix + ".") + componentPath + segment;
            if (type == null) {
                return propertyPath + "." + join(segments, i + 1);
            }
            if (type.isEntityType() || type.isCollectionType()) {
                EntityType entityType;
                if (type.isCollectionType()) {
                    Type elementType = ((CollectionType) type).getElementType(factory);
                    // Any collection segment sets the flag that switches list and count to
                    // distinct handling.
                    context.collectionJoined = true;
                    // With component elements, the next segments are looked up in the element's
                    // component type on the joined alias.
                    if (elementType.isComponentType()) {
                        component = (CompositeType) elementType;
                        entityType = null;
                    } else if (elementType.isEntityType()) {
                        component = null;
                        entityType = (EntityType) elementType;
                    } else {
                        // A collection of basic values is joined, and the remaining segments are
                        // appended to its alias.
                        return alias(context, propertyPath) + "." + join(segments, i + 1);
                    }
                } else {
                    entityType = (EntityType) type;
                    component = null;
                }
                if (entityType != null) {
                    persister = factory.getMetamodel().entityPersister(entityType.getAssociatedEntityName());
                    // A to-one association followed only by its id property needs no join.
                    // customer.id stays customer.id and is read from the foreign key.
                    if (!type.isCollectionType() && i == segments.length - 2
                            && segments[i + 1].equals(persister.getIdentifierPropertyName())) {
                        return propertyPath + "." + segments[i + 1];
                    }
                }
                // The new alias becomes the base for later segments, so the component path
                // collected so far is cleared.
                prefix = alias(context, propertyPath);
                componentPath.setLength(0);
            } else if (type.isComponentType()) {
                // An embedded component needs no join. Its name stays in the path, and the next
                // segment is typed from the component.
                component = (CompositeType) type;
                componentPath.append(segment).append('.');
            } else {
                // A basic property before the end cannot be walked further, so the rest of the
                // path is appended unchanged.
                return propertyPath + "." + join(segments, i + 1);
            }
        }
        return (prefix == null ? "" : prefix + ".") + componentPath + segments[segments.length - 1];
    }

    private String alias(Context context, String propertyPath) {
        // Cached aliases make repeated uses of one path in a query share a single join.
        String alias = context.aliases.get(propertyPath);
        if (alias == null) {
            alias = propertyPath.replace('.', '_');
            // A left outer join keeps roots that lack the association, which an inner join would
            // drop.
            context.criteria.createAlias(propertyPath, alias, JoinType.LEFT_OUTER_JOIN);
            context.aliases.put(propertyPath, alias);
        }
        return alias;
    }

    private static Type componentType(CompositeType component, String name) {
        // Properties are searched by name. A miss throws, which resolvePath catches and logs.
        String[] names = component.getPropertyNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return component.getSubtypes()[i];
            }
        }
        throw new IllegalArgumentException("No property " + name);
    }

    /**
     * The segments from the given index are joined with dots, so a, b, c from 1 gives b.c.
     */
    private static String join(String[] segments, int from) {
        StringBuilder result = new StringBuilder();
        for (int i = from; i < segments.length; i++) {
            if (result.length() > 0) {
                result.append('.');
            }
            result.append(segments[i]);
        }
        return result.toString();
    }

    // ---------------------------------------------------------------- initialization

    /**
     * Initializes the given association paths (dotted for nested ones) of a loaded entity.
     */
    protected void initialize(Object entity, Collection<String> paths) {
        // A null entity or path list does nothing. fetchEagerlyById relies on this when the id is
        // not found.
        if (entity == null || paths == null) {
            return;
        }
        for (String path : paths) {
            // Null or empty paths are skipped.
            if (path != null && !path.isEmpty()) {
                initializePath(entity, path);
            }
        }
    }

    private void initializePath(Object target, String path) {
        if (target == null) {
            return;
        }
        // Maps and collections are walked element by element with the same path. So items.product
        // initializes the product of every item.
        if (target instanceof Map) {
            for (Object value : ((Map<?, ?>) target).values()) {
                initializePath(value, path);
            }
            return;
        }
        if (target instanceof Collection) {
            for (Object element : (Collection<?>) target) {
                initializePath(element, path);
            }
            return;
        }
        // Proxies are replaced by their implementation, which loads it, so PropertyUtils reads the
        // real bean.
        Object bean = target instanceof HibernateProxy
                ? ((HibernateProxy) target).getHibernateLazyInitializer().getImplementation()
                : target;
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object value;
        try {
            value = PropertyUtils.getProperty(bean, head);
        } catch (Exception e) {
            throw new IllegalArgumentException("Can't read " + head + " of " + bean.getClass().getName(), e);
        }
        // The value read is initialized, then the rest of the path continues from it. A null value
        // stops the walk at the next call.
        Hibernate.initialize(value);
        if (dot >= 0) {
            initializePath(value, path.substring(dot + 1));
        }
    }
}
