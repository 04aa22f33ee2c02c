/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): creates a viewer in
 * a view group and opens the report its parameters name. The parameters are "key=value" entries
 * separated by the delimiter (e.g. "connection.openfile=/x/a.ozd#viewer.exportcommand=true#"); the
 * engine reads them (see OZReportViewerImpl.CreateReportEx). A viewer whose report did not open is
 * disposed and null is returned.
 *
 * Activities started by a viewer (the gallery of an image picker) answer to a small fragment the
 * viewer adds to its activity, which hands the result to OZReportViewer.onActivityResult.
 */
package oz.api;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import oz.main.OZStorage;

public class OZReportAPI {

	private static final String RESULT_FRAGMENT_TAG = "oz.api.OZReportAPI.result";

	/** Hands activity results to the viewer. */
	public static class ResultFragment extends Fragment {
		OZReportViewer m_viewer;

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (m_viewer != null) {
				m_viewer.onActivityResult(getActivity(), requestCode, resultCode, data);
			}
		}
	}

	public static OZReportViewer createViewer(ViewGroup parent, OZReportCommandListener listener, String param, String delimiter) {
		OZStorage.setApplicationContext(parent.getContext());
		OZReportViewerImpl viewer = new OZReportViewerImpl();
		viewer.internalInit(parent);
		viewer.setListener(listener);
		viewer.nativeSetListener();
		viewer.CreateReportEx(param, delimiter);
		if (!"true".equals(viewer.GetInformation("REPORT_OPENED"))) {
			viewer.dispose();
			return null;
		}
		attachResultFragment(parent.getContext(), viewer);
		return viewer;
	}

	private static void attachResultFragment(Context context, OZReportViewer viewer) {
		if (!(context instanceof Activity)) {
			return;
		}
		FragmentManager fm = ((Activity) context).getFragmentManager();
		ResultFragment fragment = (ResultFragment) fm.findFragmentByTag(RESULT_FRAGMENT_TAG);
		if (fragment == null) {
			fragment = new ResultFragment();
			fm.beginTransaction().add(fragment, RESULT_FRAGMENT_TAG).commitAllowingStateLoss();
			fm.executePendingTransactions();
		}
		fragment.m_viewer = viewer;
	}

	/**
	 * Starts an activity whose result goes to the viewer of context's activity; false when none
	 * can be started.
	 */
	public static boolean startActivityForResult(Context context, Intent intent, int requestCode) {
		if (!(context instanceof Activity)) {
			return false;
		}
		Fragment fragment = ((Activity) context).getFragmentManager().findFragmentByTag(RESULT_FRAGMENT_TAG);
		try {
			if (fragment != null) {
				fragment.startActivityForResult(intent, requestCode);
			} else {
				((Activity) context).startActivityForResult(intent, requestCode);
			}
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
