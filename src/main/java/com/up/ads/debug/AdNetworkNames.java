/*
 * Supplies the debug screens with fixed lists of ad network keys and a fixed SDK version string.
 * Each list method builds a new ArrayList on every call, so a caller can change its copy without
 * affecting later calls.
 */
package com.up.ads.debug;

import com.up.ads.adapter.unit.AdNetwork;

import java.util.ArrayList;

public class AdNetworkNames {
    /**
     * 统一管理需要测试的广告ad名称
     * @return ad name 列表
     */
    protected static ArrayList<String> getAdNames() {
        ArrayList<String> adNames = new ArrayList<>();
        adNames.add(AdNetwork.ADCOLONY.getKey());
        adNames.add(AdNetwork.ADMOB.getKey());
        adNames.add(AdNetwork.ADMOB_R.getKey());
        adNames.add(AdNetwork.AMAZON.getKey());
        adNames.add(AdNetwork.APPLOVIN.getKey());
        adNames.add(AdNetwork.CHARTBOOST.getKey());
        adNames.add(AdNetwork.FACEBOOK.getKey());
        adNames.add(AdNetwork.FACEBOOK_R.getKey());
        adNames.add(AdNetwork.IRONSOURCE.getKey());
        adNames.add(AdNetwork.IRONSOURCE_R.getKey());
        adNames.add(AdNetwork.NEND.getKey());
        adNames.add(AdNetwork.PLAYABLEADS.getKey());
        adNames.add(AdNetwork.PLAYABLEADS_INNER.getKey());
        adNames.add(AdNetwork.UNITY.getKey());
        adNames.add(AdNetwork.VK.getKey());
        adNames.add(AdNetwork.VUNGLE.getKey());
        return adNames;
    }

    /**
     * 获取sdk的版本
     * @return sdk 版本号
     */
    protected static String getSdkVersion() {
        // The value is fixed in code; the reward video debug screen shows it in parentheses after
        // its title.
        return "3007.1";
    }

    /**
     * 添加关联的广告商
     * @return ad name 列表
     */
    protected static ArrayList<String> getAdNamesNew() {
        // Compared with getAdNames, this list adds ADMOB_NEW and MAIO and drops ADMOB_R, AMAZON,
        // FACEBOOK_R and IRONSOURCE_R, giving 14 keys instead of 16.
        ArrayList<String> adNames = new ArrayList<>();
        adNames.add(AdNetwork.ADCOLONY.getKey());
        adNames.add(AdNetwork.ADMOB.getKey());
        adNames.add(AdNetwork.ADMOB_NEW.getKey());
        adNames.add(AdNetwork.APPLOVIN.getKey());
        adNames.add(AdNetwork.CHARTBOOST.getKey());
        adNames.add(AdNetwork.FACEBOOK.getKey());
        adNames.add(AdNetwork.IRONSOURCE.getKey());
        adNames.add(AdNetwork.MAIO.getKey());
        adNames.add(AdNetwork.NEND.getKey());
        adNames.add(AdNetwork.PLAYABLEADS.getKey());
        adNames.add(AdNetwork.PLAYABLEADS_INNER.getKey());
        adNames.add(AdNetwork.UNITY.getKey());
        adNames.add(AdNetwork.VK.getKey());
        adNames.add(AdNetwork.VUNGLE.getKey());
        return adNames;
    }
}
