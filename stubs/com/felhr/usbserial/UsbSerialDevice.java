/*
 * Stand-in for the UsbSerial library's serial device (com.felhr.usbserial), which no registry here
 * serves: a CDC serial device over the Android USB host API, with only the members the app calls.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Finds the first interface with a bulk IN and a bulk OUT endpoint, claims it on open, sends CDC
 * SET_LINE_CODING after each line setting, reads on a daemon thread and writes with a blocking
 * bulk transfer.
 */
public class UsbSerialDevice implements UsbSerialInterface {

    private static final int SET_LINE_CODING = 0x20;
    private static final int TIMEOUT = 1000;

    private final UsbDeviceConnection connection;
    private final UsbInterface dataInterface;
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;
    private final int controlIndex;
    // dwDTERate (little endian), bCharFormat, bParityType, bDataBits
    private final byte[] lineCoding = {0, 0, 0, 0, STOP_BITS_1, PARITY_NONE, DATA_BITS_8};
    private volatile boolean reading = false;

    private UsbSerialDevice(UsbDeviceConnection connection, UsbInterface dataInterface,
            UsbEndpoint inEndpoint, UsbEndpoint outEndpoint, int controlIndex) {
        this.connection = connection;
        this.dataInterface = dataInterface;
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
        this.controlIndex = controlIndex;
    }

    /** A serial device on the first interface with a bulk IN and a bulk OUT endpoint, else null. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        int controlIndex = 0;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            if (candidate.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                controlIndex = candidate.getId();
            }
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int j = 0; j < candidate.getEndpointCount(); j++) {
                UsbEndpoint endpoint = candidate.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
            if (in != null && out != null) {
                return new UsbSerialDevice(connection, candidate, in, out, controlIndex);
            }
        }
        return null;
    }

    public boolean open() {
        return connection.claimInterface(dataInterface, true);
    }

    public void close() {
        reading = false;
        connection.releaseInterface(dataInterface);
    }

    public void setBaudRate(int baudRate) {
        for (int i = 0; i < 4; i++) {
            lineCoding[i] = (byte) (baudRate >> (8 * i));
        }
        sendLineCoding();
    }

    public void setDataBits(int dataBits) {
        lineCoding[6] = (byte) dataBits;
        sendLineCoding();
    }

    public void setParity(int parity) {
        lineCoding[5] = (byte) parity;
        sendLineCoding();
    }

    public void setStopBits(int stopBits) {
        lineCoding[4] = (byte) stopBits;
        sendLineCoding();
    }

    /** Only FLOW_CONTROL_OFF is used, and it needs no request. */
    public void setFlowControl(int flowControl) {
    }

    /** Reads the bulk IN endpoint on a thread of its own and hands each piece to the callback. */
    public void read(final UsbReadCallback callback) {
        reading = true;
        final UsbRequest request = new UsbRequest();
        request.initialize(connection, inEndpoint);
        Thread reader = new Thread(new Runnable() {
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
                while (reading && request.queue(buffer, buffer.capacity())
                        && connection.requestWait() == request && reading) {
                    callback.onReceivedData(Arrays.copyOf(buffer.array(), buffer.position()));
                    buffer.clear();
                }
                request.close();
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Returns the bulkTransfer count, or a negative value, after blocking up to TIMEOUT ms; the
     * library's write is void and hands the bytes to a buffered writer thread.
     */
    public int write(byte[] data) {
        return connection.bulkTransfer(outEndpoint, data, data.length, TIMEOUT);
    }

    private void sendLineCoding() {
        connection.controlTransfer(UsbConstants.USB_TYPE_CLASS | 0x01, SET_LINE_CODING, 0,
                controlIndex, lineCoding, lineCoding.length, TIMEOUT);
    }
}
