/*
 * Hibernate repository for XML import objects. Query-by-example searches the example's concrete
 * entity class, and a bulk update clears the last-in-chain flag on every other version of a chain.
 */
package com.zallero.dorsadex.repository.xml.impl;

import com.zallero.dorsadex.repository.xml.IXmlImporterRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.model.Chain;
import com.zallero.requester.model.ChainVersion;
import java.util.List;
import org.hibernate.Hibernate;
import org.hibernate.criterion.Example;
import org.springframework.stereotype.Repository;

@Repository
public class XmlImporterRepository extends GenericRepository<XmlExportImportObject, Long> implements IXmlImporterRepository {

    /**
     * Examples are matched among the entities of the example's own class.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<XmlExportImportObject> findByExample(XmlExportImportObject example, String... excludeProperties) {
        // Hibernate's example matching already skips null properties; the named ones are excluded
        // as well.
        Example criterion = Example.create(example);
        for (String property : excludeProperties) {
            criterion.excludeProperty(property);
        }
        // Hibernate.getClass unwraps a proxy, so the criteria targets the real entity class and
        // not the proxy subclass.
        return createCriteria(Hibernate.getClass(example)).add(criterion).list();
    }

    /**
     * Every other version of the chain is no longer the last one.
     */
    @Override
    public void updateNotLastVersions(Chain chain) {
        ChainVersion version = chain.getVersion();
        // Without a version or a chain UUID there is nothing to match, so no update runs.
        if (version == null || version.getChainUuid() == null) {
            return;
        }
        // The entity name comes from the chain's concrete class. A null version UUID is bound as
        // an empty string instead of null, since an SQL <> against null is never true and would
        // match no row.
        getSession().createQuery("update " + Hibernate.getClass(chain).getName() + " set version.lastInChain = false"
                + " where version.chainUuid = :chainUuid and version.versionUuid <> :versionUuid")
                .setParameter("chainUuid", version.getChainUuid())
                .setParameter("versionUuid", version.getVersionUuid() == null ? "" : version.getVersionUuid())
                .executeUpdate();
    }
}
