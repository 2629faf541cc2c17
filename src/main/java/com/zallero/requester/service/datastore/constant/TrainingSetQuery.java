/*
 * Holds SQL templates for a training-set table. Each names its table by the @This token and is
 * filled in with String.format through its %s slots. The header array lists the two columns these
 * queries filter on, train_status and tagged_text_hash.
 */
package com.zallero.requester.service.datastore.constant;

public class TrainingSetQuery {

    /**
     * Queries.
     */

    public static final String SELECT_COUNT = "SELECT COUNT(*) FROM @This";

    /**
     * Pages distinct texts with status NEW: the first %s is the page size and the second the row
     * offset, so page 3 of 50 rows is format(q, 50, 100).
     */
    public static final String SELECT_UNIQUE_NEW_HASH_AND_TAGGED_TEXT = "SELECT DISTINCT tagged_text_hash,tagged_text FROM @This WHERE train_status='NEW' LIMIT %s OFFSET %s";

    public static final String SELECT_UNIQUE_NEW_HASH = "SELECT DISTINCT tagged_text_hash FROM @This WHERE train_status='NEW'";

    public static final String SELECT_UNIQUE_HASH_COUNT = "SELECT COUNT(DISTINCT tagged_text_hash) FROM @This";

    public static final String SELECT_UNIQUE_HASH_COUNT_WITH_STATUS = "SELECT COUNT(DISTINCT tagged_text_hash) FROM @This WHERE train_status='%s'";

    public static final String SELECT_EVALUATED_UNIQUE_HASH_COUNT = "SELECT COUNT(DISTINCT tagged_text_hash) FROM @This WHERE train_status='PRODUCTION'";

    public static final String SELECT_ALL = "SELECT * FROM @This";

    public static final String SELECT_ALL_APPENDED = "SELECT * FROM @This ORDER BY %s DESC limit %s";

    public static final String QUERY_RENAME_COLUMN = "ALTER TABLE @This RENAME COLUMN %s TO %s";

    /**
     * The column name comes first and then the value, which lands inside quotes; with no WHERE
     * clause every row gets the value.
     */
    public static final String QUERY_UPDATE_COLUMN = "UPDATE @This SET %s='%s'";

    private static final String FROM_THIS = " FROM @This";

    /**
     * Constructor.
     */
    private TrainingSetQuery() {
        // Do nothing.
    }

    /**
     * Headers of the training set columns.
     */
    public static final String[] trainingHeaders = new String[] { "train_status", "tagged_text_hash" };

}
