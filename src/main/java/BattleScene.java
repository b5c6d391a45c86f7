/*
 * Holds the state of a turn-based battle in one lazily created instance and works out unit stats,
 * hit and skill outcomes, poison ticks and the on-screen numbers and labels. Opponent stats
 * come from a base row in opponentStats, adjusted by opponentStatus. Party members' stats come from
 * memberStats, adjusted by two layers, partyStatus and memberModifiers. The resolvers branch on each
 * Sprite's type (0 opponent, 1 party member) and use its spawnIndex. They stage values in the
 * shared scratch array, then write a result kind and amount to slot [2], and a status id and
 * duration to slot [3], of the defender's layer. Results to show are queued with addEffect and
 * addLabel and drawn by drawEffects and drawLabels, which empty their queues after every draw.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 战斗场景 — 回合制战斗的核心逻辑。
 */
public final class BattleScene
implements Scene {

    private Image backgroundImage;
    /**
     * Two-pass flag for runBattleTurn steps 1 to 3. The first pass, with it false, sets up an
     * action and hands over to state 9. The next pass finds it true, clears it and resolves the
     * round.
     */
    private boolean attackFinished = false;
    // Values copied into state/step by exitScript()
    private byte resumeState;
    /**
     * Copied into step by exitScript when opcode 25 runs.
     */
    private byte resumeStep;
    // Cleared when an opcode-43 effect tween finishes
    private boolean effectsPending = false;
    // Cleared when an opcode-50 label tween finishes
    private boolean labelsPending = false;
    private String infoText = "";
    /**
     * Selects the branch in both update and paint. 0 is loading, 2 is the player turn, 5 is the
     * result messages, 6, 8 and 10 hand input and painting to ShopMenu, 7 is the game-over screen
     * and 9 runs the script.
     */
    public byte state = 0;
    /**
     * Reused per state. While loading it counts loadStep steps 0 to 10 and is shown as step*10
     * percent. In state 2 it picks the overlay drawBattle adds. In state 5 it indexes actionLog or
     * walks the defeat sequence.
     */
    public byte step = 0;
    /**
     * In steps 4 to 6 of state 2, 0 shows the list panel and 1 shows arrows over queued targets.
     * In state 10 it picks the state to return to after the shop closes.
     */
    public byte cursor = 0;
    private Image iconImage;
    private Image[] portraitImages;
    private Image[] markerImages;
    private Image arrowImage;
    /**
     * Set by resolveRound when a side is wiped out: true when no opponent is left, false when no
     * party member is.
     */
    private boolean victory;
    /**
     * Result rows built by buildActionLog, four bytes each with the kind in byte 0: 0 is
     * experience (member id, high byte, low byte), 1 a level reached (member id, level), 2 a skill
     * learned (party slot, skill index); logCount counts the rows used.
     */
    private byte[][] actionLog;
    /**
     * Next free actionLog row; every grant uses one row whether the item was added or not, so
     * actionLog needs a row for each grant.
     */
    private byte logCount = 0;
    /**
     * Scratch flags that drawMarkers clears and refills on every call. This one is indexed like
     * opponentUnits and `memberRaised` like partyUnits; a set flag draws that marker raised.
     */
    private boolean[] opponentRaised;
    private boolean[] memberRaised;
    // true: rewards come from the boss files; false: random rolls on GameData.dropTable
    public boolean bossBattle = false;
    public byte[] bossIds;
    private byte[] bossExpFactors;
    // Per-boss drop entries; entry[0] == 8 means gold
    private short[][][] bossDrops;
    private String[] opponentNames;
    /**
     * Per-opponent stats, 14 values: 1 is the gauge increment, 6 the percent chance of a direct
     * attack, 7 to 10 level-scaled values, 11 the sprite id, 12 the level, and 13 a current value
     * started from 7 and zeroed on defeat.
     */
    private short[][] opponentStats;
    /**
     * Base row per party member: [0] picks the GameData.classSkills row; addHp and addMp also
     * read columns [7] and [6] here as caps, using the same index they pass to PartyManager.partyMembers.
     */
    private short[][] memberStats;
    /**
     * Turn gauges of the opponents; spawnBattlers seeds them 16 apart and they return to 0 after
     * the opponent acts.
     */
    private short[] opponentGauges;
    /**
     * Turn gauges of the party members, parallel to opponentGauges; passing 800 makes the member
     * eligible to act.
     */
    private short[] memberGauges;
    private Stage commandMenu;
    /**
     * Opponent units, read at the same index i as opponentStatus; queued rows name them with group 0 and
     * index i.
     */
    private Sprite[] opponentUnits;
    /**
     * Party member units, read at the same index i as partyStatus; queued rows name them with group 1 and
     * index i.
     */
    private Sprite[] partyUnits;
    /**
     * Targets of script groups 3 (first unit only), 4 (all) and 9 (on-screen only); setActiveCount
     * shows or hides them.
     */
    private Sprite[] skillSprites;
    private Sprite[] drawOrder;
    /**
     * Sprite addressed by target 1. Its type picks the side (0 reads opponentStatus and opponentPositions, 1
     * reads partyStatus and memberPositions) and its spawnIndex picks the row.
     */
    private Sprite activeUnit;
    /**
     * Sprite addressed by target 2, resolved the same way as activeUnit.
     */
    private Sprite targetUnit;
    /**
     * Per opponent x,y pairs used by applyPositions; row i belongs to opponentUnits[i].
     */
    private short[][] opponentPositions;
    /**
     * Per party member x,y pairs used by applyPositions; row i belongs to partyUnits[i].
     */
    private short[][] memberPositions;
    /**
     * Each row is [side, index]: side 0 indexes opponentUnits and side 1 indexes partyUnits. Only
     * the first targetCount rows are valid. Row 0 alone marks the single target in steps 3 and 5.
     */
    private byte[][] targets;
    private byte targetCount = 0;
    private byte usableCount;
    private byte skillCount;
    /**
     * Per-opponent table of 10 {value, counter} slots. A slot 0 value of -1 marks a defeated unit,
     * and a non-zero slot 1 triggers tickOpponentPoison at the start of its turn. Slot 4 scales the gauge
     * gain in percent. Slots 4 to 9 are timed: their counter drops each turn until it falls below
     * zero, which clears the value. partyStatus has the same shape for the party.
     */
    private short[][][] opponentStatus;
    /**
     * Same row layout as opponentStatus, but for the party; it is the first of the two layers
     * the member getters apply.
     */
    private short[][][] partyStatus;
    /**
     * Per-party-member slots filled from GameData.battleFrames while the member is at or below a
     * fifth of getMemberMaxHp; a slot 0 value of -1 shows they are in force.
     */
    private short[][][] memberModifiers;
    /**
     * Party member whose turn it is; opcode 51 reads and clears its rage. runBattleTurn also uses it
     * once for an opponent index.
     */
    private byte currentMember = 0;
    private byte currentActor = 0;
    private byte selectedIndex;
    private static BattleScene instance;
    /**
     * Position offsets grouped by unit count: group n holds n+1 (x, y) pairs, up to five, all with
     * negative x.
     */
    private final byte[][][] opponentFormations = {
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
     * Party positions as offsets from 120,160; rows cover one to three members, so initParty
     * needs a party size in that range.
     */
    private final byte[][][] partyFormations = {
        {
            {50, 35}
        }, {
            {40, 55}, {60, 15}
        }, {
            {30, 70}, {50, 35}, {70, 0}
        }
    };
    private boolean blackBackground = false;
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
    /**
     * Reset to zero when an opcode-43 tween runs out.
     */
    private byte effectCount = 0;
    /**
     * Number of labels queued in labelQueue.
     */
    private byte labelCount = 0;
    /**
     * Consumed by opcode 44: true lets the following rows run once and clears the flag, false
     * skips ahead to the next opcode 54.
     */
    private boolean counterAttack = false;
    /**
     * True while the script waits on a condition that checkWait tests each tick.
     */
    private boolean awaitingCondition = false;
    /**
     * While true, runScript keeps executing rows in the same tick.
     */
    private boolean runningScript = true;
    /**
     * True while at least one eventQueue slot still has ticks left; updateTweens recomputes it
     * every tick.
     */
    private boolean tweensRunning = false;
    // scriptPc: script program counter
    private int scriptPc;
    // Script opcodes loaded from /d/sk.hy
    private byte[][] scriptRows;
    /**
     * Only [0] is used here, as the remaining ticks of an opcode-24 wait.
     */
    private int[] counters = new int[10];
    /**
     * Pool of event slots with these columns: 0 state (0 means free), 1 source table (0
     * opponentStatus, 1 partyStatus), 2 row in that table, 3 scaled amount, 4 and 5 start point, 6 and 7
     * end point, 8 display kind. Null until ensureArrays runs.
     */
    private int[][] eventQueue;
    /**
     * Opcode that owns each eventQueue slot, which selects how updateTweens advances it.
     */
    private byte[] slotOpcodes;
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

    // ── 对手属性 ─────────────────────────────────────

    private int getOpponentActionEntry(int idx, int pos) {
        // Reads column pos of the monsterData row chosen by opponentStats[idx][0]; resolveSkill uses
        // column 3 as the row into GameData.itemData.
        return GameData.monsterData[opponentStats[idx][0]][pos];
    }

    private int getOpponentSpeed(int idx) {
        // A zero percent means no modifier; otherwise the base is scaled with truncation, e.g.
        // base 75 at 133 gives 75*133/100 = 99.
        if (opponentStatus[idx][4][0] == 0) {
            return opponentStats[idx][1];
        }
        return opponentStats[idx][1] * opponentStatus[idx][4][0] / 100;
    }

    private int getOpponentSkillFactor(int idx) {
        return opponentStats[idx][5];
    }

    private int getOpponentEvasion(int idx) {
        // Flat bonus in opponentStatus row 5 plus base column 2, as getMemberEvasion.
        return opponentStatus[idx][5][0] + opponentStats[idx][2];
    }

    private int getOpponentMaxHp(int idx) {
        return opponentStats[idx][7];
    }

    private int getOpponentCritRate(int idx) {
        return opponentStatus[idx][6][0] + opponentStats[idx][3];
    }

    private int getOpponentCounterRate(int idx) {
        return opponentStatus[idx][9][0] + opponentStats[idx][4];
    }

    private int getOpponentAttack(int idx) {
        // Same percent rule as getOpponentSpeed, using modifier row 7 and base column 8.
        if (opponentStatus[idx][7][0] == 0) {
            return opponentStats[idx][8];
        }
        return opponentStats[idx][8] * opponentStatus[idx][7][0] / 100;
    }

    private int getOpponentDefense(int idx) {
        // Percent modifier row 8 applied to base column 9; zero keeps the base unchanged.
        if (opponentStatus[idx][8][0] == 0) {
            return opponentStats[idx][9];
        }
        return opponentStats[idx][9] * opponentStatus[idx][8][0] / 100;
    }

    private int getOpponentSkillPower(int idx) {
        return opponentStats[idx][10];
    }

    // ── 队员属性（基于 memberStats 表）─────────────────────

    private int getMemberSkillEntry(int idx, int pos) {
        return GameData.classSkills[memberStats[idx][0]][pos];
    }

    private int getMemberSpeed(int idx) {
        // Applies partyStatus then memberModifiers, each truncating and each skipped when 0, e.g. base
        // 100, 50 then 150 gives 50 then 75.
        int ret = memberStats[idx][1];
        if (partyStatus[idx][4][0] != 0) {
            ret = ret * partyStatus[idx][4][0] / 100;
        }
        if (memberModifiers[idx][4][0] != 0) {
            ret = ret * memberModifiers[idx][4][0] / 100;
        }
        return ret;
    }

    private int getMemberEvasion(int idx) {
        // Purely additive: the base plus both layers' row 5 values, with no percent scaling.
        return memberStats[idx][2] + memberModifiers[idx][5][0] + partyStatus[idx][5][0];
    }

    private int getMemberCritRate(int idx) {
        return memberStats[idx][3] + memberModifiers[idx][6][0] + partyStatus[idx][6][0];
    }

    private int getMemberCounterRate(int idx) {
        return memberStats[idx][4] + memberModifiers[idx][9][0] + partyStatus[idx][9][0];
    }

    private int getMemberSkillFactor(int idx) {
        return memberStats[idx][5];
    }

    private int getMemberMaxHp(int idx) {
        return memberStats[idx][7];
    }

    private int getMemberAttack(int idx) {
        int ret = memberStats[idx][8];
        if (partyStatus[idx][7][0] != 0) {
            ret = ret * partyStatus[idx][7][0] / 100;
        }
        if (memberModifiers[idx][7][0] != 0) {
            ret = ret * memberModifiers[idx][7][0] / 100;
        }
        return ret;
    }

    private int getMemberDefense(int idx) {
        // Same two-layer percent chain as getMemberSpeed, on modifier row 8 and base column 9.
        int ret = memberStats[idx][9];
        if (partyStatus[idx][8][0] != 0) {
            ret = ret * partyStatus[idx][8][0] / 100;
        }
        if (memberModifiers[idx][8][0] != 0) {
            ret = ret * memberModifiers[idx][8][0] / 100;
        }
        return ret;
    }

    private int getMemberSkillPower(int idx) {
        return memberStats[idx][10];
    }

    // ── 队伍数值 ─────────────────────────────────────────────────────

    private static int getMemberHp(int idx) {
        // Translates the battle slot to a party member through PartyManager.partyMembers and returns that
        // member's PartyManager.currentHp; the next three helpers do the same for rage, mp and level.
        return PartyManager.currentHp[PartyManager.partyMembers[idx]];
    }

    private static int getMemberRage(int idx) {
        return PartyManager.rage[PartyManager.partyMembers[idx]];
    }

    private static int getMemberMp(int idx) {
        return PartyManager.currentMp[PartyManager.partyMembers[idx]];
    }

    private static int getMemberLevel(int idx) {
        return PartyManager.unitLevel[PartyManager.partyMembers[idx]];
    }

    private int getOpponentHp(int idx) {
        return opponentStats[idx][13];
    }

    // ── 状态效果 ─────────────────────────────────────────────────────────

    // -1 解毒，-2 解除迟缓，-3 解除虚弱
    private void clearEffect(int idx, int type) {
        // Zeroes both value and duration of a single partyStatus row (8, 4 or 1 for codes -3, -2,
        // -1); any other code changes nothing.
        switch (type) {
            case -3:
                partyStatus[idx][8][0] = 0;
                partyStatus[idx][8][1] = 0;
                break;
            case -2:
                partyStatus[idx][4][0] = 0;
                partyStatus[idx][4][1] = 0;
                break;
            case -1:
                partyStatus[idx][1][0] = 0;
                partyStatus[idx][1][1] = 0;
                break;
        }
    }

    // ── 资源修改 ─────────────────────────────────────────────────────────

    private static void addRage(int idx, int val) {
        PartyManager.rage[PartyManager.partyMembers[idx]] += val;
        // Clamps only from above at 100; a negative val can leave rage below zero.
        if (PartyManager.rage[PartyManager.partyMembers[idx]] > 100) {
            PartyManager.rage[PartyManager.partyMembers[idx]] = 100;
        }
    }

    private void addHp(int idx, int val) {
        PartyManager.currentHp[PartyManager.partyMembers[idx]] += val;
        // Result is held between 0 and memberStats[idx][7], e.g. hp 30 with cap 50 and val 40
        // ends at 50, and val -40 ends at 0.
        if (PartyManager.currentHp[PartyManager.partyMembers[idx]] > memberStats[idx][7]) {
            PartyManager.currentHp[PartyManager.partyMembers[idx]] = memberStats[idx][7];
        } else if (PartyManager.currentHp[PartyManager.partyMembers[idx]] <= 0) {
            PartyManager.currentHp[PartyManager.partyMembers[idx]] = 0;
        }
    }

    private boolean addMp(int idx, int val) {
        PartyManager.currentMp[PartyManager.partyMembers[idx]] += val;
        // Clamps to memberStats[idx][6] from above; a result below zero is refused as a whole
        // instead of being clamped.
        if (PartyManager.currentMp[PartyManager.partyMembers[idx]] > memberStats[idx][6]) {
            PartyManager.currentMp[PartyManager.partyMembers[idx]] = memberStats[idx][6];
        } else if (PartyManager.currentMp[PartyManager.partyMembers[idx]] < 0) {
            // 不足时撤销本次扣除
            PartyManager.currentMp[PartyManager.partyMembers[idx]] -= val;
            return false;
        }
        return true;
    }

    private void addOpponentHp(int idx, int delta)
    {
        opponentStats[idx][13] += delta;
        // Holds [13] at or below [7]; the next check stops it going negative.
        opponentStats[idx][13] = (opponentStats[idx][13] > opponentStats[idx][7]) ? opponentStats[idx][7] : opponentStats[idx][13];
        if (opponentStats[idx][13] <= 0) {
            opponentStats[idx][13] = 0;
        }
    }

    // ── 中毒伤害结算 ──────────────────────────────────────────

    private void tickMemberPoison(int idx) {
        // Poison tick for a party member: damage is getMemberMaxHp times the poison percent in row
        // 1, e.g. 200 at 10 gives 20. It is computed before the turn count drops, so the tick that
        // clears the poison still deals damage.
        int dmg = getMemberMaxHp(idx) * partyStatus[idx][1][0] / 100;
        partyStatus[idx][1][1]--;
        // Duration runs down past zero, so a count of n gives n+1 ticks before both fields reset.
        if (partyStatus[idx][1][1] < 0) {
            partyStatus[idx][1][0] = 0;
            partyStatus[idx][1][1] = 0;
        }
        // Stores the tick as a kind-0 result and marks this unit as the one acting.
        partyStatus[idx][2][0] = 0;
        partyStatus[idx][2][1] = (short) dmg;
        activeUnit = partyUnits[idx];
    }

    private void tickOpponentPoison(int idx) {
        int dmg = getOpponentMaxHp(idx) * opponentStatus[idx][1][0] / 100;
        opponentStatus[idx][1][1]--;
        if (opponentStatus[idx][1][1] < 0) {
            opponentStatus[idx][1][0] = 0;
            opponentStatus[idx][1][1] = 0;
        }
        opponentStatus[idx][2][0] = 0;
        // With bossBattle on, the stored amount is cut to a fiftieth, e.g. 200 becomes 4.
        if (bossBattle) {
            opponentStatus[idx][2][1] = (short) (dmg / 50);
        } else {
            opponentStatus[idx][2][1] = (short) dmg;
        }
        activeUnit = opponentUnits[idx];
    }

    // ── 攻击结算 ────────────────────────────────────────────────────────

    private void resolveAttack(Sprite atk, Sprite def) {
        // Resolves a basic hit. Attacker and defender must be on opposite sides, because the
        // counter branch writes into the other side's layer using the attacker's spawnIndex.
        // Result kinds written to slot [2] are 0 normal, 1 boosted by the second roll, and 2 miss;
        // a miss leaves the stored amount as it was.
        switch (atk.type) {
            case 0:
                // An opponent supplies speed, attack and crit rate; a party member
                // supplies its own speed, attack and crit rate in the same slots.
                this.scratch[0] = this.getOpponentSpeed(atk.spawnIndex);
                this.scratch[1] = this.getOpponentAttack(atk.spawnIndex);
                this.scratch[2] = this.getOpponentCritRate(atk.spawnIndex);
                break;
            case 1:
                this.scratch[0] = this.getMemberSpeed(atk.spawnIndex);
                this.scratch[1] = this.getMemberAttack(atk.spawnIndex);
                this.scratch[2] = this.getMemberCritRate(atk.spawnIndex);
                break;
        }
        switch (def.type) {
            case 0:
                this.scratch[3] = this.getOpponentEvasion(def.spawnIndex);
                this.scratch[4] = this.getOpponentDefense(def.spawnIndex);
                // Miss when the roll exceeds 65 + speed - evasion, so equal values miss on rolls
                // above 65, and each point of speed over evasion lowers the miss chance.
                if (ImageUtil.randomRange(0, 99) > 65 + this.scratch[0] - this.scratch[3]) {
                    this.opponentStatus[def.spawnIndex][2][0] = 2;
                } else if (ImageUtil.randomRange(0, 99) < this.scratch[2]) {
                    this.opponentStatus[def.spawnIndex][2][0] = 1;
                    this.opponentStatus[def.spawnIndex][2][1] = (short) (this.scratch[1] * ImageUtil.randomRange(90, 110) / 100);
                } else {
                    this.opponentStatus[def.spawnIndex][2][0] = 0;
                    // Normal damage is m*m/(m+s) scaled by 90 to 110 percent, e.g. m 40 and s 10
                    // gives 1600/50 = 32 before the random scale.
                    this.opponentStatus[def.spawnIndex][2][1] = (short) (this.scratch[1] * this.scratch[1] / (this.scratch[1] + this.scratch[4]) * ImageUtil.randomRange(90, 110) / 100);
                }
                // Counter check: a roll under the defender's getOpponentCounterRate, with damage below its
                // opponentStats[13] value, sets counterAttack and stores counter damage on the attacker.
                if (ImageUtil.randomRange(0, 99) < this.getOpponentCounterRate(def.spawnIndex) && this.opponentStatus[def.spawnIndex][2][1] < this.getOpponentHp(def.spawnIndex)) {
                    this.counterAttack = true;
                    this.scratch[5] = this.getOpponentMaxHp(def.spawnIndex);
                    this.scratch[6] = this.getOpponentHp(def.spawnIndex);
                    this.scratch[7] = this.getOpponentAttack(def.spawnIndex);
                    this.scratch[8] = this.getMemberDefense(atk.spawnIndex);
                    this.partyStatus[atk.spawnIndex][2][0] = 0;
                    // Counter factor grows as the current value drops below the maximum: with max
                    // 100 and current 100 it is 1, so m 20 and defence 10 give 1*400/10 = 40, then
                    // 40*100/400 = 10.
                    this.partyStatus[atk.spawnIndex][2][1] = (short) ((6 * (this.scratch[5] - this.scratch[6]) / this.scratch[5] + 1) * this.scratch[7] * this.scratch[7] / this.scratch[8] * ImageUtil.randomRange(90, 110) / 400);
                    break;
                }
                break;
            case 1:
                this.scratch[3] = this.getMemberEvasion(def.spawnIndex);
                this.scratch[4] = this.getMemberDefense(def.spawnIndex);
                if (ImageUtil.randomRange(0, 99) > 65 + this.scratch[0] - this.scratch[3]) {
                    this.partyStatus[def.spawnIndex][2][0] = 2;
                } else if (ImageUtil.randomRange(0, 99) < this.scratch[2]) {
                    this.partyStatus[def.spawnIndex][2][0] = 1;
                    this.partyStatus[def.spawnIndex][2][1] = (short) (this.scratch[1] * ImageUtil.randomRange(90, 110) / 100);
                } else {
                    this.partyStatus[def.spawnIndex][2][0] = 0;
                    this.partyStatus[def.spawnIndex][2][1] = (short) (this.scratch[1] * this.scratch[1] / (this.scratch[1] + this.scratch[4]) * ImageUtil.randomRange(90, 110) / 100);
                }
                // Mirror of the opponent-side counter, checking getMemberCounterRate and the party hp of the
                // defender's slot, and writing the result into opponentStatus for the attacker.
                if (ImageUtil.randomRange(0, 99) < this.getMemberCounterRate(def.spawnIndex) && this.partyStatus[def.spawnIndex][2][1] < this.getMemberHp(def.spawnIndex)) {
                    this.counterAttack = true;
                    this.scratch[5] = this.getMemberMaxHp(def.spawnIndex);
                    this.scratch[6] = this.getMemberHp(def.spawnIndex);
                    this.scratch[7] = this.getMemberAttack(def.spawnIndex);
                    this.scratch[8] = this.getOpponentDefense(atk.spawnIndex);
                    this.opponentStatus[atk.spawnIndex][2][0] = 0;
                    this.opponentStatus[atk.spawnIndex][2][1] = (short) ((6 * (this.scratch[5] - this.scratch[6]) / this.scratch[5] + 1) * this.scratch[7] * this.scratch[7] / this.scratch[8] * ImageUtil.randomRange(90, 110) / 400);
                    break;
                }
                break;
        }
    }

    /**
     * Resolves a skill. An opponent takes its skill row from itemData via monster column 3.
     * A party member uses classSkills column target as its row into skillStats, so target is a
     * column, not a defender index. In both tables, [1] is power, [2] the kind (0 attack, 1
     * recover, 2 status), [4] the status id and [5] the status chance in percent. Pairings with no
     * matching case leave the defender untouched.
     */
    private void resolveSkill(Sprite atk, Sprite def, int target)
    {
        switch (atk.type) {
            case 0: { // 对手
                short power = GameData.itemData[this.getOpponentActionEntry(atk.spawnIndex, 3)][1];
                switch (GameData.itemData[this.getOpponentActionEntry(atk.spawnIndex, 3)][2]) {
                    case 0: // 攻击
                        this.scratch[0] = this.getOpponentSkillFactor(atk.spawnIndex);
                        this.scratch[1] = this.getOpponentSkillPower(atk.spawnIndex);
                        this.scratch[2] = this.getOpponentAttack(atk.spawnIndex);
                        switch (def.type) {
                            case 1: // 队员
                                this.scratch[3] = this.getMemberDefense(def.spawnIndex);
                                this.scratch[4] = this.getMemberSkillPower(def.spawnIndex);
                                this.partyStatus[def.spawnIndex][2][0] = 0;
                                // Evaluated left to right with truncation, e.g. skill factor 10,
                                // skill power 20, power 5, defence 10, attack 30, defender's skill
                                // power 15 and roll 100:
                                // 10*25*20/10/10 = 50, *30/15 = 100, *100/1000 = 10.
                                this.partyStatus[def.spawnIndex][2][1] = (short) (this.scratch[0] * (this.scratch[1] + power) * this.scratch[1] / this.scratch[3] / 10 * this.scratch[2] / this.scratch[4] * ImageUtil.randomRange(90, 110) / 1000);
                                if (ImageUtil.randomRange(0, 99) < GameData.itemData[this.getOpponentActionEntry(atk.spawnIndex, 3)][5]) {
                                    this.partyStatus[def.spawnIndex][3][0] = GameData.itemData[this.getOpponentActionEntry(atk.spawnIndex, 3)][4];
                                    // On success the status duration is read from column 0 of
                                    // GameData.battleFrames for that status id; on failure slot
                                    // [3] is cleared, so an earlier status there is removed.
                                    this.partyStatus[def.spawnIndex][3][1] = GameData.battleFrames[this.partyStatus[def.spawnIndex][3][0]][0];
                                    break;
                                } else {
                                    this.partyStatus[def.spawnIndex][3][0] = 0;
                                    this.partyStatus[def.spawnIndex][3][1] = 0;
                                    break;
                                }
                        }
                        break;
                    case 1: // 恢复
                        switch (def.type) {
                            case 0: // 对手
                                // A recover result stores the skill power directly as the amount,
                                // with no stat scaling.
                                this.opponentStatus[def.spawnIndex][2][0] = 3; // 恢复
                                this.opponentStatus[def.spawnIndex][2][1] = power;
                                if (ImageUtil.randomRange(0, 99) < GameData.itemData[this.getOpponentActionEntry(atk.spawnIndex, 3)][5]) {
                                    this.opponentStatus[def.spawnIndex][3][0] = GameData.itemData[this.getOpponentActionEntry(atk.spawnIndex, 3)][4];
                                    this.opponentStatus[def.spawnIndex][3][1] = GameData.battleFrames[this.opponentStatus[def.spawnIndex][3][0]][0];
                                    break;
                                } else {
                                    this.opponentStatus[def.spawnIndex][3][0] = 0;
                                    this.opponentStatus[def.spawnIndex][3][1] = 0;
                                    break;
                                }
                        }
                        break;
                    case 2: // 状态
                        switch (def.type) {
                            case 0: // 对手
                                // Status-only skills change just slot [3]; slot [2] keeps whatever
                                // an earlier resolution left there.
                                if (ImageUtil.randomRange(0, 99) < GameData.itemData[this.getOpponentActionEntry(atk.spawnIndex, 3)][5]) {
                                    this.opponentStatus[def.spawnIndex][3][0] = GameData.itemData[this.getOpponentActionEntry(atk.spawnIndex, 3)][4];
                                    this.opponentStatus[def.spawnIndex][3][1] = GameData.battleFrames[this.opponentStatus[def.spawnIndex][3][0]][0];
                                    break;
                                } else {
                                    this.opponentStatus[def.spawnIndex][3][0] = 0;
                                    this.opponentStatus[def.spawnIndex][3][1] = 0;
                                    break;
                                }
                            // Each branch above ends in break, so case 0 never runs on into this
                            // party case.
                            case 1: // 队员
                                if (ImageUtil.randomRange(0, 99) < GameData.itemData[this.getOpponentActionEntry(atk.spawnIndex, 3)][5]) {
                                    this.partyStatus[def.spawnIndex][3][0] = GameData.itemData[this.getOpponentActionEntry(atk.spawnIndex, 3)][4];
                                    this.partyStatus[def.spawnIndex][3][1] = GameData.battleFrames[this.partyStatus[def.spawnIndex][3][0]][0];
                                    break;
                                } else {
                                    this.partyStatus[def.spawnIndex][3][0] = 0;
                                    this.partyStatus[def.spawnIndex][3][1] = 0;
                                    break;
                                }
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 1: { // 队员
                // Looked up again for every field read; all reads use the same row for a given
                // attacker and target.
                short power = GameData.skillStats[this.getMemberSkillEntry(atk.spawnIndex, target)][1];
                switch (GameData.skillStats[this.getMemberSkillEntry(atk.spawnIndex, target)][2]) {
                    case 0: // 攻击
                        this.scratch[0] = this.getMemberSkillFactor(atk.spawnIndex);
                        this.scratch[1] = this.getMemberSkillPower(atk.spawnIndex);
                        this.scratch[2] = this.getMemberAttack(atk.spawnIndex);
                        switch (def.type) {
                            case 0: // 对手
                                this.scratch[3] = this.getOpponentDefense(def.spawnIndex);
                                this.scratch[4] = this.getOpponentSkillPower(def.spawnIndex);
                                this.opponentStatus[def.spawnIndex][2][0] = 0;
                                this.opponentStatus[def.spawnIndex][2][1] = (short) (this.scratch[0] * (this.scratch[1] + power) * this.scratch[1] / this.scratch[3] / 10 * this.scratch[2] / this.scratch[4] * ImageUtil.randomRange(90, 110) / 1000);
                                if (ImageUtil.randomRange(0, 99) < GameData.skillStats[this.getMemberSkillEntry(atk.spawnIndex, target)][5]) {
                                    this.opponentStatus[def.spawnIndex][3][0] = GameData.skillStats[this.getMemberSkillEntry(atk.spawnIndex, target)][4];
                                    this.opponentStatus[def.spawnIndex][3][1] = GameData.battleFrames[this.opponentStatus[def.spawnIndex][3][0]][0];
                                    break;
                                } else {
                                    this.opponentStatus[def.spawnIndex][3][0] = 0;
                                    this.opponentStatus[def.spawnIndex][3][1] = 0;
                                    break;
                                }
                        }
                        break;
                    case 1: // 恢复
                        switch (def.type) {
                            case 1: // 队员
                                this.partyStatus[def.spawnIndex][2][0] = 3; // 恢复
                                this.partyStatus[def.spawnIndex][2][1] = power;
                                break;
                        }
                        break;
                    case 2: // 状态
                        switch (def.type) {
                            case 0: // 对手
                                if (ImageUtil.randomRange(0, 99) < GameData.skillStats[this.getMemberSkillEntry(atk.spawnIndex, target)][5]) {
                                    this.opponentStatus[def.spawnIndex][3][0] = GameData.skillStats[this.getMemberSkillEntry(atk.spawnIndex, target)][4];
                                    this.opponentStatus[def.spawnIndex][3][1] = GameData.battleFrames[this.opponentStatus[def.spawnIndex][3][0]][0];
                                    break;
                                } else {
                                    this.opponentStatus[def.spawnIndex][3][0] = 0;
                                    this.opponentStatus[def.spawnIndex][3][1] = 0;
                                    break;
                                }
                            case 1: // 队员
                                if (ImageUtil.randomRange(0, 99) < GameData.skillStats[this.getMemberSkillEntry(atk.spawnIndex, target)][5]) {
                                    this.partyStatus[def.spawnIndex][3][0] = GameData.skillStats[this.getMemberSkillEntry(atk.spawnIndex, target)][4];
                                    this.partyStatus[def.spawnIndex][3][1] = GameData.battleFrames[this.partyStatus[def.spawnIndex][3][0]][0];
                                    break;
                                } else {
                                    this.partyStatus[def.spawnIndex][3][0] = 0;
                                    this.partyStatus[def.spawnIndex][3][1] = 0;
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
     * Resolves a party member's rage-based attack on an opponent. Only type-1 attackers and type-0
     * defenders fill scratch, so other pairings compute from values left by earlier calls. The
     * result is always written to opponentStatus.
     */
    private void resolveQigong(Sprite atk, Sprite def) {
        switch (atk.type) {
            case 1:
                this.scratch[0] = this.getMemberCritRate(atk.spawnIndex);
                this.scratch[1] = this.getMemberAttack(atk.spawnIndex);
                this.scratch[2] = this.getMemberRage(atk.spawnIndex);
                break;
            default:
                break;
        }
        switch (def.type) {
            case 0:
                this.scratch[3] = this.getOpponentDefense(def.spawnIndex);
                break;
            default:
                break;
        }
        this.opponentStatus[def.spawnIndex][2][0] = 0;
        // The shift binds after the product, so the threshold is ((400 - defence) * crit rate) >> 2,
        // e.g. defence 0 and crit rate 1 give 100.
        if (ImageUtil.randomRange(0, 99) < (400 - this.scratch[3]) * this.scratch[0] >> 2) {
            // Rage adds 50 percent only at a full 100, since rage/100 truncates: rage 100, attack
            // 40 and roll 100 give 150*40*100/5000 = 120.
            this.opponentStatus[def.spawnIndex][2][1] = (short) ((this.scratch[2] / 100 * 50 + this.scratch[2]) * this.scratch[1] * ImageUtil.randomRange(90, 110) / 5000);
        } else {
            // Here the defender's defence is divided down by rage, e.g. rage 100, attack 40, defence
            // 20 give 4000/40*40/(40+10) = 80, scaled 90 to 100 percent.
            this.opponentStatus[def.spawnIndex][2][1] = (short) (this.scratch[2] * this.scratch[1] / 40 * this.scratch[1] / (this.scratch[1] + this.scratch[3] / (1 + this.scratch[2] / 100)) * ImageUtil.randomRange(90, 100) / 100);
        }
    }

    // ── 渲染辅助 ──────────────────────────────────────────

    private void addLabel(short idx, short x, short y) {
        // Writes at the current label count with no bound check; the count and labelsPending stay
        // set until drawLabels resets the count.
        this.labelQueue[this.labelCount][0] = idx;
        this.labelQueue[this.labelCount][1] = x;
        this.labelQueue[this.labelCount][2] = y;
        this.labelCount++;
        this.labelsPending = true;
    }

    private void addEffect(short type, short value, short x, short y) {
        // Appends at effectCount and sets effectsPending; the entry lives only until the next drawEffects.
        this.effectQueue[this.effectCount][0] = type;
        this.effectQueue[this.effectCount][1] = value;
        this.effectQueue[this.effectCount][2] = x;
        this.effectQueue[this.effectCount][3] = y;
        this.effectCount++;
        this.effectsPending = true;
    }

    private void drawLabels(Graphics g) {
        for (byte i = 0; i < this.labelCount; i++) {
            // Each label's text comes from GameData.battleNames by the queued index; resetting the
            // count afterwards means every label is drawn exactly once.
            GraphicsUtil.drawOutlinedText(g, GameData.battleNames[this.labelQueue[i][0]], this.labelQueue[i][1], this.labelQueue[i][2], 17, 2138025, 0);
        }
        this.labelCount = 0;
    }

    private void drawEffects(Graphics g) {
        for (byte i = 0; i < this.effectCount; i++) {
            // Each type draws its icon to the left of x, then the number where the type has one;
            // type 2 draws the icon only, and type 5 or unknown types draw nothing but are still
            // dropped.
            switch (this.effectQueue[i][0]) {
                case 0:
                    GraphicsUtil.drawFrame(g, GameData.uiImages[1], 83, 0, 7, 7, 0, this.effectQueue[i][2] - 7, this.effectQueue[i][3]);
                    GraphicsUtil.drawNumber(g, this.effectQueue[i][1], this.effectQueue[i][2], this.effectQueue[i][3], 1, 0);
                    break;
                case 1:
                    GraphicsUtil.drawFrame(g, GameData.uiImages[0], 132, 0, 12, 14, 0, this.effectQueue[i][2] - 16, this.effectQueue[i][3]);
                    GraphicsUtil.drawNumber(g, this.effectQueue[i][1], this.effectQueue[i][2] - 4, this.effectQueue[i][3], 0, 0);
                    break;
                case 2:
                    GraphicsUtil.drawFrame(g, GameData.uiImages[0], 144, 0, 39, 14, 0, this.effectQueue[i][2] - 17, this.effectQueue[i][3]);
                    break;
                case 3:
                    GraphicsUtil.drawFrame(g, GameData.uiImages[1], 76, 0, 7, 8, 0, this.effectQueue[i][2] - 7, this.effectQueue[i][3]);
                    GraphicsUtil.drawNumber(g, this.effectQueue[i][1], this.effectQueue[i][2], this.effectQueue[i][3], 1, 0);
                    break;
                case 4:
                    GraphicsUtil.drawFrame(g, GameData.uiImages[0], 120, 0, 12, 14, 0, this.effectQueue[i][2] - 16, this.effectQueue[i][3]);
                    GraphicsUtil.drawNumber(g, this.effectQueue[i][1], this.effectQueue[i][2] - 4, this.effectQueue[i][3], 0, 0);
                    break;
                case 6:
                    // The value field here holds the same -1/-2/-3 codes that clearEffect takes,
                    // picking the text to draw; the two longer texts shift left by a character
                    // width.
                    switch (this.effectQueue[i][1]) {
                        case -1:
                            GraphicsUtil.drawText(g, "解毒", this.effectQueue[i][2] - 4, this.effectQueue[i][3] - Layout.halfCharHeight, 0, 65280);
                            break;
                        case -2:
                            GraphicsUtil.drawText(g, "解除迟缓", this.effectQueue[i][2] - 4 - Layout.charWidth, this.effectQueue[i][3] - Layout.halfCharHeight, 0, 65280);
                            break;
                        case -3:
                            GraphicsUtil.drawText(g, "解除虚弱", this.effectQueue[i][2] - 4 - Layout.charWidth, this.effectQueue[i][3] - Layout.halfCharHeight, 0, 65280);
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
     * Does nothing when the scene is started; it is present to satisfy Scene.
     */
    public final void start() {
    }

/*
 * Runs one battle screen: it loads resources one step per frame, then runs and paints the screen
 * that `state` selects. `update` and `paint` both branch on the shared `state`, `step` and
 * `cursor` bytes, so one change of these moves the logic and the picture together. Painting stacks
 * layers in a fixed order: background, Y-sorted sprites, info bar, gauge markers, party panel,
 * then a sub-menu or target arrows. `stop` releases every sprite and table and must only follow a
 * completed load, since it dereferences the unit arrays built in loading steps 5 to 9.
 */

	/**
	 * Markers lie on a track at x = 70 + min(gauge, 800) / 8. For example, a gauge of 400 gives x
	 * = 120, and 800 or more gives x = 170. Raised markers move with GameView.frameCounter and the
	 * others stay at a fixed height.
	 */
	private void drawMarkers(Graphics g) {
		GameUi.getInstance().drawBox(g, 25, 65, 60, 110, 6);
		g.setColor(0xcfa482);

		for (byte i = 0; i < opponentUnits.length; i++) {
			opponentRaised[i] = false;
		}

		for (byte i = 0; i < partyUnits.length; i++) {
			memberRaised[i] = false;
		}
		switch (this.state) {
			case 2:
				// In state 2 the unit at currentMember is always raised. Targets are raised only in
				// step 3, or in steps 4 to 6 once cursor is 1.
				memberRaised[this.currentMember] = true;
				switch (this.step) {
					case 3:
						opponentRaised[targets[0][1]] = true;
						break;
					case 4:
					case 5:
					case 6:
						if (this.cursor == 1) {
							for (int j = 0; j < this.targetCount; j++) {
								switch (targets[j][0]) {
									case 0:
										opponentRaised[targets[j][1]] = true;
										break;
									case 1:
										memberRaised[targets[j][1]] = true;
										break;
									default:
										break;
								}
							}
						}
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		for (byte i = 0; i < opponentUnits.length; i++) {
			// A first entry of -1 marks an empty slot. Such slots are skipped here, in
			// drawOpponentHpBars and in drawStatusIcons.
			if (this.opponentStatus[i][0][0] != -1) {
				short gauge;
				if (this.opponentGauges[i] > 800)
					gauge = 800;
				else
					gauge = opponentGauges[i];
				if (this.opponentRaised[i]) {
					g.drawImage(this.markerImages[5],
							70 + (gauge >> 3), 70 - (GameView.frameCounter >> 4) - 4, 0x11);
				} else {
					g.drawImage(this.markerImages[4],
							70 + (gauge >> 3), 66, 0x11);
				}
			}
		}

		for (byte i = 0; i < partyUnits.length; i++) {
			if (this.partyStatus[i][0][0] != -1) {
				short gauge;
				if (this.memberGauges[i] > 800)
					gauge = 800;
				else
					gauge = this.memberGauges[i];
				if (this.memberRaised[i]) {
					// Uses the colour set at the top of this method to paint a rounded backing
					// behind the raised icon.
					g.fillRoundRect(64 + (gauge >> 3), 70 +
							(GameView.frameCounter >> 4) - 27, 12, 16, 10, 10);
					g.drawImage(
							this.markerImages[PartyManager.partyMembers[i]],
							70 + (gauge >> 3), 70 +
									(GameView.frameCounter >> 4) - 10, 0x21);
				} else {
					g.drawImage(
							this.markerImages[PartyManager.partyMembers[i]],
							70 + (gauge >> 3), 60, 0x21);
				}
			}
		}
	}

	/**
	 * Sorts first so that lower sprites overlap higher ones. When screenShake is set, one offset
	 * pair from ImageUtil.randomRange(-2, 2) is picked per frame and shared by all sprites. Each
	 * sprite is shifted, painted and shifted back, so stored positions never drift.
	 */
	private void drawUnits(Graphics g) {
		sortDrawOrder();

		if (this.screenShake) {
			this.shakeX = (byte) ImageUtil.randomRange(-2, 2);
			this.shakeY = (byte) ImageUtil.randomRange(-2, 2);
		}
		for (int i = 0; i < this.drawOrder.length; i++) {
			this.drawOrder[i].updateAnimation();
			if (this.screenShake) {
				this.drawOrder[i].translate(this.shakeX, this.shakeY);
			}
			this.drawOrder[i].paintWorld(g);
			if (this.screenShake) {
				this.drawOrder[i].translate(-this.shakeX, -this.shakeY);
			}
			if (this.state == 2) {
				drawStatusIcons(g, this.drawOrder[i]);
			}
		}
	}

	/**
	 * Draws an HP bar above each opponent still standing.
	 */
	private void drawOpponentHpBars(Graphics g) {
		for (byte i = 0; i < opponentUnits.length; i++) {
			if (this.opponentStatus[i][0][0] != -1) {
				int width;
				int x;

				// Width is half of stat 13 scaled to 46 over stat 7. For example, 30 of 60 gives
				// 1380 / 60 = 23, then 11. Equal values give 23. Stat 7 must be nonzero or the
				// division throws.
				width = opponentStats[i][13] * 46;

				width /= opponentStats[i][7];

				width >>= 1;
				x = opponentPositions[i][0] - 12;
				GameUi.drawGauge(g, x,
						this.opponentPositions[i][1] - 53, Layout.palette[0],
						Layout.palette[1], width, 23);
			}
		}
	}

	/**
	 * The HUD is always drawn first, and the overlay depends on step. On every arrow,
	 * ((frameCounter >> 2) % 2) << 1 shifts x by 0 or 2 pixels, switching every 4 frames.
	 */
	private void drawBattle(Graphics g) {
		drawBattleHud(g);
		switch (this.step) {
			case 3:
				if (!this.attackFinished) {
					drawOpponentHpBars(g);
					// In step 3 the arrow is shown until attackFinished is set, over the first
					// queued opponent.
					g.drawImage(this.arrowImage, this.opponentUnits[this.targets[0][1]].posX + 15 + (((GameView.frameCounter >> 2) % 2) << 1), this.opponentUnits[this.targets[0][1]].posY - 30, 0);
				}
				break;
			case 1:
				drawOpponentHpBars(g);

				this.commandMenu.paintWorld(g);
				this.commandMenu.drawSequenceFrame(g, 6, (GameView.frameCounter % 8) >> 1);
				// Layer 7 is added only when getMemberRage returns 100 for currentMember.
				if (getMemberRage(this.currentMember) == 100)
					this.commandMenu.drawSequenceFrame(g, 7, (GameView.frameCounter % 8) >> 1);
				break;
			case 4:
				switch (this.cursor) {
					case 0:
						GameUi.getInstance().paintSkillList(g, currentMember, selectedIndex, usableCount);
						break;
					case 1:
						drawOpponentHpBars(g);
						for (byte i = 0; i < this.targetCount; i++) {
							switch (this.targets[i][0]) {
								case 0:
									g.drawImage(this.arrowImage, this.opponentUnits[this.targets[i][1]].posX + 15 + (((GameView.frameCounter >> 2) % 2) << 1), this.opponentUnits[this.targets[i][1]].posY - 30, 0);
									break;
								case 1:
									// Party arrows use only the 17 by 11 region of the arrow
									// image, drawn flipped horizontally and placed 30 pixels left
									// of the unit.
									GraphicsUtil.drawFrame(g,
											this.arrowImage, 0, 0, 17, 11,
											DirectGraphics.FLIP_HORIZONTAL, this.partyUnits[this.targets[i][1]].posX - 30 +
													(((GameView.frameCounter >> 2) % 2) << 1),
											this.partyUnits[this.targets[i][1]].posY - 30);
									break;
								default:
									break;
							}
						}
						break;
					default:
						break;
				}
				return;
			case 5:
				switch (this.cursor) {
					case 0:
						GameUi.getInstance().paintSpecialSkills(g, this.currentMember, this.selectedIndex);
						break;
					case 1:
						drawOpponentHpBars(g);
						g.drawImage(this.arrowImage, this.opponentUnits[this.targets[0][1]].posX + 15 + (((GameView.frameCounter >> 2) % 2) << 1), this.opponentUnits[this.targets[0][1]].posY - 30, 0);
						break;
					default:
						break;
				}
				break;
			case 6:
				switch (this.cursor) {
					case 0:
						GameUi.getInstance().paintBag(g, this.selectedIndex);
						break;
					case 1:
						for (byte i = 0; i < this.targetCount; i++) {
							switch (targets[i][0]) {
								case 0:
									g.drawImage(this.arrowImage, this.opponentUnits[this.targets[i][1]].posX + 15 + (((GameView.frameCounter >> 2) % 2) << 1), this.opponentUnits[this.targets[i][1]].posY - 30, 0);
									break;
								case 1:
									GraphicsUtil.drawFrame(g,
											this.arrowImage, 0, 0, 17, 11,
											DirectGraphics.FLIP_HORIZONTAL, this.partyUnits[this.targets[i][1]].posX - 30 +
													(((GameView.frameCounter >> 2) % 2) << 1),
											this.partyUnits[this.targets[i][1]].posY - 30);
									break;
								default:
									break;
							}
						}
						break;
					default:
						break;
				}
				break;
			case 7:
				GameUi.getInstance().paintBattleShop(g);
				break;
			default:
				break;
		}
	}

	/**
	 * Later calls cover earlier ones. blackBackground swaps the background image for a full black
	 * fill. Party columns are 73 pixels apart, one per PartyManager.partyMembers entry.
	 */
	private void drawBattleHud(Graphics g) {
		if (this.blackBackground) {
			g.setColor(0x0);
			g.fillRect(0, 0, 240, 320);
		} else {
			g.drawImage(this.backgroundImage, 120, 30, 0x11);
		}

		drawUnits(g);

		// 信息栏
		GameUi.getInstance().drawBox(g, 23, 0, 0, 240, 30);
		GraphicsUtil.drawText(g, this.infoText, 6, 15 - Layout.halfCharHeight, 0x14, 0xffffff);

		this.drawMarkers(g);
		// 将领信息
		GameUi.getInstance().drawBox(g, 24, 0, 250, 240, 70);
		for (byte i = 0; i < PartyManager.partyMembers.length; i++) {
			g.drawImage(this.portraitImages[i], 22 + 73 * i, 255, 0);
			GameUi.getInstance().paintGauges(g, 12 + 73 * i, 275, PartyManager.partyMembers[i]);
		}
	}

	/**
	 * Counts the icons already drawn for the current sprite so that each new icon takes the next
	 * slot.
	 */
	private byte iconSlot = 0;

	/**
	 * Status rows are tested in a fixed order, and each nonzero row adds the next icon. Party
	 * sprites can add icon 6, when their modifier slot starts with -1, and icon 7 from modifier
	 * row 8.
	 */
	private void drawStatusIcons(Graphics g, Sprite sprite) {
		this.iconSlot = 0;
		switch (sprite.type) {
			case 0:
				if (this.opponentStatus[sprite.spawnIndex][0][0] == -1)
					return;
				if (this.opponentStatus[sprite.spawnIndex][1][0] != 0) {
					drawStatusIcon(g, sprite, 2, this.iconSlot);
					this.iconSlot++;
				}
				if (this.opponentStatus[sprite.spawnIndex][4][0] != 0) {
					drawStatusIcon(g, sprite, 4, this.iconSlot);
					this.iconSlot++;
				}
				if (this.opponentStatus[sprite.spawnIndex][6][0] != 0) {
					drawStatusIcon(g, sprite, 1, this.iconSlot);
					this.iconSlot++;
				}
				if (this.opponentStatus[sprite.spawnIndex][8][0] != 0) {
					drawStatusIcon(g, sprite, 3, this.iconSlot);
					this.iconSlot++;
				}
				if (this.opponentStatus[sprite.spawnIndex][7][0] != 0) {
					drawStatusIcon(g, sprite, 5, this.iconSlot);
					this.iconSlot++;
				}
				if (this.opponentStatus[sprite.spawnIndex][5][0] != 0) {
					drawStatusIcon(g, sprite, 0, this.iconSlot);
					this.iconSlot++;
				}
				break;
			case 1:
				if (this.partyStatus[sprite.spawnIndex][0][0] == -1)
					return;
				if (this.partyStatus[sprite.spawnIndex][1][0] != 0) {
					this.drawStatusIcon(g, sprite, 2, this.iconSlot);
					this.iconSlot++;
				}
				if (this.partyStatus[sprite.spawnIndex][4][0] != 0) {
					this.drawStatusIcon(g, sprite, 4, this.iconSlot);
					this.iconSlot++;
				}
				if (this.partyStatus[sprite.spawnIndex][6][0] != 0) {
					this.drawStatusIcon(g, sprite, 1, this.iconSlot);
					this.iconSlot++;
				}
				if (this.partyStatus[sprite.spawnIndex][8][0] != 0) {
					this.drawStatusIcon(g, sprite, 3, this.iconSlot);
					this.iconSlot++;
				}
				if (this.partyStatus[sprite.spawnIndex][7][0] != 0) {
					this.drawStatusIcon(g, sprite, 5, this.iconSlot);
					this.iconSlot++;
				}
				if (this.partyStatus[sprite.spawnIndex][5][0] != 0) {
					this.drawStatusIcon(g, sprite, 0, this.iconSlot);
					this.iconSlot++;
				}
				if (this.memberModifiers[sprite.spawnIndex][0][0] == -1) {
					this.drawStatusIcon(g, sprite, 6, this.iconSlot);
					this.iconSlot++;
				}
				if (this.memberModifiers[sprite.spawnIndex][8][0] != 0) {
					this.drawStatusIcon(g, sprite, 7, this.iconSlot);
					this.iconSlot++;
				}
				break;
			default:
				break;
		}
	}

	// 状态图标每行三个，排在单位上方
	private void drawStatusIcon(Graphics g, Sprite sprite, int index, int iconSlot) {
		GraphicsUtil.drawFrame(g, this.iconImage, index * 9, 0, 9, 9, 0,
				sprite.posX - 15 + (10 * (((iconSlot % 3) == 0) ? 1 : ((iconSlot % 3) == 1) ? 2 : 0)),
				sprite.posY - 65 - (10 * (iconSlot / 3)));
	}

	/**
	 * The sprite arrays are released and then set to null, so a second call before the next load
	 * would throw on the first loop.
	 */
	public final void stop() {
		this.iconImage = null;
		this.drawOrder = null;

		for (byte i = 0; i < this.opponentUnits.length; i++) {
			this.opponentUnits[i].release();
		}
		this.opponentUnits = null;
		for (byte i = 0; i < this.partyUnits.length; i++) {
			this.partyUnits[i].release();
		}
		this.partyUnits = null;
		for (byte i = 0; i < this.skillSprites.length; i++) {
			this.skillSprites[i].release();
		}
		this.skillSprites = null;
		for (byte i = 0; i < this.portraitImages.length; i++) {
			this.portraitImages[i] = null;
		}
		this.portraitImages = null;
		for (byte i = 0; i < this.markerImages.length; i++) {
			this.markerImages[i] = null;
		}
		this.markerImages = null;
		this.arrowImage = null;
		this.actionLog = null;
		this.opponentRaised = null;
		this.memberRaised = null;
		this.bossIds = null;
		this.bossExpFactors = null;
		this.bossDrops = null;
		this.opponentNames = null;
		this.opponentStats = null;
		this.memberStats = null;
		this.opponentGauges = null;
		this.opponentPositions = null;
		this.memberPositions = null;
		this.targets = null;
		this.opponentStatus = null;
		this.partyStatus = null;
		this.memberModifiers = null;
		this.scriptRows = null;
		this.eventQueue = null;
		this.slotOpcodes = null;
		this.commandMenu.release();
		this.commandMenu = null;

		this.backgroundImage = null;
		// Resets the frame timer so that the time spent freeing memory is not counted by the next
		// scene.
		GameView.getInstance().resetFrameTimer();
	}

	/**
	 * The message panel is drawn last, after the state branch, so it covers any screen while
	 * GameScene.showMessage is set.
	 */
	public final void paint(Graphics g) {
		switch (this.state) {
			case 0:
				GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0);
				GraphicsUtil.drawText(g, "\u65b0\u56db\u5c0f\u795e\u6355\u4e4b\u540d\u5251\u5c71\u5e84", 120, 5, 0x11, 0xfada89);
				g.setColor(0xffffff);
				byte charsPerLine = (byte) (230 / Layout.charWidth);
				for (byte i = 0; i < GameScene.tips[ GameScene.tipIndex].length ; i++) {
					g.drawChar(GameScene.tips[GameScene.tipIndex][i],
							5 + (Layout.charWidth * (i % charsPerLine)),
							10 + (Layout.charHeight + Layout.charHeight * (i / charsPerLine)), 0x14);
				}
				// The percentage is step*10, so it reads 0 to 100 over loading steps 0 to 10.
				GraphicsUtil.drawText(g, "\u52a0\u8f7d\u4e2d     " + (this.step * 10) + "%", 235, 317 - Layout.charHeight, 0x18, 0x384d7a);
				break;
			case 2:
				drawBattle(g);
				break;
			case 7:
				GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0);
				GraphicsUtil.drawText(g, "\u6e38\u620f\u7ed3\u675f\uff01", 120, 160, 0x41, 0xffffff);
				break;
			case 9:
				drawHud(g);
				break;
			case 6:
			case 8:
			case 10:
				ShopMenu.getInstance().paint(g);
				break;
			default:
				drawBattleHud(g);
				break;
		}

		if (GameScene.getInstance().showMessage) {
			TextPanel.getInstance().render(g);
		}
	}

	private void drawHud(Graphics g) {
		drawBattleHud(g);
		if (this.effectsPending) {
			drawEffects(g);
		}
		if (this.labelsPending) {
			drawLabels(g);
		}
	}

	/**
	 * Turns on the shared random offset in drawUnits.
	 */
	private boolean screenShake = false; // 画面抖动标志

	// 按纵坐标排序绘制顺序
	private void sortDrawOrder()

	{
		for (byte i = 0; i < this.drawOrder.length - 1; i++) {
			byte minIndex = i;
			for (byte j = (byte) (i + 1); j < this.drawOrder.length; j++) {
				if (this.drawOrder[j].posY < this.drawOrder[minIndex].posY)
					minIndex = j;
			}
			if (minIndex != i) {
				Sprite temp = this.drawOrder[i];
				this.drawOrder[i] = this.drawOrder[minIndex];
				this.drawOrder[minIndex] = temp;
			}
		}
	}

	/**
	 * This and shakeY hold the x and y shake offsets that drawUnits picks and then undoes.
	 */
	private byte shakeX = 0;

	private byte shakeY = 0;

	/**
	 * Called once per frame. Each state's branch either advances its own step or calls setState.
	 */
	public final void update() {

		switch (this.state) {
			case 0:
				loadStep();
				break;
			case 1:
				advanceGauges();
				break;
			case 2:
				runPartyTurn();
				break;
			case 3:
				runBattleTurn();
				break;
			case 5:
				// While a message is showing, input only goes to TextPanel.onConfirm. The log or
				// defeat sequence moves on one entry only after the panel has closed.
				if (!GameScene.getInstance().showMessage) {
					if (this.victory) {
						if (this.step < this.logCount) {
							switch (this.actionLog[this.step][0]) {
								case 0: {
									// The value shown is the amount logged as high and low bytes
									// in columns 2 and 3, and bossBattle multiplies it by 10. For
									// example, bytes 1 and 44 show 300, or 3000 in bossBattle.
									int exp = ((this.actionLog[this.step][2] & 0xff) << 8) | (this.actionLog[this.step][3] & 0xff);
									if (this.bossBattle)
										exp *= 10;
									TextPanel.getInstance().showDualText((GameData.heroNames[this.actionLog[this.step][1]] + "\u83b7\u5f97\u7ecf\u9a8c\uff1a").toCharArray(), ("" + exp).toCharArray());
									break;
								}
								case 1:
									TextPanel.getInstance().showDualText((GameData.heroNames[this.actionLog[this.step][1]] + "\u5347\u7ea7\u5230\uff1a").toCharArray(), ("" + this.actionLog[this.step][2] + "\u7ea7").toCharArray());
									break;
								case 2:
									TextPanel.getInstance().showIcons((GameData.heroNames[this.actionLog[this.step][1]] + "\u5b66\u4f1a\u6280\u80fd\uff1a").toCharArray(), GameData.skillNames[this.getMemberSkillEntry(this.actionLog[this.step][1], this.actionLog[this.step][2])]);
									break;
								case 3:
									TextPanel.getInstance().showIcons(("\u83b7\u5f97" + this.actionLog[this.step][3] + "\u4e2a").toCharArray(), TableLoader.itemNames[this.actionLog[this.step][1]][this.actionLog[this.step][2]]);
									break;
								case 4:
									TextPanel.getInstance().showDualText("\u80cc\u5305\u5df2\u6ee1,".toCharArray(), "\u83b7\u5f97\u7269\u54c1\u5931\u8d25\uff1a".toCharArray());
									break;
								case 5:
									TextPanel.getInstance().showDualText("\u83b7\u5f97\u91d1\u94b1\uff1a".toCharArray(), ("" + (((this.actionLog[this.step][1] & 0xff) << 8) | (this.actionLog[this.step][2] & 0xff))).toCharArray());
									break;
								default:
									break;
							}
							// Advances only after an entry has been shown. When step reaches
							// logCount, the else branch tears the scene down.
							this.step++;
						} else {
							GameView.getInstance().startEffect(1);
							this.stop();
							// bossBattle returns GameScene to state 6 and advances ScriptRunner.
							// Otherwise GameScene returns to state 1 without advancing the script.
							if (this.bossBattle) {
								GameScene.getInstance().setState( 6);
								Music.stop();
								Music.play( (byte) 1);
								ScriptRunner .getInstance().advance();
							} else {
								GameScene.getInstance().setState( 1);
								Music.stop();
								Music.play( (byte) 1);
							}
						}
					} else {
						// Defeat path: step 0 shows the defeat text, and step 1 opens the
						// purchase. State 6 falls through to the game-over state 7 when
						// ShopMenu.handleInput returns false.
						switch (this.step) {
							case 0:
								TextPanel.getInstance().showText( 1, "\u5168\u519b\u8986\u6ca1!".toCharArray());
								this.step = 1;
								break;
							case 1:
								ShopMenu.getInstance().start(ShopMenu.itemCodeFive, 1);
								this.setState( (byte) 6);
								break;
							case 2:
								setState( (byte) 7);
								break;
							default:
								break;
						}

					}
				} else {
					TextPanel.getInstance().onConfirm();
				}
				break;
			case 6:
				if (!ShopMenu.getInstance().handleInput()) {
					setState( (byte) 7);
				}
				break;
			case 7:
				// Waits for key code 400, then clears the game data caches, the objects and the
				// tile map before GameMenu becomes the next scene.
				if (GameView.consumeKey(400)) {
					this.stop();
					Music.stop();
					GameData.getInstance();
					GameData.clearCaches();
					GameData.getInstance().clearObjects();
					TileMap.getInstance().release();
					GameView.getInstance().nextScene = GameMenu.getInstance();
				}
				break;
			case 8:
				if (!ShopMenu.getInstance().handleInput()) {
					setState( (byte) 2);
				}
				break;
			case 9:
				runScript();
				break;
			case 10:
				if (!ShopMenu.getInstance().handleInput()) {
					// Cursor 0 resumes the player turn and cursor 1 goes to the script state 9.
					switch (this.cursor) {
						case 0:
							setState( (byte) 2);
							return;
						case 1:
							setState( (byte) 9);
							break;
						default:
							break;
					}
				}

				break;
			default:
				break;
		}
	}

	// 分步加载战斗资源，每帧执行一步
	private void loadStep() {
		switch (this.step) {
			case 0:
				// Stays set for the whole load and is cleared again in step 10.
				GameView.getInstance().throttleDisabled = true;
				GameView.getInstance().effectActive = false;
				GameScene.getInstance().showMessage = false;
				Music.stop();
				break;
			case 1:
				GameData.getInstance().loadMapData();
				break;
			case 2:
				{
					loadImages();
					GameUi.getInstance();
					GameUi.unloadImages();
				}
				break;
			case 3:
				GameView.getInstance().resetFrameTimer();
				// After the timer reset, yields so other threads run between heavy loading steps.
				Thread.yield();
				break;
			case 4:
				loadScript();
				break;
			case 5:
				initParty();
				break;
			case 6:
				// bossBattle sizes the opponent arrays from bossIds, while normal battles spawn the
				// battlers. Step 9 needs all three unit arrays to be non-null in either case.
				if (this.bossBattle) {
					allocateBossArrays();
				} else {
					spawnBattlers();
				}
				break;
			case 8:
				initSkillSprites();
				break;
			case 9:
				{
					// Merges the opponent, party and skill sprites into one array so that sorting and
					// painting treat them alike.
					this.drawOrder = new Sprite[this.opponentUnits.length + this.partyUnits.length + this.skillSprites.length];
					byte index = 0;
					for (int i = 0; i < this.opponentUnits.length; i++) {
						this.drawOrder[index] = this.opponentUnits[i];
						index++;
					}
					for (int i = 0; i < this.partyUnits.length; i++) {
						this.drawOrder[index] = this.partyUnits[i];
						index++;
					}
					for (int i = 0; i < this.skillSprites.length; i++) {
						this.drawOrder[index] = this.skillSprites[i];
						index++;
					}
					sortDrawOrder();
					GameView.getInstance().resetFrameTimer();
				}
				break;
			case 10:
				GameView.getInstance().throttleDisabled = false;
				setState((byte)1);
				Music.play( (byte) 3);
				return;
			default:
				break;
		}
		this.step++;
	}

  // Handles input and turn flow for the current battle step.
  private void runPartyTurn(){
	  switch (this.step) {
		    case 0:
		      // count down the timed status effects of the acting unit
		      for (byte idx = 4; idx < this.partyStatus[this.currentMember].length; idx++)
		        if (this.partyStatus[this.currentMember][idx][0] != 0) {
		          this.partyStatus[this.currentMember][idx][1] = (short)(this.partyStatus[this.currentMember][idx][1] - 1);
		          if (this.partyStatus[this.currentMember][idx][1] < 0)
		            this.partyStatus[this.currentMember][idx][0] = 0;
		        }
		      for (byte idx = 4; idx < this.memberModifiers[this.currentMember].length; idx++)
		        if (this.memberModifiers[this.currentMember][idx][0] != 0) {
		          this.memberModifiers[this.currentMember][idx][1] = (short)(this.memberModifiers[this.currentMember][idx][1] - 1);
		          if (this.memberModifiers[this.currentMember][idx][1] < 0)
		            this.memberModifiers[this.currentMember][idx][0] = 0;
		        }
		      if (this.partyStatus[this.currentMember][1][0] != 0) {
		        tickMemberPoison(this.currentMember);
		        setMenuMode(2); return;
		      }
		      setMenuMode(1); return;
		    case 1:
		      // move the command cursor depending on the selected entry
		      if (GameView.consumeKey(8)) {
		        switch (this.commandMenu.sequence) {
		        case 0:
		        case 1:
		        case 3:
		          selectCommand(2); return;
		        case 2:
		          selectCommand(5);
		          break;
		        case 4:
		          selectCommand(0); return;
		        default:
		          break;
		        }
		        return;
		      }
		      if (GameView.consumeKey(4)) {
		        switch (this.commandMenu.sequence) {
		        case 0:
		        case 1:
		        case 3:
		          selectCommand(4);
		          break;
		        case 2:
		          selectCommand(0); return;
		        case 5:
		          selectCommand(2); return;
		        default:
		          break;
		        }
		        return;
		      }
		      if (GameView.consumeKey(2)) {
		        switch (this.commandMenu.sequence) {
		        case 0:
		        case 2:
		        case 4:
		        case 5:
		          selectCommand(1); return;
		        case 3:
		          selectCommand(0);
		          break;
		        default:
		          break;
		        }
		        return;
		      }
		      if (GameView.consumeKey(1)) {
		        switch (this.commandMenu.sequence) {
		        case 0:
		        case 2:
		        case 4:
		        case 5:
		          selectCommand(3); return;
		        case 1:
		          selectCommand(0);
		          break;
		        default:
		          break;
		        }
		        return;
		      }
		      if (!GameView.consumeKey(16) && !GameView.consumeKey(128)) {
		        return;
		      }
		      switch (this.commandMenu.sequence) {
		      case 0:
		        setMenuMode(3); return;
		      case 1:
		        setMenuMode(4); return;
		      case 2:
		        setMenuMode(5); return;
		      case 3:
		        setMenuMode(6); return;
		      case 4:
		        // escape attempt: cursor 1 succeeds, cursor 2 fails
		        if (this.bossBattle) {
		          TextPanel.getInstance().showText(1, new char[]{});
		          this.cursor = 2;
		        } else if (ImageUtil.randomRange(0, 99) < 40) {
		          TextPanel.getInstance().showText(1, new char[]{});
		          this.cursor = 1;
		        } else {
		          TextPanel.getInstance().showText(1, new char[]{});
		          this.cursor = 2;
		        }
		        this.step = 8;
		        break;
		      case 5:
		        setState((byte)10); return;
		      default:
		        break;
		      }
		      return;
		    case 2:
		      if (this.attackFinished) {
		        this.attackFinished = false;
		        if (resolveRound()) return;
		        if (this.partyStatus[this.currentMember][0][0] != -1) break;
		      }
		      else {
		        this.resumeState = 2;
		        this.resumeStep = 2;
		        this.attackFinished = true;
		        this.activeUnit = this.partyUnits[this.currentMember];
		        seekLabel(getMemberSkillEntry(this.currentMember, 2));
		        setState((byte)9); return;
		      }
		      setState((byte)1); return;
		    case 3:
		      if (this.attackFinished) {
		        this.attackFinished = false;
		        this.memberGauges[this.currentMember] = 0;
		        addRage(this.currentMember, GameData.argBytes[0]);
		        if (resolveRound()) return;
		        setState((byte)1); return;
		      }
		      if (GameView.consumeKey(8)) {
		        this.targetCount = 1;
		        this.targets[0][0] = 0;
		        for (byte idx = 0; idx < this.opponentUnits.length; idx++) {
		          this.targets[0][1] = (++this.targets[0][1] >= this.opponentUnits.length ? 0 : this.targets[0][1]);
		          if (this.opponentStatus[this.targets[0][1]][0][0] != -1) {
		            this.infoText = (new StringBuffer().append(this.opponentNames[this.targets[0][1]]).append("").append(this.opponentStats[this.targets[0][1]][12]).append("]").append("").append(this.opponentStats[this.targets[0][1]][13]).append("]").toString()); return;
		          }
		        }
		        return;
		      }
		      if (GameView.consumeKey(4)) {
		        this.targetCount = 1;
		        this.targets[0][0] = 0;
		        for (byte idx = 0; idx < this.opponentUnits.length; idx++) {
		          this.targets[0][1] = (--this.targets[0][1] < 0 ? (byte)(this.opponentUnits.length - 1) : this.targets[0][1]);
		          if (this.opponentStatus[this.targets[0][1]][0][0] != -1) {
		            this.infoText = (new StringBuffer().append(this.opponentNames[this.targets[0][1]]).append("").append(this.opponentStats[this.targets[0][1]][12]).append("]").append("").append(this.opponentStats[this.targets[0][1]][13]).append("]").toString()); return;
		          }
		        }
		        return;
		      }
		      if (GameView.consumeKey(144)) {
		        this.targetCount = 1;
		        this.activeUnit = this.partyUnits[this.currentMember];
		        this.targetUnit = this.opponentUnits[this.targets[0][1]];
		        resolveAttack(this.activeUnit, this.targetUnit);
		        seekLabel(getMemberSkillEntry(this.currentMember, 0));
		        this.resumeState = 2;
		        this.resumeStep = 3;
		        this.attackFinished = true;
		        setState((byte)9); return;
		      }
		      if (GameView.consumeKey(256)) break; return;
		    case 4:
		      if (this.attackFinished) {
		        this.attackFinished = false;
		        this.memberGauges[this.currentMember] = 0;
		        addRage(this.currentMember, GameData.argBytes[1]);
		        if (resolveRound()) return;
		        setState((byte)1); return;
		      }
		      switch (this.cursor) {
		      case 0:
		    	  if (GameScene.getInstance().showMessage) {
			          if (GameView.consumeKey(400)) {
			            GameScene.getInstance().showMessage = false; } return; }
		        if (GameView.consumeKey(8)) {
		          this.selectedIndex = (--this.selectedIndex < 0 ? 0 : this.selectedIndex); return;
		        }
		        if (GameView.consumeKey(4)) {
		          this.selectedIndex = (++this.selectedIndex >= this.skillCount ? (byte)(this.skillCount - 1) : this.selectedIndex); return;
		        }
		        if (GameView.consumeKey(144)) {
		          if (getMemberLevel(this.currentMember) < GameData.skillStats[getMemberSkillEntry(this.currentMember, this.selectedIndex + 8)][7])
		          {
		            return;
		          }if (getMemberMp(this.currentMember) < GameData.skillStats[getMemberSkillEntry(this.currentMember, this.selectedIndex + 8)][6])
		          {
		            TextPanel.getInstance().showText(1, ("").toCharArray());
		            return;
		          }
		          // pick the targets by the skill's target kind
		          switch (GameData.skillStats[getMemberSkillEntry(this.currentMember, this.selectedIndex + 8)][3])
		          {
		          case 0:
		            this.targets[0][0] = 1;
		            this.targets[0][1] = this.currentMember;
		            this.targetCount = 1;
		            break;
		          case 1:
		            this.targets[0][0] = 1;
		            this.targets[0][1] = this.currentMember;
		            this.targetCount = 1;
		            break;
		          case 2:
		            this.targetCount = 0;
		            for (byte idx = 0; idx < this.partyStatus.length; idx++) {
		              if (this.partyStatus[idx][0][0] == -1)
		                continue;
		              this.targets[this.targetCount][0] = 1;
		              this.targets[this.targetCount][1] = idx;
		              this.targetCount = (byte)(this.targetCount + 1);
		            }
		            break;
		          case 3:
		            this.targetCount = 1;
		            this.targets[0][0] = 0;
		            for (byte idx = 0; idx < this.opponentStatus.length; idx++) {
		              if (this.opponentStatus[idx][0][0] == -1)
		                continue;
		              this.targets[0][1] = idx;
		              break;
		            }
		            break;
		          case 4:
		            this.targetCount = 0;
		            for (byte idx = 0; idx < this.opponentStatus.length; idx++) {
		              if (this.opponentStatus[idx][0][0] == -1)
		                continue;
		              this.targets[this.targetCount][0] = 0;
		              this.targets[this.targetCount][1] = idx;
		              this.targetCount = (byte)(this.targetCount + 1);
		            }
		          }
		          this.cursor = 1;
		          return;
		        }

		        if (GameView.consumeKey(256)) {
		          setMenuMode(1); return;
		        }
		        break;
		      case 1:
		        switch (GameData.skillStats[getMemberSkillEntry(this.currentMember, this.selectedIndex + 8)][3])
		        {
		        case 0:
		          if (GameView.consumeKey(256)) {
		            this.cursor = 0; return;
		          }
		          if (GameView.consumeKey(144)) {
		            this.activeUnit = this.partyUnits[this.currentMember];
		            this.targetUnit = this.partyUnits[this.targets[0][1]];
		            addMp(this.currentMember, -GameData.skillStats[getMemberSkillEntry(this.currentMember, this.selectedIndex + 8)][6]);
		            resolveSkill(this.activeUnit, this.targetUnit, this.selectedIndex + 8);
		            this.cursor = 2;
		            seekLabel(GameData.skillStats[getMemberSkillEntry(this.currentMember, this.selectedIndex + 8)][0]);
		            this.resumeState = 2;
		            this.resumeStep = 4;
		            this.attackFinished = true;
		            setState((byte)9); return;
		          }

		          break;
		        case 1:
		          if (GameView.consumeKey(8)) {
		            for (byte idx = 0; idx < this.partyStatus.length; idx++) {
		              this.targets[0][1] = (++this.targets[0][1] >= this.partyStatus.length ? 0 : this.targets[0][1]);
		              if (this.partyStatus[this.targets[0][1]][0][0] != -1)
		                return;
		            }
		            return;
		          }
		          if (GameView.consumeKey(4)) {
		            for (byte idx = 0; idx < this.partyStatus.length; idx++) {
		              this.targets[0][1] = (--this.targets[0][1] < 0 ? (byte)(this.partyStatus.length - 1) : this.targets[0][1]);
		              if (this.partyStatus[this.targets[0][1]][0][0] != -1)
		                return;
		            }
		            return;
		          }
		          if (GameView.consumeKey(256)) {
		            this.cursor = 0; return;
		          }
		          if (GameView.consumeKey(144)) {
		            this.activeUnit = this.partyUnits[this.currentMember];
		            this.targetUnit = this.partyUnits[this.targets[0][1]];
		            addMp(this.currentMember, -GameData.skillStats[getMemberSkillEntry(this.currentMember, this.selectedIndex + 8)][6]);
		            resolveSkill(this.activeUnit, this.targetUnit, this.selectedIndex + 8);
		            this.cursor = 2;
		            seekLabel(GameData.skillStats[getMemberSkillEntry(this.currentMember, this.selectedIndex + 8)][0]);
		            this.resumeState = 2;
		            this.resumeStep = 4;
		            this.attackFinished = true;
		            setState((byte)9); return;
		          }

		          break;
		        case 2:
		          if (GameView.consumeKey(256)) {
		            this.cursor = 0; return;
		          }
		          if (GameView.consumeKey(144)) {
		            this.activeUnit = this.partyUnits[this.currentMember];
		            addMp(this.currentMember, -GameData.skillStats[getMemberSkillEntry(this.currentMember, this.selectedIndex + 8)][6]);
		            for (byte idx = 0; idx < this.partyStatus.length; idx++) {
		              if (this.partyStatus[idx][0][0] == -1)
		                continue;
		              resolveSkill(this.activeUnit, this.partyUnits[idx], this.selectedIndex + 8);
		            }
		            this.cursor = 2;
		            seekLabel(GameData.skillStats[getMemberSkillEntry(this.currentMember, this.selectedIndex + 8)][0]);
		            this.resumeState = 2;
		            this.resumeStep = 4;
		            this.attackFinished = true;
		            setState((byte)9); return;
		          }

		          break;
		        case 3:
		          if (GameView.consumeKey(8)) {
		            for (byte idx = 0; idx < this.opponentStatus.length; idx++) {
		              this.targets[0][1] = (++this.targets[0][1] >= this.opponentStatus.length ? 0 : this.targets[0][1]);
		              if (this.opponentStatus[this.targets[0][1]][0][0] != -1)
		                return;
		            }
		            return;
		          }
		          if (GameView.consumeKey(4)) {
		            for (byte idx = 0; idx < this.opponentStatus.length; idx++) {
		              this.targets[0][1] = (--this.targets[0][1] < 0 ? (byte)(this.opponentStatus.length - 1) : this.targets[0][1]);
		              if (this.opponentStatus[this.targets[0][1]][0][0] != -1)
		                return;
		            }
		            return;
		          }
		          if (GameView.consumeKey(144)) {
		            this.activeUnit = this.partyUnits[this.currentMember];
		            this.targetUnit = this.opponentUnits[this.targets[0][1]];
		            addMp(this.currentMember, -GameData.skillStats[getMemberSkillEntry(this.currentMember, this.selectedIndex + 8)][6]);
		            resolveSkill(this.activeUnit, this.targetUnit, this.selectedIndex + 8);
		            this.cursor = 2;
		            seekLabel(GameData.skillStats[getMemberSkillEntry(this.currentMember, this.selectedIndex + 8)][0]);
		            this.resumeState = 2;
		            this.resumeStep = 4;
		            this.attackFinished = true;
		            setState((byte)9); return;
		          }
		          if (GameView.consumeKey(256)) {
		            this.cursor = 0; return;
		          }

		          break;
		        case 4:
		          if (GameView.consumeKey(256)) {
		            this.cursor = 0; return;
		          }
		          if (GameView.consumeKey(144)) {
		            this.activeUnit = this.partyUnits[this.currentMember];
		            addMp(this.currentMember, -GameData.skillStats[getMemberSkillEntry(this.currentMember, this.selectedIndex + 8)][6]);
		            for (byte idx = 0; idx < this.opponentStatus.length; idx++) {
		              if (this.opponentStatus[idx][0][0] == -1)
		                continue;
		              resolveSkill(this.activeUnit, this.opponentUnits[idx], this.selectedIndex + 8);
		            }
		            this.cursor = 2;
		            seekLabel(GameData.skillStats[getMemberSkillEntry(this.currentMember, this.selectedIndex + 8)][0]);
		            this.resumeState = 2;
		            this.resumeStep = 4;
		            this.attackFinished = true;
		            setState((byte)9);
		          }
		        }

		        break;
		      }
		      return;

		    case 5:
		      if (this.attackFinished) {
		        this.attackFinished = false;
		        this.memberGauges[this.currentMember] = 0;
		        if (resolveRound()) return;
		        setState((byte)1); return;
		      }
		      if (GameScene.getInstance().showMessage) {
		        if (GameView.consumeKey(400)) {
		          GameScene.getInstance().showMessage = false;
		        } return;
		      }

		      switch (this.cursor)
		      {
		      case 0:
		        if (GameView.consumeKey(8)) {
		          this.selectedIndex = (--this.selectedIndex < 0 ? 1 : this.selectedIndex); return;
		        }
		        if (GameView.consumeKey(4)) {
		          this.selectedIndex = (++this.selectedIndex > 1 ? 0 : this.selectedIndex); return;
		        }
		        if (GameView.consumeKey(144)) {
		          switch (this.selectedIndex)
		          {
		          case 0:
		            if (getMemberRage(this.currentMember) < 30) {
		              TextPanel.getInstance().showText(5, "".toCharArray());
		            } else { for (byte idx = 0; idx < this.opponentStatus.length; idx++) {
		                if (this.opponentStatus[idx][0][0] == -1)
		                  continue;
		                this.targetCount = 1;
		                this.targets[0][0] = 0;
		                this.targets[0][1] = idx;
		                break;
		              }
		              this.cursor = 1; } return;
		          case 1:
		            this.activeUnit = this.partyUnits[this.currentMember];
		            this.targetUnit = this.partyUnits[this.currentMember];
		            // apply the unit's frame effects as modifiers
		            for (byte idx = 0; idx < GameData.battleFrames[this.memberStats[this.currentMember][11]][1]; idx++)
		              switch (GameData.battleFrames[this.memberStats[this.currentMember][11]][2 + (idx << 1)]) {
		              case 1:
		                this.memberModifiers[this.currentMember][1][0] = GameData.battleFrames[this.memberStats[this.currentMember][11]][3 + (idx << 1)];
		                this.memberModifiers[this.currentMember][1][1] = 0;
		                break;
		              case 2:
		                this.memberModifiers[this.currentMember][4][0] = GameData.battleFrames[this.memberStats[this.currentMember][11]][3 + (idx << 1)];
		                this.memberModifiers[this.currentMember][4][1] = 0;
		                break;
		              case 3:
		                this.memberModifiers[this.currentMember][5][0] = GameData.battleFrames[this.memberStats[this.currentMember][11]][3 + (idx << 1)];
		                this.memberModifiers[this.currentMember][5][1] = 0;
		                break;
		              case 4:
		                this.memberModifiers[this.currentMember][6][0] = GameData.battleFrames[this.memberStats[this.currentMember][11]][3 + (idx << 1)];
		                this.memberModifiers[this.currentMember][6][1] = 0;
		                break;
		              case 5:
		                this.memberModifiers[this.currentMember][7][0] = GameData.battleFrames[this.memberStats[this.currentMember][11]][3 + (idx << 1)];
		                this.memberModifiers[this.currentMember][7][1] = 0;
		                break;
		              case 6:
		                this.memberModifiers[this.currentMember][8][0] = GameData.battleFrames[this.memberStats[this.currentMember][11]][3 + (idx << 1)];
		                this.memberModifiers[this.currentMember][8][1] = 0;
		                break;
		              case 7:
		                this.memberModifiers[this.currentMember][9][0] = GameData.battleFrames[this.memberStats[this.currentMember][11]][3 + (idx << 1)];
		                this.memberModifiers[this.currentMember][9][1] = 0;
		              }

		            this.partyStatus[this.currentMember][2][0] = 5;
		            this.partyStatus[this.currentMember][2][1] = GameData.argBytes[2];
		            this.activeUnit = this.partyUnits[this.currentMember];
		            this.resumeState = 2;
		            this.resumeStep = 5;
		            this.attackFinished = true;
		            this.cursor = 2;
		            seekLabel(GameData.skillStats[getMemberSkillEntry(this.currentMember, 7)][0]);
		            setState((byte)9); return;
		          default:
		            return;
		          }

		        }

		        if (GameView.consumeKey(256)) {
		          setMenuMode(1); return;
		        }
		        break;
		      case 1:
		        if (GameView.consumeKey(8)) {
		          for (int idx = 0; idx < this.opponentStatus.length; idx++) {
		            this.targets[0][1] = (++this.targets[0][1] >= this.opponentStatus.length ? 0 : this.targets[0][1]);
		            if (this.opponentStatus[this.targets[0][1]][0][0] != -1)
		              return;
		          }
		          return;
		        }
		        if (GameView.consumeKey(4)) {
		          for (byte idx = 0; idx < this.opponentStatus.length; idx++) {
		            this.targets[0][1] = (--this.targets[0][1] < 0 ? (byte)(this.opponentStatus.length - 1) : this.targets[0][1]);
		            if (this.opponentStatus[this.targets[0][1]][0][0] != -1)
		              return;
		          }
		          return;
		        }
		        if (GameView.consumeKey(144)) {
		          this.activeUnit = this.partyUnits[this.currentMember];
		          this.targetUnit = this.opponentUnits[this.targets[0][1]];
		          resolveQigong(this.activeUnit, this.targetUnit);
		          this.cursor = 2;
		          seekLabel(GameData.skillStats[getMemberSkillEntry(this.currentMember, 6)][0]);
		          this.resumeState = 2;
		          this.resumeStep = 5;
		          this.attackFinished = true;
		          setState((byte)9); return;
		        }
		        if (GameView.consumeKey(256)) {
		          this.cursor = 0; return;
		        }

		        break;
		      }
		      return;

		    case 6:
		      if (this.attackFinished) {
		        this.attackFinished = false;
		        this.memberGauges[this.currentMember] = 0;
		        if (resolveRound()) return;
		        setState((byte)1); return;
		      }
		      switch (this.cursor)
		      {
		      case 0:
		        if (GameView.consumeKey(8)) {
		          this.selectedIndex = (--this.selectedIndex < 0 ? 0 : this.selectedIndex); return;
		        }
		        if (GameView.consumeKey(4)) {
		          this.selectedIndex = (++this.selectedIndex >= this.usableCount ? this.usableCount - 1 >= 0 ? (byte)(this.usableCount - 1) : 0 : this.selectedIndex); return;
		        }
		        if (GameView.consumeKey(256)) {
		          setMenuMode(1);
		          this.selectedIndex = 0; return;
		        }
		        if (GameView.consumeKey(1)) {
		          setMenuMode(7); return;
		        }
		        if ((GameView.consumeKey(144)) && (this.usableCount > 0)) {
		          this.targetCount = 1;
		          this.targets[0][0] = 1;
		          this.targets[0][1] = this.currentMember;
		          this.targetCount = 1;
		          this.infoText = (new StringBuffer().append(GameData.heroNames[PartyManager.partyMembers[this.targets[0][1]]]).append("").append(PartyManager.unitLevel[PartyManager.partyMembers[this.targets[0][1]]]).append("]").toString());
		          this.cursor = 1;
		          return;
		        }
		        break;
		      case 1:
		        if (GameView.consumeKey(8)) {
		          for (byte idx = 0; idx < this.partyStatus.length; idx++) {
		            this.targets[0][1] = (++this.targets[0][1] >= this.partyStatus.length ? 0 : this.targets[0][1]);
		            if (this.partyStatus[this.targets[0][1]][0][0] != -1)
		              break;
		          }
		          this.infoText = (new StringBuffer().append(GameData.heroNames[PartyManager.partyMembers[this.targets[0][1]]]).append("").append(getMemberLevel(this.targets[0][1])).append("]").toString()); return;
		        }
		        if (GameView.consumeKey(4)) {
		          for (byte idx = 0; idx < this.partyStatus.length; idx++) {
		            this.targets[0][1] = (--this.targets[0][1] < 0 ? (byte)(this.partyStatus.length - 1) : this.targets[0][1]);
		            if (this.partyStatus[this.targets[0][1]][0][0] != -1)
		              break;
		          }
		          this.infoText = (new StringBuffer().append(GameData.heroNames[PartyManager.partyMembers[this.targets[0][1]]]).append("").append(getMemberLevel(this.targets[0][1])).append("]").toString()); return;
		        }
		        if (GameView.consumeKey(256)) {
		          this.infoText = "\u9009\u62e9\u4f7f\u7528\u7269\u54c1";
		          this.cursor = 0; return;
		        }

		        if (GameView.consumeKey(144)) {
		          byte labelColumn = 3;
		          this.activeUnit = this.partyUnits[this.currentMember];
		          this.targetUnit = this.partyUnits[this.targets[0][1]];
		          short[] curInfo = null;
		          // apply the item's effect by its effect type
		          switch ((curInfo = TableLoader.stats[PartyManager.currentBag[0][this.selectedIndex][0]][PartyManager.currentBag[0][this.selectedIndex][1]])[5]) {
		          case 11:
		            this.partyStatus[this.targets[0][1]][2][0] = 3;
		            this.partyStatus[this.targets[0][1]][2][1] = curInfo[7];
		            labelColumn = 3;
		            break;
		          case 12:
		            this.partyStatus[this.targets[0][1]][2][0] = 4;
		            this.partyStatus[this.targets[0][1]][2][1] = curInfo[7];
		            labelColumn = 3;
		            break;
		          case -1:
		            this.partyStatus[this.targets[0][1]][1][0] = 0;
		            this.partyStatus[this.targets[0][1]][1][1] = 0;
		            labelColumn = 4;
		            break;
		          case -2:
		            if (this.partyStatus[this.targets[0][1]][4][0] < 100) {
		              this.partyStatus[this.targets[0][1]][4][0] = 0;
		              this.partyStatus[this.targets[0][1]][4][1] = 0;
		            }
		            labelColumn = 4;
		            break;
		          case -3:
		            if (this.partyStatus[this.targets[0][1]][8][0] < 100) {
		              this.partyStatus[this.targets[0][1]][8][0] = 0;
		              this.partyStatus[this.targets[0][1]][8][1] = 0;
		            }
		            labelColumn = 4;
		          }

		          PartyManager.getInstance().removeItem(PartyManager.currentBag[0][this.selectedIndex][0], PartyManager.currentBag[0][this.selectedIndex][1], 1);
		          this.cursor = 2;
		          seekLabel(getMemberSkillEntry(this.currentMember, labelColumn));
		          this.resumeState = 2;
		          this.resumeStep = 6;
		          this.attackFinished = true;
		          setState((byte)9);
		        }
		        break;

		      }
		      return;

		    case 7:
		      switch (this.cursor)
		      {
		      case 0:
		        GameUi.getInstance().updateBattleShop();
		      }
		      return;

		    case 8:
		      if (!GameScene.getInstance().showMessage) {
		        switch (this.cursor) {
		        case 1:
		          Music.stop();
		          stop();
		          GameView.getInstance().startEffect(1);
		          GameScene.getInstance().setState(1);
		          Music.play((byte)1); return;
		        case 2:
		          this.memberGauges[this.currentMember] = 0;
		          setState((byte)1);
		          break;
		        }
		        return;
		      }
		      else if (GameView.consumeKey(400)) {
		        GameScene.getInstance().showMessage = false;
		      } return;
		    case 9:
		      if (this.attackFinished) {
		        this.attackFinished = false;
		        if (resolveRound()) return; } else return;
		      break;
		    default:
		      return;
		    }
		    setMenuMode(1);
  }

/*
 * Runs a turn-based battle between the party, built in initParty from PartyManager.partyMembers,
 * and a group of opponents, either rolled by spawnBattlers or sized from bossIds by
 * allocateBossArrays. Each tick, advanceGauges fills the gauges of living units and, once one
 * passes 800, enters state 3 for an opponent or state 2 for a party member. runBattleTurn then
 * walks an opponent's action through step values, hands over to state 9 and later calls
 * resolveRound. resolveRound marks defeated units, toggles the party's low-value modifiers and
 * enters state 5 when a side is empty. In state 5, buildActionLog awards experience and records
 * the outcome; state, step, cursor and infoText are shared with callers through setState and
 * setMenuMode.
 */

    private boolean resultShown = false;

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
     * member, and step 3 uses the action row named by getOpponentActionEntry(currentActor, 3). Steps 1 to 3
     * each run twice, split by attackFinished.
     */
    private void runBattleTurn() {
        switch (step) {
        case 0:
            // count down the timed status effects of the acting unit
            for (byte idx = 4; idx < opponentStatus[currentActor].length; idx++) {
                if (opponentStatus[currentActor][idx][0] != 0) {
                    opponentStatus[currentActor][idx][1] -= 1;
                    // The counter must fall below zero before the value clears, so a counter of 2
                    // is cleared at the third turn start from now.
                    if (opponentStatus[currentActor][idx][1] < 0) {
                        opponentStatus[currentActor][idx][0] = 0;
                    }
                }
            }
            // A non-zero slot 1 runs tickOpponentPoison first; the unit still acts afterwards through the
            // second pass of step 1.
            if (opponentStatus[currentActor][1][0] != 0) {
                tickOpponentPoison(currentActor);
                setSubState(1);
            } else if (ImageUtil.randomRange(0, 99) < opponentStats[currentActor][6]) {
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
                if (ImageUtil.randomRange(0, 99) < opponentStats[currentActor][6]) {
                    setSubState(2);
                } else {
                    setSubState(3);
                }
            } else {
                // First pass: records resumeState 3 and resumeStep 1 and sets the flag so the next pass
                // resolves the action. It then hands over to state 9; setState also resets step to
                // 0.
                resumeState = 3;
                resumeStep = 1;
                attackFinished = true;
                seekLabel(getOpponentActionEntry(currentActor, 2));
                setState((byte) 9);
            }
            break;

        case 2:
            if (attackFinished) {
                attackFinished = false;
                // The actor has used its turn, so its gauge restarts from zero before the round is
                // resolved.
                opponentGauges[currentActor] = 0;
                if (resolveRound()) {
                    break;
                }
                // With both sides still standing, the battle returns to state 1.
                setState((byte) 1);
            } else {
                // pick a random target, skipping defeated ones
                currentMember = (byte) ImageUtil.randomRange(0, partyUnits.length - 1);
                // The search steps forward, wrapping to index 0, and stops on the first living
                // member, giving up after partyStatus.length moves. With three members and members 1
                // and 2 down, a roll of 1 moves to 2, then wraps to 0.
                for (byte idx = 0; idx < partyStatus.length && partyStatus[currentMember][0][0] == -1; idx++) {
                    currentMember = ++currentMember >= partyStatus.length ? 0 : currentMember;
                }
                activeUnit = opponentUnits[currentActor];
                targetUnit = partyUnits[currentMember];
                resolveAttack(activeUnit, targetUnit);
                seekLabel(getOpponentActionEntry(currentActor, 0));
                resumeState = 3;
                resumeStep = 2;
                attackFinished = true;
                setState((byte) 9);
            }
            break;

        case 3:
            if (attackFinished) {
                attackFinished = false;
                opponentGauges[currentActor] = 0;
                if (resolveRound()) {
                    break;
                }
                setState((byte) 1);
            } else {
                activeUnit = opponentUnits[currentActor];
                // Column 3 of the item row decides the targets: 0 the actor itself, 1 one random
                // living unit of the actor's own side, 2 every living unit on that side, 3 one
                // random living party member, 4 every living party member. Any other value applies
                // nothing but still plays the label.
                switch (GameData.itemData[getOpponentActionEntry(currentActor, 3)][3]) {
                case 0:
                    targetUnit = opponentUnits[currentActor];
                    resolveSkill(activeUnit, targetUnit, 3);
                    break;

                case 1:
                    currentMember = (byte) ImageUtil.randomRange(0, opponentStatus.length - 1);
                    // Same wrap-around search as for party targets, run over the actor's own side.
                    for (byte idx = 0; idx < opponentStatus.length && opponentStatus[currentMember][0][0] == -1; idx++) {
                        currentMember = ++currentMember >= opponentStatus.length ? 0 : currentMember;
                    }
                    targetUnit = opponentUnits[currentMember];
                    resolveSkill(activeUnit, targetUnit, 3);
                    break;

                case 2:
                    for (byte idx = 0; idx < opponentStatus.length; idx++) {
                        if (opponentStatus[idx][0][0] != -1) {
                            resolveSkill(activeUnit, opponentUnits[idx], 3);
                        }
                    }

                    break;

                case 3:
                    currentMember = (byte) ImageUtil.randomRange(0, partyUnits.length - 1);
                    for (byte idx = 0; idx < partyStatus.length && partyStatus[currentMember][0][0] == -1; idx++) {
                        currentMember = ++currentMember >= partyStatus.length ? 0 : currentMember;
                    }
                    targetUnit = partyUnits[currentMember];
                    resolveSkill(activeUnit, targetUnit, 3);
                    break;

                case 4:
                    for (byte idx = 0; idx < partyStatus.length; idx++) {
                        if (partyStatus[idx][0][0] != -1) {
                            resolveSkill(activeUnit, partyUnits[idx], 3);
                        }
                    }

                    break;

                default:
                    break;
                }
                // The label always comes from column 0 of the same item row, whatever the target
                // kind.
                seekLabel(GameData.itemData[getOpponentActionEntry(currentActor, 3)][0]);
                resumeState = 3;
                resumeStep = 3;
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
     * unit, after recording victory and entering state 5.
     */
    private boolean resolveRound() {
        for (byte idx = 0; idx < opponentStatus.length; idx++) {
            if (opponentStatus[idx][0][0] != -1 && getOpponentHp(idx) <= 0) {
                opponentStatus[idx][0][0] = -1;
                opponentStats[idx][13] = 0;
            }
        }
        for (byte idx = 0; idx < partyStatus.length; idx++) {
            if (partyStatus[idx][0][0] != -1 && getMemberHp(idx) <= 0) {
                partyStatus[idx][0][0] = -1;
                PartyManager.currentHp[PartyManager.partyMembers[idx]] = 0;
            }
        }
        // The opponents are checked first, so if both sides fall in the same round the result is
        // recorded with victory true.
        boolean anyAlive = false;
        for (byte idx = 0; idx < opponentStatus.length; idx++) {
            if (opponentStatus[idx][0][0] != -1) {
                anyAlive = true;
            } else {
                opponentUnits[idx].setSequence(1);
            }
        }
        if (!anyAlive) {
            victory = true;
            setState((byte) 5);
            return true;
        }

        anyAlive = false;
        for (byte idx = 0; idx < partyStatus.length; idx++) {
            if (partyStatus[idx][0][0] != -1) {
                anyAlive = true;
                // below a fifth of the maximum, the unit's low-health bonuses take effect
                if (getMemberHp(idx) <= getMemberMaxHp(idx) / 5) {
                    memberModifiers[idx][0][0] = -1;
                    // battleFrames[frame][1] is the entry count, and the entries follow as {kind,
                    // value} pairs from index 2. Kind 1 fills slot 1 and kinds 2 to 7 fill slots 4
                    // to 9. A frame {x, 2, 3, 25, 1, 10} sets slot 5 to {25, 1} and slot 1 to {10,
                    // 1}.
                    int frame = memberStats[idx][11];
                    for (byte entry = 0; entry < GameData.battleFrames[frame][1]; entry++) {
                        switch (GameData.battleFrames[frame][2 + (entry << 1)]) {
                        case 1:
                            memberModifiers[idx][1][0] = GameData.battleFrames[frame][3 + (entry << 1)];
                            memberModifiers[idx][1][1] = 1;
                            break;

                        case 2:
                            memberModifiers[idx][4][0] = GameData.battleFrames[frame][3 + (entry << 1)];
                            memberModifiers[idx][4][1] = 1;
                            break;

                        case 3:
                            memberModifiers[idx][5][0] = GameData.battleFrames[frame][3 + (entry << 1)];
                            memberModifiers[idx][5][1] = 1;
                            break;

                        case 4:
                            memberModifiers[idx][6][0] = GameData.battleFrames[frame][3 + (entry << 1)];
                            memberModifiers[idx][6][1] = 1;
                            break;

                        case 5:
                            memberModifiers[idx][7][0] = GameData.battleFrames[frame][3 + (entry << 1)];
                            memberModifiers[idx][7][1] = 1;
                            break;

                        case 6:
                            memberModifiers[idx][8][0] = GameData.battleFrames[frame][3 + (entry << 1)];
                            memberModifiers[idx][8][1] = 1;
                            break;

                        case 7:
                            memberModifiers[idx][9][0] = GameData.battleFrames[frame][3 + (entry << 1)];
                            memberModifiers[idx][9][1] = 1;
                            break;

                        default:
                            break;
                        }
                    }

                } else {
                    // Above the threshold the same kinds are cleared to {0, 0}, so the bonuses are
                    // re-evaluated every round and drop away once the member recovers.
                    memberModifiers[idx][0][0] = 0;
                    int frame = memberStats[idx][11];
                    for (byte entry = 0; entry < GameData.battleFrames[frame][1]; entry++) {
                        switch (GameData.battleFrames[frame][2 + (entry << 1)]) {
                        case 1:
                            memberModifiers[idx][1][0] = 0;
                            memberModifiers[idx][1][1] = 0;
                            break;

                        case 2:
                            memberModifiers[idx][4][0] = 0;
                            memberModifiers[idx][4][1] = 0;
                            break;

                        case 3:
                            memberModifiers[idx][5][0] = 0;
                            memberModifiers[idx][5][1] = 0;
                            break;

                        case 4:
                            memberModifiers[idx][6][0] = 0;
                            memberModifiers[idx][6][1] = 0;
                            break;

                        case 5:
                            memberModifiers[idx][7][0] = 0;
                            memberModifiers[idx][7][1] = 0;
                            break;

                        case 6:
                            memberModifiers[idx][8][0] = 0;
                            memberModifiers[idx][8][1] = 0;
                            break;

                        case 7:
                            memberModifiers[idx][9][0] = 0;
                            memberModifiers[idx][9][1] = 0;
                            break;

                        default:
                            break;
                        }
                    }

                }
            } else {
                partyUnits[idx].setSequence(1);
            }
        }
        if (!anyAlive) {
            victory = false;
            setState((byte) 5);
            return true;
        }

        return false;
    }

    /**
     * Adds each living unit's speed to its gauge and picks the next actor: the highest gauge over
     * 800 wins. Opponents are checked first, setting state 3 and currentActor; party members
     * follow, setting state 2 and currentMember. A party gauge must beat the running highest with a
     * strict >, so 820 against 820 goes to the opponent, and within a side to the lower index.
     * setState may be called several times and the last call stands; with no gauge over 800, state
     * stays unchanged.
     */
    private void advanceGauges() {
        short highest = 0;
        for (byte idx = 0; idx < opponentUnits.length; idx++) {
            if (opponentStatus[idx][0][0] != -1) {
                if (opponentStatus[idx][4][0] != 0) {
                    // Slot 4 scales the gain in percent: speed 40 with 150 adds 60, and zero means
                    // unscaled.
                    opponentGauges[idx] += opponentStats[idx][1] * opponentStatus[idx][4][0] / 100;
                } else {
                    opponentGauges[idx] += opponentStats[idx][1];
                }
                if (opponentGauges[idx] > 800 && opponentGauges[idx] > highest) {
                    highest = opponentGauges[idx];
                    setState((byte) 3);
                    currentActor = idx;
                }
            }
        }

        for (byte idx = 0; idx < partyUnits.length; idx++) {
            if (partyStatus[idx][0][0] != -1) {
                if (partyStatus[idx][4][0] != 0) {
                    memberGauges[idx] += memberStats[idx][1] * partyStatus[idx][4][0] / 100;
                } else {
                    memberGauges[idx] += memberStats[idx][1];
                }
                if (memberGauges[idx] > 800 && memberGauges[idx] > highest) {
                    highest = memberGauges[idx];
                    setState((byte) 2);
                    currentMember = idx;
                }
            }
        }

    }

    /**
     * Shows command i on the command menu sprite by its sequence index and sets the matching
     * status line text; values above 5 change only the sequence.
     */
    private void selectCommand(int i) {
        commandMenu.setSequence(i);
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
            commandMenu.setVisible(true);
            commandMenu.setPosition(120, 160);
            selectCommand(0);
            break;

        case 2:
            infoText = "\u4E2D\u6BD2";
            break;

        case 3:
            // Pre-selects the first living opponent as the single target, with targetCount 1 and
            // targets row 0 = {0, index}. It shows that opponent's name, level (stat 12) and
            // current value (stat 13). With no living opponent the queue keeps its old contents.
            for (byte idx = 0; idx < opponentUnits.length; idx++) {
                if (opponentStatus[idx][0][0] != -1) {
                    targetCount = 1;
                    targets[0][0] = 0;
                    targets[0][1] = idx;
                    infoText = (new StringBuffer(String.valueOf(opponentNames[targets[0][1]]))).append("[\u7b49\u7ea7:").append(opponentStats[targets[0][1]][12]).append("]").append("[\u751f\u547d:").append(opponentStats[targets[0][1]][13]).append("]").toString();
                    break;
                }
            }

            break;

        case 5:
            infoText = "\u6C14\u529F";
            selectedIndex = 0;

            break;

        case 4:
            // Skills of the member's class start at index 8 of GameData.classSkills, so skillCount
            // is the skill count.
            byte heroClass = (byte) memberStats[currentMember][0];
            skillCount = (byte) (GameData.classSkills[heroClass].length - 8);
            selectedIndex = 0;
            usableCount = 0;
            // unlock every skill whose required level has been reached
            for (byte skill = 0; skill < skillCount && PartyManager.unitLevel[PartyManager.partyMembers[currentMember]] >= GameData.skillStats[getMemberSkillEntry(currentMember, skill + 8)][7]; skill++) {
                // usableCount ends as the number of leading skills unlocked, since the loop stops
                // at the first skill above the member's level: requirements 1, 5, 10 at level 6
                // give 2.
                usableCount = (byte) (skill + 1);
            }

            GameUi.getInstance().setSkillTotal(skillCount);
            infoText = "\u6309\u4E0A\u4E0B\u952E\u9009\u62E9\u6280\u80FD";
            break;

        case 6:
            PartyManager.getInstance();
            PartyManager.sortBag(0);
            infoText = "\u6309\u4E0A\u4E0B\u952E\u9009\u62E9\u7269\u54C1";
            usableCount = 0;
            // usableCount counts the non-empty slots of bag 0 after sorting, and that count sets
            // the number of list frames.
            for (byte slot = 0; slot < PartyManager.currentBag[0].length; slot++) {
                if (PartyManager.currentBag[0][slot][0] != 0) {
                    usableCount++;
                }
            }

            selectedIndex = 0;
            GameUi.getInstance().setBagTotal(usableCount);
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
     * partyFormations, and stats from PartyManager.buildStats.
     */
    private void initParty() {
        partyUnits = new Sprite[PartyManager.partyMembers.length];
        memberRaised = new boolean[PartyManager.partyMembers.length];
        memberStats = new short[PartyManager.partyMembers.length][];
        portraitImages = new Image[PartyManager.partyMembers.length];
        memberPositions = new short[PartyManager.partyMembers.length][2];
        memberGauges = new short[PartyManager.partyMembers.length];
        partyStatus = new short[PartyManager.partyMembers.length][10][2];
        memberModifiers = new short[PartyManager.partyMembers.length][10][2];
        for (int k = 0; k < PartyManager.partyMembers.length; k++) {
            byte member = PartyManager.partyMembers[k];
            // With two members, slot 1 sits at 120+60, 160+15 = (180, 175).
            memberPositions[k][0] = (short) (partyFormations[partyUnits.length - 1][k][0] + 120);
            memberPositions[k][1] = (short) (partyFormations[partyUnits.length - 1][k][1] + 160);
            partyUnits[k] = Stage.loadStage((new StringBuffer("h")).append(member).toString());
            partyUnits[k].type = 1;
            partyUnits[k].spawnIndex = k;
            portraitImages[k] = ImageUtil.loadImage((new StringBuffer("/f/h")).append(member).toString());
            partyUnits[k].setPosition(memberPositions[k][0], memberPositions[k][1]);
            PartyManager.getInstance();
            memberStats[k] = PartyManager.buildStats(member);
            // Clamps carried-over values: currentHp into 1 to stat 7, so a member entering at 0
            // starts with 1; currentMp down to stat 6; rage down to 100.
            if (PartyManager.currentHp[member] > memberStats[k][7]) {
                PartyManager.currentHp[member] = memberStats[k][7];
            } else if (PartyManager.currentHp[member] <= 0) {
                PartyManager.currentHp[member] = 1;
            }
            if (PartyManager.currentMp[member] > memberStats[k][6]) {
                PartyManager.currentMp[member] = memberStats[k][6];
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

        markerImages = new Image[6];
        for (byte button = 0; button < markerImages.length; button++) {
            if (button != 3) {
                markerImages[button] = ImageUtil.loadImage((new StringBuffer("/f/bh")).append(button).toString());
            }
        }

        commandMenu = Stage.loadStage("c");
        arrowImage = ImageUtil.loadImage("/f/ar");
        iconImage = ImageUtil.loadImage("/f/bf");
    }

    /**
     * Creates one hidden skill effect sprite per slot of the larger side, the first loaded and the
     * rest made from it. It must run after both opponentUnits and partyUnits exist, and targets
     * gets the same length.
     */
    private void initSkillSprites() {
        skillSprites = new Stage[opponentUnits.length > partyUnits.length ? opponentUnits.length : partyUnits.length];
        targets = new byte[skillSprites.length][2];
        skillSprites[0] = Stage.loadStage("skill");
        skillSprites[0].setVisible(false);
        skillSprites[0].type = -1;
        for (int j = 1; j < skillSprites.length; j++) {
            skillSprites[j] = Sprite.create(skillSprites[0]);
            skillSprites[j].setVisible(false);
            skillSprites[j].type = -1;
        }

    }

    /**
     * Sizes the opponent arrays by bossIds for a fixed lineup and fills them through loadBosses.
     * bossExpFactors and bossDrops are allocated only here; spawnBattlers does not set them.
     */
    private void allocateBossArrays() {

        opponentStats = new short[bossIds.length][14];
        opponentUnits = new Stage[bossIds.length];
        opponentRaised = new boolean[bossIds.length];
        opponentPositions = new short[bossIds.length][2];
        opponentGauges = new short[bossIds.length];
        opponentStatus = new short[bossIds.length][10][2];
        opponentNames = new String[bossIds.length];
        bossExpFactors = new byte[bossIds.length];
        bossDrops = new short[bossIds.length][][];

        loadBosses();

    }

    /**
     * Rolls a random opponent group: the count from party size and a roll, then for each opponent
     * a random GameData.enemyStats row, a level near the party average and stats scaled to that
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
        opponentUnits = new Stage[count];
        opponentRaised = new boolean[count];
        opponentPositions = new short[count][2];
        opponentGauges = new short[count];
        opponentStatus = new short[count][10][2];
        opponentStats = new short[count][14];
        opponentNames = new String[count];
        for (byte unit = 0; unit < count; unit++) {
            // Starting gauges are staggered by 16 per index, so later units start ahead: unit 2
            // begins at 32.
            opponentGauges[unit] = (short) (unit << 4);
            opponentPositions[unit][0] = (short) (opponentFormations[count - 1][unit][0] + 120);
            opponentPositions[unit][1] = (short) (opponentFormations[count - 1][unit][1] + 160);
            boolean shared = false;
            // Column 6 of the row is the sprite id; it is kept in stat 11 so later units with the
            // same id can share the sprite.
            short kind = (short) ImageUtil.randomRange(0, GameData.enemyStats.length - 1);
            opponentStats[unit][11] = GameData.enemyStats[kind][6];
            // reuse the sprite of an earlier unit with the same graphics
            for (byte other = 0; other < unit; other++) {
                if (opponentStats[unit][11] != opponentStats[other][11]) {
                    continue;
                }
                opponentUnits[unit] = Sprite.create(opponentUnits[other]);
                opponentUnits[unit].type = 0;
                opponentUnits[unit].spawnIndex = unit;
                shared = true;
                break;
            }

            if (!shared) {
                opponentUnits[unit] = Stage.loadStage((new StringBuffer("")).append(GameData.enemyStats[kind][6]).toString());
                opponentUnits[unit].type = 0;
                opponentUnits[unit].spawnIndex = unit;
            }
            opponentUnits[unit].setPosition(opponentPositions[unit][0], opponentPositions[unit][1]);
            byte rolledLevel = (byte) ImageUtil.randomRange(averageLevel - 1, averageLevel + 1);
            // The level rolled from average-1 to average+1 is clamped to GameData.minEnemyLevel at the
            // bottom and maxEnemyLevel at the top; an average of 12 rolled to 13 stays 13 when inside
            // those bounds.
            short level = opponentStats[unit][12] = rolledLevel < GameData.minEnemyLevel ? GameData.minEnemyLevel : rolledLevel > GameData.maxEnemyLevel ? GameData.maxEnemyLevel : rolledLevel;
            for (byte stat = 0; stat < 6; stat++) {
                opponentStats[unit][stat] = GameData.enemyStats[kind][stat];
            }

            // Column 7 becomes the attack chance that runBattleTurn compares against.
            opponentStats[unit][6] = GameData.enemyStats[kind][7];
            for (byte stat = 0; stat < 4; stat++) {
                // Stats 7 to 10 come from ImageUtil.offsetOf with the column pairs 8/9, 10/11,
                // 12/13 and 14/15 and the level.
                opponentStats[unit][7 + stat] = ImageUtil.offsetOf(GameData.enemyStats[kind][8 + (stat << 1)], GameData.enemyStats[kind][9 + (stat << 1)], level);
            }

            // The current value starts at stat 7.
            opponentStats[unit][13] = opponentStats[unit][7];
            opponentNames[unit] = GameData.enemyNames[kind];
            opponentUnits[unit].setSequence(0);
        }

    }

    /**
     * Switches the top-level state and sets the status line text for states 1 to 3. Entering 5
     * builds the results and entering 10 starts the ShopMenu purchase. step is always reset to 0.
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
            ShopMenu.getInstance().start(ShopMenu.itemCodeSix, 2);
            cursor = 0;
            break;

        default:
            break;
        }
        state = newState;
        step = 0;
    }

    /**
     * 40 rows of four bytes; buildActionLog fills them before grantDrops runs, and more rows
     * than that would throw ArrayIndexOutOfBoundsException.
     */
    private void initActionLog() {
        actionLog = new byte[40][4];
        logCount = 0;
        buildActionLog();
        grantDrops();
    }

    /**
     * For each party slot, awards experience for every opponent and records the outcome in
     * actionLog. A living member earns a level-weighted share per opponent; a defeated one gets a
     * zero experience row and nothing else.
     */
    private void buildActionLog() {
        int i = 0;
        for (byte slot = 0; slot < partyUnits.length; slot++) {
            if (partyStatus[slot][0][0] != -1) {
                i = PartyManager.partyMembers[slot];
                int gained = 0;
                int percent = 0;
                for (byte unit = 0; unit < opponentUnits.length; unit++) {
                    short levelGap;
                    // the higher the member is above the opponent, the smaller the share
                    if ((levelGap = (short) (PartyManager.unitLevel[i] - opponentStats[unit][12])) > 4) {
                        percent = 20;
                    } else if (levelGap < 0) {
                        percent = 100;
                    } else {
                        percent = (short) (-20 * levelGap + 100);
                    }
                    if (bossBattle) {
                        // The base amount is (120 + (3L - 1)(L + 60)) * percent / 1200, so L = 10
                        // at 100 percent gives (120 + 29 * 70) * 100 / 1200 = 179. In bossBattle the
                        // product also takes bossExpFactors[unit] and the divisor is 12000.
                        gained += (short) ((120 + (3 * opponentStats[unit][12] - 1) * (opponentStats[unit][12] + 60)) * percent * bossExpFactors[unit] / 12000);
                        continue;
                    }
                    gained += (short) ((120 + (3 * opponentStats[unit][12] - 1) * (opponentStats[unit][12] + 60)) * percent / 1200);
                }

                // A negative ShopMenu.purchaseCounts[1] doubles the award.
                if (ShopMenu.purchaseCounts[1] < 0) {
                    gained *= 2;
                }
                actionLog[logCount][0] = 0;
                actionLog[logCount][1] = PartyManager.partyMembers[slot];
                // The award is logged as a 16-bit value split into high and low bytes, so 300
                // becomes 1 and 44.
                actionLog[logCount][2] = (byte) (gained >> 8 & 0xff);
                actionLog[logCount][3] = (byte) (gained & 0xff);
                logCount++;
                // In bossBattle the experience actually added is ten times the logged value.
                if (bossBattle) {
                    gained *= 10;
                }
                // A member at level 100 has unitExp held at 0 instead of accumulating.
                if (PartyManager.unitLevel[i] == 100) {
                    PartyManager.unitExp[i] = 0;
                } else {
                    PartyManager.unitExp[i] += gained;
                }
                boolean leveledUp = false;
                do {
                    PartyManager.getInstance();
                    int needed;
                    // Repeats while the stored experience covers expNeeded and the level is below
                    // 100, so one award can raise several levels, each logged as a kind 1 row.
                    if (PartyManager.unitExp[i] >= (needed = PartyManager.expNeeded(i)) && PartyManager.unitLevel[i] < 100) {
                        PartyManager.unitExp[i] -= needed;
                        leveledUp = true;
                        PartyManager.unitLevel[i] += 1;
                        actionLog[logCount][0] = 1;
                        actionLog[logCount][1] = (byte) i;
                        actionLog[logCount][2] = (byte) PartyManager.unitLevel[i];
                        logCount++;
                        // note a skill learned at exactly the new level
                        byte skill = 8;
                        // The scan relies on skill levels ascending from index 8: it logs the
                        // first skill requiring exactly the new level and stops at the first
                        // requiring more. Kind 2 rows store the party slot, not the member id.
                        do {
                            if (skill >= GameData.classSkills[PartyManager.unitStats[i][0]].length) {
                                break;
                            }
                            if (GameData.skillStats[GameData.classSkills[PartyManager.unitStats[i][0]][skill]][7] == PartyManager.unitLevel[i]) {
                                actionLog[logCount][0] = 2;
                                actionLog[logCount][1] = slot;
                                actionLog[logCount][2] = skill;
                                logCount++;
                                break;
                            }
                            if (GameData.skillStats[GameData.classSkills[PartyManager.unitStats[i][0]][skill]][7] > PartyManager.unitLevel[i]) {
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
            actionLog[logCount][0] = 0;
            actionLog[logCount][1] = PartyManager.partyMembers[slot];
            actionLog[logCount][2] = 0;
            actionLog[logCount][3] = 0;
            logCount++;
        }

    }

/*
 * Plays a scripted battle animation and hands out the rewards that follow it. loadBosses reads one
 * resource per boss into stats, sprites, drop tables and home positions, and loadScript reads the
 * opcode rows once. runScript executes rows while runningScript is set; handled opcodes either step the
 * counter scriptPc through advancePc or clear runningScript to wait. updateTweens then ticks the
 * eventQueue slots, and checkWait resumes the script once the pending wait is met. grantDrops
 * grants items and gold and records each outcome in actionLog.
 */

    private byte heroCount;

    /**
     * In bossBattle every drop entry of every boss is granted unconditionally; otherwise each
     * GameData.dropTable row is rolled once. Gold goes straight to PartyManager, and other kinds go
     * through grantItem; both write one actionLog row.
     */
    private void grantDrops() {
        if (bossBattle) {
            for (byte r = 0; r < bossDrops.length; r++) {
                for (byte c = 0; c < bossDrops[r].length; c++) {
                    // Kind 8 is gold with the amount in [2]; any other kind is passed to grantItem
                    // as type, id and amount.
                    if (bossDrops[r][c][0] != 8) {
                        grantItem(bossDrops[r][c][0], bossDrops[r][c][1],
                                  bossDrops[r][c][2]);
                    } else {
                        short gold = bossDrops[r][c][2];
                        PartyManager.getInstance();
                        PartyManager.addGold(gold);
                        // The amount is stored as two bytes, high first: 300 gives 1 and 44.
                        actionLog[logCount][1] = (byte)((gold >> 8) & 255);
                        actionLog[logCount][2] = (byte)(gold & 255);
                        actionLog[logCount][0] = 5;
                        logCount++;
                    }
                }
            }
            return;
        }
        // Row [3] is the chance in percent; a roll below it grants the row, so 0 never grants and
        // 100 always does.
        for (byte row = 0; row < GameData.dropTable.length; row++) {
            byte roll;
            if ((roll = (byte) ImageUtil.randomRange(0, 99))
                    < GameData.dropTable[row][3]) {
                if (GameData.dropTable[row][0] != 8) {
                    // The amount grows from [2] toward twice [2] with the roll, using integer
                    // division: with [2]=10, [3]=50 and roll 25, 10*25/50+10 gives 15.
                    int amount = GameData.dropTable[row][2] * roll
                            / GameData.dropTable[row][3]
                            + GameData.dropTable[row][2];
                    grantItem(GameData.dropTable[row][0], GameData.dropTable[row][1], amount);
                } else {
                    // Same scaling as for items, so gold also lies between [2] and just under
                    // twice [2].
                    int gold = GameData.dropTable[row][2] * roll
                            / GameData.dropTable[row][3]
                            + GameData.dropTable[row][2];
                    PartyManager.getInstance();
                    PartyManager.addGold(gold);
                    actionLog[logCount][0] = 5;
                    actionLog[logCount][1] = (byte)((gold >> 8) & 255);
                    actionLog[logCount][2] = (byte)(gold & 255);
                    logCount++;
                }
            }
        }
    }

    /**
     * Asks PartyManager to add the item and logs kind 3 if it accepted, 4 if it refused; either
     * way the three arguments are stored as bytes, keeping only their low eight bits, so 300 is
     * stored as 44.
     */
    private void grantItem(int type, int id, int amount) {
        if (PartyManager.getInstance().addItem(type, id, amount)) {
            actionLog[logCount][0] = 3;
            actionLog[logCount][1] = (byte) type;
            actionLog[logCount][2] = (byte) id;
            actionLog[logCount][3] = (byte) amount;
            logCount++;
        } else {
            actionLog[logCount][0] = 4;
            actionLog[logCount][1] = (byte) type;
            actionLog[logCount][2] = (byte) id;
            actionLog[logCount][3] = (byte) amount;
            logCount++;
        }
    }

    // Reset every party member to idle and restore the matching HP, MP and rage
    public final void reviveParty() {
        // Walks every party sprite, so partyStatus, memberStats and PartyManager.partyMembers must
        // each have at least partyUnits.length entries.
        for (byte m = 0; m < partyUnits.length; m++) {
            partyStatus[m][0][0] = 0;
            partyUnits[m].setSequence(0);
            PartyManager.currentHp[PartyManager.partyMembers[m]] = memberStats[m][7];
            PartyManager.currentMp[PartyManager.partyMembers[m]] = memberStats[m][6];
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
                opponentNames[i] = dIn.readUTF();
                // This byte is needed before the four offsetOf calls below, which take it as their
                // third argument.
                opponentStats[i][12] = dIn.readByte();
                bossExpFactors[i]     = dIn.readByte();
                dIn.readShort(); // skipped
                for (byte b = 0; b < 6; b++) opponentStats[i][b] = dIn.readShort();
                opponentStats[i][11] = dIn.readShort();
                opponentStats[i][6]  = dIn.readShort();
                for (byte v = 0; v < 4; v++) {
                    // Java evaluates arguments left to right, so the first short read is the first
                    // argument and the second short the second.
                    opponentStats[i][7 + v] = ImageUtil.offsetOf(
                        dIn.readShort(), dIn.readShort(),
                        opponentStats[i][12]);
                }
                opponentStats[i][13] = opponentStats[i][7];
                // Reuse an earlier boss's sprite if it has the same sprite id
                boolean dupFound = false;
                // An earlier boss with the same sprite id lends its sprite through Sprite.create
                // instead of loading the sheet again; both paths reset type and spawnIndex.
                for (byte s = 0; s < i; s++) {
                    if (opponentStats[i][11] == opponentStats[s][11]) {
                        opponentUnits[i] = Sprite.create(opponentUnits[s]);
                        opponentUnits[i].type = 0;
                        opponentUnits[i].spawnIndex = i;
                        dupFound = true; break;
                    }
                }
                if (!dupFound) {
                    opponentUnits[i] = GameData.getInstance()
                            .loadSpriteSheet(opponentStats[i][11]);
                    opponentUnits[i].type = 0;
                    opponentUnits[i].spawnIndex = i;
                }
                // Drop entries, three shorts each
                bossDrops[i] = new short[dIn.readShort()][3];
                for (short j = 0; j < bossDrops[i].length; j++)
                    for (byte k = 0; k < 3; k++)
                        bossDrops[i][j][k] = dIn.readShort();
                dIn.close();
                opponentGauges[i] = (short)(i << 4);
                // Indexed by boss count minus one, so the boss count picks the formation row and
                // the index picks the place in it.
                opponentPositions[i][0] = (short)(opponentFormations[bossIds.length-1][i][0] + 120);
                opponentPositions[i][1] = (short)(opponentFormations[bossIds.length-1][i][1] + 160);
                opponentUnits[i].setPosition(opponentPositions[i][0], opponentPositions[i][1]);
                opponentUnits[i].setSequence(0);
            } catch (IOException ignored) {}
        }
    }

    /**
     * Loads only on the first call. An int gives the row count; each row is prefixed with its
     * length byte, and byte [0] is the opcode with operands after it.
     */
    private void loadScript() {
        if (scriptRows != null) return;
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/d/sk.hy"));
        try {
            scriptRows = new byte[in.readInt()][];
            for (int i = 0; i < scriptRows.length; i++) {
                scriptRows[i] = new byte[in.readByte()];
                for (byte k = 0; k < scriptRows[i].length; k++)
                    scriptRows[i][k] = in.readByte();
            }
            in.close();
        } catch (Exception e) { e.printStackTrace(); }
    }

    // ── Script state machine ───────────────────────────────────────────────────
    private void advancePc()   { awaitingCondition = false; runningScript = true; scriptPc++; }
    /**
     * Stops the execution loop without starting a wait.
     */
    private void clearWaits()  { runningScript = false; awaitingCondition = false; tweensRunning = false; }
    /**
     * Halts the script: with awaitingCondition false, checkWait never resumes it, so the counter stays on
     * the opcode-25 row until something else sets runningScript.
     */
    private void exitScript()   { clearWaits(); state = resumeState; step = resumeStep; }
    /**
     * Stops the execution loop and hands control to checkWait, which resumes the script through
     * advancePc.
     */
    private void setWaiting()  { awaitingCondition = true; runningScript = false; }
    /**
     * Makes updateTweens run next tick; a running script steps past the current row, so the script
     * does not wait for the tween, while a waiting one stays waiting.
     */
    private void markTweensPending() { tweensRunning = true; if (runningScript) advancePc(); else if (awaitingCondition) setWaiting(); }

    // Jump to the opcode-20 label with the given id
    private void seekLabel(int id) {
        // Linear search for an opcode-20 row whose first operand matches; advancePc then moves
        // past the label row itself. If there is no match, the counter and flags stay unchanged.
        for (int i = 0; i < scriptRows.length; i++) {
            if (scriptRows[i][0] == 20 && scriptRows[i][1] == id) {
                scriptPc = i; advancePc(); return;
            }
        }
    }

    /**
     * Rows run first so tweens they queue get their first tick in the same frame; checkWait runs
     * last so a wait sees the tween state after that tick.
     */
    private void runScript() {
        while (runningScript) executeOpcode();
        updateTweens();
        checkWait();
    }

    // Advance all running tweens by one tick
    private void updateTweens() {
        // A quick exit when nothing was pending; the flag is cleared and then set again only if
        // some slot still has ticks, so it falls to false on the tick after all counters reach
        // zero.
        if (!tweensRunning) return;
        tweensRunning = false;
        for (byte i = 0; i < eventQueue.length; i++) {
            if (eventQueue[i][0] == 0) continue;
            tweensRunning = true;
            switch (slotOpcodes[i]) {
                default: break;
                case 50: { // move a label towards its target offset
                    short labelX = 0, labelY = 0;
                    // Each tick covers the remaining distance divided by the remaining ticks, so
                    // the offset lands on the target on the last tick: 0 to 30 over 3 ticks gives
                    // 10, 20, 30. Slot layout: [1] group (0 opponent, 1 party member), [2] unit, [3] label
                    // id, [4..5] current offset, [6..7] target offset.
                    eventQueue[i][4] += (eventQueue[i][6] - eventQueue[i][4]) / eventQueue[i][0];
                    eventQueue[i][5] += (eventQueue[i][7] - eventQueue[i][5]) / eventQueue[i][0];
                    switch (eventQueue[i][1]) {
                        case 0: labelX = (short)(opponentUnits[eventQueue[i][2]].posX + eventQueue[i][4]);
                            labelY = (short)(opponentUnits[eventQueue[i][2]].posY + eventQueue[i][5]); break;
                        case 1: labelX = (short)(partyUnits[eventQueue[i][2]].posX + eventQueue[i][4]);
                            labelY = (short)(partyUnits[eventQueue[i][2]].posY + eventQueue[i][5]); break;
                    }
                    addLabel((short) eventQueue[i][3], labelX, labelY);
                    eventQueue[i][0]--;
                    // Clears the flag once the final tick has drawn the label.
                    if (eventQueue[i][0] == 0) { labelsPending = false; }
                } break;
                // A plain countdown that holds the duration playAnimationAndWait computed; it only keeps
                // the pending flag set.
                case 22: eventQueue[i][0]--; break;
                // Moves the unit by the fixed step [3], [4] every tick for [0] ticks; group 2 here
                // means skillSprites.
                case 26:
                    switch (eventQueue[i][1]) {
                        case 0: opponentUnits[eventQueue[i][2]].translate(eventQueue[i][3], eventQueue[i][4]); break;
                        case 1: partyUnits[eventQueue[i][2]].translate(eventQueue[i][3], eventQueue[i][4]); break;
                        case 2: skillSprites[eventQueue[i][2]].translate(eventQueue[i][3], eventQueue[i][4]); break;
                    }
                    eventQueue[i][0]--;
                    break;
                // Heads for the absolute position [3], [4] with the same remaining/ticks division,
                // so rounding left by integer division is made up on the last tick.
                case 27: // move a sprite towards its target position
                    switch (eventQueue[i][1]) {
                        case 0: opponentUnits[eventQueue[i][2]].translate(
                            (eventQueue[i][3] - opponentUnits[eventQueue[i][2]].posX) / eventQueue[i][0],
                            (eventQueue[i][4] - opponentUnits[eventQueue[i][2]].posY) / eventQueue[i][0]); break;
                        case 1: partyUnits[eventQueue[i][2]].translate(
                            (eventQueue[i][3] - partyUnits[eventQueue[i][2]].posX) / eventQueue[i][0],
                            (eventQueue[i][4] - partyUnits[eventQueue[i][2]].posY) / eventQueue[i][0]); break;
                        case 2: skillSprites[eventQueue[i][2]].translate(
                            (eventQueue[i][3] - skillSprites[eventQueue[i][2]].posX) / eventQueue[i][0],
                            (eventQueue[i][4] - skillSprites[eventQueue[i][2]].posY) / eventQueue[i][0]); break;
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
                        case 0: nx = (short)(opponentUnits[eventQueue[i][2]].posX + eventQueue[i][4]);
                            ny = (short)(opponentUnits[eventQueue[i][2]].posY + eventQueue[i][5]); break;
                        case 1: nx = (short)(partyUnits[eventQueue[i][2]].posX + eventQueue[i][4]);
                            ny = (short)(partyUnits[eventQueue[i][2]].posY + eventQueue[i][5]); break;
                    }
                    addEffect((short) eventQueue[i][8], (short) eventQueue[i][3], nx, ny);
                    eventQueue[i][0]--;
                    // When the effect tween ends, its flag and effectCount are reset together.
                    if (eventQueue[i][0] == 0) { effectsPending = false; effectCount = 0; }
                } break;
            }
        }
    }

    private void checkWait() {
        // Only acts while waiting, and looks at the row the counter still points to.
        if (!awaitingCondition) return;
        switch (scriptRows[scriptPc][0]) {
            default: break;
            case 24:
                // Counts down once per tick and clamps at zero, so startWait(3) resumes on the
                // third check and zero or negative ticks resume on the first.
                if (--counters[0] <= 0) { counters[0] = 0; advancePc(); }
                break;
            case 52:
                // Resumes only after updateTweens has found no slot with ticks left.
                if (!tweensRunning) advancePc();
                break;
        }
    }

    /**
     * Dispatches on byte [0] of the current row and passes the signed operand bytes that follow
     * it.
     */
    private void executeOpcode() {
        switch (scriptRows[scriptPc][0]) {
            default: break;
            case 21: playAnimation(scriptRows[scriptPc][1],
                     scriptRows[scriptPc][2], scriptRows[scriptPc][3]); break;
            case 22: playAnimationAndWait(scriptRows[scriptPc][1],
                     scriptRows[scriptPc][2], scriptRows[scriptPc][3]); break;
            // Jumps forward to the next opcode 55 and steps past it; without one, it just moves on
            // to the next row.
            case 23:
                for (int i = scriptPc + 1; i < scriptRows.length; i++) {
                    if (scriptRows[i][0] == 55) { scriptPc = i; break; }
                }
                advancePc(); break;
            case 24: startWait(scriptRows[scriptPc][1]); break;
            case 25: exitScript(); break;
            case 26: queueEvent(scriptRows[scriptPc][1],
                     scriptRows[scriptPc][2], scriptRows[scriptPc][3],
                     scriptRows[scriptPc][4]); break;
            case 27: issueCommand(
                     scriptRows[scriptPc][1], scriptRows[scriptPc][2],
                     scriptRows[scriptPc][3], scriptRows[scriptPc][4],
                     scriptRows[scriptPc][5]); break;
            case 28: applyPositions(scriptRows[scriptPc][1]); break;
            case 29: setActive(scriptRows[scriptPc][1], scriptRows[scriptPc][2]); break;
            case 31: setActiveCount(scriptRows[scriptPc][1]); break;
            // Operand pairs [4..11] are ranges, and a random value is drawn from each before the
            // tween is queued.
            case 43: addProjectile(scriptRows[scriptPc][1],
                     scriptRows[scriptPc][2], scriptRows[scriptPc][3],
                     ImageUtil.randomRange(scriptRows[scriptPc][4], scriptRows[scriptPc][5]),
                     ImageUtil.randomRange(scriptRows[scriptPc][6], scriptRows[scriptPc][7]),
                     ImageUtil.randomRange(scriptRows[scriptPc][8], scriptRows[scriptPc][9]),
                     ImageUtil.randomRange(scriptRows[scriptPc][10], scriptRows[scriptPc][11]),
                     scriptRows[scriptPc][12]); break;
            case 44:
                // Without a pending critical hit, skips forward past the next opcode 54, so the
                // rows in between run only after a critical hit.
                if (!counterAttack) {
                    for (int i = scriptPc + 1; i < scriptRows.length; i++) {
                        if (scriptRows[i][0] == 54) { scriptPc = i; break; }
                    }
                } else { counterAttack = false; }
                advancePc(); break;
            case 50: queueTimedEvent(scriptRows[scriptPc][1],
                     ImageUtil.randomRange(scriptRows[scriptPc][2], scriptRows[scriptPc][3]),
                     ImageUtil.randomRange(scriptRows[scriptPc][4], scriptRows[scriptPc][5]),
                     ImageUtil.randomRange(scriptRows[scriptPc][6], scriptRows[scriptPc][7]),
                     ImageUtil.randomRange(scriptRows[scriptPc][8], scriptRows[scriptPc][9]),
                     scriptRows[scriptPc][10], scriptRows[scriptPc][11]); break;
            case 51:
                // Any weight other than 100 skips forward to the next opcode 55 or 23; the rage of
                // that party member is cleared either way.
                if (getMemberRage(currentMember) != 100) {
                    for (int i = scriptPc + 1; i < scriptRows.length; i++) {
                        if (scriptRows[i][0] == 55 || scriptRows[i][0] == 23) {
                            scriptPc = i; break;
                        }
                    }
                }
                PartyManager.rage[PartyManager.partyMembers[currentMember]] = 0;
                advancePc(); break;
            // Waits until no tween is running, as tested in checkWait.
            case 52: setWaiting(); break;
            case 53: syncSprites(); advancePc(); break;
            // Opcodes 54 and 55 are only jump targets for 44, 23 and 51, so they just step on.
            case 54: advancePc(); break;
            case 55: advancePc(); break;
            case 57:
                screenShake = scriptRows[scriptPc][1] == 1;
                advancePc();
                break;
            case 58:
                blackBackground = scriptRows[scriptPc][1] == 1;
                advancePc();
                break;
        }
    }

    // Put the sprites of units still standing back on their home positions, idle
    private void syncSprites() {
        // Status rows run parallel to the sprite arrays, so row i always moves sprite i back to
        // its home from loadBosses or memberPositions.
        for (byte i = 0; i < opponentStatus.length; i++) {
            if (opponentStatus[i][0][0] != -1) {
                opponentUnits[i].setPosition(opponentPositions[i][0], opponentPositions[i][1]);
                opponentUnits[i].setSequence(0);
            }
        }
        for (byte i = 0; i < partyStatus.length; i++) {
            if (partyStatus[i][0][0] != -1) {
                partyUnits[i].setPosition(memberPositions[i][0], memberPositions[i][1]);
                partyUnits[i].setSequence(0);
            }
        }
    }

    // Show as many skillSprites as the selected group has members, hide the rest
    private void setActiveCount(byte target) {
        // Picks a count by group: whole arrays for 4 to 6, one for the single-unit groups 1 to 3,
        // and occupied status rows for 7 and 8. Three rows with one marked -1 show skillSprites 0 and 1;
        // an unknown group hides all of them.
        byte count = 0;
        switch (target) {
            case 4: count = (byte) skillSprites.length; break;
            case 5: count = (byte) opponentUnits.length; break;
            case 6: count = (byte) partyUnits.length; break;
            case 1: case 2: case 3: count = 1; break;
            case 7:
                for (byte i = 0; i < opponentStatus.length; i++)
                    if (opponentStatus[i][0][0] != -1) count++;
                break;
            case 8:
                for (byte i = 0; i < partyStatus.length; i++)
                    if (partyStatus[i][0][0] != -1) count++;
                break;
        }
        for (byte i = 0; i < skillSprites.length; i++) {
            if (i < count) skillSprites[i].setVisible(true);
            else          skillSprites[i].setVisible(false);
        }
        advancePc();
    }

    // ── Event queue helpers ────────────────────────────────────────────────────
    // Start an animation on the selected group and wait until its longest one has played out
    private void playAnimationAndWait(byte target, byte sequence, byte frame) {
        // Claims the first slot with no ticks left and marks it as an opcode-22 countdown.
        ensureArrays();
        byte slot;
        for (slot = 0; slot < eventQueue.length; slot++) {
            if (eventQueue[slot][0] == 0) {
                slotOpcodes[slot] = 22;
                eventQueue[slot][0] = 0;
                break;
            }
        }
        switch (target) {
            default: break;
            case 1:
                activeUnit.setSequence(sequence); activeUnit.setFrame(frame);
                // Ticks left after that frame: a 6-frame sequence from frame 2 at 3 ticks per frame
                // gives (6-2-1)*3 = 9. Each group keeps the largest value among its units.
                if (eventQueue[slot][0] < (activeUnit.sequences[activeUnit.sequence].length - frame - 1) * activeUnit.ticksPerFrame)
                    eventQueue[slot][0] = (activeUnit.sequences[activeUnit.sequence].length - frame - 1) * activeUnit.ticksPerFrame;
                break;
            case 2:
                targetUnit.setAnimation(sequence); targetUnit.setFrame(frame);
                if (eventQueue[slot][0] < (targetUnit.sequences[targetUnit.sequence].length - frame - 1) * targetUnit.ticksPerFrame)
                    eventQueue[slot][0] = (targetUnit.sequences[targetUnit.sequence].length - frame - 1) * targetUnit.ticksPerFrame;
                break;
            case 3:
                skillSprites[0].setAnimation(sequence); skillSprites[0].setFrame(frame);
                if (eventQueue[slot][0] < (skillSprites[0].sequences[skillSprites[0].sequence].length - frame - 1) * skillSprites[0].ticksPerFrame)
                    eventQueue[slot][0] = (skillSprites[0].sequences[skillSprites[0].sequence].length - frame - 1) * skillSprites[0].ticksPerFrame;
                break;
            case 4:
                for (byte i = 0; i < skillSprites.length; i++) {
                    skillSprites[i].setAnimation(sequence); skillSprites[i].setFrame(frame);
                    if (eventQueue[slot][0] < (skillSprites[i].sequences[skillSprites[i].sequence].length - frame - 1) * skillSprites[i].ticksPerFrame)
                        eventQueue[slot][0] = (skillSprites[i].sequences[skillSprites[i].sequence].length - frame - 1) * skillSprites[i].ticksPerFrame;
                }
                break;
            case 5:
                for (byte i = 0; i < opponentUnits.length; i++) {
                    opponentUnits[i].setAnimation(sequence); opponentUnits[i].setFrame(frame);
                    if (eventQueue[slot][0] < (opponentUnits[i].sequences[opponentUnits[i].sequence].length - frame - 1) * opponentUnits[i].ticksPerFrame)
                        eventQueue[slot][0] = (opponentUnits[i].sequences[opponentUnits[i].sequence].length - frame - 1) * opponentUnits[i].ticksPerFrame;
                }
                break;
            case 6:
                for (byte i = 0; i < partyUnits.length; i++) {
                    partyUnits[i].setAnimation(sequence); partyUnits[i].setFrame(frame);
                    if (eventQueue[slot][0] < (partyUnits[i].sequences[partyUnits[i].sequence].length - frame - 1) * partyUnits[i].ticksPerFrame)
                        eventQueue[slot][0] = (partyUnits[i].sequences[partyUnits[i].sequence].length - frame - 1) * partyUnits[i].ticksPerFrame;
                }
                break;
            case 7:
                for (byte i = 0; i < opponentStatus.length; i++) {
                    if (opponentStatus[i][0][0] != -1) {
                        opponentUnits[i].setAnimation(sequence); opponentUnits[i].setFrame(frame);
                        if (eventQueue[slot][0] < (opponentUnits[i].sequences[opponentUnits[i].sequence].length - frame - 1) * opponentUnits[i].ticksPerFrame)
                            eventQueue[slot][0] = (opponentUnits[i].sequences[opponentUnits[i].sequence].length - frame - 1) * opponentUnits[i].ticksPerFrame;
                    }
                }
                break;
            case 8:
                for (byte i = 0; i < partyStatus.length; i++) {
                    if (partyStatus[i][0][0] != -1) {
                        partyUnits[i].setAnimation(sequence); partyUnits[i].setFrame(frame);
                        if (eventQueue[slot][0] < (partyUnits[i].sequences[partyUnits[i].sequence].length - frame - 1) * partyUnits[i].ticksPerFrame)
                            eventQueue[slot][0] = (partyUnits[i].sequences[partyUnits[i].sequence].length - frame - 1) * partyUnits[i].ticksPerFrame;
                    }
                }
                break;
            case 9:
                for (byte i = 0; i < skillSprites.length; i++) {
                    if (skillSprites[i].isOnScreen()) {
                        skillSprites[i].setAnimation(sequence); skillSprites[i].setFrame(frame);
                        if (eventQueue[slot][0] < (skillSprites[i].sequences[skillSprites[i].sequence].length - frame - 1) * skillSprites[i].ticksPerFrame)
                            eventQueue[slot][0] = (skillSprites[i].sequences[skillSprites[i].sequence].length - frame - 1) * skillSprites[i].ticksPerFrame;
                    }
                }
                break;
        }
        // Runs after the slot's length is set, so updateTweens starts counting it down next tick.
        markTweensPending();
    }

    // Start an animation on the selected group without waiting for it
    private void playAnimation(byte target, byte sequence, byte frame) {
        // Uses the same group numbers as playAnimationAndWait but queues no countdown, so nothing can wait
        // on this animation.
        switch (target) {
            default: break;
            case 1: activeUnit.setAnimation(sequence); activeUnit.setFrame(frame); break;
            case 2: targetUnit.setAnimation(sequence); targetUnit.setFrame(frame); break;
            case 3: skillSprites[0].setAnimation(sequence); skillSprites[0].setFrame(frame); break;
            case 4: for (byte i = 0; i < skillSprites.length; i++) { skillSprites[i].setAnimation(sequence); skillSprites[i].setFrame(frame); } break;
            case 5: for (byte i = 0; i < opponentUnits.length; i++) { opponentUnits[i].setAnimation(sequence); opponentUnits[i].setFrame(frame); } break;
            case 6: for (byte i = 0; i < partyUnits.length; i++) { partyUnits[i].setAnimation(sequence); partyUnits[i].setFrame(frame); } break;
            case 7: for (byte i = 0; i < opponentStatus.length; i++) { if (opponentStatus[i][0][0] != -1) { opponentUnits[i].setAnimation(sequence); opponentUnits[i].setFrame(frame); } } break;
            case 8: for (byte i = 0; i < partyStatus.length; i++) { if (partyStatus[i][0][0] != -1) { partyUnits[i].setAnimation(sequence); partyUnits[i].setFrame(frame); } } break;
            case 9: for (byte i = 0; i < skillSprites.length; i++) { if (skillSprites[i].isOnScreen()) { skillSprites[i].setAnimation(sequence); skillSprites[i].setFrame(frame); } } break;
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

/*
 * Runs scripted battle steps over groups of unit sprites. Each step names a target: the active
 * unit, the target unit, one or all skill sprites, all opponents or party members, only occupied
 * opponent or party status rows, or skill sprites on screen. The step then queues an event for
 * that target, moves it, or shows or hides it. Events go into the shared eventQueue slot table,
 * with slotOpcodes holding each slot's opcode. Pending per-unit command sets in opponentStatus and
 * partyStatus are copied into the queue by queueTimedEvent, then applied from GameData.battleFrames
 * and cleared by executeCommands. Steps that finish at once call advancePc, while steps that queue
 * work call markTweensPending instead.
 */

	private byte battleComplete;
	/**
	 * Reset to 0 by every queueTimedEvent call, whatever it finds.
	 */
	private byte toggle = 0;
	/**
	 * Accumulates the field argument of each queueTimedEvent call that found no pending command
	 * set.
	 */
	private int idleCount;

	/**
	 * Adds one row per addressed sprite: ticks in [0], side in [1] (0 opponent, 1 party member, 2
	 * skill sprite), index in [2] and the steps per tick in [3] and [4]. Each row takes the first free slot, and if
	 * none is free that sprite's event is dropped without notice. Example: target 5 with three
	 * opponents and slots 0 and 2 taken fills slots 1, 3 and 4 with indices 0, 1 and 2.
	 */
	private void queueEvent(byte target, int stepX, int stepY, byte ticks) {
		ensureArrays();
		switch (target) {
			case 1: {
				for (byte i = 0; i < eventQueue.length; i++) {
					if (eventQueue[i][0] == 0) {
						slotOpcodes[i] = 26;
						eventQueue[i][0] = ticks;
						// Side and index are read from the sprite now, so the event stays tied to
						// the unit activeUnit points at when queued.
						eventQueue[i][1] = activeUnit.type;
						eventQueue[i][2] = activeUnit.spawnIndex;
						eventQueue[i][3] = stepX;
						eventQueue[i][4] = stepY;
						break;
					}
				}
				break;
			}
			case 2: {
				for (byte i = 0; i < eventQueue.length; i++) {
					if (eventQueue[i][0] == 0) {
						slotOpcodes[i] = 26;
						eventQueue[i][0] = ticks;
						eventQueue[i][1] = targetUnit.type;
						eventQueue[i][2] = targetUnit.spawnIndex;
						eventQueue[i][3] = stepX;
						eventQueue[i][4] = stepY;
						break;
					}
				}
				break;
			}
			case 3: {
				for (byte i = 0; i < eventQueue.length; i++) {
					if (eventQueue[i][0] == 0) {
						slotOpcodes[i] = 26;
						eventQueue[i][0] = ticks;
						// Target 3 always means skill sprite 0, recorded with side 2.
						eventQueue[i][1] = 2;
						eventQueue[i][2] = 0;
						eventQueue[i][3] = stepX;
						eventQueue[i][4] = stepY;
						break;
					}
				}
				break;
			}
			case 4: {
				// One row per skill sprite, whether or not it is visible or on screen.
				for (byte i = 0; i < skillSprites.length; i++) {
					byte j = 0;
					while (j < eventQueue.length) {
						if (eventQueue[j][0] == 0) {
							slotOpcodes[j] = 26;
							eventQueue[j][0] = ticks;
							eventQueue[j][1] = 2;
							eventQueue[j][2] = i;
							eventQueue[j][3] = stepX;
							eventQueue[j][4] = stepY;
							break;
						}
						j++;
					}
				}
				break;
			}
			case 5: {
				for (byte i = 0; i < opponentUnits.length; i++) {
					byte j = 0;
					while (j < eventQueue.length) {
						if (eventQueue[j][0] == 0) {
							slotOpcodes[j] = 26;
							eventQueue[j][0] = ticks;
							eventQueue[j][1] = 0;
							eventQueue[j][2] = i;
							eventQueue[j][3] = stepX;
							eventQueue[j][4] = stepY;
							break;
						}
						j++;
					}
				}
				break;
			}
			case 6: {
				for (byte i = 0; i < partyUnits.length; i++) {
					byte j = 0;
					while (j < eventQueue.length) {
						if (eventQueue[j][0] == 0) {
							slotOpcodes[j] = 26;
							eventQueue[j][0] = ticks;
							eventQueue[j][1] = 1;
							eventQueue[j][2] = i;
							eventQueue[j][3] = stepX;
							eventQueue[j][4] = stepY;
							break;
						}
						j++;
					}
				}
				break;
			}
			case 7: {
				for (byte i = 0; i < opponentStatus.length; i++) {
					// Rows marked -1 are skipped, so only occupied opponent slots get events.
					if (opponentStatus[i][0][0] != -1) {
						for (byte j = 0; j < eventQueue.length; j++) {
							if (eventQueue[j][0] == 0) {
								slotOpcodes[j] = 26;
								eventQueue[j][0] = ticks;
								eventQueue[j][1] = 0;
								eventQueue[j][2] = i;
								eventQueue[j][3] = stepX;
								eventQueue[j][4] = stepY;
								break;
							}
						}
					}
				}
				break;
			}
			case 8: {
				for (byte i = 0; i < partyStatus.length; i++) {
					if (partyStatus[i][0][0] != -1) {
						for (byte j = 0; j < eventQueue.length; j++) {
							if (eventQueue[j][0] == 0) {
								slotOpcodes[j] = 26;
								eventQueue[j][0] = ticks;
								eventQueue[j][1] = 1;
								eventQueue[j][2] = i;
								eventQueue[j][3] = stepX;
								eventQueue[j][4] = stepY;
								break;
							}
						}
					}
				}
				break;
			}
			case 9: {
				for (byte i = 0; i < skillSprites.length; i++) {
					// Only skill sprites that report being on screen at queue time get a row.
					if (skillSprites[i].isOnScreen()) {
						for (byte j = 0; j < eventQueue.length; j++) {
							if (eventQueue[j][0] == 0) {
								slotOpcodes[j] = 26;
								eventQueue[j][0] = ticks;
								eventQueue[j][1] = 2;
								eventQueue[j][2] = i;
								eventQueue[j][3] = stepX;
								eventQueue[j][4] = stepY;
								break;
							}
						}
					}
				}
				break;
			}
		}
		// Runs for every target, including unknown ones that queued nothing. This step never calls
		// advancePc, unlike applyPositions and setActive.
		markTweensPending();
	}

	/**
	 * Moves the addressed sprites to their stored x,y pairs, then steps on. Targets 3, 4 and 9
	 * (skill sprites) and unknown targets move nothing but still call advancePc.
	 */
	private void applyPositions(byte target) {
		switch (target) {
			case 1: {
				// Type 0 reads opponentPositions and type 1 reads memberPositions by spawnIndex; any
				// other type leaves the sprite where it is.
				switch (activeUnit.type) {
					case 0: {
						activeUnit.setPosition(opponentPositions[activeUnit.spawnIndex][0], opponentPositions[activeUnit.spawnIndex][1]);
						break;
					}
					case 1: {
						activeUnit.setPosition(memberPositions[activeUnit.spawnIndex][0], memberPositions[activeUnit.spawnIndex][1]);
						break;
					}
				}
				break;
			}
			case 2: {
				switch (targetUnit.type) {
					case 0: {
						targetUnit.setPosition(opponentPositions[targetUnit.spawnIndex][0], opponentPositions[targetUnit.spawnIndex][1]);
						break;
					}
					case 1: {
						targetUnit.setPosition(memberPositions[targetUnit.spawnIndex][0], memberPositions[targetUnit.spawnIndex][1]);
						break;
					}
				}
				break;
			}
			case 5: {
				for (byte i = 0; i < opponentUnits.length; i++) {
					opponentUnits[i].setPosition(opponentPositions[i][0], opponentPositions[i][1]);
				}
				break;
			}
			case 6: {
				for (byte i = 0; i < partyUnits.length; i++) {
					partyUnits[i].setPosition(memberPositions[i][0], memberPositions[i][1]);
				}
				break;
			}
			case 7: {
				// Loops over opponentStatus but indexes opponentUnits and opponentPositions, so both must be
				// at least as long as opponentStatus.
				for (byte i = 0; i < opponentStatus.length; i++) {
					if (opponentStatus[i][0][0] != -1) {
						opponentUnits[i].setPosition(opponentPositions[i][0], opponentPositions[i][1]);
					}
				}
				break;
			}
			case 8: {
				for (byte i = 0; i < partyStatus.length; i++) {
					if (partyStatus[i][0][0] != -1) {
						partyUnits[i].setPosition(memberPositions[i][0], memberPositions[i][1]);
					}
				}
				break;
			}
		}
		// Always reached, so a script step is consumed even when nothing moved.
		advancePc();
	}

	/**
	 * Shows the addressed sprites when shown is 1 and hides them for any other value, then steps
	 * on. Target 3 touches only skillSprites[0], and unknown targets change nothing but still
	 * advance.
	 */
	private void setActive(byte target, byte shown) {
		switch (target) {
			case 1: {
				activeUnit.setVisible(shown == 1);
				break;
			}
			case 2: {
				targetUnit.setVisible(shown == 1);
				break;
			}
			case 3: {
				skillSprites[0].setVisible(shown == 1);
				break;
			}
			case 4: {
				for (byte i = 0; i < skillSprites.length; i++) {
					skillSprites[i].setVisible(shown == 1);
				}
				break;
			}
			case 5: {
				for (byte i = 0; i < opponentUnits.length; i++) {
					opponentUnits[i].setVisible(shown == 1);
				}
				break;
			}
			case 6: {
				for (byte i = 0; i < partyUnits.length; i++) {
					partyUnits[i].setVisible(shown == 1);
				}
				break;
			}
			case 7: {
				for (byte i = 0; i < opponentStatus.length; i++) {
					if (opponentStatus[i][0][0] != -1) {
						opponentUnits[i].setVisible(shown == 1);
					}
				}
				break;
			}
			case 8: {
				for (byte i = 0; i < partyStatus.length; i++) {
					if (partyStatus[i][0][0] != -1) {
						partyUnits[i].setVisible(shown == 1);
					}
				}
				break;
			}
			case 9: {
				for (byte i = 0; i < skillSprites.length; i++) {
					if (skillSprites[i].isOnScreen()) {
						skillSprites[i].setVisible(shown == 1);
					}
				}
				break;
			}
		}
		advancePc();
	}

	// Applies the pending command set of a unit (side 0 = opponentStatus, 1 = partyStatus)
	// and clears it afterwards.
	private void executeCommands(int side, int unitIndex) {
		// Side 0 uses opponentStatus and opponentGauges, 1 uses partyStatus and memberGauges, and
		// other values do nothing. A battleFrames row holds a shared value in [0], a pair count in
		// [1], then (code, amount) pairs from [2].
		switch (side) {
			case 0: {
				short commandSetIndex = opponentStatus[unitIndex][3][0];
				// Example: row {5, 2, 1, 30, 8, 12} runs two pairs. Code 1 sets opponentStatus[i][1]
				// to {30, 5}, then code 8 takes 12 from opponentGauges[i], so 10 becomes -2 and is
				// clamped to 0.
				for (byte actionIdx = 0; actionIdx < GameData.battleFrames[commandSetIndex][1]; actionIdx++) {
					// Codes 1 to 7 land in slots 1, 4, 5, 6, 7, 8 and 9. A later pair with the
					// same code overwrites an earlier one, and unknown codes are skipped.
					switch (GameData.battleFrames[commandSetIndex][2 + (actionIdx << 1)]) {
						case 1:
							opponentStatus[unitIndex][1][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
							opponentStatus[unitIndex][1][1] = GameData.battleFrames[commandSetIndex][0];
							break;
						case 2:
							opponentStatus[unitIndex][4][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
							opponentStatus[unitIndex][4][1] = GameData.battleFrames[commandSetIndex][0];
							break;
						case 3:
							opponentStatus[unitIndex][5][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
							opponentStatus[unitIndex][5][1] = GameData.battleFrames[commandSetIndex][0];
							break;
						case 4:
							opponentStatus[unitIndex][6][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
							opponentStatus[unitIndex][6][1] = GameData.battleFrames[commandSetIndex][0];
							break;
						case 5:
							opponentStatus[unitIndex][7][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
							opponentStatus[unitIndex][7][1] = GameData.battleFrames[commandSetIndex][0];
							break;
						case 6:
							opponentStatus[unitIndex][8][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
							opponentStatus[unitIndex][8][1] = GameData.battleFrames[commandSetIndex][0];
							break;
						case 7:
							opponentStatus[unitIndex][9][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
							opponentStatus[unitIndex][9][1] = GameData.battleFrames[commandSetIndex][0];
							break;
						case 8:
							opponentGauges[unitIndex] -= GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
							opponentGauges[unitIndex] = opponentGauges[unitIndex] < 0 ? 0 : opponentGauges[unitIndex];
							break;
					}
				}
				// Clearing the set index marks the unit as having nothing pending, so callers must
				// read the index before calling.
				opponentStatus[unitIndex][3][0] = 0;
				opponentStatus[unitIndex][3][1] = 0;
				break;
			}
			case 1: {
				short commandSetIndex = partyStatus[unitIndex][3][0];
				// Same decoding as side 0, written as an if chain.
				for (byte actionIdx = 0; actionIdx < GameData.battleFrames[commandSetIndex][1]; actionIdx++) {
					if (GameData.battleFrames[commandSetIndex][2 + (actionIdx << 1)] == 1) {
						partyStatus[unitIndex][1][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
						partyStatus[unitIndex][1][1] = GameData.battleFrames[commandSetIndex][0];
					} else if (GameData.battleFrames[commandSetIndex][2 + (actionIdx << 1)] == 2) {
						partyStatus[unitIndex][4][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
						partyStatus[unitIndex][4][1] = GameData.battleFrames[commandSetIndex][0];
					} else if (GameData.battleFrames[commandSetIndex][2 + (actionIdx << 1)] == 3) {
						partyStatus[unitIndex][5][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
						partyStatus[unitIndex][5][1] = GameData.battleFrames[commandSetIndex][0];
					} else if (GameData.battleFrames[commandSetIndex][2 + (actionIdx << 1)] == 4) {
						partyStatus[unitIndex][6][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
						partyStatus[unitIndex][6][1] = GameData.battleFrames[commandSetIndex][0];
					} else if (GameData.battleFrames[commandSetIndex][2 + (actionIdx << 1)] == 5) {
						partyStatus[unitIndex][7][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
						partyStatus[unitIndex][7][1] = GameData.battleFrames[commandSetIndex][0];
					} else if (GameData.battleFrames[commandSetIndex][2 + (actionIdx << 1)] == 6) {
						partyStatus[unitIndex][8][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
						partyStatus[unitIndex][8][1] = GameData.battleFrames[commandSetIndex][0];
					} else if (GameData.battleFrames[commandSetIndex][2 + (actionIdx << 1)] == 7) {
						partyStatus[unitIndex][9][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
						partyStatus[unitIndex][9][1] = GameData.battleFrames[commandSetIndex][0];
					} else if (GameData.battleFrames[commandSetIndex][2 + (actionIdx << 1)] == 8) {
						memberGauges[unitIndex] -= GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
						memberGauges[unitIndex] = memberGauges[unitIndex] < 0 ? 0 : memberGauges[unitIndex];
					}
				}
				partyStatus[unitIndex][3][0] = 0;
				partyStatus[unitIndex][3][1] = 0;
				break;
			}
		}
	}

	/**
	 * Starts a timed event for each addressed unit that has a pending command set, recording the
	 * set index in [3] and the from and to offsets in [4..7], then applies and clears that set. Only
	 * targets 1, 2, 7 and 8 are handled; any other finds nothing. Rows here use columns up to
	 * [7], so eventQueue rows need at least eight entries.
	 */
	private void queueTimedEvent(byte target, int fromX, int fromY, int toX, int toY, byte ticks, byte field) {
		int found = 0;
		toggle = 0;
		switch (target) {
			case 1: {
				short commandSetIndex = 0;
				// A sprite type other than 0 or 1 leaves found at 0, so the call takes the idle
				// path.
				switch (activeUnit.type) {
					case 0: {
						// A set index of 0 means nothing is pending for this unit.
						if (opponentStatus[activeUnit.spawnIndex][3][0] == 0) {
							found = 0;
						} else {
							found = 1;
							commandSetIndex = opponentStatus[activeUnit.spawnIndex][3][0];
						}
						break;
					}
					case 1: {
						if (partyStatus[activeUnit.spawnIndex][3][0] == 0) {
							found = 0;
						} else {
							found = 1;
							commandSetIndex = partyStatus[activeUnit.spawnIndex][3][0];
						}
						break;
					}
				}
				// If the queue is full, no row is written and executeCommands is skipped, so the
				// set stays pending. Found is still 1, though, so the step ends through
				// markTweensPending.
				if (found != 0) {
					for (byte i = 0; i < eventQueue.length; i++) {
						if (eventQueue[i][0] == 0) {
							slotOpcodes[i] = 50;
							eventQueue[i][0] = ticks;
							eventQueue[i][1] = activeUnit.type;
							eventQueue[i][2] = activeUnit.spawnIndex;
							// The index is copied here because executeCommands clears slot 3 right
							// after.
							eventQueue[i][3] = commandSetIndex;
							eventQueue[i][4] = fromX;
							eventQueue[i][5] = fromY;
							eventQueue[i][6] = toX;
							eventQueue[i][7] = toY;
							executeCommands(activeUnit.type, activeUnit.spawnIndex);
							break;
						}
					}
				}
				break;
			}
			case 2: {
				short commandSetIndex = 0;
				switch (targetUnit.type) {
					case 0: {
						if (opponentStatus[targetUnit.spawnIndex][3][0] == 0) {
							found = 0;
						} else {
							found = 1;
							commandSetIndex = opponentStatus[targetUnit.spawnIndex][3][0];
						}
						break;
					}
					case 1: {
						if (partyStatus[targetUnit.spawnIndex][3][0] == 0) {
							found = 0;
						} else {
							found = 1;
							commandSetIndex = partyStatus[targetUnit.spawnIndex][3][0];
						}
						break;
					}
				}
				if (found != 0) {
					for (byte i = 0; i < eventQueue.length; i++) {
						if (eventQueue[i][0] == 0) {
							slotOpcodes[i] = 50;
							eventQueue[i][0] = ticks;
							eventQueue[i][1] = targetUnit.type;
							eventQueue[i][2] = targetUnit.spawnIndex;
							eventQueue[i][3] = commandSetIndex;
							eventQueue[i][4] = fromX;
							eventQueue[i][5] = fromY;
							eventQueue[i][6] = toX;
							eventQueue[i][7] = toY;
							executeCommands(targetUnit.type, targetUnit.spawnIndex);
							break;
						}
					}
				}
				break;
			}
			case 7: {
				for (byte actionIndex = 0; actionIndex < opponentStatus.length; actionIndex++) {
					// Needs both an occupied row and a pending set; each match takes its own free
					// slot.
					if (opponentStatus[actionIndex][0][0] != -1 && opponentStatus[actionIndex][3][0] != 0) {
						found = 1;
						for (byte i = 0; i < eventQueue.length; i++) {
							if (eventQueue[i][0] == 0) {
								slotOpcodes[i] = 50;
								eventQueue[i][0] = ticks;
								eventQueue[i][1] = 0;
								eventQueue[i][2] = actionIndex;
								eventQueue[i][3] = opponentStatus[actionIndex][3][0];
								eventQueue[i][4] = fromX;
								eventQueue[i][5] = fromY;
								eventQueue[i][6] = toX;
								eventQueue[i][7] = toY;
								executeCommands(0, actionIndex);
								break;
							}
						}
					}
				}
				break;
			}
			case 8: {
				for (byte i = 0; i < partyStatus.length; i++) {
					if (partyStatus[i][0][0] != -1 && partyStatus[i][3][0] != 0) {
						found = 1;
						for (byte j = 0; j < eventQueue.length; j++) {
							if (eventQueue[j][0] == 0) {
								slotOpcodes[j] = 50;
								eventQueue[j][0] = ticks;
								eventQueue[j][1] = 1;
								eventQueue[j][2] = i;
								eventQueue[j][3] = partyStatus[i][3][0];
								eventQueue[j][4] = fromX;
								eventQueue[j][5] = fromY;
								eventQueue[j][6] = toX;
								eventQueue[j][7] = toY;
								executeCommands(1, i);
								break;
							}
						}
					}
				}
				break;
			}
		}
		// Any pending set found leaves the program counter in place and hands over to
		// markTweensPending.
		if (found != 0) {
			markTweensPending();
			return;
		}
		// Nothing was pending: count the step and move on.
		idleCount += field;
		// Example: two calls with field 3 that find nothing raise idleCount by 6 and advance
		// twice.
		advancePc();
	}

/*
 * Applies effects to the units of one battle: startInstantKill strikes every opponent down, and
 * addProjectile records events into a fixed pool of slots while applying each event's effect to
 * the unit it targets. Both work on two tables of unit rows, opponentStatus and partyStatus, where
 * [i][2][0] is an effect kind and [i][2][1] a base amount. Column 1 of each event says which table
 * column 2 indexes. startInstantKill picks activeUnit from partyUnits and refills the kind and
 * amount of every occupied opponentStatus row. addProjectile creates the slot pool on first use
 * through ensureArrays and always ends with markTweensPending, even when no slot was free.
 */

	private byte selectedSlot = 0;

	/**
	 * Fills a free eventQueue slot for each target, applies the scaled value to that target
	 * and records which display kind the entry uses.
	 */
	private void addProjectile(final byte target, final byte element, final byte percent, final int fromX, final int fromY, final int toX, final int toY, final byte ticks) {
					// Must run before any scan, because the slot pool is created lazily and the
					// first call would otherwise index a null eventQueue.
					ensureArrays();
					// target chooses the targets: 1 targets activeUnit, 2 targetUnit, 7 every
					// occupied opponentStatus row and 8 every occupied partyStatus row. Any other value
					// records nothing and only reaches markTweensPending.
					switch (target) {
						case 1:
							// spawnIndex is the row in whichever table the unit's type selects:
							// type 0 reads opponentStatus and type 1 reads partyStatus. Any other type
							// adds no event.
							final short activeIndex = (short) activeUnit.spawnIndex;
							switch (activeUnit.type) {
								case 0:
									for (byte k = 0; k < eventQueue.length; k++) {
										// A slot is free while column 0 is zero. The first free
										// slot is taken and the loop breaks, so each target uses
										// at most one slot. When all 30 slots are busy, the target
										// gets no entry and its effect is not applied.
										if (eventQueue[k][0] == 0) {
											slotOpcodes[k] = 43;
											eventQueue[k][1] = 0;
											eventQueue[k][2] = activeIndex;
											// The amount is the row's base amount scaled by
											// percent / 100, truncated by integer
											// division: base 80 at 150 gives 80*150/100 = 120, and
											// base 33 at 50 gives 16. The product is computed in
											// int before the cast to short.
											eventQueue[k][3] = (short) (opponentStatus[activeIndex][2][1] * percent / 100);
											eventQueue[k][4] = (short) fromX;
											eventQueue[k][5] = (short) fromY;
											eventQueue[k][6] = (short) toX;
											eventQueue[k][7] = (short) toY;
											// Column 0 is written after the other fields and holds
											// ticks. If ticks is 0 the slot stays
											// marked free, and the next target can take it again.
											eventQueue[k][0] = ticks;
											// The effect kind decides how the scaled amount
											// reaches the unit. Kinds 0 and 1 pass it negated to
											// addOpponentHp and kind 3 passes it unchanged.
											// Kinds 2 and 4 change nothing here.
											switch (opponentStatus[activeIndex][2][0]) {
												case 0:
												case 1:
													addOpponentHp(activeIndex, -eventQueue[k][3]);
													break;
												case 3:
													addOpponentHp(activeIndex, eventQueue[k][3]);
													break;
											}
											// Column 8 is a display kind chosen from element and
											// effect kind. Kind 2 always maps to 2. Kinds 3 and 4
											// map to 3, or to 4 when element is 2. Kinds 0 and 1
											// map to themselves for element 0, both to 0 for
											// element 1 and both to 1 for element 2. An element
											// outside 0 to 2 leaves column 8 as it was.
											switch (element) {
												case 0:
													switch (opponentStatus[activeIndex][2][0]) {
														case 0:
															eventQueue[k][8] = 0;
															break;
														case 1:
															eventQueue[k][8] = 1;
															break;
														case 2:
															eventQueue[k][8] = 2;
															break;
														case 3:
														case 4:
															eventQueue[k][8] = 3;
															break;
													}
													break;
												case 1:
													switch (opponentStatus[activeIndex][2][0]) {
														case 0:
														case 1:
															eventQueue[k][8] = 0;
															break;
														case 2:
															eventQueue[k][8] = 2;
															break;
														case 3:
														case 4:
															eventQueue[k][8] = 3;
															break;
													}
													break;
												case 2:
													switch (opponentStatus[activeIndex][2][0]) {
														case 0:
														case 1:
															eventQueue[k][8] = 1;
															break;
														case 2:
															eventQueue[k][8] = 2;
															break;
														case 3:
														case 4:
															eventQueue[k][8] = 4;
															break;
													}
													break;
											}
											break;
										}
									}
									break;
								case 1:
									for (byte k = 0; k < eventQueue.length; k++) {
										if (eventQueue[k][0] == 0) {
											slotOpcodes[k] = 43;
											// Column 1 set to 1 marks the entry as coming from
											// partyStatus, so column 2 is read as an partyStatus row.
											eventQueue[k][1] = 1;
											eventQueue[k][2] = activeIndex;
											eventQueue[k][3] = (short) (partyStatus[activeIndex][2][1] * percent / 100);
											eventQueue[k][4] = (short) fromX;
											eventQueue[k][5] = (short) fromY;
											eventQueue[k][6] = (short) toX;
											eventQueue[k][7] = (short) toY;
											eventQueue[k][0] = ticks;
											// partyStatus rows support more kinds than opponentStatus
											// rows. Besides the 0, 1 and 3 handling through
											// addHp, kind 4 feeds addMp, kind 5
											// addRage and kind 6 clearEffect, each with the
											// positive amount.
											switch (partyStatus[activeIndex][2][0]) {
												case 0:
												case 1:
													addHp(activeIndex, -eventQueue[k][3]);
													break;
												case 3:
													addHp(activeIndex, eventQueue[k][3]);
													break;
												case 4:
													addMp(activeIndex, eventQueue[k][3]);
													break;
												case 5:
													addRage(activeIndex, eventQueue[k][3]);
													break;
												case 6:
													clearEffect(activeIndex, eventQueue[k][3]);
													break;
											}
											// Same display mapping as the opponentStatus branch,
											// except that kind 5 is grouped with 3 and 4, and kind
											// 6 always shows as 6 whatever the element.
											switch (element) {
												case 0:
													switch (partyStatus[activeIndex][2][0]) {
														case 0:
															eventQueue[k][8] = 0;
															break;
														case 1:
															eventQueue[k][8] = 1;
															break;
														case 2:
															eventQueue[k][8] = 2;
															break;
														case 3:
														case 4:
														case 5:
															eventQueue[k][8] = 3;
															break;
														case 6:
															eventQueue[k][8] = 6;
															break;
													}
													break;
												case 1:
													switch (partyStatus[activeIndex][2][0]) {
														case 0:
														case 1:
															eventQueue[k][8] = 0;
															break;
														case 2:
															eventQueue[k][8] = 2;
															break;
														case 3:
														case 4:
														case 5:
															eventQueue[k][8] = 3;
															break;
														case 6:
															eventQueue[k][8] = 6;
															break;
													}
													break;
												case 2:
													switch (partyStatus[activeIndex][2][0]) {
														case 0:
														case 1:
															eventQueue[k][8] = 1;
															break;
														case 2:
															eventQueue[k][8] = 2;
															break;
														case 3:
														case 4:
														case 5:
															eventQueue[k][8] = 4;
															break;
														case 6:
															eventQueue[k][8] = 6;
															break;
													}
													break;
											}
											break;
										}
									}
									break;
							}
							break;
						case 2:
							// Same steps as target 1, except that the target row comes from
							// targetUnit instead of activeUnit.
							final short targetIndex = (short) targetUnit.spawnIndex;
							switch (targetUnit.type) {
								case 0:
									for (byte k = 0; k < eventQueue.length; k++) {
										if (eventQueue[k][0] == 0) {
											slotOpcodes[k] = 43;
											eventQueue[k][1] = 0;
											eventQueue[k][2] = targetIndex;
											eventQueue[k][3] = (short) (opponentStatus[targetIndex][2][1] * percent / 100);
											eventQueue[k][4] = (short) fromX;
											eventQueue[k][5] = (short) fromY;
											eventQueue[k][6] = (short) toX;
											eventQueue[k][7] = (short) toY;
											eventQueue[k][0] = ticks;
											switch (opponentStatus[targetIndex][2][0]) {
												case 0:
												case 1:
													addOpponentHp(targetIndex, -eventQueue[k][3]);
													break;
												case 3:
													addOpponentHp(targetIndex, eventQueue[k][3]);
													break;
											}
											switch (element) {
												case 0:
													switch (opponentStatus[targetIndex][2][0]) {
														case 0:
															eventQueue[k][8] = 0;
															break;
														case 1:
															eventQueue[k][8] = 1;
															break;
														case 2:
															eventQueue[k][8] = 2;
															break;
														case 3:
														case 4:
															eventQueue[k][8] = 3;
															break;
													}
													break;
												case 1:
													switch (opponentStatus[targetIndex][2][0]) {
														case 0:
														case 1:
															eventQueue[k][8] = 0;
															break;
														case 2:
															eventQueue[k][8] = 2;
															break;
														case 3:
														case 4:
															eventQueue[k][8] = 3;
															break;
													}
													break;
												case 2:
													switch (opponentStatus[targetIndex][2][0]) {
														case 0:
														case 1:
															eventQueue[k][8] = 1;
															break;
														case 2:
															eventQueue[k][8] = 2;
															break;
														case 3:
														case 4:
															eventQueue[k][8] = 4;
															break;
													}
													break;
											}
											break;
										}
									}
									break;
								case 1:
									for (byte k = 0; k < eventQueue.length; k++) {
										if (eventQueue[k][0] == 0) {
											slotOpcodes[k] = 43;
											eventQueue[k][1] = 1;
											eventQueue[k][2] = targetIndex;
											eventQueue[k][3] = (short) (partyStatus[targetIndex][2][1] * percent / 100);
											eventQueue[k][4] = (short) fromX;
											eventQueue[k][5] = (short) fromY;
											eventQueue[k][6] = (short) toX;
											eventQueue[k][7] = (short) toY;
											eventQueue[k][0] = ticks;
											switch (partyStatus[targetIndex][2][0]) {
												case 0:
												case 1:
													addHp(targetIndex, -eventQueue[k][3]);
													break;
												case 3:
													addHp(targetIndex, eventQueue[k][3]);
													break;
												case 4:
													addMp(targetIndex, eventQueue[k][3]);
													break;
												case 5:
													addRage(targetIndex, eventQueue[k][3]);
													break;
												case 6:
													clearEffect(targetIndex, eventQueue[k][3]);
													break;
											}
											switch (element) {
												case 0:
													switch (partyStatus[targetIndex][2][0]) {
														case 0:
															eventQueue[k][8] = 0;
															break;
														case 1:
															eventQueue[k][8] = 1;
															break;
														case 2:
															eventQueue[k][8] = 2;
															break;
														case 3:
														case 4:
														case 5:
															eventQueue[k][8] = 3;
															break;
														case 6:
															eventQueue[k][8] = 6;
															break;
													}
													break;
												case 1:
													switch (partyStatus[targetIndex][2][0]) {
														case 0:
														case 1:
															eventQueue[k][8] = 0;
															break;
														case 2:
															eventQueue[k][8] = 2;
															break;
														case 3:
														case 4:
														case 5:
															eventQueue[k][8] = 3;
															break;
														case 6:
															eventQueue[k][8] = 6;
															break;
													}
													break;
												case 2:
													switch (partyStatus[targetIndex][2][0]) {
														case 0:
														case 1:
															eventQueue[k][8] = 1;
															break;
														case 2:
															eventQueue[k][8] = 2;
															break;
														case 3:
														case 4:
														case 5:
															eventQueue[k][8] = 4;
															break;
														case 6:
															eventQueue[k][8] = 6;
															break;
													}
													break;
											}
											break;
										}
									}
									break;
							}
							break;
						case 7:
							// Every opponentStatus row whose [k][0][0] is not -1 gets its own slot,
							// and all of them share the same start and end coordinates. Rows
							// marked -1 are skipped.
							for (byte k = 0; k < opponentStatus.length; k++) {
								if (opponentStatus[k][0][0] != -1) {
									for (byte slot = 0; slot < eventQueue.length; slot++) {
										if (eventQueue[slot][0] == 0) {
											slotOpcodes[slot] = 43;
											eventQueue[slot][1] = 0;
											eventQueue[slot][2] = k;
											eventQueue[slot][3] = (short) (opponentStatus[k][2][1] * percent / 100);
											eventQueue[slot][4] = (short) fromX;
											eventQueue[slot][5] = (short) fromY;
											eventQueue[slot][6] = (short) toX;
											eventQueue[slot][7] = (short) toY;
											eventQueue[slot][0] = ticks;
											switch (opponentStatus[k][2][0]) {
												case 0:
												case 1:
													addOpponentHp(k, -eventQueue[slot][3]);
													break;
												case 3:
													addOpponentHp(k, eventQueue[slot][3]);
													break;
											}
											switch (element) {
												case 0:
													switch (opponentStatus[k][2][0]) {
														case 0:
															eventQueue[slot][8] = 0;
															break;
														case 1:
															eventQueue[slot][8] = 1;
															break;
														case 2:
															eventQueue[slot][8] = 2;
															break;
														case 3:
														case 4:
															eventQueue[slot][8] = 3;
															break;
													}
													break;
												case 1:
													switch (opponentStatus[k][2][0]) {
														case 0:
														case 1:
															eventQueue[slot][8] = 0;
															break;
														case 2:
															eventQueue[slot][8] = 2;
															break;
														case 3:
														case 4:
															eventQueue[slot][8] = 3;
															break;
													}
													break;
												case 2:
													switch (opponentStatus[k][2][0]) {
														case 0:
														case 1:
															eventQueue[slot][8] = 1;
															break;
														case 2:
															eventQueue[slot][8] = 2;
															break;
														case 3:
														case 4:
															eventQueue[slot][8] = 4;
															break;
													}
													break;
											}
											break;
										}
									}
								}
							}
							break;
						case 8:
							// Same as target 7, but for partyStatus rows, with column 1 set to 1.
							for (byte k = 0; k < partyStatus.length; k++) {
								if (partyStatus[k][0][0] != -1) {
									for (byte slot = 0; slot < eventQueue.length; slot++) {
										if (eventQueue[slot][0] == 0) {
											slotOpcodes[slot] = 43;
											eventQueue[slot][1] = 1;
											eventQueue[slot][2] = k;
											eventQueue[slot][3] = (short) (partyStatus[k][2][1] * percent / 100);
											eventQueue[slot][4] = (short) fromX;
											eventQueue[slot][5] = (short) fromY;
											eventQueue[slot][6] = (short) toX;
											eventQueue[slot][7] = (short) toY;
											eventQueue[slot][0] = ticks;
											switch (partyStatus[k][2][0]) {
												case 0:
												case 1:
													addHp(k, -eventQueue[slot][3]);
													break;
												case 3:
													addHp(k, eventQueue[slot][3]);
													break;
												case 4:
													addMp(k, eventQueue[slot][3]);
													break;
												case 5:
													addRage(k, eventQueue[slot][3]);
													break;
												case 6:
													clearEffect(k, eventQueue[slot][3]);
													break;
											}
											switch (element) {
												case 0:
													switch (partyStatus[k][2][0]) {
														case 0:
															eventQueue[slot][8] = 0;
															break;
														case 1:
															eventQueue[slot][8] = 1;
															break;
														case 2:
															eventQueue[slot][8] = 2;
															break;
														case 3:
														case 4:
														case 5:
															eventQueue[slot][8] = 3;
															break;
														case 6:
															eventQueue[slot][8] = 6;
															break;
													}
													break;
												case 1:
													switch (partyStatus[k][2][0]) {
														case 0:
														case 1:
															eventQueue[slot][8] = 0;
															break;
														case 2:
															eventQueue[slot][8] = 2;
															break;
														case 3:
														case 4:
														case 5:
															eventQueue[slot][8] = 3;
															break;
														case 6:
															eventQueue[slot][8] = 6;
															break;
													}
													break;
												case 2:
													switch (partyStatus[k][2][0]) {
														case 0:
														case 1:
															eventQueue[slot][8] = 1;
															break;
														case 2:
															eventQueue[slot][8] = 2;
															break;
														case 3:
														case 4:
														case 5:
															eventQueue[slot][8] = 4;
															break;
														case 6:
															eventQueue[slot][8] = 6;
															break;
													}
													break;
											}
											break;
										}
									}
								}
							}
							break;
					}
					// Runs on every call, whatever target was and however many slots were
					// filled.
					markTweensPending();
				}
	/**
	 * Strikes every opponent still standing for its whole HP, through the script at label -1.
	 */
	public final void startInstantKill() {
		// The unit at currentMember becomes activeUnit, so later addProjectile calls with target 1
		// use its spawnIndex and type.
		activeUnit = partyUnits[currentMember];
		for (byte j = 0; j < opponentStatus.length; j++) {
			if (opponentStatus[j][0][0] != -1) {
				// Every occupied row gets effect kind 1 and an amount from getOpponentHp. With
				// kind 1, a later addProjectile on that row passes the scaled amount negated to
				// addOpponentHp. Rows marked -1 are skipped and keep their old values.
				opponentStatus[j][2][0] = 1;
				opponentStatus[j][2][1] = (short) getOpponentHp(j);
			}
		}
		// cursor starts at 1, and seekLabel(-1) runs before resumeState and resumeStep take their opening
		// values.
		cursor = 1;
		seekLabel(-1);
		resumeState = 2;
		resumeStep = 9;
		this.attackFinished = true;
	}

	/**
	 * Allocates 30 event slots of 10 int columns and a matching 30-entry slotOpcodes array, only once.
	 * Both arrays are created together, so checking eventQueue alone is enough. Later calls keep
	 * the existing slots and their contents.
	 */
	private void ensureArrays() {
		if (this.eventQueue == null) {
			this.eventQueue = new int[30][10];
			this.slotOpcodes = new byte[eventQueue.length];
		}
	}

/*
 * Relocates battle units on command: issueCommand picks one unit or a whole group by a master
 * code, picks a reference position by a second code, adds an (x, y) offset, and either moves the
 * units now or writes one row per unit into eventQueue for later handling. Opponents count as
 * present when their opponentStatus row does not start with -1, party members pair with partyStatus in the
 * same way, and skill sprites count when isOnScreen() returns true. Every call ends with one of two
 * follow-ups: advancePc() after an immediate move, or markTweensPending() after queuing, even when
 * the codes matched no branch.
 */

    /**
     * Moves the units chosen by {@code masterUnit} to the position of the units chosen by
     * {@code referenceUnit}, shifted by ({@code x}, {@code y}). Reference 10 stands for the
     * fixed point (120, 160). When {@code run} is not 0 the move is not made at once but put
     * into the first free slot of the event queue.
     */
    private void issueCommand(byte masterUnit, byte referenceUnit, int x, int y, byte run) {
        // Every branch below reads the unit arrays, eventQueue or slotOpcodes, so this call comes before
        // the switch.
        ensureArrays();

        // Master codes handled: 1 activeUnit, 2 targetUnit, 3 skillSprites[0], 7 present
        // opponents, 8 present party members, 9 active skill sprites. Any other code moves and queues
        // nothing, yet the follow-up after the switch still runs.
        switch (masterUnit) {
            case 1:
                // Reference codes for a single master: 1 activeUnit, 2 targetUnit, 3
                // skillSprites[0], 10 the fixed point (120, 160). An unlisted reference code leaves
                // the unit where it is.
                switch (referenceUnit) {
                    case 1:
                        // When run is 0 the unit moves now. The target is the reference's position
                        // at this moment plus the offset, so reference 1 here shifts activeUnit by
                        // (x, y) from where it stands.
                        if (run == 0) {
                            activeUnit.setPosition(activeUnit.posX + x, activeUnit.posY + y);
                        } else {
                            // First-fit search: the first row whose column 0 is 0 is taken. When
                            // every row is in use, the loop ends without writing anything, and no
                            // row is stored for this command.
                            for (byte slot = 0; slot < eventQueue.length; slot++) {
                                if (eventQueue[slot][0] == 0) {
                                    slotOpcodes[slot] = 27;
                                    // run is non-zero in this branch, so storing it makes the row
                                    // count as taken for the next search. Setting column 0 back to
                                    // 0 is what frees a row.
                                    eventQueue[slot][0] = run;
                                    eventQueue[slot][1] = activeUnit.type;
                                    eventQueue[slot][2] = activeUnit.spawnIndex;
                                    // The target is fixed now, not when the row is handled. With
                                    // activeUnit at (50, 70), x = 10, y = -5 and run = 3, the row
                                    // becomes [3, group, index, 60, 65], even if activeUnit moves
                                    // before the row is handled.
                                    eventQueue[slot][3] = activeUnit.posX + x;
                                    eventQueue[slot][4] = activeUnit.posY + y;
                                    // Leaving right after the first free row keeps one row per
                                    // command for this unit; without the break, the same command
                                    // would fill every free row.
                                    break;
                                }
                            }
                        }
                        break;
                    // Reference 2: activeUnit goes to targetUnit's position plus the offset.
                    case 2:
                        if (run == 0) {
                            activeUnit.setPosition(targetUnit.posX + x, targetUnit.posY + y);
                        } else {
                            for (byte slot = 0; slot < eventQueue.length; slot++) {
                                if (eventQueue[slot][0] == 0) {
                                    slotOpcodes[slot] = 27;
                                    eventQueue[slot][0] = run;
                                    eventQueue[slot][1] = activeUnit.type;
                                    eventQueue[slot][2] = activeUnit.spawnIndex;
                                    // The target stored in columns 3 and 4 is targetUnit's
                                    // position at the time of the call, not at the time the row is
                                    // handled.
                                    eventQueue[slot][3] = targetUnit.posX + x;
                                    eventQueue[slot][4] = targetUnit.posY + y;
                                    break;
                                }
                            }
                        }
                        break;
                    // Reference 3 reads skillSprites[0] without checking isOnScreen(), so the array
                    // must hold at least one element for this path.
                    case 3:
                        if (run == 0) {
                            activeUnit.setPosition(skillSprites[0].posX + x, skillSprites[0].posY + y);
                        } else {
                            for (byte slot = 0; slot < eventQueue.length; slot++) {
                                if (eventQueue[slot][0] == 0) {
                                    slotOpcodes[slot] = 27;
                                    eventQueue[slot][0] = run;
                                    eventQueue[slot][1] = activeUnit.type;
                                    eventQueue[slot][2] = activeUnit.spawnIndex;
                                    eventQueue[slot][3] = skillSprites[0].posX + x;
                                    eventQueue[slot][4] = skillSprites[0].posY + y;
                                    break;
                                }
                            }
                        }
                        break;
                    // Reference 10 needs no unit: the target is (120 + x, 160 + y), for example
                    // (130, 140) when x = 10 and y = -20.
                    case 10:
                        if (run == 0) {
                            activeUnit.setPosition(120 + x, 160 + y);
                        } else {
                            for (byte slot = 0; slot < eventQueue.length; slot++) {
                                if (eventQueue[slot][0] == 0) {
                                    slotOpcodes[slot] = 27;
                                    eventQueue[slot][0] = run;
                                    eventQueue[slot][1] = activeUnit.type;
                                    eventQueue[slot][2] = activeUnit.spawnIndex;
                                    eventQueue[slot][3] = 120 + x;
                                    eventQueue[slot][4] = 160 + y;
                                    break;
                                }
                            }
                        }
                        break;
                }
                break;
            // Master 2 repeats the four reference cases for targetUnit, and its queued rows carry
            // targetUnit's own group and index.
            case 2:
                switch (referenceUnit) {
                    case 1:
                        if (run == 0) {
                            // Reference 1 for targetUnit: the target is activeUnit's current
                            // position plus the offset.
                            targetUnit.setPosition(activeUnit.posX + x, activeUnit.posY + y);
                        } else {
                            for (byte slot = 0; slot < eventQueue.length; slot++) {
                                if (eventQueue[slot][0] == 0) {
                                    slotOpcodes[slot] = 27;
                                    eventQueue[slot][0] = run;
                                    eventQueue[slot][1] = targetUnit.type;
                                    eventQueue[slot][2] = targetUnit.spawnIndex;
                                    eventQueue[slot][3] = activeUnit.posX + x;
                                    eventQueue[slot][4] = activeUnit.posY + y;
                                    break;
                                }
                            }
                        }
                        break;
                    // When the reference equals the master, targetUnit shifts by (x, y) from its
                    // own spot.
                    case 2:
                        if (run == 0) {
                            targetUnit.setPosition(targetUnit.posX + x, targetUnit.posY + y);
                        } else {
                            for (byte slot = 0; slot < eventQueue.length; slot++) {
                                if (eventQueue[slot][0] == 0) {
                                    slotOpcodes[slot] = 27;
                                    eventQueue[slot][0] = run;
                                    eventQueue[slot][1] = targetUnit.type;
                                    eventQueue[slot][2] = targetUnit.spawnIndex;
                                    eventQueue[slot][3] = targetUnit.posX + x;
                                    eventQueue[slot][4] = targetUnit.posY + y;
                                    break;
                                }
                            }
                        }
                        break;
                    case 3:
                        if (run == 0) {
                            targetUnit.setPosition(skillSprites[0].posX + x, skillSprites[0].posY + y);
                        } else {
                            for (byte slot = 0; slot < eventQueue.length; slot++) {
                                if (eventQueue[slot][0] == 0) {
                                    slotOpcodes[slot] = 27;
                                    eventQueue[slot][0] = run;
                                    eventQueue[slot][1] = targetUnit.type;
                                    eventQueue[slot][2] = targetUnit.spawnIndex;
                                    eventQueue[slot][3] = skillSprites[0].posX + x;
                                    eventQueue[slot][4] = skillSprites[0].posY + y;
                                    break;
                                }
                            }
                        }
                        break;
                    case 10:
                        if (run == 0) {
                            targetUnit.setPosition(120 + x, 160 + y);
                        } else {
                            for (byte slot = 0; slot < eventQueue.length; slot++) {
                                if (eventQueue[slot][0] == 0) {
                                    slotOpcodes[slot] = 27;
                                    eventQueue[slot][0] = run;
                                    eventQueue[slot][1] = targetUnit.type;
                                    eventQueue[slot][2] = targetUnit.spawnIndex;
                                    eventQueue[slot][3] = 120 + x;
                                    eventQueue[slot][4] = 160 + y;
                                    break;
                                }
                            }
                        }
                        break;
                }
                break;
            // Master 3 moves skillSprites[0]. Its queued rows hold the literal group 2 and index 0
            // instead of fields read from the unit.
            case 3:
                switch (referenceUnit) {
                    case 1:
                        if (run == 0) {
                            skillSprites[0].setPosition(activeUnit.posX + x, activeUnit.posY + y);
                        } else {
                            for (byte slot = 0; slot < eventQueue.length; slot++) {
                                if (eventQueue[slot][0] == 0) {
                                    slotOpcodes[slot] = 27;
                                    eventQueue[slot][0] = run;
                                    // Group 2 with index 0 points the row back at skillSprites[0],
                                    // matching how master 9 records skill sprite i as group 2, index
                                    // i.
                                    eventQueue[slot][1] = 2;
                                    eventQueue[slot][2] = 0;
                                    eventQueue[slot][3] = activeUnit.posX + x;
                                    eventQueue[slot][4] = activeUnit.posY + y;
                                    break;
                                }
                            }
                        }
                        break;
                    case 2:
                        if (run == 0) {
                            skillSprites[0].setPosition(targetUnit.posX + x, targetUnit.posY + y);
                        } else {
                            for (byte slot = 0; slot < eventQueue.length; slot++) {
                                if (eventQueue[slot][0] == 0) {
                                    slotOpcodes[slot] = 27;
                                    eventQueue[slot][0] = run;
                                    eventQueue[slot][1] = 2;
                                    eventQueue[slot][2] = 0;
                                    eventQueue[slot][3] = targetUnit.posX + x;
                                    eventQueue[slot][4] = targetUnit.posY + y;
                                    break;
                                }
                            }
                        }
                        break;
                    // skillSprites[0] relative to itself is a plain shift by (x, y).
                    case 3:
                        if (run == 0) {
                            skillSprites[0].setPosition(skillSprites[0].posX + x, skillSprites[0].posY + y);
                        } else {
                            for (byte slot = 0; slot < eventQueue.length; slot++) {
                                if (eventQueue[slot][0] == 0) {
                                    slotOpcodes[slot] = 27;
                                    eventQueue[slot][0] = run;
                                    eventQueue[slot][1] = 2;
                                    eventQueue[slot][2] = 0;
                                    eventQueue[slot][3] = skillSprites[0].posX + x;
                                    eventQueue[slot][4] = skillSprites[0].posY + y;
                                    break;
                                }
                            }
                        }
                        break;
                    case 10:
                        if (run == 0) {
                            skillSprites[0].setPosition(120 + x, 160 + y);
                        } else {
                            for (byte slot = 0; slot < eventQueue.length; slot++) {
                                if (eventQueue[slot][0] == 0) {
                                    slotOpcodes[slot] = 27;
                                    eventQueue[slot][0] = run;
                                    eventQueue[slot][1] = 2;
                                    eventQueue[slot][2] = 0;
                                    eventQueue[slot][3] = 120 + x;
                                    eventQueue[slot][4] = 160 + y;
                                    break;
                                }
                            }
                        }
                        break;
                }
                break;
            // Master 7 loops over the length of opponentStatus, so opponentUnits must be at least as
            // long. Each present opponent is handled on its own against the chosen reference.
            case 7:
                switch (referenceUnit) {
                    case 1:
                        for (byte i = 0; i < opponentStatus.length; i++) {
                            // A slot whose first layout value is -1 is skipped entirely, with no
                            // move and no queue row.
                            if (opponentStatus[i][0][0] != -1) {
                                if (run == 0) {
                                    opponentUnits[i].setPosition(activeUnit.posX + x, activeUnit.posY + y);
                                } else {
                                    // Each present unit searches for its own free row, so k
                                    // present units need k free rows. Once the queue fills, the
                                    // remaining units get no row, while rows already written for
                                    // earlier units stay queued.
                                    for (byte slot = 0; slot < eventQueue.length; slot++) {
                                        if (eventQueue[slot][0] == 0) {
                                            slotOpcodes[slot] = 27;
                                            eventQueue[slot][0] = run;
                                            eventQueue[slot][1] = 0;
                                            // The stored index is the opponent slot number i, which
                                            // is the same index used for opponentStatus and
                                            // opponentUnits.
                                            eventQueue[slot][2] = i;
                                            eventQueue[slot][3] = activeUnit.posX + x;
                                            eventQueue[slot][4] = activeUnit.posY + y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 2:
                        // Reference 2: every present opponent gets the same target,
                        // targetUnit's position plus the offset.
                        for (byte i = 0; i < opponentStatus.length; i++) {
                            if (opponentStatus[i][0][0] != -1) {
                                if (run == 0) {
                                    opponentUnits[i].setPosition(targetUnit.posX + x, targetUnit.posY + y);
                                } else {
                                    for (byte slot = 0; slot < eventQueue.length; slot++) {
                                        if (eventQueue[slot][0] == 0) {
                                            slotOpcodes[slot] = 27;
                                            eventQueue[slot][0] = run;
                                            eventQueue[slot][1] = 0;
                                            eventQueue[slot][2] = i;
                                            eventQueue[slot][3] = targetUnit.posX + x;
                                            eventQueue[slot][4] = targetUnit.posY + y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 3:
                        // Reference 3: all present opponents share skillSprites[0]'s position plus
                        // the offset as their target.
                        for (byte i = 0; i < opponentStatus.length; i++) {
                            if (opponentStatus[i][0][0] != -1) {
                                if (run == 0) {
                                    opponentUnits[i].setPosition(skillSprites[0].posX + x, skillSprites[0].posY + y);
                                } else {
                                    for (byte slot = 0; slot < eventQueue.length; slot++) {
                                        if (eventQueue[slot][0] == 0) {
                                            slotOpcodes[slot] = 27;
                                            eventQueue[slot][0] = run;
                                            eventQueue[slot][1] = 0;
                                            eventQueue[slot][2] = i;
                                            eventQueue[slot][3] = skillSprites[0].posX + x;
                                            eventQueue[slot][4] = skillSprites[0].posY + y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 7:
                        // each unit moves relative to its own position
                        for (byte i = 0; i < opponentStatus.length; i++) {
                            if (opponentStatus[i][0][0] != -1) {
                                if (run == 0) {
                                    // Each target uses that unit's own coordinates, so the group
                                    // keeps its shape. For example, units at (10, 0) and (30, 0)
                                    // with x = 5 and y = 0 end at (15, 0) and (35, 0).
                                    opponentUnits[i].setPosition(opponentUnits[i].posX + x, opponentUnits[i].posY + y);
                                } else {
                                    for (byte slot = 0; slot < eventQueue.length; slot++) {
                                        if (eventQueue[slot][0] == 0) {
                                            slotOpcodes[slot] = 27;
                                            eventQueue[slot][0] = run;
                                            eventQueue[slot][1] = 0;
                                            eventQueue[slot][2] = i;
                                            eventQueue[slot][3] = opponentUnits[i].posX + x;
                                            eventQueue[slot][4] = opponentUnits[i].posY + y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 9:
                        // each unit takes the position of the next active skill sprite
                        byte nextIndex = 0;
                        int tx = 0, ty = 0;
                        for (byte i = 0; i < opponentStatus.length; i++) {
                            if (opponentStatus[i][0][0] != -1) {
                                // Example: opponents are present at slots 0 and 2, and active
                                // skill sprites sit at 1 and 3. Opponent 0 scans from 0, finds skill sprite 1,
                                // and nextIndex becomes 2; opponent 2 scans from 2, finds skill sprite 3, and
                                // nextIndex becomes 4.
                                for (byte j = nextIndex; j < skillSprites.length; j++) {
                                    if (skillSprites[j].isOnScreen()) {
                                        nextIndex = (byte) (j + 1);
                                        tx = skillSprites[j].posX + x;
                                        ty = skillSprites[j].posY + y;
                                        break;
                                    }
                                }
                                // When no active skill sprite is left, tx and ty keep the previous
                                // unit's target. If none was ever found, they stay 0 and 0,
                                // without the offset.
                                if (run == 0) {
                                    opponentUnits[i].setPosition(tx, ty);
                                } else {
                                    for (byte slot = 0; slot < eventQueue.length; slot++) {
                                        if (eventQueue[slot][0] == 0) {
                                            slotOpcodes[slot] = 27;
                                            eventQueue[slot][0] = run;
                                            eventQueue[slot][1] = 0;
                                            eventQueue[slot][2] = i;
                                            eventQueue[slot][3] = tx;
                                            eventQueue[slot][4] = ty;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    // Reference 10: all present opponents share the single target (120 + x, 160
                    // + y).
                    case 10:
                        for (byte i = 0; i < opponentStatus.length; i++) {
                            if (opponentStatus[i][0][0] != -1) {
                                if (run == 0) {
                                    opponentUnits[i].setPosition(120 + x, 160 + y);
                                } else {
                                    for (byte slot = 0; slot < eventQueue.length; slot++) {
                                        if (eventQueue[slot][0] == 0) {
                                            slotOpcodes[slot] = 27;
                                            eventQueue[slot][0] = run;
                                            eventQueue[slot][1] = 0;
                                            eventQueue[slot][2] = i;
                                            eventQueue[slot][3] = 120 + x;
                                            eventQueue[slot][4] = 160 + y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
                break;
            // Master 8 mirrors master 7 for partyUnits, using partyStatus[i][0][0] != -1 as the
            // presence test and group 1 in queued rows.
            case 8:
                switch (referenceUnit) {
                    case 1:
                        for (byte i = 0; i < partyStatus.length; i++) {
                            if (partyStatus[i][0][0] != -1) {
                                if (run == 0) {
                                    partyUnits[i].setPosition(activeUnit.posX + x, activeUnit.posY + y);
                                } else {
                                    for (byte slot = 0; slot < eventQueue.length; slot++) {
                                        if (eventQueue[slot][0] == 0) {
                                            slotOpcodes[slot] = 27;
                                            eventQueue[slot][0] = run;
                                            eventQueue[slot][1] = 1;
                                            eventQueue[slot][2] = i;
                                            eventQueue[slot][3] = activeUnit.posX + x;
                                            eventQueue[slot][4] = activeUnit.posY + y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 2:
                        // Reference 2: every present party member gets the same target, targetUnit's
                        // position plus the offset.
                        for (byte i = 0; i < partyStatus.length; i++) {
                            if (partyStatus[i][0][0] != -1) {
                                if (run == 0) {
                                    partyUnits[i].setPosition(targetUnit.posX + x, targetUnit.posY + y);
                                } else {
                                    for (byte slot = 0; slot < eventQueue.length; slot++) {
                                        if (eventQueue[slot][0] == 0) {
                                            slotOpcodes[slot] = 27;
                                            eventQueue[slot][0] = run;
                                            eventQueue[slot][1] = 1;
                                            eventQueue[slot][2] = i;
                                            eventQueue[slot][3] = targetUnit.posX + x;
                                            eventQueue[slot][4] = targetUnit.posY + y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 3:
                        // Reference 3: every present party member is sent to skillSprites[0]'s position plus
                        // the offset, with no isOnScreen() check on that skill sprite.
                        for (byte i = 0; i < partyStatus.length; i++) {
                            if (partyStatus[i][0][0] != -1) {
                                if (run == 0) {
                                    partyUnits[i].setPosition(skillSprites[0].posX + x, skillSprites[0].posY + y);
                                } else {
                                    for (byte slot = 0; slot < eventQueue.length; slot++) {
                                        if (eventQueue[slot][0] == 0) {
                                            slotOpcodes[slot] = 27;
                                            eventQueue[slot][0] = run;
                                            eventQueue[slot][1] = 1;
                                            eventQueue[slot][2] = i;
                                            eventQueue[slot][3] = skillSprites[0].posX + x;
                                            eventQueue[slot][4] = skillSprites[0].posY + y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 8:
                        // each unit moves relative to its own position
                        for (byte i = 0; i < partyStatus.length; i++) {
                            if (partyStatus[i][0][0] != -1) {
                                if (run == 0) {
                                    // Each party member shifts by (x, y) from its own position. For
                                    // queued rows, that position is read now, not when the row is
                                    // handled.
                                    partyUnits[i].setPosition(partyUnits[i].posX + x, partyUnits[i].posY + y);
                                } else {
                                    for (byte slot = 0; slot < eventQueue.length; slot++) {
                                        if (eventQueue[slot][0] == 0) {
                                            slotOpcodes[slot] = 27;
                                            eventQueue[slot][0] = run;
                                            eventQueue[slot][1] = 1;
                                            eventQueue[slot][2] = i;
                                            eventQueue[slot][3] = partyUnits[i].posX + x;
                                            eventQueue[slot][4] = partyUnits[i].posY + y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 9:
                        // each unit takes the position of the next active skill sprite
                        byte nextIndex = 0;
                        int tx = 0, ty = 0;
                        for (byte i = 0; i < partyStatus.length; i++) {
                            if (partyStatus[i][0][0] != -1) {
                                // Same pairing as for opponents: party slots, in order, take
                                // active skill sprites in order, and each skill sprite is used at most
                                // once.
                                for (byte j = nextIndex; j < skillSprites.length; j++) {
                                    if (skillSprites[j].isOnScreen()) {
                                        nextIndex = (byte) (j + 1);
                                        tx = skillSprites[j].posX + x;
                                        ty = skillSprites[j].posY + y;
                                        break;
                                    }
                                }
                                // Past the last active skill sprite, tx and ty still hold the
                                // previous target, or 0 and 0 if no active skill sprite was found.
                                if (run == 0) {
                                    partyUnits[i].setPosition(tx, ty);
                                } else {
                                    for (byte slot = 0; slot < eventQueue.length; slot++) {
                                        if (eventQueue[slot][0] == 0) {
                                            slotOpcodes[slot] = 27;
                                            eventQueue[slot][0] = run;
                                            eventQueue[slot][1] = 1;
                                            eventQueue[slot][2] = i;
                                            eventQueue[slot][3] = tx;
                                            eventQueue[slot][4] = ty;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    // Reference 10: every present party member is sent to (120 + x, 160 + y).
                    case 10:
                        for (byte i = 0; i < partyStatus.length; i++) {
                            if (partyStatus[i][0][0] != -1) {
                                if (run == 0) {
                                    partyUnits[i].setPosition(120 + x, 160 + y);
                                } else {
                                    for (byte slot = 0; slot < eventQueue.length; slot++) {
                                        if (eventQueue[slot][0] == 0) {
                                            slotOpcodes[slot] = 27;
                                            eventQueue[slot][0] = run;
                                            eventQueue[slot][1] = 1;
                                            eventQueue[slot][2] = i;
                                            eventQueue[slot][3] = 120 + x;
                                            eventQueue[slot][4] = 160 + y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
                break;
            // Master 9 selects skill sprites by isOnScreen() instead of a layout table. References 1,
            // 2, 7, 8, 9 and 10 are handled; any other reference leaves the skill sprites in place.
            case 9:
                switch (referenceUnit) {
                    case 1:
                        // Each active skill sprite gets its own target and, when queued, its own row
                        // with group 2 and index i.
                        for (byte i = 0; i < skillSprites.length; i++) {
                            if (skillSprites[i].isOnScreen()) {
                                if (run == 0) {
                                    skillSprites[i].setPosition(activeUnit.posX + x, activeUnit.posY + y);
                                } else {
                                    for (byte slot = 0; slot < eventQueue.length; slot++) {
                                        if (eventQueue[slot][0] == 0) {
                                            slotOpcodes[slot] = 27;
                                            eventQueue[slot][0] = run;
                                            eventQueue[slot][1] = 2;
                                            eventQueue[slot][2] = i;
                                            eventQueue[slot][3] = activeUnit.posX + x;
                                            eventQueue[slot][4] = activeUnit.posY + y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 2:
                        for (byte i = 0; i < skillSprites.length; i++) {
                            if (skillSprites[i].isOnScreen()) {
                                if (run == 0) {
                                    skillSprites[i].setPosition(targetUnit.posX + x, targetUnit.posY + y);
                                } else {
                                    for (byte slot = 0; slot < eventQueue.length; slot++) {
                                        if (eventQueue[slot][0] == 0) {
                                            slotOpcodes[slot] = 27;
                                            eventQueue[slot][0] = run;
                                            eventQueue[slot][1] = 2;
                                            eventQueue[slot][2] = i;
                                            eventQueue[slot][3] = targetUnit.posX + x;
                                            eventQueue[slot][4] = targetUnit.posY + y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 7:
                        // each skill sprite takes the position of the next present opponent
                        byte nextIndex = 0;
                        // tx and ty carry the target x and y. They start at 0 and keep the last
                        // found target once the opponent slots run out.
                        int tx = 0, ty = 0;
                        for (byte i = 0; i < skillSprites.length; i++) {
                            if (skillSprites[i].isOnScreen()) {
                                // nextIndex moves past each claimed opponent slot, so active skill
                                // sprites pair in order with present opponents. For example, with
                                // skill sprites 0 and 1 active and opponents at slots 1 and 4, skill
                                // sprite 0 goes to opponent 1 and skill sprite 1 goes to opponent 4.
                                for (byte j = nextIndex; j < opponentStatus.length; j++) {
                                    if (opponentStatus[j][0][0] != -1) {
                                        nextIndex = (byte) (j + 1);
                                        tx = opponentUnits[j].posX + x;
                                        ty = opponentUnits[j].posY + y;
                                        break;
                                    }
                                }
                                if (run == 0) {
                                    // With no present opponent left, this skill sprite reuses the
                                    // previous target, or (0, 0) without the offset if none was
                                    // found.
                                    skillSprites[i].setPosition(tx, ty);
                                } else {
                                    for (byte slot = 0; slot < eventQueue.length; slot++) {
                                        if (eventQueue[slot][0] == 0) {
                                            slotOpcodes[slot] = 27;
                                            eventQueue[slot][0] = run;
                                            eventQueue[slot][1] = 2;
                                            eventQueue[slot][2] = i;
                                            eventQueue[slot][3] = tx;
                                            eventQueue[slot][4] = ty;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 8:
                        // each skill sprite takes the position of the next present party member
                        nextIndex = 0;
                        tx = 0;
                        ty = 0;
                        for (byte i = 0; i < skillSprites.length; i++) {
                            if (skillSprites[i].isOnScreen()) {
                                // Pairs active skill sprites with present party members in order, with
                                // partyStatus as the presence test and partyUnits supplying the
                                // positions.
                                for (byte j = nextIndex; j < partyStatus.length; j++) {
                                    if (partyStatus[j][0][0] != -1) {
                                        nextIndex = (byte) (j + 1);
                                        tx = partyUnits[j].posX + x;
                                        ty = partyUnits[j].posY + y;
                                        break;
                                    }
                                }
                                // Once no present party member remains, the previous target, or (0, 0)
                                // when none was found, is used again.
                                if (run == 0) {
                                    skillSprites[i].setPosition(tx, ty);
                                } else {
                                    for (byte slot = 0; slot < eventQueue.length; slot++) {
                                        if (eventQueue[slot][0] == 0) {
                                            slotOpcodes[slot] = 27;
                                            eventQueue[slot][0] = run;
                                            eventQueue[slot][1] = 2;
                                            eventQueue[slot][2] = i;
                                            eventQueue[slot][3] = tx;
                                            eventQueue[slot][4] = ty;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    // Each active skill sprite shifts by (x, y) from its own current position.
                    case 9:
                        for (byte i = 0; i < skillSprites.length; i++) {
                            if (skillSprites[i].isOnScreen()) {
                                if (run == 0) {
                                    skillSprites[i].setPosition(skillSprites[i].posX + x, skillSprites[i].posY + y);
                                } else {
                                    for (byte slot = 0; slot < eventQueue.length; slot++) {
                                        if (eventQueue[slot][0] == 0) {
                                            slotOpcodes[slot] = 27;
                                            eventQueue[slot][0] = run;
                                            eventQueue[slot][1] = 2;
                                            eventQueue[slot][2] = i;
                                            eventQueue[slot][3] = skillSprites[i].posX + x;
                                            eventQueue[slot][4] = skillSprites[i].posY + y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    // Reference 10: all active skill sprites share the fixed target (120 + x, 160 +
                    // y).
                    case 10:
                        for (byte i = 0; i < skillSprites.length; i++) {
                            if (skillSprites[i].isOnScreen()) {
                                if (run == 0) {
                                    skillSprites[i].setPosition(120 + x, 160 + y);
                                } else {
                                    for (byte slot = 0; slot < eventQueue.length; slot++) {
                                        if (eventQueue[slot][0] == 0) {
                                            slotOpcodes[slot] = 27;
                                            eventQueue[slot][0] = run;
                                            eventQueue[slot][1] = 2;
                                            eventQueue[slot][2] = i;
                                            eventQueue[slot][3] = 120 + x;
                                            eventQueue[slot][4] = 160 + y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
                break;
        }
        // The follow-up is chosen by run alone, not by whether any unit matched. It therefore runs
        // even when the codes selected nothing or the queue had no free row.
        if (run == 0) {
            // Immediate moves have all been made by this point, so advancePc() follows them
            // directly.
            advancePc();
        } else {
            // When rows were queued instead of moves made, markTweensPending() is called instead
            // of advancePc().
            markTweensPending();
        }
    }
}
