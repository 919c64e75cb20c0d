package com.up.ads.adapter.unit;

/**
 * One in-house offer of the ad config: text, links, weight, its images inside the main package
 * (fileName) or downloaded from url1..url3 (portraitKey/landscapeKey name one of those urls).
 */
public class AdInfo {
    public String id;
    public int weight;
    public String title;
    public String description;
    public String pkg;
    public String clickTrackUrl;
    public String landingUrl;
    public String fileName;
    public String portraitKey;
    public String landscapeKey;
    public String url1, url2, url3;
    public long size1, size2, size3;
    public String md5_1, md5_2, md5_3;
}
