import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Battles reached in play: the story battle of the bandit chief (script op 44) and the random
 * battle of the forest's map enemy.
 */
public class BattleTest {
    private final BattleScene battle = BattleScene.getInstance();

    @After
    public void unpaid() {
        ShopMenu.purchaseCounts = new byte[7];
        org.microemu.cldc.sms.Connection.paid = false;
    }

    private short[][] opponents() throws Exception {
        return (short[][]) Game.get(battle, "opponentStats");
    }

    private static void storyBattle() throws Exception {
        Game.newGame();
        Game.talkTo(9);
        Game.read(() -> Game.sceneState() == 3, () -> true);
    }

    // Waits for a party member's command cross.
    private void turn() throws Exception {
        Game.await(() -> battle.state == 2 && battle.step == 1 && !GameScene.getInstance().showMessage, 600);
    }

    // Picks a command on the cross: 0 attack, 1 skill, 2 qigong, 3 item, 4 flee, 5 instant kill.
    private void command(int command) throws Exception {
        turn();
        int[][] keys = {{}, {Game.LEFT}, {Game.UP}, {Game.RIGHT}, {Game.DOWN}, {Game.UP, Game.UP}};
        Game.press(keys[command]);
        assertEquals(command, ((Stage) Game.get(battle, "commandMenu")).sequence);
        Game.press(Game.FIRE);
    }

    // Attacks the first opponent until one side is beaten.
    private void fight() throws Exception {
        while (battle.state != 5 && Game.sceneState() == 3) {
            Game.await(() -> battle.state == 5 || battle.state == 2 && battle.step == 1, 600);
            if (battle.state == 2) {
                command(0);
                Game.press(Game.FIRE);
            }
        }
    }

    private int living() throws Exception {
        int count = 0;
        for (short[][] row : (short[][][]) Game.get(battle, "opponentStatus")) {
            count += row[0][0] == -1 ? 0 : 1;
        }
        return count;
    }

    // One loading step a frame, then the gauges fill and the quicker side acts first, also
    // a hero quicker than 127.
    @Test
    public void loadingThenGaugesThenTurns() throws Exception {
        storyBattle();
        int step = battle.step;
        Game.await(() -> battle.state == 1, 50);
        ((short[][]) Game.get(battle, "memberStats"))[0][1] = 200;
        assertTrue(step < 10);
        assertNotNull(Game.get(battle, "backgroundImage"));
        assertEquals(3, Music.trackId);
        assertEquals(2, opponents().length);
        assertEquals("山贼头目", ((String[]) Game.get(battle, "opponentNames"))[0]);
        Game.screen();
        Game.await(() -> battle.state != 1, 100);
        assertEquals(2, battle.state);
        turn();
        assertEquals(0, Game.num(battle, "currentMember"));
        Game.screen();
        Game.press(Game.UP);
        assertEquals(2, ((Stage) Game.get(battle, "commandMenu")).sequence);
        Game.press(Game.DOWN, Game.DOWN);
        assertEquals(4, ((Stage) Game.get(battle, "commandMenu")).sequence);
        Game.press(Game.UP);
        assertEquals(0, ((Stage) Game.get(battle, "commandMenu")).sequence);
    }

    // A poisoned hero loses a tenth of its maximum HP at the start of each turn until the poison
    // runs out; a timed status counts down with the turns.
    @Test
    public void poisonTicksAndStatusTurnsRunOut() throws Exception {
        storyBattle();
        Game.await(() -> battle.state == 1, 50);
        short[][][] party = (short[][][]) Game.get(battle, "partyStatus");
        party[0][1][0] = 10;
        party[0][1][1] = 1;
        party[0][5][0] = 5;
        party[0][5][1] = 1;
        int hp = PartyManager.currentHp[0];
        turn();
        assertEquals(hp - 11, PartyManager.currentHp[0]);
        assertEquals(0, party[0][1][1]);
        assertEquals(0, party[0][5][1]);
        command(0);
        Game.press(Game.FIRE);
        Game.await(() -> battle.state == 1, 100);
        hp = PartyManager.currentHp[0];
        turn();
        assertTrue(PartyManager.currentHp[0] <= hp - 11);
        assertEquals(0, party[0][5][0]);
    }

    // An opponent chosen by name, level and life, then struck.
    @Test
    public void attackLowersTheOpponentsLife() throws Exception {
        storyBattle();
        command(0);
        assertEquals("山贼头目[等级:2][生命:52]", Game.get(battle, "infoText"));
        Game.press(Game.UP);
        assertEquals(1, ((byte[][]) Game.get(battle, "targets"))[0][1]);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.await(() -> opponents()[0][13] < 52 || battle.state == 1, 100);
        Game.screen();
        Game.await(() -> battle.state == 1, 100);
        assertTrue(opponents()[0][13] < 52);

        // An opponent whose evasion outweighs the hero's speed is missed.
        opponents()[1][2] = 110;
        command(0);
        while (((byte[][]) Game.get(battle, "targets"))[0][1] != 1) {
            Game.press(Game.UP);
        }
        int life = opponents()[1][13];
        Game.press(Game.FIRE);
        Game.await(() -> ((short[][][]) Game.get(battle, "opponentStatus"))[1][2][0] == 2, 100);
        assertEquals(life, opponents()[1][13]);
    }

    // Locked skills stay locked, a skill costs MP and hits, too little MP refuses.
    @Test
    public void skillsCostMpAndNeedTheirLevel() throws Exception {
        storyBattle();
        command(1);
        assertEquals(5, GameData.classSkills[0].length - 8);
        assertEquals(2, Game.num(battle, "usableCount"));
        Game.screen();
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(0, battle.cursor);
        Game.press(Game.UP, Game.UP, Game.FIRE);
        assertEquals(1, battle.cursor);
        int mp = PartyManager.currentMp[0];
        Game.press(Game.FIRE);
        Game.await(() -> battle.state == 1, 100);
        assertEquals(mp - 5, PartyManager.currentMp[0]);
        assertTrue(opponents()[0][13] < 52);

        PartyManager.currentMp[0] = 2;
        command(1);
        Game.press(Game.FIRE);
        assertTrue(GameScene.getInstance().showMessage);
        assertEquals(0, battle.cursor);
        Game.press(Game.FIRE, Game.RSK);
        assertEquals(2, PartyManager.currentMp[0]);
    }

    // A heal on oneself raises HP without going past the maximum.
    @Test
    public void healingSkill() throws Exception {
        storyBattle();
        command(1);
        PartyManager.currentHp[0] = 20;
        Game.press(Game.DOWN);
        assertEquals(1, Game.num(battle, "selectedIndex"));
        Game.press(Game.FIRE);
        assertEquals(1, battle.cursor);
        Game.press(Game.FIRE);
        Game.await(() -> battle.state == 1, 100);
        assertEquals(60, PartyManager.currentHp[0]);
    }

    // The ultimate spends the rage, and a second cast before it refills is refused; the
    // self-buff raises the hero's strength for some turns.
    @Test
    public void qigong() throws Exception {
        storyBattle();
        command(2);
        Game.press(Game.FIRE);
        assertEquals(1, battle.cursor);
        Game.press(Game.FIRE);
        Game.await(() -> battle.state == 1, 100);
        assertTrue(opponents()[0][13] < 52);
        assertEquals(0, PartyManager.rage[0]);

        command(2);
        Game.press(Game.FIRE);
        assertTrue(GameScene.getInstance().showMessage);
        assertEquals(0, battle.cursor);
        Game.press(Game.FIRE, Game.DOWN, Game.FIRE);
        short[][][] modifiers = (short[][][]) Game.get(battle, "memberModifiers");
        assertEquals(30, modifiers[0][7][0]);
        assertEquals(30, modifiers[0][8][0]);
        Game.await(() -> battle.state == 1, 100);
    }

    // An effect on the whole party applies each hero's own kind, rage included.
    @Test
    public void wholePartyEffectGivesRage() throws Exception {
        storyBattle();
        turn();
        short[][][] party = (short[][][]) Game.get(battle, "partyStatus");
        party[0][2][0] = 5;
        party[0][2][1] = 30;
        PartyManager.rage[0] = 50;
        java.lang.reflect.Method effect = BattleScene.class.getDeclaredMethod("addProjectile", byte.class, byte.class,
                byte.class, int.class, int.class, int.class, int.class, byte.class);
        effect.setAccessible(true);
        effect.invoke(battle, (byte) 8, (byte) 0, (byte) 100, 0, 0, 0, 0, (byte) 1);
        assertEquals(80, PartyManager.rage[0]);
    }

    // A potion on a party member restores HP and is used up.
    @Test
    public void itemRestoresAndIsUsedUp() throws Exception {
        storyBattle();
        int potions = MenuTest.count(6, 0);
        PartyManager.currentHp[0] = 20;
        command(3);
        assertEquals(2, Game.num(battle, "usableCount"));
        Game.screen();
        Game.press(Game.FIRE);
        assertEquals(1, battle.cursor);
        Game.press(Game.FIRE);
        Game.await(() -> battle.state == 1, 100);
        assertEquals(70, PartyManager.currentHp[0]);
        assertEquals(potions - 1, MenuTest.count(6, 0));
    }

    // The battle shop sells without using the turn; short gold leads to the gold offer.
    @Test
    public void battleShop() throws Exception {
        storyBattle();
        int potions = MenuTest.count(6, 0);
        command(3);
        Game.press(Game.RIGHT);
        assertEquals(7, battle.step);
        Game.screen();
        Game.press(Game.FIRE, Game.FIRE);
        assertEquals(900, PartyManager.gold);
        assertEquals(potions + 1, MenuTest.count(6, 0));
        Game.press(Game.FIRE);
        assertEquals(2, battle.state);
        Game.press(Game.FIRE, Game.LEFT, Game.FIRE);
        assertEquals("金钱不足!", MenuTest.message());
        Game.press(Game.FIRE);
        assertEquals(8, battle.state);
        assertEquals(ShopMenu.itemCodeTwo, Game.num(ShopMenu.getInstance(), "code"));
        Game.screen();
        Game.press(Game.RSK);
        assertEquals(2, battle.state);
        assertEquals(900, PartyManager.gold);
    }

    // Fleeing a boss always fails; an ordinary battle is left sooner or later.
    @Test
    public void fleeFailsAgainstABossAndWorksOtherwise() throws Exception {
        storyBattle();
        for (int i = 0; i < 3; i++) {
            command(4);
            assertEquals(2, battle.cursor);
            Game.press(Game.FIRE, Game.FIRE);
            Game.await(() -> battle.state != 2, 20);
            assertEquals(3, Game.sceneState());
        }

        Game.randomBattle();
        for (int i = 0; i < 40 && Game.sceneState() == 3; i++) {
            PartyManager.currentHp[0] = 100;
            command(4);
            Game.press(Game.FIRE, Game.FIRE);
            Game.await(() -> battle.state != 2 || Game.sceneState() != 3, 20);
        }
        assertEquals(1, Game.sceneState());
        assertEquals(1, Music.trackId);

        // The next random battle loads from its first step again.
        Game.randomBattle();
        Game.await(() -> battle.state == 1, 100);
    }

    // The instant kill asks for its purchase; unpaid, the turn goes on.
    @Test
    public void instantKillIsGated() throws Exception {
        storyBattle();
        command(5);
        assertEquals(10, battle.state);
        assertEquals(ShopMenu.itemCodeSix, Game.num(ShopMenu.getInstance(), "code"));
        Game.press(Game.FIRE, Game.FIRE);
        assertEquals(2, battle.state);
        assertEquals(2, living());
    }

    // A story battle's rewards, ten times the experience, then back to the script.
    @Test
    public void storyVictoryRewardsThenScript() throws Exception {
        storyBattle();
        int gold = PartyManager.gold;
        fight();
        List<String> read = Game.read(() -> Game.sceneState() == 6 || Game.sceneState() == 1, () -> true);
        assertEquals("主角获得经验：550", read.get(0));
        assertEquals("主角升级到：2级", read.get(1));
        assertTrue(read.contains("主角升级到：4级"));
        assertTrue(read.contains("获得金钱：100"));
        assertEquals(gold + 120, PartyManager.gold);
        assertEquals(4, PartyManager.unitLevel[0]);
        assertEquals(258, PartyManager.unitExp[0]);
        assertEquals(java.util.Arrays.asList("山贼头目：我认输了。"), Game.readAll());
        assertEquals(-1, GameData.switches[2]);
    }

    // A random battle's rewards, then back to the map.
    @Test
    public void randomVictoryThenTheMap() throws Exception {
        Game.randomBattle();
        fight();
        Game.read(() -> Game.sceneState() == 1, () -> true);
        assertTrue(PartyManager.unitExp[0] > 0 || PartyManager.unitLevel[0] > 1);
        assertEquals(1, Music.trackId);
    }

    // With double experience kept, the award is doubled.
    @Test
    public void doubleExperienceWhenPaid() throws Exception {
        storyBattle();
        ShopMenu.purchaseCounts[1] = -1;
        fight();
        List<String> read = Game.read(() -> Game.sceneState() == 6, () -> true);
        assertEquals("主角获得经验：1100", read.get(0));
    }

    // A paid instant kill defeats every opponent.
    @Test
    public void instantKillWhenPaid() throws Exception {
        storyBattle();
        org.microemu.cldc.sms.Connection.paid = true;
        command(5);
        Game.press(Game.FIRE);
        assertEquals(1, battle.cursor);
        Game.press(Game.FIRE);
        Game.await(() -> battle.state == 5, 200);
        assertEquals(0, living());
    }

    // A story battle in which the hero, down to 1 HP, keeps failing to flee until the party is beaten.
    private void wipeOut() throws Exception {
        storyBattle();
        PartyManager.currentHp[0] = 1;
        Game.await(() -> battle.state == 5 || battle.state == 2 && battle.step == 1, 600);
        while (battle.state == 2) {
            command(4);
            Game.press(Game.FIRE, Game.FIRE);
            Game.await(() -> battle.state == 5 || battle.state == 2 && battle.step == 1, 600);
        }
        Game.await(() -> GameScene.getInstance().showMessage, 50);
    }

    // A paid revive brings the party back with full HP and the battle goes on.
    @Test
    public void reviveWhenPaid() throws Exception {
        wipeOut();
        Game.press(Game.FIRE, Game.FIRE);
        Game.await(() -> battle.state == 6, 20);
        org.microemu.cldc.sms.Connection.paid = true;
        Game.press(Game.FIRE);
        assertEquals(1, battle.state);
        assertEquals(PartyManager.unitStats[0][7], PartyManager.currentHp[0]);
        turn();
    }

    // The party is wiped out, the revive offer fails unpaid, game over, the main menu.
    @Test
    public void defeatThenGameOver() throws Exception {
        wipeOut();
        assertEquals("全军覆没!", MenuTest.message());
        Game.press(Game.FIRE, Game.FIRE);
        Game.await(() -> battle.state == 6, 20);
        assertEquals(ShopMenu.itemCodeFive, Game.num(ShopMenu.getInstance(), "code"));
        Game.press(Game.FIRE, Game.FIRE);
        assertEquals(7, battle.state);
        Game.screen();
        Game.press(Game.FIRE);
        Game.await(() -> Game.scene() instanceof GameMenu, 20);
    }
}
