/*
 * Compares the previous and current answer lists of a data store by answer id and, during
 * construction, works out which columns to add, drop, retype and rename. From those change sets it
 * builds one SQL script for the table. It can also apply the same changes to an ExternalDataStore
 * model, list the columns whose data a retype clears, and summarise the change for an audit log.
 * The constructor must keep its order: the safe-conversion table is filled first, then the change
 * sets, then the script, which reads both.
 */
package com.zallero.requester.service.datastore.impl;

import com.zallero.requester.model.Answer;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.ExternalDataStoreColumn;
import com.zallero.requester.model.enums.DataStoreColumnType;
import com.zallero.requester.service.datastore.convert.IDataStoreConvertService;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;

public class DataStoreStructureUpdateConfigurations {

    /**
     * The ALTER and UPDATE prefixes are appended without formatting, so the built script keeps the
     * literal %1$s where the table name belongs.
     */
    private static final String ALTER_TABLE_SCRIPT = "ALTER TABLE %1$s ";
    private static final String UPDATE_TABLE_SCRIPT = "UPDATE %1$s ";

    /**
     * RESTRICT makes the database refuse the drop when other objects depend on the column.
     */
    private static final String DROP_COLUMN_SCRIPT = "DROP COLUMN \"%s\" RESTRICT ";
    private static final String ADD_COLUMN_SCRIPT = "ADD COLUMN \"%1$s\" %2$s ";
    private static final String RENAME_COLUMN_SCRIPT = "RENAME COLUMN \"%1$s\" TO \"%2$s\"; ";
    /**
     * The USING clause casts the existing values to the new type with the :: cast, naming the old
     * column twice through %1$s.
     */
    private static final String CHANGE_TYPE_COLUMN_SCRIPT = "ALTER COLUMN \"%1$s\" TYPE %2$s USING \"%1$s\"::%2$s; ";
    private static final String CLEAR_COLUMN_SCRIPT = "SET \"%s\" = NULL; ";

    private static final String WARNING_INCOMPATIBLE_TYPE_CONVERSION = "All data will be lost";

    /**
     * Maps a source type to the target types treated as lossless; initSafeTypeConversionsMap fills
     * it once.
     */
    private final Map<DataStoreColumnType, List<DataStoreColumnType>> safeTypeConversionsMap = new HashMap<>();
    private final StringBuilder alterTableScript = new StringBuilder();
    private final IDataStoreConvertService dataStoreConvertService;
    private final List<ExternalDataStoreColumn> columnsToCreate = new ArrayList<>();
    private final List<ExternalDataStoreColumn> columnsToDelete = new ArrayList<>();
    /**
     * Keyed by the column built from the old answer and valued by the column from the current
     * answer, so keys carry the old name and type.
     */
    private final Map<ExternalDataStoreColumn, ExternalDataStoreColumn> columnsToChangeType = new HashMap<>();
    private final Map<ExternalDataStoreColumn, ExternalDataStoreColumn> columnsToRename = new HashMap<>();
    /**
     * Old names of columns whose values are set to NULL before a retype; filled while the script
     * is built.
     */
    private final List<String> conflictedDataStoreColumns = new ArrayList<>();
    /**
     * Holds messages handed in through addError; nothing in this class adds to it.
     */
    private final List<String> errors = new ArrayList<>();

    public DataStoreStructureUpdateConfigurations(List<Answer> oldAnswers, List<Answer> actualAnswers,
            IDataStoreConvertService dataStoreConvertService) {
        this.dataStoreConvertService = dataStoreConvertService;

        initSafeTypeConversionsMap();
        calculateColumnsChanges(oldAnswers, actualAnswers);
        createDataStoreUpdateScript();
    }

    /**
     * Every enum type gets the same one-element list holding TEXT, so only a change to TEXT counts
     * as safe. For example, a TEXT target passes isSafeTypeConversion, and any other target has
     * the column cleared first.
     */
    private void initSafeTypeConversionsMap() {
        List<DataStoreColumnType> conversions = new ArrayList<>();
        conversions.add(DataStoreColumnType.TEXT);

        for (DataStoreColumnType dataStoreColumnType : DataStoreColumnType.values()) {
            safeTypeConversionsMap.put(dataStoreColumnType, conversions);
        }
    }

    /**
     * Statement order matters: drops and adds first, then retypes, then renames. The retype
     * statements name the column by its old name and would miss it once it had been renamed.
     */
    private void createDataStoreUpdateScript() {
        alterTableScript
                .append(createDropAddColumnsScript())
                .append(createChangeTypeColumnScript())
                .append(createRenameColumnScript());
    }

    private StringBuilder createRenameColumnScript() {
        StringBuilder toRename = new StringBuilder();

        for (Entry<ExternalDataStoreColumn, ExternalDataStoreColumn> entry : columnsToRename.entrySet()) {
            ExternalDataStoreColumn oldColumn = entry.getKey();
            ExternalDataStoreColumn freshColumn = entry.getValue();

            // Each rename is its own ALTER TABLE statement, ended by the semicolon inside
            // RENAME_COLUMN_SCRIPT.
            toRename.append(ALTER_TABLE_SCRIPT).append(getRenameColumnScript(oldColumn, freshColumn));
        }
        return toRename;
    }

    private StringBuilder createChangeTypeColumnScript() {
        StringBuilder toChangeType = new StringBuilder();

        for (Entry<ExternalDataStoreColumn, ExternalDataStoreColumn> entry : columnsToChangeType.entrySet()) {
            ExternalDataStoreColumn oldColumn = entry.getKey();
            ExternalDataStoreColumn freshColumn = entry.getValue();
            // For an unsafe target the column is emptied first, so the cast in the following ALTER
            // meets only NULLs and the old values are lost. The old name is recorded as
            // conflicted.
            if (!isSafeTypeConversion(oldColumn, freshColumn)) {
                conflictedDataStoreColumns.add(oldColumn.getName());
                toChangeType.append(UPDATE_TABLE_SCRIPT).append(getClearColumnScript(oldColumn));
            }
            toChangeType.append(ALTER_TABLE_SCRIPT).append(getChangeTypeColumnScript(oldColumn, freshColumn));
        }
        return toChangeType;
    }


    /**
     * All drops and adds share one ALTER TABLE with the clauses joined by commas; for example,
     * deleting a and creating b gives ALTER TABLE %1$s DROP COLUMN "a" RESTRICT , ADD COLUMN "b"
     * <type> ; . With nothing to drop or add it returns an empty builder, so no bare ALTER TABLE
     * is emitted.
     */
    private StringBuilder createDropAddColumnsScript() {
        List<String> columnScripts = new ArrayList<>();
        StringBuilder result = new StringBuilder();

        for (ExternalDataStoreColumn externalDataStoreColumn : columnsToDelete) {
            columnScripts.add(getDropColumnScript(externalDataStoreColumn));
        }
        for (ExternalDataStoreColumn externalDataStoreColumn : columnsToCreate) {
            columnScripts.add(getAddColumnScript(externalDataStoreColumn));
        }

        String toDeleteCreateColumnsScript = StringUtils.join(columnScripts, ", ");
        if (!columnScripts.isEmpty()) {
            return result.append(ALTER_TABLE_SCRIPT).append(toDeleteCreateColumnsScript)
                    .append("; ");
        }
        return result;
    }

    /**
     * A deletion is an id missing from the current list, a creation is a null id, and an update is
     * an id present in both lists.
     */
    private void calculateColumnsChanges(List<Answer> oldAnswers, List<Answer> actualAnswers) {
        calculateColumnsToDelete(oldAnswers, actualAnswers);
        calculateColumnsToCreate(actualAnswers);
        calculateColumnsToUpdate(oldAnswers, actualAnswers);
    }

    public String getUpdateDataStoreStructureScript() {
        return alterTableScript.toString();
    }

    /**
     * Indexes answers by id. A later answer with the same id replaces the earlier one, and all
     * answers with a null id share the single null key.
     */
    private Map<Long, Answer> getAnswersMap(List<Answer> answers) {
        Map<Long, Answer> answerMap = new HashMap<>();
        for (Answer answer : answers) {
            answerMap.put(answer.getId(), answer);
        }
        return answerMap;
    }

    /**
     * An answer with no id has not been saved yet, so it becomes a new column.
     */
    private void calculateColumnsToCreate(List<Answer> actualAnswers) {
        for (Answer updatedAnswer : actualAnswers) {
            if (updatedAnswer.getId() == null) {
                columnsToCreate.add(convertAnswerToDataStoreColumn(updatedAnswer));
            }
        }
    }

    private void calculateColumnsToDelete(List<Answer> oldAnswers, List<Answer> actualAnswers) {
        Map<Long, Answer> actualAnswersMap = getAnswersMap(actualAnswers);
        Map<Long, Answer> oldAnswersMap = getAnswersMap(oldAnswers);
        for (Entry<Long, Answer> entry : oldAnswersMap.entrySet()) {
            Long id = entry.getKey();
            Answer answer = entry.getValue();
            // An old id absent from the current map means the answer was removed, so its column is
            // dropped.
            if (actualAnswersMap.get(id) == null) {
                columnsToDelete.add(convertAnswerToDataStoreColumn(answer));
            }
        }
    }

    private void calculateColumnsToUpdate(List<Answer> oldAnswers, List<Answer> actualAnswers) {
        Map<Long, Answer> freshAnswerMap = getAnswersMap(actualAnswers);
        Map<Long, Answer> oldAnswersMap = getAnswersMap(oldAnswers);
        for (Entry<Long, Answer> entry : freshAnswerMap.entrySet()) {
            Long id = entry.getKey();
            Answer answer = entry.getValue();
            // The null check skips unsaved answers, which all sit under the null key of
            // freshAnswerMap. One answer can land in both maps below when both its code and its
            // type code changed.
            if (id != null && oldAnswersMap.get(id) != null) {
                // A changed answer code means a changed column name.
                if (!answer.getAnswerCode().equals(oldAnswersMap.get(id).getAnswerCode())) {
                    columnsToRename.put(convertAnswerToDataStoreColumn(oldAnswersMap.get(id)),
                            convertAnswerToDataStoreColumn(answer));
                }
                // A changed answer type code means a changed column type.
                if (!answer.getAnswerTypeCode().equals(oldAnswersMap.get(id).getAnswerTypeCode())) {
                    columnsToChangeType.put(convertAnswerToDataStoreColumn(oldAnswersMap.get(id)),
                            convertAnswerToDataStoreColumn(answer));
                }
            }
        }
    }

    /**
     * Every column passes through dataStoreConvertService, so the names and types here are
     * whatever that service derives from the answer.
     */
    private ExternalDataStoreColumn convertAnswerToDataStoreColumn(Answer answer) {
        return dataStoreConvertService.convertToColumn(answer);
    }

    private String getDropColumnScript(ExternalDataStoreColumn column) {
        return String.format(DROP_COLUMN_SCRIPT, column.getName());
    }

    private String getAddColumnScript(ExternalDataStoreColumn column) {
        return String.format(ADD_COLUMN_SCRIPT, column.getName(), column.getType());
    }

    private String getRenameColumnScript(ExternalDataStoreColumn columnFrom, ExternalDataStoreColumn columnTo) {
        return String.format(RENAME_COLUMN_SCRIPT, columnFrom.getName(), columnTo.getName());
    }

    private String getChangeTypeColumnScript(ExternalDataStoreColumn columnFrom, ExternalDataStoreColumn columnTo) {
        // Uses the old name because retype statements run before renames in the script.
        return String.format(CHANGE_TYPE_COLUMN_SCRIPT, columnFrom.getName(), columnTo.getType());
    }

    private String getClearColumnScript(ExternalDataStoreColumn oldColumn) {
        return String.format(CLEAR_COLUMN_SCRIPT, oldColumn.getName());
    }

    /**
     * A source type missing from the map, such as null, gives false. Otherwise the result is true
     * only when the target type is listed for that source.
     */
    private boolean isSafeTypeConversion(ExternalDataStoreColumn fromColumn, ExternalDataStoreColumn toColumn) {
        return safeTypeConversionsMap.get(fromColumn.getType()) != null &&
                safeTypeConversionsMap.get(fromColumn.getType()).contains(toColumn.getType());
    }

    /**
     * Applies the same changes to the model in place and returns it. It drops columns by name and
     * appends new ones, then retypes before renaming, since both of those steps look the column up
     * by its old name.
     */
    public ExternalDataStore updateExternalDataStore(ExternalDataStore dataStore) {
        for (ExternalDataStoreColumn column : columnsToDelete) {
            dataStore.getColumns().remove(dataStore.getColumnByName(column.getName()));
        }
        for (ExternalDataStoreColumn column : columnsToCreate) {
            dataStore.getColumns().add(column);
        }
        for (Entry<ExternalDataStoreColumn, ExternalDataStoreColumn> entry : columnsToChangeType.entrySet()) {
            ExternalDataStoreColumn oldColumn = entry.getKey();
            ExternalDataStoreColumn freshColumn = entry.getValue();
            dataStore.getColumnByName(oldColumn.getName()).setType(freshColumn.getType());

        }
        for (Entry<ExternalDataStoreColumn, ExternalDataStoreColumn> entry : columnsToRename.entrySet()) {
            ExternalDataStoreColumn oldColumn = entry.getKey();
            ExternalDataStoreColumn freshColumn = entry.getValue();
            dataStore.getColumnByName(oldColumn.getName()).setName(freshColumn.getName());
        }
        return dataStore;
    }

    public List<String> getConflictedDataStoreColumns() {
        return conflictedDataStoreColumns;
    }

    public void addError(String error) {
        errors.add(error);
    }

    public List<String> getErrors() {
        return errors;
    }

    /**
     * Builds sections in the order added, deleted, renamed, type modified, each only when it is
     * non-empty; the renamed and retyped sections list old names. For example, adding a and b
     * alone yields "Added columns: a,b;", and no change yields an empty string.
     */
    public String getAuditDecription() {
        String res = "";
        if (!columnsToCreate.isEmpty()) {
            String joinedNames = joinColumnNames(columnsToCreate);
            res += String.format("Added columns: %s;", joinedNames);
        }
        if (!columnsToDelete.isEmpty()) {
            String joinedNames = joinColumnNames(columnsToDelete);
            res += String.format("Deleted columns: %s;", joinedNames);
        }
        if (!columnsToRename.isEmpty()) {
            String joinedNames = joinColumnNames(columnsToRename.keySet());
            res += String.format("Renamed columns: %s;", joinedNames);
        }
        if (!columnsToChangeType.isEmpty()) {
            String joinedNames = joinColumnNames(columnsToChangeType.keySet());
            res += String.format("Type mofidied columns: %s;", joinedNames);
        }
        return res;
    }

    /**
     * Joins the names with a comma and no space.
     */
    private String joinColumnNames(Collection<ExternalDataStoreColumn> columns) {
        List<String> names = new ArrayList<>(columns.size());
        for (ExternalDataStoreColumn column : columns) {
            names.add(column.getName());
        }
        return Joiner.on(',').join(names);
    }
}
