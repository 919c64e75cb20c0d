/*
 * Holds one ad unit's settings as public fields and derives from them a key that names the unit.
 * getAdKey picks, by ad type and network name, which id field to append to the network name.
 * equals and hashCode both compare only that key, so two configs with the same key count as one in
 * sets and maps, whatever their other fields hold.
 */
package com.up.ads.adapter.unit;

import android.text.TextUtils;

import java.util.Objects;

import static com.up.ads.adapter.unit.AdNetwork.*;
import static com.up.ads.adapter.unit.AdType.*;

/**
 * 广告单元配置
 */
public class AdConfig extends AffInfo {

    public int level = 1;
    public long timeout;
    public int sortIndex;
    public int maxLoad;
    public int weight;

    /**
     * Appended as a number to nend keys in getAdKey, so index 3 yields the network name plus "_3".
     */
    public int spotIndex; //nend

    public String pageName;
    public String region;

    //广告类型：BANNER、RECTANGLE、EXIT 只用广告网络名作为key
    public AdType adType;


    public String spotId;
    public String adId;//admob,facebook,inner,vk,facebook_r
    public String unitId;//unity,vungle,ironsource,ironsource_r
    public String channel;

    /**
     * Read only for rewarded video on ADMOB_NEW, which keys as "admob_new_" plus this id.
     */
    public String admobNewId;//admob_new
    public String location;//chartboost
    public String slotId;//maio,applovin,adcolony
    public String adSource;
    public String metadata;
    public String sourceId;//playableads, playableads_inner
    public String placementKey;
    public String name;
    public String description;//toString() 的返回
    public String appName;
    public String appIdentifier;
    public String appKey;
    public String appVersion;
    public String packageName;
    public String secret;
    public String extraKey;
    public String extra;

    public String bidToken;
    public String token;
    public boolean bidding;
    public boolean enabled;
    public long expireTime;

    public String placement;//vungle placement; the wrapper writes the game's placement here
    public long cacheDuration;//ms a loaded ad stays usable
    public String sdkKey;//applovin
    public String adapterName;//class name of the full-screen adapter
    public String adUnitId;//unit id reported in events
    public boolean showMore;//exit ads
    public String affJson;//exit ads
    public int count;//exit ads: offers shown

    /**
     * Only the type is set here. For INTERSTITIAL and REWARDVIDEO, getAdKey calls equals on
     * network, so network must be set before the key is asked for.
     */
    public AdConfig(AdType adType) {
        this.adType = adType;
    }

    /**
     * Banner, rectangle and exit units key by network name alone. Interstitials and rewarded
     * videos append the id field that the matching network uses: an interstitial on the UNITY
     * network with unitId "u1" gives that network's name plus "_u1". Networks with no rule here
     * fall through to the bare network name. So do AMAZON interstitials, PLAYABLEADS rewarded
     * videos and any other ad type.
     */
    public String getAdKey() {
        if (adType == BANNER || adType == RECTANGLE || adType == EXIT) return network;
        if (adType == INTERSTITIAL) {
            if (network.equals(ADMOB.getName())
                    || network.equals(FACEBOOK.getName())
                    || network.equals(INNER.getName())
                    || network.equals(VK.getName())) {
                return network + "_" + adId;
            } else if (network.equals(UNITY.getName())
                    || network.equals(VUNGLE.getName())) {
                return network + "_" + unitId;
            } else if (network.equals(AMAZON.getName())) {
                //amazon 只用广告网络名
            } else if (network.equals(CHARTBOOST.getName())) {
                return network + "_" + location;
            } else if (network.equals(MAIO.getName())
                    || network.equals(APPLOVIN.getName())
                    || network.equals(ADCOLONY.getName())) {
                return network + "_" + slotId;
            } else if (network.equals(NEND.getName())) {
                return network + "_" + spotIndex;
            } else if (network.equals(PLAYABLEADS.getName()) || network.equals(PLAYABLEADS_INNER.getName())) {
                return network + "_" + sourceId;
            }else if (network.equals(ADMOB_R.getName())) {
                // Every ADMOB_R interstitial maps to this one fixed key, so all such configs are
                // equal to each other. The ADMOB rewarded branch below returns the same string.
                return "admob_reward_video";
            } else if (network.equals(FACEBOOK_R.getName())) {
                return "facebook_rd_" + adId;
            }else if(network.equals(AdNetwork.IRONSOURCE.getName())) {
                // Writes "0" back into unitId when it is empty, so the call changes the object. An
                // empty id thus keys as the ironsource name plus "_i_0".
                if(TextUtils.isEmpty(unitId))unitId = "0";
                return AdNetwork.IRONSOURCE.getName() + "_i_" +unitId;
            } else if(network.equals(AdNetwork.IRONSOURCE_R.getName())){
                if(TextUtils.isEmpty(unitId))unitId = "0";
                // Prefixed with the IRONSOURCE name, not IRONSOURCE_R. The rewarded IRONSOURCE
                // branch below yields the same form, so both can produce equal keys for one
                // unitId.
                return AdNetwork.IRONSOURCE.getName() + "_r_" +unitId;
            }
        } else if (adType == REWARDVIDEO) {
            if (!network.equals(PLAYABLEADS.getName())&& !network.equals(PLAYABLEADS_INNER.getName())) {
                if (network.equals(CHARTBOOST.getName())) {
                    return network + "_" + location;
                } else if (network.equals(VUNGLE.getName())
                        || network.equals(UNITY.getName())) {
                    return network + "_" + unitId;
                }else if(network.equals(IRONSOURCE.getName())) {
                    if(TextUtils.isEmpty(unitId))unitId = "0";
                    return network + "_r_" +unitId;
                }
                else if (network.equals(VK.getName())) {
                    return network + "_" + adId;
                } else if (network.equals(NEND.getName())) {
                    return network + "_" + spotIndex;
                } else if (network.equals(MAIO.getName())
                        || network.equals(APPLOVIN.getName())
                        || network.equals(ADCOLONY.getName())) {
                    return network + "_" + slotId;
                } else if (network.equals(ADMOB.getName())) {
                    return "admob_reward_video";
                }else if (network.equals(ADMOB_NEW.getName())) {
                    return "admob_new_" + admobNewId;
                } else if (network.equals(FACEBOOK.getName())) {
                    return "facebook_rd_" + adId;
                } else {
                    return network;
                }
            }
        }
        return network;
    }

    @Override
    public boolean equals(Object obj) {
        // Configs of different types can still be equal. A banner and an AMAZON interstitial on
        // the same network both key as the bare network name.
        if (obj instanceof AdConfig) {
            AdConfig other = (AdConfig) obj;
            return getAdKey().equals(other.getAdKey());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // The same key as equals, so equal configs hash alike.
        return Objects.hashCode(getAdKey());
    }

    /**
     * Returns the description field as is, which stays null until something sets it.
     */
    @Override
    public String toString() {
        return description;
    }

}
