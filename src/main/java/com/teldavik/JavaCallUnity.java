package com.teldavik;

/**
 * The game's callback: Unity's C# implements it (an AndroidJavaProxy) and hands it to
 * MainActivity.unitySetListener; MainActivity calls it with the result of a request
 * ("showInt", "showVideo", "noIntCache", "closeContinueFail").
 */
public interface JavaCallUnity
{
	void call(String msg);
}
