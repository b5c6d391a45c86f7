/*
 * Talks to each villager of the first level and checks what its script changes: lines read, scene
 * effects, music, actor positions, switches, party, bag, shop, world map, chapter text and the
 * ending. Game.readAll gathers every line shown, and the callback given to it samples GameScene,
 * GameUi and Music on each step, so effects that are switched off before the script ends are still
 * recorded in the instance fields. The last test puts a hand-built script straight into
 * ScriptRunner with Game.set and runs it from the entry step.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The script events, each reached by talking to a villager of the first level.
 */
public class ScriptTest {
    /**
     * JUnit makes a new instance for each test, so these start false and 0 and only
     * dialogueAndCutscene sets them.
     */
    private boolean rain;
    private boolean shake;
    private boolean portrait;
    /**
     * Keeps the highest music track seen while the script runs, since the track goes back to 1 by
     * the end.
     */
    private int track;

    /**
     * Returns the first object of the group that is solid or pinned, or null when there is none.
     */
    private static Sprite actor(int group) {
        for (Sprite sprite : GameData.getInstance().objects) {
            if (sprite.group == group && (sprite.solidBody || sprite.pinned)) {
                return sprite;
            }
        }
        return null;
    }

    // Speakers, a portrait, emotes, camera and actor moves, weather, music, flags and branches.
    @Test
    public void dialogueAndCutscene() throws Exception {
        Game.newGame();
        Game.talkTo(1);
        // The callback returns true on every step and ORs each effect in, so a weather, camera
        // freeze or portrait seen for a single step still counts.
        List<String> read = Game.readAll(() -> {
            rain |= GameScene.getInstance().showWeather;
            shake |= GameScene.getInstance().freezeCamera;
            portrait |= GameUi.portraitId == 0 && GameUi.portraitImage != null;
            track = Math.max(track, Music.trackId);
            return true;
        });
        assertEquals(Arrays.asList("村长:少侠，你总算来了。", "主角:村里最近不太平。", "天色变了，要下雨了。", "我这就去看看。"), read);
        assertTrue(rain && shake && portrait);
        // The rain is turned off again before the script ends.
        assertFalse(GameScene.getInstance().showWeather);
        assertEquals(4, track);
        // Track 4 played during the scene, but the level's track 1 is back afterwards.
        assertEquals(1, Music.trackId);
        assertEquals(64, actor(1).posX);
        assertEquals(96, actor(1).posY);
        assertEquals(200, actor(12).posY);
        assertEquals(1, actor(12).sequence);
        assertEquals(1, GameData.switches[40]);
        assertEquals(1, GameData.switches[41]);
        // With switches 40 and 41 set, the same villager now gives only a single line.
        Game.talkTo(1);
        assertEquals(Arrays.asList("村长:你先四处看看吧。"), Game.readAll());
    }

    // An item, gold and experience with a level-up and a new skill.
    @Test
    public void rewards() throws Exception {
        Game.newGame();
        int potions = MenuTest.count(6, 0);
        Game.talkTo(2);
        List<String> read = Game.readAll();
        assertEquals(Arrays.asList("获得×2", "获得金钱:500", "主角获得经验:100", "主角升级到:2级！", "主角 习得新技能："), read);
        assertEquals(potions + 2, MenuTest.count(6, 0));
        // Gold goes from 1000 to 1500.
        assertEquals(1500, PartyManager.gold);
        assertEquals(2, PartyManager.unitLevel[0]);
        assertEquals(70, PartyManager.unitExp[0]);
        // Index 7 of the stats is compared with current HP here and in partyChanges, and the
        // level-up leaves HP equal to it.
        assertEquals(PartyManager.unitStats[0][7], PartyManager.currentHp[0]);
        assertEquals(1, GameData.switches[2]);
        // With switch 2 set, the second talk gives one item of type 7, id 0 instead.
        Game.talkTo(2);
        assertEquals(Arrays.asList("获得×1"), Game.readAll());
        assertEquals(1, MenuTest.count(7, 0));
    }

    // Members join, the temporary bag is merged, a member leaves, the party is set.
    @Test
    public void partyChanges() throws Exception {
        Game.newGameWithParty();
        assertArrayEquals(new byte[] {0, 1, 2}, PartyManager.partyMembers);
        for (int unit = 1; unit < 3; unit++) {
            assertEquals(PartyManager.unitStats[unit][7], PartyManager.currentHp[unit]);
            assertEquals(PartyManager.unitStats[unit][6], PartyManager.currentMp[unit]);
        }
        assertFalse(PartyManager.units[2].hidden);
        // The temporary bag has been merged into bag 0, which holds the one type-7, id-0 item.
        assertEquals(0, PartyManager.getInstance().bagIndex);
        assertEquals(1, MenuTest.count(7, 0));
        Game.talkTo(3);
        Game.readAll();
        // The first talk removes hero 2 from the party, but its map sprite is still not hidden.
        assertArrayEquals(new byte[] {0, 1}, PartyManager.partyMembers);
        assertFalse(PartyManager.units[2].hidden);
        Game.talkTo(3);
        Game.readAll();
        assertArrayEquals(new byte[] {0}, PartyManager.partyMembers);
    }

    // The question with its answers and the clue tab; a wrong answer asks again.
    @Test
    public void deductionQuestion() throws Exception {
        Game.newGame();
        Game.talkTo(4);
        Game.await(() -> GameUi.getInstance().textOpen, 20);
        // The question offers three answers.
        assertEquals(3, Game.num(GameUi.getInstance(), "optionCount"));
        Game.press(Game.RIGHT);
        // RIGHT shows the clue tab, whose options are 2 and 1.
        assertArrayEquals(new byte[] {2, 1}, (byte[]) Game.get(GameUi.getInstance(), "options"));
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals(GameData.labelStrings[3], MenuTest.message());
        Game.press(Game.FIRE, Game.FIRE);
        // LEFT goes back to the answers, and DOWN then FIRE picks a wrong one, which asks again.
        Game.press(Game.LEFT, Game.DOWN, Game.FIRE);
        Game.await(() -> GameScene.getInstance().showMessage, 20);
        assertEquals("再想想。", MenuTest.message());
        Game.press(Game.FIRE, Game.FIRE);
        Game.await(() -> GameUi.getInstance().textOpen && !GameScene.getInstance().showMessage, 20);
        // FIRE on the answer now selected ends the question and closes the text.
        Game.press(Game.FIRE);
        assertEquals(Arrays.asList("答对了！"), Game.readAll());
        assertFalse(GameUi.getInstance().textOpen);
        // The right answer leaves switch 1 and itemCounts[1] at -1.
        assertEquals(-1, GameData.switches[1]);
        assertEquals(-1, GameData.itemCounts[1]);
    }

    // Buy and sell by category and quantity; short gold leads to the gold offer.
    @Test
    public void shopBuySellAndShortGold() throws Exception {
        Game.newGame();
        int potions = MenuTest.count(6, 0);
        Game.talkTo(5);
        Game.read(() -> GameScene.getInstance().shopOpen, () -> true);
        // Buying two potions takes 1000 down to 800, 100 each.
        Game.press(Game.FIRE, Game.FIRE, Game.RIGHT, Game.FIRE);
        assertEquals("购买成功!", MenuTest.message());
        assertEquals(800, PartyManager.gold);
        assertEquals(potions + 2, MenuTest.count(6, 0));
        Game.press(Game.FIRE);

        // Selling one brings 25, a quarter of the buying price: 800 goes to 825.
        Game.press(Game.RSK, Game.RIGHT, Game.FIRE, Game.FIRE, Game.FIRE);
        assertEquals("卖出成功!", MenuTest.message());
        assertEquals(825, PartyManager.gold);
        assertEquals(potions + 1, MenuTest.count(6, 0));
        Game.press(Game.FIRE);

        // An item in the other category costs more than 825, so the purchase is refused and gold
        // stays the same.
        Game.press(Game.RSK, Game.LEFT, Game.FIRE, Game.FIRE, Game.LEFT, Game.FIRE);
        assertEquals("金钱不足!", MenuTest.message());
        assertEquals(825, PartyManager.gold);
        // Closing the refusal opens the gold offer, scene state 7 with itemCodeTwo; two FIREs
        // leave it with gold unchanged.
        Game.press(Game.FIRE);
        assertEquals(7, Game.sceneState());
        assertEquals(ShopMenu.itemCodeTwo, Game.num(ShopMenu.getInstance(), "code"));
        Game.press(Game.FIRE, Game.FIRE);
        assertEquals(1, Game.sceneState());
        assertEquals(825, PartyManager.gold);
    }

    // The world map moves over linked scenes; a closed one refuses, an open one is entered.
    @Test
    public void worldMap() throws Exception {
        Game.newGame();
        Game.talkTo(6);
        Game.read(() -> GameScene.getInstance().showWorldMap, () -> true);
        assertEquals(0, ScriptRunner.sceneIndex);
        Game.screen();
        // Three DOWNs from scene 0 reach scene 3, which is still closed.
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN);
        assertEquals(3, ScriptRunner.sceneIndex);
        Game.press(Game.FIRE);
        assertEquals("该场景未解开", MenuTest.message());
        Game.press(Game.FIRE, Game.FIRE);
        Game.press(Game.UP);
        // Scene 2 first asks for the itemCodeZero purchase; cancelling it stays on level 24.
        Game.press(Game.FIRE);
        assertEquals(7, Game.sceneState());
        assertEquals(ShopMenu.itemCodeZero, Game.num(ShopMenu.getInstance(), "code"));
        Game.press(Game.RSK);
        assertEquals(1, Game.sceneState());
        assertEquals(24, GameData.currentLevel);

        Game.talkTo(6);
        Game.read(() -> GameScene.getInstance().showWorldMap, () -> true);
        // One DOWN reaches scene 1, which leads to level 25 at the same x of 48 as the door does.
        Game.press(Game.DOWN, Game.FIRE);
        Game.await(() -> Game.sceneState() == 1 && GameData.currentLevel == 25, 200);
        assertEquals(48, Game.leader().posX);
        assertEquals(0, GameData.switches[60]);
    }

    // The chapter text scrolls, faster while 5 is held; left soft skips it.
    @Test
    public void chapterText() throws Exception {
        Game.newGame();
        Game.talkTo(7);
        Game.await(() -> GameScene.getInstance().scrollingText, 20);
        assertEquals(1, GameData.backgroundId);
        // scrollPos is sampled before and after each stretch of five frames to measure how far the
        // text moves.
        int start = Game.num(GameScene.getInstance(), "scrollPos");
        Game.frames(5);
        int slow = Game.num(GameScene.getInstance(), "scrollPos") - start;
        Game.hold(Game.FIRE, 5);
        int fast = Game.num(GameScene.getInstance(), "scrollPos") - start - slow;
        // Holding 5 has to move the text more than three times as far as the same number of frames
        // without it.
        assertTrue(fast > 3 * slow);
        Game.screen();
        // The left soft key ends the text at once, and the map returns.
        Game.press(Game.LSK);
        assertFalse(GameScene.getInstance().scrollingText);
        Game.await(() -> Game.sceneState() == 1, 20);
    }

    // The ending returns to the main menu.
    @Test
    public void endingReturnsToTheMainMenu() throws Exception {
        Game.newGame();
        Game.talkTo(8);
        Game.await(() -> GameScene.getInstance().showMessage, 20);
        Game.press(Game.FIRE, Game.FIRE);
        Game.await(() -> Game.scene() instanceof GameMenu, 20);
    }

    private static void runScript(byte[][] rows) throws Exception {
        // Puts the rows into ScriptRunner's private script field, picks the entry, switches the
        // scene to script state 6 and waits until state 1 shows that it has finished.
        Game.set(ScriptRunner.getInstance(), "script", rows);
        ScriptRunner.getInstance().jumpToEntry();
        GameScene.getInstance().setState(6);
        Game.await(() -> Game.sceneState() == 1, 20);
    }

    // Entries chosen by their flag conditions; if, else and endif; goto forward and backward.
    @Test
    public void conditionsAndLabelJumps() throws Exception {
        Game.newGame();
        byte[][] rows = {{34, 1, 70, 1}, {36, 71, 1}, {4},
                {34, 0}, {65, 1, 1, 72, 0}, {36, 73, 1}, {66, 1}, {36, 74, 1}, {67, 1},
                {65, 2, 1, 72, 5}, {36, 75, 1}, {67, 2},
                {71, 3, 0}, {36, 76, 1}, {70, 3}, {36, 77, 1},
                {70, 4}, {45, 78}, {65, 3, 1, 78, 1}, {71, 4, 1}, {67, 3}, {4}};
        runScript(rows);
        // Checks switches 71 to 78 after a run with switch 70 at 0.
        assertArrayEquals(new byte[] {0, 0, 1, 0, 0, 0, 1, 2}, Arrays.copyOfRange(GameData.switches, 71, 79));
        // With switch 70 set to 1, the second run leaves switch 71 at 1 and switch 78 at 2.
        GameData.switches[70] = 1;
        runScript(rows);
        assertEquals(1, GameData.switches[71]);
        assertEquals(2, GameData.switches[78]);
    }
}
