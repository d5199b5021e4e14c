/*
 * Checked exception passed to onFailure when a reply parses but lacks the needed value, such as a
 * stream key.
 */
package com.weldalin.musicpro.android.libs.api.exceptions;

/**
 * The requested resource (e.g. a playable URL) could not be found in the response.
 */
public class NotFoundException extends Exception 
{
	private static final long serialVersionUID = 1L;
	
	//
	public NotFoundException()
	{
		super();
	}
}
