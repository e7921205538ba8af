package com.soltedex.dvguide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltedex.dvguide.model.Dragon;
import com.soltedex.dvguide.model.Element;

import java.util.List;

/** The breeding results: a row per dragon with its name, its elements and its incubation time. */
public class BreedingSimulatorResultAdapter extends ArrayAdapter<Dragon> {
	private final int mResource;

	public BreedingSimulatorResultAdapter(Context context, int resource, List<Dragon> dragons) {
		super(context, resource, dragons);
		mResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(mResource, parent, false);
		fillRow(row, getItem(position));
		return row;
	}

	/** Fills a result row. With upgraded_time on, the time shown is the upgraded one, 80% of the given. */
	static void fillRow(View row, Dragon dragon) {
		StringBuilder elements = new StringBuilder();
		for (Element element : dragon.getElements()) {
			elements.append(elements.length() > 0 ? ", " : "").append(element.getName());
		}
		int time = dragon.getIncubationTime();
		if (row.getContext().getSharedPreferences("com.soltedex.dvguide", Context.MODE_PRIVATE).getBoolean("upgraded_time", false))
			time = time * 4 / 5;
		((TextView) row.findViewById(R.id.name)).setText(dragon.getName());
		((TextView) row.findViewById(R.id.elements)).setText(elements);
		((TextView) row.findViewById(R.id.incubation_time)).setText(String.format("%1$dh %2$dm %3$ds", time / 3600, time / 60 % 60, time % 60));
	}
}
