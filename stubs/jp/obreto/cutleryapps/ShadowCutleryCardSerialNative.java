/*
 * Stand-in for the game's native library behind CutleryCardSerialNative (not in this project): a
 * Robolectric shadow, listed in robolectric.properties, that keeps and logs what native code heard.
 */
package jp.obreto.cutleryapps;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each native callback becomes a logged call appended to heard.
 */
@Implements(CutleryCardSerialNative.class)
public class ShadowCutleryCardSerialNative {

    /** What native code heard, in order. */
    public static final List<String> heard = new ArrayList<String>();

    private static void hear(String call) {
        Log.i("native", call);
        heard.add(call);
    }

    @Implementation
    protected static void didArrowUsbPermission(int nType) {
        hear("didArrowUsbPermission(" + nType + ")");
    }

    @Implementation
    protected static void didAttachUsb() {
        hear("didAttachUsb()");
    }

    @Implementation
    protected static void didDetachUsb() {
        hear("didDetachUsb()");
    }
}
