/*
 * Keeps the dragon and element tables in a SQLite file and turns their rows into Dragon and
 * Element objects. SQLiteOpenHelper calls onCreate only when the file does not exist yet, so the
 * raw data is loaded once. Every read goes through query, which builds the dragons with element
 * ids only, and then through setElements, which fills in the element names from a second query.
 * Each call returns newly built objects.
 */
package com.soltedex.dvguide.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import com.soltedex.dvguide.R;
import com.soltedex.dvguide.model.Dragon;
import com.soltedex.dvguide.model.Element;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The dragons and their elements, filled on first use from res/raw/dragons, whose lines are
 * E|element id|name and D|dragon id|name|element ids|incubation time in seconds.
 */
public class DatabaseManager extends SQLiteOpenHelper {
	private final Context mContext;

	public DatabaseManager(Context context) {
		super(context, "dvguide.db", null, 1);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE elements (id INTEGER PRIMARY KEY, name TEXT)");
		// owned marks the dragons that the user has.
		db.execSQL("CREATE TABLE dragons (id INTEGER PRIMARY KEY, name TEXT, element_ids TEXT, incubation_time INTEGER, owned INTEGER DEFAULT 0)");
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(mContext.getResources().openRawResource(R.raw.dragons), "UTF-8"));
			for (String line; (line = reader.readLine()) != null;) {
				// The bar is a regex metacharacter, hence the escape; a line whose first field is
				// neither E nor D is skipped.
				String[] f = line.split("\\|");
				if (f[0].equals("E")) {
					db.execSQL("INSERT INTO elements (id, name) VALUES (?, ?)", new Object[] {f[1], f[2]});
				} else if (f[0].equals("D")) {
					// The element ids stay one comma-separated text value, such as "1,4", which
					// query splits back apart.
					db.execSQL("INSERT INTO dragons (id, name, element_ids, incubation_time) VALUES (?, ?, ?, ?)", new Object[] {f[1], f[2], f[3], f[4]});
				}
			}
			reader.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Dragon getDragon(int id) {
		List<Dragon> dragons = query(" WHERE id = ?", String.valueOf(id));
		return dragons.isEmpty() ? null : dragons.get(0);
	}

	public List<Dragon> getAllDragons() {
		return query("");
	}

	/** The dragons that the user owns, or does not. */
	public List<Dragon> getDragons(boolean owned) {
		return query(" WHERE owned = ?", owned ? "1" : "0");
	}

	private List<Dragon> query(String where, String... args) {
		List<Dragon> dragons = new ArrayList<Dragon>();
		// The where text is pasted in with its own leading space, its values go through args, and
		// ORDER BY id keeps the results in id order.
		Cursor c = getReadableDatabase().rawQuery("SELECT id, name, element_ids, incubation_time FROM dragons" + where + " ORDER BY id", args);
		while (c.moveToNext()) {
			Dragon dragon = new Dragon();
			dragon.setId(c.getInt(0));
			dragon.setName(c.getString(1));
			List<Element> elements = new ArrayList<Element>();
			// For example, "1,4" gives two Elements with ids 1 and 4 and no names yet.
			for (String elementId : c.getString(2).split(",")) {
				Element element = new Element();
				element.setId(Integer.parseInt(elementId));
				elements.add(element);
			}
			dragon.setElements(elements);
			dragon.setIncubationTime(c.getInt(3));
			dragons.add(dragon);
		}
		c.close();
		// Names are added only after the cursor is closed, in one pass over all the dragons.
		setElements(dragons);
		return dragons;
	}

	/** Names the elements of the given dragons from their ids. */
	public void setElements(List<Dragon> dragons) {
		SparseArray<String> names = new SparseArray<String>();
		Cursor c = getReadableDatabase().rawQuery("SELECT id, name FROM elements", null);
		while (c.moveToNext()) {
			names.put(c.getInt(0), c.getString(1));
		}
		c.close();
		for (Dragon dragon : dragons) {
			for (Element element : dragon.getElements()) {
				// An id with no row in elements leaves that name null.
				element.setName(names.get(element.getId()));
			}
		}
	}
}
