/*
 * Shows the fragment_omega layout and nothing more; onCreateView inflates it for the container
 * without attaching it there.
 */
package com.torlenex.upwords;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class OmegaFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_omega, container, false);
	}
}
