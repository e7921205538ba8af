/*
 * Creates the one DatabaseManager when the process starts and hands it out; screens reach it by
 * casting getApplication().
 */
package com.soltedex.dvguide;

import android.app.Application;

import com.soltedex.dvguide.db.DatabaseManager;

public class DragonBreedApplication extends Application {
	private DatabaseManager mDatabaseManager;

	@Override
	public void onCreate() {
		super.onCreate();
		mDatabaseManager = new DatabaseManager(this);
	}

	public DatabaseManager getMyDatabaseManager() {
		return mDatabaseManager;
	}
}
