/*
 * Signed-in user, holding the facebookId given when it is built.
 */
package com.soltedex.dvguide.model;

public class User {
	private final String facebookId;

	public User(String facebookId) {
		this.facebookId = facebookId;
	}

	public String getFacebookId() { return facebookId; }
}
