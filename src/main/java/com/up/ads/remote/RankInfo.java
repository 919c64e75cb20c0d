package com.up.ads.remote;

/**
 * The rank server's answer: a rank name and its URL.
 */
public class RankInfo {
    public String rankName;
    public String rankUrl;
}
