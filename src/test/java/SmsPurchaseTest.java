/*
 * Starts the game once in a headless MicroEmulator and drives it by calling Screen.keyPressed and
 * SmsPurchase.update directly, reading the static state of the game classes and the SMS stub's
 * delivered list. Every test runs inside the Screen.class lock, so the background loop cannot tick
 * between a test's steps, while the tests' own calls re-enter that lock freely. Before each test
 * the purchase is closed, leftover key presses are drained, and the stub goes back to failing
 * sends with an empty record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.cldc.sms.Connection;

// Runs the MIDlet in MicroEmulator and drives it as a user would; each test holds the Screen's tick lock.
public class SmsPurchaseTest
{
    private static final int CONFIRM = -6;
    private static final int BACK = -7;
    /**
     * Matches neither soft key code, so it confirms only through getGameAction returning FIRE.
     */
    private static final int FIRE = -5;

    private static Object current;

    @Rule
    public final TestRule holdTicks = (base, description) -> new Statement()
    {
        public void evaluate() throws Throwable
        {
            synchronized (Screen.class)
            {
                base.evaluate();
            }
        }
    };

    @BeforeClass
    public static void startMidlet() throws InterruptedException
    {
        // The system class loader keeps the MIDlet on the test's own classes, so the cast of
        // current to Screen and every static read see the same state.
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
        // Polls up to 100 times every 50 ms, about five seconds, for the displayable that startApp
        // set.
        for (int i = 0; i < 100 && current == null; i++)
        {
            Thread.sleep(50);
            current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
    }

    @Before
    public void closePurchase()
    {
        SmsPurchase.state = -1;
        SmsPurchase.pendingCount = 0;
        KeyState.confirmPressed();
        KeyState.cancelPressed();
        Connection.deliver(false);
        Connection.delivered.removeAllElements();
    }

    private static void key(int keyCode)
    {
        ((Screen) current).keyPressed(keyCode);
    }

    /**
     * Each call stands for one 100 ms loop step, with no sleeping.
     */
    private static void tick(int ticks)
    {
        for (int i = 0; i < ticks; i++)
        {
            SmsPurchase.update();
        }
    }

    /**
     * Joins the wrapped lines without separators, which gives back the text as showMessage
     * received it, less its '|' breaks.
     */
    private static String text(String[] lines, int count)
    {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++)
        {
            text.append(lines[i]);
        }
        return text.toString();
    }

    private static String message()
    {
        return text(Dialogs.messageLines, Dialogs.messageLines.length);
    }

    private static int[] paint()
    {
        Image image = Image.createImage(Screen.width, Screen.height);
        SmsPurchase.paint(image.getGraphics());
        int[] pixels = new int[Screen.width * Screen.height];
        image.getRGB(pixels, 0, Screen.width, 0, 0, Screen.width, Screen.height);
        return pixels;
    }

    @Test
    public void configurationIsDecodedFromDcnBin()
    {
        assertEquals("106655501", SmsPurchase.smsNumber);
        assertEquals("TQ5460090110207", SmsPurchase.smsContent);
        assertEquals(1, SmsPurchase.unitPrice);
        assertEquals("客服电话：010-5550123", SmsPurchase.extraText);
        assertEquals(false, SmsPurchase.freeMode);
    }

    @Test
    public void offerShowsThePromptWithTheExtraTextOnItsOwnLine()
    {
        key('2');
        String[] lines = Dialogs.messageLines;
        assertEquals(0, SmsPurchase.state);
        assertTrue(lines.length > 2);
        // The prompt fills every line but the last, and the extra text is the whole last line.
        assertEquals(SmsPurchase.prompts[1], text(lines, lines.length - 1));
        assertEquals(SmsPurchase.extraText, lines[lines.length - 1]);
    }

    @Test
    public void confirmSendsThePackAndShowsSuccess()
    {
        Connection.deliver(true);
        key('1');
        key(CONFIRM);
        // This pack needs two SMS: after one send, the screen in state 5 reports one sent and one
        // to go, and waits for another confirm.
        tick(6);
        assertEquals(5, SmsPurchase.state);
        assertTrue(message().startsWith("您已发送了1条，还需发送1条"));
        key(CONFIRM);
        tick(3);
        assertEquals(2, Connection.delivered.size());
        for (int i = 0; i < 2; i++)
        {
            assertArrayEquals(new String[] { "106655501", "TQ5460090110207" }, (String[]) Connection.delivered.elementAt(i));
        }
        assertEquals(3, SmsPurchase.state);
        // Success, in state 3, shows point 1's message with nothing appended.
        assertEquals(SmsPurchase.successMessages[0], message());
        key(FIRE);
        tick(1);
        assertEquals(-1, SmsPurchase.state);
    }

    @Test
    public void failedSendOffersRetryAndBackClosesWithTheSentCount()
    {
        key('1');
        key(CONFIRM);
        // Sends are off, so the first attempt fails and state 4 asks whether to retry.
        tick(3);
        assertEquals(4, SmsPurchase.state);
        assertEquals("发送失败，是否重新发送?", message());
        Connection.deliver(true);
        key(CONFIRM);
        tick(3);
        assertEquals(5, SmsPurchase.state);
        Connection.deliver(false);
        key(CONFIRM);
        tick(3);
        assertEquals(4, SmsPurchase.state);
        key(BACK);
        tick(1);
        assertEquals(-1, SmsPurchase.state);
        // Back after a failure closes the offer but keeps the one delivered SMS counted for the
        // next offer, and the note adds that count on its own line.
        assertEquals(1, SmsPurchase.pendingCount);
        assertArrayEquals(new String[] { "计费点1未开通", "已发送1条扣费短信" }, Dialogs.messageLines);
    }

    @Test
    public void backOnTheOfferSendsNothing()
    {
        Connection.deliver(true);
        key('5');
        key(BACK);
        tick(3);
        assertEquals(-1, SmsPurchase.state);
        assertEquals(0, Connection.delivered.size());
        // No send was tried, so only the not-opened note appears, without a sent count.
        assertArrayEquals(new String[] { "计费点5未开通" }, Dialogs.messageLines);
    }

    @Test
    public void startShowsTheScreenThatTicksAndPaints() throws InterruptedException
    {
        assertTrue(current instanceof Screen);
        int ticks = SmsPurchase.stateTicks;
        // wait needs the monitor the rule holds and gives it up for up to 500 ms, letting the
        // background loop tick.
        Screen.class.wait(500);
        assertTrue(SmsPurchase.stateTicks > ticks);

        key('1');
        // One pixel at (1, 1) of the painted offer must have this colour.
        assertEquals(0xA88840, paint()[Screen.width + 1] & 0xFFFFFF);
        key(CONFIRM);
        tick(1);
        int blue = 0;
        for (int pixel : paint())
        {
            // After a tick of sending, at least one pixel must have this colour.
            blue += (pixel & 0xFFFFFF) == 0x003ABD ? 1 : 0;
        }
        assertTrue(blue > 0);
    }

    @Test
    public void offersCountTheSmsAlreadySentAndScrollWhenTaller()
    {
        SmsPurchase.pendingCount = 1;
        key('3');
        assertTrue(message().endsWith("(您已发送过了1条扣费短信，还需发送1条就可开通此功能，请点击确认继续发送第2条)"));
        paint();
        int last = 0;
        for (int i = 0; i < 1000 && (last == 0 || Dialogs.scrollLine > 0); i++)
        {
            last = Math.max(last, Dialogs.scrollLine);
            tick(1);
        }
        assertTrue(last > 0);
        assertEquals(0, Dialogs.scrollLine);
        key(BACK);
        tick(1);

        SmsPurchase.pendingCount = 2;
        key('4');
        // Two SMS already sent meet point 4's need, so it goes straight to success without sending
        // and uses the count up.
        assertEquals(3, SmsPurchase.state);
        assertEquals("您已发送过了2条扣费短信，本扣费点已满足扣费要求，" + SmsPurchase.successMessages[3], message());
        assertEquals(0, SmsPurchase.pendingCount);
        assertEquals(0, Connection.delivered.size());
    }

    @Test
    public void successTextsCountTheMultiplierAndTheGifts()
    {
        // The multiplier grows by 3 per purchase and stops at 9: 3, 6, 9, then 9 again.
        String[] rates = { "3", "6", "9", "9" };
        for (int i = 0; i < rates.length; i++)
        {
            assertEquals(SmsPurchase.successMessages[1] + rates[i], Dialogs.successText(1));
        }
        // Gifts cycle through the five names; the sixth call wraps to the first, as giftCount % 5
        // is 0 again.
        String[] gifts = { "极品火炮", "极品防具", "极品武器", "极品头盔", "极品浮游炮", "极品火炮" };
        for (int i = 0; i < gifts.length; i++)
        {
            assertEquals(SmsPurchase.successMessages[2] + gifts[i], Dialogs.successText(2));
        }
    }

    @Test
    public void confirmRequiredSendsTheFreeSmsThenOffersAgain()
    {
        SmsPurchase.confirmRequired = true;
        try
        {
            Connection.deliver(true);
            key('1');
            key(CONFIRM);
            tick(3);
            // Confirm first sends the free SMS to the free number and waits in state 2.
            assertEquals(2, SmsPurchase.state);
            assertArrayEquals(new String[] { SmsPurchase.freeNumber, SmsPurchase.freeContent }, (String[]) Connection.delivered.elementAt(0));
            tick(100);
            assertEquals(2, SmsPurchase.state);
            // State 2 outlasts 100 further ticks and ends on the next one, reopening the offer
            // with forceSend set.
            tick(1);
            assertEquals(0, SmsPurchase.state);
            assertTrue(SmsPurchase.forceSend);
            assertTrue(message().startsWith(SmsPurchase.prompts[0]));
        }
        finally
        {
            // Restores the static flags so later tests start without them.
            SmsPurchase.confirmRequired = false;
            SmsPurchase.forceSend = false;
        }
    }

    // Free mode needs another dcn.bin, so the game's classes load again over the one in test resources.
    @Test
    public void freeModeSendsTheFreeSmsFirst() throws Exception
    {
        // The free directory comes first, so its dcn.bin is found before anything in the game's
        // class location.
        URL[] urls = { getClass().getResource("/free/"), SmsPurchase.class.getProtectionDomain().getCodeSource().getLocation() };
        ClassLoader loader = new URLClassLoader(urls, getClass().getClassLoader())
        {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
            {
                Class<?> loaded = findLoadedClass(name);
                // Names without a package load anew from these URLs, giving fresh static state;
                // packaged ones, such as the SMS stub, come from the parent, so delivered is the
                // list this test reads.
                return loaded != null ? loaded : name.indexOf('.') < 0 ? findClass(name) : super.loadClass(name, resolve);
            }

            public URL getResource(String name)
            {
                // Looks only in this loader's URLs, so the test resources' dcn.bin on the parent
                // is never seen.
                return findResource(name);
            }
        };
        Class<?> purchase = loader.loadClass("SmsPurchase");
        assertEquals(true, purchase.getField("freeMode").get(null));
        assertEquals("106655501", purchase.getField("smsNumber").get(null));
        assertEquals("TQ", purchase.getField("smsContent").get(null));

        purchase.getMethod("requestPurchase", int.class).invoke(null, 0);
        String[] lines = (String[]) loader.loadClass("Dialogs").getField("messageLines").get(null);
        assertTrue(text(lines, lines.length).endsWith("(您已经发送0条短信，还需发送3条短信，第一条免费短信是用来接收免费游戏信息。)"));
        Connection.deliver(true);
        loader.loadClass("KeyState").getMethod("keyPressed", int.class, int.class).invoke(null, CONFIRM, 0);
        Method update = purchase.getMethod("update");
        for (int i = 0; i < 3; i++)
        {
            update.invoke(null);
        }
        // The free SMS goes first, to its own number with its own content, then the paid one.
        assertArrayEquals(new String[] { "106655502", "MF546009011021-2" }, (String[]) Connection.delivered.elementAt(0));
        assertArrayEquals(new String[] { "106655501", "TQ" }, (String[]) Connection.delivered.elementAt(1));
    }
}
