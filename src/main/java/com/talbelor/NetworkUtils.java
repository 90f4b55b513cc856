/*
 * Reports whether any network interface is up and not loopback, reading the interfaces through
 * java.net.
 */
package com.talbelor;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtils {

	// True when an interface other than loopback is up.
	public static boolean isNetworkAvailable() {
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces returns null when there are no interfaces, which the loop
			// treats as no network.
			while(interfaces != null && interfaces.hasMoreElements()) {
				final NetworkInterface networkInterface = interfaces.nextElement();
				if(networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		} catch(SocketException exception) {
			// No interface can be read: no network.
		}
		return false;
	}
}
