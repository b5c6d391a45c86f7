import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The game's SMS purchase screen. An offer is paid by sending its code as a text message; a kept
 * purchase marks its purchaseCounts entry below 0 and is stored with GameData.saveSettings. The
 * store list (entry mode 0) returns to the map itself; a single offer in battle (mode 1) or for a
 * caller (mode 2) ends when handleInput returns false.
 */
public final class ShopMenu {
    // Offer codes index names, texts, prices, kept and purchaseCounts.
    public static final int itemCodes = -1;
    public static final int itemCodeZero = 0;
    public static final int itemCodeOne = 1;
    public static final int itemCodeTwo = 2;
    public static final int itemCodeThree = 3;
    public static final int itemCodeFour = 4;
    public static final int itemCodeFive = 5;
    public static final int itemCodeSix = 6;
    private static final String[] names = { "仙鹤令", "双倍经验", "金钱补给", "开锁技能", "飞行器", "原地复活", "秒杀敌人" };
    private static final String[] texts = { "潜入和谜题可直接通过", "战斗经验永久加倍", "立即获得金钱10000", "可开启所有上锁宝箱",
            "飞越地图避开敌人", "全队复活并恢复状态", "立即消灭所有敌人" };
    private static final String[] prices = { "2元", "2元", "2元", "2元", "2元", "1元", "1元" };
    private static final boolean[] kept = { true, true, false, true, true, false, false };
    // The store list: the offers that can be bought from the map.
    private static final byte[] storeCodes = { 1, 3, 4, 0, 2 };
    public static byte[] purchaseCounts = new byte[7];
    public static boolean initialized = false;
    public static boolean active = false;
    public static String statusText;
    public static String siteUrl;
    private static String smsNumber;
    private static ShopMenu instance;
    public int entryMode;
    private int code;
    private int cursor;
    // 0 the store list, 1 an offer asking to confirm, 2 the answer of a purchase
    private int page;
    private boolean paid;

    private ShopMenu() {
    }

    public static ShopMenu getInstance() {
        if (instance == null) {
            instance = new ShopMenu();
        }
        return instance;
    }

    // Reads the operator link, the partner site and the billing number from the suite's properties.
    public static void reset() {
        statusText = Midlet.instance.getAppProperty("Operator-Url");
        siteUrl = Midlet.instance.getAppProperty("Site-Url");
        smsNumber = Midlet.instance.getAppProperty("Sms-Number");
        active = statusText != null && statusText.length() > 0;
        initialized = siteUrl != null && siteUrl.length() > 0;
    }

    public static boolean isEmulator() {
        String platform = System.getProperty("microedition.platform");
        return platform == null || platform.toLowerCase().indexOf("emulator") >= 0;
    }

    // True when the phone names no SMS service centre, so no purchase can be sent.
    public static boolean probeSmsSupport() {
        return System.getProperty("wireless.messaging.sms.smsc") == null;
    }

    public final void start(int code, int mode) {
        this.code = code;
        entryMode = mode;
        page = mode == 0 ? 0 : 1;
        cursor = 0;
        for (int i = 0; i < storeCodes.length; i++) {
            if (storeCodes[i] == code) {
                cursor = i;
            }
        }
        GameView.keyState = 0;
    }

    // Sends the offer's code by SMS; billing that cannot be reached leaves it unpaid.
    private boolean send(int offer) {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + smsNumber);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText("GM" + offer);
            connection.send(message);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }

    private void deliver(int offer) {
        if (kept[offer]) {
            purchaseCounts[offer] = -1;
            GameData.saveSettings();
            return;
        }
        switch (offer) {
            case 2:
                PartyManager.addGold(10000);
                break;
            case 5:
                BattleScene.getInstance().reviveParty();
                break;
            case 6:
                BattleScene.getInstance().startInstantKill();
                break;
        }
    }

    /**
     * Returns false when the screen is done; the store list goes back to the map by itself.
     */
    public final boolean handleInput() {
        switch (page) {
            case 0:
                if (GameView.consumeKey(8)) {
                    cursor = cursor == 0 ? storeCodes.length - 1 : cursor - 1;
                } else if (GameView.consumeKey(4)) {
                    cursor = cursor == storeCodes.length - 1 ? 0 : cursor + 1;
                } else if (GameView.consumeKey(144)) {
                    code = storeCodes[cursor];
                    page = 1;
                } else if (GameView.consumeKey(256)) {
                    GameScene.getInstance().setState(1);
                    return false;
                }
                return true;
            case 1:
                if (GameView.consumeKey(144)) {
                    paid = send(code);
                    page = 2;
                    if (paid) {
                        deliver(code);
                        if (entryMode == 0) {
                            // A purchase from the store earns a gift, chosen over the map.
                            GameUi.getInstance().loadEvent();
                            GameScene.getInstance().setState(1);
                            return false;
                        }
                    }
                } else if (GameView.consumeKey(256)) {
                    page = 0;
                    return entryMode == 0;
                }
                return true;
            default:
                if (GameView.consumeKey(400)) {
                    page = 0;
                    return entryMode == 0;
                }
                return true;
        }
    }

    public final void paint(Graphics g) {
        GameUi.getInstance().drawBox(g, 24, 20, 60, 200, 200);
        g.setColor(0xFFFFFF);
        switch (page) {
            case 0:
                g.drawString("商城", 120, 68, 17);
                for (int i = 0; i < storeCodes.length; i++) {
                    g.setColor(i == cursor ? 0xFFFF00 : 0xFFFFFF);
                    g.drawString(names[storeCodes[i]] + "  " + (purchaseCounts[storeCodes[i]] < 0 ? "已购买" : prices[storeCodes[i]]), 36, 92 + i * 24, 20);
                }
                GraphicsUtil.drawText(g, "返回", 240, 314 - Layout.charHeight, 24, 65280);
                break;
            case 1:
                g.drawString(names[code], 120, 80, 17);
                g.drawString(texts[code], 120, 120, 17);
                g.drawString("信息费" + prices[code] + "，是否购买？", 120, 160, 17);
                GraphicsUtil.drawYesNo(g);
                break;
            default:
                g.drawString(names[code], 120, 80, 17);
                g.drawString(paid ? "购买成功!" : "购买失败，未能扣费!", 120, 140, 17);
                break;
        }
    }
}
