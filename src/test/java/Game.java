import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet in MicroEmulator headless, once per test JVM, and drives it the way a player
 * does: key codes sent to GameView.keyPressed and keyReleased, frame by frame.
 */
final class Game {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, LSK = -6, RSK = -7;
    static final int ZERO = 48, ONE = 49, NINE = 57;
    static String rms = "memory";
    private static boolean started;

    private Game() {
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", rms,
                    "--resizableDevice", "240", "320", "--propertiesjad", "target/game-1.0.0.jad", "Midlet"});
            await(() -> get(GameView.class, "instance") != null, 200);
        }
    }

    static GameView view() throws Exception {
        return (GameView) get(GameView.class, "instance");
    }

    // A field, private or not, of the target or a superclass; target is an object or, for a static
    // field, its class.
    private static Field field(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    static Object scene() throws Exception {
        return get(view(), "currentScene");
    }

    // Waits for the game loop to run n frames.
    static void frames(int n) throws Exception {
        int last = GameView.frameCounter;
        long deadline = System.currentTimeMillis() + 2000L + n * 200L;
        while (n > 0) {
            Thread.sleep(3);
            if (GameView.frameCounter != last) {
                last = GameView.frameCounter;
                n--;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the game loop stopped");
            }
        }
    }

    // Waits up to the given number of frames for a condition.
    static void await(Check check, int maxFrames) throws Exception {
        long deadline = System.currentTimeMillis() + maxFrames * 60L + 1000L;
        while (!check.holds()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the game");
            }
            Thread.sleep(5);
        }
    }

    // One key press: held until the game takes it (or a few frames pass), then released.
    static void press(int key) throws Exception {
        int before = GameView.keyState;
        view().keyPressed(key);
        int mask = GameView.keyState & ~before;
        for (int i = 0; i < 4 && (GameView.keyState & mask) != 0; i++) {
            frames(1);
        }
        view().keyReleased(key);
        frames(2);
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
    }

    static void hold(int key, int frames) throws Exception {
        view().keyPressed(key);
        frames(frames);
        view().keyReleased(key);
        frames(1);
    }

    // Paints the current screen into an image, the way the emulator's canvas does: on its event
    // thread, so never at the same time as the emulator's own painting.
    static Image screen() throws Exception {
        Image image = Image.createImage(240, 320);
        GameView view = view();
        java.util.concurrent.FutureTask<Object> paint = new java.util.concurrent.FutureTask<Object>(
                () -> view.paint(image.getGraphics()), null);
        javax.microedition.lcdui.Display.getDisplay(Midlet.instance).callSerially(paint);
        try {
            paint.get(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw (Exception) e.getCause();
        }
        return image;
    }

    // From wherever the game is, to the main menu; the first time through the intro.
    static void mainMenu() throws Exception {
        start();
        if (scene() instanceof IntroScreen) {
            await(() -> num(IntroScreen.class, "phase") == 2, 200);
            press(FIRE);
            await(() -> num(IntroScreen.class, "phase") == 4, 20);
            press(FIRE);
        } else if (!(scene() instanceof GameMenu)) {
            // The game leaves a battle only between actions: a flag left set would end the next
            // battle's first turn.
            await(() -> !(Boolean) get(BattleScene.getInstance(), "attackFinished"), 200);
            for (int i = 0; i < 4 && GameScene.getInstance().showMessage; i++) {
                press(FIRE);
            }
            view().nextScene = GameMenu.getInstance();
        }
        await(() -> scene() instanceof GameMenu, 50);
        if (num(GameMenu.getInstance(), "state") != 0) {
            set(GameMenu.getInstance(), "state", (byte) 0);
        }
        frames(2);
    }

    // Main menu option with the given id (GameMenu.optionIds).
    static void menuOption(int id) throws Exception {
        byte[] ids = (byte[]) get(GameMenu.class, "optionIds");
        int want = 0;
        while (ids[want] != id) {
            want++;
        }
        while (num(GameMenu.getInstance(), "selection") != want) {
            press(DOWN);
        }
        press(FIRE);
    }

    static int sceneState() throws Exception {
        return num(GameScene.getInstance(), "state");
    }

    // A new game, up to the first level's walking state with its opening words read.
    static void newGame() throws Exception {
        mainMenu();
        menuOption(1);
        await(() -> scene() instanceof GameScene && sceneState() == 6, 200);
        await(() -> GameScene.getInstance().showMessage, 100);
        readAll();
    }

    // A new game in which the swordsman's talk has brought the whole party together.
    static void newGameWithParty() throws Exception {
        newGame();
        talkTo(3);
        readAll();
    }

    // A new game, then into the forest and into its map enemy: a random battle.
    static void randomBattle() throws Exception {
        newGame();
        walk(RIGHT, () -> sceneState() != 1);
        await(() -> sceneState() == 1 && GameData.currentLevel == 25, 200);
        walkTo(160, 240);
        walk(UP, () -> sceneState() == 3);
    }

    static Walker leader() {
        return PartyManager.units[PartyManager.activeUnit];
    }

    // Walks the leader with a held direction key until the condition holds.
    static void walk(int key, Check until) throws Exception {
        view().keyPressed(key);
        try {
            await(until, 300);
        } finally {
            view().keyReleased(key);
        }
        frames(1);
    }

    // Walks to the given x, then up or down to the given y (both multiples of 4 from the start).
    static void walkTo(int x, int y) throws Exception {
        if (leader().posX != x) {
            int key = leader().posX < x ? RIGHT : LEFT;
            walk(key, () -> leader().posX == x);
        }
        if (leader().posY != y) {
            int key = leader().posY < y ? DOWN : UP;
            walk(key, () -> leader().posY == y);
        }
    }

    // Walks along to the given x, then down until the leader touches a chest.
    static void toChest(int x) throws Exception {
        walkTo(x, leader().posY);
        walk(DOWN, () -> leader().pickupHit instanceof Item);
    }

    // Walks up to the villager with the given script group and talks to it.
    static void talkTo(int group) throws Exception {
        Sprite npc = null;
        for (Sprite sprite : GameData.getInstance().objects) {
            if (sprite.solidBody && sprite.group == group) {
                npc = sprite;
            }
        }
        walkTo(npc.posX, leader().posY);
        Sprite target = npc;
        walk(leader().posY > npc.posY ? UP : DOWN, () -> leader().pickupHit == target);
        press(FIRE);
        frames(2);
    }

    // Reads every message the script shows until the script hands back the map; returns them.
    static java.util.List<String> readAll() throws Exception {
        return read(() -> sceneState() == 1, () -> true);
    }

    // The same, with a look at the game between messages and frames.
    static java.util.List<String> readAll(Check watch) throws Exception {
        return read(() -> sceneState() == 1, watch);
    }

    // Reads the messages shown until done holds.
    static java.util.List<String> read(Check done, Check watch) throws Exception {
        java.util.List<String> read = new java.util.ArrayList<String>();
        long deadline = System.currentTimeMillis() + 60000L;
        while (!done.holds()) {
            watch.holds();
            if (GameScene.getInstance().showMessage) {
                Object text = get(TextPanel.getInstance(), "text");
                Object second = get(TextPanel.getInstance(), "subText");
                read.add(new String((char[]) text) + (num(TextPanel.getInstance(), "mode") == 4 ? new String((char[]) second) : ""));
                while (GameScene.getInstance().showMessage && get(TextPanel.getInstance(), "text") == text) {
                    press(FIRE);
                }
            } else {
                frames(1);
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the script did not end: " + read);
            }
        }
        return read;
    }
}
