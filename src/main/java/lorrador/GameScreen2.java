/*
 * Adds an SMS purchase flow to the base game screen: a paged buy-help screen, a sending screen and
 * a result screen. Each is handled here, and every other state falls back to the base class.
 * initData, run from the constructor, sets the menus, texts and destination number, and loads the
 * message body from the sms.txt resource. Choosing the last menu entry opens the help pages, and
 * their soft keys start an SmsSender thread. That thread raises lastScore (the count of messages
 * sent), calls onSmsResult and switches to the result state, so state, lastScore and purchased are
 * written from both threads.
 */
package lorrador;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameScreen2 extends GameScreen {

    /**
     * These extra screen states are checked by setState, keyPressed and paint in this class; all
     * other values go to the base class.
     */
    final int STATE_BUY_HELP = 20;

    final int STATE_SENDING = 21;

    final int STATE_RESULT = 22;

    int price;

    /**
     * Number of messages that completes the purchase. The remaining count shown and sent is always
     * totalSms - lastScore.
     */
    int totalSms;

    String smsNumber;

    String smsText;

    DataInputStream dataReader;

    InputStream resourceStream;

    int readCount;

    int textLength;

    /**
     * Holds the raw bytes of sms.txt. They become smsText through the platform default encoding.
     */
    byte[] buffer;

    String[][] buyHelpPages;

    int pageCount;

    int currentPage;

    Vector[] pageLines;

    /**
     * For page i, [0] is the total wrapped line count and [1] is the index of the first visible
     * line.
     */
    int[][] pageScroll;

    boolean purchased;

    String successMessage;

    String failMessage;

    Vector resultLines = new Vector();

    /**
     * Same layout as a pageScroll row, but for the wrapped failure message.
     */
    int[] resultScroll = new int[2];

    public GameScreen2(MyMIDlet midlet) {
        super(midlet);
        price = 5;
        totalSms = 5;
        smsNumber = "";
        smsText = "";
        buffer = new byte[50];
        successMessage = "成功购买，步数无限制";
        failMessage = "";
        initData();
    }

    public void startGame() {
        super.startGame();
    }

    public void initData() {
        musicLoaded = true;
        bgMode = "word";
        startBgName = "";
        secondBgName = "yd8848";
        thirdBgName = "";
        // Page 0 of buyHelpPages is a placeholder that setState fills with the current price and
        // counts.
        authorLines = new String[]{"运营：示例游戏", "www.game-operator.example", "wap.game-operator.example"};
        buyHelpPages = new String[][]{{""},
                {"  每个游戏都有一些使用功能权限上的限制，如互联网访问权限、发送接收短信权限、自动启动权限等。索爱手机在<更多--权限>菜单中，诺基亚手机在<程序管理--选项--设置>中；"},
                {"  有的手机发送短信前可能会提示是否允许应用程序发送接收短信，请选择‘是’。在索爱的手机中，如果选择‘否’会关闭本游戏发送短信的权限，再次尝试发送购买短信时无法出现提示信息。此时请退出游戏，在<更多--权限--信息功能>菜单项中选择‘每次询问’，其它手机也可能会出现类似情况，请您自行设置；"},
                {"  如果无法打开游戏发送短信的权限，也可以将游戏删除后重新安装；"},
                {"  成功付费后如果删除再安装则需要重新购买；"},
                {"  本游戏使用的短信号码与心情互动公司的某点播业务短信号码相同，经过技术处理，发送后并不会定购该业务，请放心使用。"}};
        smsNumber = "6655";
        menuWords = new String[]{"开始游戏", "游戏帮助", "关于", "设置", "退出游戏", "继续游戏",
                "重新开始", "存储记录", "读取记录", "其它游戏", "购买游戏"};
        // Entries index menuWords. The buy entry (10) must stay last, because keyPressed detects
        // it as menuIndex == length - 1.
        mainMenuItemsNoSave = new int[]{0, 1, 2, 3, 8, 4, 9, 10};
        // The buy entry must also stay last here, because it is matched through subMenuIndex.
        fullMenuItemsAlt = new int[]{5, 1, 6, 2, 3, 7, 8, 4, 9, 10};
        loadSmsText();
    }

    public void loadSmsText() {
        // If the resource is absent the stream is null. The read then throws inside readSmsBytes,
        // textLength keeps its previous value, and close fails into the catch below.
        resourceStream = getClass().getResourceAsStream(resourcePath + "sms.txt");
        dataReader = new DataInputStream(resourceStream);
        try {
            readSmsBytes();
            smsText = new String(buffer, 0, textLength);
            dataReader.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void readSmsBytes() {
        try {
            readCount = 0;
            // Clears the buffer so bytes from an earlier read cannot remain past the new text.
            for (int i = 0; i < 50; i++) {
                buffer[i] = 0;
            }
            int current;
            while ((current = dataReader.read()) != -1) {
                // Narrowing to byte keeps the low eight bits, so each byte is stored unchanged.
                int currentByte = (byte) current;
                buffer[readCount] = (byte) currentByte;
                readCount++;
            }
            // Only the bytes actually read count as text, so trailing zeroes in the buffer are
            // excluded.
            textLength = readCount;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setState(int state) {
        // The base call goes first, so this.state already holds the new state for the checks
        // below.
        super.setState(state);
        if (this.state == STATE_BUY_HELP) {
            // Page 0 is rebuilt on every entry to show the current count. For example, price 5 and
            // lastScore 2 reads "sent 2, 3 more to send".
            buyHelpPages[0][0] = "  本游戏资费" + price + "元，终身畅玩，需要通过短信付费，每条短信1元。付费前只能走15步, 付费后步数无限制，已经发送"
                    + lastScore + "条，点击购买后还需发送" + (totalSms - lastScore)
                    + "条短信";
            // buildPages recreates pageScroll, so the loop below runs on fresh arrays and leaves
            // every page at its top line.
            buildPages();
            currentPage = 0;
            for (int i = 0; i < pageCount; i++) {
                pageScroll[i][1] = 0;
            }
        } else if (this.state == STATE_RESULT) {
            // On success no lines are built, because paint shows successMessage directly.
            if (!purchased) {
                failMessage = "未能成功购买，您只能走15步。已经发送" + lastScore + "条，还需发送"
                        + (totalSms - lastScore)
                        + "条。失败原因：1.非中国移动用户;2.电话卡已经过期;3.余额不足;4.网络故障；5.用户取消;6.发送短信权限被关闭;7.其它";
                buildResultPages();
            }
        }
    }

    /**
     * Called from the SmsSender thread before it switches to the result state. A success is
     * persisted through saveRecord.
     */
    public void onSmsResult(boolean success) {
        purchased = success;
        if (success) {
            saveRecord(0);
        }
    }

    /**
     * Cuts each paragraph into chunks of charsPerLine characters, plus one shorter chunk for any
     * remainder. For example, 100 characters at 12 per line give 8 full lines and a 4-character
     * line. If a page needs more than linesPerPage - 1 lines, it is rewrapped with
     * charsPerLineSmall.
     */
    public void buildPages() {
        pageCount = buyHelpPages.length;
        pageLines = new Vector[pageCount];
        pageScroll = new int[pageCount][2];
        for (int i = 0; i < pageCount; i++) {
            pageLines[i] = new Vector();
            for (int j = 0; j < buyHelpPages[i].length; j++) {
                int lineCount = buyHelpPages[i][j].length() / charsPerLine;
                for (int k = 0; k < lineCount; k++) {
                    pageLines[i].addElement(buyHelpPages[i][j].substring(k * charsPerLine, (k + 1)
                            * charsPerLine));
                }
                if (buyHelpPages[i][j].length() % charsPerLine != 0) {
                    pageLines[i].addElement(buyHelpPages[i][j].substring(
                            lineCount * charsPerLine, buyHelpPages[i][j].length()));
                }
            }
            // linesPerPage - 1 is the number of visible rows. The smaller width is used only when
            // the normal width overflows them.
            if (pageLines[i].size() > linesPerPage - 1) {
                pageLines[i].removeAllElements();
                for (int j = 0; j < buyHelpPages[i].length; j++) {
                    int lineCount = buyHelpPages[i][j].length() / charsPerLineSmall;
                    for (int k = 0; k < lineCount; k++) {
                        pageLines[i].addElement(buyHelpPages[i][j].substring(k
                                * charsPerLineSmall, (k + 1) * charsPerLineSmall));
                    }
                    if (buyHelpPages[i][j].length() % charsPerLineSmall != 0) {
                        pageLines[i].addElement(buyHelpPages[i][j].substring(lineCount
                                * charsPerLineSmall, buyHelpPages[i][j].length()));
                    }
                }
            }
            // The total line count bounds scrolling in keyPressed and is passed to drawScrollList.
            pageScroll[i][0] = pageLines[i].size();
        }
    }

    /**
     * Wraps failMessage the same way as buildPages wraps a page, then scrolls back to the first
     * line.
     */
    public void buildResultPages() {
        resultLines.removeAllElements();
        int lineCount = failMessage.length() / charsPerLine;
        for (int i = 0; i < lineCount; i++) {
            resultLines.addElement(failMessage.substring(i * charsPerLine,
                    (i + 1) * charsPerLine));
        }
        if (failMessage.length() % charsPerLine != 0) {
            resultLines.addElement(failMessage.substring(lineCount * charsPerLine,
                    failMessage.length()));
        }
        if (resultLines.size() > linesPerPage - 1) {
            resultLines.removeAllElements();
            lineCount = failMessage.length() / charsPerLineSmall;
            for (int i = 0; i < lineCount; i++) {
                resultLines.addElement(failMessage.substring(i * charsPerLineSmall, (i + 1)
                        * charsPerLineSmall));
            }
            if (failMessage.length() % charsPerLineSmall != 0) {
                resultLines.addElement(failMessage.substring(lineCount * charsPerLineSmall,
                        failMessage.length()));
            }
        }
        resultScroll[0] = resultLines.size();
        resultScroll[1] = 0;
    }

    /**
     * The buy-entry checks run before any state dispatch, so selecting the last menu item opens
     * the help pages instead of reaching the base handler.
     */
    public void keyPressed(int keyCode) {
        if ((state == STATE_MAIN_MENU)
                && ((keyCode == keySoftLeft) || (keyCode == keySoftRight) || (keyCode == key5))
                && (menuIndex == mainMenuItemsNoSave.length - 1)) {
            setState(STATE_BUY_HELP);
        } else if ((state == STATE_GAME_MENU)
                && ((keyCode == keySoftLeft) || (keyCode == keySoftRight) || (keyCode == key5))
                && (subMenuIndex == fullMenuItemsAlt.length - 1)) {
            setState(STATE_BUY_HELP);
        } else {
            if (state == STATE_BUY_HELP) {
                if ((keyCode == keySoftLeft) || (keyCode == keySoftRight)) {
                    // Starts a background sender at once. The screen moves to the sending and
                    // result states from that thread.
                    new SmsSender(this);
                } else if ((keyCode == keyFire) || (keyCode == key5)) {
                    setState(inGame ? STATE_GAME_MENU : STATE_MAIN_MENU);
                } else if ((keyCode == keyUpAlt) || (keyCode == key4)) {
                    // Moves to the previous page, wrapping from the first page to the last.
                    currentPage--;
                    if (currentPage < 0) {
                        currentPage = pageCount - 1;
                    }
                    repaint();
                } else if ((keyCode == keyDown) || (keyCode == key6)) {
                    // Moves to the next page, wrapping from the last page back to the first.
                    currentPage++;
                    if (currentPage == pageCount) {
                        currentPage = 0;
                    }
                    repaint();
                } else if ((keyCode == keyUp) || (keyCode == key2)) {
                    // Scrolls up one line and stops at the top.
                    if (pageScroll[currentPage][1] > 0) {
                        pageScroll[currentPage][1]--;
                    }
                    repaint();
                } else if ((keyCode == keyLeft) || (keyCode == key8)) {
                    // Scrolls down only while lines remain below the view. With 12 lines and 7
                    // visible rows, the first line can reach at most 5.
                    if (pageScroll[currentPage][1] + (linesPerPage - 1) < pageScroll[currentPage][0]) {
                        pageScroll[currentPage][1]++;
                    }
                    repaint();
                }
            } else if (state == STATE_RESULT) {
                if ((keyCode == keySoftLeft) || (keyCode == keySoftRight) || (keyCode == keyFire)
                        || (keyCode == key5)) {
                    // inGame picks which menu to return to. Once a record is loaded, the cursor
                    // goes back to the first entry.
                    setState(inGame ? STATE_GAME_MENU : STATE_MAIN_MENU);
                    if (recordLoaded) {
                        if (!inGame) {
                            menuIndex = 0;
                        } else {
                            subMenuIndex = 0;
                        }
                    }
                } else if ((keyCode == keyUp) || (keyCode == key2)) {
                    if (resultScroll[1] > 0) {
                        resultScroll[1]--;
                    }
                    repaint();
                } else if ((keyCode == keyLeft) || (keyCode == key8)) {
                    // Same bound as the help pages, using the result line count.
                    if (resultScroll[1] + (linesPerPage - 1) < resultScroll[0]) {
                        resultScroll[1]++;
                    }
                    repaint();
                }
            } else {
                super.keyPressed(keyCode);
            }
        }
    }

    public void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
    }

    public void paint(Graphics g) {
        // Font and colour are set before dispatch, so every branch, including the base paint,
        // starts from them.
        g.setFont(font);
        g.setColor(fontColor);
        if (state == STATE_BUY_HELP) {
            paintHelp(g);
        } else if (this.state == STATE_SENDING) {
            drawBackground(g, MENU_DRAW);
            g.setColor(fontColor);
            // Shows the messages sent so far and the number of the one in progress (lastScore +
            // 1).
            drawWrappedText(g, "已经发送" + lastScore + "条，正在发送第" + (lastScore + 1)
                    + "条，请稍等...", listX, topMargin + menuFrameHeight + 4);
        } else if (this.state == STATE_RESULT) {
            drawBackground(g, GAME_DRAW);
            drawLevelInfo(g, "购买结果", 1, 0);
            g.setColor(fontColor);
            if (purchased) {
                drawWrappedText(g, successMessage, listX, rowY[2] + menuFrameHeight + 4);
            } else {
                // The end index is capped at the list size, so the last page may show fewer than
                // linesPerPage - 1 rows.
                drawScrollList(g, resultLines, resultScroll[1], Math.min(resultLines.size(),
                        resultScroll[1] + (linesPerPage - 1)), resultScroll[0], true);
            }
            drawSoftKeys(g, "确定", "返回");
        } else {
            super.paint(g);
        }
    }

    public void paintHelp(Graphics g) {
        drawBackground(g, GAME_DRAW);
        drawLevelInfo(g, "购买帮助 ", pageCount, currentPage);
        // Draws only the current page, from its saved first line through at most linesPerPage - 1
        // rows.
        drawScrollList(g, pageLines[currentPage], pageScroll[currentPage][1], Math.min(
                pageLines[currentPage].size(), pageScroll[currentPage][1]
                        + (linesPerPage - 1)), pageScroll[currentPage][0], true);
        drawSoftKeys(g, "购买", "返回");
    }
}
