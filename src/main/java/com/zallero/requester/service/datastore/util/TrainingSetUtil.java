/*
 * Scans the answers of an external data store's field schema in their list order. Two methods
 * return the first answer whose code matches, or null if none does. The third reports whether an
 * answer with the exact code "tagged_text" exists.
 */
package com.zallero.requester.service.datastore.util;

import com.zallero.requester.model.Answer;
import com.zallero.requester.model.ExternalDataStore;

import java.util.List;

public class TrainingSetUtil {

	private TrainingSetUtil() {
	}

	public static Answer getTaggedAnswer(ExternalDataStore extDS) {
		List<Answer> answers = extDS.getFieldSchema().getAnswers();
		for (Answer a: answers) {
			// This is a suffix match, so "tagged_text" is never returned here: it ends in "_text",
			// not "_tagged".
			if (a.getAnswerCode().endsWith("_tagged")) {
				return a;
			}
		}
		return null;
	}

    public static Answer getTaggedTextAnswer(ExternalDataStore extDS) {
        List<Answer> answers = extDS.getFieldSchema().getAnswers();
        for (Answer a: answers) {
            if (a.getAnswerCode().equals("tagged_text")) {
                return a;
            }
        }
        return null;
    }
    
    /**
     * This is the same scan as getTaggedTextAnswer, and it returns true exactly when that method
     * would return a non-null answer.
     */
    public static boolean isAlreadyHaveTaggedTextField(ExternalDataStore extDS) {
        List<Answer> answers = extDS.getFieldSchema().getAnswers();
        for (Answer a: answers) {
            if (a.getAnswerCode().equals("tagged_text")) {
                return true;
            }
        }
        return false;        
    }
}
