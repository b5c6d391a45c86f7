/*
 * Drives the in-game menu with simulated key presses and checks the UI state and party data that
 * result, reading private fields of the UI singletons through Game.get and Game.num. Small helpers
 * total bag quantities, read the message panel's text and read the menu's mode and sub-state, and
 * tab opens the menu on a chosen tab so each test starts from a known place. The tests run in name
 * order, so a_continueLoadsTheSavedSlot, which expects slot 1 to be empty, runs before
 * saveOverwriteAndQuit fills that slot.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu: its tabs, status, equipment, bag, quests and clues, and the system tab.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Adds up the quantity in entry[2] of every entry in every pocket whose type (entry[0]) and id
     * (entry[1]) both match, so an item spread over several entries is counted in full; it returns
     * 0 when nothing matches, and other tests use it with type 6, id 0 for potions.
     */
    static int count(int type, int id) {
        int total = 0;
        for (short[][] pocket : PartyManager.currentBag) {
            for (short[] entry : pocket) {
                if (entry[0] == type && entry[1] == id) {
                    total += entry[2];
                }
            }
        }
        return total;
    }

    /**
     * Builds a String from the char array in TextPanel's private text field, so assertions can
     * compare the whole message that is shown.
     */
    static String message() throws Exception {
        return new String((char[]) Game.get(TextPanel.getInstance(), "text"));
    }

    /**
     * Reads GameUi's private mode: 0 while the cursor is on the tab row, and the tab index plus
     * one once a tab is open.
     */
    static int mode() throws Exception {
        return Game.num(GameUi.getInstance(), "mode");
    }

    /**
     * Reads GameUi's private subState, the step inside the open tab, such as 2 for the equipment
     * choice list or 3 for picking a bag item's target.
     */
    static int sub() throws Exception {
        return Game.num(GameUi.getInstance(), "subState");
    }

    // Opens the menu on the map and the tab with the given index.
    static void tab(int index) throws Exception {
        // The left soft key opens the menu from the map; scene state 2 is the menu.
        Game.press(Game.LSK);
        assertEquals(2, Game.sceneState());
        // The top cursor starts on the first tab, so index presses of RIGHT land on tab index; for
        // example tab(2) presses RIGHT twice.
        for (int i = 0; i < index; i++) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.FIRE);
        // Mode is the tab index plus one, so tab(4) expects mode 5.
        assertEquals(index + 1, mode());
    }

    // Left and right go round the five tabs; right soft goes back to the map.
    @Test
    public void menuTabsAndBack() throws Exception {
        Game.newGame();
        Game.press(Game.LSK);
        assertEquals(2, Game.sceneState());
        // LEFT from the first tab wraps round to index 4, the last of the five tabs.
        Game.press(Game.LEFT);
        assertEquals(4, Game.num(GameUi.getInstance(), "topIndex"));
        // From 4, the first RIGHT wraps to 0 and the second lands on 1.
        Game.press(Game.RIGHT, Game.RIGHT);
        assertEquals(1, Game.num(GameUi.getInstance(), "topIndex"));
        Game.screen();
        // DOWN opens the highlighted tab without FIRE: tab 1 gives mode 2, and UP goes back to the
        // tab row.
        Game.press(Game.DOWN);
        assertEquals(2, mode());
        Game.press(Game.UP);
        assertEquals(0, mode());
        // The right soft key closes the menu; scene state 1 is the map.
        Game.press(Game.RSK);
        assertEquals(1, Game.sceneState());
    }

    // A hero's page with its portrait; left and right switch heroes.
    @Test
    public void statusPagePerHero() throws Exception {
        Game.newGameWithParty();
        tab(0);
        Game.screen();
        // portraitId follows the hero on show, so the first member gives 0 and RIGHT moves on to
        // 1.
        assertEquals(0, GameUi.portraitId);
        Game.press(Game.RIGHT);
        Game.screen();
        assertEquals(1, GameUi.portraitId);
        // Two LEFTs from hero 1 go to 0 and then wrap to 2, the last of the three members.
        Game.press(Game.LEFT, Game.LEFT);
        assertEquals(2, Game.num(GameUi.getInstance(), "heroIndex"));
        Game.press(Game.UP);
        assertEquals(0, mode());
    }

    // Too low a level refuses; the "-1" row unequips; equipping rebuilds the stats.
    @Test
    public void equipmentLevelCheckUnequipAndEquip() throws Exception {
        Game.newGame();
        // Index 8 of the hero's stats goes down by 5 when the equipped item comes off, so keeping
        // it lets the test check the stats are rebuilt both ways.
        short attack = PartyManager.unitStats[0][8];
        tab(1);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(2, sub());
        // The choice list begins with -1, the unequip row, followed by the item ids on offer.
        assertArrayEquals(new byte[] {-1, 1}, (byte[]) Game.get(GameUi.getInstance(), "options"));
        // DOWN moves from the -1 row to item 1, which the hero's level refuses.
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals("等级不足！", message());
        Game.press(Game.FIRE);
        // After the unequip the slot reads 0, the stat falls by 5 and one type-1, id-0 item is
        // back in the bag.
        Game.press(Game.FIRE, Game.FIRE);
        assertEquals(0, PartyManager.equipSlots[0][0][0]);
        assertEquals(attack - 5, PartyManager.unitStats[0][8]);
        assertEquals(1, count(1, 0));
        // Equipping again sets the slot to 1, restores the stat and takes that item back out of
        // the bag.
        Game.press(Game.FIRE, Game.FIRE);
        assertEquals("装备！", message());
        assertEquals(1, PartyManager.equipSlots[0][0][0]);
        assertEquals(attack, PartyManager.unitStats[0][8]);
        assertEquals(0, count(1, 0));
        Game.screen();
    }

    // Use, discard and equip from the bag, and the refusals.
    @Test
    public void bagUseDiscardAndRefusals() throws Exception {
        Game.newGame();
        // HP is lowered to 10 so the potion's heal can be seen: 10 goes to 60, a gain of 50.
        PartyManager.currentHp[0] = 10;
        int potions = count(6, 0);
        tab(2);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(3, sub());
        Game.press(Game.FIRE);
        assertEquals("物品使用成功!", message());
        assertEquals(60, PartyManager.currentHp[0]);
        assertEquals(potions - 1, count(6, 0));
        Game.press(Game.FIRE);

        // FIRE, DOWN, FIRE picks the second action, the discard amount (sub-state 4), and RIGHT
        // raises it from 1 to 2, so the bag ends with potions - 1 - 2 = potions - 3.
        Game.press(Game.FIRE, Game.DOWN, Game.FIRE);
        assertEquals(4, sub());
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals("丢弃成功!", message());
        assertEquals(potions - 3, count(6, 0));
        Game.press(Game.FIRE);

        // The next bag row is an item that refuses use outside battle.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE, Game.FIRE);
        assertEquals("仅限战斗中使用!", message());
        Game.press(Game.FIRE);
        Game.press(Game.RSK, Game.RSK);
        assertEquals(0, sub());

        // This row holds equipment whose level check fails when it is equipped from the bag.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE);
        assertEquals("等级不足!", message());
        Game.press(Game.FIRE);
        Game.press(Game.RSK);
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN);
        // After five DOWNs the bag cursor reads 6.
        assertEquals(6, Game.num(GameUi.getInstance(), "cursor"));
        Game.screen();
    }

    // A tonic that only one hero may take refuses while that hero is away.
    @Test
    public void bagTonicNeedsItsHero() throws Exception {
        Game.newGame();
        // Adds one item of type 6, id 5, the tonic that only one hero may take.
        PartyManager.getInstance().addItem(6, 5, 1);
        tab(2);
        Game.press(Game.FIRE);
        byte[] options = (byte[]) Game.get(GameUi.getInstance(), "options");
        // The options are read once, and DOWN is pressed until the row under the selection holds
        // id 5.
        while (options[Game.num(GameUi.getInstance(), "selection")] != 5) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE, Game.FIRE);
        // newGame has only hero 0 in the party, so the tonic finds no target.
        assertEquals("无适用对象!", message());
    }

    // A hero's own tonic restores HP and leaves the bag, with the heroes
    // in another order than their ids.
    @Test
    public void bagTonicIsUsedUp() throws Exception {
        Game.newGameWithParty();
        // The party order 0, 2, 1 puts hero 2 before hero 1, so the target must be found by id and
        // not by position.
        PartyManager.partyMembers = new byte[] {0, 2, 1};
        PartyManager.getInstance().addItem(6, 5, 1);
        // currentHp is indexed by hero id: hero 1 goes from 5 to 85 and the single tonic is used
        // up.
        PartyManager.currentHp[1] = 5;
        tab(2);
        Game.press(Game.FIRE);
        byte[] options = (byte[]) Game.get(GameUi.getInstance(), "options");
        while (options[Game.num(GameUi.getInstance(), "selection")] != 5) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE);
        assertEquals("物品使用成功!", message());
        assertEquals(85, PartyManager.currentHp[1]);
        assertEquals(0, count(6, 5));
    }

    // The quest log lists the active quest; its description shows in red.
    @Test
    public void questsAndClues() throws Exception {
        Game.newGame();
        tab(3);
        // At a new game the quest list holds just the active quest, id 1.
        assertArrayEquals(new byte[] {1}, (byte[]) Game.get(GameUi.getInstance(), "options"));
        Game.screen();
        Game.press(Game.FIRE);
        // Its description is the same text that key 0 shows on the map.
        assertEquals(GameData.textStrings[3], message());
        Game.press(Game.FIRE, Game.FIRE);
        // RIGHT switches to the clue list, which is empty at a new game.
        Game.press(Game.RIGHT);
        assertEquals(0, ((byte[]) Game.get(GameUi.getInstance(), "options")).length);
        Game.screen();
    }

    // Save to slot 1, asked before overwriting; then quit to the main menu.
    @Test
    public void saveOverwriteAndQuit() throws Exception {
        Game.newGame();
        tab(4);
        Game.press(Game.FIRE);
        assertEquals(1, sub());
        // GameUi.selection is static and may still point at the slot chosen in an earlier test, so
        // LEFT brings it back to the first slot, index 0.
        if (GameUi.selection != 0) {
            Game.press(Game.LEFT);
        }
        Game.screen();
        Game.press(Game.FIRE);
        assertEquals("存档成功!", message());
        Game.press(Game.FIRE);
        // slotData[0][0] turns 1 once slot 1 holds a save.
        assertEquals(1, GameData.slotData[0][0]);
        // Saving to a slot that is already used first asks whether to overwrite it.
        Game.press(Game.FIRE);
        assertEquals("是否覆盖存档？", message());
        Game.press(Game.FIRE);
        assertEquals("存档成功!", message());
        Game.press(Game.FIRE);
        Game.press(Game.RSK);
        // Three DOWNs reach the quit row of the system tab, which asks for confirmation before it
        // returns to GameMenu.
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals("是否退出游戏?", message());
        Game.press(Game.FIRE);
        Game.await(() -> Game.scene() instanceof GameMenu, 20);
    }

    private static String saved() throws Exception {
        GameData data = GameData.getInstance();
        // deepToString turns all the saved arrays and values into one string, compared by
        // contents, so a single equality check covers every field.
        return java.util.Arrays.deepToString(new Object[] {GameData.currentLevel, GameData.itemCounts, GameData.switches,
                GameData.eventFlags, PartyManager.partyMembers, PartyManager.gold, PartyManager.equipSlots, PartyManager.bags,
                PartyManager.getInstance().bagIndex, PartyManager.unitExp, PartyManager.unitLevel, PartyManager.currentHp,
                PartyManager.currentMp, PartyManager.rage});
    }

    // The full save writes and reads back every field in one order.
    @Test
    public void saveRoundTripKeepsEveryField() throws Exception {
        Game.newGameWithParty();
        // Each value here differs from what a new game gives, so a load that drops or shifts any
        // field changes the string.
        GameData.switches[50] = 7;
        GameData.itemCounts[3] = -1;
        GameData.eventFlags[5] = true;
        PartyManager.gold = 4321;
        PartyManager.unitExp[1] = 77;
        PartyManager.unitLevel[2] = 4;
        PartyManager.currentHp[1] = 33;
        PartyManager.currentMp[2] = 9;
        PartyManager.rage[0] = 55;
        PartyManager.getInstance().addItem(7, 0, 2);
        // A pinned object that is also solid is stored once, in the pinned list.
        for (Sprite object : GameData.getInstance().objects) {
            object.solidBody |= object.pinned;
        }
        String before = saved();
        int x = Game.leader().posX;
        int y = Game.leader().posY;
        int sequence = Game.leader().sequence;
        // The save goes to the record named sb4_l2, and the call returns true when it succeeds.
        assertTrue(GameData.getInstance().saveGame("sb4_l2"));

        // Cleared at the main menu, where no frame reads the party.
        Game.mainMenu();
        GameData.getInstance().initArrays();
        PartyManager.newInstance();
        // Proves the clear really changed the state before the load is checked.
        assertFalse(before.equals(saved()));
        assertTrue(GameData.getInstance().loadGame("sb4_l2"));
        assertEquals(before, saved());
        // Position and animation sequence are not in saved(), so they are compared with the fields
        // that loadGame fills.
        assertEquals(x, GameData.getInstance().savedX);
        assertEquals(y, GameData.getInstance().savedY);
        assertEquals(sequence, GameData.getInstance().savedSequence);
        // One monster is stored, with 12 as its first value, along with ten actors.
        assertEquals(1, GameData.getInstance().savedMonsters.length);
        assertEquals(12, GameData.getInstance().savedMonsters[0][0]);
        assertEquals(10, GameData.getInstance().savedActors.length);
    }

    // The slot saved last is marked; an empty slot does not load; a saved one does.
    @Test
    public void a_continueLoadsTheSavedSlot() throws Exception {
        Game.newGame();
        Game.walkTo(120, 240);
        tab(4);
        Game.press(Game.FIRE);
        // RIGHT moves from the first slot to the second, and FIRE saves there.
        Game.press(Game.RIGHT, Game.FIRE, Game.FIRE);
        Game.press(Game.RSK, Game.RSK, Game.RSK);
        // The leader moves and the gold changes after the save, so the load has to bring back 120,
        // 240 and 1000.
        Game.walkTo(200, 240);
        PartyManager.gold = 7;

        Game.mainMenu();
        Game.menuOption(2);
        assertEquals(2, Game.num(GameMenu.getInstance(), "state"));
        // GameData.slot is 1, the zero-based index of the second slot just saved, while
        // slotData[0][0] of 0 shows that the first slot is empty.
        assertEquals(1, GameData.slot);
        assertEquals(0, GameData.slotData[0][0]);
        Game.screen();
        // FIRE on the empty first slot leaves the game on GameMenu; RIGHT then FIRE loads the
        // second slot.
        Game.press(Game.FIRE);
        assertTrue(Game.scene() instanceof GameMenu);
        Game.press(Game.RIGHT, Game.FIRE);
        Game.await(() -> Game.scene() instanceof GameScene && Game.sceneState() == 1, 200);
        assertEquals(120, Game.leader().posX);
        assertEquals(240, Game.leader().posY);
        assertEquals(1000, PartyManager.gold);
        assertEquals(1, GameData.switches[1]);
        assertNotNull(GameData.getInstance().objects);
        assertFalse(GameScene.getInstance().showMessage);
    }
}
