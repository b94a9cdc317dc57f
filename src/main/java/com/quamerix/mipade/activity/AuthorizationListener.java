/*
 * Callbacks asking whether to log in and reporting the authorization outcome.
 */
package com.quamerix.mipade.activity;

public interface AuthorizationListener {
	public boolean shouldLogin();
	public void authorized();
	public void unauthorized();
}
