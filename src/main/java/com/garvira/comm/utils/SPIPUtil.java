/*
 * Converts IPv4 addresses between dotted strings, byte arrays and unsigned 32-bit values held in a
 * long, splits ranges into CIDR blocks, parses address rules into an SPIPPool, and inspects raw
 * IPv4 packets. Every long-valued address keeps only its low 32 bits, which is what lets ipToLong,
 * longToIP and the mask helpers work together. The packet routine rewrites the MSS value of TCP
 * SYN packets in place and recomputes the TCP checksum through checksum.
 */
package com.garvira.comm.utils;

import android.text.TextUtils;

import com.garvira.comm.net.SPIPCIDR;
import com.garvira.comm.net.SPIPPool;
import com.garvira.comm.net.SPIPRouteItem;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class SPIPUtil {

    /**
     * Returns the input unchanged when resolution fails, so the result may still be a hostname
     * rather than an IP.
     */
    public static String nameToIP (String hostname) {
        try {
            hostname = InetAddress.getByName(hostname).getHostAddress ();
        } catch (Exception ex) {}
        return hostname;
    }

    public static long bytesToLong(byte[] bytes) {
        long ip = 0;
        if (bytes != null && bytes.length == 4) {
            // bytes[0] is not masked; its sign extension only touches bits above 31, which the
            // final mask removes. An array whose length is not 4 yields 0.
            ip += ((long)bytes[0]) << 24;
            ip += ((long)(bytes[1] & 0xFF)) << 16;
            ip += ((long)(bytes[2] & 0xFF)) << 8;
            ip += ((long)(bytes[3] & 0xFF));
        }
        return ip & 0xFFFFFFFFL;
    }

    public static long ipToLong(String ipString) {
        long ip = 0;
        try {
            String[] ips = ipString.split("\\.");
            ip += Long.parseLong(ips[0]) << 24;
            ip += ((long)(Integer.parseInt(ips[1]) << 16));
            ip += ((long)(Integer.parseInt(ips[2]) << 8));
            ip += ((long)Integer.parseInt(ips[3]));
        } catch (Exception ex) {
            ip = -1;
        }
        return ip & 0xFFFFFFFFL;
    }

    public static int maskToLen(String mask) {
        long netmask = ipToLong(mask) + 0x100000000L;
        int lenZeros = 0;
        while ((netmask & 0x1) == 0) {
            lenZeros++;
            netmask >>=1;
        }
        if (netmask != (0x1FFFFFFFFL >> lenZeros)) {
            return 32;
        }
        return (32 - lenZeros);
    }

    public static String lenToMask(int len) {
        long mask = (0xFFFFFFFFL >> len);
        mask = (0xFFFFFFFFL & ~mask);
        return longToIP(mask);
    }

    public static byte[] ipToBytes(String ip) {
        String[] ns = ip.split("\\.");
        byte[] ipData = new byte[ns.length];
        for(int i = 0; i < ns.length; ++i) {
            ipData[i] = (byte)Integer.parseInt(ns[i]);
        }
        return ipData;
    }

    public static String longToIP(long ip) {
        StringBuilder ipString = new StringBuilder();
        ipString.append((ip >> 24) & 0xFF).append(".");
        ipString.append((ip >> 16) & 0xFF).append(".");
        ipString.append((ip >> 8) & 0xFF).append(".");
        ipString.append((ip & 0xFF));
        return ipString.toString();
    }

    /**
     * Greedy and recursive: each call emits the largest block that starts at fromip, is aligned to
     * its own size and stays within toip, then continues after it. For offsets 1 to 6 this yields
     * 1/32, 2/31, 4/31 and 6/32. A reversed range still adds one /32 for fromip.
     */
    public static void ipRangeToCIDR(List<SPIPCIDR> ipCIDRs, long fromip, long toip) {
        int prefix = 32;
        long number = 1;
        long subnet = fromip;
        long dip = (toip - fromip + 1);
        // grow the block while the start stays aligned and the block fits in the range
        while (((subnet & 0x1) == 0) && ((number * 2) <= dip)) {
            prefix--;
            number *= 2;
            subnet >>= 1;
        }
        ipCIDRs.add(new SPIPCIDR(fromip, prefix));
        long nextip = fromip + number;
        if ( nextip <= toip) {
            ipRangeToCIDR(ipCIDRs, nextip, toip);
        }
    }

    public static SPIPRouteItem cidrToRoute (SPIPCIDR cidr) {
        SPIPRouteItem route = new SPIPRouteItem ();
        route.network = SPIPUtil.longToIP(cidr.address);
        route.mask = SPIPUtil.lenToMask(cidr.prefix);
        return route;
    }

    /**
     * Each non-blank item is read as ip/mask if it has a slash, else as start-end if it has a
     * hyphen, else as one address; the splitter is matched literally. A single address is kept
     * only if it lies strictly between 0 and 0xFFFFFFFF, which also drops text ipToLong could not
     * parse.
     */
    public static SPIPPool ipRulesToPool(String rules, String splitter) {
        String[] ips = rules.split(Pattern.quote(splitter));
        SPIPPool pool = new SPIPPool();
        for (String item : ips) {
            item = item.trim();
            if (TextUtils.isEmpty(item)) {
                continue;
            }
            int pos = item.indexOf("/");
            if (pos != -1) {
                String ipstr = item.substring(0, pos);
                String maskstr = item.substring(pos + 1);
                pool.pushIPMask(ipstr, maskstr);
            } else {
                pos = item.indexOf("-");
                if (pos != -1) {
                    String startip = item.substring(0, pos);
                    String endip = item.substring(pos + 1);
                    pool.pushIPRange(startip, endip);
                } else {
                    long ip = ipToLong(item);
                    if (ip > 0 && ip < 0xFFFFFFFFL) {
                        pool.pushIP(ip);
                    }
                }
            }
        }
        return pool;
    }

    public static long getStartAddress(long address, long mask) {
        return (address & mask);
    }

    public static long getEndAddress(long address, long mask) {
        // XOR with all ones is the bitwise complement, so every host bit gets set: 0xC0A8014D with
        // mask 0xFFFFFF00 gives 0xC0A801FF. The final mask drops the high bits the complement also
        // set.
        return ((address & mask) | (mask ^ 0xFFFFFFFFFFFFFFFFL)) & 0xFFFFFFFFL;
    }

    public static String logIPHead (byte[] ipData, int offset) {
        IPHeader ih = IPHeader.parse(ipData, offset);
        return ih.toString();
    }

    public static boolean isLoopback(long dstip) {
        return dstip >= 0x7F000000L && dstip <= 0x7FFFFFFFL;
    }

    public static boolean isMulticast(long dstip) {
        return dstip >= 0xE0000000L && dstip <= 0xEFFFFFFFL;
    }

    /**
     * Reads net.dns1 to net.dns4 through the hidden android.os.SystemProperties.get by reflection,
     * skipping empty values. If reflection fails, it returns whatever was collected so far,
     * possibly an empty set.
     */
    public static Set<String> getSystemDnsList () {
        Set<String> servers = new HashSet<>();
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method method = SystemProperties.getMethod("get", new Class[]{String.class});
            String[] ss = new String[]{"net.dns1", "net.dns2", "net.dns3", "net.dns4" };
            for (String name : ss) {
                String value = (String) method.invoke(null, name);
                if (!TextUtils.isEmpty(value) && !servers.contains(value)) {
                    servers.add(value);
                }
            }
            return servers;
        } catch (Exception ex) {
        }
        return servers;
    }

    public static long getDstIP (byte[] rawPacket, int ipOffset) {
        long[] dstip = new long[]{((long)rawPacket[ipOffset + 16]) & 0xFF, ((long)rawPacket[ipOffset + 17]) & 0xFF, ((long)rawPacket[ipOffset + 18]) & 0xFF, ((long)rawPacket[ipOffset + 19]) & 0xFF};
        return (dstip[0] << 24) + (dstip[1] << 16) + (dstip[2] << 8) + dstip[3];
    }

    public static void fixIPPacketMSS (byte[] rawPacket, int ipOffset, int packetSize) {
        if (packetSize <= 48) {
            return;
        }
        // wrap sets position to ipOffset and limit to ipOffset + packetSize, so the checksum pass
        // below stops at the packet end.
        ByteBuffer packet = ByteBuffer.wrap(rawPacket, ipOffset, packetSize);
        int version = (rawPacket[ipOffset] >> 4) & 0x0F;
        // IHL counts 32-bit words, so ip_len is in bytes. The TCP header starts at ipOffset +
        // ip_len, and the low bits of its byte 13 hold the flags, with SYN at bit 1.
        int ip_len = (rawPacket[ipOffset] & 0x0F) * 4;
        int protocol = rawPacket[ipOffset + 9] & 0x00FF;
        int flags = rawPacket[ipOffset + ip_len + 13] & 0x0F;
        boolean isSynSet = (flags & 2) > 0;
        if (version == 4 && protocol == 6 && isSynSet) {
            // TCP byte 22 holds the MSS value when MSS is the first option after the fixed 20-byte
            // header, with kind and length at bytes 20 and 21. Byte 16 is the TCP checksum.
            int offsetSyn = ipOffset + ip_len + 22;
            int offsetSum = ipOffset + ip_len + 16;
            ((Buffer) packet).position(offsetSyn);
            int mss = packet.getShort();
            if (mss > 1400) {
                mss = 1360;
                ((Buffer) packet).position(offsetSyn);
                packet.putShort((short)mss);
                // The checksum field is zeroed first so its old value does not enter the sum.
                // Summing from ipOffset + 12 covers the source and destination addresses of the
                // pseudo-header, then every following byte up to the limit.
                short sum = 0;
                ((Buffer) packet).position(offsetSum);
                packet.putShort(sum);
                ((Buffer) packet).position(ipOffset + 12);
                sum = checksum(packet, packetSize, ip_len);
                ((Buffer) packet).position(offsetSum);
                packet.putShort(sum);
            }
        }
    }

    /**
     * Computes a one's-complement sum of big-endian 16-bit words from position to limit, padding
     * an odd last byte with zero. It adds the TCP length dataLen - iphLen and protocol 6 to
     * complete the pseudo-header. Carries are folded back, so 0x2A3F5 becomes 0xA3F5 + 0x2 =
     * 0xA3F7.
     */
    private static short checksum(ByteBuffer buffer, int dataLen, int iphLen) {
        short word16;
        long sum = 0;
        while (buffer.remaining() > 1) {
            word16 = (short) (((buffer.get() << 8) & 0xFF00) + (buffer.get() & 0xFF));
            sum += (word16 & 0xFFFF);  //unsigned
        }
        if (buffer.remaining() > 0) {
            word16 = (short) (((buffer.get() << 8) & 0xFF00));
            sum += (word16 & 0xFFFF);  //unsigned
        }
        sum += (dataLen - iphLen) + 6 ;
        //keep only the lower 16 bits of the 32 bit calculated sum and ADD the carries
        while (sum >> 16 > 0) {
            sum = (sum >> 16) + (sum & 0xFFFF);
        }
        return (short)((~sum) & 0xFFFF);
    }

    public static class IPHeader {
        public int version;
        public int headerLength;
        public int serviceType;
        public int packetLength;

        public int id;
        public int flag;
        public int offset;
        public int ttl;
        public int protocol;
        private String protocolName;
        public int checksum;

        public String srcAddress;
        public String dstAddress;

        /**
         * Copies at most 20 bytes into a zeroed buffer, so a short tail leaves later fields zero.
         * headerLength keeps the raw IHL in 32-bit words, not bytes. The two ip2Str calls must
         * stay in this order, since each consumes the next four bytes.
         */
        public static IPHeader parse(byte[] ipData, int offset) {
            ByteBuffer packet = ByteBuffer.allocate(20);
            packet.put(ipData, offset, Math.min(ipData.length - offset, 20));
            ((Buffer) packet).rewind();
            IPHeader h = new IPHeader();
            int vl = packet.get();
            h.version = (vl >> 4) & 0xF;
            h.headerLength = vl & 0x0F;
            h.serviceType = packet.get() & 0xFF;
            h.packetLength = 0xFFFF & packet.getShort();

            h.id = 0xFFFF & packet.getShort();
            int va = packet.getShort();
            h.flag = (va >> 13) & 0xF;
            h.offset = va & 0x1FFF;
            h.ttl = packet.get() & 0xFF;
            h.protocol = packet.get() & 0xFF;
            if (h.protocol == 6) {
                h.protocolName = "TCP";
            } else if (h.protocol == 17) {
                h.protocolName = "UDP";
            } else {
                h.protocolName = String.valueOf(h.protocol);
            }
            h.checksum = packet.getShort() & 0xFFFF;
            h.srcAddress = h.ip2Str(packet);
            h.dstAddress = h.ip2Str(packet);
            return h;
        }

        public void str2IP(ByteBuffer packet,String ip){
            String[] split = ip.split("\\.");
            for(int i = 0; i < 4; i++){
                packet.put((byte)Integer.parseInt(split[i]));
            }
        }

        public String ip2Str(ByteBuffer packet) {
            return String.format(Locale.ENGLISH, "%d.%d.%d.%d", packet.get() & 0xFF, packet.get() & 0xFF, packet.get() & 0xFF, packet.get() & 0xFF);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("IPHeader[").append(protocolName).append(" ");
            sb.append(srcAddress).append("->").append(dstAddress).append("]");
            return sb.toString();
        }

    }

}
