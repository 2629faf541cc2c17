package com.zallero.requester.service.answer;

import com.zallero.requester.model.Answer;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.service.IBaseService;

import java.util.List;

/**
 * The Interface IAnswerService.
 */
public interface IAnswerService extends IBaseService<Answer, Long> {

  /**
   * Gets the by code and question id.
   *
   * @param code the code
   * @param questionId the question id
   * @return the by code and question id
   */
  List<Answer> getByCodeAndQuestionId(String code, Long questionId);

  /**
   * Method for getting all DataStore from db.
   *
   * @return the available data stores
   */
  List<ExternalDataStore> getAvailableDataStores();

  /**
   * Get options from data store as delimited string.
   *
   * @param dataStoreId the data store id
   * @return the options from data store
   */
  String getOptionsFromDataStore(Long dataStoreId);

  /**
   * Returns list of Ids of answer's types that have been used for creating answers for question
   * with questionId.
   *
   * @param questionId The question Id
   * @param hasMachinePipe hasMachinePipe
   * @return Ids of answer's types
   */
  List<Long> getFrequentlyUsedAnswerTypeIds(Long questionId, boolean hasMachinePipe,
      Boolean machineWorksetting, Boolean fieldScheme, Boolean humanTask);

  /**
   * Method to get all available DataStores only for Taxonomy.
   *
   * @return the data stores for taxonomy
   */
  List<ExternalDataStore> getDataStoresForTaxonomy();

  /**
   * Sorts answers lexicographically.
   *
   * @param questionId Question Id.
   */
  void sortAnswersLexicographically(Long questionId);

  /**
   * Loads answers of a question avoiding n+1 performance problem.
   *
   * @param questionId Question ID.
   * @return List of answers for the given question.
   */
  List<Answer> loadQuestionAnswers(long questionId);

}
