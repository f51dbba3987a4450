/*
 * Stand-in for the Cocos2d-x engine's Java-to-Lua bridge (the game's scripts are not here): instead
 * of calling the game's global Lua function it logs the function name and the value it would have
 * received, under the tag "Cocos2dxLuaJavaBridge", as "name: value".
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        Log.i("Cocos2dxLuaJavaBridge", luaFunctionName + ": " + value);
        return 0;
    }
}
