/*
 * Hibernate queries and updates for stored files and for the run-bound FileEntity subtype. Reads
 * pick the newest matching row by descending id. Writes flush right away, so their changes reach
 * the database inside the caller's transaction. convertFileToFileEntityWithRun turns a file that
 * is not yet a FileEntity into a run's main-data file in place, keeping its id. It does so by
 * rewriting the inheritance tables with native SQL, whose table and column names come from
 * Hibernate metadata through persister.
 */
package com.zallero.dorsadex.repository.file.impl;

import com.zallero.dorsadex.repository.file.IFileBaseRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.FileBase;
import com.zallero.requester.model.FileEntity;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.FileDataType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.hibernate.Hibernate;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class FileBaseRepository extends GenericRepository<FileBase, Long> implements IFileBaseRepository {

    /**
     * This is the allowed shape of the property name that getFileColumn splices into its query
     * text: a single identifier with no dots, spaces or operators. For example, "uuid" passes,
     * while "run.id" and "id or 1=1" fail.
     */
    private static final Pattern PROPERTY_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    @Override
    @Transactional(readOnly = true)
    public FileBase getByDataStoreIdWithSeparator(Long dataStoreId) {
        // Only files with a separator qualify; descending id with a limit of one gives the newest,
        // e.g. if ids 4 and 9 match, 9 is returned.
        List<FileBase> result = getSession().createQuery("from FileBase f where f.dataStore.id = :dataStoreId"
                + " and f.separator is not null order by f.id desc", FileBase.class)
                .setParameter("dataStoreId", dataStoreId)
                .setMaxResults(1)
                .list();
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    @Transactional(readOnly = true)
    public Object getFileColumn(String column, Long runId, FileDataType fileDataType) {
        // Null or non-identifier names are rejected before they reach the query string, since a
        // property name cannot be a bound parameter.
        if (column == null || !PROPERTY_NAME.matcher(column).matches()) {
            throw new IllegalArgumentException("Not a file property: " + column);
        }
        // Returns the chosen property of the run's newest FileEntity of that data type; the
        // value's type depends on the property, hence Object.
        List<Object> result = getSession().createQuery("select f." + column + " from FileEntity f"
                + " where f.run.id = :runId and f.fileDataType = :fileDataType order by f.id desc", Object.class)
                .setParameter("runId", runId)
                .setParameter("fileDataType", fileDataType)
                .setMaxResults(1)
                .list();
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    public int updateFileType(String fileType, Long id) {
        // The entity is loaded and changed rather than bulk-updated, so the session's copy matches
        // the database; the result is only ever 0 or 1.
        FileBase file = getById(id);
        if (file == null) {
            return 0;
        }
        file.setType(fileType);
        // Flush writes the new type now rather than at commit.
        flush();
        return 1;
    }

    @Override
    public void deleteFileEntityByRunId(Long runId, FileDataType fileDataType) {
        // Every matching file is loaded instead of bulk-deleted, so each one can be unlinked from
        // its run before it is deleted.
        List<FileEntity> files = getSession().createQuery("from FileEntity f where f.run.id = :runId"
                + " and f.fileDataType = :fileDataType", FileEntity.class)
                .setParameter("runId", runId)
                .setParameter("fileDataType", fileDataType)
                .list();
        for (FileEntity file : files) {
            if (file.getRun() != null) {
                // Removing the file from the run's files collection keeps a loaded Run from still
                // holding the deleted file.
                file.getRun().getFiles().remove(file);
            }
            getSession().delete(file);
        }
        // Flush so the deletes reach the database before the method returns.
        flush();
    }

    @Override
    @Transactional(readOnly = true)
    public List<Long> filterRunIdsByFileExist(List<Long> runIds, List<FileDataType> dataTypes) {
        // A null or empty list returns an empty list without querying, which also keeps an empty
        // IN () out of the query.
        if (runIds == null || runIds.isEmpty() || dataTypes == null || dataTypes.isEmpty()) {
            return new ArrayList<>();
        }
        // Returns distinct run ids in the database's order, not the input order; ids with no file
        // of those types are dropped.
        return getSession().createQuery("select distinct f.run.id from FileEntity f where f.run.id in (:runIds)"
                + " and f.fileDataType in (:dataTypes)", Long.class)
                .setParameterList("runIds", runIds)
                .setParameterList("dataTypes", dataTypes)
                .list();
    }

    @Override
    public void convertFileToFileEntityWithRun(String fileUuid, Long runId) {
        // An unknown uuid fails with IllegalArgumentException before anything is changed.
        FileBase file = getByProperty("uuid", fileUuid);
        if (file == null) {
            throw new IllegalArgumentException("No file with uuid " + fileUuid);
        }
        // load returns a reference to the Run without necessarily reading its row.
        Run run = getSession().load(Run.class, runId);
        // A file that is already a FileEntity is just relinked and marked MAIN_DATA through the
        // entity itself.
        if (file instanceof FileEntity) {
            FileEntity fileEntity = (FileEntity) file;
            fileEntity.setRun(run);
            fileEntity.setFileDataType(FileDataType.MAIN_DATA);
            flush();
            return;
        }
        // The file keeps its row and id; only its subclass row changes to that of a run file.
        flush();
        // Flush first so any pending changes to the file are written before it is evicted and its
        // rows are rewritten behind Hibernate's back.
        Long id = file.getId();
        // Hibernate.getClass unwraps a proxy, so the persister found is for the file's real
        // subclass, whose table holds the row to drop.
        AbstractEntityPersister source = persister(Hibernate.getClass(file));
        AbstractEntityPersister target = persister(FileEntity.class);
        String idColumn = target.getIdentifierColumnNames()[0];
        // Eviction removes the old-type instance from the session, so a later read of this id is
        // not answered from that stale copy.
        getSession().evict(file);
        // Adds the FileEntity row under the same id, storing the data type as the enum name
        // MAIN_DATA.
        getSession().createNativeQuery("insert into " + target.getTableName() + " (" + idColumn + ", "
                + target.getPropertyColumnNames("fileDataType")[0] + ") values (:id, :fileDataType)")
                .setParameter("id", id)
                .setParameter("fileDataType", FileDataType.MAIN_DATA.name())
                .executeUpdate();
        // The old subclass row is deleted unless its table is the one that holds the run column,
        // which the update below still needs.
        if (!source.getTableName().equals(target.getPropertyTableName("run"))) {
            getSession().createNativeQuery("delete from " + source.getTableName() + " where " + idColumn + " = :id")
                    .setParameter("id", id)
                    .executeUpdate();
        }
        // Last step: set the run column, in whichever table Hibernate maps it, to the given run.
        getSession().createNativeQuery("update " + target.getPropertyTableName("run") + " set "
                + target.getPropertyColumnNames("run")[0] + " = :runId where " + idColumn + " = :id")
                .setParameter("runId", runId)
                .setParameter("id", id)
                .executeUpdate();
    }

    /**
     * Looks up Hibernate's persister for a class so its table and column names can be read; the
     * casts assume a Hibernate session factory and a table-based persister.
     */
    private AbstractEntityPersister persister(Class<?> entityClass) {
        SessionFactoryImplementor factory = (SessionFactoryImplementor) getSession().getSessionFactory();
        return (AbstractEntityPersister) factory.getMetamodel().entityPersister(entityClass);
    }
}
