/*
 * Builds AppActivity through Robolectric's lifecycle, then calls the static
 * CutleryCardSerialManager methods as native code would, checking them against shadowed USB
 * devices, a UDP socket and the heard list. The manager and heard are static, so each test clears
 * heard first and closes the serial link and UDP port afterwards. attach registers devices with
 * the shadow UsbManager; broadcast idles the main looper so receivers run before any assertion.
 */
package jp.obreto.cutleryapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;

import java.net.DatagramPacket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** Starts AppActivity as Android would and drives each job as the game's native code does. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * Address 0x81 has the direction bit set, so this is IN; its 5-byte max packet size sizes the
     * stub reader's buffer, so "hello" arrives as one full packet.
     */
    private static final UsbEndpoint BULK_IN = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 5, 0);
    private static final UsbEndpoint BULK_OUT = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);

    private ActivityController<AppActivity> controller;
    private AppActivity activity;
    private UsbManager usbManager;

    @Before
    public void start() {
        // heard is static and would otherwise still hold calls from an earlier test.
        ShadowCutleryCardSerialNative.heard.clear();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
    }

    @After
    public void stop() {
        CutleryCardSerialManager.endSerialConnect();
        CutleryCardSerialManager.getInstance().clearUDPPort();
    }

    /**
     * Puts the given endpoints on one CDC data interface; with no endpoints the device can be
     * listed and asked about, but it can't be opened as serial.
     */
    private UsbDevice attach(String name, boolean permission, UsbEndpoint... endpoints) {
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {data});
        UsbDevice device = new UsbDevice.Builder(name, 1, 2, 2, 0, 0, "maker", "card", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /**
     * Idling delivers the broadcast now, so the assertions that follow see what the receivers did.
     */
    private void broadcast(String action) {
        activity.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resumeHandsOnTheActivityAndHidesTheButtonsAndPauseUnregisters() {
        View decor = activity.getWindow().getDecorView();
        // Setup has already resumed, yet visibility is still 0; the hide flags show only after the
        // looper runs 2000 ms, so hiding is posted with a delay.
        assertEquals(0, decor.getSystemUiVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);

        assertSame(activity, CutleryAppsPlatformManager.getInstance().m_Context);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        assertEquals(Arrays.asList("didAttachUsb()"), ShadowCutleryCardSerialNative.heard);

        // While paused no receiver hears the attach, so heard stays at one entry; resuming
        // registers again and the next attach makes two.
        controller.pause();
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        assertEquals(1, ShadowCutleryCardSerialNative.heard.size());

        controller.resume();
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        assertEquals(2, ShadowCutleryCardSerialNative.heard.size());
    }

    @Test
    public void attachAndDetachReachNativeCodeInOrder() {
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
        assertEquals(Arrays.asList("didAttachUsb()", "didDetachUsb()"), ShadowCutleryCardSerialNative.heard);
    }

    @Test
    public void permissionIsHeldOrAskedForAndOnlyAGrantReachesNativeCode() {
        // With permission held, index 0 is true at once; index 1 is past the only device.
        UsbDevice device = attach("/dev/bus/usb/001/002", true);
        assertTrue(CutleryCardSerialManager.checkSerialPermission(0, 3));
        assertFalse(CutleryCardSerialManager.checkSerialPermission(1, 3));

        // After revoking, the check fails and a permission broadcast while permission is still
        // missing tells native code nothing.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        assertFalse(CutleryCardSerialManager.checkSerialPermission(0, 7));
        broadcast("com.android.example.USB_PERMISSION");
        assertTrue(ShadowCutleryCardSerialNative.heard.isEmpty());

        // Once granted, the broadcast hands native code the 7 from the earlier check, so the type
        // travels from request to callback.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        broadcast("com.android.example.USB_PERMISSION");
        assertEquals(Arrays.asList("didArrowUsbPermission(7)"), ShadowCutleryCardSerialNative.heard);
    }

    @Test
    public void serialNamesFollowTheDeviceListWithMixJuiceLast() {
        assertArrayEquals(new String[] {"MixJuice"}, CutleryCardSerialManager.getSerial());

        attach("/dev/bus/usb/001/002", true);
        attach("/dev/bus/usb/001/003", true);
        // Device names come in the UsbManager map's own iteration order, with MixJuice always
        // last.
        List<String> expected = new ArrayList<String>(usbManager.getDeviceList().keySet());
        expected.add("MixJuice");
        assertEquals(expected, Arrays.asList(CutleryCardSerialManager.getSerial()));
    }

    @Test
    public void serialBytesReachTheDeviceAndItsDataIsLogged() throws Exception {
        attach("/dev/bus/usb/001/002", true, BULK_IN, BULK_OUT);
        assertTrue(CutleryCardSerialManager.startSerialConnect(0));
        // sendconn is the connection the manager writes through; its shadow records what goes out.
        ShadowUsbDeviceConnection connection = shadowOf(CutleryCardSerialManager.getInstance().sendconn);

        assertTrue(CutleryCardSerialManager.sendSerial("ab"));
        assertTrue(CutleryCardSerialManager.sendSerialByte((byte) 7));
        byte[] sent = new byte[3];
        // Both sends arrive as one stream in call order: 'a', 'b', then 7.
        connection.readOutgoingData(sent);
        assertArrayEquals(new byte[] {'a', 'b', 7}, sent);

        // The stub reads on its own daemon thread, so the test polls the CAPPS log for up to 5
        // seconds.
        connection.writeIncomingData("hello".getBytes("UTF-8"));
        long end = System.currentTimeMillis() + 5000;
        while (ShadowLog.getLogsForTag("CAPPS").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals("RXI : hello", ShadowLog.getLogsForTag("CAPPS").get(0).msg);

        CutleryCardSerialManager.endSerialConnect();
        assertFalse(CutleryCardSerialManager.sendSerial("ab"));
    }

    @Test
    public void serialConnectAndSendFailWithoutASerialDevice() {
        assertFalse(CutleryCardSerialManager.sendSerial("ab"));
        assertFalse(CutleryCardSerialManager.sendSerialByte((byte) 7));

        attach("/dev/bus/usb/001/002", true, BULK_OUT);
        // Index 1 is past the one device; index 0 fails because the stub needs a bulk IN as well
        // as this OUT.
        assertFalse(CutleryCardSerialManager.startSerialConnect(1));
        assertFalse(CutleryCardSerialManager.startSerialConnect(0));
        assertFalse(CutleryCardSerialManager.sendSerial("ab"));
    }

    @Test
    public void udpByteReachesTheConfiguredAddress() throws Exception {
        assertFalse(CutleryCardSerialManager.sendUDPByte((byte) 5));
        // A second start still returns true, so starting again is allowed.
        assertTrue(CutleryCardSerialManager.startUDPConnect());
        assertTrue(CutleryCardSerialManager.startUDPConnect());
        assertTrue(CutleryCardSerialManager.sendUDPByte((byte) 5));

        DatagramPacket packet = new DatagramPacket(new byte[8], 8);
        CutleryCardSerialManager.getInstance().m_socket.setSoTimeout(5000);
        // Receiving on the manager's own socket means the byte must be sent back to it; getPort
        // gives the sender's port, 20001.
        CutleryCardSerialManager.getInstance().m_socket.receive(packet);
        assertEquals(1, packet.getLength());
        assertEquals(5, packet.getData()[0]);
        assertEquals(20001, packet.getPort());

        CutleryCardSerialManager.getInstance().clearUDPPort();
        assertFalse(CutleryCardSerialManager.sendUDPByte((byte) 5));
    }
}
