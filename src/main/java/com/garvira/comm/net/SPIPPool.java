/*
 * Builds a set of IPv4 addresses held as unsigned 32-bit values in longs. push methods append
 * inclusive ranges, and setExclusions replaces the ranges to remove. combine() sorts and merges
 * each list, subtracts the exclusions, and replaces the pushed ranges with the result. getIPRanges
 * and makeRouteTable read the ranges as stored, so they see merged ranges only after combine().
 * exclusionPool returns a pool whose pushed ranges are the reserved blocks. clear() empties both
 * lists.
 */
package com.garvira.comm.net;

import com.garvira.comm.utils.SPIPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * IPv4 地址集合。push* 加入地址段，combine() 合并重叠/相邻的段并去掉排除集，
 * makeRouteTable() 把结果拆成 CIDR 路由。
 */
public class SPIPPool {

    /**
     * Inclusive [start, end] pairs. They may overlap until combine() runs.
     */
    private final List<SPIPRange> mRanges = new ArrayList<>();
    private final List<SPIPRange> mExclusions = new ArrayList<>();

    /**
     * 不能走隧道的地址：0.0.0.0/8、127.0.0.0/8、169.254.0.0/16 以及 224.0.0.0 以上（组播、保留、广播）。
     */
    public static SPIPPool exclusionPool() {
        SPIPPool pool = new SPIPPool();
        pool.pushIPRange(0x00000000L, 0x00FFFFFFL);
        pool.pushIPRange(0x7F000000L, 0x7FFFFFFFL);
        pool.pushIPRange(0xA9FE0000L, 0xA9FEFFFFL);
        pool.pushIPRange(0xE0000000L, 0xFFFFFFFFL);
        return pool;
    }

    public SPIPPool pushIP(long ip) {
        return pushIPRange(ip, ip);
    }

    public SPIPPool pushIP(String ip) {
        long v = SPIPUtil.ipToLong(ip == null ? "" : ip.trim());
        // A result of 0xFFFFFFFF is skipped, so this overload never adds 255.255.255.255.
        if (v != 0xFFFFFFFFL) pushIP(v);
        return this;
    }

    public SPIPPool pushIPRange(long start, long end) {
        // Masking keeps the low 32 bits, so -1 becomes 0xFFFFFFFF. Reversed bounds are then
        // swapped.
        start &= 0xFFFFFFFFL;
        end &= 0xFFFFFFFFL;
        if (start > end) {
            long t = start; start = end; end = t;
        }
        mRanges.add(new SPIPRange(start, end));
        return this;
    }

    public SPIPPool pushIPRange(String start, String end) {
        return pushIPRange(SPIPUtil.ipToLong(start.trim()), SPIPUtil.ipToLong(end.trim()));
    }

    /**
     * @param mask 点分掩码或前缀长度，如 "255.255.255.0" 或 "24"
     */
    public SPIPPool pushIPMask(String ip, String mask) {
        mask = mask.trim();
        // A mask without a dot is read as a prefix length and converted with lenToMask. An empty
        // mask is passed to ipToLong unchanged.
        if (mask.length() > 0 && mask.indexOf('.') < 0) {
            mask = SPIPUtil.lenToMask(Integer.parseInt(mask));
        }
        long addr = SPIPUtil.ipToLong(ip.trim());
        long m = SPIPUtil.ipToLong(mask);
        return pushIPRange(SPIPUtil.getStartAddress(addr, m), SPIPUtil.getEndAddress(addr, m));
    }

    public void setExclusions(List<SPIPRange> exclusions) {
        mExclusions.clear();
        if (exclusions != null) {
            // Copies are stored because merge and combine change range ends in place.
            for (SPIPRange r : exclusions) mExclusions.add(new SPIPRange(r.start, r.end));
        }
    }

    public SPIPPool combine() {
        // merge works on copies, so the stored lists stay untouched until mRanges is replaced
        // below.
        List<SPIPRange> merged = merge(mRanges);
        List<SPIPRange> excl = merge(mExclusions);
        List<SPIPRange> result = new ArrayList<>();
        for (SPIPRange r : merged) {
            long start = r.start;
            long end = r.end;
            for (SPIPRange x : excl) {
                // Exclusions are sorted and disjoint, so one left-to-right pass suffices. Example:
                // 10–100 minus 20–30 and 50–60 yields 10–19, 31–49 and 61–100.
                if (x.end < start || x.start > end) continue;
                if (x.start > start) result.add(new SPIPRange(start, x.start - 1));
                // If an exclusion ends at 0xFFFFFFFF, start becomes 0x100000000, past any end.
                // Longs hold this without overflow.
                start = x.end + 1;
                if (start > end) break;
            }
            if (start <= end) result.add(new SPIPRange(start, end));
        }
        mRanges.clear();
        mRanges.addAll(result);
        return this;
    }

    private static List<SPIPRange> merge(List<SPIPRange> ranges) {
        List<SPIPRange> sorted = new ArrayList<>();
        for (SPIPRange r : ranges) sorted.add(new SPIPRange(r.start, r.end));
        Collections.sort(sorted, new Comparator<SPIPRange>() {
            @Override
            public int compare(SPIPRange a, SPIPRange b) {
                // Compares explicitly, because subtracting two longs and casting to int could give
                // the wrong sign.
                return a.start < b.start ? -1 : (a.start == b.start ? 0 : 1);
            }
        });
        List<SPIPRange> out = new ArrayList<>();
        for (SPIPRange r : sorted) {
            SPIPRange last = out.isEmpty() ? null : out.get(out.size() - 1);
            // Adjacent ranges merge too: 1–5 and 6–9 become 1–9, because 6 <= 5 + 1.
            if (last != null && r.start <= last.end + 1) {
                last.end = Math.max(last.end, r.end);
            } else {
                out.add(r);
            }
        }
        return out;
    }

    public List<SPIPRange> getIPRanges() {
        List<SPIPRange> list = new ArrayList<>();
        // Returns copies, so callers cannot change the pool's ranges.
        for (SPIPRange r : mRanges) list.add(new SPIPRange(r.start, r.end));
        return list;
    }

    public List<SPIPCIDR> makeRouteTable() {
        List<SPIPCIDR> routes = new ArrayList<>();
        for (SPIPRange r : mRanges) {
            // ipRangeToCIDR appends this range's CIDR blocks to routes.
            SPIPUtil.ipRangeToCIDR(routes, r.start, r.end);
        }
        return routes;
    }

    public void clear() {
        mRanges.clear();
        mExclusions.clear();
    }

    @Override
    public String toString() {
        return "SPIPPool" + mRanges;
    }
}
