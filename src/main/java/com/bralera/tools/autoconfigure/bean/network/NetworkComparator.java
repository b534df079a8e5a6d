/*
 * Orders CIDR strings by how many addresses they cover, smallest first. subnetSize parses the
 * address before the slash to tell IPv4 from IPv6. It checks the prefix against 32 or 128 and
 * returns 2 raised to the number of host bits as a double.
 */
package com.bralera.tools.autoconfigure.bean.network;

import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

public class NetworkComparator implements Comparator<String> {

    @Override
    public int compare(String o1, String o2) {
        return subnetSize(o1).compareTo(subnetSize(o2));
    }

    private Double subnetSize(String network) {
        if (StringUtils.isEmpty(network))
            throw new IllegalArgumentException("Empty network specified.");
        boolean ipv6 = false;
        int mask;
        try {
            // With no slash, indexOf gives -1 and substring throws, so the catch also turns a
            // missing prefix into IllegalArgumentException.
            int index = network.indexOf("/");
            String ip = network.substring(0, index);
            InetAddress address = InetAddress.getByName(ip);
            if (address instanceof Inet6Address) {
                ipv6 = true;
            }
            mask = Integer.parseInt(network.substring(index + 1));
        } catch (Exception e) {
            throw new IllegalArgumentException("Exception while parsing network: " + ExceptionTokenizer.stringifyStackTrace(e, 5));
        }

        if (mask < 0 || (ipv6 && mask > 128) || (!ipv6 && mask > 32)) {
            throw new IllegalArgumentException("Could not extract network mask.");
        }
        return ipv6 ? Math.pow(2.0, 128 - mask) : Math.pow(2.0, 32 - mask);
    }
}
