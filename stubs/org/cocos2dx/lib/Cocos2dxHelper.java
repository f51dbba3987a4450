/*
 * Stand-in for the Cocos2d-x engine's helper (the engine's sound and sensors are not here): logs
 * when the engine would resume them.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxHelper {
    public static void onResume() {
        Log.d("Cocos2dx", "helper resume");
    }
}
