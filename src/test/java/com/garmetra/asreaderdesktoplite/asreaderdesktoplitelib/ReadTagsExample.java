/*
 * Shows the calls an app makes to read tags: it attaches a reader with two tags, initialises with
 * the UsbManager, sets a listener that prints and collects each EPC, connects and reads. It then
 * stops and disconnects once both EPCs have arrived or five seconds have passed.
 */
package com.garmetra.asreaderdesktoplite.asreaderdesktoplitelib;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.ReaderStandIn;

/** An app's part: reads the tags in the stand-in reader's field and prints each EPC. */
@RunWith(RobolectricTestRunner.class)
public class ReadTagsExample {
    @Test
    public void readTags() throws InterruptedException {
        UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        // The flag true grants USB permission; without it the library sends nothing to the reader.
        UsbDevice reader = ReaderStandIn.attach(usbManager, true, "E2801160600002084F5C1A21", "3000ABCD0001");

        List<String> epcs = new ArrayList<>();
        AsReaderDesktopLiteLib lib = new AsReaderDesktopLiteLib();
        lib.initWithUsbManager(usbManager);
        lib.setAsReaderListener(epc -> {
            System.out.println("EPC " + epc);
            epcs.add(epc);
        });
        lib.connect(reader);
        lib.read();

        // The listener is called through the main looper.
        for (long end = System.currentTimeMillis() + 5000; epcs.size() < 2 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Also runs after a timeout, since this test asserts nothing and only prints what was
        // read.
        lib.stop();
        lib.disconnect();
    }
}
