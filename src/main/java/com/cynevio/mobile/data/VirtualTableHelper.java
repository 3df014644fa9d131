/*
 * Holds one package-private constant: the properties_inspection_status table name.
 */
package com.cynevio.mobile.data;

public class VirtualTableHelper {
    static final String PROPERTIES_INSPECTION_STATUS_TABLE_NAME = "properties_inspection_status";
}
