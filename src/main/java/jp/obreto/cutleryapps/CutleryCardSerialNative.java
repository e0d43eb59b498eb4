/*
 * Static native callbacks for permission, attach and detach; calling one before its native library
 * loads throws UnsatisfiedLinkError.
 */
package jp.obreto.cutleryapps;

/**
 * JNI bridge to the game's native code, which CutleryCardSerialManager's USB receiver calls.
 */
public class CutleryCardSerialNative {

    public static native void didArrowUsbPermission(int nType);

    public static native void didAttachUsb();

    public static native void didDetachUsb();
}
