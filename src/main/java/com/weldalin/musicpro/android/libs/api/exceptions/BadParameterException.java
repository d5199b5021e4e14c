/*
 * Checked exception with no message or fields, for request input too incomplete to build a
 * request.
 */
package com.weldalin.musicpro.android.libs.api.exceptions;

/**
 * The given parameters are not enough to make a request.
 */
public class BadParameterException extends Exception 
{
	private static final long serialVersionUID = 1L;
	
	//
	public BadParameterException()
	{
		super();
	}
}
