package com.zallero.requester.service.answer;

import com.zallero.requester.model.Answer;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.FieldSchema;
import com.zallero.requester.model.enums.DataStoreColumnType;
import com.zallero.requester.service.IBaseService;
import com.zallero.requester.service.audit.DataStoreAuditContext;
import com.zallero.requester.service.datastore.impl.DataStoreStructureUpdateConfigurations;

import java.util.List;
import java.util.Map;

/**
 * The Interface IFieldSchemaService.
 */
public interface IFieldSchemaService extends IBaseService<FieldSchema, Long> {

	/**
	 * Updates the Options of the given Data Stores based on the current
	 * FieldScheme.
	 *
	 * @param dataStores
	 *            the data stores.
	 * @param dataStoreStructUpdateConfigurations
	 *            the data store structure update configurations.
	 * @param modifiedColumns
	 *            the modified columns.
	 * @param auditDsContext
	 *            the data store audit context.
	 */
	void updateDataStoreStructure(final List<ExternalDataStore> dataStores,
			DataStoreStructureUpdateConfigurations dataStoreStructUpdateConfigurations, List<String> modifiedColumns,
			final DataStoreAuditContext auditDsContext);

	/**
	 * Method to build field scheme from data store header columns.
	 *
	 * @param columnTitle
	 *            the column Title
	 * @param headerColumns
	 *            the header columns
	 * @return the field scheme
	 */
	public FieldSchema buildFieldSchemaByDataStoreColumns(final String columnTitle,
			final Map<String, DataStoreColumnType> headerColumns);

	/**
	 * Create all answers from the provided List filling code from columnName and
	 * empty label.
	 * 
	 * @param headerColumns
	 *            Map with columnNames and columnTypes
	 * @param maxSize
	 *            max shown size of answer list
	 * @return {@code List<Answer>}
	 */
	public List<Answer> createAnswers(final Map<String, DataStoreColumnType> headerColumns, int maxSize);

	/**
	 * Method to build field scheme from data store header columns.
	 *
	 * @param extDsTitle
	 *            the External data store name
	 * @param headers
	 *            the header
	 * @return the field scheme
	 */
	public FieldSchema buildFieldSchemaByDataStoreHeaders(final String extDsTitle, final String[] headers);

	/**
	 * Soft delete the Field Scheme.
	 * 
	 * @param fieldScheme
	 *            the field scheme to delete
	 * 
	 * @return true if deleted or false if some Machine Workflows depends on it.
	 */
	public boolean softDelete(final FieldSchema fieldScheme);

	/**
	 * Get the list of Data Stores that use the Field Scheme.
	 * 
	 * @param fieldScheme
	 *            the Field Scheme to look for
	 * 
	 * @return List , possibly empty if no Data Store use the Field Scheme
	 */
	public List<ExternalDataStore> getDataStoresByFieldScheme(final FieldSchema fieldScheme);

	/**
	 * @param fieldSchema
	 *            Field Scheme
	 * @return true when the provided field scheme depends on answers
	 */
	boolean isFieldSchemaDependsOnAnswers(FieldSchema fieldSchema);
}
