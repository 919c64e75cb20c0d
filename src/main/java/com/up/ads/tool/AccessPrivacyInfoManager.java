package com.up.ads.tool;

import android.content.Context;

import com.up.ads.UpBaseSdk;
import com.up.ads.uff3f.advertising.ConfigStore;
import com.up.ads.uff3f.advertising.EventReporter;
import com.up.ads.uff3f.decode.CharsetConfig;
import com.up.channel.UpAnalysis;

/**
 * The user's consent to the use of private data, stored as the enum's ordinal under
 * CharsetConfig.PRIVACY_STATUS_KEY.
 */
public class AccessPrivacyInfoManager {
    public enum UPAccessPrivacyInfoStatusEnum {
        UPAccessPrivacyInfoStatusUnkown,
        UPAccessPrivacyInfoStatusAccepted,
        UPAccessPrivacyInfoStatusDefined;

        /**
         * The status stored as ordinal; any other number is Unkown.
         */
        public static UPAccessPrivacyInfoStatusEnum valueOf(int ordinal) {
            UPAccessPrivacyInfoStatusEnum[] all = values();
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : UPAccessPrivacyInfoStatusUnkown;
        }
    }

    private static UPAccessPrivacyInfoStatusEnum status(Context context) {
        return UPAccessPrivacyInfoStatusEnum.valueOf(ConfigStore.getInt(context, CharsetConfig.PRIVACY_STATUS_KEY));
    }

    /**
     * Puts the app's params in the event params (the consent report may go out before the SDK's
     * init) and applies a stored refusal: private fields leave the event params and the analytics.
     */
    public static void init(Context context) {
        UpBaseSdk.putAppParams(context);
        if (status(context) == UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined) {
            EventReporter.removeSessionParams();
            UpAnalysis.disableAccessPrivacyInformation();
        }
    }

    public static boolean isPrivacyInfoAccepted(Context context) {
        return status(context) == UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted;
    }

    /**
     * The user must be asked when the backend requires consent (CharsetConfig.validatedKey) and
     * none is stored yet.
     */
    public static boolean isPrivacyInfoNeedAsk(Context context) {
        return ConfigStore.getBoolean(context, CharsetConfig.validatedKey)
                && status(context) == UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusUnkown;
    }
}
