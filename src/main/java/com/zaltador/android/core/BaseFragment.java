package com.zaltador.android.core;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.Toast;

/**
 * [所有Fragment的基类]
 */
public class BaseFragment extends Fragment {

	/**
	 * Shows a toast on the host activity; does nothing once the fragment is detached.
	 */
	public void showToast(final String msg, final int duration) {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, msg, duration).show();
			}
		});
	}

}
