import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * ShopMenu, the SMS purchase screen: its store list, what a purchase keeps, the gift list, and the
 * gates that open once paid. Paying is only possible here, through the test's SMS connection.
 */
public class ShopTest {

    @After
    public void unpaid() {
        ShopMenu.purchaseCounts = new byte[7];
        Connection.paid = false;
    }

    private static int page() throws Exception {
        return Game.num(ShopMenu.getInstance(), "page");
    }

    // Right soft on the map opens the store list; an offer can be cancelled; back to the map.
    @Test
    public void storeListFromTheMap() throws Exception {
        Game.newGame();
        Game.press(Game.RSK);
        assertEquals(7, Game.sceneState());
        assertEquals(0, ShopMenu.getInstance().entryMode);
        assertEquals(0, page());
        Game.screen();
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(1, page());
        assertEquals(ShopMenu.itemCodeFour, Game.num(ShopMenu.getInstance(), "code"));
        Game.screen();
        Game.press(Game.RSK);
        assertEquals(0, page());
        Game.press(Game.RSK);
        assertEquals(1, Game.sceneState());
    }

    // Unpaid, the purchase fails and nothing is kept; paid, it is kept in sb4_s.
    @Test
    public void purchaseFailsUnpaidAndIsKeptWhenPaid() throws Exception {
        Game.newGame();
        Game.press(Game.RSK, Game.FIRE, Game.FIRE);
        assertEquals(2, page());
        assertFalse((Boolean) Game.get(ShopMenu.getInstance(), "paid"));
        assertEquals(0, ShopMenu.purchaseCounts[1]);
        Game.screen();
        Game.press(Game.FIRE);
        assertEquals(0, page());

        Connection.paid = true;
        Game.press(Game.FIRE, Game.FIRE);
        assertEquals("GM1", Connection.sent);
        assertEquals(-1, ShopMenu.purchaseCounts[1]);
        ShopMenu.purchaseCounts = new byte[7];
        assertTrue(GameData.loadSettings());
        assertEquals(-1, ShopMenu.purchaseCounts[1]);
    }

    // A paid store purchase opens the gift list; 5 adds the gift; leaving goes back to the store.
    @Test
    public void giftListAfterAPurchase() throws Exception {
        Game.newGame();
        int elixirs = MenuTest.count(6, 1);
        Connection.paid = true;
        Game.press(Game.RSK, Game.FIRE, Game.FIRE);
        assertEquals(1, Game.sceneState());
        assertTrue(GameUi.getInstance().eventActive);
        Game.screen();
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals("获得:", MenuTest.message());
        assertEquals(elixirs + 1, MenuTest.count(6, 1));
        Game.press(Game.FIRE, Game.RSK);
        assertFalse(GameUi.getInstance().eventActive);
        assertEquals(7, Game.sceneState());
        assertEquals(0, page());
        assertEquals(0, Game.num(ShopMenu.getInstance(), "cursor"));
    }

    // Locked chests open once lock-picking is kept; scene 13 is entered once its pass is kept.
    @Test
    public void keptPurchasesOpenTheirGates() throws Exception {
        Game.newGame();
        ShopMenu.purchaseCounts[3] = -1;
        int blades = MenuTest.count(1, 1);
        Game.toChest(112);
        Game.press(Game.FIRE);
        assertTrue(GameData.eventFlags[1]);
        assertEquals(blades + 1, MenuTest.count(1, 1));
        Game.press(Game.FIRE, Game.FIRE);

        ShopMenu.purchaseCounts[0] = -1;
        Game.walk(Game.UP, () -> Game.leader().pickupHit == null);
        Game.talkTo(6);
        Game.read(() -> GameScene.getInstance().showWorldMap, () -> true);
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.await(() -> Game.sceneState() == 1 && GameData.currentLevel == 13, 200);
        assertEquals("鹤鸣谷", GameData.levelName);
    }

    // The gold offer from a map shop: paid, the gold arrives and the map is back.
    @Test
    public void goldOfferWhenPaid() throws Exception {
        Game.newGame();
        Game.talkTo(5);
        Game.read(() -> GameScene.getInstance().shopOpen, () -> true);
        Game.press(Game.FIRE, Game.FIRE, Game.LEFT, Game.FIRE, Game.FIRE);
        assertEquals(7, Game.sceneState());
        Connection.paid = true;
        Game.press(Game.FIRE);
        assertEquals(11000, PartyManager.gold);
        Game.press(Game.FIRE);
        assertEquals(1, Game.sceneState());
    }
}
