package com.Cyrinix.Musics.Songs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network: an interface that is up and is not the loopback.
 */
final class NetworkUtils {
    private NetworkUtils() {
    }

    static boolean isNetworkAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while ((null != interfaces) && interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                if (ni.isUp() && !ni.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface can be read
        }
        return false;
    }
}
