/*
 * Stand-in for the Facebook SDK (a sign-in service that is not rebuilt here): members as this
 * project calls them. See stubs/com/facebook/Session.java for the behaviour.
 */
package com.facebook;

public class FacebookRequestError
{
	private final int m_errorCode;

	public FacebookRequestError(int errorCode)
	{
		m_errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return m_errorCode;
	}
}
