/*
 * Runs the game's menu screens: a five-tab pause menu (hero status, equipment, bag, two notes
 * lists and a system page for saving, volume, records and quitting), the field and battle shops, a
 * choice dialog, an event reward list, and the battle item and skill lists. Each screen pairs an
 * update method with a paint method. The update method consumes key masks through
 * GameView.consumeKey and changes a small shared set of fields, and the paint method reads those
 * same fields back. The fields mode, subState, cursor, selection, optionCount, quantity, total,
 * scrollTop, typeId and itemId mean different things on each screen. The option builders must run
 * whenever the cursor that picks a list changes, so that options, counts and total match what
 * paint will index. Most framing is drawn from a palette of box styles, a mark sprite sheet and a
 * 12 by 12 one-bit font read from resources.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUi {

    /**
     * Held statically and filled once by getInstance, which also runs load, so the first call
     * reads every resource this class draws from.
     */
    private static GameUi instance;

    /**
     * Current page: 0 is the tab bar and 1 to 5 are the pages behind tabs 0 to 4, entered through
     * changeState(topIndex + 1). The shop screens reuse it for their own list and amount steps.
     */
    private byte mode;
    /**
     * Record list rows, each an array of glyph codes for drawGlyph. They are loaded once from
     * /s/h.hy and shown eight rows at a time by paintRecordList.
     */
    public static short[][] entries;
    /**
     * Highlighted tab on the tab bar, 0 to 4, wrapping at both ends.
     */
    private byte topIndex;
    /**
     * Index into PartyManager.partyMembers of the hero shown on the status and equipment pages,
     * not the hero id itself.
     */
    private byte heroIndex;
    /**
     * General cursor: equipment slot 0 to 4, bag tab 0 to 6, list row on the notes page, system
     * button 0 to 3, choice in the dialog, reward row, or the buy and sell tab in the field shop.
     */
    private byte cursor;
    /**
     * Step within the current page; on the equipment page 0 picks a hero, 1 a slot and 2 an item,
     * and the bag and system pages number their own steps. openText reuses it as a line width in
     * characters.
     */
    private byte subState;
    /**
     * Group 3 label index for the stat an effect row shows; openText reuses it as the line width
     * of the choice text.
     */
    private byte spriteId;
    /**
     * Party index of the member chosen to receive a bag item that has no hero restriction.
     */
    private byte selectedHero;

    /**
     * Count or choice whose meaning depends on screen: equipment list length, action button 0 or
     * 1, overwrite-prompt flag on the save page, highlighted row in the shops, or the number of
     * choices in the dialog.
     */
    private short optionCount;

    /**
     * On the bag page it first holds an item's hero restriction (0 for none, else hero id plus 1)
     * and later the amount to discard. The shops keep the amount to buy or sell here, 1 to 99 or
     * up to the owned count.
     */
    private short quantity;
    /**
     * Item table index the detail pane reads; the battle shop also uses the value 1 as an
     * insufficient-gold flag between the purchase and the dismissal of its message.
     */
    private short typeId;
    /**
     * Item id, hero id or stat column for the pane being drawn; apart from resetState only paint
     * methods write it.
     */
    private short itemId;
    /**
     * Static so loadSlotSummary can set it. It holds the highlighted list row, the notes sub-tab 0
     * or 1, the save slot, the record list's first row, the dialog view, or the shop category 0 to
     * 5, depending on screen.
     */
    public static short selection;

    /**
     * Before value in the bag preview and the price in the shops; the equipment comparison uses it
     * as the after value instead.
     */
    private int valueA;
    /**
     * Companion of valueA: the after value in the bag preview and the before value on the
     * equipment page.
     */
    private int valueB;

    /**
     * Ids the current list shows, built by the option builders; -1 marks the unequip entry on the
     * equipment page.
     */
    private byte[] options;
    /**
     * Owned amounts parallel to options, filled only by buildEquipOptions and buildStashOptions.
     */
    private int[] counts;

    /**
     * One-bit glyph bitmaps, 18 bytes per 12 by 12 glyph, read once from /u/font.hy after an int
     * length prefix.
     */
    private byte[] fontData;

    /**
     * Portrait of the hero last shown on the status page; paintHeroDetail reloads it when it is
     * null or portraitId no longer matches.
     */
    public static Image portraitImage;
    public static Image iconImage;
    /**
     * Hero id whose portrait is in portraitImage; -1 so the first status paint always loads one.
     */
    public static byte portraitId = -1;
    private static Image moneyIcon;
    /**
     * Sprite sheet for arrows, change markers and corner pieces, cut into regions by drawMark.
     */
    private static Image markSheet;
    /**
     * Member icons 14 by 15 pixels stacked vertically, one per hero id, used by the save slot
     * summary.
     */
    private static Image memberIcons;

    // label glyph id, attribute index
    private final byte[][] statSlots = {{2, 8}, {7, 3}, {4, 9}, {3, 10}, {6, 2}, {8, 1}};
    /**
     * Set by any key press in the update methods and by page changes; paint clears it after
     * drawing, so a frame without input keeps the last picture.
     */
    public boolean needsRedraw = true;
    /**
     * Length of the list on screen; the wrap and clamp logic in update and the scroll logic in
     * paint both treat rows at or past it as absent.
     */
    private short total = 0;
    /**
     * First visible row of the list being painted, recomputed from the cursor on each paint so the
     * cursor stays in view.
     */
    private short scrollTop = 0;

    // glyph codes of the fixed labels, grouped by label set
    private static short[][][] glyphTable = {{{0, 1}, {2, 3}, {4, 5}, {6, 7}, {8, 9}}, {{45}, {46}, {47}, {48}},
            {{49, 50}, {51, 52}, {53, 54}, {55, 56}, {57}},
            {{10, 11}, {12, 13}, {14, 15}, {16, 17}, {18, 19}, {20, 15}, {21, 22}, {23, 15}, {24, 25}, {26, 27},
            {16, 28}, {29, 30}, {94, 95}}, {{58, 59}, {60, 61}, {62, 63}, {2, 3}, {64, 65}, {66, 0}, {67, 68}},
            {{69, 32, 70, 71}, {69, 32, 72, 56}, {70, 71, 67, 68}, {72, 56, 67, 68}, {62, 63, 69, 32}},
            {{83, 40, 84}, {85, 86, 87}, {88, 89}}, {{73, 74}, {75, 76}, {77, 78}, {79, 80}, {81, 82}},
            {{31, 32}, {33, 34}, {35, 36}, {37, 38}, {36, 32}, {39, 40}, {41, 42}, {6, 7}, {43, 44}, {90, 91}}};
    /**
     * Top-left offset into each hero portrait of the 44 by 48 window drawn on the status page,
     * indexed by hero id, so only hero ids 0 to 2 have an offset.
     */
    private static final short[][] imageOffsets = {{4, 14}, {4, 25}, {11, 17}};
    /**
     * True while the choice dialog from openText is open; close clears it.
     */
    public boolean textOpen = false;
    /**
     * Dialog text: row 0 is the prompt and each later row is one choice.
     */
    private char[][] lines;
    /**
     * Script position passed to openText; updateText searches for the chosen branch from the next
     * position.
     */
    public int choicePc;
    /**
     * Row of GameData.shopData the shop screens read.
     */
    private byte shopId;
    /**
     * Set when a field-shop purchase fails for lack of gold, so that dismissing that message can
     * leave the shop instead of returning to the list.
     */
    public boolean confirmPending = false;
    /**
     * One-shot flag: the next paintFooter skips its left mark and clears the flag.
     */
    private boolean hideFooter = false;
    /**
     * Event rewards as pairs of item table and item id, loaded from /d/es.hy and dropped when the
     * event ends.
     */
    private byte[][] eventItems;
    public boolean eventActive = false;
    /**
     * Description of the selected skill, kept from the last paintSkillList call.
     */
    private char[] descChars;
    /**
     * Colour rows for drawBox, indexed by box style. Each style reads as many entries as its
     * drawing needs. The empty rows belong to styles that use fixed colours or that drawBox does
     * not handle.
     */
    private int[][] palette = {{5094578, 16766335, 0}, {0, 16761703, 0}, {9481408, 1976870, 13608066},
            {1517109, 14606063, 14606063, 16727, 9481408}, {1517109, 9601383, 16448203, 1976870, 5733497},
            {1661584, 0, 2587571, 4701401, 1661584, 0}, {2860516, 0, 2587571, 4701401, 1661584, 0},
            {14196078, 0, 16773557, 16776890, 16761703, 0}, new int[0], {16727, 13608066}, {2587571, 4701401, 1661584},
            {2860516, 16773557, 2587571}, {5094578, 16773557, 2587571}, {1517109}, new int[0], {6784149, 14606063},
            {1517109, 9601383}, {7378064, 16777215}, {1517109, 9601383}, {5733497, 13608066}, new int[0],
            {6784149, 1517109}, {9481408, 1517109}};

    private GameUi() {}

    /**
     * Creates and loads the instance on the first call and returns the same object afterwards; to
     * restore dropped resources later, call load or reloadImages.
     */
    public static GameUi getInstance() {
        if (instance == null) {
            instance = new GameUi();
            instance.load();
        }
        return instance;
    }

    /**
     * Reads a short row count, then for each row a short length followed by that many shorts. On a
     * read error the stack trace is printed and entries keeps the rows read so far, with later
     * rows left null.
     */
    private void loadEntries() {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/s/h.hy"));
        try {
            entries = new short[in.readShort()][];
            for (short i = 0; i < entries.length; i++) {
                entries[i] = new short[in.readShort()];
                for (short j = 0; j < entries[i].length; j++) {
                    entries[i][j] = in.readShort();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads everything the menus draw. The record rows and the font are read once, while the fixed
     * images and GameData's UI images are reloaded on every call. It ends by returning all cursors
     * to the tab bar and asking for a garbage collection so discarded images can be reclaimed.
     */
    public final void load() {
        if (entries == null) {
            loadEntries();
        }
        needsRedraw = true;
        moneyIcon = ImageUtil.loadImage("/u/mon");
        memberIcons = ImageUtil.loadImage("/u/sh");
        markSheet = ImageUtil.loadImage("/u/mt");
        iconImage = ImageUtil.loadImage("/u/ic");
        GameData.getInstance();
        GameData.loadUiImages();
        if (fontData == null) {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/u/font.hy"));
            try {
                // The font file starts with an int byte count; readFully throws rather than
                // leaving the array part-filled when the file is short.
                fontData = new byte[in.readInt()];
                in.readFully(fontData);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Returns to the tab bar so a reload never resumes in the middle of a page.
        resetState();
        System.gc();
    }

    /**
     * Draws total rows spread evenly over 160 pixels from y 72. Row i starts at 72 + 160 * i /
     * total, so 4 rows sit at 72, 112, 152 and 192. Only the row equal to optionIndex gets the
     * selected style, plus corner marks one pixel outside it.
     */
    public final void drawOptionRows(Graphics g, int total, int optionIndex) {
        for (byte i = 0; i < total; i++) {
            if (i == optionIndex) {
                drawBox(g, 17, 63, 72 + 160 * i / total, 114, 17);
                drawCorners(g, 0, 62, 71 + 160 * i / total, 116, 19);
            } else {
                drawBox(g, 18, 63, 72 + 160 * i / total, 114, 19);
            }
        }
    }

    /**
     * Drops the references to the large menu images so they can be collected, while marks, the
     * money icon and the font stay. reloadImages restores icons and member icons, and the portrait
     * comes back because paintHeroDetail reloads it when portraitImage is null.
     */
    public static void unloadImages() {
        iconImage = null;
        portraitImage = null;
        memberIcons = null;
    }

    /**
     * Restores the two images unloadImages dropped that no paint method reloads by itself.
     */
    public static void reloadImages() {
        iconImage = ImageUtil.loadImage("/u/ic");
        memberIcons = ImageUtil.loadImage("/u/sh");
    }

    /**
     * Builds the candidates for equipment slot cursor of the current hero in two passes: the first
     * counts and the second fills, so both arrays are sized exactly. Bag tab cursor + 1 holds
     * items for that slot as rows [table, id, amount], scanned until the first row whose table is
     * 0. An item qualifies when its restriction stats[table][id][0] is 0 or equals the hero id
     * plus 1, for example 3 for hero id 2.
     */
    private void buildEquipOptions() {
        optionCount = 0;
        // A filled slot adds one leading entry for unequipping.
        if (PartyManager.equipSlots[PartyManager.partyMembers[heroIndex]][cursor][0] != 0) {
            optionCount++;
        }

        for (int j = 0; j < PartyManager.currentBag[cursor + 1].length; j++) {
            if (PartyManager.currentBag[cursor + 1][j][0] == 0) {
                break;
            }
            short targetHero;
            if ((targetHero = TableLoader.stats[PartyManager.currentBag[cursor + 1][j][0]][PartyManager.currentBag[cursor + 1][j][1]][0]) == 0
                    || targetHero == PartyManager.partyMembers[heroIndex] + 1) {
                optionCount++;
            }
        }
        options = new byte[optionCount];
        counts = new int[optionCount];
        // total mirrors the list length for paint. optionCount is then reused as the fill
        // position, and after the second pass it again equals the length, which paintEquipment
        // copies back into total.
        total = (byte) optionCount;
        scrollTop = 0;
        optionCount = 0;

        if (PartyManager.equipSlots[PartyManager.partyMembers[heroIndex]][cursor][0] != 0) {
            options[0] = -1; // the currently equipped item, offered for unequipping
            optionCount++;
        }
        for (int j = 0; j < PartyManager.currentBag[cursor + 1].length; j++) {
            if (PartyManager.currentBag[cursor + 1][j][0] == 0) {
                break;
            }
            short targetHero;
            if ((targetHero = TableLoader.stats[PartyManager.currentBag[cursor + 1][j][0]][PartyManager.currentBag[cursor + 1][j][1]][0]) == 0
                    || targetHero == PartyManager.partyMembers[heroIndex] + 1) {
                // Only the id is stored, because equipItem and the paint code both read table
                // cursor + 1 for this slot.
                options[optionCount] = (byte) PartyManager.currentBag[cursor + 1][j][1];
                counts[optionCount] = PartyManager.currentBag[cursor + 1][j][2];
                optionCount++;
            }
        }
    }

    /**
     * Lists ids 1 to 79 of GameData.itemCounts whose value is 1 to 98 or exactly -1; 0 and 99 and
     * above are hidden. The second pass fills from the end, so the list is in descending id order:
     * if ids 3, 7 and 12 qualify, options becomes {12, 7, 3}.
     */
    private void buildItemOptions() {
        total = 0;
        for (byte i = 1; i < 80; i++) {
            if (GameData.itemCounts[i] > 0 && GameData.itemCounts[i] < 99 || GameData.itemCounts[i] == -1) {
                total++;
            }
        }
        options = new byte[total];
        short pos = total;
        for (byte i = 1; i < 80; i++) {
            if (GameData.itemCounts[i] > 0 && GameData.itemCounts[i] < 99 || GameData.itemCounts[i] == -1) {
                --pos;
                options[pos] = i;
            }
        }
    }

    /**
     * Same two-pass scheme as buildItemOptions over GameData.switches ids 1 to 39, also with the
     * highest id first; paintSkillMenu colours the -1 entries differently.
     */
    private void buildSkillOptions() {
        total = 0;
        for (byte i = 1; i < 40; i++) {
            if (GameData.switches[i] > 0 && GameData.switches[i] < 99 || GameData.switches[i] == -1) {
                total++;
            }
        }
        options = new byte[total];
        short pos = total;
        for (byte i = 1; i < 40; i++) {
            if (GameData.switches[i] > 0 && GameData.switches[i] < 99 || GameData.switches[i] == -1) {
                --pos;
                options[pos] = i;
            }
        }
    }

    /**
     * Sizes the list for bag tab cursor to one past the last row with a non-zero amount, scanning
     * from the end, so empty rows before it stay in the list: amounts {5, 0, 2, 0} give total 3.
     * An all-empty tab gives total 0 and empty arrays. scrollTop is reset so a new tab opens at
     * its top.
     */
    private void buildStashOptions() {
        total = 0;
        for (int i = PartyManager.currentBag[cursor].length - 1; i >= 0; i--) {
            if (PartyManager.currentBag[cursor][i][2] != 0) {
                total = (byte) (i + 1);
                break;
            }
        }
        scrollTop = 0;
        options = new byte[total];
        counts = new int[total];
        for (int i = 0; i < total; i++) {
            // The arrays copy only id and amount; the table comes from mapSlotType(cursor)
            // wherever they are read.
            options[i] = (byte) PartyManager.currentBag[cursor][i][1];
            counts[i] = PartyManager.currentBag[cursor][i][2];
        }
    }

    // maps a bag tab to its item table
    private static byte mapSlotType(int cursor) {
        // Tab 0 reads table 6 and tab 6 reads table 7, tabs 1 to 5 read the table of the same
        // number, and any other value gives 0. The shops pass their category here too, so category
        // 0 trades from table 6.
        switch (cursor) {
            case 0:
                return 6;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return (byte) cursor;
            case 6:
                return 7;
            default:
                return 0;
        }
    }

    /**
     * Handles one frame of input for the pause menu. Any pressed key marks the screen dirty before
     * dispatch. mode picks the page and subState the step within it, and most branches return
     * right after acting so a frame makes one change. Leaving a page goes through changeState(0),
     * which clears every cursor.
     */
    public final void updateInput() {
        if (GameView.keyState != 0) {
            needsRedraw = true;
        }
        switch (mode) {
            // Tab bar: mask 2 steps the tab back and mask 1 forward, wrapping over 0 to 4.
            case 0:
                if (GameView.consumeKey(2)) {
                    topIndex = --topIndex < 0 ? 4 : topIndex;
                    // Tabs 2 and 3 show a list on the tab bar, so their data is rebuilt as soon as
                    // the tab is highlighted; tab 2 shows bag tab 0.
                    switch (topIndex) {
                        case 2:
                            cursor = 0;
                            buildStashOptions();
                            break;
                        case 3:
                            buildSkillOptions();
                            break;
                        default:
                            break;
                    }
                } else if (GameView.consumeKey(1)) {
                    topIndex = ++topIndex > 4 ? 0 : topIndex;
                    switch (topIndex) {
                        case 2:
                            cursor = 0;
                            buildStashOptions();
                            break;
                        case 3:
                            buildSkillOptions();
                            break;
                        default:
                            break;
                    }
                } else if (GameView.consumeKey(148)) {
                    // Enters page topIndex + 1; changeState builds the list that page needs.
                    changeState(topIndex + 1);
                } else if (GameView.consumeKey(256)) {
                    // Hands control back to the scene and drops the option list.
                    GameScene.getInstance().setState(1);
                    options = null;
                }
                break;
            // Status page: masks 2 and 1 cycle through the party members with wrap-around; mask
            // 264 carries the bits of 256 and 8 and returns to the tab bar.
            case 1:
                if (GameView.consumeKey(2)) {
                    heroIndex = --heroIndex < 0 ? (byte) (PartyManager.partyMembers.length - 1) : heroIndex;
                    return;
                }
                if (GameView.consumeKey(1)) {
                    heroIndex = ++heroIndex > PartyManager.partyMembers.length - 1 ? 0 : heroIndex;
                    return;
                }
                if (GameView.consumeKey(264)) {
                    changeState(0);
                    return;
                }
                break;
            // Equipment page, step 0 picks the hero. Mask 148 opens that hero's slot list at slot
            // 0 with its candidates built.
            case 2:
                switch (subState) {
                    case 0:
                        if (GameView.consumeKey(2)) {
                            heroIndex = --heroIndex < 0 ? (byte) (PartyManager.partyMembers.length - 1) : heroIndex;
                            return;
                        }
                        if (GameView.consumeKey(1)) {
                            heroIndex = ++heroIndex > PartyManager.partyMembers.length - 1 ? 0 : heroIndex;
                            return;
                        }
                        if (GameView.consumeKey(148)) {
                            subState = 1;
                            cursor = 0;
                            selection = 0;
                            buildEquipOptions();
                            return;
                        }
                        if (GameView.consumeKey(264)) {
                            changeState(0);
                            return;
                        }
                        break;
                    // Step 1: move between the five slots, rebuilding the candidates for each.
                    // Stepping back past slot 0 returns to hero choice; that inner break leaves
                    // the subState switch and then the mode switch, so nothing else runs this
                    // frame.
                    case 1:
                        if (GameView.consumeKey(8)) {
                            cursor--;
                            if (cursor < 0) {
                                cursor = 0;
                                subState = 0;
                                break;
                            }
                            buildEquipOptions();
                            return;
                        }
                        if (GameView.consumeKey(4)) {
                            cursor = ++cursor > 4 ? 4 : cursor;
                            buildEquipOptions();
                            return;
                        }
                        // The item list opens only when it has an entry; after buildEquipOptions
                        // optionCount equals the list length.
                        if (GameView.consumeKey(145) && optionCount > 0) {
                            selection = 0;
                            subState = 2;
                            return;
                        }
                        if (GameView.consumeKey(256)) {
                            subState = 0;
                            return;
                        }
                        break;
                    // Step 2: pick an item. While a message is up, only mask 400 acts, and it
                    // closes the message and returns to slot choice.
                    case 2:
                        if (GameScene.getInstance().showMessage) {
                            if (GameView.consumeKey(400)) {
                                GameScene.getInstance().showMessage = false;
                                subState = 1;
                                selection = 0;
                                return;
                            }
                        } else if (GameView.consumeKey(8)) {
                            // Wraps within total, which paintEquipment copied from optionCount;
                            // with total 3, stepping back from 0 lands on 2.
                            selection = --selection < 0 ? (byte) (total - 1) : selection;
                            return;
                        } else if (GameView.consumeKey(4)) {
                            selection = ++selection >= total ? 0 : selection;
                            return;
                        } else if (GameView.consumeKey(258)) {
                            subState = 1;
                            selection = 0;
                            return;
                        } else if (GameView.consumeKey(16) && selection < total) {
                            if (options[selection] == -1) { // unequip
                                // Passes the hero id and the slot's stored table and id, then
                                // rebuilds the list, since it depends on both the slot and the
                                // bag.
                                PartyManager.getInstance().unequipItem(
                                        PartyManager.partyMembers[heroIndex],
                                        PartyManager.equipSlots[PartyManager.partyMembers[heroIndex]][cursor][0],
                                        PartyManager.equipSlots[PartyManager.partyMembers[heroIndex]][cursor][1]);
                                buildEquipOptions();
                                subState = 1;
                                return;
                            }
                            // Refuses the change when the item's required level stats[slot
                            // table][id][1] is above the hero's level; the message reads "level
                            // too low".
                            if (TableLoader.stats[cursor + 1][options[selection]][1] > PartyManager.unitLevel[PartyManager.partyMembers[heroIndex]]) {
                                TextPanel.getInstance().showText(5, "等级不足！".toCharArray());
                                return;
                            }
                            // Equips from table cursor + 1; selection returns to the top because
                            // the rebuilt list can be shorter.
                            PartyManager.getInstance().equipItem(PartyManager.partyMembers[heroIndex], cursor + 1, options[selection]);
                            selection = 0;
                            buildEquipOptions();
                            TextPanel.getInstance().showText(5, "装备！".toCharArray());
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Bag page, step 0: choose one of the seven tabs 0 to 6; stepping back past tab 0
            // returns to the tab bar.
            case 3:
                switch (subState) {
                    case 0:
                        if (GameView.consumeKey(8)) {
                            cursor--;
                            if (cursor < 0) {
                                cursor = 0;
                                changeState(0);
                                return;
                            }
                            buildStashOptions();
                            return;
                        }
                        if (GameView.consumeKey(4)) {
                            cursor = ++cursor > 6 ? 6 : cursor;
                            buildStashOptions();
                            return;
                        }
                        // Enters the item list only when the tab has rows; options was built by
                        // changeState(3) or by the tab moves.
                        if (GameView.consumeKey(145) && options.length > 0) {
                            subState = 1;
                            return;
                        }
                        if (GameView.consumeKey(256)) {
                            changeState(0);
                            return;
                        }
                        break;
                    // Step 1: move through the items, clamping at both ends; an empty list keeps
                    // selection at 0.
                    case 1:
                        if (GameView.consumeKey(8)) {
                            selection = --selection < 0 ? 0 : selection;
                            return;
                        }
                        if (GameView.consumeKey(4)) {
                            selection = ++selection >= options.length
                                    ? options.length - 1 > 0 ? (short) (options.length - 1) : 0
                                    : selection;
                            return;
                        }
                        // Tab 6 has no action menu. The other tabs open it with the first button
                        // highlighted, and the break skips the remaining checks this frame.
                        if (GameView.consumeKey(144) && options.length > 0 && cursor != 6) {
                            subState = 2;
                            optionCount = 0;
                            break;
                        }
                        if (GameView.consumeKey(258)) {
                            selection = 0;
                            subState = 0;
                            return;
                        }
                        break;
                    // Step 2: the two-button action menu; mask 12 carries the bits of 8 and 4 and
                    // flips optionCount between 0 and 1.
                    case 2:
                        if (GameScene.getInstance().showMessage) {
                            if (GameView.consumeKey(400)) {
                                GameScene.getInstance().showMessage = false;
                                return;
                            }
                        } else if (GameView.consumeKey(12)) {
                            optionCount = (byte) (1 - optionCount);
                            return;
                        } else if (GameView.consumeKey(256)) {
                            subState = 1;
                            return;
                        } else if (GameView.consumeKey(144)) {
                            switch (optionCount) {
                                case 0: // equip / use
                                    // A negative effect type in field 5 marks an item that only
                                    // works in battle, and the message says so.
                                    if (TableLoader.stats[mapSlotType(cursor)][options[selection]][5] < 0) {
                                        TextPanel.getInstance().showText(5, "仅限战斗中使用!".toCharArray());
                                        break;
                                    }
                                    // quantity temporarily holds the hero restriction: 0 lets any
                                    // member receive the item, and otherwise the target is hero id
                                    // quantity - 1.
                                    quantity = (byte) TableLoader.stats[mapSlotType(cursor)][options[selection]][0];
                                    if (quantity != 0) {
                                        // A restricted item proceeds only when its hero is in the
                                        // party. If no member matches, the "no applicable target"
                                        // message is shown on the last pass and the step stays at
                                        // 2.
                                        for (byte i = 0; i < PartyManager.partyMembers.length; i++) {
                                            if (PartyManager.partyMembers[i] == quantity - 1) {
                                                subState = 3;
                                                break;
                                            }
                                            if (i == PartyManager.partyMembers.length - 1) {
                                                TextPanel.getInstance().showText(5, "无适用对象!".toCharArray());
                                            }
                                        }
                                        break;
                                    }
                                    subState = 3;
                                    break;
                                case 1: // discard
                                    // Discarding starts at an amount of 1.
                                    subState = 4;
                                    quantity = 1;
                                    break;
                                default:
                                    break;
                            }
                            // Target choice always starts at the first party member.
                            selectedHero = 0;
                            return;
                        }
                        break;
                    // Step 3: choose who receives the item. After the result message, the tab list
                    // is rebuilt. This also restores total, which paintInventory reused for the
                    // member count. The view then returns to the items, or to tab choice if the
                    // tab is now empty.
                    case 3:
                        if (GameScene.getInstance().showMessage) {
                            if (GameView.consumeKey(400)) {
                                GameScene.getInstance().showMessage = false;
                                buildStashOptions();
                                selection = 0;
                                if (total <= 0) {
                                    subState = 0;
                                    return;
                                }
                                subState = 1;
                                return;
                            }
                            break;
                        }
                        // quantity 0 lets the player pick any member, 1 to 3 fix the target to
                        // hero id quantity - 1, and any other value ignores input.
                        switch (quantity) {
                            case 0:
                                if (GameView.consumeKey(8)) {
                                    selectedHero = --selectedHero < 0 ? (byte) (PartyManager.partyMembers.length - 1) : selectedHero;
                                    break;
                                }
                                if (GameView.consumeKey(4)) {
                                    selectedHero = ++selectedHero > PartyManager.partyMembers.length - 1 ? 0 : selectedHero;
                                    break;
                                }
                                if (GameView.consumeKey(256)) {
                                    subState = 2;
                                    break;
                                }
                                // Applies the item when the chosen member's level is at least the
                                // requirement in field 1. Tab 0 items pass field 7 to changeHp for
                                // effect type 11 or changeMp for type 12 and are removed one at a
                                // time. Tabs 1 to 5 equip instead.
                                if (GameView.consumeKey(144)) {
                                    if (PartyManager.unitLevel[PartyManager.partyMembers[selectedHero]]
                                            >= TableLoader.stats[mapSlotType(cursor)][options[selection]][1]) {
                                        switch (cursor) {
                                            case 0:
                                                switch (TableLoader.stats[mapSlotType(cursor)][options[selection]][5]) {
                                                    case 11:
                                                        PartyManager.getInstance();
                                                        PartyManager.changeHp(PartyManager.partyMembers[selectedHero],
                                                                TableLoader.stats[mapSlotType(cursor)][options[selection]][7]);
                                                        break;
                                                    case 12:
                                                        PartyManager.getInstance();
                                                        PartyManager.changeMp(PartyManager.partyMembers[selectedHero],
                                                                TableLoader.stats[mapSlotType(cursor)][options[selection]][7]);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // One copy is removed even when the effect type is
                                                // neither 11 nor 12.
                                                PartyManager.getInstance().removeItem(mapSlotType(cursor), options[selection], 1);
                                                TextPanel.getInstance().showText(5, "物品使用成功!".toCharArray());
                                                return;
                                            case 1:
                                            case 2:
                                            case 3:
                                            case 4:
                                            case 5:
                                                PartyManager.getInstance().equipItem(
                                                        PartyManager.partyMembers[selectedHero],
                                                        mapSlotType(cursor),
                                                        options[selection]);
                                                TextPanel.getInstance().showText(5, "装备成功!".toCharArray());
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    TextPanel.getInstance().showText(5, "等级不足!".toCharArray());
                                    break;
                                }
                                return;
                            case 1:
                            case 2:
                            case 3:
                                if (GameView.consumeKey(256)) {
                                    subState = 2;
                                    break;
                                }
                                // Same as the free choice above, but the level check and the
                                // effect use hero id quantity - 1 directly.
                                if (GameView.consumeKey(144)) {
                                    if (PartyManager.unitLevel[quantity - 1]
                                            >= TableLoader.stats[mapSlotType(cursor)][options[selection]][1]) {
                                        switch (cursor) {
                                            case 0:
                                                switch (TableLoader.stats[mapSlotType(cursor)][options[selection]][5]) {
                                                    case 11:
                                                        PartyManager.getInstance();
                                                        PartyManager.changeHp(quantity - 1,
                                                                TableLoader.stats[mapSlotType(cursor)][options[selection]][7]);
                                                        break;
                                                    case 12:
                                                        PartyManager.getInstance();
                                                        PartyManager.changeMp(quantity - 1,
                                                                TableLoader.stats[mapSlotType(cursor)][options[selection]][7]);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                PartyManager.getInstance().removeItem(mapSlotType(cursor), options[selection], 1);
                                                TextPanel.getInstance().showText(5, "物品使用成功!".toCharArray());
                                                return;
                                            case 1:
                                            case 2:
                                            case 3:
                                            case 4:
                                            case 5:
                                                PartyManager.getInstance().equipItem(quantity - 1, mapSlotType(cursor), options[selection]);
                                                TextPanel.getInstance().showText(5, "装备成功!".toCharArray());
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    TextPanel.getInstance().showText(5, "等级不足!".toCharArray());
                                }
                                return;
                            default:
                                return;
                        }
                        break;
                    // Step 4: discard amount. Masks 2 and 1 wrap it between 1 and the amount in
                    // that bag row: with 5 owned, stepping back from 1 gives 5 and forward from 5
                    // gives 1.
                    case 4:
                        if (GameScene.getInstance().showMessage) {
                            if (GameView.consumeKey(400)) {
                                GameScene.getInstance().showMessage = false;
                                if (total <= 0) {
                                    subState = 0;
                                } else {
                                    subState = 1;
                                }
                                selection = 0;
                                return;
                            }
                        } else if (GameView.consumeKey(256)) {
                            subState = 2;
                            break;
                        } else if (GameView.consumeKey(144)) {
                            // Removes the amount and rebuilds the list at once, so total already
                            // shows whether the tab is empty when the message is dismissed.
                            PartyManager.getInstance().removeItem(mapSlotType(cursor), options[selection], quantity);
                            buildStashOptions();
                            TextPanel.getInstance().showText(5, "丢弃成功!".toCharArray());
                            return;
                        } else if (GameView.consumeKey(2)) {
                            quantity = --quantity < 1 ? PartyManager.currentBag[cursor][selection][2] : quantity;
                            return;
                        } else if (GameView.consumeKey(1)) {
                            quantity = ++quantity > PartyManager.currentBag[cursor][selection][2] ? 1 : quantity;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Notes page. With no message up, mask 3 carries the bits of 2 and 1 and flips between
            // the switches list and the item list, rebuilding it and returning to row 0.
            case 4:
                if (!GameScene.getInstance().showMessage) {
                    if (GameView.consumeKey(3)) {
                        selection = (byte) (1 - selection);
                        switch (selection) {
                            case 0:
                                buildSkillOptions();
                                break;
                            case 1:
                                buildItemOptions();
                                break;
                            default:
                                break;
                        }
                        cursor = 0;
                        return;
                    }
                    if (GameView.consumeKey(8)) {
                        if (cursor <= 0) {
                            changeState(0);
                            return;
                        }
                        cursor--;
                        return;
                    }
                    // Clamps at the last row; with an empty list the branch is skipped because
                    // total is 0.
                    if (GameView.consumeKey(4) && total > 0) {
                        cursor = ++cursor > total - 1 ? total - 1 < 0 ? 0 : (byte) (total - 1) : cursor;
                        return;
                    }
                    // Strings come in pairs: entry 2 * id is the name shown in the list and entry
                    // 2 * id + 1 the description, so id 5 shows entry 11 here.
                    if ((GameView.consumeKey(16) || GameView.consumeKey(128)) && cursor < total) {
                        switch (selection) {
                            case 0:
                                TextPanel.getInstance().showText(
                                        2,
                                        GameData.textStrings[(options[cursor] << 1) + 1].toCharArray());
                                return;
                            case 1:
                                TextPanel.getInstance().showText(
                                        2,
                                        GameData.labelStrings[(options[cursor] << 1) + 1].toCharArray());
                                return;
                            default:
                                return;
                        }
                    }
                    if (GameView.consumeKey(256)) {
                        changeState(0);
                        return;
                    }
                    break;
                }
                // While a message is up, input goes to TextPanel; once the message closes, the
                // scene is asked to redraw behind it.
                TextPanel.getInstance().onConfirm();
                if (!GameScene.getInstance().showMessage) {
                    GameScene.getInstance().requestRedraw();
                    return;
                }
                break;
            // System page, step 0: buttons 0 to 3 open the save slots, the volume control, the
            // record list and the quit prompt.
            case 5:
                switch (subState) {
                    case 0:
                        if (GameView.consumeKey(8)) {
                            if (cursor == 0) {
                                changeState(0);
                                return;
                            }
                            cursor--;
                            return;
                        }
                        if (GameView.consumeKey(4)) {
                            cursor = ++cursor > 3 ? 3 : cursor;
                            return;
                        }
                        if (GameView.consumeKey(256)) {
                            changeState(0);
                            return;
                        }
                        if (GameView.consumeKey(16) || GameView.consumeKey(128)) {
                            switch (cursor) {
                                case 0:
                                    subState = 1;
                                    // Loads the summary record first, so the slot cursor starts on
                                    // the slot stored there.
                                    loadSlotSummary();
                                    return;
                                case 1:
                                    subState = 2;
                                    return;
                                case 2:
                                    subState = 3;
                                    selection = 0;
                                    return;
                                case 3:
                                    subState = 4;
                                    TextPanel.getInstance().showText(5, "是否退出游戏?".toCharArray());
                                    return;
                                default:
                                    return;
                            }
                        }
                        return;
                    // Save slots: masks 2 and 1 toggle between the two slots. An empty slot, one
                    // whose member count is 0, is written at once. A used slot asks to overwrite
                    // first and sets optionCount to 1, so the message branch below knows which
                    // prompt is up.
                    case 1:
                        if (!GameScene.getInstance().showMessage) {
                            if (GameView.consumeKey(2) || GameView.consumeKey(1)) {
                                selection = (byte) (1 - selection);
                                return;
                            }
                            if (GameView.consumeKey(16) || GameView.consumeKey(128)) {
                                if (GameData.slotData[selection][0] == 0) {
                                    // Slot 0 saves to record store sb4_l1 and slot 1 to sb4_l2.
                                    String recordStore = "";
                                    switch (selection) {
                                        case 0:
                                            recordStore = "sb4_l1";
                                            break;
                                        case 1:
                                            recordStore = "sb4_l2";
                                            break;
                                        default:
                                            break;
                                    }
                                    if (GameData.getInstance().saveGame(recordStore)) {
                                        TextPanel.getInstance().showText(5, "存档成功!".toCharArray());
                                    } else {
                                        TextPanel.getInstance().showText(5, "存档失败!".toCharArray());
                                    }
                                    optionCount = 0;
                                    return;
                                }
                                TextPanel.getInstance().showText(5, "是否覆盖存档？".toCharArray());
                                optionCount = 1;
                                return;
                            }
                            if (GameView.consumeKey(256)) {
                                subState = 0;
                                return;
                            }
                            return;
                        }
                        // A message is up. With optionCount 0 it is a save result, and confirming
                        // just closes it. With 1 it is the overwrite question: confirming saves
                        // and mask 256 cancels.
                        switch (optionCount) {
                            case 0:
                                if (GameView.consumeKey(16) || GameView.consumeKey(128)) {
                                    GameScene.getInstance().showMessage = false;
                                    return;
                                }
                                return;
                            case 1:
                                if (GameView.consumeKey(16) || GameView.consumeKey(128)) {
                                    GameScene.getInstance().showMessage = false;
                                    String recordStore = "";
                                    switch (selection) {
                                        case 0:
                                            recordStore = "sb4_l1";
                                            break;
                                        case 1:
                                            recordStore = "sb4_l2";
                                            break;
                                        default:
                                            break;
                                    }
                                    if (GameData.getInstance().saveGame(recordStore)) {
                                        TextPanel.getInstance().showText(5, "存档成功!".toCharArray());
                                    } else {
                                        TextPanel.getInstance().showText(5, "存档失败!".toCharArray());
                                    }
                                    optionCount = 0;
                                    return;
                                }
                                if (GameView.consumeKey(256)) {
                                    GameScene.getInstance().showMessage = false;
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    // Volume: mask 400 returns to the buttons, and adjustVolume still runs this
                    // frame.
                    case 2:
                        if (GameView.consumeKey(400)) {
                            subState = 0;
                        }
                        adjustVolume();
                        return;
                    // Record list: selection is the first row shown and stops at entries.length -
                    // 8 so the last page stays full; with 20 rows it stops at 12, and with 8 or
                    // fewer it stays 0.
                    case 3:
                        if (GameView.consumeKey(4)) {
                            selection = ++selection > entries.length - 8
                                    ? entries.length - 8 > 0 ? (byte) (entries.length - 8) : 0
                                    : selection;
                            return;
                        }
                        if (GameView.consumeKey(8)) {
                            selection = --selection < 0 ? 0 : selection;
                            return;
                        }
                        if (GameView.consumeKey(400)) {
                            subState = 0;
                            return;
                        }
                        break;
                    // Quit prompt: mask 144 sets GameMenu as the next scene, and mask 256 returns
                    // to the buttons.
                    case 4:
                        if (GameView.consumeKey(144)) {
                            GameScene.getInstance().showMessage = false;
                            GameView.getInstance().nextScene = GameMenu.getInstance();
                            return;
                        }
                        if (GameView.consumeKey(256)) {
                            GameScene.getInstance().showMessage = false;
                            subState = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Mask 1 raises and mask 2 lowers Music.volume within 0 to 8, and the current track is
     * restarted through Music.play after each change; at a limit nothing is replayed.
     */
    public static void adjustVolume() {
        if (GameView.consumeKey(1)) {
            if (Music.volume < 8) {
                Music.volume++;
                Music.play(Music.trackId);
            }
        } else if (GameView.consumeKey(2)) {
            if (Music.volume > 0) {
                Music.volume--;
                Music.play(Music.trackId);
            }
        }
    }

    /**
     * Returns every cursor and counter to its start; needsRedraw, total, scrollTop, options and
     * the flags are left as they are.
     */
    private void resetState() {
        mode = 0;
        topIndex = 0;
        heroIndex = 0;
        cursor = 0;
        selection = 0;
        optionCount = 0;
        subState = 0;
        spriteId = 0;
        selectedHero = 0;
        quantity = 0;
        valueA = 0;
        typeId = 0;
        itemId = 0;
    }

    /**
     * Loads the summary record sb4_llv; on success the slot cursor starts on GameData.slot,
     * otherwise on slot 0.
     */
    private static void loadSlotSummary() {
        if (GameData.getInstance().loadGame("sb4_llv")) {
            selection = GameData.slot;
            return;
        }
        selection = 0;
    }

    /**
     * Switches page and clears cursor, selection, optionCount and subState before building the
     * list the new page needs. Because cursor is cleared first, the equipment list is built for
     * slot 0 of the current hero and the bag list for tab 0; page 4 gets the switches list. Page 0
     * also asks the scene to redraw.
     */
    private void changeState(int newMode) {
        mode = (byte) newMode;
        cursor = 0;
        selection = 0;
        optionCount = 0;
        subState = 0;
        switch (newMode) {
            case 0:
                GameScene.getInstance().requestRedraw();
                break;
            case 2:
                buildEquipOptions();
                break;
            case 3:
                buildStashOptions();
                break;
            case 4:
                buildSkillOptions();
                break;
            default:
                break;
        }
        needsRedraw = true;
    }

    /**
     * Draws the page for mode, or in mode 0 the page of the highlighted tab, then clears
     * needsRedraw. The page methods check mode themselves to decide whether to show highlights and
     * contents, which is how the tab-bar view differs from the live page.
     */
    public final void paint(Graphics g) {
        if (!needsRedraw) {
            return;
        }
        switch (mode) {
            case 0:
                switch (topIndex + 1) {
                    case 1:
                        paintHeroDetail(g);
                        break;
                    case 2:
                        paintEquipment(g);
                        break;
                    case 3:
                        paintInventory(g);
                        break;
                    case 4:
                        paintSkillMenu(g);
                        break;
                    case 5:
                        paintSystemMenu(g);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                paintHeroDetail(g);
                break;
            case 2:
                paintEquipment(g);
                break;
            case 3:
                paintInventory(g);
                break;
            case 4:
                paintSkillMenu(g);
                break;
            case 5:
                paintSystemMenu(g);
                break;
            default:
                break;
        }
        needsRedraw = false;
    }

    /**
     * Draws the two save slots side by side, 85 pixels apart. slotData[i][0] is the member count;
     * for member k, entry 2k + 1 is the hero id and entry 2k + 2 a number drawn next to the label
     * the status page uses for the level. The slot equal to GameData.slot gets an extra label, and
     * empty slots show a placeholder.
     */
    public final void paintSaveSlots(Graphics g) {
        for (byte i = 0; i < GameData.slotData.length; i++) {
            if (selection == i) {
                drawBox(g, 17, 41 + 85 * i, 91, 74, 139);
                drawCorners(g, 0, 40 + 85 * i, 90, 76, 141);
            } else {
                drawBox(g, 18, 41 + 85 * i, 91, 74, 139);
            }
            if (GameData.slotData[i][0] != 0) {
                if (GameData.slot == i) {
                    drawLabel(g, 2, 4, 47 + 85 * i, 97);
                }
                drawLabel(g, 2, 0, 63 + 85 * i, 97);
                GraphicsUtil.drawNumber(g, i + 1, 90 + 85 * i, 99, 1, 0);
                for (byte k = 0; k < GameData.slotData[i][0]; k++) {
                    GraphicsUtil.drawFrame(
                            g,
                            memberIcons,
                            0,
                            GameData.slotData[i][(k << 1) + 1] * 15,
                            14,
                            15,
                            0,
                            45 + 85 * i,
                            122 + k * 34);
                    drawLabel(g, 6, GameData.slotData[i][(k << 1) + 1], 63 + 85 * i, 117 + k * 34);
                    drawLabel(g, 3, 0, 63 + 85 * i, 131 + k * 34);
                    GraphicsUtil.drawNumber(g, GameData.slotData[i][(k << 1) + 2], 90 + 85 * i, 134 + k * 34, 1, 0);
                }
                continue;
            }
            GraphicsUtil.drawText(g, "<空>", 78 + 85 * i, 159, 65, 16777215);
        }
    }

    /**
     * Tab 4 page. While subState is 1 to 3 it shows that step instead of the buttons, and a button
     * is highlighted only on the live page, never on the tab bar.
     */
    private void paintSystemMenu(Graphics g) {
        paintTabs(g, 4);
        switch (subState) {
            case 1:
                paintSaveSlots(g);
                return;
            case 2:
                paintVolume(g);
                return;
            case 3:
                paintRecordList(g, false);
                return;
            default:
                for (byte i = 0; i < 4; i++) {
                    if (mode == 5 && cursor == i) {
                        drawBox(g, 17, 82, 94 + 37 * i, 76, 20);
                        drawCorners(g, 0, 81, 93 + 37 * i, 78, 22);
                    } else {
                        drawBox(g, 18, 82, 94 + 37 * i, 76, 20);
                    }
                    // The four buttons are 37 pixels apart, each labelled from glyph group 2.
                    drawLabel(g, 2, i, 108, 97 + 37 * i);
                }
        }
    }

    /**
     * Frame with an optional title, an eight-row window of entries starting at selection, and a
     * marker on both side tracks. The marker moves 135 pixels over the scroll range: with 20
     * entries and selection 12 it sits at 96 + 12 * 135 / 12 = 231. With 8 or fewer entries no
     * marker is drawn, which also avoids dividing by zero.
     */
    public final void paintRecordList(Graphics g, boolean isFile) {
        drawBox(g, 24, 33, 58, 174, 204);
        if (!isFile) {
            drawBox(g, 18, 100, 70, 40, 20);
            drawLabel(g, 2, 2, 108, 74);
        }
        drawBox(g, 13, 53, 95, 134, 140);
        paintFooter(g);
        drawBox(g, 13, 190, 95, 3, 140);
        drawBox(g, 13, 47, 95, 3, 140);
        if (entries.length > 8) {
            g.setColor(27639);
            g.fillRect(190, 96 + selection * 135 / (entries.length - 8), 3, 3);
            g.fillRect(47, 96 + selection * 135 / (entries.length - 8), 3, 3);
            g.setColor(2420223);
            g.drawRect(191, 97 + selection * 135 / (entries.length - 8), 0, 0);
            g.drawRect(48, 97 + selection * 135 / (entries.length - 8), 0, 0);
        }
        g.setColor(16777215);
        for (byte i = 0; i < 8; i++) {
            if (i + selection < entries.length) {
                // Each row is drawn glyph by glyph, 13 pixels apart from x 56.
                for (byte j = 0; j < entries[i + selection].length; j++) {
                    drawGlyph(g, entries[i + selection][j], 56 + j * 13, 102 + i * 16);
                }
            }
        }
    }

    public final void paintQuitConfirm(Graphics g) {
        drawBox(g, 24, 33, 58, 174, 204);
        g.setColor(16777215);
        g.drawString("是否退出游戏？", 120, 160, 65);
        paintFooter(g);
    }

    public final void paintTextList(Graphics g) {
        drawBox(g, 24, 33, 58, 174, 204);
        drawBox(g, 13, 53, 95, 134, 140);
        paintFooter(g);
        drawBox(g, 13, 190, 95, 3, 140);
        drawBox(g, 13, 47, 95, 3, 140);
        if (GameMenu.infoLines.length > 5) {
            g.setColor(27639);
            g.fillRect(190, 96 + selection * 135 / (GameMenu.infoLines.length - 5), 3, 3);
            g.fillRect(47, 96 + selection * 135 / (GameMenu.infoLines.length - 5), 3, 3);
            g.setColor(2420223);
            g.drawRect(191, 97 + selection * 135 / (GameMenu.infoLines.length - 5), 0, 0);
            g.drawRect(48, 97 + selection * 135 / (GameMenu.infoLines.length - 5), 0, 0);
        }
        g.setColor(16777215);

        for (byte i = 0; i < 5; i++) {
            if (i + selection < GameMenu.infoLines.length) {
                g.drawString(GameMenu.infoLines[i + selection], 120, 100 + i * 25, 17);
            }
        }
    }

    /**
     * Tab 3 page: two sub-tab buttons for the switches and item lists, then a five-row list kept
     * centred on the cursor. scrollTop is cursor - 2, clamped to 0 and, when there are at least 5
     * rows, to total - 5; with 12 rows and cursor 11 the window starts at 7.
     */
    private void paintSkillMenu(Graphics g) {
        paintTabs(g, 3);
        for (byte i = 0; i < 2; i++) {
            if (selection == i && mode == 4) {
                drawBox(g, 17, 49 + 79 * i, 90, 63, 20);
                drawCorners(g, 0, 48 + 79 * i, 89, 65, 22);
            } else {
                drawBox(g, 18, 49 + 79 * i, 90, 63, 20);
            }
            g.setColor(16777215);
            drawLabel(g, 9, 7 + i, 68 + 79 * i, 94);
        }
        scrollTop = (scrollTop = (byte) (cursor - 2)) <= 0
                ? 0
                : scrollTop > total - 5 && total - 5 >= 0 ? (byte) (total - 5) : scrollTop;
        paintScrollList(g, mode == 4, cursor, scrollTop, total, 148, 5, 46, 117);
        g.setColor(16777215);
        for (byte i = 0; i < 5; i++) {
            // Rows past the list, and every row of an empty list, show the empty marker.
            if (total > 0) {
                if (scrollTop + i < total) {
                    switch (selection) {
                        case 0:
                            // Entries whose value is -1 use one colour and the rest another; the
                            // even string entries are the names.
                            if (GameData.switches[options[i + scrollTop]] == -1) {
                                g.setColor(6118749);
                            } else {
                                g.setColor(16765491);
                            }
                            g.drawString(
                                    GameData.textStrings[options[i + scrollTop] << 1],
                                    120,
                                    132 + i * 21 - Layout.halfCharHeight,
                                    17);
                            break;
                        case 1:
                            if (GameData.itemCounts[options[i + scrollTop]] == -1) {
                                g.setColor(6118749);
                            } else {
                                g.setColor(16765491);
                            }
                            g.drawString(
                                    GameData.labelStrings[options[i + scrollTop] << 1],
                                    120,
                                    132 + i * 21 - Layout.halfCharHeight,
                                    17);
                            break;
                        default:
                            break;
                    }
                } else {
                    g.setColor(6118749);
                    g.drawString("空", 120, 132 + i * 21 - Layout.halfCharHeight, 17);
                }
            } else {
                g.setColor(6118749);
                g.drawString("空", 120, 132 + i * 21 - Layout.halfCharHeight, 17);
            }
        }
    }

    /**
     * Tab 2 page. Steps 0 and 1 show the seven tabs, a three-row list and a detail pane for the
     * selected item, while the tab bar view stops after the frames. Steps 2 to 4 draw the action
     * menu, the target picker with a before and after preview, and the discard amount.
     */
    private void paintInventory(Graphics g) {
        switch (subState) {
            case 0:
            case 1:
                paintTabs(g, topIndex);
                paintFooterBar(g);
                for (byte i = 0; i < 7; i++) {
                    if (mode != 0 && cursor == i) {
                        drawBox(g, 17, 49, 92 + 20 * i, 44, 18);
                        drawCorners(g, 0, 48, 91 + 20 * i, 46, 20);
                    } else {
                        drawBox(g, 18, 49, 92 + 20 * i, 44, 18);
                    }
                    drawLabel(g, 9, i, 59, 96 + 20 * i);
                }
                // scrollTop is selection - 1 clamped to 0 and total - 3, so the selection stays in
                // the middle row; with 10 rows and selection 9 the window starts at 7.
                scrollTop = (scrollTop = (byte) (selection - 1)) <= 0
                        ? 0
                        : scrollTop > total - 3 && total - 3 >= 0 ? (byte) (total - 3) : scrollTop;
                paintScrollList(g, mode != 0 && subState > 0, selection, scrollTop, total, 100, 3, 97, 93);
                drawBox(g, 13, 98, 168, 98, 62);
                if (mode == 0) {
                    return;
                }
                g.setColor(16777215);
                for (byte i = 0; i < 3; i++) {
                    // Rows past the list are left blank.
                    if (scrollTop + i < options.length) {
                        drawGlyphs(
                                g,
                                TableLoader.itemNames[mapSlotType(cursor)][options[scrollTop + i]],
                                110,
                                108 + i * 21,
                                1);
                        g.drawString(
                                "×" + counts[scrollTop + i],
                                110 + 12 * TableLoader.itemNames[mapSlotType(cursor)][options[scrollTop + i]].length,
                                108 - Layout.halfCharHeight + i * 21,
                                20);
                    }
                }
                if (selection < options.length) {
                    // Equipment tables 1 to 5 show the required level, the hero restriction and
                    // the effect rows; table 6 shows a consumable's effect.
                    typeId = mapSlotType(cursor);
                    switch (typeId) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            drawLabel(g, 3, 0, 109, 170);
                            GraphicsUtil.drawNumber(g, TableLoader.stats[typeId][options[selection]][1], 139, 173, 2, 0);
                            if (TableLoader.stats[typeId][options[selection]][0] != 0) {
                                drawLabel(
                                        g,
                                        6,
                                        TableLoader.stats[typeId][options[selection]][0] - 1,
                                        109,
                                        215);
                                drawLabel(g, 4, 5, 146, 215);
                            }
                            // Field 4 is the number of effects; effect j stores its type at 5 + 3j
                            // and its value at 7 + 3j, so the second effect reads fields 8 and 10.
                            // The switch turns the type into the group 3 label for that stat.
                            for (byte j = 0; j < TableLoader.stats[typeId][options[selection]][4]; j++) {
                                switch (TableLoader.stats[typeId][options[selection]][5 + j * 3]) {
                                    case 1:
                                        spriteId = 8;
                                        break;
                                    case 2:
                                        spriteId = 6;
                                        break;
                                    case 3:
                                        spriteId = 7;
                                        break;
                                    case 4:
                                        spriteId = 5;
                                        break;
                                    case 5:
                                        spriteId = 9;
                                        break;
                                    case 6:
                                        spriteId = 10;
                                        break;
                                    case 7:
                                        spriteId = 2;
                                        break;
                                    case 8:
                                        spriteId = 4;
                                        break;
                                    case 9:
                                        spriteId = 3;
                                        break;
                                    case 11:
                                        spriteId = 9;
                                        break;
                                    case 12:
                                        spriteId = 10;
                                        break;
                                    default:
                                        break;
                                }
                                drawLabel(g, 3, spriteId, 109, 185 + (j << 4));
                                GraphicsUtil.drawNumber(
                                        g,
                                        TableLoader.stats[typeId][options[selection]][7 + j * 3],
                                        144,
                                        191 + (j << 4),
                                        2,
                                        6);
                                GraphicsUtil.drawFrame(g, GameData.uiImages[2], 65, 0, 5, 7, 0, 139, 188 + (j << 4));
                            }
                            return;
                        case 6:
                            switch (TableLoader.stats[typeId][options[selection]][5]) {
                                case -3:
                                case -2:
                                case -1:
                                    drawLabel(g, 7, 0, 109, 191);
                                    drawLabel(g, 7, 1, 162, 191);
                                    // Effect types -1 to -3 pick group 7 labels 2 to 4, drawn
                                    // between labels 0 and 1: type -2 gives label 3.
                                    drawLabel(g, 7, -TableLoader.stats[typeId][options[selection]][5] + 1, 136, 191);
                                    return;
                                case 11:
                                    drawLabel(g, 3, 9, 109, 185);
                                    GraphicsUtil.drawNumber(g, TableLoader.stats[typeId][options[selection]][7], 144, 191, 2, 6);
                                    GraphicsUtil.drawFrame(g, GameData.uiImages[2], 65, 0, 5, 7, 0, 139, 188);
                                    break;
                                case 12:
                                    drawLabel(g, 3, 10, 109, 185);
                                    GraphicsUtil.drawNumber(g, TableLoader.stats[typeId][options[selection]][7], 144, 191, 2, 6);
                                    GraphicsUtil.drawFrame(g, GameData.uiImages[2], 65, 0, 5, 7, 0, 139, 188);
                                    break;
                                default:
                                    return;
                            }
                            return;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 2:
                // Action menu: optionCount highlights one of two buttons 37 pixels apart, and the
                // first button's label depends on whether tab 0 is open.
                drawBox(g, 9, 53, 87, 134, 144);
                for (byte i = 0; i < 2; i++) {
                    if (i == optionCount) {
                        drawBox(g, 17, 93, 129 + i * 37, 55, 26);
                        drawCorners(g, 0, 92, 128 + i * 37, 57, 28);
                    } else {
                        drawBox(g, 18, 93, 129 + i * 37, 55, 26);
                    }
                }
                if (cursor == 0) {
                    drawLabel(g, 4, 2, 109, 136);
                } else {
                    drawLabel(g, 4, 3, 109, 136);
                }
                drawLabel(g, 4, 4, 109, 173);
                return;
            case 3:
                drawBox(g, 9, 53, 87, 134, 144);
                // Target picker. With quantity 0 every member is listed, centred around y 119:
                // three members sit at 94, 119 and 144. A restricted item shows only its hero.
                // total is reused here for the member count, and the step 3 dismissal in
                // updateInput rebuilds the tab list to restore it.
                switch (quantity) {
                    case 0:
                        total = (byte) PartyManager.partyMembers.length;
                        for (byte i = 0; i < total; i++) {
                            if (i == selectedHero) {
                                drawBox(g, 17, 93, 119 - ((total - 1 >> 1) - i) * 25, 55, 26);
                            } else {
                                drawBox(g, 18, 93, 119 - ((total - 1 >> 1) - i) * 25, 55, 26);
                            }
                            drawLabel(g, 6, PartyManager.partyMembers[i], 102, 126 - ((total - 1 >> 1) - i) * 25);
                        }
                        // With a free choice the preview follows the highlighted member.
                        itemId = PartyManager.partyMembers[selectedHero];
                        break;
                    case 1:
                    case 2:
                    case 3:
                        total = 1;
                        drawBox(g, 17, 93, 119 - (total - 1 >> 1) * 25, 55, 26);
                        drawLabel(g, 6, quantity - 1, 102, 126 - (total - 1 >> 1) * 25);
                        // itemId is the hero id whose values the preview reads.
                        itemId = (byte) (quantity - 1);
                        break;
                    default:
                        break;
                }
                // Tab 0 previews HP or MP: valueA is the current value and valueB the value after
                // adding field 7, capped at unitStats column 7 or 6. With 50 current, a 30 point
                // item and a cap of 70, it shows 50 and 70 with the up marker.
                switch (cursor) {
                    case 0:
                        switch (TableLoader.stats[mapSlotType(cursor)][options[selection]][5]) {
                            case 11:
                                valueA = PartyManager.currentHp[itemId];
                                valueB = valueA + TableLoader.stats[mapSlotType(cursor)][options[selection]][7];
                                if (valueB > PartyManager.unitStats[PartyManager.partyMembers[selectedHero]][7]) {
                                    valueB = PartyManager.unitStats[PartyManager.partyMembers[selectedHero]][7];
                                }
                                break;
                            case 12:
                                valueA = PartyManager.currentMp[itemId];
                                valueB = valueA + TableLoader.stats[mapSlotType(cursor)][options[selection]][7];
                                if (valueB > PartyManager.unitStats[PartyManager.partyMembers[selectedHero]][6]) {
                                    valueB = PartyManager.unitStats[PartyManager.partyMembers[selectedHero]][6];
                                }
                                break;
                            default:
                                break;
                        }
                        // Effect type 11 or 12 minus 2 gives group 3 label 9 or 10.
                        drawLabel(g, 3, TableLoader.stats[mapSlotType(cursor)][options[selection]][5] - 2, 67, 178);
                        GraphicsUtil.drawNumber(g, valueA, 120, 181, 1, 8);
                        GraphicsUtil.drawNumber(g, valueB, 140, 181, 1, 0);
                        if (valueA < valueB) {
                            drawMark(g, 2, 130, 184);
                        } else if (valueA > valueB) {
                            drawMark(g, 3, 130, 184);
                        } else {
                            drawMark(g, 4, 130, 184);
                        }
                        return;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        // Equipment: valueA is the stat now, and valueB is the stat after removing
                        // the slot item's value and adding the new one's. With 40 now, 5 from the
                        // equipped item and 8 from the new one, valueB is 43.
                        drawLabel(g, 3, 0, 67, 178);
                        GraphicsUtil.drawNumber(g, TableLoader.stats[mapSlotType(cursor)][options[selection]][1], 100, 181, 1, 0);
                        switch (TableLoader.stats[mapSlotType(cursor)][options[selection]][0]) {
                            case 1:
                            case 2:
                            case 3:
                                drawLabel(g, 6, itemId, 115, 178);
                                drawLabel(g, 4, 5, 150, 178);
                                break;
                            default:
                                break;
                        }
                        // Effect types map to unitStats columns: 1 to 4 keep their number, 5 reads
                        // 7, 6 reads 6, 7 reads 8, 8 reads 9, 9 reads 10, and 11 and 12 read
                        // current HP and MP.
                        for (byte j = 0; j < TableLoader.stats[mapSlotType(cursor)][options[selection]][4]; j++) {
                            switch (TableLoader.stats[mapSlotType(cursor)][options[selection]][5 + j * 3]) {
                                case 1:
                                    spriteId = 8;
                                    valueA = PartyManager.unitStats[itemId][1];
                                    break;
                                case 2:
                                    spriteId = 6;
                                    valueA = PartyManager.unitStats[itemId][2];
                                    break;
                                case 3:
                                    spriteId = 7;
                                    valueA = PartyManager.unitStats[itemId][3];
                                    break;
                                case 4:
                                    spriteId = 5;
                                    valueA = PartyManager.unitStats[itemId][4];
                                    break;
                                case 5:
                                    spriteId = 9;
                                    valueA = PartyManager.unitStats[itemId][7];
                                    break;
                                case 6:
                                    spriteId = 10;
                                    valueA = PartyManager.unitStats[itemId][6];
                                    break;
                                case 7:
                                    spriteId = 2;
                                    valueA = PartyManager.unitStats[itemId][8];
                                    break;
                                case 8:
                                    spriteId = 4;
                                    valueA = PartyManager.unitStats[itemId][9];
                                    break;
                                case 9:
                                    spriteId = 3;
                                    valueA = PartyManager.unitStats[itemId][10];
                                    break;
                                case 11:
                                    spriteId = 9;
                                    valueA = PartyManager.currentHp[itemId];
                                    break;
                                case 12:
                                    spriteId = 10;
                                    valueA = PartyManager.currentMp[itemId];
                                    break;
                                default:
                                    break;
                            }
                            valueB = valueA;
                            if (PartyManager.equipSlots[itemId][cursor - 1][0] != 0) { // subtract the currently equipped item
                                valueB -= TableLoader.stats[cursor][PartyManager.equipSlots[itemId][cursor - 1][1]][7 + j * 3];
                            }
                            valueB += TableLoader.stats[mapSlotType(cursor)][options[selection]][7 + j * 3];
                            drawLabel(g, 3, spriteId, 67, 193 + 15 * j);
                            GraphicsUtil.drawNumber(g, valueA, 120, 196 + 15 * j, 1, 8);
                            GraphicsUtil.drawNumber(g, valueB, 140, 196 + 15 * j, 1, 0);
                            if (valueA < valueB) {
                                drawMark(g, 2, 130, 199 + 15 * j);
                            } else if (valueA > valueB) {
                                drawMark(g, 3, 130, 199 + 15 * j);
                            } else {
                                drawMark(g, 4, 130, 199 + 15 * j);
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                // Discard amount, with arrows only when more than one is owned.
                drawBox(g, 9, 53, 87, 134, 144);
                drawLabel(g, 4, 4, 108, 140);
                if (PartyManager.currentBag[cursor][selection][2] > 1) {
                    drawMark(g, 0, 90, 160);
                    drawMark(g, 1, 150, 160);
                }
                GraphicsUtil.drawNumber(g, quantity, 120, 166, 1, 3);
                break;
            default:
                break;
        }
    }

    // draws one 12x12 glyph from the 1-bit font data (18 bytes per glyph)
    public final void drawGlyph(Graphics g, int nCode, int x, int y) {
        // The 144 bits of a glyph run row by row, most significant bit first. Bit number n = 8 *
        // byte + bit position lands at column n % 12 of row n / 12. So byte 1's top bit (n = 8) is
        // column 8 of row 0, and byte 2's fifth bit from the top (n = 20) is column 8 of row 1.
        // Each set bit is one pixel in the current colour; nCode must be below fontData.length /
        // 18.
        int off = nCode * 18;
        for (int i = 0; i < 18; i++) {
            for (int j = 0; j < 8; j++) {
                if ((fontData[off + i] & (1 << (7 - j))) != 0) {
                    g.drawLine(
                            x + (i * 8 + j) % 12,
                            y + (i * 8 + j) / 12,
                            x + (i * 8 + j) % 12,
                            y + (i * 8 + j) / 12);
                }
            }
        }
    }

    /**
     * align 1: left aligned, 2: horizontally centred; both centre vertically
     */
    public final void drawGlyphs(Graphics g, short[] nCodes, int x, int y, int align) {
        // Glyphs advance 12 pixels with no gap, and centring subtracts 6 per glyph, so three
        // glyphs centred on 146 start at 128. Any other align value draws from x, y as the
        // top-left.
        switch (align) {
            case 2:
                x -= nCodes.length * 6;
                // fallthrough
            case 1:
                y -= 6;
                // fallthrough
            default:
                break;
        }
        for (int i = 0; i < nCodes.length; i++) {
            drawGlyph(g, nCodes[i], x, y);
            x += 12;
        }
    }

    /**
     * Draws label id of a glyph group, with glyphs 13 pixels apart except in group 3, which uses
     * 12. Group 8 reuses table row 5 and group 9 reads row 8. Group 10 draws the first glyph of
     * row 1 twice, one pixel apart, as a shadow. Group 0 and group 2's label 4 each use a colour
     * of their own, and the other groups share one fixed colour.
     */
    private void drawLabel(Graphics g, int group, int id, int x, int y) {
        switch (group) {
            case 0:
                g.setColor(1714496);
                for (byte i = 0; i < glyphTable[group][id].length; i++) {
                    drawGlyph(g, glyphTable[group][id][i], x + i * 13, y);
                }
                return;
            case 2:
            case 4:
                if (group == 2 && id == 4) {
                    g.setColor(16711680);
                } else {
                    g.setColor(16777215);
                }
                for (byte i = 0; i < glyphTable[group][id].length; i++) {
                    drawGlyph(g, glyphTable[group][id][i], x + i * 13, y);
                }
                return;
            case 3:
                g.setColor(16777215);
                for (byte i = 0; i < glyphTable[group][id].length; i++) {
                    drawGlyph(g, glyphTable[group][id][i], x + i * 12, y);
                }
                return;
            case 5:
                g.setColor(16777215);
                for (byte i = 0; i < glyphTable[5][id].length; i++) {
                    drawGlyph(g, glyphTable[5][id][i], x + i * 13, y);
                }
                return;
            case 6:
                g.setColor(16777215);
                for (byte i = 0; i < glyphTable[6][id].length; i++) {
                    drawGlyph(g, glyphTable[6][id][i], x + i * 13, y);
                }
                return;
            case 7:
                g.setColor(16777215);
                for (byte i = 0; i < glyphTable[7][id].length; i++) {
                    drawGlyph(g, glyphTable[7][id][i], x + i * 13, y);
                }
                return;
            case 8:
                g.setColor(16777215);
                for (byte i = 0; i < glyphTable[5][id].length; i++) {
                    drawGlyph(g, glyphTable[5][id][i], x + i * 13, y);
                }
                return;
            case 9:
                g.setColor(16777215);
                for (byte i = 0; i < glyphTable[8][id].length; i++) {
                    drawGlyph(g, glyphTable[8][id][i], x + i * 13, y);
                }
                return;
            case 10:
                // shadowed glyph
                g.setColor(9939120);
                drawGlyph(g, glyphTable[1][id][0], x + 1, y + 1);
                g.setColor(16777215);
                drawGlyph(g, glyphTable[1][id][0], x, y);
                break;
            default:
                break;
        }
    }

    /**
     * Tab 1 page: the hero name, with arrows on the live page; five slots with icons and equipped
     * names; the candidates for the current slot; and a pane. The pane shows the slot item's
     * effects in step 1 or a before and after comparison in step 2.
     */
    private void paintEquipment(Graphics g) {
        paintTabs(g, topIndex);
        switch (mode) {
            case 0:
                drawBox(g, 18, 93, 90, 54, 16);
                break;
            case 2:
                drawBox(g, 17, 93, 90, 54, 16);
                if (PartyManager.partyMembers.length > 1) {
                    // The arrows drift outward 4 pixels for every 16 frames of
                    // GameView.frameCounter: at frame 40 the offset is 8.
                    drawMark(g, 0, 76 - (GameView.frameCounter >> 4 << 2), 93);
                    drawMark(g, 1, 164 + (GameView.frameCounter >> 4 << 2), 93);
                }
                break;
            default:
                break;
        }
        drawLabel(g, 6, PartyManager.partyMembers[heroIndex], 99, 93);
        for (byte i = 0; i < 5; i++) {
            // Each slot row is 24 pixels below the last; its icon is row i of iconImage, 14 pixels
            // per row.
            drawBox(g, 20, 39, 116 + 24 * i, 18, 18);
            GraphicsUtil.drawFrame(g, iconImage, 0, 14 * i, 14, 14, 0, 41, 118 + 24 * i);
            if (i == cursor && subState > 0) {
                drawBox(g, 17, 59, 115 + 24 * i, 52, 20);
                drawCorners(g, 0, 37, 114 + 24 * i, 22, 22);
                drawCorners(g, 0, 58, 114 + 24 * i, 54, 22);
            } else {
                drawBox(g, 18, 59, 115 + 24 * i, 52, 20);
            }
            // Empty slots show the empty marker; filled ones show the name from table i + 1, the
            // same table the slot equips from.
            if (PartyManager.equipSlots[PartyManager.partyMembers[heroIndex]][i][0] == 0) {
                GraphicsUtil.drawText(g, "空", 85, 125 - Layout.halfCharHeight + 24 * i, 17, 16777215);
                continue;
            }
            g.setColor(16777215);
            drawGlyphs(
                    g,
                    TableLoader.itemNames[i + 1][PartyManager.equipSlots[PartyManager.partyMembers[heroIndex]][i][1]],
                    85,
                    125 + 24 * i,
                    2);
        }
        // total follows optionCount, which buildEquipOptions leaves equal to the list length.
        total = optionCount;
        scrollTop = (scrollTop = (byte) (selection - 1)) <= 0
                ? 0
                : scrollTop > total - 3 && total - 3 >= 0 ? (byte) (total - 3) : scrollTop;
        paintScrollList(g, subState == 2, selection, scrollTop, total, 90, 3, 112, 114);
        if (subState > 0) {
            for (byte i = 0; i < 3; i++) {
                if (i < total) {
                    if (options[scrollTop + i] == -1) { // unequip
                        GraphicsUtil.drawText(g, "卸下", 157, 129 - Layout.halfCharHeight + i * 21, 17, 16777215);
                        continue;
                    }
                    // Items above the hero's level are drawn in a separate colour but stay in the
                    // list; updateInput refuses them on confirm.
                    if (TableLoader.stats[cursor + 1][options[scrollTop + i]][1] > PartyManager.unitLevel[PartyManager.partyMembers[heroIndex]]) {
                        g.setColor(10066329);
                    } else {
                        g.setColor(16777215);
                    }
                    drawGlyphs(
                            g,
                            TableLoader.itemNames[cursor + 1][options[scrollTop + i]],
                            124,
                            129 + i * 21,
                            1);
                    g.drawString(
                            "×" + counts[scrollTop + i],
                            124
                                    + TableLoader.itemNames[cursor + 1][options[scrollTop + i]].length
                                    * 12,
                            129 - Layout.halfCharHeight + i * 21,
                            20);
                }
            }
        }
        drawBox(g, 13, 112, 188, 90, 43);
        switch (subState) {
            case 1:
                if (PartyManager.equipSlots[PartyManager.partyMembers[heroIndex]][cursor][0] != 0) {
                    typeId = PartyManager.equipSlots[PartyManager.partyMembers[heroIndex]][cursor][1];
                    for (byte j = 0; j < TableLoader.stats[cursor + 1][typeId][4]; j++) {
                        switch (TableLoader.stats[cursor + 1][typeId][5 + j * 3]) {
                            case 1:
                                spriteId = 8;
                                break;
                            case 2:
                                spriteId = 6;
                                break;
                            case 3:
                                spriteId = 7;
                                break;
                            case 4:
                                spriteId = 5;
                                break;
                            case 5:
                                spriteId = 9;
                                break;
                            case 6:
                                spriteId = 10;
                                break;
                            case 7:
                                spriteId = 2;
                                break;
                            case 8:
                                spriteId = 4;
                                break;
                            case 9:
                                spriteId = 3;
                                break;
                            case 11:
                                spriteId = 9;
                                break;
                            case 12:
                                spriteId = 10;
                                break;
                            default:
                                break;
                        }
                        drawLabel(g, 3, spriteId, 116, 190 + (j << 4));
                        GraphicsUtil.drawNumber(g, TableLoader.stats[cursor + 1][typeId][7 + j * 3], 153, 196 + (j << 4), 2, 6);
                        GraphicsUtil.drawFrame(g, GameData.uiImages[2], 65, 0, 5, 7, 0, 148, 193 + (j << 4));
                    }
                }
                break;
            case 2:
                // For the unequip entry the pane compares the stat now with the stat minus the
                // slot item's value. Here valueB is the before value and valueA the after value,
                // the reverse of the bag preview. The effect type picks both the label and the
                // unitStats column held in itemId.
                if (options.length > 0 && options[selection] == -1) {
                    typeId = PartyManager.equipSlots[PartyManager.partyMembers[heroIndex]][cursor][1];
                    for (byte i = 0; i < TableLoader.stats[cursor + 1][typeId][4]; i++) {
                        switch (TableLoader.stats[cursor + 1][typeId][5 + i * 3]) {
                            case 1:
                                spriteId = 8;
                                itemId = 1;
                                break;
                            case 2:
                                spriteId = 6;
                                itemId = 2;
                                break;
                            case 3:
                                spriteId = 7;
                                itemId = 3;
                                break;
                            case 4:
                                spriteId = 5;
                                itemId = 4;
                                break;
                            case 5:
                                spriteId = 9;
                                itemId = 7;
                                break;
                            case 6:
                                spriteId = 10;
                                itemId = 6;
                                break;
                            case 7:
                                spriteId = 2;
                                itemId = 8;
                                break;
                            case 8:
                                spriteId = 4;
                                itemId = 9;
                                break;
                            case 9:
                                spriteId = 3;
                                itemId = 10;
                                break;
                            case 11:
                                spriteId = 9;
                                break;
                            case 12:
                                spriteId = 10;
                                break;
                            default:
                                break;
                        }
                        drawLabel(g, 3, spriteId, 116, 190 + (i << 4));
                        valueA = PartyManager.unitStats[PartyManager.partyMembers[heroIndex]][itemId];
                        valueB = valueA;
                        GraphicsUtil.drawNumber(g, valueA, 143, 196 + (i << 4), 2, 6);
                        valueA -= TableLoader.stats[cursor + 1][typeId][7 + i * 3];
                        GraphicsUtil.drawNumber(g, valueA, 180, 196 + (i << 4), 2, 6);
                        if (valueA > valueB) { // value up
                            drawMark(g, 2, 171, 196 + (i << 4));
                        } else if (valueA < valueB) { // value down
                            drawMark(g, 3, 171, 196 + (i << 4));
                        } else { // value same
                            drawMark(g, 4, 171, 196 + (i << 4));
                        }
                    }
                    break;
                }
                // For any other entry, the after value is the stat now, minus the equipped item's
                // value if the slot is filled, plus the candidate's. With 40 now, 5 equipped and 8
                // new, it shows 40 then 43 and the up marker.
                if (options.length > 0) {
                    typeId = options[selection];
                    for (byte i = 0; i < TableLoader.stats[cursor + 1][typeId][4]; i++) {
                        switch (TableLoader.stats[cursor + 1][typeId][5 + i * 3]) {
                            case 1:
                                spriteId = 8;
                                itemId = 1;
                                break;
                            case 2:
                                spriteId = 6;
                                itemId = 2;
                                break;
                            case 3:
                                spriteId = 7;
                                itemId = 3;
                                break;
                            case 4:
                                spriteId = 5;
                                itemId = 4;
                                break;
                            case 5:
                                spriteId = 9;
                                itemId = 7;
                                break;
                            case 6:
                                spriteId = 10;
                                itemId = 6;
                                break;
                            case 7:
                                spriteId = 2;
                                itemId = 8;
                                break;
                            case 8:
                                spriteId = 4;
                                itemId = 9;
                                break;
                            case 9:
                                spriteId = 3;
                                itemId = 10;
                                break;
                            case 11:
                                spriteId = 9;
                                break;
                            case 12:
                                spriteId = 10;
                                break;
                            default:
                                break;
                        }
                        drawLabel(g, 3, spriteId, 116, 190 + (i << 4));
                        valueA = PartyManager.unitStats[PartyManager.partyMembers[heroIndex]][itemId];
                        valueB = valueA;
                        GraphicsUtil.drawNumber(g, valueA, 143, 196 + (i << 4), 2, 6);
                        if (PartyManager.equipSlots[PartyManager.partyMembers[heroIndex]][cursor][0] != 0) {
                            valueA -= TableLoader.stats[cursor + 1][PartyManager.equipSlots[PartyManager.partyMembers[heroIndex]][cursor][1]][7 + i * 3];
                        }
                        valueA += TableLoader.stats[cursor + 1][typeId][7 + i * 3];
                        GraphicsUtil.drawNumber(g, valueA, 180, 196 + (i << 4), 2, 6);
                        if (valueA > valueB) { // value up
                            drawMark(g, 2, 171, 196 + (i << 4));
                        } else if (valueA < valueB) { // value down
                            drawMark(g, 3, 171, 196 + (i << 4));
                        } else { // value same
                            drawMark(g, 4, 171, 196 + (i << 4));
                        }
                    }
                }
                break;
            default:
                break;
        }
        paintFooterBar(g);
    }

    /**
     * Gold strip at the bottom of the frame: money icon, then PartyManager.gold.
     */
    private void paintFooterBar(Graphics g) {
        drawBox(g, 19, 81, 237, 80, 19);
        GraphicsUtil.drawImage(g, moneyIcon, 0, 85, 240, 0);
        GraphicsUtil.drawNumber(g, PartyManager.gold, 133, 246, 2, 3);
    }

    /**
     * Tab 0 page: portrait, name, level, gauges, experience bar and six attributes. The portrait
     * is reloaded from /u/ plus the hero id only when the hero changes. It is drawn through a 44
     * by 48 clip at that hero's imageOffsets, and the clip is reset afterwards so later drawing is
     * not cut.
     */
    private void paintHeroDetail(Graphics g) {
        paintTabs(g, topIndex);
        drawBox(g, 7, 43, 89, 50, 54);
        drawBox(g, 8, 42, 87, 52, 56);
        if (portraitImage == null || portraitId != PartyManager.partyMembers[heroIndex]) {
            portraitImage = ImageUtil.loadImage("/u/" + PartyManager.partyMembers[heroIndex]);
            portraitId = PartyManager.partyMembers[heroIndex];
        }
        g.setClip(46, 91, 44, 48);
        GraphicsUtil.drawImage(g, portraitImage, 0, 46 - imageOffsets[portraitId][0], 91 - imageOffsets[portraitId][1], 0);
        g.setClip(0, 0, 1000, 1000);
        switch (mode) {
            // The name box is highlighted only on the live status page, and the arrows appear only
            // when there is another member to switch to.
            case 0:
                drawBox(g, 18, 124, 90, 53, 16);
                break;
            case 1:
                drawBox(g, 17, 124, 90, 53, 16);
                if (PartyManager.partyMembers.length > 1) {
                    drawMark(g, 0, 107, 90);
                    drawMark(g, 1, 193, 90);
                }
                break;
            default:
                break;
        }
        drawLabel(g, 6, PartyManager.partyMembers[heroIndex], 130, 93);
        drawBox(g, 18, 43, 144, 50, 15);
        drawLabel(g, 3, 0, 45, 145);
        GraphicsUtil.drawNumber(g, PartyManager.unitLevel[PartyManager.partyMembers[heroIndex]], 88, 147, 1, 24);
        drawBox(g, 19, 106, 109, 89, 50);
        paintGauges(g, 111, 115, PartyManager.partyMembers[heroIndex]);
        drawLabel(g, 3, 1, 60, 162);
        drawExpBar(g, 90, 161, PartyManager.partyMembers[heroIndex]);
        drawBox(g, 8, 47, 175, 146, 58);
        // Attributes are laid out in two columns 63 pixels apart and rows 17 pixels apart: slot 3
        // is column 1 of row 1, with its label at x 123, y 197.
        for (byte i = 0; i < statSlots.length; i++) {
            drawLabel(g, 3, statSlots[i][0], 60 + i % 2 * 63, 180 + i / 2 * 17);
            GraphicsUtil.drawNumber(g, PartyManager.unitStats[PartyManager.partyMembers[heroIndex]][statSlots[i][1]], 90 + i % 2 * 63, 183 + i / 2 * 17, 1, 0);
        }
        paintFooterBar(g);
    }

    /**
     * Opens the choice dialog: lines[0] is the prompt and the rest are choices, so optionCount is
     * the choice count. cursor becomes the chosen choice and selection the view, 0 for choices and
     * 1 for items. total is 0 until updateText builds the item list.
     */
    public final void openText(String[] lines, int pc) {
        textOpen = true;
        cursor = 0;
        selection = 0;
        optionCount = (byte) (lines.length - 1);
        this.lines = new char[lines.length][];
        // subState and spriteId hold the characters per line of the two text areas
        subState = (byte) (137 / Layout.charWidth);
        // For a character width of 12, 137 / 12 gives 11 and 110 / 12 gives 9 characters per line.
        spriteId = (byte) (110 / Layout.charWidth);

        for (byte i = 0; i < this.lines.length; i++) {
            this.lines[i] = lines[i].toCharArray();
        }
        choicePc = pc;
        total = 0;
    }

    /**
     * Input for the dialog; while a message is up it only forwards to TextPanel. Mask 3 carries
     * the bits of 2 and 1 and flips between choices and items, building the item list when items
     * are shown. Choices wrap. Confirming looks up the branch for the cursor from choicePc + 1 and
     * starts the script just after it; a result of -1 leaves the dialog open.
     */
    public final void updateText() {
        if (GameScene.getInstance().showMessage) {
            TextPanel.getInstance().onConfirm();
            return;
        }
        if (GameView.consumeKey(3)) {
            selection = (byte) (1 - selection);
            cursor = 0;
            if (selection == 1) {
                buildItemOptions();
            }
        }
        switch (selection) {
            case 0:
                if (GameView.consumeKey(8)) {
                    cursor = --cursor < 0 ? (byte) (optionCount - 1) : cursor;
                    return;
                }
                if (GameView.consumeKey(4)) {
                    cursor = ++cursor >= optionCount ? 0 : cursor;
                    return;
                }
                int scriptIndex;
                if (GameView.consumeKey(144)
                        && (scriptIndex = ScriptRunner.getInstance().findChoiceBranch(choicePc + 1, cursor)) != -1) {
                    ScriptRunner.getInstance().start(scriptIndex + 1);
                    return;
                }
                break;
            case 1:
                if (GameView.consumeKey(8)) {
                    cursor = --cursor < 0 ? 0 : cursor;
                    return;
                }
                if (GameView.consumeKey(4)) {
                    // Items clamp at both ends, and an empty list keeps cursor at 0.
                    cursor = ++cursor >= total ? total - 1 < 0 ? 0 : (byte) (total - 1) : cursor;
                    return;
                }
                if (GameView.consumeKey(144) && cursor < total) {
                    TextPanel.getInstance().showText(
                            2,
                            GameData.labelStrings[(options[cursor] << 1) + 1].toCharArray());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dialog page: two view buttons, then either the prompt with the choice list or the item list.
     * Choice buttons are spread over 84 pixels at 170 + 84 * i / n for n choices, so 3 choices sit
     * at 170, 198 and 226.
     */
    public final void paintDialog(Graphics g) {
        drawBox(g, 9, 33, 58, 174, 204);
        drawBox(g, 2, 48, 58, 144, 5);
        drawBox(g, 2, 48, 257, 144, 5);
        drawCorners(g, 2, 32, 57, 176, 206);
        for (byte i = 0; i < 2; i++) {
            if (selection == i) {
                drawBox(g, 17, 48 + 81 * i, 67, 63, 20);
                drawCorners(g, 0, 47 + 81 * i, 66, 65, 22);
            } else {
                drawBox(g, 18, 48 + 81 * i, 67, 63, 20);
            }
            drawLabel(g, 9, 9 - i, 67 + 81 * i, 71);
        }
        switch (selection) {
            case 0: // message
                drawBox(g, 8, 43, 90, 154, 76);
                drawCorners(g, 2, 42, 89, 156, 78);
                for (byte i = 0; i < lines.length - 1; i++) {
                    if (cursor == i) {
                        drawBox(g, 3, 43, 170 + 84 * i / (lines.length - 1), 20, 20);
                        drawCorners(g, 0, 42, 169 + 84 * i / (lines.length - 1), 22, 22);
                    } else {
                        drawBox(g, 4, 43, 170 + 84 * i / (lines.length - 1), 20, 20);
                    }
                    drawLabel(g, 10, i, 47, 174 + 84 * i / (lines.length - 1));
                }
                drawBox(g, 13, 69, 170, 127, 82);
                g.setColor(16777215);
                // Text wraps by character count: character i goes to column i % subState and row i
                // / subState, using the widths set in openText.
                for (byte i = 0; i < lines[0].length; i++) {
                    g.drawChar(
                            lines[0][i],
                            52 + i % subState * Layout.charWidth,
                            96 + i / subState * Layout.charHeight,
                            20);
                }
                for (byte i = 0; i < lines[cursor + 1].length; i++) {
                    g.drawChar(
                            lines[cursor + 1][i],
                            78 + i % spriteId * Layout.charWidth,
                            175 + i / spriteId * Layout.charHeight,
                            20);
                }
                return;
            case 1: // items
                scrollTop = (scrollTop = (byte) (cursor - 2)) <= 0
                        ? 0
                        : scrollTop > total - 5 && total - 5 >= 0 ? (byte) (total - 5) : scrollTop;
                paintScrollList(g, true, cursor, scrollTop, total, 148, 5, 46, 117);
                for (byte i = 0; i < 5; i++) {
                    if (total > 0) {
                        if (scrollTop + i < total) {
                            if (GameData.itemCounts[options[i + scrollTop]] == -1) {
                                g.setColor(6118749);
                            } else {
                                g.setColor(16765491);
                            }
                            g.drawString(
                                    GameData.labelStrings[options[i + scrollTop] << 1],
                                    120,
                                    132 + i * 21 - Layout.halfCharHeight,
                                    17);
                        } else {
                            g.setColor(6118749);
                            g.drawString("空", 120, 132 + i * 21 - Layout.halfCharHeight, 17);
                        }
                    } else {
                        g.setColor(6118749);
                        g.drawString("空", 120, 132 + i * 21 - Layout.halfCharHeight, 17);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only clears the dialog fields; the cursors it reused keep their values until the next screen
     * resets them.
     */
    public final void close() {
        textOpen = false;
        lines = null;
    }

    /**
     * Starts a shop at its first category with the count loaded; only a non-zero id sets the
     * scene's shopOpen flag.
     */
    public final void openShop(int id) {
        resetState();
        needsRedraw = true;
        shopId = (byte) id;
        loadShopStock();
        if (id != 0) {
            GameScene.getInstance().shopOpen = true;
        }
    }

    /**
     * Input for the shop shown in battle. Mode 0 browses the stock of category selection, which
     * stays 0 after openShop. Mask 256 sets the battle menu to mode 1 but does not return, so
     * another mask can still act this frame, and mask 2 sets it to mode 6. Mode 1 picks the amount
     * and buys.
     */
    public final void updateBattleShop() {
        if (GameView.keyState != 0) {
            needsRedraw = true;
        }
        switch (mode) {
            case 0:
                if (GameView.consumeKey(256)) {
                    BattleScene.getInstance().setMenuMode(1);
                }
                if (GameView.consumeKey(8) && total > 0) {
                    // Rows wrap: with 5 rows, stepping back from row 0 lands on row 4.
                    optionCount = --optionCount < 0 ? (short) (total - 1) : optionCount;
                    return;
                }
                if (GameView.consumeKey(4) && total > 0) {
                    optionCount = ++optionCount >= total ? 0 : optionCount;
                    return;
                }
                // The price per item is field 11 times 100, so a field of 3 costs 300.
                if (GameView.consumeKey(144)) {
                    mode = 1;
                    quantity = 1;
                    valueA = TableLoader.stats[mapSlotType(selection)][GameData.shopData[shopId][selection][optionCount]][11]
                            * 100;
                    return;
                }
                if (GameView.consumeKey(2)) {
                    BattleScene.getInstance().setMenuMode(6);
                    return;
                }
                break;
            // Mask 400 closes any message and returns to the list. If typeId is 1 from a failed
            // purchase, the flag is also cleared and control moves to ShopMenu with item code two
            // and battle state 8.
            case 1:
                if (GameScene.getInstance().showMessage) {
                    if (GameView.consumeKey(400)) {
                        GameScene.getInstance().showMessage = false;
                        mode = 0;
                        if (typeId == 1) {
                            typeId = 0;
                            ShopMenu.getInstance().start(ShopMenu.itemCodeTwo, 2);
                            BattleScene.getInstance().setState((byte) 8);
                            return;
                        }
                    }
                    break;
                }
                if (GameView.consumeKey(2)) {
                    // The amount wraps between 1 and 99 and the price follows: 4 items with field
                    // 11 at 3 cost 1200.
                    quantity = --quantity < 1 ? 99 : quantity;
                    valueA = quantity * TableLoader.stats[mapSlotType(selection)][GameData.shopData[shopId][selection][optionCount]][11]
                            * 100;
                    return;
                }
                if (GameView.consumeKey(1)) {
                    quantity = ++quantity > 99 ? 1 : quantity;
                    valueA = quantity * TableLoader.stats[mapSlotType(selection)][GameData.shopData[shopId][selection][optionCount]][11]
                            * 100;
                    return;
                }
                if (GameView.consumeKey(144)) {
                    typeId = 0;
                    // typeId 1 marks the failed purchase for the dismissal branch above; a
                    // successful buy leaves it at 0.
                    if (PartyManager.gold < valueA) {
                        TextPanel.getInstance().showText(5, "金钱不足!".toCharArray());
                        typeId = 1;
                        return;
                    }
                    PartyManager.getInstance().addItem(mapSlotType(selection), GameData.shopData[shopId][selection][optionCount], quantity);
                    PartyManager.getInstance();
                    PartyManager.addGold(-valueA);
                    TextPanel.getInstance().showText(5, "购买成功!".toCharArray());
                    return;
                }
                if (GameView.consumeKey(256)) {
                    mode = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the battle shop: in mode 0 the stock list with consumable details and price, and in
     * mode 1 the amount and total price. typeId is set to table 6 on each list paint.
     */
    public final void paintBattleShop(Graphics g) {
        switch (mode) {
            case 0:
                drawBox(g, 24, 33, 59, 174, 202);
                paintFooter(g);
                paintFooterBar(g);
                drawBox(g, 18, 54, 67, 60, 24);
                drawLabel(g, 5, 4, 60, 73);
                drawBox(g, 17, 126, 67, 60, 24);
                drawCorners(g, 0, 125, 66, 62, 26);
                drawLabel(g, 5, 0, 132, 73);
                drawBox(g, 18, 45, 95, 44, 20);
                drawLabel(g, 9, 0, 55, 99);
                // Keeps the highlighted row in the middle of three, clamped at the ends of the
                // list.
                scrollTop = (scrollTop = (byte) (optionCount - 1)) <= 0
                        ? 0
                        : scrollTop > total - 3 && total - 3 >= 0 ? (byte) (total - 3) : scrollTop;
                paintScrollList(g, true, optionCount, scrollTop, total, 97, 3, 98, 95);
                drawBox(g, 13, 98, 170, 97, 60);
                g.setColor(16777215);
                typeId = mapSlotType(0);
                for (byte i = 0; i < 3; i++) {
                    if (scrollTop + i < total) {
                        drawGlyphs(
                                g,
                                TableLoader.itemNames[typeId][GameData.shopData[shopId][selection][scrollTop + i]],
                                146,
                                109 + i * 21,
                                2);
                    }
                }
                // itemId follows the highlighted stock entry; only table 6 has a detail pane here.
                itemId = GameData.shopData[shopId][selection][optionCount];
                switch (typeId) {
                    case 6:
                        GraphicsUtil.drawImage(g, moneyIcon, 0, 143, 170, 0);
                        GraphicsUtil.drawNumber(g, TableLoader.stats[typeId][itemId][11] * 100, 192, 173, 2, 24);
                        switch (TableLoader.stats[typeId][itemId][5]) {
                            case -3:
                            case -2:
                            case -1:
                                drawLabel(g, 7, 0, 113, 191);
                                drawLabel(g, 7, 1, 166, 191);
                                drawLabel(g, 7, -TableLoader.stats[typeId][itemId][5] + 1, 140, 191);
                                return;
                            case 11:
                                drawLabel(g, 3, 9, 113, 185);
                                GraphicsUtil.drawNumber(g, TableLoader.stats[typeId][itemId][7], 148, 190, 2, 6);
                                GraphicsUtil.drawFrame(g, GameData.uiImages[2], 65, 0, 5, 7, 0, 143, 187);
                                return;
                            case 12:
                                drawLabel(g, 3, 10, 113, 185);
                                GraphicsUtil.drawNumber(g, TableLoader.stats[typeId][itemId][7], 148, 190, 2, 6);
                                GraphicsUtil.drawFrame(g, GameData.uiImages[2], 65, 0, 5, 7, 0, 143, 187);
                                return;
                            default:
                                return;
                        }
                    default:
                        break;
                }
                return;
            case 1:
                drawBox(g, 9, 53, 83, 134, 144);
                drawCorners(g, 2, 52, 82, 136, 146);
                drawLabel(g, 5, 0, 96, 99);
                drawMark(g, 5, 90, 132);
                drawMark(g, 6, 150, 132);
                GraphicsUtil.drawNumber(g, quantity, 120, 139, 1, 3);
                drawBox(g, 18, 86, 169, 68, 20);
                GraphicsUtil.drawImage(g, moneyIcon, 0, 90, 173, 0);
                GraphicsUtil.drawNumber(g, valueA, 145, 176, 2, 24);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the field shop: buy and sell tabs, six category buttons, and a three-row list of the
     * stock or of that category's bag rows. In modes 1 and 2 the pane shows the highlighted item;
     * modes 3 and 4 show the buy and sell amount dialogs. typeId is recomputed from the category
     * on every call, so it cannot carry state between frames on this screen.
     */
    public final void paintShop(Graphics g) {
        typeId = mapSlotType(selection);
        switch (mode) {
            case 0:
            case 1:
            case 2:
                drawBox(g, 9, 33, 58, 174, 204);
                drawBox(g, 2, 48, 58, 144, 5);
                drawBox(g, 2, 48, 257, 144, 5);
                drawCorners(g, 2, 32, 57, 176, 206);
                paintFooter(g);
                paintFooterBar(g);
                for (byte i = 0; i < 2; i++) {
                    if (cursor == i) {
                        drawBox(g, 17, 50 + i * 75, 69, 63, 20);
                        drawCorners(g, 0, 49 + i * 75, 68, 65, 22);
                    } else {
                        drawBox(g, 18, 50 + i * 75, 69, 63, 20);
                    }
                    drawLabel(g, 5, i, 57 + i * 75, 73);
                }
                for (byte i = 0; i < 6; i++) {
                    if (selection == i) {
                        drawBox(g, 17, 45, 95 + 23 * i, 44, 20);
                        drawCorners(g, 0, 44, 94 + 23 * i, 46, 22);
                    } else {
                        drawBox(g, 18, 45, 95 + 23 * i, 44, 20);
                    }
                    drawLabel(g, 9, i, 55, 99 + 23 * i);
                }
                scrollTop = (scrollTop = (byte) (optionCount - 1)) <= 0
                        ? 0
                        : scrollTop > total - 3 && total - 3 >= 0 ? (byte) (total - 3) : scrollTop;
                paintScrollList(g, mode > 0, optionCount, scrollTop, total, 97, 3, 98, 95);
                drawBox(g, 13, 98, 170, 97, 60);
                g.setColor(16777215);
                switch (cursor) {
                    case 0:
                        for (byte i = 0; i < 3; i++) {
                            if (scrollTop + i < total) {
                                drawGlyphs(
                                        g,
                                        TableLoader.itemNames[typeId][GameData.shopData[shopId][selection][scrollTop + i]],
                                        146,
                                        109 + i * 21,
                                        2);
                            }
                        }
                        break;
                    case 1:
                        for (byte i = 0; i < 3; i++) {
                            if (scrollTop + i < total) {
                                drawGlyphs(
                                        g,
                                        TableLoader.itemNames[typeId][PartyManager.currentBag[selection][scrollTop + i][1]],
                                        114,
                                        109 + i * 21,
                                        1);
                                g.drawString(
                                        "×" + PartyManager.currentBag[selection][scrollTop + i][2],
                                        114
                                                + TableLoader.itemNames[typeId][PartyManager.currentBag[selection][scrollTop + i][1]].length
                                                * 12,
                                        109 + i * 21 - Layout.halfCharHeight,
                                        20);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Mode 1 reads the id from the stock and mode 2 from the bag row; mode 0 draws no
                // pane.
                switch (mode) {
                    case 1:
                        itemId = GameData.shopData[shopId][selection][optionCount];
                        break;
                    case 2:
                        itemId = PartyManager.currentBag[selection][optionCount][1];
                        break;
                    default:
                        break;
                }
                switch (mode) {
                    case 1:
                    case 2:
                        switch (typeId) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                drawLabel(g, 3, 0, 101, 170);
                                GraphicsUtil.drawNumber(g, TableLoader.stats[typeId][itemId][1], 128, 174, 2, 0);
                                GraphicsUtil.drawImage(g, moneyIcon, 0, 143, 170, 0);
                                // The price is field 11 times 100 shifted right by 2 * mode - 2,
                                // so mode 1 shows the full price and mode 2 a quarter. A field of
                                // 3 gives 300 to buy and 75 to sell, matching the 25 per unit
                                // updateShopMenu pays.
                                GraphicsUtil.drawNumber(g, TableLoader.stats[typeId][itemId][11] * 100 >> (mode << 1) - 2, 192, 173, 2, 24);
                                if (TableLoader.stats[typeId][itemId][0] != 0) {
                                    drawLabel(
                                            g,
                                            6,
                                            TableLoader.stats[typeId][itemId][0] - 1,
                                            101,
                                            215);
                                    drawLabel(g, 4, 5, 139, 215);
                                }
                                for (byte i = 0; i < TableLoader.stats[typeId][itemId][4]; i++) {
                                    switch (TableLoader.stats[typeId][itemId][5 + i * 3]) {
                                        case 1:
                                            spriteId = 8;
                                            break;
                                        case 2:
                                            spriteId = 6;
                                            break;
                                        case 3:
                                            spriteId = 7;
                                            break;
                                        case 4:
                                            spriteId = 5;
                                            break;
                                        case 5:
                                            spriteId = 9;
                                            break;
                                        case 6:
                                            spriteId = 10;
                                            break;
                                        case 7:
                                            spriteId = 2;
                                            break;
                                        case 8:
                                            spriteId = 4;
                                            break;
                                        case 9:
                                            spriteId = 3;
                                            break;
                                        case 11:
                                            spriteId = 9;
                                            break;
                                        case 12:
                                            spriteId = 10;
                                            break;
                                        default:
                                            break;
                                    }
                                    drawLabel(g, 3, spriteId, 101, 185 + (i << 4));
                                    GraphicsUtil.drawNumber(
                                            g,
                                            TableLoader.stats[typeId][itemId][7 + i * 3],
                                            136,
                                            191 + (i << 4),
                                            2,
                                            6);
                                    GraphicsUtil.drawFrame(
                                            g,
                                            GameData.uiImages[2],
                                            65,
                                            0,
                                            5,
                                            7,
                                            0,
                                            131,
                                            188 + (i << 4));
                                }
                                return;
                            case 6:
                                GraphicsUtil.drawImage(g, moneyIcon, 0, 143, 170, 0);
                                GraphicsUtil.drawNumber(g, TableLoader.stats[typeId][itemId][11] * 100 >> (mode << 1) - 2, 192, 173, 2, 24);
                                switch (TableLoader.stats[typeId][itemId][5]) {
                                    case -3:
                                    case -2:
                                    case -1:
                                        drawLabel(g, 7, 0, 105, 191);
                                        drawLabel(g, 7, 1, 158, 191);
                                        drawLabel(g, 7, -TableLoader.stats[typeId][itemId][5] + 1, 132, 191);
                                        return;
                                    case 11:
                                        drawLabel(g, 3, 9, 101, 185);
                                        GraphicsUtil.drawNumber(g, TableLoader.stats[typeId][itemId][7], 136, 191, 2, 6);
                                        GraphicsUtil.drawFrame(g, GameData.uiImages[2], 65, 0, 5, 7, 0, 131, 188);
                                        return;
                                    case 12:
                                        drawLabel(g, 3, 10, 101, 185);
                                        GraphicsUtil.drawNumber(g, TableLoader.stats[typeId][itemId][7], 136, 191, 2, 6);
                                        GraphicsUtil.drawFrame(g, GameData.uiImages[2], 65, 0, 5, 7, 0, 131, 188);
                                        return;
                                    default:
                                        return;
                                }
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 3:
                drawBox(g, 9, 53, 83, 134, 144);
                drawCorners(g, 2, 52, 82, 136, 146);
                drawLabel(g, 5, 0, 96, 99);
                drawMark(g, 5, 90, 132);
                drawMark(g, 6, 150, 132);
                GraphicsUtil.drawNumber(g, quantity, 120, 139, 1, 3);
                drawBox(g, 18, 86, 169, 68, 20);
                GraphicsUtil.drawImage(g, moneyIcon, 0, 90, 173, 0);
                GraphicsUtil.drawNumber(g, valueA, 145, 176, 2, 24);
                return;
            case 4:
                drawBox(g, 9, 53, 83, 134, 144);
                drawCorners(g, 2, 52, 82, 136, 146);
                drawLabel(g, 5, 1, 96, 99);
                drawMark(g, 5, 90, 132);
                drawMark(g, 6, 150, 132);
                GraphicsUtil.drawNumber(g, quantity, 120, 139, 1, 3);
                drawBox(g, 18, 86, 169, 68, 20);
                GraphicsUtil.drawImage(g, moneyIcon, 0, 90, 173, 0);
                GraphicsUtil.drawNumber(g, valueA, 145, 176, 2, 24);
                break;
            default:
                break;
        }
    }

    private void loadShopStock() {
        // Stock count of the current category; the highlighted row starts over at 0.
        total = (short) GameData.shopData[shopId][selection].length;
        optionCount = 0;
    }

    /**
     * Counts the bag rows of category selection up to the first row whose table is 0, or all rows
     * if none is empty: tables {6, 6, 0, 6} give 2.
     */
    private void countInventory() {
        total = (short) PartyManager.currentBag[selection].length;
        for (short slot = 0; slot < PartyManager.currentBag[selection].length; slot++) {
            if (PartyManager.currentBag[selection][slot][0] == 0) {
                total = slot;
                break;
            }
        }
        optionCount = 0;
    }

    /**
     * Input for the field shop. Mode 0 picks buy or sell and a category, reloading the count each
     * time. Modes 1 and 2 browse the stock or the bag rows with wrap. Modes 3 and 4 set the amount
     * and complete the trade.
     */
    public final void updateShopMenu() {
        if (GameView.keyState != 0) {
            needsRedraw = true;
        }
        switch (mode) {
            case 0:
                // Mask 3 flips between buy and sell and starts again from category 0.
                if (GameView.consumeKey(3)) {
                    cursor = (byte) (1 - cursor);
                    selection = 0;
                    switch (cursor) {
                        case 0:
                            loadShopStock();
                            break;
                        case 1:
                            countInventory();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (GameView.consumeKey(256)) {
                    GameScene.getInstance().shopOpen = false;
                    return;
                }
                if (GameView.consumeKey(8)) {
                    selection = --selection < 0 ? 5 : selection;
                    switch (cursor) {
                        case 0:
                            loadShopStock();
                            break;
                        case 1:
                            countInventory();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (GameView.consumeKey(4)) {
                    selection = ++selection > 5 ? 0 : selection;
                    switch (cursor) {
                        case 0:
                            loadShopStock();
                            break;
                        case 1:
                            countInventory();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // Only a non-empty list can be opened; mode becomes 1 for buying or 2 for selling.
                if (GameView.consumeKey(144) && total > 0) {
                    mode = (byte) (1 + cursor);
                    subState = 0;
                    return;
                }
                break;
            case 1:
                if (GameView.consumeKey(8) && total > 0) {
                    optionCount = --optionCount < 0 ? (short) (total - 1) : optionCount;
                    return;
                }
                if (GameView.consumeKey(4) && total > 0) {
                    optionCount = ++optionCount >= total ? 0 : optionCount;
                    return;
                }
                if (GameView.consumeKey(258)) {
                    optionCount = 0;
                    mode = 0;
                    return;
                }
                if (GameView.consumeKey(144)) {
                    mode = 3;
                    quantity = 1;
                    valueA = TableLoader.stats[mapSlotType(selection)][GameData.shopData[shopId][selection][optionCount]][11]
                            * 100;
                    return;
                }
                break;
            case 2:
                if (GameView.consumeKey(8) && total > 0) {
                    optionCount = --optionCount < 0 ? (short) (total - 1) : optionCount;
                    return;
                }
                if (GameView.consumeKey(4) && total > 0) {
                    optionCount = ++optionCount >= total ? 0 : optionCount;
                    return;
                }
                if (GameView.consumeKey(258)) {
                    optionCount = 0;
                    mode = 0;
                    return;
                }
                if (GameView.consumeKey(144) && total > 0 && optionCount < total) {
                    mode = 4;
                    quantity = 1;
                    // The sell price per item is field 11 times 25, a quarter of the buy price.
                    valueA = TableLoader.stats[mapSlotType(selection)][PartyManager.currentBag[selection][optionCount][1]][11] * 25;
                    return;
                }
                break;
            // Buying. After a failed purchase confirmPending is set. Mask 256 then goes back to
            // the list, while mask 400 closes the shop, starts ShopMenu with item code two, sets
            // scene state 7 and stops the script. Any other message is dismissed back to the list.
            case 3:
                if (GameScene.getInstance().showMessage) {
                    if (confirmPending) {
                        if (GameView.consumeKey(256)) {
                            GameScene.getInstance().showMessage = false;
                            confirmPending = false;
                            mode = 1;
                            return;
                        }
                        if (GameView.consumeKey(400)) {
                            confirmPending = false;
                            GameScene.getInstance().showMessage = false;
                            GameScene.getInstance().shopOpen = false;
                            ShopMenu.getInstance().start(ShopMenu.itemCodeTwo, 2);
                            GameScene.getInstance().setState(7);
                            ScriptRunner.getInstance().stop();
                            return;
                        }
                        break;
                    }
                    if (GameView.consumeKey(400)) {
                        GameScene.getInstance().showMessage = false;
                        mode = 1;
                        return;
                    }
                    break;
                }
                // The amount wraps between 1 and 99, and the price is recomputed from the
                // highlighted stock entry.
                if (GameView.consumeKey(2)) {
                    quantity = --quantity < 1 ? 99 : quantity;
                    valueA = quantity * TableLoader.stats[mapSlotType(selection)][GameData.shopData[shopId][selection][optionCount]][11]
                            * 100;
                    return;
                }
                if (GameView.consumeKey(1)) {
                    quantity = ++quantity > 99 ? 1 : quantity;
                    valueA = quantity * TableLoader.stats[mapSlotType(selection)][GameData.shopData[shopId][selection][optionCount]][11]
                            * 100;
                    return;
                }
                // Gold is compared with the whole price before anything changes; on success the
                // items are added and the price is subtracted.
                if (GameView.consumeKey(144)) {
                    if (PartyManager.gold < valueA) {
                        confirmPending = true;
                        TextPanel.getInstance().showText(5, "金钱不足!".toCharArray());
                        return;
                    }
                    PartyManager.getInstance().addItem(mapSlotType(selection), GameData.shopData[shopId][selection][optionCount], quantity);
                    PartyManager.getInstance();
                    PartyManager.addGold(-valueA);
                    TextPanel.getInstance().showText(5, "购买成功!".toCharArray());
                    return;
                }
                if (GameView.consumeKey(256)) {
                    mode = 1;
                    return;
                }
                break;
            // Selling: the amount wraps between 1 and the row's owned count. Confirming removes
            // the amount, adds the price to the gold and recounts the category. After the message
            // the view returns to the list, or to category choice when nothing is left.
            case 4:
                if (GameScene.getInstance().showMessage) {
                    if (GameView.consumeKey(400)) {
                        GameScene.getInstance().showMessage = false;
                        if (total < 1) {
                            mode = 0;
                            return;
                        }
                        mode = 2;
                        return;
                    }
                    break;
                }
                if (GameView.consumeKey(2)) {
                    quantity = --quantity < 1 ? PartyManager.currentBag[selection][optionCount][2] : quantity;
                    valueA = quantity * TableLoader.stats[mapSlotType(selection)][PartyManager.currentBag[selection][optionCount][1]][11] * 25;
                    return;
                }
                if (GameView.consumeKey(1)) {
                    quantity = ++quantity > PartyManager.currentBag[selection][optionCount][2] ? 1 : quantity;
                    valueA = quantity * TableLoader.stats[mapSlotType(selection)][PartyManager.currentBag[selection][optionCount][1]][11] * 25;
                    return;
                }
                if (GameView.consumeKey(144)) {
                    PartyManager.getInstance().removeItem(mapSlotType(selection), PartyManager.currentBag[selection][optionCount][1], quantity);
                    PartyManager.getInstance();
                    PartyManager.addGold(valueA);
                    countInventory();
                    TextPanel.getInstance().showText(5, "卖出成功!".toCharArray());
                    return;
                }
                if (GameView.consumeKey(256)) {
                    mode = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws one mark cut from markSheet, or for 12 to 15 drawn with lines. Right- and
     * bottom-facing variants reuse the same art flipped and shift left or up by its size, so the
     * given point stays the outer corner. The 9-pixel change markers are centred on the point by
     * moving 5 pixels up and left. Index values without a case draw nothing.
     */
    private static void drawMark(Graphics g, int index, int left, int top) {
        switch (index) {
            case 0: // arrow left
                GraphicsUtil.drawFrame(g, markSheet, 0, 0, 10, 15, 0, left, top);
                return;
            case 1: // arrow right
                // The flipped arrow is moved 10 pixels left, its width, so left is its right edge.
                GraphicsUtil.drawFrame(g, markSheet, 0, 0, 10, 15, DirectGraphics.FLIP_HORIZONTAL, left - 10, top);
                return;
            case 2: // value up
                GraphicsUtil.drawFrame(g, markSheet, 30, 0, 9, 9, 0, left - 5, top - 5);
                return;
            case 3: // value down
                GraphicsUtil.drawFrame(g, markSheet, 19, 0, 9, 9, 0, left - 5, top - 5);
                return;
            case 4: // value same
                GraphicsUtil.drawFrame(g, markSheet, 10, 0, 9, 9, 0, left - 5, top - 5);
                return;
            case 5:
                GraphicsUtil.drawFrame(g, markSheet, 41, 6, 7, 13, DirectGraphics.FLIP_HORIZONTAL, left, top);
                return;
            case 6:
                GraphicsUtil.drawFrame(g, markSheet, 41, 6, 7, 13, 0, left - 7, top);
                return;
            case 9:
                GraphicsUtil.drawFrame(g, markSheet, 0, 15, 14, 11, 0, left, top + 2);
                return;
            case 10:
                GraphicsUtil.drawFrame(g, markSheet, 14, 16, 14, 13, 0, left, top);
                return;
            case 11:
                GraphicsUtil.drawFrame(g, markSheet, 0, 29, 30, 15, 0, left, top);
                return;
            case 12: // corner frame top left
                // Corners 12 to 15 are an L of two short strokes in one colour over outlines in
                // another, mirrored for each corner.
                g.setColor(0);
                g.drawRect(left, top, 5, 2);
                g.drawRect(left, top + 3, 2, 2);
                g.setColor(16432896);
                g.drawLine(left + 1, top + 1, left + 4, top + 1);
                g.drawLine(left + 1, top + 2, left + 1, top + 4);
                return;
            case 13: // corner frame bottom left
                g.setColor(0);
                g.drawRect(left, top - 3, 5, 2);
                g.drawRect(left, top - 6, 2, 2);
                g.setColor(16432896);
                g.drawLine(left + 1, top - 2, left + 4, top - 2);
                g.drawLine(left + 1, top - 5, left + 1, top - 3);
                return;
            case 14: // corner frame top right
                g.setColor(0);
                g.drawRect(left - 6, top, 5, 2);
                g.drawRect(left - 3, top + 3, 2, 2);
                g.setColor(16432896);
                g.drawLine(left - 5, top + 1, left - 2, top + 1);
                g.drawLine(left - 2, top + 2, left - 2, top + 4);
                return;
            case 15: // corner frame bottom right
                g.setColor(0);
                g.drawRect(left - 6, top - 3, 5, 2);
                g.drawRect(left - 3, top - 6, 2, 2);
                g.setColor(16432896);
                g.drawLine(left - 5, top - 2, left - 2, top - 2);
                g.drawLine(left - 2, top - 5, left - 2, top - 2);
                return;
            case 16: // bold corner frame top left
                GraphicsUtil.drawFrame(g, markSheet, 30, 9, 11, 11, 0, left, top);
                return;
            case 17: // bold corner frame bottom left
                GraphicsUtil.drawFrame(g, markSheet, 30, 9, 11, 11, DirectGraphics.FLIP_VERTICAL, left, top - 11);
                return;
            case 18: // bold corner frame top right
                GraphicsUtil.drawFrame(g, markSheet, 30, 9, 11, 11, DirectGraphics.FLIP_HORIZONTAL, left - 11, top);
                return;
            case 19: // bold corner frame bottom right
                GraphicsUtil.drawFrame(g, markSheet, 30, 9, 11, 11, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, left - 11, top - 11);
                return;
            case 20: // corner frame top left
                GraphicsUtil.drawFrame(g, markSheet, 30, 20, 19, 19, 0, left, top);
                return;
            case 21: // corner frame bottom left
                GraphicsUtil.drawFrame(g, markSheet, 30, 20, 19, 19, DirectGraphics.FLIP_VERTICAL, left, top - 19);
                return;
            case 22: // corner frame top right
                GraphicsUtil.drawFrame(g, markSheet, 30, 20, 19, 19, DirectGraphics.FLIP_HORIZONTAL, left - 19, top);
                return;
            case 23: // corner frame bottom right
                GraphicsUtil.drawFrame(g, markSheet, 30, 20, 19, 19, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, left - 19, top - 19);
                break;
            default:
                break;
        }
    }

    /**
     * Resets cursors to the tab bar and forces a repaint.
     */
    public final void reset() {
        resetState();
        needsRedraw = true;
    }

    /**
     * Frame plus evenly spread rows, as in drawOptionRows, 26 pixels tall and 116 wide; with 2
     * rows they start at 72 and 152.
     */
    public final void paintLevelSelect(Graphics g, int total, int optionIndex) {
        drawBox(g, 24, 33, 58, 174, 204);
        for (byte i = 0; i < total; i++) {
            if (i == optionIndex) {
                drawBox(g, 17, 62, 72 + 160 * i / total, 116, 26);
                drawCorners(g, 0, 61, 71 + 160 * i / total, 118, 28);
            } else {
                drawBox(g, 18, 62, 72 + 160 * i / total, 116, 26);
            }
        }
        paintFooter(g);
    }

    /**
     * Eight bars of growing height with a common bottom: bar i starts at 161 + 2 * (7 - i) and is
     * 2 * (i + 1) tall, so every bar ends at y 177. Bars below Music.volume use one colour and the
     * rest another, and each arrow is hidden at its limit.
     */
    public final void paintVolume(Graphics g) {
        drawBox(g, 24, 33, 58, 174, 204);
        paintFooter(g);
        GraphicsUtil.drawText(g, "音量控制", 120, 159, 33, 16439945);
        for (int i = 0; i < 8; i++) {
            GraphicsUtil.fillRect(g, 80 + i * 10, 161 + (7 - i) * 2, 9, (1 + i) * 2, i < Music.volume ? 16776960 : 0);
        }
        if (Music.volume != 0) {
            drawMark(g, 0, 70, 142);
        }
        if (Music.volume != 8) {
            drawMark(g, 1, 170, 142);
        }
    }

    /**
     * Outer frame, five tabs 30 pixels apart with mark 11 over the selected one, and the footer
     * marks. Pages pass their tab number or topIndex, so the page and the highlighted tab agree.
     */
    private void paintTabs(Graphics g, int selectedTab) {
        drawBox(g, 9, 33, 58, 174, 204);
        drawBox(g, 2, 48, 58, 144, 5);
        drawBox(g, 2, 48, 257, 144, 5);
        drawCorners(g, 2, 32, 57, 176, 206);
        for (byte i = 0; i < 5; i++) {
            if (i == selectedTab) {
                drawBox(g, 15, 45 + i * 30, 68, 30, 18);
                drawMark(g, 11, 45 + i * 30, 69);
            } else {
                drawBox(g, 15, 45 + i * 30, 68, 30, 18);
            }
            drawLabel(g, 0, i, 48 + i * 30, 71);
        }
        paintFooter(g);
    }

    /**
     * Suppresses the left footer mark for the next paintFooter call only.
     */
    public final void hideFooterOnce() {
        hideFooter = true;
    }

    /**
     * Draws the two footer marks; a pending hideFooterOnce skips the left one and is cleared by
     * this call.
     */
    public final void paintFooter(Graphics g) {
        if (!hideFooter) {
            drawMark(g, 9, 44, 240);
        } else {
            hideFooter = false;
        }
        drawMark(g, 10, 182, 240);
    }

    /**
     * Draws a frame of visibleCount rows 21 pixels tall, highlighting the row at cursor when
     * highlightCursor is set, plus two side tracks. The track marker moves visibleCount * 21 - 13
     * pixels over total - 1 steps: with 3 rows and 11 entries, cursor 10 puts it at top + 10 + 50.
     * With one entry or none the marker is skipped, avoiding a division by zero. Callers draw the
     * row text.
     */
    private void paintScrollList(
            Graphics g,
            boolean highlightCursor,
            int cursor,
            int firstVisible,
            int total,
            int width,
            int visibleCount,
            int left,
            int top) {
        drawBox(g, 8, left, top, width, visibleCount * 21 + 9);
        for (byte i = 0; i < visibleCount; i++) {
            if (firstVisible + i == cursor && highlightCursor) {
                drawBox(g, 22, left + 8, top + 5 + i * 21, width - 16, 20);
            } else {
                drawBox(g, 21, left + 8, top + 5 + i * 21, width - 16, 20);
            }
        }
        drawBox(g, 13, left + width - 7, top + 9, 3, visibleCount * 21 - 10);
        drawBox(g, 13, left + 4, top + 9, 3, visibleCount * 21 - 10);
        if (total > 1) {
            g.setColor(27639);
            g.fillRect(left + width - 7, top + 10 + cursor * (visibleCount * 21 - 13) / (total - 1), 3, 3);
            g.fillRect(left + 4, top + 10 + cursor * (visibleCount * 21 - 13) / (total - 1), 3, 3);
            g.setColor(2420223);
            g.drawRect(left + width - 6, top + 11 + cursor * (visibleCount * 21 - 13) / (total - 1), 0, 0);
            g.drawRect(left + 5, top + 11 + cursor * (visibleCount * 21 - 13) / (total - 1), 0, 0);
        }
    }

    /**
     * Sets the row count paintBag uses and forces its next paint; count is stored through a byte
     * cast, so it must be at most 127.
     */
    public final void setBagTotal(int count) {
        total = (byte) count;
        needsRedraw = true;
    }

    /**
     * Battle item list over bag row set 0 and item table 6: three rows 20 pixels apart in a window
     * kept around cursor, and a pane for the item at cursor. Unlike paint, it leaves needsRedraw
     * set.
     */
    public final void paintBag(Graphics g, int cursor) {
        if (!needsRedraw) {
            return;
        }
        scrollTop = (scrollTop = (byte) (cursor - 1)) <= 0
                ? 0
                : scrollTop > total - 3 && total - 3 >= 0 ? (byte) (total - 3) : scrollTop;
        drawBox(g, 24, 33, 59, 174, 202);
        paintFooterBar(g);
        drawBox(g, 17, 54, 67, 60, 24);
        drawCorners(g, 0, 53, 66, 62, 26);
        drawLabel(g, 5, 4, 60, 73);
        drawBox(g, 18, 126, 67, 60, 24);
        drawLabel(g, 5, 0, 132, 73);
        paintScrollList(g, true, cursor, scrollTop, total, 134, 3, 53, 93);
        drawBox(g, 13, 53, 170, 134, 60);
        paintFooter(g);
        g.setColor(16777215);
        for (short row = scrollTop; row < scrollTop + 3; row++) {
            // Rows past the bag, or whose table is 0, show the empty marker.
            if (row < PartyManager.currentBag[0].length && PartyManager.currentBag[0][row][0] != 0) {
                drawGlyphs(g, TableLoader.itemNames[6][PartyManager.currentBag[0][row][1]], 89, 107 + (row - scrollTop) * 20, 1);
                g.drawString(
                        "×" + PartyManager.currentBag[0][row][2],
                        89 + 12 * TableLoader.itemNames[6][PartyManager.currentBag[0][row][1]].length,
                        107 - Layout.halfCharHeight + (row - scrollTop) * 20,
                        20);
            } else {
                g.drawString("空", 120, 107 - Layout.halfCharHeight + (row - scrollTop) * 20, 17);
            }
        }
        // cursor must be a valid row of bag set 0, and an empty row there draws no pane. Effect
        // types -1 to -3 show a group 7 label, and types 11 and 12 their stat label with the value
        // from field 7.
        if (PartyManager.currentBag[0][cursor][0] != 0) {
            short[] stat;
            switch ((stat = TableLoader.stats[PartyManager.currentBag[0][cursor][0]][PartyManager.currentBag[0][cursor][1]])[5]) {
                case -3:
                case -2:
                case -1:
                    drawLabel(g, 7, 0, 81, 182);
                    // 1 - stat[5] turns types -1 to -3 into labels 2 to 4, drawn between labels 0
                    // and 1.
                    drawLabel(g, 7, 1 - stat[5], 107, 182);
                    drawLabel(g, 7, 1, 133, 182);
                    return;
                case 11:
                    drawLabel(g, 3, 9, 81, 182);
                    GraphicsUtil.drawFrame(g, GameData.uiImages[2], 65, 0, 5, 7, 0, 113, 185);
                    GraphicsUtil.drawNumber(g, stat[7], 118, 185, 2, 0);
                    return;
                case 12:
                    drawLabel(g, 3, 10, 81, 182);
                    GraphicsUtil.drawFrame(g, GameData.uiImages[2], 65, 0, 5, 7, 0, 113, 185);
                    GraphicsUtil.drawNumber(g, stat[7], 118, 185, 2, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Loads the reward pairs once, as a byte count followed by table and id bytes for each pair,
     * then opens the list at its first row with total set to its length. A read failure is ignored
     * silently.
     */
    public final void loadEvent() {
        if (eventItems == null) {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/d/es.hy"));
            try {
                eventItems = new byte[in.readByte()][2];
                for (byte i = 0; i < eventItems.length; i++) {
                    for (byte j = 0; j < 2; j++) {
                        eventItems[i][j] = in.readByte();
                    }
                }
                in.close();
            } catch (Exception ignored) {}
        }
        total = (short) eventItems.length;
        eventActive = true;
        this.cursor = 0;
    }

    /**
     * Input for the reward list. Rows clamp at both ends. Mask 256 ends the event, drops the
     * cached list and hands over to ShopMenu with item code one and scene state 7. Mask 144 adds
     * one of the highlighted reward and shows its name with the gain text. While a message is up,
     * only mask 400 acts, and it closes the message.
     */
    public final void updateEvent() {
        if (!GameScene.getInstance().showMessage) {
            if (GameView.consumeKey(8)) {
                cursor = --cursor < 0 ? 0 : cursor;
                return;
            }
            if (GameView.consumeKey(4)) {
                cursor = ++cursor >= total ? (byte) (total - 1) : cursor;
                return;
            }
            if (GameView.consumeKey(256)) {
                eventActive = false;
                eventItems = null;
                ShopMenu.getInstance().start(ShopMenu.itemCodeOne, 0);
                GameScene.getInstance().setState(7);
                return;
            }
            if (GameView.consumeKey(144)) {
                PartyManager.getInstance().addItem(eventItems[cursor][0], eventItems[cursor][1], 1);
                TextPanel.getInstance().showIcons(
                        "获得:".toCharArray(),
                        TableLoader.itemNames[eventItems[cursor][0]][eventItems[cursor][1]]);
                return;
            }
        } else if (GameView.consumeKey(400)) {
            GameScene.getInstance().showMessage = false;
        }
    }

    /**
     * Reward list: three rows centred at x 120 and a pane for the reward at cursor, with equipment
     * details for tables 1 to 5 or the consumable effect for table 6.
     */
    public final void paintEvent(Graphics g) {
        scrollTop = (scrollTop = (byte) (cursor - 1)) <= 0
                ? 0
                : scrollTop > total - 3 && total - 3 >= 0 ? (byte) (total - 3) : scrollTop;
        drawBox(g, 24, 33, 58, 174, 204);
        drawBox(g, 18, 90, 67, 60, 24);
        drawLabel(g, 4, 3, 108, 73);
        paintScrollList(g, true, cursor, scrollTop, total, 134, 3, 53, 93);
        drawBox(g, 13, 50, 170, 134, 63);
        paintFooterBar(g);
        paintFooter(g);
        g.setColor(16777215);
        for (short row = scrollTop; row < scrollTop + 3; row++) {
            if (row < eventItems.length && eventItems[row][0] != 0) {
                drawGlyphs(g, TableLoader.itemNames[eventItems[row][0]][eventItems[row][1]], 120, 107 + (row - scrollTop) * 20, 2);
                continue;
            }
            g.drawString("空", 120, 107 - Layout.halfCharHeight + (row - scrollTop) * 20, 17);
        }
        // cursor must index a loaded reward, because the pane reads its table and id from it.
        typeId = eventItems[cursor][0];
        itemId = eventItems[cursor][1];
        switch (typeId) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                drawLabel(g, 3, 0, 77, 170);
                GraphicsUtil.drawNumber(g, TableLoader.stats[typeId][itemId][1], 104, 174, 2, 0);
                GraphicsUtil.drawImage(g, moneyIcon, 0, 119, 170, 0);
                GraphicsUtil.drawNumber(g, TableLoader.stats[typeId][itemId][11] * 100, 168, 173, 2, 24);
                if (TableLoader.stats[typeId][itemId][0] != 0) {
                    drawLabel(g, 6, TableLoader.stats[typeId][itemId][0] - 1, 77, 215);
                    drawLabel(g, 4, 5, 120, 215);
                }
                for (byte i = 0; i < TableLoader.stats[typeId][itemId][4]; i++) {
                    switch (TableLoader.stats[typeId][itemId][5 + i * 3]) {
                        case 1:
                            spriteId = 8;
                            break;
                        case 2:
                            spriteId = 6;
                            break;
                        case 3:
                            spriteId = 7;
                            break;
                        case 4:
                            spriteId = 5;
                            break;
                        case 5:
                            spriteId = 9;
                            break;
                        case 6:
                            spriteId = 10;
                            break;
                        case 7:
                            spriteId = 2;
                            break;
                        case 8:
                            spriteId = 4;
                            break;
                        case 9:
                            spriteId = 3;
                            break;
                        case 11:
                            spriteId = 9;
                            break;
                        case 12:
                            spriteId = 10;
                            break;
                        default:
                            break;
                    }
                    drawLabel(g, 3, spriteId, 77, 185 + (i << 4));
                    GraphicsUtil.drawNumber(g, TableLoader.stats[typeId][itemId][7 + i * 3], 112, 191 + (i << 4), 2, 6);
                    GraphicsUtil.drawFrame(g, GameData.uiImages[2], 65, 0, 5, 7, 0, 107, 188 + (i << 4));
                }
                return;
            case 6:
                GraphicsUtil.drawImage(g, moneyIcon, 0, 119, 170, 0);
                GraphicsUtil.drawNumber(g, TableLoader.stats[typeId][itemId][11] * 100, 72, 173, 2, 24);
                switch (TableLoader.stats[typeId][itemId][5]) {
                    case -3:
                    case -2:
                    case -1:
                        drawLabel(g, 7, 0, 69, 191);
                        drawLabel(g, 7, 1, 122, 191);
                        drawLabel(g, 7, -TableLoader.stats[typeId][itemId][5] + 1, 120, 191);
                        return;
                    case 11:
                        drawLabel(g, 3, 9, 93, 185);
                        GraphicsUtil.drawNumber(g, TableLoader.stats[typeId][itemId][7], 104, 187, 2, 6);
                        GraphicsUtil.drawFrame(g, GameData.uiImages[2], 65, 0, 5, 7, 0, 99, 184);
                        return;
                    case 12:
                        drawLabel(g, 3, 10, 69, 185);
                        GraphicsUtil.drawNumber(g, TableLoader.stats[typeId][itemId][7], 104, 187, 2, 6);
                        GraphicsUtil.drawFrame(g, GameData.uiImages[2], 65, 0, 5, 7, 0, 99, 184);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Sets the row count for paintSkillList and forces its next paint; like setBagTotal it stores
     * count through a byte cast.
     */
    public final void setSkillTotal(int count) {
        total = (byte) count;
        needsRedraw = true;
    }

    /**
     * Lists the skills of party member member's class, read from classSkills[class][row + 8],
     * where the class is unitStats column 0. Rows at or past learnedCount show as unknown. For an
     * unknown selection the pane shows the learning level from skillStats field 7; otherwise it
     * shows the cost from field 6 and the description.
     */
    public final void paintSkillList(Graphics g, int member, int selected, int learnedCount) {
        if (!needsRedraw) {
            return;
        }
        // With total 2 the bound total - 3 is -1, but scrollTop only goes above 0 once selected
        // reaches 2, so for valid selections the first branch keeps it at 0.
        scrollTop = (scrollTop = (byte) (selected - 1)) <= 0
                ? 0
                : scrollTop > (byte) (total - 3) ? (byte) (total - 3) : scrollTop;
        drawBox(g, 24, 33, 58, 174, 204);
        paintScrollList(g, true, selected, scrollTop, total, 134, 3, 53, 73);
        drawBox(g, 13, 53, 152, 134, 85);
        paintFooter(g);
        for (short row = scrollTop; row < scrollTop + 3; row++) {
            if (row >= learnedCount) {
                GraphicsUtil.drawText(g, "[未知]", 120, 87 - Layout.halfCharHeight + (row - scrollTop) * 20, 17, 11184810);
            } else {
                g.setColor(16777215);
                // Learned rows show the skill's name centred at x 120.
                drawGlyphs(g, GameData.skillNames[GameData.classSkills[PartyManager.unitStats[PartyManager.partyMembers[member]][0]][row + 8]], 120, 87 + (row - scrollTop) * 20, 2);
            }
        }
        g.setColor(16777215);
        if (selected >= learnedCount) {
            g.drawString("习得等级:", 56, 154, 20);
            g.drawString(GameData.skillStats[GameData.classSkills[PartyManager.unitStats[PartyManager.partyMembers[member]][0]][selected + 8]][7] + "级",
                    36 + Layout.charWidth * 6, 154, 20);
            return;
        }
        g.drawString("消耗内力:" + GameData.skillStats[GameData.classSkills[PartyManager.unitStats[PartyManager.partyMembers[member]][0]][selected + 8]][6],
                56, 154, 20);
        descChars = GameData.skillDescriptions[GameData.classSkills[PartyManager.unitStats[PartyManager.partyMembers[member]][0]][selected + 8]];

        // For a character width of 12 this gives 10 characters per line.
        byte perLine = (byte) (128 / Layout.charWidth);
        for (byte i = 0; i < descChars.length; i++) {
            g.drawChar(descChars[i], 56 + i % perLine * Layout.charWidth,
                    154 + (i / perLine + 1) * Layout.charHeight, 20);
        }
    }

    /**
     * Draws a box of style type at x, y with size w by h, mostly as nested outlines and a fill
     * coloured from the palette row of that style. Style 24 is the standard panel: style 9, two
     * style 2 strips 15 pixels in from the sides, and type 2 corners. Styles 8 and 23 add type 1
     * corners. Styles 8, 20, 23 and 25 use fixed colours, and styles without a case draw nothing.
     */
    public final void drawBox(Graphics g, int type, int x, int y, int w, int h) {
        switch (type) {
            case 0:
            case 1:
            case 2:
                g.setColor(palette[type][0]);
                g.fillRect(x + 2, y + 2, w - 4, h - 4);
                g.setColor(palette[type][1]);
                g.drawRect(x + 1, y + 1, w - 3, h - 3);
                g.setColor(palette[type][2]);
                g.drawRect(x, y, w - 1, h - 1);
                return;
            case 3:
            case 4:
                g.setColor(palette[type][0]);
                g.drawRect(x, y, w - 1, h - 1);
                g.setColor(palette[type][1]);
                g.drawRect(x + 1, y + 1, w - 3, h - 3);
                g.setColor(palette[type][2]);
                g.drawRect(x + 2, y + 2, w - 5, h - 5);
                g.setColor(palette[type][3]);
                g.drawRect(x + 3, y + 2, w - 7, h - 5);
                g.drawRect(x + 2, y + 3, w - 5, h - 7);
                g.setColor(palette[type][4]);
                g.fillRect(x + 3, y + 3, w - 6, h - 6);
                return;
            case 5:
            case 6:
                g.setColor(palette[type][0]);
                g.fillRect(x + 4, y + 4, w - 8, h - 8);
                g.setColor(palette[type][1]);
                g.drawRect(x + 3, y + 3, w - 7, h - 7);
                g.setColor(palette[type][3]);
                g.drawRect(x + 1, y + 1, w - 3, h - 3);
                g.setColor(palette[type][4]);
                g.drawRect(x + 2, y + 2, w - 4, h - 4);
                g.setColor(palette[type][2]);
                g.drawRect(x + 2, y + 2, w - 5, h - 5);
                g.setColor(palette[type][5]);
                g.drawRect(x, y, w - 1, h - 1);
                return;
            case 8:
                g.setColor(0);
                g.drawRect(x, y, w - 1, h - 1);
                g.drawRect(x + 2, y + 2, w - 5, h - 5);
                g.setColor(13608066);
                g.drawRect(x + 1, y + 1, w - 3, h - 3);
                g.setColor(5402742);
                g.drawRect(x + 3, y + 3, w - 7, h - 7);
                g.setColor(6784149);
                g.fillRect(x + 4, y + 4, w - 8, h - 8);
                drawCorners(g, 1, x, y, w, h);
                return;
            case 9:
                g.setColor(palette[type][0]);
                g.fillRect(x + 1, y + 1, w - 2, h - 2);
                g.setColor(palette[type][1]);
                g.drawRect(x, y, w - 1, h - 1);
                g.drawRect(x + 3, y + 3, w - 7, h - 7);
                return;
            case 10:
            case 11:
            case 12:
                g.setColor(palette[type][0]);
                g.drawRect(x, y, w - 1, h - 1);
                g.setColor(palette[type][1]);
                g.drawRect(x, y, w - 2, h - 2);
                g.setColor(palette[type][2]);
                g.drawRect(x + 1, y + 1, w - 2, h - 2);
                g.setColor(palette[type][0]);
                g.fillRect(x + 1, y + 1, w - 2, h - 2);
                return;
            case 13:
                g.setColor(palette[type][0]);
                g.fillRect(x, y, w, h);
                return;
            case 15:
            case 16:
                g.setColor(palette[type][1]);
                g.drawRect(x + 1, y, w - 3, h - 1);
                g.drawRect(x, y + 1, w - 1, h - 3);
                g.setColor(palette[type][0]);
                g.fillRect(x + 1, y + 1, w - 2, h - 2);
                return;
            case 17:
            case 18:
            case 19:
                g.setColor(palette[type][0]);
                g.fillRect(x + 1, y + 1, w - 2, h - 2);
                g.setColor(palette[type][1]);
                g.drawRect(x, y, w - 1, h - 1);
                return;
            case 20:
                g.setColor(0);
                g.drawRect(x, y, w - 1, h - 1);
                g.setColor(2869732);
                g.drawRect(x + 1, y + 1, w - 3, h - 3);
                g.setColor(13608066);
                g.drawRect(x + 2, y + 1, w - 5, h - 3);
                g.drawRect(x + 1, y + 2, w - 3, h - 5);
                return;
            case 21:
            case 22:
                g.setColor(palette[type][0]);
                g.fillRect(x, y, w - 1, h - 1);
                g.setColor(palette[type][1]);
                g.drawRect(x, y + h - 1, w - 1, 0);
                return;
            case 23:
                g.setColor(0);
                g.drawRect(x, y, w - 1, h - 1);
                g.drawRect(x + 2, y + 2, w - 5, h - 5);
                g.setColor(13608066);
                g.drawRect(x + 1, y + 1, w - 3, h - 3);
                g.setColor(16727);
                g.fillRect(x + 3, y + 3, w - 6, h - 6);
                drawCorners(g, 1, x, y, w, h);
                return;
            case 24:
                drawBox(g, 9, x, y, w, h);
                drawBox(g, 2, x + 15, y, w - 30, 5);
                drawBox(g, 2, x + 15, y + h - 5, w - 30, 5);
                drawCorners(g, 2, x - 1, y - 1, w + 2, h + 2);
                return;
            case 25:
                g.setColor(13608066);
                g.drawRect(x, y, w - 1, h - 1);
                g.setColor(855564);
                g.drawRect(x + 1, y + 1, w - 3, h - 3);
                g.setColor(16437873);
                g.drawRect(x + 2, y + 2, w - 5, 0);
                g.setColor(13003566);
                g.drawRect(x + 2, y + 3, w - 5, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Places four corner marks of one style at the box corners. The right and bottom marks receive
     * x + w and y + h, and drawMark pulls them back inside by their own size.
     */
    private void drawCorners(Graphics g, int type, int x, int y, int w, int h) {
        switch (type) {
            case 0:
                drawMark(g, 12, x, y);
                drawMark(g, 13, x, y + h);
                drawMark(g, 14, x + w, y);
                drawMark(g, 15, x + w, y + h);
                return;
            case 1:
                drawMark(g, 16, x, y);
                drawMark(g, 17, x, y + h);
                drawMark(g, 18, x + w, y);
                drawMark(g, 19, x + w, y + h);
                return;
            case 2:
                drawMark(g, 20, x, y);
                drawMark(g, 21, x, y + h);
                drawMark(g, 22, x + w, y);
                drawMark(g, 23, x + w, y + h);
                break;
            default:
                break;
        }
    }

    /**
     * Draws three gauges for i 0 to 2, each beside group 3 label 9 + i. getUnitValue with 0 gives
     * the current value and with 1 the maximum. The bar is 46 pixels wide and filled current * 46
     * / maximum, so 30 of 60 fills 23. Colour pairs from Layout.palette colour the top and bottom
     * lines, and the numbers are drawn as current / maximum around a separator at x + 45. The
     * maximum must not be 0.
     */
    public final void paintGauges(Graphics g, int x, int y, int hero) {
        for (byte i = 0; i < 3; i++) {
            drawLabel(g, 3, 9 + i, x, y + 13 * i);
        }
        for (int i = 0; i < 3; i++) {
            int colorTop = Layout.palette[i << 1];
            int colorBottom = Layout.palette[(i << 1) + 1];
            PartyManager.getInstance();
            int fill = PartyManager.getUnitValue(hero, 0, i) * 46;
            PartyManager.getInstance();
            drawGauge(g, x + 22 + 2, y + 8 + 13 * i, colorTop, colorBottom, fill / PartyManager.getUnitValue(hero, 1, i), 46);
            GraphicsUtil.drawFrame(g, GameData.uiImages[2], 60, 0, 5, 7, 0, x + 20 + 2 + 23, y + 13 * i);
            PartyManager.getInstance();
            GraphicsUtil.drawNumber(g, PartyManager.getUnitValue(hero, 0, i), x + 20 + 2 + 23, y + 13 * i, 2, 24);
            PartyManager.getInstance();
            GraphicsUtil.drawNumber(g, PartyManager.getUnitValue(hero, 1, i), x + 20 + 2 + 23 + 5, y + 13 * i, 2, 20);
        }
    }

    /**
     * Experience bar 100 pixels wide under the current / needed numbers; the fill is exp * 100 /
     * needed, so 250 of 1000 fills 25 pixels. needed must not be 0.
     */
    private static void drawExpBar(Graphics g, int x, int y, byte hero) {
        int currentExp = PartyManager.unitExp[hero];
        PartyManager.getInstance();
        int requiredExp = PartyManager.expNeeded(hero);
        GraphicsUtil.drawFrame(g, GameData.uiImages[2], 60, 0, 5, 7, 0, x + 2 + 50, y);
        GraphicsUtil.drawNumber(g, currentExp, x + 2 + 50, y, 2, 24);
        GraphicsUtil.drawNumber(g, requiredExp, x + 2 + 50 + 5, y, 2, 20);
        y += 8;
        int expWidth = currentExp * 100 / requiredExp;
        g.setColor(13608066);
        g.drawRect(x + 1, y, 101, 4);
        g.setColor(1517109);
        g.fillRect(x + 2, y + 1, 100, 3);
        g.setColor(16777215);
        g.drawLine(x + 2, y + 1, x + 2 + expWidth - 1, y + 1);
        g.setColor(16775233);
        g.drawLine(x + 2, y + 2, x + 2 + expWidth - 1, y + 2);
        g.setColor(14467106);
        g.drawLine(x + 2, y + 3, x + 2 + expWidth - 1, y + 3);
    }

    /**
     * Draws an outline barWidth + 2 wide, a background, and two one-pixel lines from left + 1 to
     * left + fillWidth in the two given colours.
     */
    public static void drawGauge(Graphics g, int left, int top, int colorTop, int colorBottom, int fillWidth, int barWidth) {
        g.setColor(989475);
        g.drawRect(left, top, barWidth + 1, 3);
        g.setColor(1517109);
        g.fillRect(left + 1, top + 1, barWidth, 2);
        g.setColor(colorTop);
        g.drawLine(left + 1, top + 1, left + fillWidth, top + 1);
        g.setColor(colorBottom);
        g.drawLine(left + 1, top + 2, left + fillWidth, top + 2);
    }

    /**
     * Two buttons for the special skills at classSkills[class][6] and [7] of the member's class,
     * and the selected one's description wrapped at 100 / charWidth characters per line, a width
     * kept in typeId.
     */
    public final void paintSpecialSkills(Graphics g, int member, int selected) {
        drawBox(g, 24, 33, 58, 174, 202);
        paintFooter(g);
        for (byte i = 0; i < 2; i++) {
            if (i == selected) {
                drawBox(g, 17, 83, 79 + i * 34, 80, 26);
                drawCorners(g, 0, 82, 78 + i * 34, 82, 28);
            } else {
                drawBox(g, 18, 83, 79 + i * 34, 80, 26);
            }
            g.setColor(16777215);
            switch (i) {
                case 0:
                    drawGlyphs(g, GameData.skillNames[GameData.classSkills[PartyManager.unitStats[PartyManager.partyMembers[member]][0]][6]], 123, 92, 2);
                    break;
                case 1:
                    drawGlyphs(g, GameData.skillNames[GameData.classSkills[PartyManager.unitStats[PartyManager.partyMembers[member]][0]][7]], 123, 126, 2);
                    break;
                default:
                    break;
            }
        }
        drawBox(g, 13, 60, 148, 120, 90);
        typeId = (short) (100 / Layout.charWidth);
        g.setColor(16777215);
        for (short i = 0; i < GameData.skillDescriptions[GameData.classSkills[PartyManager.unitStats[PartyManager.partyMembers[member]][0]][6 + selected]].length; i++) {
            g.drawChar(GameData.skillDescriptions[GameData.classSkills[PartyManager.unitStats[PartyManager.partyMembers[member]][0]][6 + selected]][i],
                    70 + i % typeId * Layout.charWidth, 148 + i / typeId * Layout.charHeight,
                    0);
        }
    }
}
