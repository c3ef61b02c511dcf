/*
 * Fragment that only inflates the placeholder layout and returns it, with no data loading,
 * arguments or listeners involved.
 */
package my.solrotor.module.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import my.solrotor.R;

public class TabPlaceholder extends Fragment {

	private static final String TAG = "TabPlaceholder";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {

		// Generate a view for the placeholder tab
		View v = inflater.inflate(R.layout.placeholder, container, false);

		return v;
	}
}
