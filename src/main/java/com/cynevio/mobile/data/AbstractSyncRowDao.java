package com.cynevio.mobile.data;

public abstract class AbstractSyncRowDao {

  /**
   * Next row from the sync queue to hand to a processor.
   */
  abstract InspectionSyncRow getNextSyncRow();

  /**
   * Update row, unlocking it so it can be processed again.
   */
  abstract void resetRowInProcess(long syncId);

  /**
   * Delete row from sync queue.
   */
  abstract void delete(long syncId);

  /**
   * Change all sync rows for old resourceId to corresponding new resourceId.
   * @param oldResourceId Primary key of resource.
   * @param newResourceId New primary key of resource.
   * @return True if update were successful.
   */
  abstract boolean changeResourceId(String oldResourceId, String newResourceId);

  /**
   * Looks up the sync row queued for the given resource id.
   */
  abstract InspectionSyncRow getRowByResourceId(String resourceId);
}
