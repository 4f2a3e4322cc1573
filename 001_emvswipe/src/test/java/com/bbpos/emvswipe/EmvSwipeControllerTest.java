/*
 * Drives the controller end to end through ReaderStandIn. Each test sends command frames, and
 * exchange then appends a clear-display frame as an end mark. It waits until both the mark's
 * answer and its callback appear, then returns the answers heard before it. A proxy listener
 * records every callback as its method name plus arguments, keeping onDebug calls in a list of
 * their own. Tests compare the heard frames with the answer strings expected for each frame, and
 * the recorded calls with the expected callbacks, so a frame that gets no answer or no callback
 * shows up as a missing entry.
 */
package com.bbpos.emvswipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.bbpos.emvswipe.EmvSwipeController.EmvSwipeControllerListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ReaderStandIn;

/** Each exchange from the reader's audio to the app's listener and back to what the reader hears. */
@RunWith(RobolectricTestRunner.class)
public class EmvSwipeControllerTest {
    /**
     * Copy-on-write lists, because callbacks are added from the audio-reading thread while the
     * test thread reads them.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final List<String> debug = new CopyOnWriteArrayList<>();
    private ReaderStandIn reader;
    private EmvSwipeController controller;

    @Before
    public void plugIn() {
        reader = new ReaderStandIn();
        controller = new EmvSwipeController((EmvSwipeControllerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {EmvSwipeControllerListener.class}, (proxy, method, args) -> {
                    String call = method.getName() + (args == null ? "" : Arrays.toString(args));
                    (method.getName().equals("onDebug") ? debug : calls).add(call);
                    return null;
                }));
        controller.startAudio();
    }

    @After
    public void unplug() {
        controller.stopAudio();
        reader.close();
    }

    /**
     * Takes ints so that test data such as 0xF4 needs no byte casts.
     */
    private static byte[] frame(int command, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        return ReaderStandIn.commandFrame(command, bytes);
    }

    /** The response frame that the reader expects: 0xF1, command, status, XOR check. */
    private static String answer(int command, int status) {
        // For the end mark, answer(0x23, 0) is F12300D2, since 0xF1 ^ 0x23 = 0xD2.
        return String.format("F1%02X%02X%02X", command & 255, status, (0xF1 ^ command ^ status) & 255);
    }

    /**
     * Sends the frames, then a clear-display request whose answer and callback mark the end, and
     * returns what the reader heard before that mark.
     */
    private List<String> exchange(byte[]... frames) throws InterruptedException {
        for (byte[] frame : frames) {
            reader.send(frame);
        }
        // The clear-display request is the end mark; its answer and callback are removed again
        // below.
        reader.send(frame(0x23));
        List<String> heard = new ArrayList<>();
        // Polls every 20 ms for at most 20 s. On each pass heard is cleared and refilled from
        // awaitHeard(0, 0).
        for (long end = System.currentTimeMillis() + 20000; !heard.contains(answer(0x23, 0)) || !calls.contains("onRequestClearDisplay"); Thread.sleep(20)) {
            assertTrue("the end mark never came", System.currentTimeMillis() < end);
            heard.clear();
            for (byte[] response : reader.awaitHeard(0, 0)) {
                heard.add(ByteUtil.toHexString(response));
            }
        }
        // Drops the end mark's answer and callback, which come after those of the earlier frames.
        heard.remove(heard.size() - 1);
        calls.remove(calls.size() - 1);
        return heard;
    }

    @Test
    public void receiveReportsEachFrameAndDropsBadOnes() throws Exception {
        // A pending command 5 lets the last frame, the response F1 05 00 F4, show that a matching
        // answer clears awaiting.
        controller.awaiting = new Command((byte) 5, (byte) 0, new byte[0]);
        byte[] badCheck = frame(0x21, 0x0E);
        // Byte 5 is the check: 0x2E ^ 0x40 = 0x6E, so the frame fails its XOR and is neither
        // answered nor reported.
        badCheck[5] ^= 0x40;
        byte[] response = ByteUtil.encodeResponse((byte) 5, (byte) 0);

        // The third frame's length field claims 0x0FFF = 4095 data bytes, but the frame carries
        // none.
        List<String> heard = exchange(frame(0x21, 0x0E), badCheck, new byte[] {0x21, 0, 0x0F, (byte) 0xFF, 0}, response);

        assertEquals(Arrays.asList(answer(0x21, 0)), heard);
        assertEquals(Arrays.asList("onRequestDisplayText[PLEASE_WAIT]"), calls);
        assertEquals("onDebug[in:210000010E2E (CRC Success)]", debug.get(0));
        assertEquals("onDebug[in:FE210000010E6E (CRC Fail)]", debug.get(1));
        assertTrue(debug.get(2), debug.get(2).startsWith("onDebug[in:FD21000FFF00") && debug.get(2).endsWith(" (Wrong Length)]"));
        assertEquals("onDebug[in:F10500F4 (CRC Success)]", debug.get(3));
        assertNull("the reader's answer ends the wait", controller.awaiting);
    }

    @Test
    public void answerIsSuccessOrWrongLength() throws Exception {
        // One data byte is answered with status 0 (check 0x76). Three bytes get status 1 (check
        // 0x77) and no callback.
        assertEquals(Arrays.asList("F1870076", "F1870177"), exchange(frame(0x87, 0), frame(0x87, 1, 2, 3)));
        assertEquals(Arrays.asList("onReturnStartEmvResult[SUCCESS, null]"), calls);
    }

    @Test
    public void checkCardResultWithCardData() throws Exception {
        byte[] swipe = new byte[38];
        swipe[0] = 4;
        swipe[1] = 0x01;
        swipe[3] = (byte) 0xE0;
        // The PAN parts follow the skipped byte 4. The first three bytes and the last two give
        // 411111XXXXXX2222, then 25 12 gives expiry 2512, and bytes 12 to 37 hold the 26-character
        // name.
        System.arraycopy(new byte[] {0x41, 0x11, 0x11, 0x22, 0x22, 0x25, 0x12}, 0, swipe, 5, 7);
        System.arraycopy(String.format("%-26s", "DOE/JANE").getBytes("US-ASCII"), 0, swipe, 12, 26);
        // Result 7 with only flag 0x08 set: the service code's two bytes come straight after the
        // header, and 02 01 reads as 201.
        byte[] track2 = {7, 0x02, 0, 0x08, 0x02, 0x01};

        List<String> heard = exchange(frame(0x7B, 1), ReaderStandIn.commandFrame(0x7B, swipe),
                ReaderStandIn.commandFrame(0x7B, track2), frame(0x7B, 4, 1, 0, 0x80, 0), frame(0x7B, 8));

        // Five frames give four answers. The short MCR frame, whose flagged PAN runs past its
        // data, and result 8 together yield one status-1 answer and no callback.
        assertEquals(Arrays.asList(answer(0x7B, 0), answer(0x7B, 0), answer(0x7B, 0), answer(0x7B, 1)), heard);
        assertEquals(Arrays.asList("onReturnCheckCardResult[ICC, null]",
                "onReturnCheckCardResult[MCR, {expiryDate=2512, maskedPAN=411111XXXXXX2222, cardHolderName=DOE/JANE                  , formatID=01}]",
                "onReturnCheckCardResult[TRACK2_ONLY, {serviceCode=201, formatID=02}]"), calls);
    }

    @Test
    public void cardDataParserReadsEveryFlaggedField() throws Exception {
        // With flags 0xFF every field sits back to back in the order of these sizes. The KSN
        // starts at 38, the service code at 48, and encrypted tracks 1, 2 and 3 at 50, 114 and
        // 138.
        byte[] card = new byte[4 + 1 + 5 + 2 + 26 + 10 + 2 + 64 + 24 + 56];
        card[0] = 4;
        card[3] = (byte) 0xFF;
        card[38] = (byte) 0xAB;
        card[48] = 0x01;
        // The service code bytes 01 23 read as 123.
        card[49] = 0x23;
        card[50] = 0x11;
        card[114] = 0x22;
        card[138] = 0x33;

        exchange(ReaderStandIn.commandFrame(0x7B, card));

        String fields = calls.get(0);
        assertTrue(fields, fields.contains("ksn=AB000000000000000000"));
        assertTrue(fields, fields.contains("serviceCode=123"));
        assertTrue(fields, fields.contains("encTrack1=11" + "00".repeat(63)));
        assertTrue(fields, fields.contains("encTrack2=22" + "00".repeat(23)));
        assertTrue(fields, fields.contains("encTrack3=33" + "00".repeat(55)));
    }

    @Test
    public void startEmvResult() throws Exception {
        // A one-byte result of 2 gives FAIL with no KSN. Ten bytes give SUCCESS, with those bytes
        // as the KSN in hex.
        List<String> heard = exchange(frame(0x87, 2), frame(0x87, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0x0A));
        assertEquals(Arrays.asList(answer(0x87, 0), answer(0x87, 0)), heard);
        assertEquals(Arrays.asList("onReturnStartEmvResult[FAIL, null]", "onReturnStartEmvResult[SUCCESS, 0102030405060708090A]"), calls);
    }

    @Test
    public void applicationListComesInPacketsInOrder() throws Exception {
        // Data is the total, the index, then the name bytes. Index 3 arriving before index 2 is
        // dropped unanswered, and the name MC ends at the zero byte.
        List<String> heard = exchange(frame(0x07, 3, 1, 'M', 'A', 'D', 'A'), frame(0x07, 3, 3, 'X'), frame(0x07, 3, 2, 'V', 'I', 'S', 'A'),
                frame(0x07, 3, 3, 'M', 'C', 0, 'Z'), frame(0x07, 1, 1, 'A', 'M', 'E', 'X'));
        assertEquals("the out-of-order packet gets no answer", Arrays.asList(answer(7, 0), answer(7, 0), answer(7, 0), answer(7, 0)), heard);
        assertEquals(Arrays.asList("onRequestSelectApplication[[MADA, VISA, MC]]", "onRequestSelectApplication[[AMEX]]"), calls);
    }

    @Test
    public void deviceInfo() throws Exception {
        // Bytes five to eight give versions 1.2 and 3.4. Six bytes are too few and get status 1
        // without a callback.
        List<String> heard = exchange(frame(0x09, 0, 0, 0, 0, 1, 2, 3, 4, 1, 0, 0x01, 0xF4), frame(0x09, 0, 0, 0, 0, 1, 2));
        assertEquals(Arrays.asList(answer(9, 0), answer(9, 1)), heard);
        assertEquals(Arrays.asList("onReturnDeviceInfo[1.2, 3.4, true, false, 0.147]"), calls);
    }

    @Test
    public void multiPacketDataIsJoinedInOrder() throws Exception {
        // For command 27, an index past the total of 2 gets status 1. A second first packet
        // restarts the joining, so only 29 and 2A are reported.
        List<String> heard = exchange(frame(15, 2, 1, 0xAA), frame(15, 2, 2, 0xBB), frame(21, 1, 1, 0x21),
                frame(23, 1, 1, 0x23), frame(25, 1, 1, 0x25), frame(27, 2, 1, 0x27), frame(27, 2, 3, 0x28),
                frame(27, 2, 1, 0x29), frame(27, 2, 2, 0x2A));
        assertEquals(Arrays.asList(answer(15, 0), answer(15, 0), answer(21, 0), answer(23, 0), answer(25, 0),
                answer(27, 0), answer(27, 1), answer(27, 0), answer(27, 0)), heard);
        assertEquals(Arrays.asList("onRequestDataToServer[AABB]", "onReturnBatchData[21]", "onReturnTransactionLog[23]",
                "onReturnReversalData[25]", "onRequestAdviceProcess[292A]"), calls);
    }

    @Test
    public void transactionResult() throws Exception {
        // Value 9 lies past the eight TransactionResult values and gets status 1.
        List<String> heard = exchange(frame(0x11, 0), frame(0x11, 7), frame(0x11, 9));
        assertEquals(Arrays.asList(answer(0x11, 0), answer(0x11, 0), answer(0x11, 1)), heard);
        assertEquals(Arrays.asList("onReturnTransactionResult[APPROVED]", "onReturnTransactionResult[DEVICE_ERROR]"), calls);
    }

    @Test
    public void displayText() throws Exception {
        // 0x1F lies past the 28 DisplayText values; it is answered with status 0 but not reported.
        List<String> heard = exchange(frame(0x21, 0x01), frame(0x21, 0x1F), frame(0x21, 0x1C));
        assertEquals(Arrays.asList(answer(0x21, 0), answer(0x21, 0), answer(0x21, 0)), heard);
        assertEquals(Arrays.asList("onRequestDisplayText[AMOUNT]", "onRequestDisplayText[LAST_PIN_TRY]"), calls);
    }

    @Test
    public void simpleRequests() throws Exception {
        // Power-down, command 78, reaches the listener but is the one request here left
        // unanswered.
        List<String> heard = exchange(frame(5), frame(11), frame(13), frame(29, 0x12, 0x34), frame(0x81), frame(37), frame(78));
        assertEquals(Arrays.asList(answer(5, 0), answer(11, 0), answer(13, 0), answer(29, 0), answer(0x81, 0), answer(37, 0)), heard);
        assertEquals(Arrays.asList("onRequestSetAmount", "onRequestPinEntry", "onRequestOnlineProcess", "onRequestReferProcess[1234]",
                "onRequestTerminalTime", "onRequestFinalConfirm", "onPowerDown"), calls);
    }
}
