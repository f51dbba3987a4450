/*
 * Stand-in for the Cocos2d-x engine's GL surface (the engine and its renderer are not here): a plain
 * view that logs when the engine would resume rendering.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {
    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    public void onResume() {
        Log.d("Cocos2dx", "surface resume");
    }
}
