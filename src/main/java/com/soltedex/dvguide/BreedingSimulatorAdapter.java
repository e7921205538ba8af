package com.soltedex.dvguide;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.soltedex.dvguide.model.Dragon;

import java.util.List;

/** A parent spinner's adapter: a row per dragon with its name. It keeps the very list it is handed. */
public class BreedingSimulatorAdapter extends ArrayAdapter<Dragon> {
	public BreedingSimulatorAdapter(Context context, int resource, List<Dragon> dragons, boolean left) {
		super(context, resource, dragons);
		// The left spinner drops down the platform's row, the right one its own.
		if (left)
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
