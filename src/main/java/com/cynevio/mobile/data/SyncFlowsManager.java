/*
 * Makes sync work run one operation at a time: a single-permit semaphore, shared by every caller
 * of this singleton, lets only one participant pull or push at once. pull and push block until the
 * permit is free and release it in a finally block even if the participant throws, while
 * pullIfVacant skips the pull when the permit is already taken. An interrupt while waiting is
 * logged and that participant's work is dropped.
 */
package com.cynevio.mobile.data;

import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;

import java.util.concurrent.Semaphore;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SyncFlowsManager {
    private static final String TAG = LogUtils.makeLogTag(SyncFlowsManager.class);

    private static final int AVAILABLE_PERMITS = 1;
    /**
     * Fairness hands the permit out in arrival order, so waiting pulls and pushes run first come,
     * first served.
     */
    private Semaphore mSemaphore = new Semaphore(AVAILABLE_PERMITS, true);

    @Inject
    public SyncFlowsManager() {
    }

    public void pullIfVacant(SyncParticipant participant, Object... args) {
        if (mSemaphore.availablePermits() > 0) {
            pull(participant, args);
        } else {
            Log.d(TAG, participant.toString() + " pull rejected");
        }
    }

    public void pull(SyncParticipant participant, Object... args) {
        try {
            mSemaphore.acquire();
            try {
                Log.d(TAG, participant.toString() + " do pull");
                participant.pull(args);
            } finally {
                // Releasing only after a successful acquire keeps the count at one; an interrupted
                // acquire skips this block and so never releases a permit it does not hold.
                mSemaphore.release();
            }
        } catch (InterruptedException e) {
            Log.d(TAG, participant.toString() + " pull method." + " " + e);
            e.printStackTrace();
        }

    }

    public void push(SyncParticipant participant) {
        try {
            mSemaphore.acquire();
            try {
                Log.d(TAG, participant.toString() + " do push");
                participant.push();
            } finally {
                mSemaphore.release();
            }
        } catch (InterruptedException e) {
            Log.d(TAG, participant.toString() + " pull method." + " " + e);
            e.printStackTrace();
        }

    }
}
