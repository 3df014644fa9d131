/*
 * Runs the fragment's add-inspection action only once the coarse-location runtime permission is
 * granted. addInspectionWithCheck runs the action at once if the permission is held. If the
 * platform says a rationale is due, it gives the fragment a request object to call proceed or
 * cancel on. Otherwise it asks for the permission directly. The fragment must pass its permission
 * result to onRequestPermissionsResult, which runs the action on grant or shows the never-ask or
 * denied message.
 */
package com.cynevio.mobile.fragment;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class InspectionListsFragmentPermissionsDispatcher {
	/**
	 * Request code that ties a permission result back to the add-inspection action; results with
	 * any other code are ignored.
	 */
	private static final int REQUEST_ADDINSPECTION = 8;

	private static final String[] PERMISSION_ADDINSPECTION = new String[] {
			"android.permission.ACCESS_COARSE_LOCATION" };

	private InspectionListsFragmentPermissionsDispatcher() {
	}

	static void addInspectionWithCheck(InspectionListsFragment target) {
		if (PermissionUtils.hasSelfPermissions(target.getActivity(),
				PERMISSION_ADDINSPECTION)) {
			target.addInspection();
		} else if (PermissionUtils.shouldShowRequestPermissionRationale(target,
				PERMISSION_ADDINSPECTION)) {
			target.showRationaleForCoarseLocation(new AddInspectionPermissionRequest(
					target));
		} else {
			target.requestPermissions(PERMISSION_ADDINSPECTION, REQUEST_ADDINSPECTION);
		}
	}

	static void onRequestPermissionsResult(InspectionListsFragment target,
			int requestCode, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_ADDINSPECTION:
			if (PermissionUtils.verifyPermissions(grantResults)) {
				target.addInspection();
			} else if (!PermissionUtils.shouldShowRequestPermissionRationale(
					target, PERMISSION_ADDINSPECTION)) {
				target.showNeverAskForCoarseLocation();
			} else {
				target.showDeniedForCoarseLocation();
			}
			break;
		default:
			break;
		}
	}

	private static final class AddInspectionPermissionRequest implements
			PermissionRequest {
		/**
		 * Held weakly so a pending rationale does not keep the fragment alive; if it has been
		 * collected, proceed and cancel do nothing.
		 */
		private final WeakReference<InspectionListsFragment> weakTarget;

		private AddInspectionPermissionRequest(InspectionListsFragment target) {
			this.weakTarget = new WeakReference(target);
		}

		public void proceed() {
			InspectionListsFragment target = this.weakTarget
					.get();
			if (target == null) {
				return;
			}
			target.requestPermissions(
					InspectionListsFragmentPermissionsDispatcher.PERMISSION_ADDINSPECTION,
					InspectionListsFragmentPermissionsDispatcher.REQUEST_ADDINSPECTION);
		}

		public void cancel() {
			InspectionListsFragment target = this.weakTarget
					.get();
			if (target == null) {
				return;
			}
			target.showDeniedForCoarseLocation();
		}
	}
}
