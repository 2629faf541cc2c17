package com.zallero.dorsadex.repository.answer;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.FieldSchema;

/**
 * Field schemas and counts of the answers, runs and use cases that refer to them.
 */
public interface IFieldSchemaRepository extends IGenericRepository<FieldSchema, Long> {

    /**
     * Number of answers of the field schema.
     */
    Long getDependentAnswerCount(FieldSchema fieldSchema);

    /**
     * Number of runs, not deleted, whose records follow the field schema.
     */
    Long getDependentRunCount(FieldSchema fieldSchema);

    /**
     * Number of use cases, not deleted, with a question previewed by the field schema.
     */
    Long getDependentUseCaseCount(FieldSchema fieldSchema);
}
