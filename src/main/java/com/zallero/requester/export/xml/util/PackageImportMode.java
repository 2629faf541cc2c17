package com.zallero.requester.export.xml.util;

/**
 * Defines modes in that import operation can work
 */
public enum PackageImportMode {

    /**
     * force creation of new entities instead of matching existing ones
     */
    CREATE_NEW_ENTITIES,
    /**
     * replace campaign's runs/questions content with project's ones
     */
    OVERWRITE_EXISTING_PROCESS_SUBCOMPONENTS,
    /**
     * overwrite campaign's content with imported one
     */
    OVERWRITE


}
