/*
 * Connects a Unity game to the ad SDK by locating the game Activity and the Unity player's
 * send-message method through reflection. It then binds the SDK with a callback that packs each
 * event, state and message into a JSON string and delivers it to a named Unity object and
 * function. iniSDKByZone is the main entry: it records the callback target names, runs the
 * Activity lookup and passes the Activity to bindSDKWithPolyProxyCallback. The privacy and EU-user
 * methods rerun the lookup when no Activity is held and answer through the same callback, so
 * events reach Unity only after the send-message method has been found.
 */
package com.up.ads.unity;

import android.app.Activity;
import android.text.TextUtils;

import com.up.ads.UPAdsSdk;
import com.up.ads.report.AdsReporter;
import com.up.ads.report.DebugLog;
import com.up.ads.strings.AdKeys;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.tool.AdLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * 1 此类仅针对于Unity
 * 2 此类中的方法，主要供Unity调用
 */
public class PolyProxy extends BaseProxy {
    /**
     * The Unity player instance and its send-message method are stored together by the reflection
     * lookup and used only by polyProxyCallback; while the method is null, every event is dropped.
     */
    private static Object sUnityPlayerObject;
    /**
     * Target object and function names for each message sent to Unity. iniSDKByZone sets them on
     * every call, but the privacy and EU-user calls set them only when no object name is stored
     * yet.
     */
    private static String sGameObjectName;
    private static String sGameFunctionName;
    private static Method sUnitySendMessageMethod;


    private static void ivokeUnityActivity() {
        try {
            // Class.forName throws when the Unity player class is absent, which sends control to
            // the outer catch so no later step runs; the same happens if the named static field
            // does not exist.
            Class<?> claz = Class.forName(AdKeys.UNITY_PLAYER_CLASS);

            if (claz == null) {
                return;
            }

            //1 通过反射直接拿静态字段
            Field activityFiled = claz.getDeclaredField(AdKeys.ACTIVITY_FIELD_NAME);
            activityFiled.setAccessible(true);
            //调用获取到的字段对应
            Object activityObject = activityFiled.get(null);
            // If the named static field holds no Activity, the first declared field whose type
            // name matches the Activity type name is read statically instead.
            if (activityObject != null && activityObject instanceof Activity) {
                setActivity((Activity) activityObject);
            } else {
                //2 通过反射遍历属性的方式拿
                Field[] fields = claz.getDeclaredFields();
                if (fields != null) {
                    for (Field field : fields) {
                        String fieldTypeName = field.getType().getName();
                        if (fieldTypeName.equals(AdKeys.ACTIVITY_TYPE_NAME)) {
                            field.setAccessible(true);
                            Activity placeMainActivity = (Activity) field.get(null);
                            setActivity(placeMainActivity);
                            break;
                        }
                    }
                }
            }

            //3 在游戏获取的activity及其父类中反射找Unity播放器对象
            Activity gameActivity = BaseProxy.getActivity();
            // This step runs whenever an Activity is held, including one stored by an earlier
            // call, even if steps 1 and 2 found none.
            if (gameActivity != null) {

                //得到所有变量
                Object unityPlayObect = null;

                Class gameClass = gameActivity.getClass();
                // Walks from the Activity's class up through its superclasses until getSuperclass
                // returns null. At each level the first field typed as the Unity player class is
                // read from the Activity, so a match in a higher superclass overwrites one found
                // lower down.
                while (true) {
                    if (gameClass == null) {
                        if (unityPlayObect == null) {
                            break;
                        } else {
                            // Once the hierarchy is exhausted, only methods declared directly on
                            // the player object's runtime class are searched, and the first whose
                            // name matches is kept together with that object. With no player
                            // object or no matching method, the static fields keep their earlier
                            // values.
                            Method[] methods = unityPlayObect.getClass().getDeclaredMethods();
                            if (methods != null) {
                                for (Method method : methods) {
                                    String methodName = method.getName();
                                    if (methodName.equals(AdKeys.SEND_MESSAGE_METHOD)) {
                                        sUnitySendMessageMethod = method;
                                        sUnitySendMessageMethod.setAccessible(true);
                                        sUnityPlayerObject = unityPlayObect;
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    } else {
                        try {
                            Field[] fields = gameClass.getDeclaredFields();
                            if (fields != null) {
                                for (Field field : fields) {
                                    String fieldTypeName = field.getType().getName();
                                    if (AdKeys.UNITY_PLAYER_CLASS.equals(fieldTypeName)) {
                                        field.setAccessible(true);
                                        unityPlayObect = field.get(gameActivity);
                                        break;
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            // A failure reading one class's fields is printed, and the walk still
                            // moves on to the superclass.
                            e.printStackTrace();
                        }
                        gameClass = gameClass.getSuperclass();
                    }
                }
            }

            // 4 设置游戏类型
            if (sUnitySendMessageMethod != null) {
                // Engine type 11 is set whenever a send-message method is held, which may come
                // from an earlier successful lookup.
                setGameEngineType(11);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void tryToGetGameActivity() {
        // The lookup runs only when no Activity is held. If the Unity reflection yields none, the
        // paused-state scan of BaseProxy.getCurrentActivity is tried, and a null result there
        // leaves nothing stored.
        if (getActivity() == null) {
            //调用反射尝试去找Activity
            ivokeUnityActivity();
            if (getActivity() == null) {
                setActivity(BaseProxy.getCurrentActivity());
            }
        }
    }


    private static PolyProxyCallback polyProxyCallback = new PolyProxyCallback() {

        @Override
        public void sendToUnity(String eventValue, String stateValue, String messageValue) {
            try {
                // Events are silently dropped when no send-message method was found; any JSON or
                // invoke failure is printed and swallowed.
                if (sUnitySendMessageMethod != null) {
                    JSONObject json = new JSONObject();
                    json.put(AdKeys.KEY_EVENT, eventValue);
                    json.put(AdKeys.KEY_STATE, stateValue);
                    json.put(AdKeys.KEY_MESSAGE, messageValue);

                    String backResult = json.toString();

                    // The JSON goes to the debug send log before delivery only while reporting is
                    // enabled, and to AdLog only after the invoke succeeds.
                    if (AdsReporter.isEnabled()) {
                        DebugLog.logSend(AdKeys.LOG_PREFIX + backResult);
                    }

                    sUnitySendMessageMethod.invoke(sUnityPlayerObject, sGameObjectName, sGameFunctionName, backResult);
                    unityLogi(TAG, AdKeys.LOG_PREFIX + backResult);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 游戏初始化SDK的接口(iniAndroidSDK)，区域自动识别
     *
     * @param objectName   对应unity回调对象名
     * @param functionName 对应unity回调函数名
     * @return 初始化结果描述
     */
    public static String iniSDK(String objectName, String functionName) {
        // Passing 2 falls into the any-other-value branch of the zone mapping, so the SDK detects
        // the zone itself.
        return iniSDKByZone(objectName, functionName, 2);
    }

    /**
     * 游戏初始化SDK的接口(iniAndroidSDK)
     *
     * @param objectName   对应unity回调对象名
     * @param functionName 对应unity回调函数名
     * @param type         0:国外; 1:国内; 其它:自动识别
     * @return 初始化结果描述
     */
    public static String iniSDKByZone(String objectName, String functionName, int type) {
        String reslutstr = "";
        // The names are saved before the Activity lookup, so they stay set even when
        // initialisation fails.
        sGameObjectName = objectName;
        sGameFunctionName = functionName;

        //查找到Unity的Activty
        tryToGetGameActivity();

        Activity gameActivity = BaseProxy.getActivity();
        // Binding happens only with an Activity, and the returned text says Fail otherwise; either
        // text includes the zone code, e.g. type 1 gives "iniAndroidSDK(1)".
        if (gameActivity != null) {
            bindSDKWithPolyProxyCallback(gameActivity, type, polyProxyCallback);
            reslutstr = "----" + " unity iniAndroidSDK(" + type + ") " + "Susscess-----";
        } else {
            reslutstr = "----" + " unity iniAndroidSDK(" + type + ") " + "Fail-----";
        }
        return reslutstr;
    }

    /**
     * sdk检测是否为欧盟用户（是否在欧盟国家）
     */
    public static void isEuropeanUnionUser(String objectName, String functionName) {
        tryToGetGameActivity();

        Activity gameActivity = BaseProxy.getActivity();
        // Without an Activity the check is skipped and Unity receives no answer.
        if (gameActivity != null) {
            if (TextUtils.isEmpty(sGameObjectName)) {
                sGameObjectName = objectName;
                sGameFunctionName = functionName;
            }
            UPAdsSdk.isEuropeanUnionUser(gameActivity.getApplicationContext(), new UPAdsSdk.UPEuropeanUnionUserCheckCallBack() {
                @Override
                public void isEuropeanUnionUser(boolean isEuropean) {
                    if (isEuropean) {
                        // Either answer is sent with state "finished" and an empty message.
                        polyProxyCallback.sendToUnity(Function_User_Is_European_User, "finished", "");
                    } else {
                        polyProxyCallback.sendToUnity(Function_User_IsNot_European_User, "finished", "");
                    }
                }
            });
        }
    }


    /*
     * 寻求用户对隐私信息的授权
     * */
    public static void notifyAccessPrivacyInfoStatus(String objectName, String functionName) {
        tryToGetGameActivity();

        Activity gameActivity = BaseProxy.getActivity();
        if (gameActivity == null) {
            // The failure event goes through the same callback, so it reaches Unity only if a
            // send-message method and target names were set earlier.
            polyProxyCallback.sendToUnity(Function_Access_Privacy_Info_Failed, "The activity object is not got", "");
        } else {
            if (TextUtils.isEmpty(sGameObjectName)) {
                sGameObjectName = objectName;
                sGameFunctionName = functionName;
            }
            UPAdsSdk.notifyAccessPrivacyInfoStatus(gameActivity.getApplicationContext(), new UPAdsSdk.UPAccessPrivacyInfoStatusCallBack() {
                @Override
                public void onAccessPrivacyInfoAccepted() {
                    polyProxyCallback.sendToUnity(Function_Access_Privacy_Info_Accepted, "User consent", "");
                }

                @Override
                public void onAccessPrivacyInfoDefined() {
                    polyProxyCallback.sendToUnity(Function_Access_Privacy_Info_Defined, "User refusal to authorize", "");
                }
            });
        }
    }


    //Unity获取是否允许使用权限的状态， 0 代表unkown 未知 1 代表同意授权， 2 代表拒绝授权
    public static int getAccessPrivacyInfoStatus() {
        tryToGetGameActivity();

        Activity gameActivity = BaseProxy.getActivity();
        if (gameActivity != null) {
            AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum status = UPAdsSdk.getAccessPrivacyInfoStatus(gameActivity.getApplicationContext());
            // Accepted maps to 1 and defined to 2; an unknown status, or no Activity, returns 0.
            if (status == AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted) {
                return 1;
            } else if (status == AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined) {
                return 2;
            }
        }
        return 0;
    }

    //Unity更新本地缓存的是否允许使用权限状态， 0 代表unkown 未知 1 代表同意授权， 2 代表拒绝授权
    public static void updateAccessPrivacyInfoStatus(int status) {
        tryToGetGameActivity();

        Activity gameActivity = BaseProxy.getActivity();
        if (gameActivity != null) {
            AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum statusEnum;
            // Any code other than 1 or 2, for example 0 or 5, is stored as unknown; with no
            // Activity nothing is updated.
            if (status == 1) {
                statusEnum = AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted;
            } else if (status == 2) {
                statusEnum = AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined;
            } else {
                statusEnum = AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusUnkown;
            }
            UPAdsSdk.updateAccessPrivacyInfoStatus(gameActivity.getApplicationContext(), statusEnum);

        }
    }

    /*是否为Unity游戏，如果返回true则是Unity，不是就是其它的*/
    public static boolean isUnityGame() {
        // Checks only that an Activity is held, not that the Unity player or send-message method
        // was found, and it does not run the lookup itself.
        Activity gameActivity = BaseProxy.getActivity();
        return gameActivity != null;
    }

    public static void unityLogi(String tag, String message) {
        // Same tag-plus-message logging as BaseProxy.unityLogi, declared again here so
        // PolyProxy.unityLogi resolves to this static method.
        AdLog.i(tag + message);
    }

}
