/*
 * Runs the main in-game screen as one shared instance driven by a state byte: state 0 loads a
 * level over eleven update calls while showing a random tip and a percentage, states 1 and 6 draw
 * the tile map and on-screen objects in depth order with optional overlays, and other states hand
 * painting and input to the UI, battle and shop screens. update and paint both switch on the same
 * state, which setState changes after doing per-state setup. The camera position is static and
 * shared, kept around the active unit by centerCamera. Weather particles and a scrolling text page
 * are separate overlays with their own fields.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene implements Scene {
    private static GameScene instance;
    /**
     * Index into tips, chosen at random on entering states 0 and 3; the loading screen draws that
     * tip.
     */
    public static byte tipIndex;
    /**
     * Top-left of the 240x320 view in map pixels; centerCamera sets it, and drawWorld and loading
     * step 7 read it.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    private byte state = 0;
    /**
     * Indices into world.objects of the objects to draw this frame, sorted back to front;
     * allocated in loading step 4 with one slot per object, and only the first drawCount entries
     * are valid.
     */
    public byte[] drawOrder;
    public byte drawCount;
    private GameData world;
    /**
     * Loading step for state 0, running 0..10; the loading screen shows it times ten as a
     * percentage.
     */
    private byte subState;
    /**
     * When set, loading step 6 calls takeOff and clears it, so it applies to a single level load.
     */
    public static boolean resumeFlying = false;
    public boolean toastVisible = false;
    public boolean showMessage = false;
    public boolean shopOpen = false;
    public boolean showWorldMap = false;
    public boolean showFaceSprite = false;
    public boolean showWeather = false;
    /**
     * Stage named "mon", loaded once in loading step 8 and drawn only in state 1.
     */
    private Stage menu;
    private Image worldMapImage;
    private Image worldMapMarker;
    /**
     * Set by requestRedraw; the shop and UI states redraw the world only while it is set, then
     * clear it.
     */
    private boolean needsRedraw = false;
    /**
     * When set, centerCamera still moves the camera to follow but skips clamping it to the map
     * edges.
     */
    public boolean freezeCamera = false;
    /**
     * Per-particle rows for the weather effect; what each column means depends on effectType, and
     * it is null when no effect is shown.
     */
    private short[][] particles;
    private byte effectType;
    /**
     * Effect 0 uses it to scale the slant and sideways speed of each line; effect 1 overwrites it
     * for every particle as scratch for the inner circle size.
     */
    private byte effectSpeed;
    public boolean scrollingText = false;
    /**
     * Glyph codes of the scrolling text, one array per row, filled by loadScrollText.
     */
    private short[][] textGlyphs;
    private byte scrollSpeed = 1;
    /**
     * Scroll position at which the text ends, set to 160 plus 22 per row.
     */
    private short scrollEnd = 0;
    private short scrollPos = 0;
    private Image textBackground;

    private GameScene() {
        this.world = GameData.getInstance();
    }

    public static GameScene getInstance() {
        if (instance == null) {
            instance = new GameScene();
        }
        return instance;
    }

    public final void stop() {
    }

    public final void start() {
        setState(0);
    }

    /**
     * Objects are sorted and their animations advanced before anything is drawn; then the view is
     * cleared, tiles drawn and objects painted in sorted order.
     */
    private void drawWorld(Graphics g) {
        sortEntities();
        byte i = 0;
        while (i < drawCount) {
            world.objects[drawOrder[i]].onStart();
            i++;
        }
        TileMap.getInstance().moveView(cameraX, cameraY);
        GraphicsUtil.fillArea(g, 0, 0, 0, 240, 320);
        TileMap.getInstance().drawView(g, 0, 0);
        i = 0;
        while (i < drawCount) {
            world.objects[drawOrder[i]].paint(g);
            i++;
        }
    }

    public final void requestRedraw() {
        needsRedraw = true;
    }

    /**
     * Per-state drawing; after the switch the dialog and message panel are drawn on top whatever
     * the state.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 0: {
                GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0);
                GraphicsUtil.drawText(g, "新四小神捕之名剑山庄", 120, 5, 17, 16439945);
                g.setColor(16777215);
                // Tip characters wrap after as many as fit in 230 pixels, e.g. a 12-pixel
                // character width gives 19 per row.
                byte col = (byte) (230 / Layout.charWidth);
                byte i = 0;
                while (i < tips[tipIndex].length) {
                    g.drawChar(tips[tipIndex][i], 5 + Layout.charWidth * (i % col), 10 + Layout.charHeight + Layout.charHeight * (i / col), 20);
                    i++;
                }
                // subState runs 0..10, so the percentage rises in steps of ten.
                GraphicsUtil.drawText(g, new StringBuffer().append("加载中     ").append(subState * 10).append("%").toString(), 235, 317 - Layout.charHeight, 24, 3689850);
                break;
            }
            case 1:
            case 6:
                // World map, scrolling text and shop each replace the normal world view, checked
                // in that order.
                if (showWorldMap) {
                    drawWorldMap(g);
                    break;
                } else if (scrollingText) {
                    drawScrollText(g);
                    break;
                } else if (!shopOpen) {
                    GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0);
                    drawWorld(g);
                    if (PartyManager.flying) {
                        GameData.flySprite.paint(g);
                        GameData.flySprite.onStart();
                    }
                    if (showFaceSprite) {
                        GameData.faceSprite.paint(g);
                    }
                    if (showWeather) {
                        drawEffect(g);
                    }
                    // States 1 and 6 draw the same world; only state 1 adds the menu stage.
                    if (state == 1) {
                        menu.paintWorld(g);
                        menu.onStart();
                    }
                    if (toastVisible) {
                        TextPanel.getInstance().renderToast(g);
                    }
                    if (GameUi.getInstance().eventActive) {
                        GameUi.getInstance().paintEvent(g);
                        break;
                    }
                } else {
                    // Without a pending redraw only the shop is drawn, over whatever the screen
                    // already holds.
                    if (needsRedraw) {
                        drawWorld(g);
                        needsRedraw = false;
                    }
                    GameUi.getInstance().paintShop(g);
                    break;
                }
                break;
            case 2:
                if (needsRedraw) {
                    drawWorld(g);
                    needsRedraw = false;
                }
                GameUi.getInstance().paint(g);
                break;
            case 3:
                BattleScene.getInstance().paint(g);
                break;
            case 7:
                if (needsRedraw) {
                    drawWorld(g);
                    needsRedraw = false;
                }
                ShopMenu.getInstance().paint(g);
                break;
            case 4:
                break;
            default:
                break;
        }
        if (GameUi.getInstance().textOpen) {
            GameUi.getInstance().paintDialog(g);
        }
        if (showMessage) {
            TextPanel.getInstance().render(g);
        }
    }

    /**
     * Images are loaded on first use and kept until clearWorldMap; the marker sits at this scene's
     * offsets from the map centre and is lifted by (frameCounter >> 4) << 1 pixels, 2 more for
     * every 16 counter steps.
     */
    private void drawWorldMap(Graphics g) {
        if (worldMapImage == null) {
            worldMapImage = ImageUtil.loadImage("/u/wm");
            worldMapMarker = ImageUtil.loadImage("/u/wma");
        }
        GraphicsUtil.fillArea(g, 0, 0, 0, 240, 320);
        GraphicsUtil.drawImage(g, worldMapImage, 0, 120, 160, 3);
        GraphicsUtil.drawImage(g, worldMapMarker, 0, 120 + GameData.worldMap[ScriptRunner.sceneIndex][5], 160 + GameData.worldMap[ScriptRunner.sceneIndex][6] - ((GameView.frameCounter >> 4) << 1), 33);
    }

    public final void clearWorldMap() {
        worldMapMarker = null;
        worldMapImage = null;
    }

    /**
     * Per-state logic for one tick; in state 0 each call performs one loading step and then
     * advances subState, so a level load takes eleven calls.
     */
    public final void update() {
        switch (state) {
            case 0:
                switch (subState) {
                    case 0:
                        // Step 0 tears down the previous level: weather, music, caches, objects
                        // and held keys are all cleared.
                        GameView.getInstance().throttleDisabled = true;
                        getInstance().setEffect((byte) -1);
                        Music.stop();
                        GameData.getInstance();
                        GameData.clearCaches();
                        GameData.getInstance().clearObjects();
                        GameView.keyState = 0;
                        break;
                    case 1:
                        GameView.getInstance().resetFrameTimer();
                        break;
                    case 2:
                        GameData.getInstance();
                        GameData.setLevel(GameData.getInstance().pendingLevel);
                        break;
                    case 3:
                        GameData.getInstance().loadLevel(GameData.getInstance().pendingLevel);
                        // Saved monsters and actors are applied right after the level loads and
                        // then set to null, so each is restored only once; an actor row holds id,
                        // x, y, sequence and a visibility flag where 1 means visible.
                        if (world.savedMonsters != null) {
                            for (byte i = 0; i < world.savedMonsters.length; ++i) {
                                ScriptRunner.getInstance();
                                ScriptRunner.moveActor(world.savedMonsters[i][0], world.savedMonsters[i][1], world.savedMonsters[i][2], world.savedMonsters[i][3], (byte) world.savedMonsters[i][4]);
                            }

                            world.savedMonsters = null;
                        }

                        if (world.savedActors != null) {
                            for (byte i = 0; i < world.savedActors.length; ++i) {
                                int actorIndex = ScriptRunner.getInstance().findActor(world.savedActors[i][0]);
                                world.objects[actorIndex].setPosition(world.savedActors[i][1], world.savedActors[i][2]);
                                world.objects[actorIndex].setSequence(world.savedActors[i][3]);
                                world.objects[actorIndex].setVisible(world.savedActors[i][4] == 1);
                            }

                            world.savedActors = null;
                        }
                        break;
                    case 4:
                        GameData.getInstance();
                        GameData.showMessage(GameData.getInstance().pendingLevel);
                        // Must come after loadLevel because it needs the new object count;
                        // sortEntities in step 7 depends on it.
                        this.drawOrder = new byte[world.objects.length];
                        break;
                    case 5:
                        // Places the active unit at the saved spot and centres the camera there,
                        // which step 7 uses when rebuilding the tile buffer.
                        PartyManager.units[PartyManager.activeUnit].setPosition(this.world.savedX, this.world.savedY);
                        PartyManager.units[PartyManager.activeUnit].setAnimation(this.world.savedSequence);
                        this.world.clearPending();
                        this.centerCamera(this.world.savedX, this.world.savedY);
                        break;
                    case 6:
                        // Each party member is made visible and has stats rebuilt before the
                        // script jumps to its entry point.
                        for (byte i = 0; i < PartyManager.partyMembers.length; ++i) {
                            PartyManager.units[PartyManager.partyMembers[i]].setVisible(true);
                            PartyManager.getInstance();
                            PartyManager.buildStats(PartyManager.partyMembers[i]);
                            PartyManager.getInstance();
                            PartyManager.changeHp(PartyManager.partyMembers[i], 0);
                            PartyManager.getInstance();
                            PartyManager.changeMp(PartyManager.partyMembers[i], 0);
                        }

                        ScriptRunner.getInstance().jumpToEntry();
                        // A pending resumeFlying takes off again; otherwise a flying party lands
                        // and a walking one gets its replay table built.
                        if (resumeFlying) {
                            PartyManager.getInstance();
                            PartyManager.takeOff();
                            resumeFlying = false;
                        } else if (PartyManager.flying) {
                            PartyManager.getInstance().land();
                        } else {
                            PartyManager.getInstance().buildReplayTable();
                        }
                        break;
                    case 7:
                        TileMap.getInstance().clearBuffer();
                        TileMap.getInstance().reloadBuffer(GameScene.cameraX, cameraY);
                        this.sortEntities();
                        break;
                    case 8:
                        // Loaded only on the first level load and reused afterwards.
                        if (this.menu == null) {
                            this.menu = Stage.loadStage("mon");
                            this.menu.setPosition(228, 317);
                        }
                        break;
                    case 9:
                        GameView.getInstance().resetFrameTimer();
                        break;
                    // Final step: shows the level name as a toast, switches to state 6, runs the
                    // script once, and returns before the increment so subState stays 0 for the
                    // next load.
                    case 10:
                        GameView.getInstance().throttleDisabled = false;
                        Music.play((byte) 1);
                        subState = 0;
                        TextPanel.getInstance().showToast((new StringBuffer().append(GameData.levelName).append("").toString()).toCharArray(), 40);
                        this.setState(6);
                        ScriptRunner.getInstance().run();
                        subState = 0;
                        return;
                }

                ++subState;
                break;
            case 1:
                // While an event is active only the event updates; objects, party and camera stay
                // as they are.
                if (GameUi.getInstance().eventActive) {
                    GameUi.getInstance().updateEvent();
                } else {
                    for (int i = 0; i < world.objects.length; ++i) {
                        world.objects[i].updateState();
                    }

                    PartyManager.getInstance().updateParty();
                    this.centerCamera(PartyManager.units[PartyManager.activeUnit].posX, PartyManager.units[PartyManager.activeUnit].posY);
                }
                break;
            case 2:
                GameUi.getInstance().updateInput();
                break;
            case 3:
                BattleScene.getInstance().update();
                break;
            case 4:
                break;
            case 6:
                ScriptRunner.getInstance().run();
                // A pending confirmation ends this tick early; an open message is passed to the
                // panel's onConfirm.
                if (GameUi.getInstance().confirmPending) {
                    return;
                }

                if (showMessage) {
                    TextPanel.getInstance().onConfirm();
                    return;
                }
                break;
            case 7:
                // In mode 0 input is only handled; in mode 2 a false result from handleInput
                // returns to state 1; mode 1 does nothing here.
                switch (ShopMenu.getInstance().entryMode) {
                    case 0:
                        ShopMenu.getInstance().handleInput();
                        break;
                    case 2:
                        if (!ShopMenu.getInstance().handleInput()) {
                            this.setState(1);
                        }
                    case 1:
                }
        }

    }

    /**
     * Keeps the point inside a margin of 60..180 pixels across and 60..260 down the view; e.g.
     * centerX 300 with cameraX 0 exceeds 180, so cameraX = 300 + 60 - 240 = 120, leaving the point
     * 180 from the left edge. The result is then clamped to the map, or to 0 when the map is
     * smaller than the view.
     */
    public final void centerCamera(int centerX, int centerY) {
        if (centerX - cameraX < 60) {
            cameraX = centerX - 60;
        } else if (centerX - cameraX > 180) {
            cameraX = centerX + 60 - 240;
        }

        if (centerY - cameraY < 60) {
            cameraY = centerY - 60;
        } else if (centerY - cameraY > 260) {
            cameraY = centerY + 60 - 320;
        }

        // Freezing skips only the clamp, so the camera can move past the map edges.
        if (freezeCamera) {
            return;
        }

        cameraX = cameraX < 0 ? 0 : cameraX;
        cameraX = cameraX > TileMap.getInstance().pixelWidth - 240 ? (TileMap.getInstance().pixelWidth - 240 > 0 ? TileMap.getInstance().pixelWidth - 240 : 0) : cameraX;
        cameraY = cameraY < 0 ? 0 : cameraY;
        cameraY = cameraY > TileMap.getInstance().pixelHeight - 320 ? (TileMap.getInstance().pixelHeight - 320 > 0 ? TileMap.getInstance().pixelHeight - 320 : 0) : cameraY;
    }

    /**
     * Setup runs before state is stored: 0 restarts loading at step 0 with a new tip, 1 loads the
     * script's level block, 2 reloads UI images if missing and resets the UI, 3 flags a UI redraw
     * and picks a tip, 6 loads tilesets if missing and clears held keys; other values only store
     * the state.
     */
    public final void setState(int newState) {
        switch (newState) {
            case 0:
                subState = 0;
                tipIndex = (byte) ImageUtil.randomRange(0, tips.length - 1);
                break;
            case 1:
                ScriptRunner.getInstance().loadLevelBlock();
                break;
            case 4:
            case 5:
            default:
                break;
            case 2:
                if (GameUi.iconImage == null) {
                    GameUi.getInstance();
                    GameUi.reloadImages();
                }
                GameUi.getInstance().reset();
                break;
            case 3:
                GameUi.getInstance().needsRedraw = true;
                tipIndex = (byte) ImageUtil.randomRange(0, tips.length - 1);
                break;
            case 6:
                if (TileMap.getInstance().tileset == null) {
                    TileMap.getInstance().loadTilesets();
                }
                GameView.keyState = 0;
        }

        state = (byte) newState;
    }

    /**
     * Only objects whose isOnScreen is true are listed, and drawOrder must already hold one slot
     * per object.
     */
    private void sortEntities() {
        drawCount = 0;
        byte i;
        for (i = 0; i < drawOrder.length; ++i) {
            if (GameData.getInstance().objects[i].isOnScreen()) {
                drawOrder[drawCount] = i;
                ++drawCount;
            }
        }

        // selection sort by foot position so lower sprites are drawn on top
        for (i = 0; i < drawCount - 1; ++i) {
            byte minIndex = i;

            for (byte j = (byte) (i + 1); j < drawCount; ++j) {
                if (world.objects[drawOrder[j]].posY + world.objects[drawOrder[j]].footBottom < world.objects[drawOrder[minIndex]].posY + world.objects[drawOrder[minIndex]].footBottom) {
                    minIndex = j;
                }
            }

            if (minIndex != i) {
                byte temp = drawOrder[i];
                drawOrder[i] = drawOrder[minIndex];
                drawOrder[minIndex] = temp;
            }
        }

    }

    /**
     * Resets the battle screen to a non-boss start before switching to state 3.
     */
    public final void startRandomBattle() {
        BattleScene.getInstance().bossBattle = false;
        BattleScene.getInstance().cursor = 0;
        BattleScene.getInstance().state = 0;
        BattleScene.getInstance().step = 0;
        setState(3);
    }

    /**
     * -1 removes the effect; 0 and 1 allocate 60 zeroed rows so every particle spawns on its first
     * draw, while 2 pre-spreads its particles so the screen fills at once. Other values turn the
     * overlay on, but drawEffect draws nothing for them.
     */
    public final void setEffect(byte newEffect) {
        if (newEffect == -1) {
            showWeather = false;
            particles = null;
        } else {
            showWeather = true;
            effectType = newEffect;
            switch (newEffect) {
                case 0:
                    particles = new short[60][4];
                    effectSpeed = 6;
                    break;
                case 1:
                    particles = new short[60][5];
                    break;
                default:
                    break;
                case 2:
                    particles = new short[60][5];
                    effectSpeed = 6;
                    for (byte i = 0; i < particles.length; i++) {
                        // Effect 2 columns: remaining life, size, x, y and a jitter counter.
                        particles[i][0] = (short) ImageUtil.randomRange(300, 500);
                        particles[i][1] = (short) ImageUtil.randomRange(1, 5);
                        // A random 0..560 is laid along the top edge and then down the right edge:
                        // e.g. 400 gives x 240 and y 160, while 100 gives x 100 and y 0; here both
                        // are then shifted by up to 30 pixels.
                        particles[i][2] = (short) ImageUtil.randomRange(0, 560);
                        particles[i][3] = particles[i][2] < 240 ? 0 : (short) (particles[i][2] - 240);
                        particles[i][2] = particles[i][2] > 240 ? 240 : particles[i][2];
                        particles[i][3] += ImageUtil.randomRange(-30, 30);
                        particles[i][2] += ImageUtil.randomRange(-30, 30);
                        particles[i][4] = particles[i][1];
                    }
                    break;
            }
        }
    }

    /**
     * Draws and advances each particle by one step; a row whose first column is 0 is respawned
     * instead of drawn that frame.
     */
    private void drawEffect(Graphics g) {
        switch (effectType) {
            case 0:
                g.setColor(16777215);
                for (byte i = 0; i < particles.length; i++) {
                    // Effect 0 columns: life, x, y and length; a new line starts on the top or
                    // right edge as in effect 2 and lives 13..17 steps.
                    if (particles[i][0] == 0) {
                        particles[i][0] = (short) ImageUtil.randomRange(13, 17);
                        particles[i][1] = (short) ImageUtil.randomRange(0, 560);
                        particles[i][2] = (short) (particles[i][1] - 240);
                        particles[i][2] = particles[i][2] < 0 ? 0 : particles[i][2];
                        particles[i][1] -= particles[i][2];
                        particles[i][3] = (short) ImageUtil.randomRange(4, 20);
                    } else if (particles[i][2] > 320 || particles[i][1] < 0) {
                        particles[i][0] = 0;
                    } else {
                        // The last four life steps (4..1) draw an ellipse of width (length >>
                        // life) * 2, growing as life counts down; e.g. length 16 gives widths 2,
                        // 4, 8, 16.
                        if (particles[i][0] < 5) {
                            g.drawArc(particles[i][1] - (particles[i][3] >> particles[i][0]), particles[i][2] - (particles[i][3] >> particles[i][0] >> 1), particles[i][3] >> particles[i][0] << 1, particles[i][3] >> particles[i][0], 0, 360);
                        } else {
                            // Earlier steps draw a slanted line, then move it left by length *
                            // effectSpeed / 8 and down by twice its length; e.g. length 8 with
                            // speed 6 moves 6 left and 16 down.
                            g.drawLine(particles[i][1], particles[i][2], particles[i][1] + (particles[i][3] * effectSpeed >> 4), particles[i][2] - particles[i][3]);
                            particles[i][1] -= particles[i][3] * effectSpeed >> 3;
                            particles[i][2] += particles[i][3] << 1;
                        }

                        particles[i][0] = (short) (particles[i][0] - 1);
                    }
                }
                break;
            case 1:
                for (byte i = 0; i < particles.length; i++) {
                    // Effect 1 columns: life 45, diameter 4..8, x, y starting above the top, and a
                    // counter that triggers a sideways jitter every fourth step.
                    if (particles[i][0] == 0) {
                        particles[i][0] = 45;
                        particles[i][1] = (short) ImageUtil.randomRange(4, 8);
                        particles[i][2] = (short) ImageUtil.randomRange(-30, 270);
                        particles[i][3] = (short) ImageUtil.randomRange(-80, 0);
                        particles[i][4] = particles[i][1];
                    } else {
                        // Falls by its own diameter each step, so larger particles fall faster.
                        particles[i][3] += particles[i][1];
                        if (particles[i][4] > 2) {
                            particles[i][2] += ImageUtil.randomRange(-(particles[i][1]) << 1, particles[i][1] << 1);
                            particles[i][4] = 0;
                        } else {
                            particles[i][4]++;
                        }

                        g.setColor(5592575);
                        g.fillArc(particles[i][2] - (particles[i][1] >> 1), particles[i][3] - (particles[i][1] >> 1), particles[i][1], particles[i][1], 0, 360);
                        g.setColor(16777215);
                        // Inner diameter is size - 2 - size / 8, e.g. 8 gives 5.
                        effectSpeed = (byte) (particles[i][1] - 2 - (particles[i][1] >> 3));
                        g.fillArc(particles[i][2] - (effectSpeed >> 1), particles[i][3] - (effectSpeed >> 1), effectSpeed, effectSpeed, 0, 360);
                        particles[i][0] = (short) (particles[i][0] - 1);
                        // Leaving the screen ends the particle early; otherwise its life runs out
                        // after 45 steps.
                        if (particles[i][3] > 320 || particles[i][2] < 0 || particles[i][2] > 240) {
                            particles[i][0] = 0;
                        }
                    }
                }
                break;
            case 2:
                for (byte i = 0; i < particles.length; i++) {
                    if (particles[i][0] == 0) {
                        particles[i][0] = (short) ImageUtil.randomRange(300, 500);
                        particles[i][1] = (short) ImageUtil.randomRange(1, 5);
                        particles[i][2] = (short) ImageUtil.randomRange(0, 560);
                        particles[i][3] = (short) (particles[i][2] < 240 ? 0 : particles[i][2] - 240);
                        particles[i][2] = particles[i][2] > 240 ? 240 : particles[i][2];
                        particles[i][4] = particles[i][1];
                    } else {
                        // The counter starts at the size and stops counting once above 2, so from
                        // then on x jitters every step by up to size * 6 / 8.
                        if (particles[i][4] > 2) {
                            particles[i][2] += ImageUtil.randomRange(-(particles[i][1] * 6 >> 3), particles[i][1] * 6 >> 3);
                        } else {
                            particles[i][4]++;
                        }

                        // Drifts left by size * 3 / 8 and down by size / 2 each step; with size 1
                        // both drifts are 0.
                        particles[i][2] -= particles[i][1] * 3 >> 3;
                        particles[i][3] += particles[i][1] >> 1;
                        particles[i][0] = (short) (particles[i][0] - 1);
                        switch (ImageUtil.randomRange(0, 2)) {
                            case 0:
                                g.setColor(12679365);
                                break;
                            case 1:
                                g.setColor(7035029);
                                break;
                            case 2:
                                g.setColor(9004471);
                        }

                        // Two overlapping rectangles form a small cross: e.g. size 4 gives a 2x4
                        // bar at x + 1 and a 4x2 bar at y + 1.
                        g.fillRect(particles[i][2] + (particles[i][1] >> 2), particles[i][3], particles[i][1] >> 1, particles[i][1]);
                        g.fillRect(particles[i][2], particles[i][3] + (particles[i][1] >> 2), particles[i][1], particles[i][1] >> 1);
                        if (particles[i][2] < -20 || particles[i][3] > 335) {
                            particles[i][0] = 0;
                        }
                    }
                }
        }

    }

    /**
     * Resource format: a short row count, then for each row a short length followed by that many
     * short glyph codes. Read errors are printed and execution carries on.
     */
    private void loadScrollText(byte textId, byte bgId) {
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/s/tt").append(textId).append(".hy").toString()));

        try {
            this.textGlyphs = new short[stream.readShort()][];

            for (short row = 0; row < textGlyphs.length; ++row) {
                this.textGlyphs[row] = new short[stream.readShort()];

                for (short col = 0; col < this.textGlyphs[row].length; ++col) {
                    this.textGlyphs[row][col] = stream.readShort();
                }
            }

            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        scrollPos = 0;
        // At scrollEnd the last row's offset is -182 - 22 * (rows - 1), past the -172 drawing
        // limit, so all text has left the band; e.g. 10 rows give 380.
        scrollEnd = (short) (160 + textGlyphs.length * 22);
        if (bgId >= 0) {
            textBackground = ImageUtil.loadImage(new StringBuffer().append("/u/tt").append(bgId).toString());
        }

    }

    /**
     * Turns on the text view, which paint prefers over the world but not over the world map.
     */
    public final void startScrollText(byte textId, byte bgId) {
        this.scrollingText = true;
        this.loadScrollText(textId, bgId);
    }

    private void drawScrollText(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (textBackground != null) {
            GraphicsUtil.drawImage(g, textBackground, 0, 120, 20, 17);
        }

        // Text is clipped to a 160-pixel band from y 125 to 285.
        g.setClip(0, 125, 240, 160);

        // Row y is 285 - scrollPos + row * 22; a row is drawn while that lies in 113..285 and in
        // the brighter colour only within 125..273, so rows dim at both edges of the band. Glyphs
        // are 12 pixels wide, centred on x 120.
        for (int row = 0; row < textGlyphs.length; ++row) {
            if (-scrollPos + row * 22 <= 0 && -scrollPos + row * 22 >= -172) {
                if (-scrollPos + row * 22 <= -12 && -scrollPos + row * 22 >= -160) {
                    g.setColor(16777215);
                } else {
                    g.setColor(10066329);
                }

                for (int col = 0; col < textGlyphs[row].length; ++col) {
                    GameUi.getInstance().drawGlyph(g, textGlyphs[row][col], 120 - textGlyphs[row].length * 6 + col * 12, 285 - scrollPos + row * 22);
                }
            }
        }

        // The full clip is restored before drawing the two fixed glyphs at the bottom left.
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        GameUi.getInstance().drawGlyph(g, 92, 0, 308);
        GameUi.getInstance().drawGlyph(g, 93, 12, 308);
    }

    /**
     * Text ends once scrollPos passes scrollEnd or key 128 is pressed; holding key 16 adds four
     * times the speed, so each call advances 5 instead of 1 at the default speed.
     */
    public final void updateScrollText() {
        if (scrollPos > scrollEnd) {
            endScrollText();
        } else {
            if (GameView.consumeKey(128)) {
                endScrollText();
            } else if (GameView.isKeyHeld(16)) {
                scrollPos += scrollSpeed << 2;
            }
            scrollPos += scrollSpeed;
        }
    }

    /**
     * Drops the text and background so paint returns to the normal view.
     */
    private void endScrollText() {
        scrollingText = false;
        textBackground = null;
        textGlyphs = null;
    }

    /**
     * Loading-screen tips, one picked at random by setState; each is a char array drawn one
     * character at a time.
     */
    public static final char[][] tips = new char[][]{"关闭音乐可以使游戏更加流畅".toCharArray(), "“气”积满后可施放气功绝技".toCharArray(), "战斗中也可购买药品（不消耗回合）".toCharArray(), "使用飞行器可避开地图中的敌人".toCharArray(), "双倍经验可加快升级速度".toCharArray(), "学会开锁技能后可开启所有宝箱".toCharArray(), "地图中有许多隐藏的惊喜".toCharArray(), "在推理的时候要多分析一下线索".toCharArray(), "潜入和谜题可以使用鹤来作弊".toCharArray()};
}
