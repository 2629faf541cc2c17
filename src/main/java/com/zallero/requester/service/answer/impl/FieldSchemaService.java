/*
 * Builds field schemas automatically, either from data store columns or from plain header names,
 * turning each column into an Answer with a sequence number. Column types are mapped to answer
 * type codes, and the matching AnswerType is fetched once for each distinct column type. Soft
 * delete is allowed only when no data store, run or use case depends on the schema. findAll lists
 * active schemas only. Data store structure changes are passed straight to the data store service.
 */
package com.zallero.requester.service.answer.impl;

import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AnswerType;
import com.zallero.requester.model.AnswerTypeEnum;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.FieldSchema;
import com.zallero.requester.model.enums.DataStoreColumnType;
import com.zallero.requester.model.enums.EntityStatus;
import com.zallero.requester.model.enums.Origination;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.answer.IAnswerTypeService;
import com.zallero.requester.service.answer.IFieldSchemaService;
import com.zallero.requester.service.audit.DataStoreAuditContext;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.datastore.impl.DataStoreStructureUpdateConfigurations;
import com.zallero.utils.UUIDUtils;
import com.zallero.dorsadex.repository.answer.IFieldSchemaRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class FieldSchemaService extends BaseService<FieldSchema, Long> implements IFieldSchemaService {

    /**
     * First sequence number given to answers built from data store columns.
     */
    public static final int DEFAULT_START_SEQUENCE_NUMBER = 1;

    private static final Logger logger = LoggerFactory.getLogger(FieldSchemaService.class);
    /**
     * Filled once in the static block; a column type not listed here makes generateAnswerTypeMap
     * throw IllegalArgumentException.
     */
    private static final Map<DataStoreColumnType, AnswerTypeEnum> DATASTORE_COLUMN_MAPPING = new HashMap<DataStoreColumnType, AnswerTypeEnum>();

    static {
        DATASTORE_COLUMN_MAPPING.put(DataStoreColumnType.TEXT, AnswerTypeEnum.FREE_TEXT);
        DATASTORE_COLUMN_MAPPING.put(DataStoreColumnType.INTEGER, AnswerTypeEnum.NUMBER);
        DATASTORE_COLUMN_MAPPING.put(DataStoreColumnType.DATE, AnswerTypeEnum.DATE);
        DATASTORE_COLUMN_MAPPING.put(DataStoreColumnType.TIMESTAMP, AnswerTypeEnum.DATE_TIME);
    }

    /**
     * Not required, so the field stays null when no such bean exists, and getRepository then
     * returns null.
     */
    @Autowired(required = false)
    private IFieldSchemaRepository repository;

    @Autowired
    private IAnswerTypeService answerTypeService;

    @Autowired
    private IExternalDataStoreService dataStoreService;

    @Override
    protected IFieldSchemaRepository getRepository() {
        return repository;
    }

    @Override
    public boolean softDelete(FieldSchema fieldSchema) {
        Long id = fieldSchema.getId();
        // Checks run in order and short-circuit, so the run and use case count queries run only if
        // no data store uses the schema.
        if (dataStoreService.getDataStoresByFieldScheme(fieldSchema).isEmpty()
                && !isFieldSchemaDependsOnRuns(fieldSchema)
                && !isFieldSchemaDependsOnUseCases(fieldSchema)
                ) {
            // Any exception from saving is logged and reported as false rather than propagated.
            try {
                fieldSchema.setStatus(EntityStatus.DELETED);
                getRepository().saveOrUpdate(fieldSchema);
                logger.debug("Entity #{} was soft deleted", id);
                return true;
            } catch (Exception e) {
                logger.debug("Entity #{} cannot be soft deleted", id);
                return false;
            }
        } else {
            logger.debug("Entity #{} cannot be soft deleted", id);
            return false;
        }
    }

    @Override
    public List<FieldSchema> findAll() {
        // Only ACTIVE schemas are listed, so soft-deleted ones disappear from this view.
        return getRepository().findByProperty("status", EntityStatus.ACTIVE);
    }

    @Override
    public void updateDataStoreStructure(final List<ExternalDataStore> dataStoresToUpdate,
                                         DataStoreStructureUpdateConfigurations dataStoreStructureUpdateConfigurations,
                                         List<String> errors,
                                         DataStoreAuditContext auditContext) {
        dataStoreService.alterTable(dataStoresToUpdate, dataStoreStructureUpdateConfigurations, errors, auditContext);
    }

    @Override
    public FieldSchema buildFieldSchemaByDataStoreColumns(String name, Map<String, DataStoreColumnType> columns) {
        // Answers are numbered from 1 in the map's iteration order; an ordered map {title=TEXT,
        // count=INTEGER} gives title #1 as FREE_TEXT and count #2 as NUMBER.
        List<Answer> answers = createAnswers(columns, DEFAULT_START_SEQUENCE_NUMBER);
        FieldSchema fieldSchema = createFieldSchema(name, answers);
        return save(fieldSchema);
    }

    @Override
    public List<Answer> createAnswers(Map<String, DataStoreColumnType> columns, int startSequenceNumber) {
        List<Answer> answers = new ArrayList<Answer>(columns.size());
        // Collapsing the values to distinct types means each AnswerType is fetched once, however
        // many columns share it.
        Set<DataStoreColumnType> columnTypes = new HashSet<DataStoreColumnType>(columns.values());
        // Throws before any answer is built if any column type has no mapping.
        Map<DataStoreColumnType, AnswerType> typeMap = generateAnswerTypeMap(columnTypes);
        int sequenceNumber = startSequenceNumber;
        for (Map.Entry<String, DataStoreColumnType> entry : columns.entrySet()) {
            DataStoreColumnType columnType = entry.getValue();
            final String column = entry.getKey();
            AnswerType answerType = typeMap.get(columnType);
            Answer answer = createAnswer(column, answerType, sequenceNumber);

            // DATE and DATE_TIME answers get a date pattern in their options, the second using a
            // 12-hour clock with an am/pm marker; other types keep the null options set by
            // createAnswer.
            AnswerTypeEnum type = answerType.getType();
            switch (type) {
                case DATE:
                    answer.setOptions("MM/dd/yyyy");
                    break;
                case DATE_TIME:
                    answer.setOptions("MM/dd/yyyy HH:mm aaa");
                    break;
                default:
                    break;
            }

            answers.add(answer);
            sequenceNumber++;
        }
        return answers;
    }

    private Map<DataStoreColumnType, AnswerType> generateAnswerTypeMap(Set<DataStoreColumnType> columnTypes) {
        Map<DataStoreColumnType, AnswerType> typeMap = new HashMap<DataStoreColumnType, AnswerType>();
        for (DataStoreColumnType columnType : columnTypes) {
            AnswerTypeEnum answerType = DATASTORE_COLUMN_MAPPING.get(columnType);
            if (answerType != null) {
                // The AnswerType is looked up by the enum's string form as its code.
                typeMap.put(columnType, answerTypeService.getByCode(answerType.toString()));
            } else {
                throw new IllegalArgumentException("Unsupported column type " + columnType.toString());
            }
        }
        return typeMap;
    }

    @Override
    public FieldSchema buildFieldSchemaByDataStoreHeaders(String fieldSchemeName, String[] headerNames) {
        List<Answer> answers = new ArrayList<Answer>(headerNames.length);
        AnswerType answerType = answerTypeService.getByCode(AnswerTypeEnum.FREE_TEXT.name());
        for (int headerIndex = 0; headerIndex < headerNames.length; headerIndex++) {
            // Every header becomes a FREE_TEXT answer numbered by array position plus one, so
            // ["a","b"] gives a #1 and b #2; an empty array yields a schema with no answers.
            Answer answer = createAnswer(headerNames[headerIndex], answerType, headerIndex + 1);
            answers.add(answer);
        }
        FieldSchema fieldSchema = createFieldSchema(fieldSchemeName, answers);
        return save(fieldSchema);
    }

    private Answer createAnswer(String answerCode, AnswerType answerType, int sequenceNumber) {
        // The column name serves as both answer text and answer code, and every flag and optional
        // field is set explicitly to false or null.
        Answer answer = new Answer();
        answer.setAnswer(answerCode);
        answer.setAnswerCode(answerCode);
        answer.setAnswerTypeObject(answerType);
        answer.setSequenceNumber(sequenceNumber);
        answer.setAllowNA(false);
        answer.setRequired(false);
        answer.setShuffle(false);
        answer.setDoNotUseInAdjudication(false);
        answer.setDefaultValue(null);
        answer.setHtmlClasses(null);
        answer.setDataStoreId(null);
        answer.setOptions(null);
        answer.setAnswerHtml(null);
        answer.setCategory(null);
        answer.setOriginalDocumentSource(null);
        return answer;
    }

    private FieldSchema createFieldSchema(String name, List<Answer> answers) {
        // Each schema gets a fresh UUID, uses its name as description too, and is marked as
        // created automatically.
        FieldSchema fieldSchema = new FieldSchema(UUIDUtils.generateUUID());
        fieldSchema.setOrigination(Origination.CREATED_AUTOMATICALLY);
        fieldSchema.setName(name);
        fieldSchema.setDescription(name);
        fieldSchema.setAnswers(answers);
        return fieldSchema;
    }


    @Override
    public List<ExternalDataStore> getDataStoresByFieldScheme(FieldSchema fieldSchema) {
        return dataStoreService.getDataStoresByFieldScheme(fieldSchema);
    }

    @Override
    public boolean isFieldSchemaDependsOnAnswers(FieldSchema fieldSchema) {
        // The schema counts as depending on answers when the repository reports at least one
        // dependent answer.
        return getRepository().getDependentAnswerCount(fieldSchema) > 0;
    }

    private boolean isFieldSchemaDependsOnRuns(FieldSchema fieldSchema) {
        return getRepository().getDependentRunCount(fieldSchema) > 0;
    }

    private boolean isFieldSchemaDependsOnUseCases(FieldSchema fieldSchema) {
        return getRepository().getDependentUseCaseCount(fieldSchema) > 0;
    }
}
