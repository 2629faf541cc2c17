/*
 * Serves Answer entities through answerRepository and links answers to external data stores that
 * have both a "name" and an "id" column. Such a store's rows become an options string of the form
 * "label=value|label=value". As a data store change observer it rewrites the stored options of
 * answers tied to a changed store, using the same conversion. It also reorders a field schema's
 * answers by code and renumbers them before merging the schema back. The class-level annotation
 * runs each public method in a transaction.
 */
package com.zallero.requester.service.answer.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.FieldSchema;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.answer.IAnswerService;
import com.zallero.requester.service.datastore.IDataStoreChangeObservers;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.dorsadex.repository.answer.IAnswerRepository;
import com.zallero.dorsadex.repository.answer.IFieldSchemaRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class AnswerService extends BaseService<Answer, Long> implements IAnswerService,
        IDataStoreChangeObservers {
    private final static Logger logger = LoggerFactory.getLogger(AnswerService.class);

    /**
     * Returned instead of an empty string when a data store has no rows, so the options string
     * still holds one label=value pair.
     */
    private static final String DEFAULT_OPTION_VALUE = "N/A=n/a";
    private static final String ID_COLUMN_NAME_FOR_DATA_STORE = "id";
    private static final String NAME_COLUMN_NAME_FOR_DATA_STORE = "name";
    private static final String CATEGORY0_COLUMN_NAME_FOR_DATA_STORE = "category0";

    @Autowired
    private IAnswerRepository answerRepository;

    @Autowired
    private IExternalDataStoreService dataStoreService;

    @Autowired
    private IFieldSchemaRepository fieldSchemaRepository;

    @Override
    public List<Answer> getByCodeAndQuestionId(String answerCode, Long questionId) {
        logger.trace("Looking for answer with code {} and question id #{}", answerCode, questionId);
        return answerRepository.getByCodeAndQuestionId(answerCode, questionId);
    }

    @Override
    public List<ExternalDataStore> getAvailableDataStores() {
        List<ExternalDataStore> dataStores = new ArrayList<ExternalDataStore>();
        // Only stores where getColumnByName finds both the name and the id column are offered as
        // option sources.
        for (ExternalDataStore dataStore : dataStoreService.findAll("columns")) {
            if (isDataStoreContainsIdAndNameColumns(dataStore)) {
                dataStores.add(dataStore);
            }
        }
        return dataStores;
    }


    @Override
    public String getOptionsFromDataStore(Long dataStoreId) {
        ExternalDataStore dataStore = dataStoreService.getById(dataStoreId);
        // Fetches the store by id, reads the name and id values of each row, and joins them; rows
        // {name=Red,id=1} and {name=Blue,id=2} give "Red=1|Blue=2".
        return convertToOptionsFormat(
                dataStoreService.getColumnValues(dataStore, NAME_COLUMN_NAME_FOR_DATA_STORE, ID_COLUMN_NAME_FOR_DATA_STORE),
                NAME_COLUMN_NAME_FOR_DATA_STORE,
                ID_COLUMN_NAME_FOR_DATA_STORE
        );
    }

    @Override
    public void onDataStoreChanged(ExternalDataStore dataStore) {
        // Stores lacking either column are skipped, so answers linked to them keep their previous
        // options.
        if (isDataStoreContainsIdAndNameColumns(dataStore)) {
            // getOptionsFromDataStore reloads the store by its id rather than reading rows from
            // the passed object.
            answerRepository.updateAnswersOptionsFromDataStore(dataStore.getId(),
                    getOptionsFromDataStore(dataStore.getId()));
        }
    }

    @Override
    protected IGenericRepository<Answer, Long> getRepository() {
        return answerRepository;
    }


    /**
     * Builds options in the form "label=value|label=value|...".
     */
    private String convertToOptionsFormat(List<Map<String, String>> columnsValues, String label, String value) {
        // An empty row list yields "N/A=n/a".
        if (columnsValues.isEmpty()) {
            return DEFAULT_OPTION_VALUE;
        }
        List<String> options = new ArrayList<String>(columnsValues.size());
        // Each row becomes label=value; a row missing a key contributes the text "null" through
        // string concatenation, for example "null=3".
        for (Map<String, String> row : columnsValues) {
            options.add(
                    row.get(label) +
                            "=" +
                            row.get(value)
            );
        }
        return StringUtils.join(options, "|");
    }

    @Override
    public List<ExternalDataStore> getDataStoresForTaxonomy() {
        List<ExternalDataStore> dataStores = new ArrayList<ExternalDataStore>();
        for (ExternalDataStore dataStore : dataStoreService.findAll("columns")) {
            if (isDataStoreContainsTaxonomyColumns(dataStore)) {
                dataStores.add(dataStore);
            }
        }
        return dataStores;
    }

    /**
     * A store counts as a taxonomy source when it has a category0 column, whatever its other
     * columns.
     */
    private boolean isDataStoreContainsTaxonomyColumns(ExternalDataStore externalDataStore) {
        return externalDataStore.getColumnByName(CATEGORY0_COLUMN_NAME_FOR_DATA_STORE) != null;
    }

    private boolean isDataStoreContainsIdAndNameColumns(ExternalDataStore externalDataStore) {
        return externalDataStore.getColumnByName(NAME_COLUMN_NAME_FOR_DATA_STORE) != null
                && externalDataStore.getColumnByName(ID_COLUMN_NAME_FOR_DATA_STORE) != null;
    }


    @Transactional(readOnly = true)
    @Override
    public List<Long> getFrequentlyUsedAnswerTypeIds(Long excludeAnswerTypeId,
                                                     boolean excludeChildAnswerTypes,
                                                     Boolean forHumanTask, Boolean forMachineConfig, Boolean forFieldScheme) {
        return answerRepository.getFrequentlyUsedAnswerTypeIds(excludeAnswerTypeId, excludeChildAnswerTypes,
                forHumanTask, forMachineConfig, forFieldScheme);
    }

    @Override
    public void sortAnswersLexicographically(Long fieldSchemaId) {
        // The schema's own answer list is sorted in place by ANSWER_CODE_COMPARATOR.
        // renumerateAnswers runs afterwards so it sees the new order, and merge then writes the
        // schema back with the reordered list.
        FieldSchema fetchedFieldSchema = fieldSchemaRepository.getById(fieldSchemaId);
        List<Answer> answers = fetchedFieldSchema.getAnswers();
        Collections.sort(answers, Answer.ANSWER_CODE_COMPARATOR);
        AnswerUtils.renumerateAnswers(answers);
        fieldSchemaRepository.merge(fetchedFieldSchema);
        logger.debug("Answers of field schema {} were sorted lexicographically", fieldSchemaId);
    }

    @Override
    public List<Answer> loadQuestionAnswers(long questionId) {
        return answerRepository.loadQuestionAnswers(questionId);
    }

}
