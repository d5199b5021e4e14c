/*
 * Keeps one process-wide list of HTTP proxies, built from the JVM proxy system properties. Callers
 * run updateProxies() to refresh the list, then getRandomProxy() to pick one. Every access is
 * synchronized on the single instance.
 */
package com.weldalin.musicpro.android.libs.api.proxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Holds the proxies the clients may use. The list is read from the device's proxy setting
 * (System properties http.proxyHost / http.proxyPort) on each updateProxies() call.
 */
public class ProxyManager 
{
	//
	private static ProxyManager sharedInstance	= null;
	//
	private static final int DEFAULT_PORT	= 80;
	//
	private final List<ProxyObject> proxies	= new ArrayList<ProxyObject>();
	private final Random random	= new Random();
	
	//
	public static synchronized ProxyManager sharedInstance()
	{
		// Created lazily; the synchronized method keeps two threads from making two instances.
		if ( sharedInstance == null )
			sharedInstance	= new ProxyManager();
		//
		return sharedInstance;
	}
	//
	public synchronized void updateProxies()
	{
		// Cleared first, so a proxy setting that has been removed leaves the list empty.
		proxies.clear();
		//
		String host	= System.getProperty( "http.proxyHost" );
		//
		if ( host != null && !host.isEmpty() )
		{
			int port	= DEFAULT_PORT;
			//
			try { port = Integer.parseInt( System.getProperty( "http.proxyPort" ) ); }
			catch ( Exception e ) { port = DEFAULT_PORT; }
			//
			proxies.add( new ProxyObject( host, port ) );
		}
	}
	/**
	 * One of the known proxies at random, or null when there is none.
	 */
	public synchronized ProxyObject getRandomProxy()
	{
		if ( proxies.isEmpty() )
			return null;
		//
		return proxies.get( random.nextInt( proxies.size() ) );
	}
}
