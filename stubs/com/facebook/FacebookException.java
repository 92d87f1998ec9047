/*
 * Stand-in for the Facebook SDK (a sign-in service that is not rebuilt here): members as this
 * project calls them. See stubs/com/facebook/Session.java for the behaviour.
 */
package com.facebook;

public class FacebookException extends RuntimeException
{
	public FacebookException(String message)
	{
		super(message);
	}
}
