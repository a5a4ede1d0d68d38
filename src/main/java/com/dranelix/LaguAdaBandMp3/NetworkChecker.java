/*
 * Reports network availability by scanning the JVM's network interfaces, so it needs no Context
 * and tests can stub its static method.
 */
package com.dranelix.LaguAdaBandMp3;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network without needing a Context.
 */
public class NetworkChecker {

    /**
     * True while a network interface other than loopback is up.
     */
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when there are none, which the null check
            // treats as no network. A SocketException also yields false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        }
        catch (SocketException ex) {
        }
        return false;
    }
}
