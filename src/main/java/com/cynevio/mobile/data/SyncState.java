/*
 * Holds a sync state as a public integer field and renders it as a readable label through
 * toString.
 */
package com.cynevio.mobile.data;

public class SyncState {
	public static final int SYNC_STATE_OK = 0;
	public static final int SYNC_STATE_SHORT_CYCLE_RETRY = 1;
	public static final int SYNC_STATE_LONG_CYCLE_RETRY = 2;
	public static final int SYNC_STATE_UNRECOVERABLE = 3;
	public static final int SYNC_STATE_UPGRADE_NEEDED = 4;

	/**
	 * Not limited to the five constants; any other number is accepted and prints as its decimal
	 * digits.
	 */
	public int value;


	@Override
	public String toString() {
		String result;

		switch (value) {
			case SYNC_STATE_OK:
				result = "OK";
				break;
			case SYNC_STATE_SHORT_CYCLE_RETRY:
				result = "SHORT-CYCLE-RETRY";
				break;
			case SYNC_STATE_LONG_CYCLE_RETRY:
				result = "LONG-CYCLE-RETRY";
				break;
			case SYNC_STATE_UNRECOVERABLE:
				result = "UNRECOVERABLE";
				break;
			case SYNC_STATE_UPGRADE_NEEDED:
				result = "UPGRADE NEEDED";
				break;
			// For example, a value of 7 prints as "7".
			default:
				result = String.valueOf(value);
		}

		return result;
	}
}
