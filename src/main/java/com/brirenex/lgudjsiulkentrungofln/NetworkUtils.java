/*
 * Reports whether any network interface is up and is not loopback, as a rough sign of
 * connectivity; it contacts no host.
 */
package com.brirenex.lgudjsiulkentrungofln;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtils
{
    private NetworkUtils()
    {
    }

    /**
     * @return true when the device has a network interface up other than loopback
     */
    static boolean isInternetReachable()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The null check ends the loop with false when no enumeration of interfaces is
            // returned.
            while (interfaces != null && interfaces.hasMoreElements())
            {
                NetworkInterface network = interfaces.nextElement();
                if (network.isUp() && !network.isLoopback())
                {
                    return true;
                }
            }
        }
        catch (SocketException ignored)
        {
        }
        // A SocketException while listing or querying interfaces gives false, the same as finding
        // only loopback or down interfaces.
        return false;
    }
}
