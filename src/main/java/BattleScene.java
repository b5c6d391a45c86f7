/*
 * Holds the state of a turn-based battle in one lazily created instance and works out unit stats,
 * hit and skill outcomes, poison ticks and the on-screen numbers and labels. Player-side stats
 * come from a base row in bossStats, adjusted by armyLayout. Enemy-side stats come from
 * bossDefaults, adjusted by two layers, altLanes and enemyModifiers. The resolvers branch on each
 * Sprite's type (0 player side, 1 enemy side) and use its spawnIndex. They stage values in the
 * shared scratch array, then write a result kind and amount to slot [2], and a status id and
 * duration to slot [3], of the defender's layer. Results to show are queued with addEffect and
 * addLabel and drawn by drawEffects and drawLabels, which empty their queues after every draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗场景 — 回合制战斗的核心逻辑。
 */
public final class BattleScene
implements Scene {

    private Image backgroundImage;
    private boolean attackFinished = false;
    private byte phase;
    private byte mode;
    private boolean active = false;
    private boolean pendingRefresh = false;
    private String infoText = "";
    public byte state = 0;
    public byte step = 0;
    public byte cursor = 0;
    private Image iconImage;
    private Image[] enemyImages;
    private Image[] buttonImages;
    private Image arrowImage;
    private boolean battleOver;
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
     * Base row per player-side unit: [0] picks the GameData.monsterData row, [13] is a running
     * value kept between 0 and [7] by addStatusTurns, and the other columns feed the stat getters.
     */
    private short[][] bossStats;
    /**
     * Base row per enemy-side unit: [0] picks the GameData.hotspotDefs row; addHp and addMp also
     * read columns [7] and [6] here as caps, using the same index they pass to Party.memberIndex.
     */
    private short[][] bossDefaults;
    private short[] bossSlots;
    private short[] actionGauges;
    private Stage battle;
    private Sprite[] playerUnits;
    private Sprite[] enemyUnits;
    private Sprite[] cityUnits;
    private Sprite[] drawOrder;
    private Sprite activeUnit;
    private Sprite secondTower;
    private short[][] playerBuffs;
    private short[][] altShapePositions;
    private byte[][] commandQueue;
    private byte comboCount = 0;
    private byte actionCursor;
    private byte actionType;
    /**
     * Modifier rows per player-side unit, each a [value, second] pair: [1] poison percent and
     * turns, [2] result kind and amount, [3] status id and frames, [4]/[7]/[8] percent multipliers
     * where 0 means none, and [5]/[6]/[9] flat bonuses.
     */
    private short[][][] armyLayout;
    /**
     * Same row layout as armyLayout, but for enemy-side units; it is the first of the two layers
     * the enemy getters apply.
     */
    private short[][][] altLanes;
    /**
     * Second enemy modifier layer; only rows [4] to [9] are read here, with the same percent or
     * flat meaning as in altLanes.
     */
    private short[][][] enemyModifiers;
    private byte currentEnemy = 0;
    private byte currentActor = 0;
    private byte listOffset;
    private static BattleScene instance;
    /**
     * Position offsets grouped by unit count: group n holds n+1 (x, y) pairs, up to five, all with
     * negative x.
     */
    private final byte[][][] bossOffsets = {
        {
            {-50, 35}
        }, {
            {-60, 55}, {-40, 15}
        }, {
            {-70, 70}, {-50, 35}, {-30, 0}
        }, {
            {-70, 70}, {-50, 35}, {-50, 54}, {-10, 16}
        }, {
            {-70, 70}, {-50, 54}, {-50, 35}, {-10, 16}, {-30, 0}
        }
    };
    /**
     * Enemy position offsets grouped by count, up to three units, mirroring the first three
     * bossOffsets groups with positive x.
     */
    private final byte[][][] enemyLayoutTable = {
        {
            {50, 35}
        }, {
            {40, 55}, {60, 15}
        }, {
            {30, 70}, {50, 35}, {70, 0}
        }
    };
    private boolean battleOver2 = false;
    /**
     * Shared working area for the resolvers: [0]-[2] hold attacker values, [3]-[4] defender
     * values, [5]-[8] counter-damage inputs; each resolver overwrites only the slots it sets.
     */
    private int[] scratch = new int[10];              // 状态工作区
    /**
     * Queue of up to 30 pending number effects; addEffect does not check the bound, so queuing a
     * 31st before drawEffects runs throws ArrayIndexOutOfBoundsException.
     */
    private short[][] effectQueue = new short[30][4];  // 特效队列：[类型, 数值, x, y]
    /**
     * Queue of up to 6 pending status labels, filled by addLabel with no bound check and drained
     * by drawLabels.
     */
    private short[][] labelQueue = new short[6][3];    // 状态标签队列：[状态名索引, x, y]
    private byte effectCount = 0;
    /**
     * Number of labels queued in labelQueue.
     */
    private byte eventFlag = 0;
    private byte cursor2 = 0;
    private boolean criticalHit = false;
    private boolean hasTarget = false;
    private boolean autoPlay = true;
    private boolean skipAnimation = false;
    private int damageTotal;
    private byte[][] elementTable;
    private int[] counters = new int[10];
    private int[][] eventQueue;
    private byte[] flags;
    private boolean needsRedraw = false;
    private byte cooldown = 0;
    private byte comboTimer2 = 0;

    // ── 战斗场景的构造方法与单例工厂 ──────────────────────────────────────

    private BattleScene() {
    }

    /**
     * Creates the scene on the first call and returns that same object on every later call, so all
     * battle state lives in one shared instance.
     */
    public static BattleScene getInstance() {
        if (instance == null) {
            instance = new BattleScene();
        }
        return instance;
    }

    // ── 我方属性 ─────────────────────────────────────

    private int getTableValue(int idx, int pos) {
        // Reads column pos of the monsterData row chosen by bossStats[idx][0]; applyAction uses
        // column 3 as the row into GameData.itemData.
        return GameData.monsterData[bossStats[idx][0]][pos];
    }

    private int getAttack(int idx) {
        // A zero percent means no modifier; otherwise the base is scaled with truncation, e.g.
        // base 75 at 133 gives 75*133/100 = 99.
        if (armyLayout[idx][4][0] == 0) {
            return bossStats[idx][1];
        }
        return bossStats[idx][1] * armyLayout[idx][4][0] / 100;
    }

    private int getSpeed(int idx) {
        return bossStats[idx][5];
    }

    private int getMaxHp(int idx) {
        // Flat bonus in armyLayout row 5 plus base column 4; getDefense adds row 9 to the same
        // base column.
        return armyLayout[idx][5][0] + bossStats[idx][4];
    }

    private int getMaxMp(int idx) {
        return bossStats[idx][7];
    }

    private int getHitRate(int idx) {
        return armyLayout[idx][6][0] + bossStats[idx][3];
    }

    private int getDefense(int idx) {
        return armyLayout[idx][9][0] + bossStats[idx][4];
    }

    private int getMagicPower(int idx) {
        // Same percent rule as getAttack, using modifier row 7 and base column 8.
        if (armyLayout[idx][7][0] == 0) {
            return bossStats[idx][8];
        }
        return bossStats[idx][8] * armyLayout[idx][7][0] / 100;
    }

    private int getSpirit(int idx) {
        // Percent modifier row 8 applied to base column 9; zero keeps the base unchanged.
        if (armyLayout[idx][8][0] == 0) {
            return bossStats[idx][9];
        }
        return bossStats[idx][9] * armyLayout[idx][8][0] / 100;
    }

    private int getExpGain(int idx) {
        return bossStats[idx][10];
    }

    // ── 敌方属性（基于 bossDefaults 表）─────────────────────

    private int getEnemyTableValue(int idx, int pos) {
        return GameData.hotspotDefs[bossDefaults[idx][0]][pos];
    }

    private int getEnemyAttack(int idx) {
        // Applies altLanes then enemyModifiers, each truncating and each skipped when 0, e.g. base
        // 100, 50 then 150 gives 50 then 75.
        int ret = bossDefaults[idx][1];
        if (altLanes[idx][4][0] != 0) {
            ret = ret * altLanes[idx][4][0] / 100;
        }
        if (enemyModifiers[idx][4][0] != 0) {
            ret = ret * enemyModifiers[idx][4][0] / 100;
        }
        return ret;
    }

    private int getEnemyDefense(int idx) {
        // Purely additive: the base plus both layers' row 5 values, with no percent scaling.
        return bossDefaults[idx][2] + enemyModifiers[idx][5][0] + altLanes[idx][5][0];
    }

    private int getEnemySpeed(int idx) {
        return bossDefaults[idx][3] + enemyModifiers[idx][6][0] + altLanes[idx][6][0];
    }

    private int getEnemyHp(int idx) {
        return bossDefaults[idx][4] + enemyModifiers[idx][9][0] + altLanes[idx][9][0];
    }

    private int getEnemyMaxHp(int idx) {
        return bossDefaults[idx][5];
    }

    private int getEnemyMaxMp(int idx) {
        return bossDefaults[idx][7];
    }

    private int getEnemyMagic(int idx) {
        int ret = bossDefaults[idx][8];
        if (altLanes[idx][7][0] != 0) {
            ret = ret * altLanes[idx][7][0] / 100;
        }
        if (enemyModifiers[idx][7][0] != 0) {
            ret = ret * enemyModifiers[idx][7][0] / 100;
        }
        return ret;
    }

    private int getEnemySpirit(int idx) {
        // Same two-layer percent chain as getEnemyAttack, on modifier row 8 and base column 9.
        int ret = bossDefaults[idx][9];
        if (altLanes[idx][8][0] != 0) {
            ret = ret * altLanes[idx][8][0] / 100;
        }
        if (enemyModifiers[idx][8][0] != 0) {
            ret = ret * enemyModifiers[idx][8][0] / 100;
        }
        return ret;
    }

    private int getEnemyExp(int idx) {
        return bossDefaults[idx][10];
    }

    // ── 队伍数值 ─────────────────────────────────────────────────────

    private static int getItemPrice(int idx) {
        // Translates the battle slot to a party member through Party.memberIndex and returns that
        // member's Party.hp; the next three helpers do the same for rage, mp and level.
        return Party.hp[Party.memberIndex[idx]];
    }

    private static int getItemWeight(int idx) {
        return Party.rage[Party.memberIndex[idx]];
    }

    private static int getItemValue(int idx) {
        return Party.mp[Party.memberIndex[idx]];
    }

    private static int getItemLevel(int idx) {
        return Party.level[Party.memberIndex[idx]];
    }

    private int getStatusTurns(int idx) {
        return bossStats[idx][13];
    }

    // ── 状态效果 ─────────────────────────────────────────────────────────

    // -1 解毒，-2 解除迟缓，-3 解除虚弱
    private void clearEffect(int idx, int type) {
        // Zeroes both value and duration of a single altLanes row (8, 4 or 1 for codes -3, -2,
        // -1); any other code changes nothing.
        switch (type) {
            case -3:
                altLanes[idx][8][0] = 0;
                altLanes[idx][8][1] = 0;
                break;
            case -2:
                altLanes[idx][4][0] = 0;
                altLanes[idx][4][1] = 0;
                break;
            case -1:
                altLanes[idx][1][0] = 0;
                altLanes[idx][1][1] = 0;
                break;
        }
    }

    // ── 资源修改 ─────────────────────────────────────────────────────────

    private static void addRage(int idx, int val) {
        Party.rage[Party.memberIndex[idx]] += val;
        // Clamps only from above at 100; a negative val can leave rage below zero.
        if (Party.rage[Party.memberIndex[idx]] > 100) {
            Party.rage[Party.memberIndex[idx]] = 100;
        }
    }

    private void addHp(int idx, int val) {
        Party.hp[Party.memberIndex[idx]] += val;
        // Result is held between 0 and bossDefaults[idx][7], e.g. hp 30 with cap 50 and val 40
        // ends at 50, and val -40 ends at 0.
        if (Party.hp[Party.memberIndex[idx]] > bossDefaults[idx][7]) {
            Party.hp[Party.memberIndex[idx]] = bossDefaults[idx][7];
        } else if (Party.hp[Party.memberIndex[idx]] <= 0) {
            Party.hp[Party.memberIndex[idx]] = 0;
        }
    }

    private boolean addMp(int idx, int val) {
        Party.mp[Party.memberIndex[idx]] += val;
        // Clamps to bossDefaults[idx][6] from above; a result below zero is refused as a whole
        // instead of being clamped.
        if (Party.mp[Party.memberIndex[idx]] > bossDefaults[idx][6]) {
            Party.mp[Party.memberIndex[idx]] = bossDefaults[idx][6];
        } else if (Party.mp[Party.memberIndex[idx]] < 0) {
            // 不足时撤销本次扣除
            Party.mp[Party.memberIndex[idx]] -= val;
            return false;
        }
        return true;
    }

    private void addStatusTurns(int idx, int delta)
    {
        bossStats[idx][13] += delta;
        // Holds [13] at or below [7]; the next check stops it going negative.
        bossStats[idx][13] = (bossStats[idx][13] > bossStats[idx][7]) ? bossStats[idx][7] : bossStats[idx][13];
        if (bossStats[idx][13] <= 0) {
            bossStats[idx][13] = 0;
        }
    }

    // ── 中毒伤害结算 ──────────────────────────────────────────

    private void startAttack(int idx) {
        // Poison tick for an enemy unit: damage is getEnemyMaxMp times the poison percent in row
        // 1, e.g. 200 at 10 gives 20. It is computed before the turn count drops, so the tick that
        // clears the poison still deals damage.
        int dmg = getEnemyMaxMp(idx) * altLanes[idx][1][0] / 100;
        altLanes[idx][1][1]--;
        // Duration runs down past zero, so a count of n gives n+1 ticks before both fields reset.
        if (altLanes[idx][1][1] < 0) {
            altLanes[idx][1][0] = 0;
            altLanes[idx][1][1] = 0;
        }
        // Stores the tick as a kind-0 result and marks this unit as the one acting.
        altLanes[idx][2][0] = 0;
        altLanes[idx][2][1] = (short) dmg;
        activeUnit = enemyUnits[idx];
    }

    private void startSkill(int idx) {
        int dmg = getMaxMp(idx) * armyLayout[idx][1][0] / 100;
        armyLayout[idx][1][1]--;
        if (armyLayout[idx][1][1] < 0) {
            armyLayout[idx][1][0] = 0;
            armyLayout[idx][1][1] = 0;
        }
        armyLayout[idx][2][0] = 0;
        // With fastMode on, the stored amount is cut to a fiftieth, e.g. 200 becomes 4.
        if (fastMode) {
            armyLayout[idx][2][1] = (short) (dmg / 50);
        } else {
            armyLayout[idx][2][1] = (short) dmg;
        }
        activeUnit = playerUnits[idx];
    }

    // ── 攻击结算 ────────────────────────────────────────────────────────

    private void applyStatusEffects(Sprite atk, Sprite def) {
        // Resolves a basic hit. Attacker and defender must be on opposite sides, because the
        // counter branch writes into the other side's layer using the attacker's spawnIndex.
        // Result kinds written to slot [2] are 0 normal, 1 boosted by the second roll, and 2 miss;
        // a miss leaves the stored amount as it was.
        switch (atk.type) {
            case 0:
                // Player attacker supplies attack, magic power and hit rate; an enemy attacker
                // supplies attack, magic and speed in the same slots.
                this.scratch[0] = this.getAttack(atk.spawnIndex);
                this.scratch[1] = this.getMagicPower(atk.spawnIndex);
                this.scratch[2] = this.getHitRate(atk.spawnIndex);
                break;
            case 1:
                this.scratch[0] = this.getEnemyAttack(atk.spawnIndex);
                this.scratch[1] = this.getEnemyMagic(atk.spawnIndex);
                this.scratch[2] = this.getEnemySpeed(atk.spawnIndex);
                break;
        }
        switch (def.type) {
            case 0:
                this.scratch[3] = this.getMaxHp(def.spawnIndex);
                this.scratch[4] = this.getSpirit(def.spawnIndex);
                // Miss when the roll exceeds 65 + attack - defence, so equal values miss on rolls
                // above 65, and each point of attack over defence lowers the miss chance.
                if (GameView.randomRange(0, 99) > 65 + this.scratch[0] - this.scratch[3]) {
                    this.armyLayout[def.spawnIndex][2][0] = 2;
                } else if (GameView.randomRange(0, 99) < this.scratch[2]) {
                    this.armyLayout[def.spawnIndex][2][0] = 1;
                    this.armyLayout[def.spawnIndex][2][1] = (short) (this.scratch[1] * GameView.randomRange(90, 110) / 100);
                } else {
                    this.armyLayout[def.spawnIndex][2][0] = 0;
                    // Normal damage is m*m/(m+s) scaled by 90 to 110 percent, e.g. m 40 and s 10
                    // gives 1600/50 = 32 before the random scale.
                    this.armyLayout[def.spawnIndex][2][1] = (short) (this.scratch[1] * this.scratch[1] / (this.scratch[1] + this.scratch[4]) * GameView.randomRange(90, 110) / 100);
                }
                // Counter check: a roll under the defender's getDefense, with damage below its
                // bossStats[13] value, sets criticalHit and stores counter damage on the attacker.
                if (GameView.randomRange(0, 99) < this.getDefense(def.spawnIndex) && this.armyLayout[def.spawnIndex][2][1] < this.getStatusTurns(def.spawnIndex)) {
                    this.criticalHit = true;
                    this.scratch[5] = this.getMaxMp(def.spawnIndex);
                    this.scratch[6] = this.getStatusTurns(def.spawnIndex);
                    this.scratch[7] = this.getMagicPower(def.spawnIndex);
                    this.scratch[8] = this.getEnemySpirit(atk.spawnIndex);
                    this.altLanes[atk.spawnIndex][2][0] = 0;
                    // Counter factor grows as the current value drops below the maximum: with max
                    // 100 and current 100 it is 1, so m 20 and spirit 10 give 1*400/10 = 40, then
                    // 40*100/400 = 10.
                    this.altLanes[atk.spawnIndex][2][1] = (short) ((6 * (this.scratch[5] - this.scratch[6]) / this.scratch[5] + 1) * this.scratch[7] * this.scratch[7] / this.scratch[8] * GameView.randomRange(90, 110) / 400);
                    break;
                }
                break;
            case 1:
                this.scratch[3] = this.getEnemyDefense(def.spawnIndex);
                this.scratch[4] = this.getEnemySpirit(def.spawnIndex);
                if (GameView.randomRange(0, 99) > 65 + this.scratch[0] - this.scratch[3]) {
                    this.altLanes[def.spawnIndex][2][0] = 2;
                } else if (GameView.randomRange(0, 99) < this.scratch[2]) {
                    this.altLanes[def.spawnIndex][2][0] = 1;
                    this.altLanes[def.spawnIndex][2][1] = (short) (this.scratch[1] * GameView.randomRange(90, 110) / 100);
                } else {
                    this.altLanes[def.spawnIndex][2][0] = 0;
                    this.altLanes[def.spawnIndex][2][1] = (short) (this.scratch[1] * this.scratch[1] / (this.scratch[1] + this.scratch[4]) * GameView.randomRange(90, 110) / 100);
                }
                // Mirror of the player-side counter, checking getEnemyHp and the party hp of the
                // defender's slot, and writing the result into armyLayout for the attacker.
                if (GameView.randomRange(0, 99) < this.getEnemyHp(def.spawnIndex) && this.altLanes[def.spawnIndex][2][1] < this.getItemPrice(def.spawnIndex)) {
                    this.criticalHit = true;
                    this.scratch[5] = this.getEnemyMaxMp(def.spawnIndex);
                    this.scratch[6] = this.getItemPrice(def.spawnIndex);
                    this.scratch[7] = this.getEnemyMagic(def.spawnIndex);
                    this.scratch[8] = this.getSpirit(atk.spawnIndex);
                    this.armyLayout[atk.spawnIndex][2][0] = 0;
                    this.armyLayout[atk.spawnIndex][2][1] = (short) ((6 * (this.scratch[5] - this.scratch[6]) / this.scratch[5] + 1) * this.scratch[7] * this.scratch[7] / this.scratch[8] * GameView.randomRange(90, 110) / 400);
                    break;
                }
                break;
        }
    }

    /**
     * Resolves a skill. A player attacker takes its skill row from itemData via monster column 3.
     * An enemy attacker uses hotspotDefs column target as its row into hotspotAux, so target is a
     * column, not a defender index. In both tables, [1] is power, [2] the kind (0 attack, 1
     * recover, 2 status), [4] the status id and [5] the status chance in percent. Pairings with no
     * matching case leave the defender untouched.
     */
    private void applyAction(Sprite atk, Sprite def, int target)
    {
        switch (atk.type) {
            case 0: { // 玩家
                short prob = GameData.itemData[this.getTableValue(atk.spawnIndex, 3)][1];
                switch (GameData.itemData[this.getTableValue(atk.spawnIndex, 3)][2]) {
                    case 0: // 攻击
                        this.scratch[0] = this.getSpeed(atk.spawnIndex);
                        this.scratch[1] = this.getExpGain(atk.spawnIndex);
                        this.scratch[2] = this.getMagicPower(atk.spawnIndex);
                        switch (def.type) {
                            case 1: // 敌
                                this.scratch[3] = this.getEnemySpirit(def.spawnIndex);
                                this.scratch[4] = this.getEnemyExp(def.spawnIndex);
                                this.altLanes[def.spawnIndex][2][0] = 0;
                                // Evaluated left to right with truncation, e.g. speed 10, exp 20,
                                // power 5, spirit 10, magic 30, enemy exp 15 and roll 100:
                                // 10*25*20/10/10 = 50, *30/15 = 100, *100/1000 = 10.
                                this.altLanes[def.spawnIndex][2][1] = (short) (this.scratch[0] * (this.scratch[1] + prob) * this.scratch[1] / this.scratch[3] / 10 * this.scratch[2] / this.scratch[4] * GameView.randomRange(90, 110) / 1000);
                                if (GameView.randomRange(0, 99) < GameData.itemData[this.getTableValue(atk.spawnIndex, 3)][5]) {
                                    this.altLanes[def.spawnIndex][3][0] = GameData.itemData[this.getTableValue(atk.spawnIndex, 3)][4];
                                    // On success the status duration is read from column 0 of
                                    // GameData.battleFrames for that status id; on failure slot
                                    // [3] is cleared, so an earlier status there is removed.
                                    this.altLanes[def.spawnIndex][3][1] = GameData.battleFrames[this.altLanes[def.spawnIndex][3][0]][0];
                                    break;
                                } else {
                                    this.altLanes[def.spawnIndex][3][0] = 0;
                                    this.altLanes[def.spawnIndex][3][1] = 0;
                                    break;
                                }
                        }
                        break;
                    case 1: // 恢复
                        switch (def.type) {
                            case 0: // 我方
                                // A recover result stores the skill power directly as the amount,
                                // with no stat scaling.
                                this.armyLayout[def.spawnIndex][2][0] = 3; // 恢复
                                this.armyLayout[def.spawnIndex][2][1] = prob;
                                if (GameView.randomRange(0, 99) < GameData.itemData[this.getTableValue(atk.spawnIndex, 3)][5]) {
                                    this.armyLayout[def.spawnIndex][3][0] = GameData.itemData[this.getTableValue(atk.spawnIndex, 3)][4];
                                    this.armyLayout[def.spawnIndex][3][1] = GameData.battleFrames[this.armyLayout[def.spawnIndex][3][0]][0];
                                    break;
                                } else {
                                    this.armyLayout[def.spawnIndex][3][0] = 0;
                                    this.armyLayout[def.spawnIndex][3][1] = 0;
                                    break;
                                }
                        }
                        break;
                    case 2: // 状态
                        switch (def.type) {
                            case 0: // 我方
                                // Status-only skills change just slot [3]; slot [2] keeps whatever
                                // an earlier resolution left there.
                                if (GameView.randomRange(0, 99) < GameData.itemData[this.getTableValue(atk.spawnIndex, 3)][5]) {
                                    this.armyLayout[def.spawnIndex][3][0] = GameData.itemData[this.getTableValue(atk.spawnIndex, 3)][4];
                                    this.armyLayout[def.spawnIndex][3][1] = GameData.battleFrames[this.armyLayout[def.spawnIndex][3][0]][0];
                                    break;
                                } else {
                                    this.armyLayout[def.spawnIndex][3][0] = 0;
                                    this.armyLayout[def.spawnIndex][3][1] = 0;
                                    break;
                                }
                            // Each branch above ends in break, so case 0 never runs on into this
                            // enemy case.
                            case 1: // 敌
                                if (GameView.randomRange(0, 99) < GameData.itemData[this.getTableValue(atk.spawnIndex, 3)][5]) {
                                    this.altLanes[def.spawnIndex][3][0] = GameData.itemData[this.getTableValue(atk.spawnIndex, 3)][4];
                                    this.altLanes[def.spawnIndex][3][1] = GameData.battleFrames[this.altLanes[def.spawnIndex][3][0]][0];
                                    break;
                                } else {
                                    this.altLanes[def.spawnIndex][3][0] = 0;
                                    this.altLanes[def.spawnIndex][3][1] = 0;
                                    break;
                                }
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 1: { // 敌方
                // Looked up again for every field read; all reads use the same row for a given
                // attacker and target.
                short prob = GameData.hotspotAux[this.getEnemyTableValue(atk.spawnIndex, target)][1];
                switch (GameData.hotspotAux[this.getEnemyTableValue(atk.spawnIndex, target)][2]) {
                    case 0: // 攻击
                        this.scratch[0] = this.getEnemyMaxHp(atk.spawnIndex);
                        this.scratch[1] = this.getEnemyExp(atk.spawnIndex);
                        this.scratch[2] = this.getEnemyMagic(atk.spawnIndex);
                        switch (def.type) {
                            case 0: // 我方
                                this.scratch[3] = this.getSpirit(def.spawnIndex);
                                this.scratch[4] = this.getExpGain(def.spawnIndex);
                                this.armyLayout[def.spawnIndex][2][0] = 0;
                                this.armyLayout[def.spawnIndex][2][1] = (short) (this.scratch[0] * (this.scratch[1] + prob) * this.scratch[1] / this.scratch[3] / 10 * this.scratch[2] / this.scratch[4] * GameView.randomRange(90, 110) / 1000);
                                if (GameView.randomRange(0, 99) < GameData.hotspotAux[this.getEnemyTableValue(atk.spawnIndex, target)][5]) {
                                    this.armyLayout[def.spawnIndex][3][0] = GameData.hotspotAux[this.getEnemyTableValue(atk.spawnIndex, target)][4];
                                    this.armyLayout[def.spawnIndex][3][1] = GameData.battleFrames[this.armyLayout[def.spawnIndex][3][0]][0];
                                    break;
                                } else {
                                    this.armyLayout[def.spawnIndex][3][0] = 0;
                                    this.armyLayout[def.spawnIndex][3][1] = 0;
                                    break;
                                }
                        }
                        break;
                    case 1: // 恢复
                        switch (def.type) {
                            case 1: // 敌
                                this.altLanes[def.spawnIndex][2][0] = 3; // 恢复
                                this.altLanes[def.spawnIndex][2][1] = prob;
                                break;
                        }
                        break;
                    case 2: // 状态
                        switch (def.type) {
                            case 0: // 我方
                                if (GameView.randomRange(0, 99) < GameData.hotspotAux[this.getEnemyTableValue(atk.spawnIndex, target)][5]) {
                                    this.armyLayout[def.spawnIndex][3][0] = GameData.hotspotAux[this.getEnemyTableValue(atk.spawnIndex, target)][4];
                                    this.armyLayout[def.spawnIndex][3][1] = GameData.battleFrames[this.armyLayout[def.spawnIndex][3][0]][0];
                                    break;
                                } else {
                                    this.armyLayout[def.spawnIndex][3][0] = 0;
                                    this.armyLayout[def.spawnIndex][3][1] = 0;
                                    break;
                                }
                            case 1: // 敌
                                if (GameView.randomRange(0, 99) < GameData.hotspotAux[this.getEnemyTableValue(atk.spawnIndex, target)][5]) {
                                    this.altLanes[def.spawnIndex][3][0] = GameData.hotspotAux[this.getEnemyTableValue(atk.spawnIndex, target)][4];
                                    this.altLanes[def.spawnIndex][3][1] = GameData.battleFrames[this.altLanes[def.spawnIndex][3][0]][0];
                                    break;
                                } else {
                                    this.altLanes[def.spawnIndex][3][0] = 0;
                                    this.altLanes[def.spawnIndex][3][1] = 0;
                                    break;
                                }
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Resolves a rage-based enemy attack on a player unit. Only type-1 attackers and type-0
     * defenders fill scratch, so other pairings compute from values left by earlier calls. The
     * result is always written to armyLayout.
     */
    private void applyHeal(Sprite atk, Sprite def) {
        switch (atk.type) {
            case 1:
                this.scratch[0] = this.getEnemySpeed(atk.spawnIndex);
                this.scratch[1] = this.getEnemyMagic(atk.spawnIndex);
                this.scratch[2] = this.getItemWeight(atk.spawnIndex);
                break;
            default:
                break;
        }
        switch (def.type) {
            case 0:
                this.scratch[3] = this.getSpirit(def.spawnIndex);
                break;
            default:
                break;
        }
        this.armyLayout[def.spawnIndex][2][0] = 0;
        // The shift binds after the product, so the threshold is ((400 - spirit) * speed) >> 2,
        // e.g. spirit 0 and speed 1 give 100.
        if (GameView.randomRange(0, 99) < (400 - this.scratch[3]) * this.scratch[0] >> 2) {
            // Rage adds 50 percent only at a full 100, since rage/100 truncates: rage 100, magic
            // 40 and roll 100 give 150*40*100/5000 = 120.
            this.armyLayout[def.spawnIndex][2][1] = (short) ((this.scratch[2] / 100 * 50 + this.scratch[2]) * this.scratch[1] * GameView.randomRange(90, 110) / 5000);
        } else {
            // Here the defender's spirit is divided down by rage, e.g. rage 100, magic 40, spirit
            // 20 give 4000/40*40/(40+10) = 80, scaled 90 to 100 percent.
            this.armyLayout[def.spawnIndex][2][1] = (short) (this.scratch[2] * this.scratch[1] / 40 * this.scratch[1] / (this.scratch[1] + this.scratch[3] / (1 + this.scratch[2] / 100)) * GameView.randomRange(90, 100) / 100);
        }
    }

    // ── 渲染辅助 ──────────────────────────────────────────

    private void addLabel(short idx, short x, short y) {
        // Writes at the current label count with no bound check; the count and pendingRefresh stay
        // set until drawLabels resets the count.
        this.labelQueue[this.eventFlag][0] = idx;
        this.labelQueue[this.eventFlag][1] = x;
        this.labelQueue[this.eventFlag][2] = y;
        this.eventFlag++;
        this.pendingRefresh = true;
    }

    private void addEffect(short type, short idx, short x, short y) {
        // Appends at effectCount and sets active; the entry lives only until the next drawEffects.
        this.effectQueue[this.effectCount][0] = type;
        this.effectQueue[this.effectCount][1] = idx;
        this.effectQueue[this.effectCount][2] = x;
        this.effectQueue[this.effectCount][3] = y;
        this.effectCount++;
        this.active = true;
    }

    private void drawLabels(Graphics g) {
        for (byte i = 0; i < this.eventFlag; i++) {
            // Each label's text comes from GameData.battleNames by the queued index; resetting the
            // count afterwards means every label is drawn exactly once.
            GraphicsUtil.drawOutlinedString(g, GameData.battleNames[this.labelQueue[i][0]], this.labelQueue[i][1], this.labelQueue[i][2], 17, 2138025, 0);
        }
        this.eventFlag = 0;
    }

    private void drawEffects(Graphics g) {
        for (byte i = 0; i < this.effectCount; i++) {
            // Each type draws its icon to the left of x, then the number where the type has one;
            // type 2 draws the icon only, and type 5 or unknown types draw nothing but are still
            // dropped.
            switch (this.effectQueue[i][0]) {
                case 0:
                    GraphicsUtil.drawRegion(g, GameData.uiImages[1], 83, 0, 7, 7, 0, this.effectQueue[i][2] - 7, this.effectQueue[i][3]);
                    GraphicsUtil.drawNumber(g, this.effectQueue[i][1], this.effectQueue[i][2], this.effectQueue[i][3], 1, 0);
                    break;
                case 1:
                    GraphicsUtil.drawRegion(g, GameData.uiImages[0], 132, 0, 12, 14, 0, this.effectQueue[i][2] - 16, this.effectQueue[i][3]);
                    GraphicsUtil.drawNumber(g, this.effectQueue[i][1], this.effectQueue[i][2] - 4, this.effectQueue[i][3], 0, 0);
                    break;
                case 2:
                    GraphicsUtil.drawRegion(g, GameData.uiImages[0], 144, 0, 39, 14, 0, this.effectQueue[i][2] - 17, this.effectQueue[i][3]);
                    break;
                case 3:
                    GraphicsUtil.drawRegion(g, GameData.uiImages[1], 76, 0, 7, 8, 0, this.effectQueue[i][2] - 7, this.effectQueue[i][3]);
                    GraphicsUtil.drawNumber(g, this.effectQueue[i][1], this.effectQueue[i][2], this.effectQueue[i][3], 1, 0);
                    break;
                case 4:
                    GraphicsUtil.drawRegion(g, GameData.uiImages[0], 120, 0, 12, 14, 0, this.effectQueue[i][2] - 16, this.effectQueue[i][3]);
                    GraphicsUtil.drawNumber(g, this.effectQueue[i][1], this.effectQueue[i][2] - 4, this.effectQueue[i][3], 0, 0);
                    break;
                case 6:
                    // The value field here holds the same -1/-2/-3 codes that clearEffect takes,
                    // picking the text to draw; the two longer texts shift left by a character
                    // width.
                    switch (this.effectQueue[i][1]) {
                        case -1:
                            GraphicsUtil.drawString(g, "解毒", this.effectQueue[i][2] - 4, this.effectQueue[i][3] - FontInfo.halfCharHeight, 0, 65280);
                            break;
                        case -2:
                            GraphicsUtil.drawString(g, "解除迟缓", this.effectQueue[i][2] - 4 - FontInfo.charWidth, this.effectQueue[i][3] - FontInfo.halfCharHeight, 0, 65280);
                            break;
                        case -3:
                            GraphicsUtil.drawString(g, "解除虚弱", this.effectQueue[i][2] - 4 - FontInfo.charWidth, this.effectQueue[i][3] - FontInfo.halfCharHeight, 0, 65280);
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        // Clears the queue after drawing, so effects queued before a draw are shown once and then
        // discarded.
        this.effectCount = 0;
    }

    /**
     * Does nothing when the scene is paused; it is present to satisfy Scene.
     */
    public final void pause() {
    }

}
