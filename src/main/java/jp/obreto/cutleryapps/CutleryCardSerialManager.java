/*
 * Bridges native code to a USB serial device and to a UDP socket through one shared instance. The
 * static methods at the end fetch that instance and delegate to it: native code lists ports,
 * checks permission, opens a serial port by index, writes strings or single bytes, and closes the
 * port. setContext must run before any method that reaches UsbManager, because they all read
 * m_Context. Permission results and attach or detach broadcasts go back to CutleryCardSerialNative
 * through mReceiver.
 */
package jp.obreto.cutleryapps;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CutleryCardSerialManager {

    /**
     * Created eagerly when the class loads, so getInstance never has to build it.
     */
    public static CutleryCardSerialManager s_Instance = new  CutleryCardSerialManager();
    protected Context m_Context = null;
    private static final String PERMISSION_USB = "com.android.example.USB_PERMISSION";
    /**
     * Holds the nType from the latest checkPermission call and is passed back to native code when
     * the permission broadcast arrives.
     */
    private int m_nPermissionCallType = 0;
    /**
     * These three are set together by makeSerialPort and reset together by clearSerialPort; a
     * non-null sendserial is what the send methods test for an open port.
     */
    UsbDevice senddevice = null;
    UsbDeviceConnection sendconn = null;
    UsbSerialDevice sendserial = null;

    /**
     * Holds the index of the device whose permission was last requested. The receiver looks it up
     * again, so if devices change in between, a different device may be checked.
     */
    protected int checkindex = 0;
    /**
     * The socket binds to this local port, and datagrams are sent to the same port number on the
     * peer.
     */
    final int m_Port = 20001;
    // The UDP peer; the system property cutlery.udp.address overrides it (tests use loopback).
    final String m_IpAddr = System.getProperty("cutlery.udp.address", "192.168.20.1");
    /**
     * Appended after the USB device names in getSerialPort, so its index equals the number of
     * attached devices.
     */
    final String m_SerialNameMixJuice = "MixJuice";
    DatagramSocket     m_socket   = null;

    //Forwards USB permission results and attach/detach events to native code.
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The device is looked up again by checkindex, and native code is told only when
            // permission was granted; a denial sends nothing back.
            if (PERMISSION_USB.equals(action)) {
                UsbManager usbManager =  (UsbManager)m_Context.getSystemService(Context.USB_SERVICE);
                UsbDevice device = getDevice(checkindex);
                if(device != null) {
                    if (usbManager.hasPermission(device)) {
                        CutleryCardSerialNative.didArrowUsbPermission(m_nPermissionCallType);
                    }
                }
                else
                {
                    return;
                }
            }else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                CutleryCardSerialNative.didDetachUsb();
            }else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                CutleryCardSerialNative.didAttachUsb();
            }
        }
    };


    public static CutleryCardSerialManager getInstance()
    {
        return s_Instance;
    }

    public void setContext(Context context)
    {
        m_Context = context;
        IntentFilter filter = new IntentFilter();

        filter.addAction(PERMISSION_USB);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);

        m_Context.registerReceiver(mReceiver, filter);

    }

    public void unregister()
    {
        m_Context.unregisterReceiver(mReceiver);
    }

    /**
     * Names follow the iteration order that getDevice also uses, so a list position maps to a
     * device index. With two devices attached, the list has three names and MixJuice sits at index
     * 2; getDevice(2) returns null, so makeSerialPort(2) fails.
     */
    public String[] getSerialPort()
    {
        List<String> port_names = new ArrayList<String>();
        UsbManager usb_manager = (UsbManager)m_Context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usb_manager.getDeviceList().values()) {
                port_names.add(device.getDeviceName());
        }

        port_names.add(m_SerialNameMixJuice);

        String[] ret = new String[0];
        if (port_names.size() > 0) {
            ret = port_names.toArray(new String[0]);
        }

        return ret;
    }


    /**
     * Any existing socket is closed first, so the socket is always rebound. If binding fails, for
     * example because the port is in use, it returns false with m_socket left null.
     */
    public boolean makeUDPPort()
    {
        clearUDPPort();

        try {
            if (m_socket == null) {
                m_socket = new DatagramSocket(m_Port);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        clearUDPPort();

        return false;
    }

    /**
     * Closes any previous port, resolves the device by index, opens a connection, wraps it in
     * UsbSerialDevice, opens it, then configures it. Once a connection exists, a later failure
     * goes through clearSerialPort so the connection is released before returning false.
     */
    public boolean makeSerialPort(int index)
    {
        clearSerialPort();

        UsbManager usbManager =  (UsbManager)m_Context.getSystemService(Context.USB_SERVICE);

        senddevice = getDevice(index);
        if (senddevice == null) {
            return false;
        }

        sendconn = usbManager.openDevice(senddevice);

        if(sendconn == null)
        {
            return false;
        }

        sendserial = UsbSerialDevice.createUsbSerialDevice(senddevice, sendconn);
        if(sendserial == null)
        {
            clearSerialPort();
            return false;
        } else if (sendserial.open() == false) {
            clearSerialPort();
            return false;
        }
        sendserial.setBaudRate(115200);
        // The read callback only logs incoming bytes; nothing received reaches native code.
        sendserial.read(new UsbSerialInterface.UsbReadCallback() {
            @Override
            public void onReceivedData(byte[] bytes) {
                try {
                    // 受信したデータをログに出力
                    String strReceiveData = new String(bytes, "UTF-8");
                    Log.i("CAPPS", "RXI : " + strReceiveData);
                } catch (UnsupportedEncodingException e) {
                }
            }
        });

        // Sets the frame to 8 data bits, no parity, 1 stop bit and no flow control, at the 115200
        // baud set above.
        sendserial.setDataBits(UsbSerialInterface.DATA_BITS_8);
        sendserial.setParity(UsbSerialInterface.PARITY_NONE);
        sendserial.setStopBits(UsbSerialInterface.STOP_BITS_1);
        sendserial.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);

        return true;
    }

    public boolean sendSerialPort(String strSendData)
    {
        if(sendserial == null)
        {
            return false;
        }

        // getBytes encodes with the platform default charset, so non-ASCII text depends on the
        // device setting.
        sendserial.write(strSendData.getBytes());

        return true;
    }

    public boolean sendSerialBytePort(byte value)
    {
        if(sendserial == null)
        {
            return false;
        }

        byte[] buffer = {value};
        sendserial.write(buffer);

        return true;
    }

    /**
     * Sends a one-byte datagram to m_IpAddr, resolving the address on every call. Any exception is
     * printed and reported as false.
     */
    public boolean sendUDP(byte value)
    {
        if (m_socket == null) {
            return false;
        }

        try {
            InetAddress addr = InetAddress.getByName(m_IpAddr);

            byte[] sendBuf = new byte[1];
            sendBuf[0] = value;

            DatagramPacket datagramPacket = new DatagramPacket(sendBuf, sendBuf.length, addr, m_Port);

            m_socket.send(datagramPacket);
            return true;
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    public void clearUDPPort()
    {
        if(m_socket != null) {
            m_socket.close();
        }
        m_socket = null;
    }

    /**
     * Closes the serial wrapper before its connection and clears all three fields even when they
     * were null, so later sends return false.
     */
    public void clearSerialPort()
    {
        if(sendserial != null)
        {
            sendserial.close();
        }

        if(sendconn != null)
        {
            sendconn.close();
        }

        sendconn = null;
        sendserial = null;
        senddevice = null;
    }

    /**
     * Returns true only when permission is already held. Otherwise it stores the index, starts a
     * system request and returns false; the answer arrives later through mReceiver, which passes
     * nType on to native code.
     */
    public boolean checkPermission(int index, int nType)
    {
        m_nPermissionCallType = nType;
        UsbManager usbManager =  (UsbManager)m_Context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = getDevice(index);
        if(device == null) {
            return false;
        }
        if (!usbManager.hasPermission(device)) {
            checkindex = index;
            usbManager.requestPermission(device, PendingIntent.getBroadcast(m_Context, 0, new Intent(PERMISSION_USB), 0));
            return false;
        } else {
            return true;
        }

    }

    /**
     * Walks the device map in iteration order and returns the nIndex-th entry. With two devices,
     * index 1 gives the second device, while index 2 or a negative index gives null.
     */
    public UsbDevice getDevice(int nIndex)
    {
        UsbManager usbManager =  (UsbManager)m_Context.getSystemService(Context.USB_SERVICE);

        int i = 0;
        UsbDevice device = null;
        Collection<UsbDevice> devices = usbManager.getDeviceList().values();
        for(Iterator<UsbDevice> it = devices.iterator(); it.hasNext();) {
            UsbDevice current = it.next();
            if(i == nIndex) {
                device = current;
                break;
            }
            ++i;
        }

        if(device == null)
        {
            return null;
        }

        return device;

    }




    /**
     * Static entry points for native code: each one fetches the shared instance and delegates,
     * returning an empty array or false when there is no instance.
     */
    public static String[] getSerial()
    {
        CutleryCardSerialManager manager = getInstance();
        if(manager == null)
        {
            return new String[0];
        }

        return manager.getSerialPort();
    }

    public static boolean startSerialConnect(int nIndex)
    {
        CutleryCardSerialManager manager = getInstance();
        if(manager == null)
        {
            return false;
        }
        return manager.makeSerialPort(nIndex);
    }

    public static boolean startUDPConnect()
    {
        CutleryCardSerialManager manager = getInstance();
        if(manager == null)
        {
            return false;
        }
        return manager.makeUDPPort();
    }

    public static boolean sendSerial(String strData)
    {
        CutleryCardSerialManager manager = getInstance();
        if(manager == null)
        {
            return false;
        }
        return manager.sendSerialPort(strData);
    }

    public static boolean sendSerialByte(byte value)
    {
        CutleryCardSerialManager manager = getInstance();
        if(manager == null)
        {
            return false;
        }
        return manager.sendSerialBytePort(value);
    }


    public static boolean sendUDPByte(byte value)
    {
        CutleryCardSerialManager manager = getInstance();
        if(manager == null)
        {
            return false;
        }
        return manager.sendUDP(value);
    }

    /**
     * Closes only the serial port; the UDP socket stays open until clearUDPPort or makeUDPPort
     * runs.
     */
    public static void endSerialConnect()
    {
        CutleryCardSerialManager manager = getInstance();
        if(manager != null) {
            manager.clearSerialPort();
        }
    }

    public static boolean checkSerialPermission(int nIndex, int nType)
    {
        CutleryCardSerialManager manager = getInstance();
        if(manager == null)
        {
            return false;
        }

        return manager.checkPermission(nIndex, nType);
    }

}
