/*
 * Puts three ViewProblemFragment actions behind the WRITE_EXTERNAL_STORAGE runtime permission:
 * saving media to the gallery, capturing a photo and capturing a video. Each WithCheck method runs
 * its action at once if the permission is held. Otherwise it either asks the fragment to show a
 * rationale, passing a PermissionRequest that can proceed or cancel, or requests the permission
 * directly under that action's request code. The fragment must forward its permission results to
 * onRequestPermissionsResult here, which maps the code back to the action and either runs it or
 * reports the denial.
 */
package com.cynevio.mobile.fragment;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class ViewProblemFragmentPermissionsDispatcher {
	/**
	 * All three arrays name the same permission, so these distinct codes are the only way a result
	 * tells which action to resume.
	 */
	private static final int REQUEST_SAVEMEDIATOGALLERY = 14;

	private static final int REQUEST_CAPTUREPHOTO = 15;

	private static final int REQUEST_CAPTUREVIDEO = 16;

	private static final String[] PERMISSION_SAVEMEDIATOGALLERY = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

	private static final String[] PERMISSION_CAPTUREPHOTO = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

	private static final String[] PERMISSION_CAPTUREVIDEO = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

	/**
	 * Not instantiable; all entry points are static.
	 */
	private ViewProblemFragmentPermissionsDispatcher() {
	}

	static void saveMediaToGalleryWithCheck(ViewProblemFragment target) {
		if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_SAVEMEDIATOGALLERY)) {
			target.saveMediaToGallery();
		}
		else {
			// Android returns true here when the user has denied before without choosing never to
			// be asked again. In that case the fragment explains the need first and lets the user
			// proceed or cancel.
			if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SAVEMEDIATOGALLERY)) {
				target.showRationaleForWriteExternalStorage(new SaveMediaToGalleryPermissionRequest(target));
			}
			else {
				target.requestPermissions(PERMISSION_SAVEMEDIATOGALLERY, REQUEST_SAVEMEDIATOGALLERY);
			}
		}
	}

	static void capturePhotoWithCheck(ViewProblemFragment target) {
		if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CAPTUREPHOTO)) {
			target.capturePhoto();
		}
		else {
			if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CAPTUREPHOTO)) {
				target.showRationaleForWriteExternalStorage(new CapturePhotoPermissionRequest(target));
			}
			else {
				target.requestPermissions(PERMISSION_CAPTUREPHOTO, REQUEST_CAPTUREPHOTO);
			}
		}
	}

	static void captureVideoWithCheck(ViewProblemFragment target) {
		if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CAPTUREVIDEO)) {
			target.captureVideo();
		}
		else {
			if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CAPTUREVIDEO)) {
				target.showRationaleForWriteExternalStorage(new CaptureVideoPermissionRequest(target));
			}
			else {
				target.requestPermissions(PERMISSION_CAPTUREVIDEO, REQUEST_CAPTUREVIDEO);
			}
		}
	}

	/**
	 * A request code not listed here is ignored.
	 */
	static void onRequestPermissionsResult(ViewProblemFragment target, int requestCode, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SAVEMEDIATOGALLERY:
			// The action runs only if grantResults shows every requested permission granted.
			if (PermissionUtils.verifyPermissions(grantResults)) {
				target.saveMediaToGallery();
			}
			else {
				// After a denial, a false rationale answer means the system will no longer show
				// the prompt, so the "never ask" message is shown. Otherwise the plain denial
				// message is shown.
				if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SAVEMEDIATOGALLERY)) {
					target.showNeverAskForWriteExternalStorage();
				}
				else {
					target.showDeniedForWriteExternalStorage();
				}
			}
			break;
			case REQUEST_CAPTUREPHOTO:
			if (PermissionUtils.verifyPermissions(grantResults)) {
				target.capturePhoto();
			}
			else {
				if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CAPTUREPHOTO)) {
					target.showNeverAskForWriteExternalStorage();
				}
				else {
					target.showDeniedForWriteExternalStorage();
				}
			}
			break;
			case REQUEST_CAPTUREVIDEO:
			if (PermissionUtils.verifyPermissions(grantResults)) {
				target.captureVideo();
			}
			else {
				if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CAPTUREVIDEO)) {
					target.showNeverAskForWriteExternalStorage();
				}
				else {
					target.showDeniedForWriteExternalStorage();
				}
			}
			break;
			default:
			break;
		}
	}

	/**
	 * Holds the fragment only weakly, so a pending rationale does not keep a destroyed fragment
	 * reachable. proceed and cancel do nothing once it has been collected.
	 */
	private static final class SaveMediaToGalleryPermissionRequest implements PermissionRequest {
		private final WeakReference<ViewProblemFragment> weakTarget;

		private SaveMediaToGalleryPermissionRequest(ViewProblemFragment target) {
			this.weakTarget = new WeakReference<ViewProblemFragment>(target);
		}

		@Override
		public void proceed() {
			ViewProblemFragment target = weakTarget.get();
			if (target == null) return;
			// Reuses the same request code so that the result lands in the matching case of
			// onRequestPermissionsResult.
			target.requestPermissions(ViewProblemFragmentPermissionsDispatcher.PERMISSION_SAVEMEDIATOGALLERY, REQUEST_SAVEMEDIATOGALLERY);
		}

		@Override
		public void cancel() {
			ViewProblemFragment target = weakTarget.get();
			if (target == null) return;
			// Declining the rationale is reported the same way as denying the permission.
			target.showDeniedForWriteExternalStorage();
		}
	}

	/**
	 * Same as the gallery request, but resumes photo capture under REQUEST_CAPTUREPHOTO.
	 */
	private static final class CapturePhotoPermissionRequest implements PermissionRequest {
		private final WeakReference<ViewProblemFragment> weakTarget;

		private CapturePhotoPermissionRequest(ViewProblemFragment target) {
			this.weakTarget = new WeakReference<ViewProblemFragment>(target);
		}

		@Override
		public void proceed() {
			ViewProblemFragment target = weakTarget.get();
			if (target == null) return;
			target.requestPermissions(ViewProblemFragmentPermissionsDispatcher.PERMISSION_CAPTUREPHOTO, REQUEST_CAPTUREPHOTO);
		}

		@Override
		public void cancel() {
			ViewProblemFragment target = weakTarget.get();
			if (target == null) return;
			target.showDeniedForWriteExternalStorage();
		}
	}

	/**
	 * Same as the gallery request, but resumes video capture under REQUEST_CAPTUREVIDEO.
	 */
	private static final class CaptureVideoPermissionRequest implements PermissionRequest {
		private final WeakReference<ViewProblemFragment> weakTarget;

		private CaptureVideoPermissionRequest(ViewProblemFragment target) {
			this.weakTarget = new WeakReference<ViewProblemFragment>(target);
		}

		@Override
		public void proceed() {
			ViewProblemFragment target = weakTarget.get();
			if (target == null) return;
			target.requestPermissions(ViewProblemFragmentPermissionsDispatcher.PERMISSION_CAPTUREVIDEO, REQUEST_CAPTUREVIDEO);
		}

		@Override
		public void cancel() {
			ViewProblemFragment target = weakTarget.get();
			if (target == null) return;
			target.showDeniedForWriteExternalStorage();
		}
	}
}
