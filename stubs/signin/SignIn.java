package signin;

/**
 * Stand-in for the sign-in service, which is not rebuilt here: the signed-in session, if any.
 * Nobody is signed in unless a test's own call signs in.
 */
public class SignIn {
	private static String sAccessToken, sFacebookId;

	public static void signIn(String accessToken, String facebookId) {
		sAccessToken = accessToken;
		sFacebookId = facebookId;
	}

	public static boolean isSignedIn() {
		return sAccessToken != null;
	}

	public static String getAccessToken() {
		return sAccessToken;
	}

	public static String getFacebookId() {
		return sFacebookId;
	}
}
