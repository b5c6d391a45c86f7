/*
 * Plays a scripted battle animation and hands out the rewards that follow it. loadBosses reads one
 * resource per boss into stats, sprites, drop tables and home positions, and loadScript reads the
 * opcode rows once. runScript executes rows while autoPlay is set; handled opcodes either step the
 * counter damageTotal through advancePc or clear autoPlay to wait. updateTweens then ticks the
 * eventQueue slots, and checkWait resumes the script once the pending wait is met. spawnEnemies
 * grants items and gold and records each outcome in actionLog.
 */
import java.io.DataInputStream;
import java.io.IOException;

// ── Battle scene ──────────────────────────────────────────────────────────────
public final class BattleScene implements Scene {
    // Values copied into state/step by saveState()
    private byte phase;
    /**
     * Copied into step by saveState when opcode 25 runs.
     */
    private byte mode;
    // Cleared when an opcode-43 effect tween finishes
    private boolean active = false;
    // Cleared when an opcode-50 label tween finishes
    private boolean pendingRefresh = false;
    public byte state = 0;
    public byte step = 0;

    // ── Rewards ───────────────────────────────────────────────────────────────
    // Each entry: [0]=kind (3=item added, 4=item not added, 5=gold)  [1..3]=data
    private byte[][] actionLog;
    /**
     * Next free actionLog row; every grant uses one row whether the item was added or not, so
     * actionLog needs a row for each grant.
     */
    private byte commandIndex = 0;
    // true: rewards come from the boss files; false: random rolls on GameData.mapTiles
    public boolean fastMode = false;

    // ── Boss data (loaded from /d/boss{id}.hy) ────────────────────────────────
    public byte[] bossIds;
    private byte[] bossFlags;
    // Per-boss drop entries; entry[0] == 8 means gold
    private short[][][] effectTables;
    private String[] bossNames;
    /**
     * Per boss: [0..5] are the first six shorts read, [6] and [11] are read next ([11] is the
     * sprite sheet id), [7..10] come from ImageUtil.offsetOf with [12] as the third argument, [12]
     * is the byte read after the name, and [13] copies [7].
     */
    private short[][] bossStats;
    /**
     * Indexed by party slot in resetPlayerUnits, where [7] restores current HP and [6] current MP.
     */
    private short[][] bossDefaults;
    /**
     * Set to the boss index shifted left by four, so bosses 0, 1, 2 get 0, 16, 32.
     */
    private short[] bossSlots;

    // ── Sprites ───────────────────────────────────────────────────────────────
    private Sprite[] enemyUnits;
    private Sprite[] playerUnits;
    /**
     * Targets of script groups 3 (first unit only), 4 (all) and 9 (on-screen only); setActiveCount
     * shows or hides them.
     */
    private Sprite[] cityUnits;
    /**
     * Target of script group 1.
     */
    private Sprite activeUnit;
    /**
     * Target of script group 2.
     */
    private Sprite secondTower;
    // Home positions of enemyUnits / playerUnits
    private short[][] altBossPairs;
    private short[][] altShapePositions;
    private byte heroCount;
    // Entries whose [0][0] is -1 mark an empty lane
    private short[][][] armyLayout;
    /**
     * Per player lane; [0][0] of -1 marks an empty lane, and resetPlayerUnits sets it to 0 for
     * every party slot.
     */
    private short[][][] altLanes;
    /**
     * Party slot used by opcode 51, both for getItemWeight and for the rage entry it clears.
     */
    private byte currentEnemy = 0;

    // Screen offsets of the bosses, indexed by [boss count - 1][boss]
    private final byte[][][] bossOffsets = {
        {{-50, 35}},
        {{-60, 55}, {-40, 15}},
        {{-70, 70}, {-50, 35}, {-30, 0}},
        {{-70, 70}, {-50, 35}, {-50, 54}, {-10, 16}},
        {{-70, 70}, {-50, 54}, {-50, 35}, {-10, 16}, {-30, 0}}
    };

    // ── Flags & counters ──────────────────────────────────────────────────────
    private boolean battleOver2 = false;
    /**
     * Reset to zero when an opcode-43 tween runs out.
     */
    private byte effectCount = 0;
    private byte cursor2 = 0;
    /**
     * Consumed by opcode 44: true lets the following rows run once and clears the flag, false
     * skips ahead to the next opcode 54.
     */
    private boolean criticalHit = false;
    /**
     * True while the script waits on a condition that checkWait tests each tick.
     */
    private boolean hasTarget = false;
    /**
     * While true, runScript keeps executing rows in the same tick.
     */
    private boolean autoPlay = true;
    /**
     * True while at least one eventQueue slot still has ticks left; updateTweens recomputes it
     * every tick.
     */
    private boolean skipAnimation = false;
    // damageTotal: script program counter
    private int damageTotal;
    // Script opcodes loaded from /d/sk.hy
    private byte[][] elementTable;
    /**
     * Only [0] is used here, as the remaining ticks of an opcode-24 wait.
     */
    private int[] counters = new int[10];
    // Running tweens: [0] = remaining ticks, the rest depends on the opcode in flags[]
    private int[][] eventQueue;
    /**
     * Opcode that owns each eventQueue slot, which selects how updateTweens advances it.
     */
    private byte[] flags;
    /**
     * Set by opcode 57: operand 1 sets it, any other value clears it.
     */
    private boolean needsRedraw = false;

    /**
     * In fastMode every drop entry of every boss is granted unconditionally; otherwise each
     * GameData.mapTiles row is rolled once. Gold goes straight to PartyManager, and other kinds go
     * through queueStep; both write one actionLog row.
     */
    private void spawnEnemies() {
        if (fastMode) {
            for (byte r = 0; r < effectTables.length; r++) {
                for (byte c = 0; c < effectTables[r].length; c++) {
                    // Kind 8 is gold with the amount in [2]; any other kind is passed to queueStep
                    // as kind, type and data.
                    if (effectTables[r][c][0] != 8) {
                        queueStep(effectTables[r][c][0], effectTables[r][c][1],
                                  effectTables[r][c][2]);
                    } else {
                        short gold2 = effectTables[r][c][2];
                        PartyManager.getInstance();
                        PartyManager.addGold(gold2);
                        // The amount is stored as two bytes, high first: 300 gives 1 and 44.
                        actionLog[commandIndex][1] = (byte)((gold2 >> 8) & 255);
                        actionLog[commandIndex][2] = (byte)(gold2 & 255);
                        actionLog[commandIndex][0] = 5;
                        commandIndex++;
                    }
                }
            }
            return;
        }
        // Row [3] is the chance in percent; a roll below it grants the row, so 0 never grants and
        // 100 always does.
        for (byte r2 = 0; r2 < GameData.mapTiles.length; r2++) {
            byte roll;
            if ((roll = (byte) ImageUtil.randomRange(0, 99))
                    < GameData.mapTiles[r2][3]) {
                if (GameData.mapTiles[r2][0] != 8) {
                    // The amount grows from [2] toward twice [2] with the roll, using integer
                    // division: with [2]=10, [3]=50 and roll 25, 10*25/50+10 gives 15.
                    int rnd = GameData.mapTiles[r2][2] * roll
                            / GameData.mapTiles[r2][3]
                            + GameData.mapTiles[r2][2];
                    queueStep(GameData.mapTiles[r2][0], GameData.mapTiles[r2][1], rnd);
                } else {
                    // Same scaling as for items, so gold also lies between [2] and just under
                    // twice [2].
                    int gold = GameData.mapTiles[r2][2] * roll
                            / GameData.mapTiles[r2][3]
                            + GameData.mapTiles[r2][2];
                    PartyManager.getInstance();
                    PartyManager.addGold(gold);
                    actionLog[commandIndex][0] = 5;
                    actionLog[commandIndex][1] = (byte)((gold >> 8) & 255);
                    actionLog[commandIndex][2] = (byte)(gold & 255);
                    commandIndex++;
                }
            }
        }
    }

    /**
     * Asks PartyManager to add the item and logs kind 3 if it accepted, 4 if it refused; either
     * way the three arguments are stored as bytes, keeping only their low eight bits, so 300 is
     * stored as 44.
     */
    private void queueStep(int a, int type, int data) {
        if (PartyManager.getInstance().addItem(a, type, data)) {
            actionLog[commandIndex][0] = 3;
            actionLog[commandIndex][1] = (byte) a;
            actionLog[commandIndex][2] = (byte) type;
            actionLog[commandIndex][3] = (byte) data;
            commandIndex++;
        } else {
            actionLog[commandIndex][0] = 4;
            actionLog[commandIndex][1] = (byte) a;
            actionLog[commandIndex][2] = (byte) type;
            actionLog[commandIndex][3] = (byte) data;
            commandIndex++;
        }
    }

    // Reset every player unit to idle and restore the matching HP, MP and rage
    public final void resetPlayerUnits() {
        // Walks every player sprite, so altLanes, bossDefaults and PartyManager.partyMembers must
        // each have at least playerUnits.length entries.
        for (byte m = 0; m < playerUnits.length; m++) {
            altLanes[m][0][0] = 0;
            playerUnits[m].setSequence(0);
            PartyManager.currentHp[PartyManager.partyMembers[m]] = bossDefaults[m][7];
            PartyManager.currentMp[PartyManager.partyMembers[m]] = bossDefaults[m][6];
            // Rage is always refilled to 100 here, unlike opcode 51, which sets it to 0.
            PartyManager.rage[PartyManager.partyMembers[m]] = 100;
        }
        setState((byte) 1);
    }

    // ── Data loading helpers ───────────────────────────────────────────────────

    // Load enemy definitions from d/boss{id}.hy resource files
    private void loadBosses() {
        // Reads one resource per boss id in a fixed field order that must match the file layout;
        // each later field depends on the reads before it.
        for (byte i = 0; i < bossIds.length; i++) {
            DataInputStream dIn = new DataInputStream(
                getClass().getResourceAsStream("/d/boss" + bossIds[i] + ".hy"));
            try {
                bossNames[i] = dIn.readUTF();
                // This byte is needed before the four offsetOf calls below, which take it as their
                // third argument.
                bossStats[i][12] = (short) dIn.readByte();
                bossFlags[i]     = dIn.readByte();
                dIn.readShort(); // skipped
                for (byte b = 0; b < 6; b++) bossStats[i][b] = dIn.readShort();
                bossStats[i][11] = dIn.readShort();
                bossStats[i][6]  = dIn.readShort();
                for (byte v = 0; v < 4; v++) {
                    // Java evaluates arguments left to right, so the first short read is the first
                    // argument and the second short the second.
                    bossStats[i][7 + v] = ImageUtil.offsetOf(
                        dIn.readShort(), dIn.readShort(),
                        bossStats[i][12]);
                }
                bossStats[i][13] = bossStats[i][7];
                // Reuse an earlier boss's sprite if it has the same sprite id
                boolean dupFound = false;
                // An earlier boss with the same sprite id lends its sprite through Sprite.create
                // instead of loading the sheet again; both paths reset type and spawnIndex.
                for (byte s = 0; s < i; s++) {
                    if (bossStats[i][11] == bossStats[s][11]) {
                        enemyUnits[i] = Sprite.create(enemyUnits[s]);
                        enemyUnits[i].type = 0;
                        enemyUnits[i].spawnIndex = i;
                        dupFound = true; break;
                    }
                }
                if (!dupFound) {
                    enemyUnits[i] = GameData.getInstance()
                            .loadSpriteSheet(bossStats[i][11]);
                    enemyUnits[i].type = 0;
                    enemyUnits[i].spawnIndex = i;
                }
                // Drop entries, three shorts each
                effectTables[i] = new short[dIn.readShort()][3];
                for (short j = 0; j < effectTables[i].length; j++)
                    for (byte k = 0; k < 3; k++)
                        effectTables[i][j][k] = dIn.readShort();
                dIn.close();
                bossSlots[i] = (short)(i << 4);
                // Indexed by boss count minus one, so the boss count picks the formation row and
                // the index picks the place in it.
                altBossPairs[i][0] = (short)(bossOffsets[bossIds.length-1][i][0] + 120);
                altBossPairs[i][1] = (short)(bossOffsets[bossIds.length-1][i][1] + 160);
                enemyUnits[i].setPosition(altBossPairs[i][0], altBossPairs[i][1]);
                enemyUnits[i].setSequence(0);
            } catch (IOException ignored) {}
        }
    }

    /**
     * Loads only on the first call. An int gives the row count; each row is prefixed with its
     * length byte, and byte [0] is the opcode with operands after it.
     */
    private void loadScript() {
        if (elementTable != null) return;
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/d/sk.hy"));
        try {
            elementTable = new byte[in.readInt()][];
            for (int i = 0; i < elementTable.length; i++) {
                elementTable[i] = new byte[in.readByte()];
                for (byte k = 0; k < elementTable[i].length; k++)
                    elementTable[i][k] = in.readByte();
            }
            in.close();
        } catch (Exception e3) { e3.printStackTrace(); }
    }

    // ── Script state machine ───────────────────────────────────────────────────
    private void advancePc()   { hasTarget = false; autoPlay = true; damageTotal++; }
    /**
     * Stops the execution loop without starting a wait.
     */
    private void clearWaits()  { autoPlay = false; hasTarget = false; skipAnimation = false; }
    /**
     * Halts the script: with hasTarget false, checkWait never resumes it, so the counter stays on
     * the opcode-25 row until something else sets autoPlay.
     */
    private void saveState()   { clearWaits(); state = phase; step = mode; }
    /**
     * Stops the execution loop and hands control to checkWait, which resumes the script through
     * advancePc.
     */
    private void setWaiting()  { hasTarget = true; autoPlay = false; }
    /**
     * Makes updateTweens run next tick; a running script steps past the current row, so the script
     * does not wait for the tween, while a waiting one stays waiting.
     */
    private void markTweensPending() { skipAnimation = true; if (autoPlay) advancePc(); else if (hasTarget) setWaiting(); }

    // Jump to the opcode-20 label with the given id
    private void seekLabel(int id) {
        // Linear search for an opcode-20 row whose first operand matches; advancePc then moves
        // past the label row itself. If there is no match, the counter and flags stay unchanged.
        for (int i = 0; i < elementTable.length; i++) {
            if (elementTable[i][0] == 20 && elementTable[i][1] == id) {
                damageTotal = i; advancePc(); return;
            }
        }
    }

    /**
     * Rows run first so tweens they queue get their first tick in the same frame; checkWait runs
     * last so a wait sees the tween state after that tick.
     */
    private void runScript() {
        while (autoPlay) executeOpcode();
        updateTweens();
        checkWait();
    }

    // Advance all running tweens by one tick
    private void updateTweens() {
        // A quick exit when nothing was pending; the flag is cleared and then set again only if
        // some slot still has ticks, so it falls to false on the tick after all counters reach
        // zero.
        if (!skipAnimation) return;
        skipAnimation = false;
        for (byte i = 0; i < eventQueue.length; i++) {
            if (eventQueue[i][0] == 0) continue;
            skipAnimation = true;
            switch (flags[i]) {
                default: break;
                case 50: { // move a label towards its target offset
                    short nx2 = 0, ny2 = 0;
                    // Each tick covers the remaining distance divided by the remaining ticks, so
                    // the offset lands on the target on the last tick: 0 to 30 over 3 ticks gives
                    // 10, 20, 30. Slot layout: [1] group (0 enemy, 1 player), [2] unit, [3] label
                    // id, [4..5] current offset, [6..7] target offset.
                    eventQueue[i][4] += (eventQueue[i][6] - eventQueue[i][4]) / eventQueue[i][0];
                    eventQueue[i][5] += (eventQueue[i][7] - eventQueue[i][5]) / eventQueue[i][0];
                    switch (eventQueue[i][1]) {
                        case 0: nx2 = (short)(enemyUnits[eventQueue[i][2]].posX + eventQueue[i][4]);
                            ny2 = (short)(enemyUnits[eventQueue[i][2]].posY + eventQueue[i][5]); break;
                        case 1: nx2 = (short)(playerUnits[eventQueue[i][2]].posX + eventQueue[i][4]);
                            ny2 = (short)(playerUnits[eventQueue[i][2]].posY + eventQueue[i][5]); break;
                    }
                    addLabel((short) eventQueue[i][3], nx2, ny2);
                    eventQueue[i][0]--;
                    // Clears the flag once the final tick has drawn the label.
                    if (eventQueue[i][0] == 0) { pendingRefresh = false; }
                } break;
                // A plain countdown that holds the duration scheduleMove computed; it only keeps
                // the pending flag set.
                case 22: eventQueue[i][0]--; break;
                // Moves the unit by the fixed step [3], [4] every tick for [0] ticks; group 2 here
                // means cityUnits.
                case 26:
                    switch (eventQueue[i][1]) {
                        case 0: enemyUnits[eventQueue[i][2]].translate(eventQueue[i][3], eventQueue[i][4]); break;
                        case 1: playerUnits[eventQueue[i][2]].translate(eventQueue[i][3], eventQueue[i][4]); break;
                        case 2: cityUnits[eventQueue[i][2]].translate(eventQueue[i][3], eventQueue[i][4]); break;
                    }
                    eventQueue[i][0]--;
                    break;
                // Heads for the absolute position [3], [4] with the same remaining/ticks division,
                // so rounding left by integer division is made up on the last tick.
                case 27: // move a sprite towards its target position
                    switch (eventQueue[i][1]) {
                        case 0: enemyUnits[eventQueue[i][2]].translate(
                            (eventQueue[i][3] - enemyUnits[eventQueue[i][2]].posX) / eventQueue[i][0],
                            (eventQueue[i][4] - enemyUnits[eventQueue[i][2]].posY) / eventQueue[i][0]); break;
                        case 1: playerUnits[eventQueue[i][2]].translate(
                            (eventQueue[i][3] - playerUnits[eventQueue[i][2]].posX) / eventQueue[i][0],
                            (eventQueue[i][4] - playerUnits[eventQueue[i][2]].posY) / eventQueue[i][0]); break;
                        case 2: cityUnits[eventQueue[i][2]].translate(
                            (eventQueue[i][3] - cityUnits[eventQueue[i][2]].posX) / eventQueue[i][0],
                            (eventQueue[i][4] - cityUnits[eventQueue[i][2]].posY) / eventQueue[i][0]); break;
                    }
                    eventQueue[i][0]--;
                    break;
                case 43: { // move an effect towards its target offset
                    // Same easing and layout as opcode 50, plus [8], which is passed as the first
                    // argument to addEffect.
                    eventQueue[i][4] += (eventQueue[i][6] - eventQueue[i][4]) / eventQueue[i][0];
                    eventQueue[i][5] += (eventQueue[i][7] - eventQueue[i][5]) / eventQueue[i][0];
                    short nx = 0, ny = 0;
                    switch (eventQueue[i][1]) {
                        case 0: nx = (short)(enemyUnits[eventQueue[i][2]].posX + eventQueue[i][4]);
                            ny = (short)(enemyUnits[eventQueue[i][2]].posY + eventQueue[i][5]); break;
                        case 1: nx = (short)(playerUnits[eventQueue[i][2]].posX + eventQueue[i][4]);
                            ny = (short)(playerUnits[eventQueue[i][2]].posY + eventQueue[i][5]); break;
                    }
                    addEffect((short) eventQueue[i][8], (short) eventQueue[i][3], nx, ny);
                    eventQueue[i][0]--;
                    // When the effect tween ends, its flag and effectCount are reset together.
                    if (eventQueue[i][0] == 0) { active = false; effectCount = 0; }
                } break;
            }
        }
    }

    private void checkWait() {
        // Only acts while waiting, and looks at the row the counter still points to.
        if (!hasTarget) return;
        switch (elementTable[damageTotal][0]) {
            default: break;
            case 24:
                // Counts down once per tick and clamps at zero, so startWait(3) resumes on the
                // third check and zero or negative ticks resume on the first.
                if (--counters[0] <= 0) { counters[0] = 0; advancePc(); }
                break;
            case 52:
                // Resumes only after updateTweens has found no slot with ticks left.
                if (!skipAnimation) advancePc();
                break;
        }
    }

    /**
     * Dispatches on byte [0] of the current row and passes the signed operand bytes that follow
     * it.
     */
    private void executeOpcode() {
        switch (elementTable[damageTotal][0]) {
            default: break;
            case 21: setPosition(elementTable[damageTotal][1],
                     elementTable[damageTotal][2], elementTable[damageTotal][3]); break;
            case 22: scheduleMove(elementTable[damageTotal][1],
                     elementTable[damageTotal][2], elementTable[damageTotal][3]); break;
            // Jumps forward to the next opcode 55 and steps past it; without one, it just moves on
            // to the next row.
            case 23:
                for (int i = damageTotal + 1; i < elementTable.length; i++) {
                    if (elementTable[i][0] == 55) { damageTotal = i; break; }
                }
                advancePc(); break;
            case 24: startWait(elementTable[damageTotal][1]); break;
            case 25: saveState(); break;
            case 26: queueEvent(elementTable[damageTotal][1],
                     (int) elementTable[damageTotal][2], (int) elementTable[damageTotal][3],
                     elementTable[damageTotal][4]); break;
            case 27: issueCommand(
                     elementTable[damageTotal][1], elementTable[damageTotal][2],
                     elementTable[damageTotal][3], elementTable[damageTotal][4],
                     elementTable[damageTotal][5]); break;
            case 28: applyPositions(elementTable[damageTotal][1]); break;
            case 29: setActive(elementTable[damageTotal][1], elementTable[damageTotal][2]); break;
            case 31: setActiveCount(elementTable[damageTotal][1]); break;
            // Operand pairs [4..11] are ranges, and a random value is drawn from each before the
            // tween is queued.
            case 43: addProjectile(elementTable[damageTotal][1],
                     elementTable[damageTotal][2], elementTable[damageTotal][3],
                     ImageUtil.randomRange(elementTable[damageTotal][4], elementTable[damageTotal][5]),
                     ImageUtil.randomRange(elementTable[damageTotal][6], elementTable[damageTotal][7]),
                     ImageUtil.randomRange(elementTable[damageTotal][8], elementTable[damageTotal][9]),
                     ImageUtil.randomRange(elementTable[damageTotal][10], elementTable[damageTotal][11]),
                     elementTable[damageTotal][12]); break;
            case 44:
                // Without a pending critical hit, skips forward past the next opcode 54, so the
                // rows in between run only after a critical hit.
                if (!criticalHit) {
                    for (int i = damageTotal + 1; i < elementTable.length; i++) {
                        if (elementTable[i][0] == 54) { damageTotal = i; break; }
                    }
                } else { criticalHit = false; }
                advancePc(); break;
            case 50: queueTimedEvent(elementTable[damageTotal][1],
                     ImageUtil.randomRange(elementTable[damageTotal][2], elementTable[damageTotal][3]),
                     ImageUtil.randomRange(elementTable[damageTotal][4], elementTable[damageTotal][5]),
                     ImageUtil.randomRange(elementTable[damageTotal][6], elementTable[damageTotal][7]),
                     ImageUtil.randomRange(elementTable[damageTotal][8], elementTable[damageTotal][9]),
                     elementTable[damageTotal][10], elementTable[damageTotal][11]); break;
            case 51:
                // Any weight other than 100 skips forward to the next opcode 55 or 23; the rage of
                // that party member is cleared either way.
                if (getItemWeight(currentEnemy) != 100) {
                    for (int i = damageTotal + 1; i < elementTable.length; i++) {
                        if (elementTable[i][0] == 55 || elementTable[i][0] == 23) {
                            damageTotal = i; break;
                        }
                    }
                }
                PartyManager.rage[PartyManager.partyMembers[currentEnemy]] = 0;
                advancePc(); break;
            // Waits until no tween is running, as tested in checkWait.
            case 52: setWaiting(); break;
            case 53: syncSprites(); advancePc(); break;
            // Opcodes 54 and 55 are only jump targets for 44, 23 and 51, so they just step on.
            case 54: advancePc(); break;
            case 55: advancePc(); break;
            case 57:
                needsRedraw = elementTable[damageTotal][1] == 1;
                advancePc();
                break;
            case 58:
                battleOver2 = elementTable[damageTotal][1] == 1;
                advancePc();
                break;
        }
    }

    // Put the sprites of occupied lanes back on their home positions, idle
    private void syncSprites() {
        // Lane arrays run parallel to the sprite arrays, so lane i always moves sprite i back to
        // its home from loadBosses or altShapePositions.
        for (byte i = 0; i < armyLayout.length; i++) {
            if (armyLayout[i][0][0] != -1) {
                enemyUnits[i].setPosition(altBossPairs[i][0], altBossPairs[i][1]);
                enemyUnits[i].setSequence(0);
            }
        }
        for (byte i = 0; i < altLanes.length; i++) {
            if (altLanes[i][0][0] != -1) {
                playerUnits[i].setPosition(altShapePositions[i][0], altShapePositions[i][1]);
                playerUnits[i].setSequence(0);
            }
        }
    }

    // Show as many cityUnits as the selected group has members, hide the rest
    private void setActiveCount(byte type) {
        // Picks a count by group: whole arrays for 4 to 6, one for the single-unit groups 1 to 3,
        // and occupied lanes for 7 and 8. Three lanes with one marked -1 show cityUnits 0 and 1;
        // an unknown group hides all of them.
        byte count = 0;
        switch (type) {
            case 4: count = (byte) cityUnits.length; break;
            case 5: count = (byte) enemyUnits.length; break;
            case 6: count = (byte) playerUnits.length; break;
            case 1: case 2: case 3: count = 1; break;
            case 7:
                for (byte i = 0; i < armyLayout.length; i++)
                    if (armyLayout[i][0][0] != -1) count++;
                break;
            case 8:
                for (byte i = 0; i < altLanes.length; i++)
                    if (altLanes[i][0][0] != -1) count++;
                break;
        }
        for (byte i = 0; i < cityUnits.length; i++) {
            if (i < count) cityUnits[i].setVisible(true);
            else          cityUnits[i].setVisible(false);
        }
        advancePc();
    }

    // ── Event queue helpers ────────────────────────────────────────────────────
    // Start an animation on the selected group and wait until its longest one has played out
    private void scheduleMove(byte type, byte a, byte b) {
        // Claims the first slot with no ticks left and marks it as an opcode-22 countdown.
        ensureArrays();
        byte slot;
        for (slot = 0; slot < eventQueue.length; slot++) {
            if (eventQueue[slot][0] == 0) {
                flags[slot] = 22;
                eventQueue[slot][0] = 0;
                break;
            }
        }
        switch (type) {
            default: break;
            case 1:
                activeUnit.setSequence(a); activeUnit.setFrame(b);
                // Ticks left after frame b: a 6-frame sequence from frame 2 at 3 ticks per frame
                // gives (6-2-1)*3 = 9. Each group keeps the largest value among its units.
                if (eventQueue[slot][0] < (activeUnit.sequences[activeUnit.sequence].length - b - 1) * activeUnit.ticksPerFrame)
                    eventQueue[slot][0] = (activeUnit.sequences[activeUnit.sequence].length - b - 1) * activeUnit.ticksPerFrame;
                break;
            case 2:
                secondTower.setAnimation(a); secondTower.setFrame(b);
                if (eventQueue[slot][0] < (secondTower.sequences[secondTower.sequence].length - b - 1) * secondTower.ticksPerFrame)
                    eventQueue[slot][0] = (secondTower.sequences[secondTower.sequence].length - b - 1) * secondTower.ticksPerFrame;
                break;
            case 3:
                cityUnits[0].setAnimation(a); cityUnits[0].setFrame(b);
                if (eventQueue[slot][0] < (cityUnits[0].sequences[cityUnits[0].sequence].length - b - 1) * cityUnits[0].ticksPerFrame)
                    eventQueue[slot][0] = (cityUnits[0].sequences[cityUnits[0].sequence].length - b - 1) * cityUnits[0].ticksPerFrame;
                break;
            case 4:
                for (byte i = 0; i < cityUnits.length; i++) {
                    cityUnits[i].setAnimation(a); cityUnits[i].setFrame(b);
                    if (eventQueue[slot][0] < (cityUnits[i].sequences[cityUnits[i].sequence].length - b - 1) * cityUnits[i].ticksPerFrame)
                        eventQueue[slot][0] = (cityUnits[i].sequences[cityUnits[i].sequence].length - b - 1) * cityUnits[i].ticksPerFrame;
                }
                break;
            case 5:
                for (byte i = 0; i < enemyUnits.length; i++) {
                    enemyUnits[i].setAnimation(a); enemyUnits[i].setFrame(b);
                    if (eventQueue[slot][0] < (enemyUnits[i].sequences[enemyUnits[i].sequence].length - b - 1) * enemyUnits[i].ticksPerFrame)
                        eventQueue[slot][0] = (enemyUnits[i].sequences[enemyUnits[i].sequence].length - b - 1) * enemyUnits[i].ticksPerFrame;
                }
                break;
            case 6:
                for (byte i = 0; i < playerUnits.length; i++) {
                    playerUnits[i].setAnimation(a); playerUnits[i].setFrame(b);
                    if (eventQueue[slot][0] < (playerUnits[i].sequences[playerUnits[i].sequence].length - b - 1) * playerUnits[i].ticksPerFrame)
                        eventQueue[slot][0] = (playerUnits[i].sequences[playerUnits[i].sequence].length - b - 1) * playerUnits[i].ticksPerFrame;
                }
                break;
            case 7:
                for (byte i = 0; i < armyLayout.length; i++) {
                    if (armyLayout[i][0][0] != -1) {
                        enemyUnits[i].setAnimation(a); enemyUnits[i].setFrame(b);
                        if (eventQueue[slot][0] < (enemyUnits[i].sequences[enemyUnits[i].sequence].length - b - 1) * enemyUnits[i].ticksPerFrame)
                            eventQueue[slot][0] = (enemyUnits[i].sequences[enemyUnits[i].sequence].length - b - 1) * enemyUnits[i].ticksPerFrame;
                    }
                }
                break;
            case 8:
                for (byte i = 0; i < altLanes.length; i++) {
                    if (altLanes[i][0][0] != -1) {
                        playerUnits[i].setAnimation(a); playerUnits[i].setFrame(b);
                        if (eventQueue[slot][0] < (playerUnits[i].sequences[playerUnits[i].sequence].length - b - 1) * playerUnits[i].ticksPerFrame)
                            eventQueue[slot][0] = (playerUnits[i].sequences[playerUnits[i].sequence].length - b - 1) * playerUnits[i].ticksPerFrame;
                    }
                }
                break;
            case 9:
                for (byte i = 0; i < cityUnits.length; i++) {
                    if (cityUnits[i].isOnScreen()) {
                        cityUnits[i].setAnimation(a); cityUnits[i].setFrame(b);
                        if (eventQueue[slot][0] < (cityUnits[i].sequences[cityUnits[i].sequence].length - b - 1) * cityUnits[0].ticksPerFrame)
                            eventQueue[slot][0] = (cityUnits[i].sequences[cityUnits[i].sequence].length - b - 1) * cityUnits[0].ticksPerFrame;
                    }
                }
                break;
        }
        // Runs after the slot's length is set, so updateTweens starts counting it down next tick.
        markTweensPending();
    }

    // Start an animation on the selected group without waiting for it
    private void setPosition(byte type, byte a, byte b) {
        // Uses the same group numbers as scheduleMove but queues no countdown, so nothing can wait
        // on this animation.
        switch (type) {
            default: break;
            case 1: activeUnit.setAnimation(a); activeUnit.setFrame(b); break;
            case 2: secondTower.setAnimation(a); secondTower.setFrame(b); break;
            case 3: cityUnits[0].setAnimation(a); cityUnits[0].setFrame(b); break;
            case 4: for (byte i = 0; i < cityUnits.length; i++) { cityUnits[i].setAnimation(a); cityUnits[i].setFrame(b); } break;
            case 5: for (byte i = 0; i < enemyUnits.length; i++) { enemyUnits[i].setAnimation(a); enemyUnits[i].setFrame(b); } break;
            case 6: for (byte i = 0; i < playerUnits.length; i++) { playerUnits[i].setAnimation(a); playerUnits[i].setFrame(b); } break;
            case 7: for (byte i = 0; i < armyLayout.length; i++) { if (armyLayout[i][0][0] != -1) { enemyUnits[i].setAnimation(a); enemyUnits[i].setFrame(b); } } break;
            case 8: for (byte i = 0; i < altLanes.length; i++) { if (altLanes[i][0][0] != -1) { playerUnits[i].setAnimation(a); playerUnits[i].setFrame(b); } } break;
            case 9: for (byte i = 0; i < cityUnits.length; i++) { if (cityUnits[i].isOnScreen()) { cityUnits[i].setAnimation(a); cityUnits[i].setFrame(b); } } break;
        }
        advancePc();
    }

    /**
     * The tick count is read by checkWait while the script is paused.
     */
    private void startWait(byte ticks) {
        counters[0] = ticks;
        setWaiting();
    }
}
