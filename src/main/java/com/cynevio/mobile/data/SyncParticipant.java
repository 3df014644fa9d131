package com.cynevio.mobile.data;

/**
 * SyncParticipant is a sync operation (upstream/downstream).
 * During sync, its pull() and push() methods are invoked (in that order).
 */
public interface SyncParticipant {
	/**
	 * Pull any new/modified records from the server and apply
	 * them to the local db.
	 */
	public void pull(Object ... args);

	/**
	 * Push any new/modified/deleted/pending changes to the remote server.
	 */
	public void push ();
}
