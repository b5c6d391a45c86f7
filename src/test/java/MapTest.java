import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * A new game and what the map does: walking, talking, chests, doors, the flyer, the quest hint and
 * the map enemies.
 */
public class MapTest {

    @After
    public void unpaid() {
        ShopMenu.purchaseCounts = new byte[7];
    }


    // The first level is built from its files and its opening script has run.
    @Test
    public void newGameLoadsTheFirstLevel() throws Exception {
        Game.newGame();
        assertEquals("清风村", GameData.levelName);
        assertEquals(24, GameData.currentLevel);
        assertEquals(24, TileMap.getInstance().mapId);
        assertEquals(320, TileMap.getInstance().pixelWidth);
        assertEquals(1, Music.trackId);
        assertEquals(1, GameData.switches[0]);
        assertArrayEquals(new byte[] {0}, PartyManager.partyMembers);
        assertEquals(160, Game.leader().posX);
        assertEquals(240, Game.leader().posY);
        assertEquals(1000, PartyManager.gold);
        assertNotNull(PartyManager.unitStats[0]);
        Game.screen();
    }

    // The leader walks 4 px a frame, a wall stops it and the camera follows.
    @Test
    public void walkStopsAtTheWallAndTheCameraFollows() throws Exception {
        Game.newGame();
        Game.hold(Game.DOWN, 5);
        assertEquals(0, (Game.leader().posY - 240) % 4);
        assertTrue(Game.leader().posY > 240);
        Game.hold(Game.DOWN, 60);
        assertEquals(367, Game.leader().posY);
        assertEquals(384 - 320, GameScene.cameraY);
        assertTrue(Game.leader().isBlocked(Game.leader().posX, Game.leader().posY + 4));
        Game.screen();
    }

    // The followers retrace the leader's path, five frames apart.
    @Test
    public void followersRetraceTheLeader() throws Exception {
        Game.newGameWithParty();
        assertArrayEquals(new byte[] {0, 1, 2}, PartyManager.partyMembers);
        Game.hold(Game.DOWN, 14);
        assertEquals(Game.leader().posX, PartyManager.units[1].posX);
        assertEquals(Game.leader().posY - 20, PartyManager.units[1].posY);
        assertEquals(Game.leader().posY - 40, PartyManager.units[2].posY);
        Game.hold(Game.LEFT, 14);
        assertEquals(Game.leader().posX + 20, PartyManager.units[1].posX);
        assertEquals(Game.leader().posY, PartyManager.units[1].posY);
    }

    // Touching a villager shows its name; 5 runs its script, then the level's script is back.
    @Test
    public void talkRunsTheVillagersScript() throws Exception {
        Game.newGame();
        Game.talkTo(10);
        assertEquals("守卫", new String((char[]) Game.get(TextPanel.getInstance(), "toastText")));
        Game.await(() -> GameScene.getInstance().showMessage, 20);
        assertEquals("守卫：敌人已被驱散。", new String((char[]) Game.get(TextPanel.getInstance(), "text")));
        Game.readAll();
        assertEquals(24, Game.num(ScriptRunner.getInstance(), "block"));
        assertEquals(1, GameData.switches[45]);
    }

    // A chest gives its potions once and stays open; a locked chest stays shut unpaid.
    @Test
    public void chestsOpenOnceAndLockedOnesStayShut() throws Exception {
        Game.newGame();
        int potions = MenuTest.count(6, 0);
        int blades = MenuTest.count(1, 1);
        Game.toChest(64);
        Game.press(Game.FIRE);
        assertTrue(GameData.eventFlags[0]);
        assertEquals(potions + 3, MenuTest.count(6, 0));
        Game.press(Game.FIRE);
        Game.frames(2);
        assertEquals(1, Game.leader().pickupHit.sequence);
        Game.press(Game.FIRE);
        assertEquals(potions + 3, MenuTest.count(6, 0));

        Game.walk(Game.UP, () -> Game.leader().pickupHit == null);
        Game.toChest(112);
        Game.press(Game.FIRE);
        assertEquals(7, Game.sceneState());
        assertEquals(ShopMenu.itemCodeThree, Game.num(ShopMenu.getInstance(), "code"));
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(1, Game.sceneState());
        assertFalse(GameData.eventFlags[1]);
        assertEquals(blades, MenuTest.count(1, 1));
    }

    // A tile flagged 9 and a trigger area both lead through the loading screen to the forest.
    @Test
    public void doorsAndTriggersChangeTheLevel() throws Exception {
        Game.newGame();
        Game.walk(Game.RIGHT, () -> Game.sceneState() != 1);
        assertTrue(Game.view().effectActive);
        Game.await(() -> Game.sceneState() == 0, 60);
        Game.await(() -> Game.sceneState() == 6 && Game.view().effectActive, 100);
        Game.await(() -> Game.sceneState() == 1, 100);
        assertEquals(25, GameData.currentLevel);
        assertEquals("青竹林", GameData.levelName);
        assertEquals(48, Game.leader().posX);
        assertEquals(240, Game.leader().posY);

        Game.walk(Game.LEFT, () -> Game.sceneState() != 1);
        Game.await(() -> Game.sceneState() == 1 && GameData.currentLevel == 24, 200);
        assertEquals(272, Game.leader().posX);
        Game.walk(Game.LEFT, () -> Game.sceneState() != 1);
        Game.await(() -> Game.sceneState() == 1 && GameData.currentLevel == 25, 200);
    }

    // Key 9 offers the flyer while unpaid; once paid the flyer moves 12 px and lands.
    @Test
    public void flyerIsGatedThenFliesAndLands() throws Exception {
        Game.newGame();
        Game.press(Game.NINE);
        assertEquals(7, Game.sceneState());
        assertEquals(ShopMenu.itemCodeFour, Game.num(ShopMenu.getInstance(), "code"));
        Game.press(Game.RSK);
        assertEquals(1, Game.sceneState());
        assertFalse(PartyManager.flying);

        ShopMenu.purchaseCounts[4] = -1;
        Game.press(Game.NINE);
        assertTrue(PartyManager.flying);
        assertTrue(Game.leader().hidden);
        Game.hold(Game.DOWN, 3);
        assertEquals(0, (Game.leader().posY - 240) % 12);
        assertEquals(Game.leader().posY, GameData.flySprite.posY);
        Game.screen();
        Game.press(Game.FIRE);
        assertFalse(PartyManager.flying);
        assertFalse(Game.leader().hidden);
    }

    // Key 0 shows the latest active quest's text; 5 closes it.
    @Test
    public void questHint() throws Exception {
        Game.newGame();
        Game.press(Game.ZERO);
        assertTrue(GameScene.getInstance().showMessage);
        assertEquals(GameData.textStrings[3], new String((char[]) Game.get(TextPanel.getInstance(), "text")));
        Game.press(Game.FIRE, Game.FIRE);
        assertFalse(GameScene.getInstance().showMessage);
    }

    // Touching a map enemy starts a random battle from the level's encounter table.
    @Test
    public void mapEnemyStartsARandomBattle() throws Exception {
        Game.randomBattle();
        Sprite enemy = null;
        for (Sprite sprite : GameData.getInstance().objects) {
            if (sprite instanceof PatrolSprite) {
                enemy = sprite;
            }
        }
        assertTrue(enemy.hidden);
        assertFalse(BattleScene.getInstance().bossBattle);
        Game.await(() -> BattleScene.getInstance().state == 1, 100);
        assertNotNull(GameData.enemyStats);
        Game.screen();
    }
}
