/*
 * Finds and updates chain elements by the UUIDs held in their embedded version. Each HQL query is
 * built against the concrete mapped class of the element passed in, so one repository serves every
 * Chain subclass. Lookups return nothing when the version or the UUID they need is missing. The
 * update copies a package element's version fields onto a stored element in one bulk statement.
 */
package com.zallero.dorsadex.repository.project.impl;

import com.zallero.dorsadex.repository.project.IChainRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.Chain;
import com.zallero.requester.model.ChainVersion;
import java.util.ArrayList;
import java.util.List;
import org.hibernate.Hibernate;
import org.springframework.stereotype.Repository;

@Repository
public class ChainRepository extends GenericRepository<Chain, Long> implements IChainRepository {

    /**
     * The HQL name of the chain's entity (the class of the element, not the abstract chain).
     */
    static String entityName(Chain chain) {
        // Hibernate.getClass unwraps a lazy proxy to its real class, so the query names the mapped
        // entity and not the proxy's generated subclass.
        return Hibernate.getClass(chain).getName();
    }

    @Override
    public Chain findSameVersion(Chain chain) {
        ChainVersion version = chain.getVersion();
        if (version == null || version.getVersionUuid() == null) {
            return null;
        }
        // Ordering by id with a limit of 1 picks the lowest-id element when several share the
        // version UUID.
        List<?> result = getSession().createQuery("from " + entityName(chain) + " c"
                + " where c.version.versionUuid = :versionUuid order by c.id")
                .setParameter("versionUuid", version.getVersionUuid())
                .setMaxResults(1)
                .list();
        return result.isEmpty() ? null : (Chain) result.get(0);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<? extends Chain> findAllChainVersions(Chain chain) {
        ChainVersion version = chain.getVersion();
        if (version == null || version.getChainUuid() == null) {
            return new ArrayList<>();
        }
        // The query is untyped, so the cast is unchecked; its rows are instances of the chain's
        // concrete class.
        return (List<? extends Chain>) getSession().createQuery("from " + entityName(chain) + " c"
                + " where c.version.chainUuid = :chainUuid order by c.id")
                .setParameter("chainUuid", version.getChainUuid())
                .list();
    }

    /**
     * Gives the stored element the version of the package element.
     */
    @Override
    public void updateVersion(Chain persistedChain, Chain packageChain) {
        ChainVersion version = packageChain.getVersion();
        // A package element without a version leaves the stored element untouched.
        if (version == null) {
            return;
        }
        // A bulk HQL update writes straight to the database and bypasses the session, so an
        // already loaded persistedChain keeps its old version values in memory. getIdentifier
        // requires persistedChain to be attached to the current session.
        getSession().createQuery("update " + entityName(persistedChain) + " set version.chainUuid = :chainUuid,"
                + " version.versionUuid = :versionUuid, version.componentUuid = :componentUuid,"
                + " version.lastModified = :lastModified, version.lastInChain = :lastInChain where id = :id")
                .setParameter("chainUuid", version.getChainUuid())
                .setParameter("versionUuid", version.getVersionUuid())
                .setParameter("componentUuid", version.getComponentUuid())
                .setParameter("lastModified", version.getLastModified())
                .setParameter("lastInChain", version.isLastInChain())
                .setParameter("id", getSession().getIdentifier(persistedChain))
                .executeUpdate();
    }
}
