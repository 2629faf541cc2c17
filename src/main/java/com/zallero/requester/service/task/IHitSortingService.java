/*
 * Declares clearing sorting for one hit id and parsing column names from a string into a set.
 */
package com.zallero.requester.service.task;

import java.util.Set;

public interface IHitSortingService {

    public void cleanHitSorting(Long hitId);

    Set<String> parseIncludedColumnNames(String qualificationQuestionsColumnToGenerate);

}
