/*
 * Checks dotted IPv4 strings against regular expressions and converts them to a single number.
 * isFeasibleIp combines the two patterns to accept only well-formed addresses outside the 127, 10,
 * 172.16 to 172.31 and 192.168 blocks.
 */
package com.zallero.requester.util;

import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class IpUtils {

    private static long[] NUM_COEF = {16777216L, 65536L, 256L, 1L};

    public static final Pattern IP_PATTERN =
            Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
    /**
     * Only the leading octets are tested and the rest just has to be non-empty, so this pattern
     * alone does not show the address is well formed.
     */
    public static final Pattern PRIVATE_IP_PATTERN =
            Pattern.compile("(^127\\..+)|(^10\\..+)|(^172\\.1[6-9]\\..+)|(^172\\.2[0-9]\\..+)|(^172\\.3[0-1]\\..+)|(^192\\.168\\..+)");

    private IpUtils() {}

    public static boolean isValid(String ipAddress) {
        return IP_PATTERN.matcher(ipAddress).matches();
    }

    public static boolean isPrivateIp(String ipAddress) {
        return PRIVATE_IP_PATTERN.matcher(ipAddress).matches();
    }

    public static boolean isFeasibleIp(String ipAddress) {
        return isValid(ipAddress) && !isPrivateIp(ipAddress);
    }

    public static long getIpNum(String ipAddress)
    {
        String ip4Address = ipAddress;
        if (!isValid(ipAddress)) {
            ip4Address = "127.0.0.1";
        }
        long ipNum = 0L;
        int index = 0;
        StringTokenizer tokenizer = new StringTokenizer(ip4Address, ".");

        while (tokenizer.hasMoreTokens()) {
            ipNum += NUM_COEF[index++] * Integer.valueOf(tokenizer.nextToken());
        }

        return ipNum;
    }

    public static void main(String[] args) {
        getIpNum("0:0:0:0:0:0:0:1");
    }
}
