/*
 * Holder of one proxy's host and port, both set in the constructor and only read afterward.
 */
package com.weldalin.musicpro.android.libs.api.proxy;

/**
 * One HTTP proxy, host and port.
 */
public class ProxyObject 
{
	//
	private String	host;
	private int		port;
	
	//
	public ProxyObject( String host, int port )
	{
		this.host	= host;
		this.port	= port;
	}
	//
	public String getHost() {
		return host;
	}
	public int getPort() {
		return port;
	}
}
