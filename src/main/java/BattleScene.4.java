/*
 * Runs a turn-based battle between the party, built in initEnemies from PartyManager.partyMembers,
 * and a group of opponents, either rolled by spawnBattlers or sized from bossIds by
 * allocatePartyArrays. Each tick, advanceGauges fills the gauges of living units and, once one
 * passes 800, enters state 3 for an opponent or state 2 for a party member. runBattleTurn then
 * walks an opponent's action through step values, hands over to state 9 and later calls
 * resolveRound. resolveRound marks defeated units, toggles the party's low-value modifiers and
 * enters state 5 when a side is empty. In state 5, buildActionLog awards experience and records
 * the outcome; state, step, cursor and infoText are shared with callers through setState and
 * setMenuMode.
 */
import javax.microedition.lcdui.Image;

public final class BattleScene implements Scene {
    private Image backgroundImage;
    /**
     * Two-pass flag for runBattleTurn steps 1 to 3. The first pass, with it false, sets up an
     * action and hands over to state 9. The next pass finds it true, clears it and resolves the
     * round.
     */
    private boolean attackFinished = false;
    private byte phase;
    private byte mode;
    private boolean pendingRefresh = false;
    private String infoText = "";
    /**
     * Top-level battle state as set by setState: 2 is a party member's turn, 3 an opponent's turn,
     * 5 results, 10 leaving to the map. 9 is entered after an opponent action is set up, and 1
     * after an opponent has acted.
     */
    public byte state = 0;
    /**
     * Sub-step within the current state; setState always resets it to 0, while setSubState and
     * setMenuMode set it directly.
     */
    public byte step = 0;
    public byte cursor = 0;
    private Image iconImage;
    private Image[] enemyImages;
    private Image[] buttonImages;
    private Image arrowImage;
    /**
     * Set by resolveRound when a side is wiped out: true when no opponent is left, false when no
     * party member is.
     */
    private boolean battleOver;
    /**
     * Result rows built by buildActionLog, four bytes each with the kind in byte 0: 0 is
     * experience (member id, high byte, low byte), 1 a level reached (member id, level), 2 a skill
     * learned (party slot, skill index); commandIndex counts the rows used.
     */
    private byte[][] actionLog;
    private byte commandIndex = 0;
    private boolean[] alive;
    private boolean[] enabled;
    public boolean fastMode = false;
    public byte[] bossIds;
    private byte[] bossFlags;
    private short[][][] effectTables;
    private String[] bossNames;
    /**
     * Per-opponent stats, 14 values: 1 is the gauge increment, 6 the percent chance of a direct
     * attack, 7 to 10 level-scaled values, 11 the sprite id, 12 the level, and 13 a current value
     * started from 7 and zeroed on defeat.
     */
    private short[][] bossStats;
    private short[][] bossDefaults;
    /**
     * Turn gauges of the opponents; spawnBattlers seeds them 16 apart and they return to 0 after
     * the opponent acts.
     */
    private short[] bossSlots;
    /**
     * Turn gauges of the party members, parallel to bossSlots; passing 800 makes the member
     * eligible to act.
     */
    private short[] actionGauges;
    private Stage battle;
    private Sprite[] playerUnits;
    private Sprite[] enemyUnits;
    private Sprite[] cityUnits;
    private Sprite activeUnit;
    private Sprite secondTower;
    private short[][] playerBuffs;
    private short[][] altShapePositions;
    private byte[][] commandQueue;
    private byte comboCount = 0;
    private byte actionCursor;
    private byte actionType;
    /**
     * Per-opponent table of 10 {value, counter} slots. A slot 0 value of -1 marks a defeated unit,
     * and a non-zero slot 1 triggers startSkill at the start of its turn. Slot 4 scales the gauge
     * gain in percent. Slots 4 to 9 are timed: their counter drops each turn until it falls below
     * zero, which clears the value. altLanes has the same shape for the party.
     */
    private short[][][] armyLayout;
    private short[][][] altLanes;
    /**
     * Per-party-member slots filled from GameData.battleFrames while the member is at or below a
     * fifth of getEnemyMaxMp; a slot 0 value of -1 shows they are in force.
     */
    private short[][][] enemyModifiers;
    private byte currentEnemy = 0;
    private byte currentActor = 0;
    private byte listOffset;
    /**
     * Opponent positions as offsets from the 120,160 origin; row n-1 holds the layout for n
     * opponents, up to five.
     */
    private final byte[][][] bossOffsets = {{{-50, 35}}, {{-60, 55}, {-40, 15}}, {{-70, 70}, {-50, 35}, {-30, 0}},
            {{-70, 70}, {-50, 35}, {-50, 54}, {-10, 16}}, {{-70, 70}, {-50, 54}, {-50, 35}, {-10, 16}, {-30, 0}}};
    /**
     * Party positions as offsets from 120,160; rows cover one to three members, so initEnemies
     * needs a party size in that range.
     */
    private final byte[][][] enemyLayoutTable = {{{50, 35}}, {{40, 55}, {60, 15}}, {{30, 70}, {50, 35}, {70, 0}}};
    private boolean resultShown = false;
    private short[][] effectQueue = new short[30][4];
    private byte cursor2 = 0;

    /**
     * Sets runBattleTurn's step and the matching status line text; steps 2 and 3 share a text, and
     * other values change only step.
     */
    private void setSubState(int i) {
        switch (i) {
        case 0:
            infoText = "\u654C\u4EBA\u56DE\u5408";
            break;
        case 1:
            infoText = "\u4E2D\u6BD2";
            break;
        case 2:
        case 3:
            infoText = "\u6218\u6597\u4E2D";
            break;
        default:
            break;
        }
        step = (byte) i;
    }

    /**
     * Plays one opponent turn for currentActor, driven by step. Step 0 ages the timed effects and
     * picks the next step, and step 1 applies the slot 1 effect. Step 2 attacks one random party
     * member, and step 3 uses the action row named by getTableValue(currentActor, 3). Steps 1 to 3
     * each run twice, split by attackFinished.
     */
    private void runBattleTurn() {
        switch (step) {
        case 0:
            // count down the timed status effects of the acting unit
            for (byte idx = 4; idx < armyLayout[currentActor].length; idx++) {
                if (armyLayout[currentActor][idx][0] != 0) {
                    armyLayout[currentActor][idx][1] -= 1;
                    // The counter must fall below zero before the value clears, so a counter of 2
                    // is cleared at the third turn start from now.
                    if (armyLayout[currentActor][idx][1] < 0) {
                        armyLayout[currentActor][idx][0] = 0;
                    }
                }
            }
            // A non-zero slot 1 runs startSkill first; the unit still acts afterwards through the
            // second pass of step 1.
            if (armyLayout[currentActor][1][0] != 0) {
                startSkill(currentActor);
                setSubState(1);
            } else if (ImageUtil.randomRange(0, 99) < bossStats[currentActor][6]) {
                setSubState(2);
            } else {
                setSubState(3);
            }
            break;

        case 1:
            if (attackFinished) {
                attackFinished = false;
                // resolveRound returns true once it has moved the battle to state 5, so nothing
                // else may run this turn.
                if (resolveRound()) {
                    break;
                }
                if (ImageUtil.randomRange(0, 99) < bossStats[currentActor][6]) {
                    setSubState(2);
                } else {
                    setSubState(3);
                }
            } else {
                // First pass: records phase 3 and mode 1 and sets the flag so the next pass
                // resolves the action. It then hands over to state 9; setState also resets step to
                // 0.
                phase = 3;
                mode = 1;
                attackFinished = true;
                seekLabel(getTableValue(currentActor, 2));
                setState((byte) 9);
            }
            break;

        case 2:
            if (attackFinished) {
                attackFinished = false;
                // The actor has used its turn, so its gauge restarts from zero before the round is
                // resolved.
                bossSlots[currentActor] = 0;
                if (resolveRound()) {
                    break;
                }
                // With both sides still standing, the battle returns to state 1.
                setState((byte) 1);
            } else {
                // pick a random target, skipping defeated ones
                currentEnemy = (byte) ImageUtil.randomRange(0, enemyUnits.length - 1);
                // The search steps forward, wrapping to index 0, and stops on the first living
                // member, giving up after altLanes.length moves. With three members and members 1
                // and 2 down, a roll of 1 moves to 2, then wraps to 0.
                for (byte idx = 0; idx < altLanes.length && altLanes[currentEnemy][0][0] == -1; idx++) {
                    currentEnemy = ++currentEnemy >= altLanes.length ? (byte) 0 : currentEnemy;
                }
                activeUnit = playerUnits[currentActor];
                secondTower = enemyUnits[currentEnemy];
                applyStatusEffects(activeUnit, secondTower);
                seekLabel(getTableValue(currentActor, 0));
                phase = 3;
                mode = 2;
                attackFinished = true;
                setState((byte) 9);
            }
            break;

        case 3:
            if (attackFinished) {
                attackFinished = false;
                bossSlots[currentActor] = 0;
                if (resolveRound()) {
                    break;
                }
                setState((byte) 1);
            } else {
                activeUnit = playerUnits[currentActor];
                // Column 3 of the item row decides the targets: 0 the actor itself, 1 one random
                // living unit of the actor's own side, 2 every living unit on that side, 3 one
                // random living party member, 4 every living party member. Any other value applies
                // nothing but still plays the label.
                switch (GameData.itemData[getTableValue(currentActor, 3)][3]) {
                case 0:
                    secondTower = playerUnits[currentActor];
                    applyAction(activeUnit, secondTower, 3);
                    break;

                case 1:
                    currentEnemy = (byte) ImageUtil.randomRange(0, armyLayout.length - 1);
                    // Same wrap-around search as for party targets, run over the actor's own side.
                    for (byte idx = 0; idx < armyLayout.length && armyLayout[currentEnemy][0][0] == -1; idx++) {
                        currentEnemy = ++currentEnemy >= armyLayout.length ? (byte) 0 : currentEnemy;
                    }
                    secondTower = playerUnits[currentEnemy];
                    applyAction(activeUnit, secondTower, 3);
                    break;

                case 2:
                    for (byte idx = 0; idx < armyLayout.length; idx++) {
                        if (armyLayout[idx][0][0] != -1) {
                            applyAction(activeUnit, playerUnits[idx], 3);
                        }
                    }

                    break;

                case 3:
                    currentEnemy = (byte) ImageUtil.randomRange(0, enemyUnits.length - 1);
                    for (byte idx = 0; idx < altLanes.length && altLanes[currentEnemy][0][0] == -1; idx++) {
                        currentEnemy = ++currentEnemy >= altLanes.length ? (byte) 0 : currentEnemy;
                    }
                    secondTower = enemyUnits[currentEnemy];
                    applyAction(activeUnit, secondTower, 3);
                    break;

                case 4:
                    for (byte idx = 0; idx < altLanes.length; idx++) {
                        if (altLanes[idx][0][0] != -1) {
                            applyAction(activeUnit, enemyUnits[idx], 3);
                        }
                    }

                    break;

                default:
                    break;
                }
                // The label always comes from column 0 of the same item row, whatever the target
                // kind.
                seekLabel(GameData.itemData[getTableValue(currentActor, 3)][0]);
                phase = 3;
                mode = 3;
                attackFinished = true;
                setState((byte) 9);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Checks both sides after an action. A defeated unit gets slot 0 set to -1 and is switched to
     * sequence 1; opponents also lose stat 13, party members their PartyManager.currentHp. Party
     * low-value modifiers are switched on or off. Returns true only when one side has no living
     * unit, after recording battleOver and entering state 5.
     */
    private boolean resolveRound() {
        for (byte idx = 0; idx < armyLayout.length; idx++) {
            if (armyLayout[idx][0][0] != -1 && getStatusTurns(idx) <= 0) {
                armyLayout[idx][0][0] = -1;
                bossStats[idx][13] = 0;
            }
        }
        for (byte idx = 0; idx < altLanes.length; idx++) {
            if (altLanes[idx][0][0] != -1 && getItemPrice(idx) <= 0) {
                altLanes[idx][0][0] = -1;
                PartyManager.currentHp[PartyManager.partyMembers[idx]] = 0;
            }
        }
        // The opponents are checked first, so if both sides fall in the same round the result is
        // recorded with battleOver true.
        boolean anyAlive = false;
        for (byte idx = 0; idx < armyLayout.length; idx++) {
            if (armyLayout[idx][0][0] != -1) {
                anyAlive = true;
            } else {
                playerUnits[idx].setSequence(1);
            }
        }
        if (!anyAlive) {
            battleOver = true;
            setState((byte) 5);
            return true;
        }

        anyAlive = false;
        for (byte idx = 0; idx < altLanes.length; idx++) {
            if (altLanes[idx][0][0] != -1) {
                anyAlive = true;
                // below a fifth of the maximum, the unit's low-health bonuses take effect
                if (getItemPrice(idx) <= getEnemyMaxMp(idx) / 5) {
                    enemyModifiers[idx][0][0] = -1;
                    // battleFrames[frame][1] is the entry count, and the entries follow as {kind,
                    // value} pairs from index 2. Kind 1 fills slot 1 and kinds 2 to 7 fill slots 4
                    // to 9. A frame {x, 2, 3, 25, 1, 10} sets slot 5 to {25, 1} and slot 1 to {10,
                    // 1}.
                    int frame = bossDefaults[idx][11];
                    for (byte entry = 0; entry < GameData.battleFrames[frame][1]; entry++) {
                        switch (GameData.battleFrames[frame][2 + (entry << 1)]) {
                        case 1:
                            enemyModifiers[idx][1][0] = GameData.battleFrames[frame][3 + (entry << 1)];
                            enemyModifiers[idx][1][1] = 1;
                            break;

                        case 2:
                            enemyModifiers[idx][4][0] = GameData.battleFrames[frame][3 + (entry << 1)];
                            enemyModifiers[idx][4][1] = 1;
                            break;

                        case 3:
                            enemyModifiers[idx][5][0] = GameData.battleFrames[frame][3 + (entry << 1)];
                            enemyModifiers[idx][5][1] = 1;
                            break;

                        case 4:
                            enemyModifiers[idx][6][0] = GameData.battleFrames[frame][3 + (entry << 1)];
                            enemyModifiers[idx][6][1] = 1;
                            break;

                        case 5:
                            enemyModifiers[idx][7][0] = GameData.battleFrames[frame][3 + (entry << 1)];
                            enemyModifiers[idx][7][1] = 1;
                            break;

                        case 6:
                            enemyModifiers[idx][8][0] = GameData.battleFrames[frame][3 + (entry << 1)];
                            enemyModifiers[idx][8][1] = 1;
                            break;

                        case 7:
                            enemyModifiers[idx][9][0] = GameData.battleFrames[frame][3 + (entry << 1)];
                            enemyModifiers[idx][9][1] = 1;
                            break;

                        default:
                            break;
                        }
                    }

                } else {
                    // Above the threshold the same kinds are cleared to {0, 0}, so the bonuses are
                    // re-evaluated every round and drop away once the member recovers.
                    enemyModifiers[idx][0][0] = 0;
                    int frame = bossDefaults[idx][11];
                    for (byte entry = 0; entry < GameData.battleFrames[frame][1]; entry++) {
                        switch (GameData.battleFrames[frame][2 + (entry << 1)]) {
                        case 1:
                            enemyModifiers[idx][1][0] = 0;
                            enemyModifiers[idx][1][1] = 0;
                            break;

                        case 2:
                            enemyModifiers[idx][4][0] = 0;
                            enemyModifiers[idx][4][1] = 0;
                            break;

                        case 3:
                            enemyModifiers[idx][5][0] = 0;
                            enemyModifiers[idx][5][1] = 0;
                            break;

                        case 4:
                            enemyModifiers[idx][6][0] = 0;
                            enemyModifiers[idx][6][1] = 0;
                            break;

                        case 5:
                            enemyModifiers[idx][7][0] = 0;
                            enemyModifiers[idx][7][1] = 0;
                            break;

                        case 6:
                            enemyModifiers[idx][8][0] = 0;
                            enemyModifiers[idx][8][1] = 0;
                            break;

                        case 7:
                            enemyModifiers[idx][9][0] = 0;
                            enemyModifiers[idx][9][1] = 0;
                            break;

                        default:
                            break;
                        }
                    }

                }
            } else {
                enemyUnits[idx].setSequence(1);
            }
        }
        if (!anyAlive) {
            battleOver = false;
            setState((byte) 5);
            return true;
        }

        return false;
    }

    /**
     * Adds each living unit's speed to its gauge and picks the next actor: the highest gauge over
     * 800 wins. Opponents are checked first, setting state 3 and currentActor; party members
     * follow, setting state 2 and currentEnemy. A party gauge must beat the running highest with a
     * strict >, so 820 against 820 goes to the opponent, and within a side to the lower index.
     * setState may be called several times and the last call stands; with no gauge over 800, state
     * stays unchanged.
     */
    private void advanceGauges() {
        short highest = 0;
        for (byte idx = 0; idx < playerUnits.length; idx++) {
            if (armyLayout[idx][0][0] != -1) {
                if (armyLayout[idx][4][0] != 0) {
                    // Slot 4 scales the gain in percent: speed 40 with 150 adds 60, and zero means
                    // unscaled.
                    bossSlots[idx] += bossStats[idx][1] * armyLayout[idx][4][0] / 100;
                } else {
                    bossSlots[idx] += bossStats[idx][1];
                }
                if (bossSlots[idx] > 800 && bossSlots[idx] > highest) {
                    highest = bossSlots[idx];
                    setState((byte) 3);
                    currentActor = idx;
                }
            }
        }

        for (byte idx = 0; idx < enemyUnits.length; idx++) {
            if (altLanes[idx][0][0] != -1) {
                if (altLanes[idx][4][0] != 0) {
                    actionGauges[idx] += bossDefaults[idx][1] * altLanes[idx][4][0] / 100;
                } else {
                    actionGauges[idx] += (byte) bossDefaults[idx][1];
                }
                if (actionGauges[idx] > 800 && actionGauges[idx] > highest) {
                    highest = actionGauges[idx];
                    setState((byte) 2);
                    currentEnemy = idx;
                }
            }
        }

    }

    /**
     * Shows command i on the command menu sprite by its sequence index and sets the matching
     * status line text; values above 5 change only the sequence.
     */
    private void selectCommand(int i) {
        battle.setSequence(i);
        switch (i) {
        case 0:
            infoText = "\u7269\u7406\u653B\u51FB";
            return;

        case 1:
            infoText = "\u6280\u80FD\u653B\u51FB";
            return;

        case 2:
            infoText = "\u4F7F\u7528\u6C14\u529F";
            return;

        case 3:
            infoText = "\u7269\u54C1";
            return;

        case 4:
            infoText = "\u9003\u79BB\u6218\u6597";
            return;

        case 5:
            infoText = "\u79D2\u6740\u654C\u4EBA";
            break;

        default:
            break;
        }
    }

    /**
     * Enters a menu: prepares the list or target for the given value, then stores it in step and
     * clears cursor. Values 1 to 7 and 9 have setup; any other value only sets step and cursor.
     */
    public final void setMenuMode(int menu) {

        switch (menu) {
        case 1:
            battle.setVisible(true);
            battle.setPosition(120, 160);
            selectCommand(0);
            break;

        case 2:
            infoText = "\u4E2D\u6BD2";
            break;

        case 3:
            // Pre-selects the first living opponent as the single target, with comboCount 1 and
            // commandQueue row 0 = {0, index}. It shows that opponent's name, level (stat 12) and
            // current value (stat 13). With no living opponent the queue keeps its old contents.
            for (byte idx = 0; idx < playerUnits.length; idx++) {
                if (armyLayout[idx][0][0] != -1) {
                    comboCount = 1;
                    commandQueue[0][0] = 0;
                    commandQueue[0][1] = idx;
                    infoText = (new StringBuffer(String.valueOf(bossNames[commandQueue[0][1]]))).append("[\u7b49\u7ea7:").append(bossStats[commandQueue[0][1]][12]).append("]").append("[\u751f\u547d:").append(bossStats[commandQueue[0][1]][13]).append("]").toString();
                    break;
                }
            }

            break;

        case 5:
            infoText = "\u6C14\u529F";
            listOffset = 0;

            break;

        case 4:
            // Skills of the member's class start at index 8 of GameData.hotspotDefs, so actionType
            // is the skill count.
            byte heroClass = (byte) bossDefaults[currentEnemy][0];
            actionType = (byte) (GameData.hotspotDefs[heroClass].length - 8);
            listOffset = 0;
            actionCursor = 0;
            // unlock every skill whose required level has been reached
            for (byte skill = 0; skill < actionType && PartyManager.unitLevel[PartyManager.partyMembers[currentEnemy]] >= GameData.hotspotAux[getSkillId(currentEnemy, skill + 8)][7]; skill++) {
                // actionCursor ends as the number of leading skills unlocked, since the loop stops
                // at the first skill above the member's level: requirements 1, 5, 10 at level 6
                // give 2.
                actionCursor = (byte) (skill + 1);
            }

            GameUi.getInstance().setPageCount(actionType);
            infoText = "\u6309\u4E0A\u4E0B\u952E\u9009\u62E9\u6280\u80FD";
            break;

        case 6:
            PartyManager.getInstance();
            PartyManager.sortBag(0);
            infoText = "\u6309\u4E0A\u4E0B\u952E\u9009\u62E9\u7269\u54C1";
            actionCursor = 0;
            // actionCursor counts the non-empty slots of bag 0 after sorting, and that count sets
            // the number of list frames.
            for (byte slot = 0; slot < PartyManager.currentBag[0].length; slot++) {
                if (PartyManager.currentBag[0][slot][0] != 0) {
                    actionCursor++;
                }
            }

            listOffset = 0;
            GameUi.getInstance().setFrameCount(actionCursor);
            break;

        case 7:
            infoText = "\u6218\u6597\u5546\u5E97";
            GameUi.getInstance().openShop(0);
            break;

        case 9:
            infoText = "\u6D88\u706D\u6240\u6709\u654C\u4EBA";
            break;

        default:
            break;
        }
        step = (byte) menu;
        cursor = 0;
    }

    /**
     * Builds the party side from PartyManager.partyMembers, one entry per member in party order.
     * Each member gets a sprite and a portrait named after the member id, a position from
     * enemyLayoutTable, and stats from PartyManager.buildStats.
     */
    private void initEnemies() {
        enemyUnits = new Sprite[PartyManager.partyMembers.length];
        enabled = new boolean[PartyManager.partyMembers.length];
        bossDefaults = new short[PartyManager.partyMembers.length][];
        enemyImages = new Image[PartyManager.partyMembers.length];
        altShapePositions = new short[PartyManager.partyMembers.length][2];
        actionGauges = new short[PartyManager.partyMembers.length];
        altLanes = new short[PartyManager.partyMembers.length][10][2];
        enemyModifiers = new short[PartyManager.partyMembers.length][10][2];
        for (int k = 0; k < PartyManager.partyMembers.length; k++) {
            byte member = PartyManager.partyMembers[k];
            // With two members, slot 1 sits at 120+60, 160+15 = (180, 175).
            altShapePositions[k][0] = (short) (enemyLayoutTable[enemyUnits.length - 1][k][0] + 120);
            altShapePositions[k][1] = (short) (enemyLayoutTable[enemyUnits.length - 1][k][1] + 160);
            enemyUnits[k] = Stage.loadStage((new StringBuffer("h")).append(member).toString());
            enemyUnits[k].type = 1;
            enemyUnits[k].spawnIndex = k;
            enemyImages[k] = ImageUtil.loadImage((new StringBuffer("/f/h")).append(member).toString());
            enemyUnits[k].setPosition(altShapePositions[k][0], altShapePositions[k][1]);
            PartyManager.getInstance();
            bossDefaults[k] = PartyManager.buildStats(member);
            // Clamps carried-over values: currentHp into 1 to stat 7, so a member entering at 0
            // starts with 1; currentMp down to stat 6; rage down to 100.
            if (PartyManager.currentHp[member] > bossDefaults[k][7]) {
                PartyManager.currentHp[member] = bossDefaults[k][7];
            } else if (PartyManager.currentHp[member] <= 0) {
                PartyManager.currentHp[member] = 1;
            }
            if (PartyManager.currentMp[member] > bossDefaults[k][6]) {
                PartyManager.currentMp[member] = bossDefaults[k][6];
            }
            if (PartyManager.rage[member] > 100) {
                PartyManager.rage[member] = 100;
            }
        }

    }

    /**
     * Loads the background for GameData.backgroundId, the command menu stage "c" driven by
     * selectCommand, and button images 0 to 5 except 3, which stays null.
     */
    private void loadImages() {
        backgroundImage = ImageUtil.loadImage((new StringBuffer("/f/")).append(GameData.backgroundId).append("m").toString());

        buttonImages = new Image[6];
        for (byte button = 0; button < 6; button++) {
            if (button != 3) {
                buttonImages[button] = ImageUtil.loadImage((new StringBuffer("/f/bh")).append(button).toString());
            }
        }

        battle = Stage.loadStage("c");
        arrowImage = ImageUtil.loadImage("/f/ar");
        iconImage = ImageUtil.loadImage("/f/bf");
    }

    /**
     * Creates one hidden skill effect sprite per slot of the larger side, the first loaded and the
     * rest made from it. It must run after both playerUnits and enemyUnits exist, and commandQueue
     * gets the same length.
     */
    private void initSkillSprites() {
        cityUnits = new Stage[playerUnits.length > enemyUnits.length ? playerUnits.length : enemyUnits.length];
        commandQueue = new byte[cityUnits.length][2];
        cityUnits[0] = Stage.loadStage("skill");
        cityUnits[0].setVisible(false);
        cityUnits[0].type = -1;
        for (int j = 1; j < cityUnits.length; j++) {
            cityUnits[j] = Sprite.create(cityUnits[0]);
            cityUnits[j].setVisible(false);
            cityUnits[j].type = -1;
        }

    }

    /**
     * Sizes the opponent arrays by bossIds for a fixed lineup and fills them through loadBosses.
     * bossFlags and effectTables are allocated only here; spawnBattlers does not set them.
     */
    private void allocatePartyArrays() {

        bossStats = new short[bossIds.length][14];
        playerUnits = new Stage[bossIds.length];
        alive = new boolean[bossIds.length];
        playerBuffs = new short[bossIds.length][2];
        bossSlots = new short[bossIds.length];
        armyLayout = new short[bossIds.length][10][2];
        bossNames = new String[bossIds.length];
        bossFlags = new byte[bossIds.length];
        effectTables = new short[bossIds.length][][];

        loadBosses();

    }

    /**
     * Rolls a random opponent group: the count from party size and a roll, then for each opponent
     * a random GameData.mapData row, a level near the party average and stats scaled to that
     * level. A party size outside 1 to 3 leaves count at 0 and the arrays empty.
     */
    private void spawnBattlers() {
        byte roll = (byte) ImageUtil.randomRange(0, 100);
        int count = 0;
        // the number of opponents depends on the party size and a random roll
        switch (PartyManager.partyMembers.length) {
        case 1:
            if (roll < 70) {
                count = 1;
            } else {
                count = 2;
            }
            break;

        case 2:
            if (roll < 10) {
                count = 1;
            } else if (roll < 60) {
                count = 2;
            } else {
                count = 3;
            }
            break;

        case 3:
            if (roll < 5) {
                count = 1;
            } else if (roll < 25) {
                count = 2;
            } else {
                count = 3;
            }
            break;

        default:
            break;
        }
        short averageLevel = 0;
        for (byte member = 0; member < PartyManager.partyMembers.length; member++) {
            averageLevel += PartyManager.unitLevel[PartyManager.partyMembers[member]];
        }

        // Integer average: levels 10, 12 and 15 give 37 / 3 = 12.
        averageLevel /= PartyManager.partyMembers.length;
        playerUnits = new Stage[count];
        alive = new boolean[count];
        playerBuffs = new short[count][2];
        bossSlots = new short[count];
        armyLayout = new short[count][10][2];
        bossStats = new short[count][14];
        bossNames = new String[count];
        int k = 0;
        int m = 0;
        int n = 0;
        for (byte unit = 0; unit < count; unit++) {
            // Starting gauges are staggered by 16 per index, so later units start ahead: unit 2
            // begins at 32.
            bossSlots[unit] = (short) (unit << 4);
            playerBuffs[unit][0] = (short) (bossOffsets[count - 1][unit][0] + 120);
            playerBuffs[unit][1] = (short) (bossOffsets[count - 1][unit][1] + 160);
            boolean shared = false;
            // Column 6 of the row is the sprite id; it is kept in stat 11 so later units with the
            // same id can share the sprite.
            short kind = (short) ImageUtil.randomRange(0, GameData.mapData.length - 1);
            bossStats[unit][11] = GameData.mapData[kind][6];
            // reuse the sprite of an earlier unit with the same graphics
            for (byte other = 0; other < unit; other++) {
                if (bossStats[unit][11] != bossStats[other][11]) {
                    continue;
                }
                playerUnits[unit] = Sprite.create(playerUnits[other]);
                playerUnits[unit].type = 0;
                playerUnits[unit].spawnIndex = unit;
                shared = true;
                break;
            }

            if (!shared) {
                playerUnits[unit] = Stage.loadStage((new StringBuffer("")).append(GameData.mapData[kind][6]).toString());
                playerUnits[unit].type = 0;
                playerUnits[unit].spawnIndex = unit;
            }
            playerUnits[unit].setPosition(playerBuffs[unit][0], playerBuffs[unit][1]);
            byte rolledLevel = (byte) ImageUtil.randomRange(averageLevel - 1, averageLevel + 1);
            // The level rolled from average-1 to average+1 is clamped to GameData.mapCols at the
            // bottom and mapRows at the top; an average of 12 rolled to 13 stays 13 when inside
            // those bounds.
            short level = bossStats[unit][12] = rolledLevel < GameData.mapCols ? (short) GameData.mapCols : rolledLevel > GameData.mapRows ? (short) GameData.mapRows : (short) rolledLevel;
            for (byte stat = 0; stat < 6; stat++) {
                bossStats[unit][stat] = GameData.mapData[kind][stat];
            }

            // Column 7 becomes the attack chance that runBattleTurn compares against.
            bossStats[unit][6] = GameData.mapData[kind][7];
            for (byte stat = 0; stat < 4; stat++) {
                // Stats 7 to 10 come from ImageUtil.offsetOf with the column pairs 8/9, 10/11,
                // 12/13 and 14/15 and the level.
                bossStats[unit][7 + stat] = ImageUtil.offsetOf(GameData.mapData[kind][8 + (stat << 1)], GameData.mapData[kind][9 + (stat << 1)], level);
            }

            // The current value starts at stat 7.
            bossStats[unit][13] = bossStats[unit][7];
            bossNames[unit] = GameData.mapNames[kind];
            playerUnits[unit].setSequence(0);
        }

    }

    /**
     * Switches the top-level state and sets the status line text for states 1 to 3. Entering 5
     * builds the results and entering 10 leaves for the map scene. step is always reset to 0.
     */
    public final void setState(byte newState) {
        switch (newState) {
        case 1:
            infoText = "\u7B49\u5F85\u5E94\u6218";
            break;

        case 2:
        case 3:
            infoText = "\u6218\u6597\u4E2D";
            break;

        case 5:
            initActionLog();
            break;

        case 10:
            GameView.getInstance().setScene(GameView.mapScene, 2);
            cursor = 0;
            break;

        default:
            break;
        }
        state = newState;
        step = 0;
    }

    /**
     * 40 rows of four bytes; buildActionLog fills them before spawnEnemies runs, and more rows
     * than that would throw ArrayIndexOutOfBoundsException.
     */
    private void initActionLog() {
        actionLog = new byte[40][4];
        commandIndex = 0;
        buildActionLog();
        spawnEnemies();
    }

    /**
     * For each party slot, awards experience for every opponent and records the outcome in
     * actionLog. A living member earns a level-weighted share per opponent; a defeated one gets a
     * zero experience row and nothing else.
     */
    private void buildActionLog() {
        int i = 0;
        for (byte slot = 0; slot < enemyUnits.length; slot++) {
            if (altLanes[slot][0][0] != -1) {
                i = PartyManager.partyMembers[slot];
                int gained = 0;
                int percent = 0;
                for (byte unit = 0; unit < playerUnits.length; unit++) {
                    short levelGap;
                    // the higher the member is above the opponent, the smaller the share
                    if ((levelGap = (short) (PartyManager.unitLevel[i] - bossStats[unit][12])) > 4) {
                        percent = 20;
                    } else if (levelGap < -1) {
                        percent = 100;
                    } else {
                        percent = (short) (-20 * levelGap + 100);
                    }
                    if (fastMode) {
                        // The base amount is (120 + (3L - 1)(L + 60)) * percent / 1200, so L = 10
                        // at 100 percent gives (120 + 29 * 70) * 100 / 1200 = 179. In fastMode the
                        // product also takes bossFlags[unit] and the divisor is 12000.
                        gained += (short) ((120 + (3 * bossStats[unit][12] - 1) * (bossStats[unit][12] + 60)) * percent * bossFlags[unit] / 12000);
                        continue;
                    }
                    gained += (short) ((120 + (3 * bossStats[unit][12] - 1) * (bossStats[unit][12] + 60)) * percent / 1200);
                }

                // A negative GameView.settings[1] doubles the award.
                if (GameView.settings[1] < 0) {
                    gained *= 2;
                }
                actionLog[commandIndex][0] = 0;
                actionLog[commandIndex][1] = PartyManager.partyMembers[slot];
                // The award is logged as a 16-bit value split into high and low bytes, so 300
                // becomes 1 and 44.
                actionLog[commandIndex][2] = (byte) (gained >> 8 & 0xff);
                actionLog[commandIndex][3] = (byte) (gained & 0xff);
                commandIndex++;
                // In fastMode the experience actually added is ten times the logged value.
                if (fastMode) {
                    gained *= 10;
                }
                // A member at level 100 has unitTimers held at 0 instead of accumulating.
                if (PartyManager.unitLevel[i] == 100) {
                    PartyManager.unitTimers[i] = 0;
                } else {
                    PartyManager.unitTimers[i] += gained;
                }
                boolean leveledUp = false;
                do {
                    PartyManager.getInstance();
                    int needed;
                    // Repeats while the stored experience covers expNeeded and the level is below
                    // 100, so one award can raise several levels, each logged as a kind 1 row.
                    if (PartyManager.unitTimers[i] >= (needed = PartyManager.expNeeded(i)) && PartyManager.unitLevel[i] < 100) {
                        PartyManager.unitTimers[i] -= needed;
                        leveledUp = true;
                        PartyManager.unitLevel[i] += 1;
                        actionLog[commandIndex][0] = 1;
                        actionLog[commandIndex][1] = (byte) i;
                        actionLog[commandIndex][2] = (byte) PartyManager.unitLevel[i];
                        commandIndex++;
                        // note a skill learned at exactly the new level
                        byte skill = 8;
                        // The scan relies on skill levels ascending from index 8: it logs the
                        // first skill requiring exactly the new level and stops at the first
                        // requiring more. Kind 2 rows store the party slot, not the member id.
                        do {
                            if (skill >= GameData.hotspotDefs[PartyManager.unitStats[i][0]].length) {
                                break;
                            }
                            if (GameData.hotspotAux[GameData.hotspotDefs[PartyManager.unitStats[i][0]][skill]][7] == PartyManager.unitLevel[i]) {
                                actionLog[commandIndex][0] = 2;
                                actionLog[commandIndex][1] = slot;
                                actionLog[commandIndex][2] = skill;
                                commandIndex++;
                                break;
                            }
                            if (GameData.hotspotAux[GameData.hotspotDefs[PartyManager.unitStats[i][0]][skill]][7] > PartyManager.unitLevel[i]) {
                                break;
                            }
                            skill++;
                        } while (true);
                        continue;
                    }
                    break;
                } while (true);
                // After any level gain the stats are rebuilt and the current values refilled to
                // the new maxima, with rage set to 100.
                if (leveledUp) {
                    PartyManager.getInstance();
                    PartyManager.buildStats(i);
                    PartyManager.currentHp[i] = PartyManager.unitStats[i][7];
                    PartyManager.currentMp[i] = PartyManager.unitStats[i][6];
                    PartyManager.rage[i] = 100;
                }
                continue;
            }
            // A defeated member still gets a kind 0 row with zero experience, so every party slot
            // has one experience row.
            actionLog[commandIndex][0] = 0;
            actionLog[commandIndex][1] = PartyManager.partyMembers[slot];
            actionLog[commandIndex][2] = 0;
            actionLog[commandIndex][3] = 0;
            commandIndex++;
        }

    }

}
