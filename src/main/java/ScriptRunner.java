/*
 * Interprets a byte-coded event script: loadScriptBlock reads a block's string table and script
 * rows from resources, and each row starts with an opcode byte. run() executes instant ops through
 * step() while running is true. An op that needs several frames stores its counters in opState and
 * calls waitForInput; executeOp then gives it one tick per run() until it calls advance. Ops
 * between 51 and 52 are stepped at once, and any that wait are copied into savedOps; replaySaved
 * ticks them on each run() until every countdown reaches zero. Camera, actor, party and switch
 * state live in GameScene, GameData and PartyManager.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ScriptRunner {
    /**
     * Set when the world map picks a scene. Op 47 clears it and continues instead of ending the
     * action, and enterScene checks it for scene 13.
     */
    private boolean fromWorldMap;
    /**
     * Strings from the block's "d" resource, indexed by an unsigned operand byte in ops 2 and 53,
     * so op 2 reaches at most index 255.
     */
    private String[] stringTable;
    private static ScriptRunner instance;
    /**
     * True while a multi-frame op is in progress; executeOp returns at once when this is false.
     */
    private boolean waiting;
    /**
     * Set by op 52 and cleared by replaySaved once no saved op still has a countdown above zero.
     */
    private boolean parallelPending;
    private boolean running;
    /**
     * True only inside replaySaved. start, advance, stop and waitForInput return early then, so
     * replayed ops can neither move pc nor change the run flags.
     */
    private boolean replaying;
    /**
     * Operand of op 52. 0 halts the run loop until the parallel ops finish; 1 lets the following
     * rows keep running while they replay.
     */
    private byte mode;
    private GameData gameWorld;
    /**
     * Index of the current script row; loadScriptData sets it to -1 so that the first advance
     * lands on row 0.
     */
    private int pc;
    private byte[][] script;
    /**
     * One row of four bytes per message in an experience report: kind (0 exp, 1 level, 2 skill),
     * unit, value, and multiplier (used by kind 0 only).
     */
    private byte[][] rewardLog;
    private byte rewardCount;
    /**
     * Ten ints of scratch for the current waiting op, and the same size as each savedOps row. Slot
     * 0 is usually the remaining frame count, and replaySaved reads it to tell whether a saved op
     * is still live.
     */
    private int[] opState;
    /**
     * Up to 20 copies of opState for ops that began waiting inside a parallel block, with
     * savedOpKinds holding each one's opcode.
     */
    private int[][] savedOps;
    private byte[] savedOpKinds;
    /**
     * One past the highest savedOps slot whose countdown was nonzero when the block was collected;
     * replaySaved scans only this many.
     */
    private int savedCount;
    /**
     * Row of GameData.worldMap currently selected on the world map.
     */
    public static byte sceneIndex;
    /**
     * Block number last passed to loadScriptBlock; loadLevelBlock compares it with the current
     * level to avoid reloading.
     */
    private int block;

    private ScriptRunner() {
        opState = new int[10];
        waiting = false;
        parallelPending = false;
        running = true;
        replaying = false;
        mode = 0;
        rewardCount = 0;
        gameWorld = GameData.getInstance();
    }

    /**
     * Created on first call; every caller shares the one interpreter and its pc.
     */
    public static ScriptRunner getInstance() {
        if (instance == null) {
            instance = new ScriptRunner();
        }
        return instance;
    }

    /**
     * Drops the loaded block; loadScriptBlock must run again before any op is stepped.
     */
    public final void reset() {
        stringTable = null;
        script = null;
    }

    /**
     * Jumps to an absolute row and resumes the run loop in scene state 6, without executing
     * anything yet; op 56 uses it to go to the row chosen in GameUi.
     */
    public final void start(int newPc) {
        if (replaying) {
            return;
        }
        pc = newPc;
        GameScene.getInstance().setState(6);
        waiting = false;
        running = true;
    }

    /**
     * Ends the current op: it clears waiting and sets running so the next run() steps the
     * following row.
     */
    public final void advance() {
        if (replaying) {
            return;
        }
        GameScene.getInstance().setState(6);
        waiting = false;
        running = true;
        pc++;
    }

    public final void stop() {
        if (replaying) {
            return;
        }
        running = false;
        waiting = false;
    }

    /**
     * Pauses the run loop with the current op marked as waiting, so each later run() ticks it
     * through executeOp.
     */
    private void waitForInput() {
        if (replaying) {
            return;
        }
        waiting = true;
        running = false;
    }

    /**
     * pc moves past op 52 here. Mode 0 stops the run loop so only the saved ops tick; mode 1 keeps
     * stepping the rows after the block in the same run() while replaySaved ticks the saved ops.
     */
    private void endParallelBlock() {
        parallelPending = true;
        pc++;
        switch (mode) {
            case 0:
                running = false;
                return;
            case 1:
                running = true;
                break;
            default:
                return;
        }
    }

    /**
     * The loop drains instant ops until one waits or stops; then the saved parallel ops and the
     * current waiting op each get one tick. A resumed run loop only takes effect on the next call.
     */
    public final void run() {
        while (running) {
            step();
        }
        replaySaved();
        executeOp();
    }

    // Re-runs the ops that were collected by a parallel block (op 51) until all of them have finished.
    private void replaySaved() {
        if (parallelPending) {
            // Sets replaying so that advance calls made by finished replayed ops are ignored and
            // leave pc on the main-line row.
            replaying = true;
            int noneFired = 1;
            // The main line's waiting flag, the opcode of the current row and its opState are put
            // aside. The row's opcode is then overwritten so that executeOp dispatches on each
            // saved kind, and all three are restored afterwards.
            boolean savedWaiting = waiting;
            byte savedOp = script[pc][0];
            int[] savedState = opState;
            for (int slot = 0; slot < savedCount; slot++) {
                // A slot whose countdown has reached zero is finished and skipped. For example, a
                // saved op 39 with count 3 fires on three calls and is then left alone.
                if (savedOps[slot][0] > 0) {
                    script[pc][0] = savedOpKinds[slot];
                    // opState is pointed at the slot's own array, so each decrement executeOp
                    // makes is written back into savedOps and carries over to the next call.
                    opState = savedOps[slot];
                    waiting = true;
                    executeOp();
                    noneFired = 0;
                }
            }
            script[pc][0] = savedOp;
            opState = savedState;
            waiting = false;
            replaying = false;
            // No slot fired, so the block is over. The storage is dropped so the next op 51
            // allocates fresh slots, and mode 0 restarts the run loop.
            if (noneFired != 0) {
                savedOps = null;
                savedOpKinds = null;
                parallelPending = false;
                switch (mode) {
                    case 0:
                        running = true;
                        break;
                    default:
                        break;
                }
            }
            // In mode 1 the main line may itself be waiting on an op, so its flag is put back for
            // the executeOp call that follows in run().
            if (mode == 1) {
                waiting = savedWaiting;
            }
        }
    }

    private void executeOp() {
        if (!waiting) {
            return;
        }
        // During replay this reads the saved opcode that replaySaved wrote into the current row.
        switch (script[pc][0]) {
            case 1: // 0x01
            case 41: // 0x29
                // Camera glide: each tick moves 1/n of the remaining distance, with n being
                // opState[0]. From x 0 toward 100 over 4 ticks the steps are 25, 25, 25 and 25,
                // and the last tick divides by 1, so the camera lands exactly on the target.
                opState[3] = (opState[1] - GameScene.cameraX) / opState[0];
                opState[4] = (opState[2] - GameScene.cameraY) / opState[0];
                GameScene.cameraX += opState[3];
                GameScene.cameraY = GameScene.cameraY + opState[4];
                // Clamps to the range from 0 to the map width minus 240, or to 0 when the map is
                // narrower than that. The next line does the same vertically with 320.
                GameScene.cameraX = GameScene.cameraX < 0 ? 0 : GameScene.cameraX > TileMap.getInstance().pixelWidth - 240 ? TileMap.getInstance().pixelWidth - 240 > 0 ? TileMap.getInstance().pixelWidth - 240 : 0 : GameScene.cameraX;
                GameScene.cameraY = GameScene.cameraY < 0 ? 0 : GameScene.cameraY > TileMap.getInstance().pixelHeight - 320 ? TileMap.getInstance().pixelHeight - 320 > 0 ? TileMap.getInstance().pixelHeight - 320 : 0 : GameScene.cameraY;
                opState[0] = opState[0] - 1;
                if (opState[0] <= 0) {
                    advance();
                    return;
                }
                return;
            case 2: // 0x02
                // Sequence 8 is the face started by showMessage. When it ends it switches to
                // sequence 10 from frame 0, and it keeps animating until the message box closes.
                if (GameScene.getInstance().showFaceSprite && GameData.faceSprite.sequence == 8) {
                    if (GameData.faceSprite.isAtEnd()) {
                        GameData.faceSprite.sequence = 10;
                        GameData.faceSprite.frame = 0;
                    }
                    GameData.faceSprite.updateAnimation();
                }
                if (!GameScene.getInstance().showMessage) {
                    GameScene.getInstance().showFaceSprite = false;
                    advance();
                    return;
                }
                return;
            case 5: // 0x05
            case 46: // 0x2e
                // Op 5 (item notice) and op 46 (money notice) only wait for the message box to
                // close.
                if (!GameScene.getInstance().showMessage) {
                    advance();
                    return;
                }
                return;
            case 10: // 0x0a
                // Same 1/n interpolation as the camera glide, applied to the actor's position, so
                // the actor reaches the target on the last step.
                opState[6] = (-(gameWorld.objects[opState[1]].posX - opState[2])) / opState[0];
                opState[7] = (-(gameWorld.objects[opState[1]].posY - opState[3])) / opState[0];
                gameWorld.objects[opState[1]].translate(opState[6], opState[7]);
                if (opState[5] == 0) {
                    GameScene.getInstance().centerCamera(gameWorld.objects[opState[1]].posX, gameWorld.objects[opState[1]].posY);
                }
                opState[0] = opState[0] - 1;
                if (opState[0] <= 0) {
                    // Direction -1 means moveActorTo chose no walking animation, so there is
                    // nothing to switch back to group 4.
                    if (opState[4] != -1) {
                        gameWorld.objects[opState[1]].setActionGroup(4);
                    }
                    advance();
                    return;
                }
                return;
            case 13: // 0x0d
                if (GameData.faceSprite.isAtEnd()) {
                    GameScene.getInstance().showFaceSprite = false;
                    advance();
                    // Zeroing the countdown marks this face op as finished for replaySaved.
                    opState[0] = 0;
                }
                GameData.faceSprite.updateAnimation();
                return;
            case 19: // 0x13
                if (!GameScene.getInstance().showMessage) {
                    // Each time the message box closes, the next rewardLog entry is shown, with
                    // opState[0] as the read index. Kind 0 shows amount times multiplier, using
                    // the other prefix when the amount is negative: amount -5 with multiplier 3
                    // shows 15.
                    if (opState[0] < rewardCount) {
                        switch (rewardLog[opState[0]][0]) {
                            case 0:
                                TextPanel.getInstance().showDualText(GameData.heroNames[rewardLog[opState[0]][1]].toCharArray(), rewardLog[opState[0]][2] < 0 ? new StringBuffer().append("\u5931\u53bb\u7ecf\u9a8c:").append(-rewardLog[opState[0]][2] * rewardLog[opState[0]][3]).toString().toCharArray() : new StringBuffer().append("\u83b7\u5f97\u7ecf\u9a8c:").append(rewardLog[opState[0]][2] * rewardLog[opState[0]][3]).toString().toCharArray());
                                break;
                            case 1:
                                TextPanel.getInstance().showDualText(GameData.heroNames[rewardLog[opState[0]][1]].toCharArray(), new StringBuffer().append("\u5347\u7ea7\u5230:").append(rewardLog[opState[0]][2]).append("\u7ea7\uff01").toString().toCharArray());
                                break;
                            case 2:
                                TextPanel.getInstance().showIcons(new StringBuffer().append(GameData.heroNames[rewardLog[opState[0]][1]]).append(" \u4e60\u5f97\u65b0\u6280\u80fd\uff1a").toString().toCharArray(), GameData.skillNames[GameData.classSkills[PartyManager.unitStats[rewardLog[opState[0]][1]][0]][rewardLog[opState[0]][2]]]);
                                break;
                        }
                        opState[0] = opState[0] + 1;
                        return;
                    }
                    // Every entry has been shown, so the log is released before the script moves
                    // on.
                    for (byte idx = 0; idx < rewardLog.length; idx++) {
                        rewardLog[idx] = null;
                    }
                    rewardLog = null;
                    advance();
                    return;
                }
                return;
            case 30: // 0x1e
                // Waits for the transition started by enterScene to end, then hands control to
                // scene state 0 and parks the script at row 0.
                if (!GameView.getInstance().effectActive) {
                    GameScene.getInstance().setState(0);
                    pc = 0;
                    stop();
                    return;
                }
                return;
            case 31: // 0x1f
                // Pan by a fixed offset per tick for opState[0] ticks: 3 and -2 over 10 ticks
                // moves 30 right and 20 up, clamped to the map.
                GameScene.cameraX += opState[1];
                GameScene.cameraY = GameScene.cameraY + opState[2];
                GameScene.cameraX = GameScene.cameraX < 0 ? 0 : GameScene.cameraX;
                GameScene.cameraX = GameScene.cameraX > TileMap.getInstance().pixelWidth - 240 ? TileMap.getInstance().pixelWidth - 240 > 0 ? TileMap.getInstance().pixelWidth - 240 : 0 : GameScene.cameraX;
                GameScene.cameraY = GameScene.cameraY < 0 ? 0 : GameScene.cameraY;
                GameScene.cameraY = GameScene.cameraY > TileMap.getInstance().pixelHeight - 320 ? TileMap.getInstance().pixelHeight - 320 > 0 ? TileMap.getInstance().pixelHeight - 320 : 0 : GameScene.cameraY;
                opState[0] = opState[0] - 1;
                if (opState[0] <= 0) {
                    advance();
                    return;
                }
                return;
            case 32: // 0x20
                // Moves by a fixed offset per step, so the end point is the start plus steps times
                // the offset, not a stored target.
                gameWorld.objects[opState[1]].translate(opState[2], opState[3]);
                if (opState[5] == 0) {
                    GameScene.getInstance().centerCamera(gameWorld.objects[opState[1]].posX, gameWorld.objects[opState[1]].posY);
                }
                opState[0] = opState[0] - 1;
                if (opState[0] <= 0) {
                    if (opState[4] != -1) {
                        gameWorld.objects[opState[1]].setActionGroup(4);
                    }
                    advance();
                    return;
                }
                return;
            case 33: // 0x21
                // Waits for the current effect to end, then marks it active again before
                // continuing.
                if (!GameView.getInstance().effectActive) {
                    GameView.getInstance().effectActive = true;
                    advance();
                    return;
                }
                return;
            case 39: // 0x27
                // Plain delay: op 39 with count 3 continues after three ticks.
                opState[0] = opState[0] - 1;
                if (opState[0] <= 0) {
                    advance();
                    return;
                }
                return;
            case 43: // 0x2b
                if (!GameScene.getInstance().shopOpen) {
                    advance();
                    return;
                } else {
                    // The shop menu is driven from here until GameScene reports it closed.
                    GameUi.getInstance().updateShopMenu();
                    return;
                }
            case 48: // 0x30
                // Once the world map has closed without starting a scene, the script waits for any
                // effect to end and then leaves for scene state 0.
                if (!GameScene.getInstance().showWorldMap) {
                    if (!GameView.getInstance().effectActive) {
                        GameScene.getInstance().setState(0);
                        pc = 0;
                        stop();
                        return;
                    }
                    return;
                }
                handleMap();
                return;
            case 53: // 0x35
                GameUi.getInstance().updateText();
                return;
            case 60: // 0x3c
                // Shake: the previous tick's random offset is removed before a new one is applied,
                // so the camera never drifts. The check comes before the decrement, so a count of
                // 3 shakes for three ticks; on the fourth tick the new offset is applied and
                // removed at once, leaving the original position.
                GameScene.cameraX = GameScene.cameraX - opState[1];
                GameScene.cameraY -= opState[2];
                opState[1] = ImageUtil.randomRange(-2, 2);
                opState[2] = ImageUtil.randomRange(-2, 2);
                GameScene.cameraX += opState[1];
                GameScene.cameraY = GameScene.cameraY + opState[2];
                if (opState[0] <= 0) {
                    GameScene.cameraX -= opState[1];
                    GameScene.cameraY -= opState[2];
                    GameScene.getInstance().freezeCamera = false;
                    advance();
                    return;
                }
                opState[0] = opState[0] - 1;
                return;
            case 62: // 0x3e
                if (GameScene.getInstance().scrollingText) {
                    GameScene.getInstance().updateScrollText();
                    return;
                } else {
                    advance();
                    // The scroll has finished, so the following instant rows run in this same call
                    // rather than waiting for the next run().
                    run();
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Block 3 reads /s/d3.hy for strings and /s/e3.hy for script rows; loading the rows also
     * resets pc to -1.
     */
    public final void loadScriptBlock(int block) {
        this.block = block;
        loadStringTable(new StringBuffer().append("d").append(block).toString());
        loadScriptData(new StringBuffer().append("e").append(block).toString());
    }

    // Walking runs under the level's own block again once another object's block has run.
    public final void loadLevelBlock() {
        if (block != GameData.currentLevel) {
            loadScriptBlock(GameData.currentLevel);
        }
    }

    private void loadStringTable(String name) {
        try {
            // Format: an int count followed by that many modified-UTF strings, as read by
            // DataInputStream.readUTF.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/s/").append(name).append(".hy").toString()));
            int count = stream.readInt();
            stringTable = new String[count];
            for (int i = 0; i < count; i++) {
                stringTable[i] = stream.readUTF();
            }
            stream.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    private void loadScriptData(String name) {
        pc = -1;
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/s/").append(name).append(".hy").toString()));
            // Format: an int row count, then each row as an unsigned length byte followed by its
            // bytes, so a row holds at most 255 bytes.
            script = new byte[stream.readInt()][];
            for (int i = 0; i < script.length; i++) {
                int length = stream.readUnsignedByte();
                script[i] = new byte[length];
                for (int col = 0; col < length; col++) {
                    script[i][col] = stream.readByte();
                }
            }
            stream.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    /**
     * Label rows are laid out as 35, id, term count, then switch index and value pairs. For
     * example, 35 4 2 10 1 11 0 matches id 4 when switch 10 is 1 and switch 11 is 0. The first
     * matching row wins, the party lands if it is flying, and execution continues on the row after
     * the label; if nothing matches, nothing changes.
     */
    public final void jumpToLabel35(byte id) {
        for (int row = 0; row < script.length; row++) {
            if (script[row][0] == 35 && script[row][1] == id) {
                int match = 1;
                int term = 0;
                while (term < script[row][2]) {
                    if (GameData.switches[script[row][(term << 1) + 3]] != script[row][(term << 1) + 4]) {
                        match = 0;
                        break;
                    }
                    term++;
                }
                if (match != 0) {
                    if (PartyManager.flying) {
                        PartyManager.getInstance().land();
                    }
                    pc = row;
                    advance();
                    return;
                }
            }
        }
    }

    /**
     * Same matching as jumpToLabel35 but for op 37 rows and without landing; when no row matches,
     * the action is finished instead.
     */
    public final void jumpToLabel37(byte id) {
        for (int row = 0; row < script.length; row++) {
            if (script[row][0] == 37 && script[row][1] == id) {
                int match = 1;
                int term = 0;
                while (term < script[row][2]) {
                    if (GameData.switches[script[row][(term << 1) + 3]] != script[row][(term << 1) + 4]) {
                        match = 0;
                        break;
                    }
                    term++;
                }
                if (match != 0) {
                    pc = row;
                    advance();
                    return;
                }
            }
        }
        finishAction();
    }

    /**
     * pc is set one before the op 30 row so that advance lands on the exit row itself and the next
     * step executes it, unlike the label jumps, which skip their label row.
     */
    public final void takeExit(byte id) {
        for (int row = 0; row < script.length; row++) {
            if (script[row][0] == 30 && script[row][1] == id) {
                pc = row - 1;
                advance();
                return;
            }
        }
    }

    /**
     * Runs the op at pc once. Ops that end in break fall through to the shared advance at the
     * bottom; ops that return have already advanced, waited or stopped themselves. Two operand
     * bytes combined by ImageUtil.combineBytes give a 16-bit coordinate.
     */
    private void step() {
        switch (script[pc][0]) {
            case 1: // 0x01
                setCamera(ImageUtil.combineBytes(script[pc][1], script[pc][2]), ImageUtil.combineBytes(script[pc][3], script[pc][4]), script[pc][5]);
                return;
            case 2: // 0x02
                showMessage(script[pc][1], stringTable[script[pc][2] & 0xff]);
                return;
            case 4: // 0x04
                finishAction();
                return;
            case 5: // 0x05
                giveItem(script[pc][1], script[pc][2], script[pc][3]);
                return;
            case 9: // 0x09
                attachActor(script[pc][1], script[pc][2], script[pc][3]);
                return;
            case 10: // 0x0a
                moveActorTo(script[pc][1], ImageUtil.combineBytes(script[pc][2], script[pc][3]), ImageUtil.combineBytes(script[pc][4], script[pc][5]), script[pc][6], script[pc][7], script[pc][8]);
                return;
            case 11: // 0x0b
                jumpRelative(script[pc][1]);
                return;
            case 13: // 0x0d
                showFaceAndWait(script[pc][1], script[pc][2]);
                return;
            case 15: // 0x0f
                hideActor(script[pc][1]);
                return;
            case 17: // 0x11
                addToParty(script[pc][1]);
                return;
            case 18: // 0x12
                removeFromParty(script[pc][1], script[pc][2]);
                return;
            case 19: // 0x13
                // The unit is stored as a negative byte: -1 gives unit 0 and -3 gives unit 2.
                giveExp((byte) ((-script[pc][1]) - 1), script[pc][2], script[pc][3]);
                return;
            case 30: // 0x1e
                // Row layout: 30, id, scene, n, n switch and value pairs, then x as two bytes, y
                // as two bytes and a direction. With n 2 the pairs use bytes 4 to 7, x is bytes 8
                // and 9, y is bytes 10 and 11, and the direction is byte 12.
                byte[][] choices = new byte[script[pc][3]][2];
                for (int idx = 0; idx < script[pc][3]; idx++) {
                    choices[idx][0] = script[pc][4 + (idx << 1)];
                    choices[idx][1] = script[pc][5 + (idx << 1)];
                }
                enterScene(script[pc][2], choices, ImageUtil.combineBytes(script[pc][(script[pc][3] << 1) + 4], script[pc][(script[pc][3] << 1) + 5]), ImageUtil.combineBytes(script[pc][(script[pc][3] << 1) + 6], script[pc][(script[pc][3] << 1) + 7]), script[pc][(script[pc][3] << 1) + 8]);
                return;
            case 31: // 0x1f
                panCamera(script[pc][1], script[pc][2], script[pc][3]);
                return;
            case 32: // 0x20
                moveActorBy(script[pc][1], script[pc][2], script[pc][3], script[pc][4], script[pc][5], script[pc][6]);
                return;
            case 33: // 0x21
                startTransition(script[pc][1]);
                return;
            case 36: // 0x24
                setVar(script[pc][1], script[pc][2]);
                return;
            case 39: // 0x27
                setWaitCounter(script[pc][1]);
                return;
            case 40: // 0x28
                byte[] members = new byte[script[pc][1]];
                for (byte idx = 0; idx < members.length; idx++) {
                    members[idx] = script[pc][2 + idx];
                }
                PartyManager.getInstance().setPartyMembers(members);
                break;
            case 41: // 0x29
                int index = findActor(script[pc][1]);
                setCamera(gameWorld.objects[index].posX - 120, gameWorld.objects[index].posY - 160, script[pc][2]);
                return;
            case 42: // 0x2a
                moveActor(script[pc][1], ImageUtil.combineBytes(script[pc][2], script[pc][3]), ImageUtil.combineBytes(script[pc][4], script[pc][5]), script[pc][6], script[pc][7]);
                break;
            case 43: // 0x2b
                openShop(script[pc][1]);
                return;
            case 44: // 0x2c
                byte[] bossIds = new byte[script[pc][1]];
                for (byte idx = 0; idx < bossIds.length; idx++) {
                    bossIds[idx] = script[pc][2 + idx];
                }
                startBattle(bossIds);
                return;
            case 45: // 0x2d
                incVar(script[pc][1]);
                return;
            case 46: // 0x2e
                giveMoney(script[pc][1]);
                return;
            case 47: // 0x2f
                // Arriving from the world map, this end marker is passed over once instead of
                // finishing the action.
                if (fromWorldMap) {
                    fromWorldMap = false;
                    break;
                }
                finishAction();
                return;
            case 48: // 0x30
                GameScene.getInstance().showWorldMap = true;
                // Selection starts on the world-map row whose level is the current one, or on row
                // 0 if none matches.
                sceneIndex = 0;
                if (GameData.worldMap == null) {
                    GameData.getInstance().loadWorldMap();
                }
                for (byte idx = 0; idx < GameData.worldMap.length; idx++) {
                    if (GameData.currentLevel == GameData.worldMap[idx][0]) {
                        sceneIndex = idx;
                        break;
                    }
                }
                waitForInput();
                return;
            case 49: // 0x31
                for (byte idx = 0; idx < PartyManager.partyMembers.length; idx++) {
                    PartyManager.units[PartyManager.partyMembers[idx]].setPosition(ImageUtil.combineBytes(script[pc][1], script[pc][2]), ImageUtil.combineBytes(script[pc][3], script[pc][4]));
                    PartyManager.units[PartyManager.partyMembers[idx]].setSequence(script[pc][5]);
                }
                break;
            case 50: // 0x32
                GameView.getInstance().nextScene = GameMenu.getInstance();
                stop();
                return;
            case 51: // 0x33
                // Runs every op up to the closing op 52 and keeps the state of those that need to keep running.
                if (savedOps == null) {
                    // Twenty slots of ten ints each, the same size as opState so that a slot can
                    // stand in for it in replaySaved.
                    savedOps = new int[20][10];
                    savedOpKinds = new byte[20];
                }
                int end = pc + 1;
                while (script[end][0] != 52) {
                    pc = end;
                    step();
                    // A waiting op needs more ticks, so its opState is copied into the first slot
                    // whose countdown is 0. When all 20 slots are taken, the op is not kept.
                    if (waiting) {
                        for (byte slot = 0; slot < savedOps.length; slot++) {
                            if (savedOps[slot][0] == 0) {
                                savedOpKinds[slot] = script[pc][0];
                                for (byte col = 0; col < 10; col++) {
                                    savedOps[slot][col] = opState[col];
                                }
                                break;
                            }
                        }
                    }
                    end++;
                }
                // savedCount is the highest used slot plus one: with slots 0 and 2 in use it is 3.
                for (byte slot = (byte) (savedOps.length - 1); slot >= 0; slot--) {
                    if (savedOps[slot][0] != 0) {
                        savedCount = slot + 1;
                        break;
                    }
                }
                // Leaves pc one before op 52, so the shared advance lands on it and the next step
                // reads the mode.
                pc = end - 1;
                break;
            case 52: // 0x34
                mode = script[pc][1];
                endParallelBlock();
                return;
            case 53: // 0x35
                String[] lines = new String[script[pc][1]];
                for (short idx = 0; idx < lines.length; idx++) {
                    // Consecutive strings from an unsigned start index: count 3 from 200 opens
                    // strings 200, 201 and 202.
                    lines[idx] = stringTable[(script[pc][2] & 0xff) + idx];
                }
                GameUi.getInstance().openText(lines, pc);
                waitForInput();
                return;
            case 54: // 0x36
                GameUi.getInstance().close();
                break;
            case 55: // 0x37
                // Choice branch marker: when reached in sequence it is only stepped over.
                advance();
                return;
            case 56: // 0x38
                start(GameUi.getInstance().choicePc);
                return;
            case 57: // 0x39
                GameData.itemCounts[script[pc][1]] = script[pc][2];
                break;
            case 58: // 0x3a
                GameScene.getInstance().setEffect(script[pc][1]);
                break;
            case 60: // 0x3c
                opState[0] = script[pc][1];
                opState[1] = 0;
                opState[2] = 0;
                GameScene.getInstance().freezeCamera = true;
                waitForInput();
                return;
            case 62: // 0x3e
                GameScene.getInstance().startScrollText(script[pc][1], script[pc][2]);
                waitForInput();
                return;
            case 63: // 0x3f
                // Operand -1 re-enables and shows every pushable object; any other value disables
                // and hides them all.
                if (script[pc][1] == -1) {
                    for (short idx = 0; idx < gameWorld.objects.length; idx++) {
                        if (gameWorld.objects[idx].pushable) {
                            ((PatrolSprite) gameWorld.objects[idx]).disabled = false;
                            gameWorld.objects[idx].hidden = false;
                        }
                    }
                } else {
                    for (short idx = 0; idx < gameWorld.objects.length; idx++) {
                        if (gameWorld.objects[idx].pushable) {
                            ((PatrolSprite) gameWorld.objects[idx]).disabled = true;
                            gameWorld.objects[idx].hidden = true;
                        }
                    }
                }
                advance();
                return;
            case 64: // 0x40
                GameData.backgroundId = script[pc][1];
                break;
            case 65: // 0x41
                // Conditional block: 65, id, term count, then switch and value pairs. When any
                // pair fails, pc jumps to the next op 66 (else) or op 67 (end) with the same id,
                // and advance then moves to the row after it.
                int match = 1;
                for (int term = 0; term < script[pc][2]; term++) {
                    if (GameData.switches[script[pc][3 + (term << 1)]] != script[pc][4 + (term << 1)]) {
                        match = 0;
                        break;
                    }
                }
                if (match == 0) {
                    for (int target = pc; target < script.length; target++) {
                        if ((script[target][0] == 66 || script[target][0] == 67) && script[target][1] == script[pc][1]) {
                            pc = target;
                            break;
                        }
                    }
                }
                advance();
                return;
            case 66: // 0x42
                // Reached at the end of a true branch: skips the else part up to the op 67 with
                // the same id.
                for (int target = pc; target < script.length; target++) {
                    if (script[target][0] == 67 && script[target][1] == script[pc][1]) {
                        pc = target;
                        break;
                    }
                }
                advance();
                return;
            case 67: // 0x43
                advance();
                return;
            case 68: // 0x44
                // A negative operand merges the temporary bag back; otherwise the operand selects
                // a bag.
                if (script[pc][1] < 0) {
                    PartyManager.getInstance().mergeTempBag();
                } else {
                    PartyManager.getInstance().setBag(script[pc][1]);
                }
                advance();
                return;
            case 69: // 0x45
                showActorFace(script[pc][1], script[pc][2]);
                return;
            case 70: // 0x46
                advance();
                return;
            case 71: // 0x47
                // Goto an op 70 with the same id: mode 0 searches forward from the next row, 1
                // backward from the previous row, and 2 from the top. Execution resumes after the
                // label, or on the next row when no label is found.
                switch (script[pc][2]) {
                    case 0:
                        for (int idx = pc + 1; idx < script.length; idx++) {
                            if (script[idx][0] == 70 && script[idx][1] == script[pc][1]) {
                                pc = idx;
                                break;
                            }
                        }
                        break;
                    case 1:
                        if (pc > 0) {
                            for (int idx = pc - 1; idx >= 0; idx--) {
                                if (script[idx][0] == 70 && script[idx][1] == script[pc][1]) {
                                    pc = idx;
                                    break;
                                }
                            }
                        }
                        break;
                    case 2:
                        for (int idx = 0; idx < script.length; idx++) {
                            if (script[idx][0] == 70 && script[idx][1] == script[pc][1]) {
                                pc = idx;
                                break;
                            }
                        }
                        break;
                }
                advance();
                return;
            case 72: // 0x48
                // One flag per entry, indexed by world-map row in handleMap to decide whether a
                // scene can be entered.
                GameData.flags = new boolean[script[pc][1]];
                for (byte idx = 0; idx < script[pc][1]; idx++) {
                    GameData.flags[idx] = script[pc][2 + idx] == 1;
                }
                break;
            case 73: // 0x49
                Music.stop();
                Music.play(script[pc][1]);
                break;
            case 100: // 0x64
                advance();
                return;
            case 101: // 0x65
                break;
            default:
                return;
        }
        advance();
    }

    /**
     * Returns the first op 55 row with this id at or after start, or -1 when there is none.
     */
    public final int findChoiceBranch(int start, int id) {
        for (int row = start; row < script.length; row++) {
            if (script[row][0] == 55 && script[row][1] == id) {
                return row;
            }
        }
        return -1;
    }

    /**
     * Hands the listed boss ids to the battle scene, resets its state and step, and stops the
     * script in scene state 3.
     */
    private void startBattle(byte[] bytes) {
        BattleScene.getInstance().bossIds = bytes;
        BattleScene.getInstance().bossBattle = true;
        BattleScene.getInstance().state = 0;
        BattleScene.getInstance().step = 0;
        GameScene.getInstance().setState(3);
        stop();
    }

    private void openShop(int value) {
        GameUi.getInstance().openShop(value);
        waitForInput();
    }

    private void giveItem(int category, int item, int count) {
        // The result of addItem chooses between the received notice and the bag-full notice; op 5
        // in executeOp then waits until either one is closed.
        if (PartyManager.getInstance().addItem(category, item, count)) {
            TextPanel.getInstance().showIcons(new StringBuffer().append("\u83b7\u5f97\u00d7").append(count).toString().toCharArray(), TableLoader.itemNames[category][item]);
        } else {
            TextPanel.getInstance().showDualText("\u80cc\u5305\u5df2\u6ee1\uff01".toCharArray(), "\u83b7\u53d6\u7269\u54c1\u5931\u8d25\uff01".toCharArray());
        }
        waitForInput();
    }

    private void giveMoney(int amount) {
        PartyManager.getInstance();
        // The operand is counted in hundreds: 5 gives 500, so a byte allows -12800 to 12700.
        PartyManager.addGold(amount * 100);
        TextPanel.getInstance().showDualText("\u83b7\u5f97\u91d1\u94b1:".toCharArray(), new StringBuffer().append("").append(amount * 100).toString().toCharArray());
        waitForInput();
    }

    /**
     * Uses the first pinned object whose group equals id; when the last object is reached without
     * a match, nothing changes. The object is reloaded with a four-byte record carrying behavior
     * and id, and its position is changed only when x or y is nonzero.
     */
    public static void moveActor(int id, int x, int y, int sequence, byte behavior) {
        Sprite actor = null;
        for (byte idx = 0; idx < GameData.getInstance().objects.length; idx++) {
            if (GameData.getInstance().objects[idx].pinned && GameData.getInstance().objects[idx].group == id) {
                actor = GameData.getInstance().objects[idx];
                break;
            }
            if (idx == GameData.getInstance().objects.length - 1) {
                return;
            }
        }
        actor.setSequence(sequence);
        actor.loadData(new byte[]{0, 0, behavior, (byte) id});
        if (x != 0 || y != 0) {
            actor.setPosition(x, y);
        }
    }

    private void setWaitCounter(byte count) {
        opState[0] = count;
        waitForInput();
    }

    /**
     * Speakers above 0 are prefixed with nameStrings[speaker - 1], and -1 to -3 with
     * heroNames[-speaker - 1]. Style is 1 for -6, 2 for -5, the speaker itself for -4 to -1 and
     * 24, and 0 otherwise. Only style 0 also shows a face: speaker 3 gets the prefix
     * nameStrings[2] and face sequence 8, while speaker -2 gets heroNames[1] and no face.
     */
    private void showMessage(byte speaker, String text) {
        byte style = 0;
        switch (speaker) {
            case -6:
                style = 1;
                break;
            case -5:
                style = 2;
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 24:
                style = speaker;
                break;
            case 1:
                style = 0;
                break;
            default:
                break;
        }
        if (speaker > 0) {
            TextPanel.getInstance().showText(style, new StringBuffer().append(GameData.nameStrings[speaker - 1]).append(":").append(text).toString().toCharArray());
        } else if (speaker < 0 && speaker > -4) {
            TextPanel.getInstance().showText(style, new StringBuffer().append(GameData.heroNames[-speaker - 1]).append(":").append(text).toString().toCharArray());
        } else {
            TextPanel.getInstance().showText(style, text.toCharArray());
        }
        if (style != 0) {
            waitForInput();
            return;
        }
        showFaceAndWait(speaker, (byte) 8);
    }

    /**
     * Rebuilds the replay table, switches to scene state 1 and stops the run loop.
     */
    private void finishAction() {
        PartyManager.getInstance().buildReplayTable();
        GameScene.getInstance().setState(1);
        stop();
    }

    private void showFaceAndWait(byte actor, byte sequence) {
        GameData.loadFaceSprite();
        // The countdown is twice the sequence's frame count, matching ticksPerFrame 2, so it stays
        // above zero while the face plays; op 13 zeroes it at the end, which also ends the op in a
        // parallel block.
        opState[0] = GameData.faceSprite.sequences[sequence].length << 1;
        opState[1] = findActor(actor);
        GameData.faceSprite.ticksPerFrame = 2;
        GameData.faceSprite.setSequence(sequence);
        // The face sprite is placed 10 left of and 27 above the actor found by findActor.
        GameData.faceSprite.setPosition(gameWorld.objects[opState[1]].posX - 10, gameWorld.objects[opState[1]].posY - 27);
        GameScene.getInstance().showFaceSprite = true;
        waitForInput();
    }

    private void showActorFace(byte actor, byte sequence) {
        GameData.loadFaceSprite();
        opState[1] = findActor(actor);
        GameData.faceSprite.ticksPerFrame = 2;
        // Starts the face on the actor object itself and continues at once, without waiting.
        GameData.getInstance().objects[opState[1]].showFace(sequence, 0);
        advance();
    }

    /**
     * Turns the actor and sets its sequence to the same direction value, shows it, and centers the
     * camera on it when follow is 0.
     */
    private void attachActor(byte actor, byte direction, byte follow) {
        opState[0] = findActor(actor);
        gameWorld.objects[opState[0]].setDirection(direction);
        gameWorld.objects[opState[0]].setSequence(direction);
        if (follow == 0) {
            GameScene.getInstance().centerCamera(gameWorld.objects[opState[0]].posX, gameWorld.objects[opState[0]].posY);
        }
        gameWorld.objects[opState[0]].setVisible(true);
        advance();
    }

    private void hideActor(byte actor) {
        opState[0] = findActor(actor);
        gameWorld.objects[opState[0]].hidden = true;
        advance();
    }

    /**
     * With 0 steps the actor is placed at once. Otherwise opState holds steps, actor index, target
     * x and y, direction and follow in slots 0 to 5 for op 10 in executeOp, and direction -1
     * leaves the animation unchanged.
     */
    private void moveActorTo(byte actor, int x, int y, byte direction, byte steps, byte follow) {
        int index = opState[1] = findActor(actor);
        gameWorld.objects[opState[1]].setVisible(true);
        if (steps == 0) {
            gameWorld.objects[index].setPosition(x, y);
            if (direction != -1) {
                gameWorld.objects[index].selectAnimation(4, direction);
            }
            gameWorld.objects[index].frame = 0;
            if (follow == 0) {
                GameScene.getInstance().centerCamera(x, y);
            }
            advance();
            return;
        }
        opState[2] = x;
        opState[3] = y;
        opState[4] = direction;
        opState[0] = steps;
        opState[5] = follow;
        if (direction != -1) {
            gameWorld.objects[opState[1]].selectAnimation(5, direction);
        }
        gameWorld.objects[index].frame = 0;
        waitForInput();
    }

    /**
     * Offset 0 goes to the next row; from row 10 an offset of 3 continues at row 14.
     */
    private void jumpRelative(byte offset) {
        pc += offset;
        advance();
    }

    /**
     * snap 0 centers the point at once, with x - 120 and y - 160 putting it in the middle of the
     * 240 by 320 view. Any other value is the number of ticks for op 1 or op 41 to glide there.
     */
    private void setCamera(int x, int y, byte snap) {
        if (snap == 0) {
            GameScene.cameraX = x - 120;
            GameScene.cameraY = y - 160;
            GameScene.cameraX = GameScene.cameraX < 0 ? 0 : GameScene.cameraX > TileMap.getInstance().pixelWidth - 240 && TileMap.getInstance().pixelWidth - 240 >= 0 ? TileMap.getInstance().pixelWidth - 240 : GameScene.cameraX;
            GameScene.cameraY = GameScene.cameraY < 0 ? 0 : GameScene.cameraY > TileMap.getInstance().pixelHeight - 320 && TileMap.getInstance().pixelHeight - 320 >= 0 ? TileMap.getInstance().pixelHeight - 320 : GameScene.cameraY;
            advance();
            return;
        }
        opState[1] = x - 120;
        opState[2] = y - 160;
        opState[0] = snap;
        waitForInput();
    }

    private void giveExp(byte unit, byte amount, byte multiplier) {
        // A fresh log is started for each call, and its first entry records the raw amount and
        // multiplier.
        rewardLog = new byte[10][4];
        rewardCount = 0;
        // Experience never goes below 0: 5 exp plus an amount of -4 times 3 ends at 0.
        PartyManager.unitExp[unit] += amount * multiplier;
        if (PartyManager.unitExp[unit] < 0) {
            PartyManager.unitExp[unit] = 0;
        }
        rewardLog[rewardCount][0] = 0;
        rewardLog[rewardCount][1] = unit;
        rewardLog[rewardCount][2] = amount;
        rewardLog[rewardCount][3] = multiplier;
        rewardCount++;
        int leveled = 0;
        // Each pass spends the experience needed for one level, so a large gain can log several
        // level-ups in one call.
        while (true) {
            PartyManager.getInstance();
            int needed = PartyManager.expNeeded(unit);
            if (PartyManager.unitExp[unit] < needed) {
                break;
            }
            PartyManager.unitExp[unit] -= needed;
            PartyManager.unitLevel[unit]++;
            leveled = 1;
            rewardLog[rewardCount][0] = 1;
            rewardLog[rewardCount][1] = unit;
            rewardLog[rewardCount][2] = (byte) PartyManager.unitLevel[unit];
            rewardCount++;
            // Skills from index 8 on are learned when their level requirement is reached.
            for (byte skill = 8; skill < GameData.classSkills[PartyManager.unitStats[unit][0]].length; skill++) {
                if (GameData.skillStats[GameData.classSkills[PartyManager.unitStats[unit][0]][skill]][7] == PartyManager.unitLevel[unit]) {
                    rewardLog[rewardCount][0] = 2;
                    rewardLog[rewardCount][1] = unit;
                    rewardLog[rewardCount][2] = skill;
                    rewardCount++;
                    break;
                }
                if (GameData.skillStats[GameData.classSkills[PartyManager.unitStats[unit][0]][skill]][7] > PartyManager.unitLevel[unit]) {
                    break;
                }
            }
        }
        if (leveled != 0) {
            PartyManager.getInstance();
            // After any level-up, stats are rebuilt and HP and MP are refilled from unitStats
            // slots 7 and 6.
            PartyManager.buildStats(unit);
            PartyManager.currentHp[unit] = PartyManager.unitStats[unit][7];
            PartyManager.currentMp[unit] = PartyManager.unitStats[unit][6];
        }
        // opState[0] is the read index that op 19 in executeOp walks through rewardLog.
        opState[0] = 0;
        waitForInput();
    }

    private void removeFromParty(byte unit, byte hide) {
        PartyManager.getInstance();
        PartyManager.removeMember(unit);
        // The unit's object stays visible only when hide is 0.
        gameWorld.objects[findActor(unit)].setVisible(hide == 0);
        advance();
    }

    private void addToParty(byte unit) {
        PartyManager.getInstance().addMember(unit);
        gameWorld.objects[findActor(unit)].setVisible(true);
        advance();
    }

    private void enterScene(byte scene, byte[][] conditions, int x, int y, byte direction) {
        // Scene 13 with purchaseCounts[0] at or above 0 opens the shop menu in scene state 7
        // instead of changing level.
        if (scene == 13 && ShopMenu.purchaseCounts[0] >= 0) {
            if (fromWorldMap) {
                // Chosen on the world map: the talk that opened it ends through its entry, as RSK ends it.
                fromWorldMap = false;
                jumpToEntry();
                run();
            }
            ShopMenu.getInstance().start(ShopMenu.itemCodeZero, 2);
            GameScene.getInstance().setState(7);
            stop();
            return;
        }
        // The first pair whose switch equals its value wins. With a real scene, pc moves 2i rows
        // forward before advancing, so a match at i 0 continues on the next row and a match at i 1
        // continues three rows down. With scene -1, a match finishes the action.
        for (int i = 0; i < conditions.length; i++) {
            if (GameData.switches[conditions[i][0]] == conditions[i][1]) {
                if (scene != -1) {
                    pc += i * 2;
                    advance();
                    return;
                }
                finishAction();
                return;
            }
        }
        if (scene == -1) {
            advance();
            return;
        }
        // No pair matched, so the spawn point and the pending level are stored, and op 30 waits in
        // executeOp for the transition to finish.
        gameWorld.savedX = x;
        gameWorld.savedY = y;
        gameWorld.savedSequence = direction;
        gameWorld.pendingLevel = scene;
        GameScene.getInstance().setEffect((byte) -1);
        startTransition(-1);
        waitForInput();
    }

    /**
     * opState slots 0 to 5 hold steps, actor index, dx, dy, direction and follow for op 32 in
     * executeOp.
     */
    private void moveActorBy(byte actor, byte dx, byte dy, byte direction, byte steps, byte follow) {
        opState[1] = findActor(actor);
        opState[2] = dx;
        opState[3] = dy;
        opState[4] = direction;
        opState[0] = steps;
        opState[5] = follow;
        gameWorld.objects[opState[1]].setVisible(true);
        if (direction != -1) {
            gameWorld.objects[opState[1]].selectAnimation(5, direction);
        }
        waitForInput();
    }

    private void panCamera(byte dx, byte dy, byte steps) {
        opState[1] = dx;
        opState[2] = dy;
        opState[0] = steps;
        waitForInput();
    }

    private void startTransition(int value) {
        GameView.getInstance().startEffect(value);
        waitForInput();
    }

    /**
     * Returns the first object with this group that is either a solid body or bouncing, or 0 when
     * none matches, so callers then act on object 0.
     */
    public final int findActor(int id) {
        for (int i = 0; i < gameWorld.objects.length; i++) {
            if (gameWorld.objects[i].group == id && (gameWorld.objects[i].solidBody || gameWorld.objects[i].bouncing)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Entry rows are 34, term count, then switch and value pairs; the first row whose switches all
     * match is used. The flags are set directly, so this works even during replay and leaves the
     * scene state unchanged; with no match the action is finished.
     */
    public final void jumpToEntry() {
        for (int row = 0; row < script.length; row++) {
            if (script[row][0] == 34) {
                int match = 1;
                for (int term = 0; term < script[row][1]; term++) {
                    if (GameData.switches[script[row][(term << 1) + 2]] != script[row][(term << 1) + 3]) {
                        match = 0;
                        break;
                    }
                }
                if (match != 0) {
                    pc = row;
                    waiting = false;
                    running = true;
                    pc++;
                    return;
                }
            }
        }
        finishAction();
    }

    /**
     * Same matching as jumpToLabel35 for op 61 rows, without landing; if nothing matches, pc stays
     * where it was.
     */
    public final void jumpToLabel61(byte id) {
        for (int row = 0; row < script.length; row++) {
            if (script[row][0] == 61 && script[row][1] == id) {
                int match = 1;
                for (int term = 0; term < script[row][2]; term++) {
                    if (GameData.switches[script[row][3 + (term << 1)]] != script[row][4 + (term << 1)]) {
                        match = 0;
                        break;
                    }
                }
                if (match != 0) {
                    pc = row;
                    advance();
                    return;
                }
            }
        }
    }

    private void setVar(byte index, byte value) {
        GameData.switches[index] = value;
        advance();
    }

    private void incVar(byte index) {
        GameData.switches[index]++;
        advance();
    }

    // Scene selection: moves between linked scenes and enters the chosen one.
    private void handleMap() {
        if (!GameScene.getInstance().showMessage) {
            // Key codes 8, 4, 2 and 1 follow link columns 1 to 4 of the selected row, where -1
            // means no link; only one move is handled per call.
            if (GameView.consumeKey(8) && GameData.worldMap[sceneIndex][1] != -1) {
                sceneIndex = GameData.worldMap[sceneIndex][1];
                return;
            }
            if (GameView.consumeKey(4) && GameData.worldMap[sceneIndex][2] != -1) {
                sceneIndex = GameData.worldMap[sceneIndex][2];
                return;
            }
            if (GameView.consumeKey(2) && GameData.worldMap[sceneIndex][3] != -1) {
                sceneIndex = GameData.worldMap[sceneIndex][3];
                return;
            }
            if (GameView.consumeKey(1) && GameData.worldMap[sceneIndex][4] != -1) {
                sceneIndex = GameData.worldMap[sceneIndex][4];
                return;
            }
            // Confirming the current level closes the map and restarts this script at its entry.
            // An unlocked scene goes through enterScene, and a locked one only shows a message.
            if (GameView.consumeKey(144)) {
                if (GameData.worldMap[sceneIndex][0] == GameData.currentLevel) {
                    fromWorldMap = true;
                    GameScene.getInstance().clearWorldMap();
                    GameScene.getInstance().showWorldMap = false;
                    PartyManager.getInstance().land();
                    GameScene.getInstance().setState(6);
                    jumpToEntry();
                    return;
                }
                if (GameData.flags[sceneIndex]) {
                    fromWorldMap = true;
                    GameScene.getInstance().clearWorldMap();
                    enterScene(GameData.worldMap[sceneIndex][0], new byte[][]{{0, -1}}, 0, 0, (byte) 0);
                    GameScene.getInstance().showWorldMap = false;
                    return;
                }
                TextPanel.getInstance().showText(1, "\u8be5\u573a\u666f\u672a\u89e3\u5f00".toCharArray());
                return;
            }
            // Cancelling closes the map and returns to the script's entry without the world-map
            // flag.
            if (GameView.consumeKey(256)) {
                fromWorldMap = false;
                GameScene.getInstance().clearWorldMap();
                GameScene.getInstance().showWorldMap = false;
                jumpToEntry();
            }
        }
    }
}
