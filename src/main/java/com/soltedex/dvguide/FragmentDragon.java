/*
 * Shows one dragon, looked up by id, in the same row layout and formatting as the breeding
 * results, with its name as the activity title.
 */
package com.soltedex.dvguide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soltedex.dvguide.model.Dragon;

/** A dragon's own screen: its name as the title, its elements and its incubation time. */
public class FragmentDragon extends Fragment {
	private Dragon mDragon;

	public static FragmentDragon newInstance(int id) {
		FragmentDragon fragment = new FragmentDragon();
		Bundle bdl = new Bundle(1);
		// The id goes in the arguments, which the platform keeps when it recreates the fragment,
		// and onCreateView reads it back under the same "id" key.
		bdl.putInt("id", id);
		fragment.setArguments(bdl);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DragonBreedApplication app = (DragonBreedApplication) getActivity().getApplication();
		mDragon = app.getMyDatabaseManager().getDragon(getArguments().getInt("id"));
		View v = inflater.inflate(R.layout.breeding_simulator_result_row, container, false);
		BreedingSimulatorResultAdapter.fillRow(v, mDragon);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set here rather than in onCreateView, so the title comes back whenever this fragment
		// returns to the foreground; mDragon is already loaded by then.
		getActivity().setTitle(mDragon.getName());
	}
}
