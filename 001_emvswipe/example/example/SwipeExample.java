package example;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import com.bbpos.emvswipe.EmvSwipeController;
import com.bbpos.emvswipe.EmvSwipeController.EmvSwipeControllerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ReaderStandIn;

/**
 * The library as an app uses it, with the reader stand-in plugged in: a swiped card, a display
 * text, a transaction result, data of a wrong length and a frame with a bad check. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeExample {
    @Test
    public void run() throws Exception {
        ReaderStandIn reader = new ReaderStandIn();
        // The app's listener prints each callback with what it carries.
        EmvSwipeControllerListener listener = (EmvSwipeControllerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {EmvSwipeControllerListener.class},
                (proxy, method, args) -> {
                    System.out.println("app: " + method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                    return null;
                });
        EmvSwipeController controller = new EmvSwipeController(listener);
        controller.startAudio();

        // Check-card result 0x7B, MCR (4): format 0x01, a byte not read, flags for masked PAN,
        // expiry and name; the PAN's parts follow one skipped byte.
        byte[] card = new byte[38];
        card[0] = 4;
        card[1] = 0x01;
        card[3] = (byte) 0xE0;
        System.arraycopy(new byte[] {0x41, 0x11, 0x11, 0x11, 0x11, 0x25, 0x12}, 0, card, 5, 7);
        System.arraycopy(String.format("%-26s", "DOE/JANE").getBytes("US-ASCII"), 0, card, 12, 26);
        reader.send(ReaderStandIn.commandFrame(0x7B, card));
        reader.send(ReaderStandIn.commandFrame(0x21, (byte) 0x0E));
        reader.send(ReaderStandIn.commandFrame(0x11, (byte) 0x00));
        // A start-EMV result whose data has a wrong length, then a frame whose check is wrong.
        reader.send(ReaderStandIn.commandFrame(0x87, new byte[3]));
        byte[] bad = ReaderStandIn.commandFrame(0x23);
        bad[bad.length - 1] ^= 0x55;
        reader.send(bad);

        for (byte[] response : reader.awaitHeard(4, 10000)) {
            System.out.printf("reader heard: %02X %02X %02X %02X%n", response[0], response[1], response[2], response[3]);
        }
        controller.stopAudio();
        reader.close();
    }
}
