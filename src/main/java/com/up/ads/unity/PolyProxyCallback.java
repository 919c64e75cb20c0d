package com.up.ads.unity;

/**
 * 向游戏发送事件的回调。PolyProxy 实现 sendToUnity，Banner 等模块通过 onCallback 发送事件。
 */
public abstract class PolyProxyCallback {

    /**
     * @param event   事件名
     * @param state   事件状态
     * @param message 事件附带信息
     */
    public abstract void sendToUnity(String event, String state, String message);

    /**
     * Banner 事件入口，参数依次为类型、描述、广告位，原样转给 sendToUnity。
     */
    public void onCallback(String event, String state, String message) {
        sendToUnity(event, state, message);
    }
}
