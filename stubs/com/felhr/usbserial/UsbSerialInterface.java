/*
 * Stand-in for the UsbSerial library's interface (com.felhr.usbserial), which no registry here
 * serves: the line settings that the app uses, as CDC SET_LINE_CODING encodes them, and the read
 * callback.
 */
package com.felhr.usbserial;

/**
 * Line-setting constants and the callback that receives each chunk of read bytes.
 */
public interface UsbSerialInterface {

    int DATA_BITS_8 = 8;
    int PARITY_NONE = 0;
    int STOP_BITS_1 = 0;
    int FLOW_CONTROL_OFF = 0;

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
