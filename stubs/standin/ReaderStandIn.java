/*
 * Stand-in for the desktop UHF RFID reader, a USB device that is not rebuilt here. A Robolectric
 * shadow of UsbDeviceConnection, registered in robolectric.properties, that answers the library's
 * commands on endpoint 1 with the reader's replies on endpoint 0. Replies carry no CRC: the
 * library checks none. As on a real device, while one open connection holds the interface,
 * another can neither claim it nor transfer.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class ReaderStandIn {
    public static final String START = "02 05 04 FF 21 19 95";
    public static final String INVENTORY = "02 0A 09 00 01 04 00 00 80 0A 22 DA";
    private static final int PACKET_SIZE = 64;

    /** Each command that reached the reader, as spaced uppercase hex. */
    public static final List<String> received = new ArrayList<>();
    private static List<String> tagsInField = new ArrayList<>();
    private static int nextTag;
    private static ReaderStandIn claimedBy;

    private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();

    /** Attaches the reader, with tags of these EPCs (hex) in its field, to the UsbManager. */
    public static UsbDevice attach(UsbManager usbManager, boolean permission, String... epcs) {
        received.clear();
        tagsInField = Arrays.asList(epcs);
        nextTag = 0;
        claimedBy = null;

        UsbInterface intf = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        intf.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 1, 0, 0, 0, null, "reader",
                "1", new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        if (claimedBy != null && claimedBy != this) return false;
        claimedBy = this;
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        if (claimedBy != this) return false;
        claimedBy = null;
        return true;
    }

    @Implementation
    protected void close() {
        releaseInterface(null);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (claimedBy != null && claimedBy != this) return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            byte[] reply;
            try {
                reply = replies.poll(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return -1;
            }
            if (reply == null) return -1;
            int count = Math.min(length, reply.length);
            System.arraycopy(reply, 0, buffer, 0, count);
            return count;
        }

        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < length; i++) hex.append(i > 0 ? " " : "").append(String.format("%02X", buffer[i]));
        String command = hex.toString();
        received.add(command);

        if (START.equals(command)) {
            replies.add(packet("08 07 00 01 01 01 00 1E 4B"));
        } else if (INVENTORY.equals(command)) {
            if (nextTag < tagsInField.size()) {
                String epc = tagsInField.get(nextTag++);
                int epcLength = epc.length() / 2;
                // Length, Len, address, command 01, status, antenna 01, tag count, EPC length, EPC.
                replies.add(packet(String.format("%02X %02X 00 01 01 01 01 %02X", epcLength + 7, epcLength + 6,
                        epcLength) + epc.replaceAll("(..)", " $1")));
            } else {
                nextTag = 0;
                replies.add(packet("00")); // end of the pass
            }
        }
        return length;
    }

    /** Report 01 with the given bytes, padded to a whole packet. */
    private static byte[] packet(String hex) {
        byte[] packet = new byte[PACKET_SIZE];
        packet[0] = 0x01;
        String[] bytes = hex.split(" ");
        for (int i = 0; i < bytes.length; i++) packet[i + 1] = (byte) Integer.parseInt(bytes[i], 16);
        return packet;
    }
}
