/*
 * Drives a USB device over bulk transfers. connect opens the device and takes endpoint 1 of
 * interface 0 for writing and endpoint 0 for reading. read starts a background thread that polls
 * the read endpoint. Each packet it gets is posted to the Handler's thread, where it is turned
 * into a spaced uppercase hex string and answered with fixed hex commands through sendData. When a
 * packet carries a payload, that payload goes to the listener as hex. Every packet except the end
 * marker re-sends the read sequence, so reading continues until stop or disconnect ends the
 * thread.
 */
package com.garmetra.asreaderdesktoplite.asreaderdesktoplitelib;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import java.util.Timer;

public class AsReaderDesktopLiteLib {
    /**
     * Bound to the looper of the thread that builds this object, so received packets and listener
     * callbacks run there, not on the receiver thread.
     */
    private final Handler uiHandler = new Handler();
    private UsbManager mUsbManager; // Reference to UsbManager Instance
    private UsbDevice device; // Reference to USB Device
    UsbInterface intf; // Reference to Interface
    UsbDeviceConnection connection; // Reference to connection to device
    UsbEndpoint endPointWrite; // Write Endpoint
    private UsbEndpoint endPointRead; // Read Endpoint
    private int packetSize; // Max packet size of the read endpoint

    private IAsReaderListener iAsReaderListener = null;

    private Timer mTimer;
    /**
     * Stops read from starting a second receiver thread until stop or disconnect clears it.
     */
    private boolean isStart;
    private USBThreadDataReceiver usbThreadDataReceiver;

    private class USBThreadDataReceiver extends Thread {
        /**
         * Volatile so that a stopThis call from another thread is seen by the polling loop, which
         * checks it after each transfer of up to 100 ms.
         */
        private volatile boolean isStopped;

        public void run() {// call function onUSBDataReceive() in Main Thread
            try {
                if (connection != null && endPointRead != null) {
                    while (!isStopped) {
                        // A fresh buffer is made for each transfer because the posted Runnable
                        // reads it later on the handler thread.
                        final byte buffer[] = new byte[packetSize];

                        int status = connection.bulkTransfer(endPointRead, buffer, packetSize, 100);

                        // A zero or negative status, from a timeout or an error, is dropped and
                        // the loop polls again.
                        if (status > 0) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onUSBDataReceive(buffer);
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) { }
        }

        public void stopThis() {
            isStopped = true;
        }
    }

    private void onUSBDataReceive(byte[] buffer)  {
        sendData("#03 #01");

        StringBuilder stringBuilder = new StringBuilder();
        // Each byte becomes two hex digits and a space, so bytes 0x07 and 0xAB give "07 ab "
        // before upper-casing.
        for (int i = 0; i < buffer.length; i++) {

            int byteInt = buffer[i] & 0x000000FF;

            String hex = Integer.toHexString(byteInt);
            if (hex.length() < 2) {
                hex = "0" + hex;

            }

            stringBuilder.append(hex + " ");
        }

        String rawstring = stringBuilder.toString().toUpperCase();

        boolean isEndReading = rawstring.startsWith("01 00 00 00 00 00 00 00 00 00");
        if (isEndReading) {
            try {
                Thread.sleep(30);
            } catch (Exception e) {
            }
            sendData("#03 #0A");
            return;
        }

        // Skips the first two bytes, which take three characters each.
        String inventoryText = rawstring.substring(6);

        boolean initok = inventoryText.startsWith("07 00 01 01 01 00 1E 4B");
        if (initok) {
            setReadTask();
            return;
        }

        // Token i of the split is byte i of the packet.
        String[] stringList = rawstring.split(" ");

        // If bytes 4 and 6 are not both 01, the packet has no payload and only restarts the read
        // sequence.
        if ((!stringList[4].equals("01") || !stringList[6].equals("01"))) {
            setReadTask();
            return;
        }

        StringBuilder receivedSB = new StringBuilder();

        // Byte 8 gives the payload length. For example, 0C copies bytes 9 through 20 into a
        // 24-character hex string with no spaces.
        int epclength = Integer.parseInt(stringList[8], 16);

        if (epclength > 0) {
            for (int el = 9; el < epclength + 9; el++){
                receivedSB.append(stringList[el]);
            }
        }

        // The listener is called without a null check, so setAsReaderListener must come before
        // reading.
        if (receivedSB.length() > 0)
            iAsReaderListener.onDataReceived(receivedSB + "");

        setReadTask();
    }

    /**
     * Runs on the handler thread, so that thread blocks for the 100 ms pause after the first
     * command.
     */
    private void setReadTask() {
        sendData("#03 #0F");

        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }

        sendData("#02 #0A #09 #00 #01 #04 #00 #00 #80 #0A #22 #DA");
        sendData("#03 #0A");
    }

    private void sendData(String str) {
        if (device != null && endPointWrite != null) {
            if (!mUsbManager.hasPermission(device)) return;

            if (!str.isEmpty()) {
                // Re-reads endpoint 1 before each send and uses it only if it points outward.
                intf = device.getInterface(0);

                try { if (UsbConstants.USB_DIR_OUT == intf.getEndpoint(1).getDirection()) endPointWrite = intf.getEndpoint(1); }
                catch (Exception e) { Log.e("endPointWrite", "Device have no endPointWrite", e); }

                byte[] buffer = str.getBytes();

                try {
                    // Integer.decode reads a "#" prefix as hex, so "#0A" becomes 10.
                    String[] s = str.split("[\\s]");
                    buffer = new byte[s.length];
                    for (int i = 0; i < s.length; i++) {
                        buffer[i] = toByte(Integer.decode(s[i]));
                    }
                } catch (Exception e) {}

                connection.bulkTransfer(endPointWrite, buffer, buffer.length, 250);
            }
        }
    }

    private static byte toByte(int x) {
        // Maps 0 to 255 onto the signed byte with the same bits. For example, 218 gives 218 % 128
        // - 128 = -38, which is 0xDA.
        return (byte) (x <= 127 ? x : x % 128 - 128);
    }

    /**
     * Must be called before connect, which opens the device through this manager.
     */
    public void initWithUsbManager(UsbManager usbMgr){
        mUsbManager = usbMgr;
        isStart = false;
    }

    public void setAsReaderListener(IAsReaderListener iAsReaderListener){
        this.iAsReaderListener = iAsReaderListener;
    }

    /**
     * Claims interface 0 with force, taking it from any kernel driver.
     */
    public void connect(UsbDevice usbDevice){
        device = usbDevice;

        connection = mUsbManager.openDevice(device);
        intf = device.getInterface(0);
        if (null != connection)
            connection.claimInterface(intf, true);

        try {if (UsbConstants.USB_DIR_OUT == intf.getEndpoint(1).getDirection())
                endPointWrite = intf.getEndpoint(1);
           } catch (Exception e) {Log.e("endPointWrite", "Device have no endPointWrite", e);}

        try {if (UsbConstants.USB_DIR_IN == intf.getEndpoint(0).getDirection()) {
                endPointRead = intf.getEndpoint(0);
                packetSize = endPointRead.getMaxPacketSize();
            }
          } catch (Exception e) {Log.e("endPointWrite", "Device have no endPointRead", e);}
    }

    /**
     * Also clears the manager, so initWithUsbManager must be called again before the next connect.
     */
    public void disconnect(){
        if (connection != null) {
            connection.releaseInterface(intf);
            connection.close();
        }

        mUsbManager = null;
        device = null;
        connection = null;
        endPointWrite = null;
        endPointRead = null;
        intf = null;

        isStart = false;

        if (usbThreadDataReceiver != null)
            usbThreadDataReceiver.stopThis();
    }

    /**
     * Starts the receiver and sends the opening command pair. Later calls do nothing until stop or
     * disconnect resets isStart.
     */
    public void read(){
        if (!isStart) {
            usbThreadDataReceiver = new USBThreadDataReceiver();
            usbThreadDataReceiver.start();

            sendData("#02 #05 #04 #FF #21 #19 #95");
            sendData("#03 #0A");
        }
        isStart = true;
    }

    /**
     * Only ends the receiver thread and sends no command to the device.
     */
    public void stop (){
        isStart = false;

        if (usbThreadDataReceiver != null)
            usbThreadDataReceiver.stopThis();
    }
}
