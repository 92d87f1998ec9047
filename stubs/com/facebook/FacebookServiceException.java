/*
 * Stand-in for the Facebook SDK (a sign-in service that is not rebuilt here): members as this
 * project calls them. See stubs/com/facebook/Session.java for the behaviour.
 */
package com.facebook;

public class FacebookServiceException extends FacebookException
{
	private final FacebookRequestError m_error;

	public FacebookServiceException(FacebookRequestError error)
	{
		super("error " + error.getErrorCode());
		m_error = error;
	}

	public FacebookRequestError getRequestError()
	{
		return m_error;
	}
}
