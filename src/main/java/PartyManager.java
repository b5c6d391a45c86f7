/*
 * Holds the party's shared state in static fields: per-unit stats, levels, current HP/MP/rage,
 * equipment, two item bags and gold. Constructing the instance resets that state and reads the
 * starting values from the "/d/init.hy" resource. Bag edits go through currentBag, which aliases
 * whichever bag setBag picked. Each frame, updateParty reads input and moves the active unit on
 * foot or by flying craft. Followers replay the leader's recent positions from a circular buffer,
 * so buildReplayTable must run after the member list changes and before the next playReplay.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 隊伍管理器
 */
public final class PartyManager {

    /**
     * 是否乘坐飛行器飛行
     */
    public static boolean flying = false;
    /**
     * 人物屬性
     */
    public static short[][] unitStats;
    /**
     * Replaced on every newInstance call; getInstance creates one only when none exists yet.
     */
    private static PartyManager instance;
    /**
     * 人物單位
     */
    public static Walker[] units = new Walker[4];
    /**
     * 裝備
     */
    public static byte[][][] equipSlots = new byte[3][5][2];
    /**
     * 當前背包
     */
    public static short[][][] currentBag;
    /**
     * 背包
     */
    public static short[][][][] bags = new short[2][7][5][3];
    /**
     * 金錢
     */
    public static int gold = 1000;
    /**
     * 是否更新跟隨人物
     */
    private boolean updateFollowers = true;
    /**
     * 角色index
     */
    public static int activeUnit = 0;
    /**
     * Experience per unit; initialize resets it to zero for all three units.
     */
    public static int[] unitExp = new int[3];
    /**
     * 人物等級
     */
    public static short[] unitLevel = new short[3];
    /**
     * 人物目前Hp
     */
    public static short[] currentHp = new short[3];
    /**
     * 人物目前mp
     */
    public static short[] currentMp = new short[3];
    /**
     * 人物目前怒氣
     */
    public static short[] rage = new short[3];
    /**
     * 包囊index
     */
    public byte bagIndex = 0;
    /**
     * 同行人物
     */
    public static byte[] partyMembers;
    /**
     * One cursor per party slot into replayBuffer. Slot 0 is where the leader's state is written
     * next, and slot k is the row follower k reads next.
     */
    private int[] trailCursors;
    /**
     * Circular buffer of leader snapshots, each row being {posX, posY, sequence, frame}; its
     * length is set by buildReplayTable.
     */
    private int[][] replayBuffer;
    /**
     * True while a switch hint is on screen; handleInput then only forwards confirm presses until
     * the message closes.
     */
    private boolean showingHint = false;

    private PartyManager() {
        initialize();
    }

    /**
     * The order matters: bags must exist and currentBag must point at bag 0 before loadData,
     * because loadData fills bags through addItem, which writes via currentBag and bagIndex.
     */
    private void initialize() {
        unitStats = new short[3][];
        equipSlots = new byte[3][5][2];
        bags = new short[2][7][5][3];
        currentBag = bags[0];
        loadData();
        flying = false;
        updateFollowers = true;
        partyMembers = new byte[]{0};
        activeUnit = 0;
        unitExp = new int[3];
        // Starting far above any maximum lets the first changeHp/changeMp call with delta 0 (as in
        // setPartyMembers) clamp each value down to the unit's computed maximum.
        currentHp = new short[]{30000, 30000, 30000};
        currentMp = new short[]{30000, 30000, 30000};
        rage = new short[]{100, 100, 100};
    }

    /**
     * 新建實例
     */
    public static PartyManager newInstance() {
        // Always builds a fresh object, so all static party state is reset and reloaded from the
        // resource.
        instance = new PartyManager();
        return instance;
    }

    /**
     * 獲得實例
     */
    public static PartyManager getInstance() {
        if (instance == null) {
            instance = new PartyManager();
        }
        return instance;
    }

    /**
     * The stream is read in a fixed order: a byte level count and that many short levels; a byte
     * unit count, then per unit a byte slot count and (short slot, short item) pairs; then per bag
     * a short entry count and (type, id, amount) short triples; finally an int gold amount.
     */
    private void loadData() {
        DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/d/init.hy"));
        try {
            // The level count in the data decides the length of unitLevel, replacing the
            // three-element array set up by the field initializer.
            unitLevel = new short[input.readByte()];
            byte i;
            for (i = 0; i < unitLevel.length; ++i) {
                unitLevel[i] = input.readShort();
            }
            short count = input.readByte();
            int j;
            short itemId;
            int slotCount;
            for (byte unit = 0; unit < count; ++unit) {
                slotCount = input.readByte();
                for (j = 0; j < slotCount; ++j) {
                    // Slots are 1-based in the data and stored at slot-1. Element 0 keeps the slot
                    // number itself, so a nonzero value there marks the slot as occupied.
                    byte slot = (byte) input.readShort();
                    itemId = input.readShort();
                    equipSlots[unit][slot - 1][0] = slot;
                    equipSlots[unit][slot - 1][1] = (byte) itemId;
                }
            }
            for (byte bag = 0; bag < bags.length; bag++) {
                // Switching bags before reading lets addItem place these entries into the bag
                // being loaded.
                setBag(bag);
                count = input.readShort();
                for (short k = 0; k < count; k++) {
                    int type = input.readShort();
                    int id = input.readShort();
                    int amount = input.readShort();
                    addItem(type, id, amount);
                }
            }
            // Leaves bag 0 active after loading, whatever bag was filled last.
            setBag((byte) 0);
            gold = input.readInt();
            input.close();
        } catch (IOException e) {
            // If a read fails, loading stops and every field keeps whatever had been set up to
            // that point.
            return;
        }
    }

    /**
     * 加金錢
     */
    public static void addGold(int amount) {
        gold += amount;
    }

    /**
     * 計算人物屬性
     *
     * @return 屬性
     */
    public static short[] buildStats(int unit) {
        // Thirteen fields are built. Fields 0–5 are copied from heroData. Fields 6–10 each come
        // from a heroData pair plus the level; for i=2 that is heroData[10] and heroData[11] into
        // field 8. Fields 11–12 are copied from heroData 16 and 17. Field 7 is then used as max HP
        // and field 6 as max MP.
        unitStats[unit] = new short[13];
        byte i;
        for (i = 0; i < 6; ++i) {
            unitStats[unit][i] = GameData.heroData[unit][i];
        }
        for (i = 0; i < 5; ++i) {
            unitStats[unit][6 + i] = ImageUtil.statAtLevel(GameData.heroData[unit][6 + (i << 1)],
                    GameData.heroData[unit][7 + (i << 1)], unitLevel[unit]);
        }
        unitStats[unit][11] = GameData.heroData[unit][16];
        unitStats[unit][12] = GameData.heroData[unit][17];
        // Each of the unit's five slot pairs is passed to applyBonus, empty ones included, after
        // the base values above are in place.
        for (int slot = 0; slot < equipSlots[unit].length; ++slot) {
            TableLoader.getInstance().applyBonus(unit, equipSlots[unit][slot]);
        }
        return unitStats[unit];
    }

    /**
     * 人物升等所需經驗值
     *
     * @return value
     */
    public static int expNeeded(int unit) {
        // Grows with the square of the level. For example, level 3 gives 3 * (16 + 42) = 174, and
        // level 0 gives 0.
        return unitLevel[unit] * (16 + 14 * unitLevel[unit]);
    }

    /**
     * 獲得人物的目前值或上限值
     *
     * @return value
     */
    public static int getUnitValue(int unit, int kind, int field) {
        // kind 0 reads current values and kind 1 reads maxima. field 0 is HP (max in stat 7),
        // field 1 is MP (max in stat 6), and field 2 is rage (max fixed at 100). An unmatched kind
        // returns 0.
        switch (kind) {
            case 0:
                switch (field) {
                    case 0:
                        return currentHp[unit];
                    case 1:
                        return currentMp[unit];
                    case 2:
                        return rage[unit];
                }
            case 1:
                switch (field) {
                    case 0:
                        return unitStats[unit][7];
                    case 1:
                        return unitStats[unit][6];
                    case 2:
                        return 100;
                }
        }
        return 0;
    }

    /**
     * 依index設定包囊
     */
    public final void setBag(byte index) {
        // currentBag is the same array object as bags[index], so later writes through either name
        // reach the same bag.
        bagIndex = index;
        currentBag = bags[index];
    }

    /**
     * 排列物品
     */
    public static void sortBag(int category) {
        // Selection sort on the category's rows: higher type first, and within a type, lower id
        // first. Empty rows (type 0) sink to the end. For example, rows (2,5),(0,0),(2,3) end as
        // (2,3),(2,5),(0,0).
        for (int i = 0; i < currentBag[category].length - 1; ++i) {
            int best = i;
            for (int k = (short) (i + 1); k < currentBag[category].length; ++k) {
                if ((currentBag[category][k][0] <= currentBag[category][best][0])
                        && ((currentBag[category][k][0] != currentBag[category][best][0])
                        || (currentBag[category][k][1] >= currentBag[category][best][1]))) {
                    continue;
                }
                best = k;
            }
            if (best != (short) i) {
                // Whole row arrays are swapped, so type, id and amount move together.
                short[] tmp = currentBag[category][i];
                currentBag[category][i] = currentBag[category][best];
                currentBag[category][best] = tmp;
            }
        }
    }

    /**
     * 改人物Hp
     */
    public static void changeHp(int unit, int delta) {
        // delta is truncated to short before adding, then the result is clamped to [0, stat 7].
        // For example, 50 + 100 with max 120 gives 120.
        currentHp[unit] = (short) (currentHp[unit] + (short) delta);
        if (currentHp[unit] > unitStats[unit][7]) {
            currentHp[unit] = unitStats[unit][7];
        } else if (currentHp[unit] <= 0) {
            currentHp[unit] = 0;
        }
    }

    /**
     * 改人物Mp
     */
    public static boolean changeMp(int unit, int delta) {
        // MP is capped at stat 6. If the change would go below zero, it is undone and false is
        // returned, so the caller can treat it as not enough MP. For example, 10 − 15 gives −5,
        // which restores 10 and returns false.
        currentMp[unit] = (short) (currentMp[unit] + (short) delta);
        if (currentMp[unit] > unitStats[unit][6]) {
            currentMp[unit] = unitStats[unit][6];
        } else if (currentMp[unit] < 0) {
            currentMp[unit] -= (short) delta;
            return false;
        }
        return true;
    }

    /**
     * 加item
     */
    public final boolean addItem(int type, int id, int amount) {
        // Maps item type to bag category: types 1–5 use their own category, type 7 uses category
        // 6, and type 6 or any other type uses category 0.
        byte category = 0;
        switch (type) {
            case 6:
            default:
                category = 0;
                break;
            case 7:
                category = 6;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                category = (byte) type;
                break;
        }
        int j;
        // An existing row with the same type and id absorbs the amount, with no upper limit on the
        // stack.
        for (j = 0; j < currentBag[category].length; ++j) {
            if ((type == currentBag[category][j][0])
                    && (id == currentBag[category][j][1])) {
                currentBag[category][j][2] += amount;
                return true;
            }
        }
        // sortBag keeps empty rows last, so an empty last row means there is free space. The new
        // item is written there and then sorted into place.
        if (currentBag[category][(currentBag[category].length - 1)][0] == 0) {
            bags[bagIndex][category][(bags[bagIndex][category].length - 1)][0] = (short) type;
            bags[bagIndex][category][(bags[bagIndex][category].length - 1)][1] = (short) id;
            bags[bagIndex][category][(bags[bagIndex][category].length - 1)][2] = (short) amount;
            sortBag(category);
            return true;
        }
        // When the category is full, it grows by five rows, the old rows are copied, and the new
        // item goes in the last row.
        short[][] grown = new short[currentBag[category].length + 5][3];
        for (j = 0; j < currentBag[category].length; ++j) {
            for (int k = 0; k < 3; ++k) {
                grown[j][k] = currentBag[category][j][k];
            }
        }
        currentBag[category] = grown;
        currentBag[category][(currentBag[category].length - 1)][0] = (short) type;
        currentBag[category][(currentBag[category].length - 1)][1] = (short) id;
        currentBag[category][(currentBag[category].length - 1)][2] = (short) amount;
        sortBag(category);
        bags[bagIndex] = currentBag;
        return true;
    }

    /**
     * 合併暫存bag
     */
    public final void mergeTempBag() {
        // Bag 0 must be active first so that each addItem below merges into it.
        setBag((byte) 0);
        int i;
        for (byte j = 0; j < bags[1].length; ++j) {
            for (i = 0; i < bags[1][j].length; ++i) {
                if (bags[1][j][i][0] != 0) {
                    addItem(bags[1][j][i][0], bags[1][j][i][1], bags[1][j][i][2]);
                }
            }
        }
        // After merging, every category of bag 1 is reset to a single empty row; its last row is
        // empty, so the next addItem into bag 1 uses it directly.
        bags[1] = new short[7][1][3];
    }

    /**
     * 拿取該類型物品
     */
    public final boolean removeItem(int type, int id, int amount) {
        // This mapping differs from addItem's in the default case: here any type outside 1–6 looks
        // in category 6.
        byte category;
        switch (type) {
            case 6:
                category = 0;
                break;
            default:
                category = 6;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                category = (byte) type;
                break;
        }
        int i;
        // Takes from the first row whose type and id match and that holds at least the amount.
        // Stacks with the same item are not combined to meet the request.
        for (i = 0; i < currentBag[category].length; ++i) {
            if ((type != currentBag[category][i][0])
                    || (id != currentBag[category][i][1])
                    || (amount > currentBag[category][i][2])) {
                continue;
            }
            currentBag[category][i][2] -= amount;
            // An emptied row is zeroed and then sorted to the end, keeping the free-row rule that
            // addItem relies on.
            if (currentBag[category][i][2] == 0) {
                currentBag[category][i][1] = 0;
                currentBag[category][i][0] = 0;
                sortBag(category);
            }
            return true;
        }
        return false;
    }

    /**
     * 穿裝備
     */
    public final void equipItem(int unit, int slot, int itemId) {
        // The slot number doubles as the item type (bag category 1–5). The new item is taken out
        // of the bag, any item already worn goes back into the bag, and stats are then rebuilt
        // with the new gear.
        removeItem(slot, itemId, 1);
        if (equipSlots[unit][(slot - 1)][0] != 0) {
            addItem(equipSlots[unit][(slot - 1)][0],
                    equipSlots[unit][(slot - 1)][1], 1);
        }
        equipSlots[unit][(slot - 1)][0] = (byte) slot;
        equipSlots[unit][(slot - 1)][1] = (byte) itemId;
        buildStats(unit);
    }

    /**
     * 脫裝備
     */
    public final void unequipItem(int unit, int slot, int itemId) {
        // The item goes back to the bag, both fields of the slot are cleared to mark it empty, and
        // stats are recomputed without its bonus.
        addItem(slot, itemId, 1);
        equipSlots[unit][(slot - 1)][0] = 0;
        equipSlots[unit][(slot - 1)][1] = 0;
        buildStats(unit);
    }

    /**
     * 設定隊伍人物
     */
    public final void setPartyMembers(byte[] members) {
        // The first entry becomes the active unit. Each member's stats are rebuilt first, so the
        // delta-0 HP/MP changes then clamp current values to the new maxima.
        activeUnit = members[0];
        partyMembers = members;
        byte i = 0;
        while (i < partyMembers.length) {
            buildStats(partyMembers[i]);
            changeHp(partyMembers[i], 0);
            changeMp(partyMembers[i], 0);
            i++;
        }
    }

    /**
     * 加隊伍人物
     */
    public final void addMember(int group) {
        // Does nothing if a current member's unit already has this group. Otherwise it appends
        // unit index -group-1; for example, group -3 becomes index 2, and that unit's stats and
        // HP/MP are set up at once.
        int i;
        for (i = 0; i < partyMembers.length; ++i) {
            if (units[partyMembers[i]].group != group) {
                continue;
            }
            return;
        }
        byte[] grown = new byte[partyMembers.length + 1];
        for (i = 0; i < partyMembers.length; ++i) {
            grown[i] = partyMembers[i];
        }
        partyMembers = null;
        partyMembers = grown;
        partyMembers[(partyMembers.length - 1)] = (byte) (-group - 1);
        buildStats(-group - 1);
        changeHp(-group - 1, 0);
        changeMp(-group - 1, 0);
    }

    /**
     * 移除部队成员
     */
    public static void removeMember(int group) {
        // Copies every member whose unit group differs into an array one shorter, keeping their
        // order.
        byte[] remaining = new byte[partyMembers.length - 1];
        int count = 0;
        for (byte i = 0; i < partyMembers.length; i++) {
            if (units[partyMembers[i]].group != group) {
                remaining[count] = partyMembers[i];
                count++;
            }
        }
        partyMembers = null;
        partyMembers = remaining;
    }

    /**
     * 建新成员回放列表
     */
    public final void buildReplayTable() {
        // With n members the buffer has (n-1)*5+1 rows, all filled with the leader's current state
        // so followers start on the leader. Cursor 0 writes from row 0 and follower k reads from
        // row 5(n-k-1)+1, which is exactly 5k frames behind. With n=3 there are 11 rows and the
        // cursors are 0, 6 and 1.
        updateFollowers = true;
        trailCursors = new int[(byte) partyMembers.length];
        trailCursors[0] = 0;
        for (int k = 1; k < partyMembers.length; k++) {
            // While flying, the members stay hidden under the flying sprite.
            if (!flying) {
                units[partyMembers[k]].setVisible(true);
            }
            // 每個跟隨者落後前一位5格
            trailCursors[k] = 5 * (partyMembers.length - k - 1) + 1;
            units[partyMembers[k]].posX = units[partyMembers[0]].posX;
            units[partyMembers[k]].posY = units[partyMembers[0]].posY;
            units[partyMembers[k]].sequence = units[partyMembers[0]].sequence;
            units[partyMembers[k]].frame = units[partyMembers[0]].frame;
        }
        replayBuffer = new int[(partyMembers.length - 1) * 5 + 1][4];
        for (int k = 0; k < replayBuffer.length; ++k) {
            replayBuffer[k][0] = units[partyMembers[0]].posX;
            replayBuffer[k][1] = units[partyMembers[0]].posY;
            replayBuffer[k][2] = units[partyMembers[0]].sequence;
            replayBuffer[k][3] = units[partyMembers[0]].frame;
        }
    }

    /**
     * 每幀更新隊伍
     */
    public final void updateParty() {
        // Input is handled first so the leader's new position is recorded this frame. Followers
        // replay only while the active unit's action group is 5; otherwise they are set to group 4
        // and animate in place.
        handleInput();
        if (updateFollowers) {
            if (units[activeUnit].actionGroup == 5) {
                playReplay();
            } else {
                advanceFollowers();
            }
        }
        units[activeUnit].onStart();
        // On contact, a door starts its group's script. A chest only shows a locked or plain chest
        // toast, and none while the shop is open. A solid body shows its name from
        // nameStrings[group-1].
        if (units[activeUnit].checkContacts(units[activeUnit].posX, units[activeUnit].posY)) {
            if (units[activeUnit].doorHit != null) {
                ScriptRunner.getInstance().start(units[activeUnit].doorHit.group);
            }
            if (units[activeUnit].pickupHit == null) {
                return;
            }
            if (units[activeUnit].pickupHit.destructible) {
                if (GameScene.getInstance().shopOpen) {
                    return;
                }
                Item chest = (Item) units[activeUnit].pickupHit;
                if (chest.looping) {
                    TextPanel.getInstance().showToast("上锁宝箱".toCharArray(), 10);
                    return;
                }
                TextPanel.getInstance().showToast("宝箱".toCharArray(), 10);
                return;
            }
            if ((units[activeUnit].pickupHit.solidBody) && (!GameScene.getInstance().shopOpen)) {
                TextPanel.getInstance().showToast(GameData.nameStrings[(units[activeUnit].pickupHit.group - 1)].toCharArray(), 10);
            }
        }
    }

    /**
     * 更新跟隨人物動畫
     */
    private void advanceFollowers() {
        // Loops over trailCursors, so its length must match the current party, which
        // buildReplayTable ensures.
        for (int i = 1; i < trailCursors.length; i++) {
            units[partyMembers[i]].setActionGroup(4);
            units[partyMembers[i]].updateAnimation();
        }
    }

    /**
     * 設定人物回放
     */
    private void playReplay() {
        // Records the leader's current state at the write cursor.
        replayBuffer[trailCursors[0]][0] = units[partyMembers[0]].posX;
        replayBuffer[trailCursors[0]][1] = units[partyMembers[0]].posY;
        replayBuffer[trailCursors[0]][2] = units[partyMembers[0]].sequence;
        replayBuffer[trailCursors[0]][3] = units[partyMembers[0]].frame;
        // Wraps the cursor to 0 at the end of the buffer; the same wrap is applied to each
        // follower below.
        trailCursors[0] = ++trailCursors[0] >= replayBuffer.length ? 0 : trailCursors[0];

        for (byte k = 1; k < trailCursors.length; k++) {
            units[partyMembers[k]].posX = replayBuffer[trailCursors[k]][0];
            units[partyMembers[k]].posY = replayBuffer[trailCursors[k]][1];
            units[partyMembers[k]].setAnimation(replayBuffer[trailCursors[k]][2]);
            units[partyMembers[k]].frame = replayBuffer[trailCursors[k]][3];
            trailCursors[k] = ++trailCursors[k] >= replayBuffer.length ? 0 : trailCursors[k];
        }
    }

    /**
     * Input is checked in priority order: hint mode, message mode, key 128 for state 2 (unless an
     * effect is active), key 256 for the shop, then flying or walking movement, then key 32 for
     * hints. Each earlier branch returns without reaching the later ones.
     */
    private void handleInput() {
        if (showingHint) {
            TextPanel.getInstance().onConfirm();
            if (!GameScene.getInstance().showMessage) {
                showingHint = false;
            }
            return;
        } else if (GameScene.getInstance().showMessage) {
            if (GameView.consumeKey(16) || GameView.consumeKey(128)) {
                GameScene.getInstance().showMessage = false;
            }
            return;
        }
        if ((GameView.consumeKey(128)) && (!GameView.getInstance().effectActive)) {
            GameScene.getInstance().setState(2);
            return;
        }
        if (GameView.consumeKey(256)) {
            ShopMenu.getInstance().start(ShopMenu.itemCodes, 0);
            GameScene.getInstance().setState(7);
            return;
        }
        if (flying) {
            if (GameView.isKeyHeld(8)) {
                GameData.flySprite.setDirection(0);
                units[activeUnit].translate(0, -12);
                // On hitting a hazard, the unit is pushed so its top edge lands on the next
                // 16-pixel boundary. For example, if posY+footTop is 21, then (21+16)%16 is 5, so
                // it moves down 11 to reach 32. The +16 keeps the modulo operand from going
                // negative near zero.
                if (units[activeUnit].hitsHazard(units[activeUnit].posX, units[activeUnit].posY)) {
                    units[activeUnit].translate(0, (16 - (units[activeUnit].footTop
                            + units[activeUnit].posY + 16) % 16));
                }
            } else if (GameView.isKeyHeld(4)) {
                GameData.flySprite.setDirection(1);
                units[activeUnit].translate(0, 12);
                if (units[activeUnit].hitsHazard(units[activeUnit].posX, units[activeUnit].posY)) {
                    // This pulls the bottom edge back to one pixel above its 16-pixel boundary.
                    // For example, if posY+footBottom is 37, the shift is -1-5 = -6, leaving the
                    // edge at 31. The left and right branches use the same rule on x.
                    units[activeUnit].translate(0, (-1 - (units[activeUnit].posY + units[activeUnit].footBottom) % 16));
                }
            } else if (GameView.isKeyHeld(2)) {
                GameData.flySprite.setDirection(2);
                units[activeUnit].translate(-12, 0);
                if (units[activeUnit].hitsHazard(units[activeUnit].posX, units[activeUnit].posY)) {
                    units[activeUnit].translate((16 - (units[activeUnit].posX + units[activeUnit].footLeft + 16) % 16), 0);
                }
            } else if (GameView.isKeyHeld(1)) {
                GameData.flySprite.setDirection(3);
                units[activeUnit].translate(12, 0);
                if (units[activeUnit].hitsHazard(units[activeUnit].posX, units[activeUnit].posY)) {
                    units[activeUnit].translate((-1 - (units[activeUnit].posX + units[activeUnit].footRight) % 16), 0);
                }
            } else if (GameView.consumeKey(16) || GameView.consumeKey(64)) {
                units[activeUnit].setVisible(true);
                units[activeUnit].move();
                if (units[activeUnit].isBlocked(units[activeUnit].posX, units[activeUnit].posY)) {
                    units[activeUnit].setVisible(false);
                    return;
                }
                switch (units[activeUnit].direction) {
                    case 0:
                        units[activeUnit].translate(0, units[activeUnit].moveSpeed);
                        break;
                    case 1:
                        units[activeUnit].translate(0, -units[activeUnit].moveSpeed);
                        break;
                    case 2:
                        units[activeUnit].translate(units[activeUnit].moveSpeed, 0);
                        break;
                    case 3:
                        units[activeUnit].translate(-units[activeUnit].moveSpeed, 0);
                        break;
                }
                getInstance().land();
            }
            // The flying sprite is kept on the unit every flying frame, including frames where no
            // key is pressed.
            GameData.flySprite.setPosition(units[activeUnit].posX, units[activeUnit].posY);
        } else {
            // Group 4 is set first, so the unit idles unless a direction key below switches it to
            // group 5, which updateParty uses to start follower replay.
            units[activeUnit].setActionGroup(4);
            if (GameView.isKeyHeld(8)) {
                units[activeUnit].selectAnimation(5, 0);
                units[activeUnit].move();
            } else if (GameView.isKeyHeld(4)) {
                units[activeUnit].selectAnimation(5, 1);
                units[activeUnit].move();
            } else if (GameView.isKeyHeld(2)) {
                units[activeUnit].selectAnimation(5, 2);
                units[activeUnit].move();
            } else if (GameView.isKeyHeld(1)) {
                units[activeUnit].selectAnimation(5, 3);
                units[activeUnit].move();
            }
            // Key 16 interacts with the touched object. A solid body loads its script block and
            // enters state 6. A chest whose event flag is still unset either opens the shop with
            // itemCodeThree (when locked and purchaseCounts[3] >= 0) or hands out its contents.
            if (GameView.consumeKey(16)) {
                if ((units[activeUnit].pickupHit != null) && (!units[activeUnit].pickupHit.hidden)) {
                    if (units[activeUnit].pickupHit.solidBody) {
                        ScriptRunner.getInstance().loadScriptBlock(units[activeUnit].pickupHit.group);
                        GameScene.getInstance().setState(6);
                        ScriptRunner.getInstance().jumpToEntry();
                    } else if ((units[activeUnit].pickupHit.destructible) && (!GameData.eventFlags[(int) units[activeUnit].pickupHit.group])) {
                        Item chest = (Item) units[activeUnit].pickupHit;
                        if ((chest.looping) && (ShopMenu.purchaseCounts[3] >= 0)) {
                            ShopMenu.getInstance().start(ShopMenu.itemCodeThree, 2);
                            GameScene.getInstance().setState(7);
                            return;
                        }
                        // 類型8為金錢
                        if (chest.itemType != 8) {
                            if (addItem(chest.itemType, chest.itemId, chest.amount)) {
                                TextPanel.getInstance().showIcons(("获得" + chest.amount + "个").toCharArray(),
                                        TableLoader.itemNames[chest.itemType][chest.itemId]);
                                // Setting the flag by the object's group makes the chest give
                                // nothing on later presses.
                                GameData.eventFlags[units[activeUnit].pickupHit.group] = true;
                            } else {
                                TextPanel.getInstance().showDualText("背包已满!".toCharArray(),
                                        "无法获得物品".toCharArray());
                            }
                        } else {
                            // The chest amount counts in hundreds; for example, amount 3 adds 300
                            // gold.
                            addGold(chest.amount * 100);
                            TextPanel.getInstance().showDualText("获得金钱:".toCharArray(),
                                    ("" + chest.amount * 100).toCharArray());
                            GameData.eventFlags[units[activeUnit].pickupHit.group] = true;
                        }
                    }
                }
            }
            // Key 64 takes off directly when purchaseCounts[4] is negative; otherwise it opens the
            // shop with itemCodeFour in state 7.
            if (GameView.consumeKey(64)) {
                if (ShopMenu.purchaseCounts[4] < 0) {
                    takeOff();
                } else {
                    ShopMenu.getInstance().start(ShopMenu.itemCodeFour, 2);
                    GameScene.getInstance().setState(7);
                }
            }
        }
        // Scans switches 1–39 and keeps the highest index whose value is in 1–98 or is -1. It
        // shows text at index 2*latest+1, so for latest 4 that is textStrings[9]. No hint is shown
        // when none qualify.
        if (GameView.consumeKey(32)) {
            byte latest = 0;
            for (byte i = 1; i < 40; i++) {
                if (((GameData.switches[i] > 0) && (GameData.switches[i] < 99))
                        || (GameData.switches[i] == -1)) {
                    latest = i;
                }
            }
            if (latest > 0) {
                TextPanel.getInstance().showText(2, GameData.textStrings[(latest << 1) + 1].toCharArray());
                showingHint = true;
            }
            return;
        }
    }

    /**
     * 乘上飛行器起飛
     */
    public static void takeOff() {
        // Every member is hidden and the flying sprite is placed at the active unit's position and
        // direction.
        flying = true;
        for (byte i = 0; i < partyMembers.length; i++) {
            units[partyMembers[i]].setVisible(false);
        }
        GameData.loadFlySprite();
        GameData.resetFlyAnimation();
        GameData.flySprite.setPosition(units[activeUnit].posX, units[activeUnit].posY);
        GameData.flySprite.setAnimation(units[activeUnit].direction);
    }

    /**
     * 飛行器降落，隊伍重新步行
     */
    public final void land() {
        // Members are shown again with group 4, the flying sprite's direction, frame 0 and 3 ticks
        // per frame. The replay table is then rebuilt so followers restart stacked on the leader.
        flying = false;
        for (byte i = 0; i < partyMembers.length; i++) {
            units[partyMembers[i]].setVisible(true);
            units[partyMembers[i]].setActionGroup(4);
            units[partyMembers[i]].setDirection(GameData.flySprite.direction);
            units[partyMembers[i]].frame = 0;
            units[partyMembers[i]].ticksPerFrame = 3;
        }
        buildReplayTable();
    }
}
