/*
 * Drives AsReaderDesktopLiteLib under Robolectric against ReaderStandIn. ReaderStandIn records
 * each command the library writes in ReaderStandIn.received, and it answers each INVENTORY command
 * with one tag and then an end of pass. Each test attaches the reader, calls read, stop or
 * disconnect, turns the main looper, and then asserts on the EPCs the listener got and on the
 * commands that were recorded.
 */
package com.garmetra.asreaderdesktoplite.asreaderdesktoplitelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.ReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class AsReaderDesktopLiteLibTest {
    private static final String TAG1 = "E2801160600002084F5C1A21";
    private static final String TAG2 = "3000ABCD0001";

    private final UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
    /**
     * JUnit builds a new instance for each test, so each test gets its own library and EPC list,
     * while ReaderStandIn's static state is reset by attach.
     */
    private final AsReaderDesktopLiteLib lib = new AsReaderDesktopLiteLib();
    private final List<String> epcs = new ArrayList<>();

    /**
     * Attaches before initWithUsbManager and connect so the UsbManager already lists the device;
     * permission false registers it without USB permission.
     */
    private UsbDevice connect(boolean permission, String... tags) {
        UsbDevice reader = ReaderStandIn.attach(usbManager, permission, tags);
        lib.initWithUsbManager(usbManager);
        lib.setAsReaderListener(epc -> {
            // An EPC delivered off the main thread fails the test while idleUntil turns the
            // looper.
            assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
            epcs.add(epc);
        });
        lib.connect(reader);
        return reader;
    }

    /** Runs the main looper until the condition holds or a few seconds pass. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // On timeout it returns quietly and the assertions that follow report the failure; a
        // condition that is never true always waits the full three seconds, so anything pending
        // has time to be sent.
        for (long end = System.currentTimeMillis() + 3000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the reader's end of pass is handled: it alone is answered by 03 01, 03 0A. */
    private static void idleUntilPassEnds() throws InterruptedException {
        List<String> received = ReaderStandIn.received;
        idleUntil(() -> received.size() > 1
                && received.subList(received.size() - 2, received.size()).equals(Arrays.asList("03 01", "03 0A")));
    }

    @After
    public void tearDown() {
        lib.disconnect();
    }

    @Test
    public void connectAndReadDeliverEachEpcInOrder() throws InterruptedException {
        // The lowercase EPC is expected back as TAG2, that is, as uppercase hex.
        connect(true, TAG1, "3000abcd0001");
        lib.read();
        idleUntil(() -> epcs.size() == 2);

        assertEquals(Arrays.asList(TAG1, TAG2), epcs);
    }

    @Test
    public void withoutPermissionNothingReachesTheReader() throws InterruptedException {
        connect(false, TAG1);
        lib.read();
        idleUntil(() -> false);

        assertTrue(ReaderStandIn.received.isEmpty());
        assertTrue(epcs.isEmpty());
    }

    @Test
    public void secondReadWhileReadingSendsNoSecondStartCommand() throws InterruptedException {
        connect(true, TAG1, TAG2);
        lib.read();
        lib.read();
        idleUntilPassEnds();

        assertEquals(1, Collections.frequency(ReaderStandIn.received, ReaderStandIn.START));
        assertEquals(Arrays.asList(TAG1, TAG2), epcs);
    }

    @Test
    public void afterStopReadReadsTheTagsAgain() throws InterruptedException {
        connect(true, TAG1, TAG2);
        lib.read();
        idleUntilPassEnds();
        lib.stop();
        lib.read();
        // ReaderStandIn rewinds to its first tag after each end of pass, so the second read yields
        // TAG1 and TAG2 again, four EPCs in all.
        idleUntil(() -> epcs.size() == 4);

        assertEquals(Arrays.asList(TAG1, TAG2, TAG1, TAG2), epcs);
    }

    @Test
    public void afterDisconnectNothingIsSentUntilConnectedAgain() throws InterruptedException {
        UsbDevice reader = connect(true, TAG1);
        lib.read();
        idleUntil(() -> epcs.size() == 1);
        lib.disconnect();
        // After another three seconds of looper time, this count must not have grown.
        int sent = ReaderStandIn.received.size();
        idleUntil(() -> false);
        assertEquals(sent, ReaderStandIn.received.size());

        epcs.clear();
        // Reuses the same device without attaching it again, so ReaderStandIn.received keeps its
        // entries.
        lib.initWithUsbManager(usbManager);
        lib.connect(reader);
        lib.read();
        idleUntil(() -> epcs.size() == 1);
        assertEquals(Collections.singletonList(TAG1), epcs);
    }

    @Test
    public void tagWithEpcLengthZeroGivesNoEpcAndInventoryIsSentAgain() throws InterruptedException {
        connect(true, "");
        lib.read();
        idleUntilPassEnds();

        assertTrue(epcs.isEmpty());
        // With EPC "" the tag reply carries EPC length zero and no EPC bytes, and the next
        // INVENTORY gets the end of pass, so it is sent exactly twice.
        assertEquals(2, Collections.frequency(ReaderStandIn.received, ReaderStandIn.INVENTORY));
    }
}
