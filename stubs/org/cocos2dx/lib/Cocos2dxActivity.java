/*
 * Stand-in for the cocos2d-x engine's activity (not in this project): a plain Activity that can
 * hide the virtual buttons. Nothing of the engine beyond that.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.view.View;

/**
 * Bare Activity whose one helper sets sticky immersive full-screen decor flags.
 */
public class Cocos2dxActivity extends Activity {

    /** Hides the navigation bar in sticky immersive mode. */
    protected void hideVirtualButton() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
