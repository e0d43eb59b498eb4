/*
 * Gives the activity to both singleton managers each time it resumes, and detaches the USB
 * broadcast receiver when it pauses. Two seconds after resuming, it hides the virtual buttons.
 */
package jp.obreto.cutleryapps;

import android.os.Bundle;
import android.os.Handler;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

    @Override
    public void onResume() {
        super.onResume();

        // setContext registers a broadcast receiver on every resume, so the unregister in onPause
        // keeps each registration paired.
        CutleryCardSerialManager.getInstance().setContext(this);
        CutleryAppsPlatformManager.getInstance().setContext(this);

        Handler hd = new Handler();
        hd.postDelayed(new Runnable() {
            public void run() {
                hideVirtualButton();
            }
        }, 2000);
    }

    @Override
    public void onPause() {
        super.onPause();

        CutleryCardSerialManager.getInstance().unregister();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
