/*
 * Static network helpers that look up an interface's first IPv4 address or its hardware address by
 * name, and that sum the decimal digits in a string.
 */
package com.brileno.irusb;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class NetUtil {

    /**
     * Returns the first address whose text has no colon, which marks it as IPv4. Returns an empty
     * string when there is none or when anything throws, including when no interface has that
     * name.
     */
    public static String getInterfaceIpv4(String interface_name) {
        try {
            List<InetAddress> addrs = Collections.list(NetworkInterface.getByName(interface_name).getInetAddresses());
            for (InetAddress addr : addrs) {
                if (!addr.toString().contains(":")) {
                    return addr.getHostAddress();
                }
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * A null name selects the first interface enumerated; otherwise the first name that matches
     * ignoring case is used. Returns uppercase hex with no separators, so bytes 0x0A,0x1B give
     * "0A1B", or an empty string when there is no hardware address or no match.
     */
    public static String getMacAddress(String interface_name) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interface_name != null) {
                    if (!intf.getName().equalsIgnoreCase(interface_name)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac==null) return "";
                StringBuilder buf = new StringBuilder();
                for (int idx=0; idx<mac.length; idx++)
                    buf.append(String.format("%02X", mac[idx]));
                return buf.toString();
            }
        } catch (Exception ex) { } // eat exceptions
        return "";
    }

    /**
     * Non-digit characters are skipped: "a1b23" gives 1+2+3 = 6, and an empty string gives 0.
     */
    public static int sumDigits(String input) {
        int result = 0;
        for (int i = 0; i < input.length(); i++) {
            if (Character.isDigit(input.charAt(i))) {
                result += Character.getNumericValue(input.charAt(i));
            }
        }
        return result;
    }
}
