import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start-up, the intro screens and what the main menu does, in one run of the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    // The splash screens one after the other, with the start-up tables loaded behind them.
    @Test
    public void a_splashScreensThenStartUpData() throws Exception {
        Game.start();
        assertTrue(Game.scene() instanceof IntroScreen);
        Game.await(() -> Game.num(IntroScreen.class, "phase") == 1, 100);
        assertNotNull(Game.get(IntroScreen.getInstance(), "titleImage"));
        assertNotNull(Game.get(IntroScreen.getInstance(), "menuImage"));
        assertNull(Game.get(IntroScreen.getInstance(), "welcomeImage"));
        assertNotNull(TableLoader.stats);
        assertNotNull(GameData.heroData);
        assertNotNull(GameData.classSkills);
        assertNotNull(GameData.shopData);
        assertNotNull(Game.get(GameUi.getInstance(), "fontData"));
        assertNotNull(GameData.uiImages[2]);
        Game.await(() -> Game.num(IntroScreen.class, "phase") == 2, 100);
    }

    // 5 at the music question turns music on and plays the title track.
    @Test
    public void b_musicQuestionYesPlaysTitleTrack() throws Exception {
        Game.press(Game.FIRE);
        assertEquals(4, Game.num(IntroScreen.class, "phase"));
        assertEquals(2, Music.volume);
        assertEquals(2, Music.trackId);
    }

    // Keys the game does not map leave the title alone; a mapped key opens the menu.
    @Test
    public void c_titleIgnoresUnmappedKeysThenOpensMenu() throws Exception {
        Game.press(Game.ONE);
        Game.press('#');
        assertTrue(Game.scene() instanceof IntroScreen);
        Game.press(Game.FIRE);
        Game.await(() -> Game.scene() instanceof GameMenu, 20);
    }

    // An interruption stops the music and drops held keys; resuming plays the track again.
    @Test
    public void d_pauseAndResume() throws Exception {
        Game.view().keyPressed(Game.DOWN);
        Game.view().hideNotify();
        assertEquals(0, GameView.keyState);
        assertTrue((Boolean) Game.get(Game.view(), "paused"));
        assertNull(Game.get(Music.class, "player"));
        Game.view().keyReleased(Game.DOWN);
        Game.view().showNotify();
        assertFalse((Boolean) Game.get(Game.view(), "paused"));
        assertEquals(2, Music.trackId);
        Game.frames(3);
    }

    // Up and down move over the options the ShopMenu flags allow, wrapping around.
    @Test
    public void e_mainMenuMovesOverItsOptions() throws Exception {
        Game.mainMenu();
        byte[] ids = (byte[]) Game.get(GameMenu.class, "optionIds");
        assertEquals(8, ids.length);
        assertEquals(0, Game.num(GameMenu.getInstance(), "selection"));
        Game.press(Game.DOWN);
        assertEquals(1, Game.num(GameMenu.getInstance(), "selection"));
        Game.press(Game.UP, Game.UP);
        assertEquals(ids.length - 1, Game.num(GameMenu.getInstance(), "selection"));
        Game.press(Game.RSK);
        assertEquals(0, Game.num(GameMenu.getInstance(), "state"));
        Game.screen();
    }

    // Left and right set the volume; 0 releases the player and raising it starts it again.
    @Test
    public void f_volume() throws Exception {
        Game.mainMenu();
        Game.menuOption(5);
        assertEquals(5, Game.num(GameMenu.getInstance(), "state"));
        Game.press(Game.RIGHT);
        assertEquals(3, Music.volume);
        Game.press(Game.LEFT, Game.LEFT, Game.LEFT);
        assertEquals(0, Music.volume);
        assertNull(Game.get(Music.class, "player"));
        Game.press(Game.LEFT);
        assertEquals(0, Music.volume);
        Game.press(Game.RIGHT);
        assertEquals(1, Music.volume);
        Game.screen();
        Game.press(Game.FIRE);
        assertEquals(0, Game.num(GameMenu.getInstance(), "state"));
    }

    // The help text in glyphs, scrolled no further than its last page.
    @Test
    public void g_helpScrolls() throws Exception {
        Game.mainMenu();
        Game.menuOption(6);
        assertEquals(6, Game.num(GameMenu.getInstance(), "state"));
        int pages = GameUi.entries.length - 8;
        for (int i = 0; i < pages + 2; i++) {
            Game.press(Game.DOWN);
        }
        assertEquals(pages, GameUi.selection);
        Game.press(Game.UP);
        assertEquals(pages - 1, GameUi.selection);
        Game.screen();
        Game.press(Game.RSK);
        assertEquals(0, Game.num(GameMenu.getInstance(), "state"));
    }

    // The About lines scroll five at a time.
    @Test
    public void h_aboutScrolls() throws Exception {
        Game.mainMenu();
        Game.menuOption(7);
        assertEquals(7, Game.num(GameMenu.getInstance(), "state"));
        for (int i = 0; i < GameMenu.infoLines.length; i++) {
            Game.press(Game.DOWN);
        }
        assertEquals(GameMenu.infoLines.length - 5, GameUi.selection);
        Game.screen();
        Game.press(Game.RSK);
    }

    // The operator link from the suite's properties goes to the platform; the game pauses.
    @Test
    public void i_operatorLinkGoesToThePlatform() throws Exception {
        Game.mainMenu();
        assertEquals("http://wap.example.com/", ShopMenu.statusText);
        while (((byte[]) Game.get(GameMenu.class, "optionIds"))[Game.num(GameMenu.getInstance(), "selection")] != 3) {
            Game.press(Game.DOWN);
        }
        Game.view().keyPressed(Game.FIRE);
        Game.await(() -> (Boolean) Game.get(Game.view(), "paused"), 20);
        Game.view().keyReleased(Game.FIRE);
        assertEquals(0, Game.num(GameMenu.getInstance(), "state"));
        Game.view().showNotify();
        Game.frames(2);
    }

    // Without the link options the list is short, and the exit question still draws; 5 quits.
    @Test
    public void j_quitAsksThenEnds() throws Exception {
        ShopMenu.initialized = false;
        ShopMenu.active = false;
        Game.view().nextScene = IntroScreen.getInstance();
        Game.await(() -> Game.scene() instanceof IntroScreen, 20);
        Game.press(Game.FIRE);
        Game.await(() -> Game.scene() instanceof GameMenu, 20);
        assertEquals(6, ((byte[]) Game.get(GameMenu.class, "optionIds")).length);
        Game.menuOption(8);
        assertEquals(8, Game.num(GameMenu.getInstance(), "state"));
        Game.screen();
        Game.press(Game.RSK);
        assertEquals(0, Game.num(GameMenu.getInstance(), "state"));
        Game.menuOption(8);
        Game.view().keyPressed(Game.FIRE);
        Game.await(() -> Midlet.instance == null, 50);
        assertSame(Boolean.FALSE, Game.get(Game.view(), "running"));
    }
}
