package com.zallero.requester.service.account;

import com.zallero.account.model.User;
import com.zallero.requester.model.TableColumnItem;

import java.util.List;
import java.util.Map;

/**
 * Service for saving, retrieving and copying table state: order and column set.
 */
public interface ITableStateService {

    /**
     * Returns the rows-per-page saved for the user's table.
     */
    Integer getSavedRowsCount(String tableName, String username);

    /**
     * Creates a table state with the given default rows per page.
     */
    void saveNewTableState(String tableName, User user, Integer defaultRowsPerPage);

    /**
     * Returns the saved columns keyed by column name.
     */
    Map<String, TableColumnItem> getColumns(String tableName, String username);

    List<String> getColumnsFromPreferences(String tableName, String username);

    /**
     * Replaces the saved column set for the user's table.
     */
    void saveColumns(String tableName, String uname, Map<String, TableColumnItem> columns);

    /**
     * Table state is kept per table name and username.
     */
    String getSortOrder(String tableName, String username);

    void saveSortOrder(String tableName, String uname, String sortOrder);

    /**
     * Copy the state for the selected table for the newly created table.
     * @param tableName original table name
     * @param uname username its state must be copied
     * @param newTableName table name to be created
     * @param newUname newly created username
     */
    void copyTableState(String tableName, String uname, String newTableName, String newUname);
}
