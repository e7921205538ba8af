package com.soltedex.dvguide;

import android.content.Context;

import com.soltedex.dvguide.model.User;

import signin.SignIn;

/** The signed-in user, from the sign-in service, and the app's user id, from its preferences. */
public class Utils {
	public static boolean isLoggedIn(String tag) {
		return SignIn.isSignedIn();
	}

	public static String getUserId(Context context) {
		return context.getSharedPreferences("com.soltedex.dvguide", Context.MODE_PRIVATE).getString("user_id", "");
	}

	public static User getLoggedUser(Context context) {
		return SignIn.isSignedIn() ? new User(SignIn.getFacebookId()) : null;
	}

	public static String getAccessToken() {
		return SignIn.getAccessToken();
	}
}
