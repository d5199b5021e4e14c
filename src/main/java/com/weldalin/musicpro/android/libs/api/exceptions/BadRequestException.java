/*
 * Checked exception holding the HTTP status of a reply that was not a usable 200; the clients pass
 * it to onFailure from their onSuccess handlers.
 */
package com.weldalin.musicpro.android.libs.api.exceptions;

/**
 * The server answered with a status other than 200.
 */
public class BadRequestException extends Exception 
{
	private static final long serialVersionUID = 1L;
	//
	private int status;
	
	//
	public BadRequestException( int status )
	{
		this.status	= status;
	}
	//
	public int getStatus() {
		return status;
	}
}
