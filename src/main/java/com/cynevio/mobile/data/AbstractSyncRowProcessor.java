package com.cynevio.mobile.data;

/**
 * Process a row, returning true if processing was successful and omitting the row from
 * subsequent processing or false if row processing failed and should be re-processed
 * in the next batch.
 */
public abstract class AbstractSyncRowProcessor {

    /**
     * Exceptions reach the caller instead of being reported as a false result.
     */
    public abstract boolean process(InspectionSyncRow row) throws Exception;
}
