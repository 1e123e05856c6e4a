/*
 * Runs an SMS-billed purchase flow driven from static state. Loading the class reads billing
 * settings that can replace the default number, content, unit price and free-message mode.
 * requestPurchase opens the price prompt in state 0; update is then called once per tick to read
 * keys, send messages through Drawing.sendSms and move between states; paint draws whatever the
 * current state shows. The fields state, stateTicks, selectedIndex, pendingCount and packSize are
 * shared by all three, so requestPurchase must come before update and paint act on a purchase.
 */
import javax.microedition.lcdui.Graphics;

public final class SmsPurchase
{
    public static String smsNumber       = "10660000001";
    public static String smsContent      = "J 24054600101108";
    /**
     * Divisor applied to each entry of prices to get the number of messages per purchase; the
     * initializer lowers it to 1 when the first code set supplies content.
     */
    public static byte   unitPrice       = 2;
    /**
     * When true and forceSend is false, requestPurchase shows an empty prompt and state 1 sends
     * the free message first, then waits in state 2.
     */
    public static boolean confirmRequired = false;
    public static String freeNumber      = "10660000002";
    public static String freeContent     = "8syw1310814";
    public static String extraText       = "";
    /**
     * Set when the configured destination starts with 'X'; it adds the free-message note to
     * prompts and can trigger an extra free send in state 1.
     */
    public static boolean freeMode       = false;
    /**
     * Spliced into the content strings in place of their '|' marker.
     */
    public static String channelCode     = "54600101102";
    /**
     * Set only by state 2 after its wait and never cleared in this class, so later requests skip
     * the free-message step.
     */
    public static boolean forceSend      = false;

    /**
     * -1 idle, 0 price prompt, 1 sending, 2 waiting after the free message, 3 success shown, 4
     * send failed with retry offer, 5 partial progress shown.
     */
    public static int  state       = -1;
    /**
     * Counts update calls since the last state change; every transition resets it to 0.
     */
    public static int  stateTicks  = 0;
    public static int  selectedIndex = -1;
    /**
     * Byte counter, so it wraps to negative after 127 successful sends.
     */
    public static byte totalSent    = 0;
    /**
     * Messages sent toward the current pack; failures and cancels leave it unchanged, so a later
     * request for a pack can credit earlier sends.
     */
    public static byte pendingCount = 0;
    public static byte packSize     = 1;

    // Reads the billing configuration from dcn.bin; the prompts below are built afterwards so they use the final unit price.
    static
    {
        // Each key searched below is 11 characters long, so a value starts at key index + 11 and
        // ends two characters before the next key.
        String s = Dialogs.loadText("dcn.bin");
        int id1s = s.indexOf("DJSMSCode1:");
        System.out.println("id1s:" + id1s);
        int id2s = s.indexOf("DJSMSDest1:");
        System.out.println("id2s:" + id2s);
        int id3s = s.indexOf("DJSMSDesc1:");
        System.out.println("id3s:" + id3s);
        int id4s = s.indexOf("DJSMSCode2:");
        System.out.println("id4s:" + id4s);
        int id5s = s.indexOf("DJSMSDest2:");
        System.out.println("id5s:" + id5s);
        int id6s = s.indexOf("DJSMSDesc2:");
        System.out.println("id6s:" + id6s);
        int id7s = s.indexOf("DJFreeCode:");
        System.out.println("id7s:" + id7s);
        int id8s = s.indexOf("DJFreeDest:");
        System.out.println("id8s:" + id8s);
        String code1;
        String dest1;
        String desc1;
        // Parses only when the value span is non-empty; if both keys are missing, -1 + 11 = 10 is
        // not below -1 - 2 = -3, so all three values become empty.
        if (id1s + 11 < id2s - 2)
        {
            String temp = s.substring(id1s + 11, id2s - 2);
            code1 = shiftDigitsAndLetters(temp);
            System.out.println("code1:" + code1);
            temp = s.substring(id2s + 11, id3s - 2);
            dest1 = shiftDigitsAndLetters(temp);
            System.out.println("dest1:" + dest1);
            desc1 = s.substring(id3s + 11, id4s - 2);
            System.out.println("desc1:" + desc1);
        }
        else
        {
            code1 = "";
            dest1 = "";
            desc1 = "";
        }

        String code2;
        String dest2;
        String desc2;
        if (id4s + 11 < id5s - 2)
        {
            String temp = s.substring(id4s + 11, id5s - 2);
            code2 = shiftDigitsAndLetters(temp);
            System.out.println("code2:" + code2);
            temp = s.substring(id5s + 11, id6s - 2);
            dest2 = shiftDigitsAndLetters(temp);
            System.out.println("dest2:" + dest2);
            desc2 = s.substring(id6s + 11, id7s - 2);
            System.out.println("desc2:" + desc2);
        }
        else
        {
            code2 = "";
            dest2 = "";
            desc2 = "";
        }

        String freeCode;
        String freeDest;
        if (id7s + 11 < id8s - 2)
        {
            String temp = s.substring(id7s + 11, id8s - 2);
            freeCode = shiftDigitsAndLetters(temp);
            System.out.println("freecode:" + freeCode);
            // The last key has no successor, so its value runs to two characters before the end of
            // the text.
            temp = s.substring(id8s + 11, s.length() - 2);
            freeDest = shiftDigitsAndLetters(temp);
            System.out.println("freedest:" + freeDest);
        }
        else
        {
            freeCode = "";
            freeDest = "";
        }

        // A non-empty second destination makes the second code set replace the defaults; a
        // one-character dest2 also passes the check at the second block, whose values then
        // overwrite these.
        if (dest2.length() > 0)
        {
            channelCode = "54600901102";
            if (code2.length() > 0)
            {
                // Each value keeps only the text before its first ';'.
                if (code2.indexOf(";") >= 0)
                {
                    code2 = code2.substring(0, code2.indexOf(";"));
                }
                smsContent = code2;
            }
            if (dest2.length() > 0)
            {
                smsNumber = dest2;
                if (smsNumber.indexOf(";") >= 0)
                {
                    smsNumber = smsNumber.substring(0, smsNumber.indexOf(";"));
                }
            }
            // A leading 'X' marks free mode: the marker is stripped, the free number and content
            // are taken from the free keys, and the paid content is cut at its '|'. Each content
            // used here must contain '|', or substring(0, -1) throws.
            if (smsNumber.charAt(0) == 'X')
            {
                smsNumber = smsNumber.substring(1);
                freeMode = true;
                if (freeDest.indexOf(";") >= 0)
                {
                    freeDest = freeDest.substring(0, freeDest.indexOf(";"));
                }
                freeNumber = freeDest;

                if (freeCode.indexOf(";") >= 0)
                {
                    freeCode = freeCode.substring(0, freeCode.indexOf(";"));
                }
                freeContent = freeCode;
                freeContent = freeContent.substring(0, freeContent.indexOf("|"))
                             + channelCode
                             + freeContent.substring(freeContent.indexOf("|") + 1);

                smsContent = smsContent.substring(0, smsContent.indexOf("|"));
            }
            else
            {
                // Without free mode the channel code replaces the '|' marker, e.g. "AB|CD" becomes
                // "AB" + channelCode + "CD".
                smsContent = smsContent.substring(0, smsContent.indexOf("|"))
                             + channelCode
                             + smsContent.substring(smsContent.indexOf("|") + 1);
                System.out.println("smscontent=" + smsContent);
            }

            System.out.println("smsnumber=" + smsNumber);
            if (desc2.length() > 0)
            {
                if (desc2.indexOf(";") >= 0)
                {
                    desc2 = desc2.substring(0, desc2.indexOf(";"));
                }
                extraText = desc2;
            }
        }

        // Runs when dest2 is empty or one character long, using the first code set and its
        // fallbacks.
        if (dest2.length() <= 1)
        {
            channelCode = "54600901102";
            if (code1.length() > 0)
            {
                if (code1.indexOf(";") >= 0)
                {
                    code1 = code1.substring(0, code1.indexOf(";"));
                }
                smsContent = code1;
                // With unitPrice 1, a price of 2 needs 2 messages instead of 1.
                unitPrice = 1;
            }
            if (dest1.length() > 0)
            {
                if (dest1.indexOf(";") >= 0)
                {
                    dest1 = dest1.substring(0, dest1.indexOf(";"));
                }
                smsNumber = dest1;
            }
            if (smsNumber.charAt(0) == 'X')
            {
                smsNumber = smsNumber.substring(1);
                freeMode = true;
                if (freeDest.indexOf(";") >= 0)
                {
                    freeDest = freeDest.substring(0, freeDest.indexOf(";"));
                }
                freeNumber = freeDest;

                if (freeCode.indexOf(";") >= 0)
                {
                    freeCode = freeCode.substring(0, freeCode.indexOf(";"));
                }
                freeContent = freeCode;
                freeContent = freeContent.substring(0, freeContent.indexOf("|"))
                             + channelCode
                             + freeContent.substring(freeContent.indexOf("|") + 1);

                smsContent = smsContent.substring(0, smsContent.indexOf("|"));
            }
            else
            {
                smsContent = smsContent.substring(0, smsContent.indexOf("|"))
                             + channelCode
                             + smsContent.substring(smsContent.indexOf("|") + 1);
                System.out.println("smscontent=" + smsContent);
            }

            System.out.println("smsnumber=" + smsNumber);
            if (desc1.length() > 0)
            {
                if (desc1.indexOf(";") >= 0)
                {
                    desc1 = desc1.substring(0, desc1.indexOf(";"));
                }
                extraText = desc1;
            }
        }
    }

    /**
     * Indexed by purchase; with unitPrice 2 every pack is one message, with unitPrice 1 it is two.
     */
    public static final byte[] prices =
    {
        2, 2, 2, 2, 2, 2, 2, 2, 2, 2
    };

    /**
     * Nine prompts cover indexes 0 to 8, one fewer than prices, so requestPurchase can only be
     * called with an index in that range.
     */
    public static final String[] prompts =
    {
        "想让自己的技能树无比强大吗?仅需支付信息费" + prices[0] + "元，发送" + (prices[0] / unitPrice) + "条短信，" + unitPrice + "元/条(不含通信费)，就可增加5点技能点给您自由分配，同时将赠送您4张游戏点券（点券可在基地中心的道具商人处兑换宝物）产品服务热线：021-55501234",
        "想更快的让自己提高等级吗?仅需支付信息费" + prices[1] + "元，发送" + (prices[1] / unitPrice) + "条短信，" + unitPrice + "元/条(不含通信费)，就可永久将人物获得经验提升3倍。继续或新游戏都将保留3倍经验，此功能可开通3次，上限为9倍经验，同时将赠送您4张游戏点券（点券可在基地中心的道具商人处兑换宝物）产品服务热线：021-55501234",
        "想获得游戏中的顶级装备吗?仅需支付信息费" + prices[2] + "元，发送" + (prices[2] / unitPrice) + "条短信，" + unitPrice + "元/条(不含通信费)，就可获得极品装备大礼包，大礼包会按以下顺序给出一件游戏中的极品装备：极品火炮，极品防具，极品武器，极品头盔，极品浮游炮，同时每获取一次大礼包都将赠送您4张游戏点券（点券可在基地中心的道具商人处兑换宝物），产品服务热线：021-55501234",
        "想获取更多的道具吗?仅需支付信息费" + prices[3] + "元，发送" + (prices[3] / unitPrice) + "条短信，" + unitPrice + "元/条(不含通信费)，就可获得30000金币，同时将赠送您4张游戏点券（点券可在基地中心的道具商人处兑换宝物）产品服务热线：021-55501234",
        "想将武器装备的属性提高一个层次吗?仅需支付信息费" + prices[4] + "元，发送" + (prices[4] / unitPrice) + "条短信，" + unitPrice + "元/条(不含通信费)，就可获得9个点券（点券可在基地中心的道具商人处兑换加强装备的宝物）产品服务热线：021-55501234",
        "感觉加点加的有问题?或者想玩另一种属性的机体？没关系。仅需支付信息费" + prices[5] + "元，发送" + (prices[5] / unitPrice) + "条短信，" + unitPrice + "元/条(不含通信费)，就可将属性点全部重制并分配给您想升的属性，同时将赠送您4张游戏点券（点券可在基地中心的道具商人处兑换宝物）产品服务热线：021-55501234",
        "不小心挂了?又不想掉经验?没关系。仅需支付信息费" + prices[6] + "元，发送" + (prices[6] / unitPrice) + "条短信，" + unitPrice + "元/条(不含通信费)，就可原地复活，同时在复活后满血满蓝，并能将周围敌人全部秒杀，同时将赠送您4张游戏点券（点券可在基地中心的道具商人处兑换宝物）产品服务热线：021-55501234",
        "想在关键时刻保存游戏进度吗?仅需支付信息费" + prices[7] + "元，发送" + (prices[7] / unitPrice) + "条短信，" + unitPrice + "元/条(不含通信费)，可永久开启即时存储功能，可随时随地进行存储，同时将赠送您4张游戏点券（点券可在基地中心的道具商人处兑换宝物）产品服务热线：021-55501234",
        "想进入地下迷宫寻找真相吗？想刷高级装备吗?仅需支付信息费" + prices[8] + "元，发送" + (prices[8] / unitPrice) + "条短信，" + unitPrice + "元/条(不含通信费)，可永久开启地下迷宫，地下迷宫有最终剧情的结局，更有会掉高级装备的敌人，同时开通地下迷宫将赠送您4张游戏点券（点券可在基地中心的道具商人处兑换宝物）产品服务热线：021-55501234"
    };

    /**
     * One entry per prompt index; how they are picked is left to Dialogs.successText.
     */
    public static final String[] successMessages =
    {
        "恭喜您，已增加5个技能点，可以在技能菜单中进行升级。同时进行了即时存储进度，继续游戏不会丢失购买的技能点",
        "恭喜您，已永久将人物获得的经验提升了3倍。同时进行了即时存储进度，继续游戏和开始新游戏都将保留经验倍数，目前经验倍数为：",
        "恭喜您，开启了大礼包并获得了：",
        "恭喜您，获得了30000金币。同时进行了即时存储进度，继续游戏不会丢失金币",
        "恭喜您，获得了9张点券。同时进行了即时存储进度，继续游戏不会丢失点券（点券可在基地中心的道具商人处兑换宝物）",
        "恭喜您，您可以在菜单中的状态里重新分配机体的属性点",
        "恭喜您，您将立刻原地复活，复活后满血满蓝，不掉经验",
        "恭喜您，永久开启了即时存储功能。以后可以方便的在菜单中选择即时存储来进行存储",
        "恭喜您，永久开启了地下迷宫地图，继续游戏或者新游戏都将开通"
    };

    /**
     * Builds the prompt for one purchase and enters state 0, unless earlier sends already cover
     * the pack, in which case it grants the item at once and goes to state 3. When confirmRequired
     * holds and forceSend is false, the message stays empty.
     */
    public static void requestPurchase(int index)
    {
        selectedIndex = index;
        String message = "";

        if (!confirmRequired || forceSend)
        {
            // Integer division cast to byte; a price below unitPrice gives 0, which is raised to 1
            // so at least one message is needed.
            packSize = (byte)(prices[index] / unitPrice);
            if (packSize < 1)
            {
                packSize = 1;
            }

            // The '|' separates the prompt from the configured extra text, the same layout used
            // for the progress message in update.
            message = prompts[index] + "|" + extraText;
            if (pendingCount > 0)
            {
                // Example: pendingCount 2 and packSize 2 finish the purchase here without another
                // send.
                if (pendingCount >= packSize)
                {
                    String successText = Dialogs.successText(selectedIndex);
                    Dialogs.showMessage("您已发送过了" + pendingCount + "条扣费短信，本扣费点已满足扣费要求，" + successText,
                             Screen.width - 10);
                    state = 3;
                    stateTicks = 0;
                    selectedIndex = -1;
                    pendingCount = 0;
                    return;
                }

                // Example: pendingCount 1 and packSize 2 append "sent 1, need 1 more, confirm to
                // send number 2".
                if (packSize > 1)
                {
                    message = message
                             + "(您已发送过了" + pendingCount + "条扣费短信，还需发送" + (packSize - pendingCount) + "条就可开通此功能，"
                             + "请点击确认继续发送第" + (pendingCount + 1) + "条)";
                }
            }

            if (freeMode)
            {
                message = message + "(您已经发送" + pendingCount + "条短信，还需发送3条短信，第一条免费短信是用来接收免费游戏信息。)";
            }
        }

        Dialogs.showMessage(message, Screen.width - 10);
        state = 0;
        stateTicks = 0;
    }

    public static void update()
    {
        // Incremented before any state check, so a state entered on the previous tick sees
        // stateTicks of at least 1.
        stateTicks = stateTicks + 1;

        // Prompt state: confirm starts sending; cancel notifies Dialogs and clears the selection.
        if (state == 0)
        {
            if (KeyState.confirmPressed())
            {
                state = 1;
                stateTicks = 0;
            }
            else if (KeyState.cancelPressed())
            {
                state = -1;
                stateTicks = 0;
                Dialogs.cancelPurchase(selectedIndex);
                selectedIndex = -1;
            }
            // Called only while the prompt state is active.
            Dialogs.updateMessage();
            return;
        }

        if (state == 1)
        {
            // Delays the send until the second tick after entering state 1.
            if (stateTicks > 1)
            {
                // Sends the free message, then state 2 waits 100 ticks before setting forceSend
                // and calling requestPurchase again, which shows the full priced prompt.
                if (confirmRequired && !forceSend)
                {
                    if (!sendSms(freeContent, freeNumber))
                    {
                        state = 4;
                        stateTicks = 0;
                        Dialogs.showMessage("发送失败，是否重新发送?", Screen.width - 10);
                        return;
                    }

                    state = 2;
                    stateTicks = 0;
                    return;
                }

                // The && short-circuit sends the "-2" free message only in free mode with unit
                // price 1 at the start of a pack, i.e. when pendingCount is 0.
                if (freeMode && unitPrice == 1 && pendingCount == 0 && !sendSms(freeContent + "-2", freeNumber))
                {
                    Dialogs.showMessage("发送失败，是否重新发送?", Screen.width - 10);
                    state = 4;
                    stateTicks = 0;
                }

                long startTime = System.currentTimeMillis();
                boolean smsSent = sendSms(smsContent, smsNumber);
                long endTime = System.currentTimeMillis();

                // Each successful send counts toward the pack; reaching packSize resets
                // pendingCount and shows the success text, otherwise state 5 asks for the next
                // message.
                if (smsSent)
                {
                    totalSent = (byte)(totalSent + 1);
                    pendingCount = (byte)(pendingCount + 1);

                    if (pendingCount >= packSize)
                    {
                        pendingCount = 0;
                        String successText = Dialogs.successText(selectedIndex);
                        Dialogs.showMessage(successText, Screen.width - 10);
                        state = 3;
                        stateTicks = 0;
                        selectedIndex = -1;
                        return;
                    }

                    // Example: packSize 2 after one send reads "sent 1, need 1 more, confirm to
                    // send number 2", followed by the extra text.
                    String msg = "您已发送了" + pendingCount + "条，还需发送" + (packSize - pendingCount)
                                 + "条就可开通此功能，请点击确认继续发送第" + (pendingCount + 1) + "条。|"
                                 + extraText;
                    Dialogs.showMessage(msg, Screen.width - 10);
                    state = 5;
                    stateTicks = 0;
                }
                else
                {
                    state = 4;
                    stateTicks = 0;
                    Dialogs.showMessage("发送失败，是否重新发送?", Screen.width - 10);
                }
            }
            return;
        }

        // Success screen: any confirm or cancel returns to idle.
        if (state == 3)
        {
            if (KeyState.confirmPressed() || KeyState.cancelPressed())
            {
                state = -1;
                stateTicks = 0;
                selectedIndex = -1;
            }
            return;
        }

        // Confirm retries from state 1 with pendingCount kept; cancel also calls exitPurchase.
        if (state == 4)
        {
            if (KeyState.confirmPressed())
            {
                state = 1;
                stateTicks = 0;
            }
            else if (KeyState.cancelPressed())
            {
                state = -1;
                stateTicks = 0;
                Dialogs.cancelPurchase(selectedIndex);
                Dialogs.exitPurchase();
                selectedIndex = -1;
            }
            return;
        }

        // Waits more than 100 ticks after the free message before reopening the purchase with
        // forceSend set.
        if (state == 2)
        {
            if (stateTicks > 100)
            {
                forceSend = true;
                requestPurchase(selectedIndex);
            }
            return;
        }

        // Between messages of a multi-message pack; same key handling as the failure state.
        if (state == 5)
        {
            if (KeyState.confirmPressed())
            {
                state = 1;
                stateTicks = 0;
            }
            else if (KeyState.cancelPressed())
            {
                state = -1;
                stateTicks = 0;
                Dialogs.cancelPurchase(selectedIndex);
                Dialogs.exitPurchase();
                selectedIndex = -1;
            }
        }
    }

    /**
     * Clears the screen to a solid color and frame, then draws either the message box with soft
     * keys or the sending notice.
     */
    public static void paint(Graphics g)
    {
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(168, 136, 64);
        g.fillRect(0, 0, Screen.width, Screen.height);
        Drawing.drawFrame(g, 4, 4, Screen.width - 8, Screen.height - 8);

        if (state == 0 || state == 3 || state == 4 || state == 5)
        {
            g.setClip(0, 0, Screen.width, Screen.height);
            // The message box shows as many lines as fit above the soft-key row, fewer if the
            // message is shorter.
            int lineHeight = Drawing.fontHeight + Drawing.lineGap;
            int area = Screen.height - Drawing.fontHeight - 6;
            int visible = area / lineHeight;
            if (Dialogs.messageLines.length < visible)
            {
                visible = Dialogs.messageLines.length;
            }
            // Subtraction binds tighter than >>, so the whole remainder is halved; e.g. height
            // 320, font 16, gap 4, 5 lines gives (320 - 16 - 100) >> 1 = 102.
            int boxY = Screen.height - Drawing.fontHeight - visible * lineHeight >> 1;
            Dialogs.drawMessage(g, 5, boxY, Screen.width - 10, visible * lineHeight);
            Dialogs.drawSoftKeys(g, 0, 1, true);
        }
        else if (state == 1 || state == 2)
        {
            g.setClip(0, 0, Screen.width, Screen.height);
            g.setColor(0, 58, 189);
            // The vertical position is likewise (height - fontHeight) >> 1, centering the single
            // line.
            g.drawString("发送中，请稍候...",
                        Screen.width >> 1, Screen.height - Drawing.fontHeight >> 1,
                        Graphics.HCENTER | Graphics.TOP);
            Dialogs.drawSoftKeys(g, -1, -1, false);
        }
    }

    /**
     * A true result is treated as a successful send; every send in this class goes through here.
     */
    private static boolean sendSms(String content, String number)
    {
        return Drawing.sendSms(content, number);
    }

    // Drops the last character, then shifts digits and upper-case letters back to their plain values.
    private static String shiftDigitsAndLetters(String input)
    {
        // Drops the final character first, so an empty input throws.
        input = input.substring(0, input.length() - 1);
        System.out.println(input);
        // Only ASCII digits and upper-case letters change; lower case and all other bytes pass
        // through unchanged.
        byte[] data = input.getBytes();

        for (int i = 0; i < data.length; i++)
        {
            byte c = data[i];
            if (c >= '0' && c <= '9')
            {
                // Rotates each digit back three places within 0 to 9, e.g. '5' becomes '2' and '1'
                // becomes '8'.
                int shift = (c <= '2') ? 7 : -3;
                c = (byte)(c + shift);
            }
            else if (c >= 'A' && c <= 'Z')
            {
                // Rotates upper-case letters back three places with wraparound, e.g. 'F' becomes
                // 'C' and 'B' becomes 'Y'.
                int shift = (c <= 'C') ? 23 : -3;
                c = (byte)(c + shift);
            }
            data[i] = c;
        }

        return new String(data);
    }
}
