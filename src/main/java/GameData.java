/*
 * Loads game content from packaged resource files into mostly static tables, builds the sprites of
 * the current level, and saves and restores progress in record stores. readLevel fills parallel
 * per-object arrays, then each object either copies an earlier sprite with the same type and class
 * byte or is built from its own sheet file. Shared tables are read on demand by loadResources and
 * loadMapData and kept until cleared. serializeGame and readGame walk one byte layout field by
 * field, so their order must stay identical. A separate summary record holds party members and
 * levels for both save slots.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * A single instance, made by getInstance, owns the per-level object state; nearly every table is
 * static and shared.
 */
public final class GameData {
	/**
	 * Stored in a full save with its length in one byte; readGame replaces it only when the stored
	 * count is above zero, so a zero count leaves the earlier array in place.
	 */
	public static boolean[] flags;
	/**
	 * objectTypes, objectPositions and objectInfo are parallel arrays filled by readLevel and
	 * indexed by the same object number as objects.
	 */
	private byte[] objectTypes;
	private short[][] objectPositions;
	private byte[][] objectInfo;
	/**
	 * Set by readGame from the stored active-unit x and y and from the byte written after them;
	 * readGame only stores them here.
	 */
	public int savedX;
	public int savedY;
	public int savedSequence;
	/**
	 * Starts at 24 in initArrays and is overwritten by readGame with the stored level byte.
	 */
	public int pendingLevel;
	/**
	 * One sprite per level object; an entry stays null when byte 1 of the object's info has none
	 * of the class bits that loadObject tests.
	 */
	public Sprite[] objects;
	/**
	 * These tables stay null until loaded; loadMapData and loadResources read a file only while
	 * its field is null, and clearCaches nulls the map tables to force a reread.
	 */
	public static short[][] enemyStats = null;
	public static short[][] monsterData = null;
	public static short[][] itemData = null;
	public static short[][] battleFrames = null;
	public static short[][] heroData = null;
	public static byte[] argBytes = null;
	public static byte[][][] shopData = null;
	public static String[] enemyNames = null;
	public static String[] battleNames = null;
	public static String[] heroNames = null;
	public static short[][] skillNames = null;
	public static char[][] skillDescriptions = null;
	public static short[][] skillStats = null;
	public static short[][] classSkills = null;
	public static String[] textStrings = null;
	public static String[] labelStrings = null;
	public static String[] nameStrings = null;
	/**
	 * The lengths of itemCounts, switches and eventFlags, set in initArrays, fix how many bytes
	 * serializeGame writes and readGame reads, so changing a size changes the save layout.
	 */
	public static byte[] itemCounts;
	public static byte[] switches;
	public static boolean[] eventFlags;
	private static GameData instance;
	/**
	 * Read from the head of the map file by loadMapData.
	 */
	public static byte minEnemyLevel;
	public static byte maxEnemyLevel;
	public static byte mapLayers;
	public static short[][] dropTable = null;
	/**
	 * Three slots filled lazily by loadUiImages.
	 */
	public static Image[] uiImages = new Image[3];
	// save/load
	private static RecordStore recordStore;
	public static String levelName;
	public static int mapId;
	public static int currentLevel;
	/**
	 * Picks the battle background "/f/<id>m"; script op 64 sets it.
	 */
	public static byte backgroundId;
	private String[] tempNames = null;
	/**
	 * Summary of both full saves: byte 0 is the party size, followed by member id and level pairs
	 * at indices 1-2, 3-4 and 5-6, so a row holds at most three members.
	 */
	public static byte[][] slotData = { { 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0 } };
	/**
	 * Stays -1 until serializeSlot or readSlotSummary sets it.
	 */
	public static byte slot = -1;
	/**
	 * Remembers which full save, 0 or 1, was written last, so the summary written next updates the
	 * matching row of slotData.
	 */
	private byte saveSlot = 0;
	/**
	 * Rows of five shorts restored by readGame from the two object lists of a full save: group, x,
	 * y, sequence, then kind for savedMonsters or 1/0 visibility for savedActors.
	 */
	public short[][] savedMonsters;
	public short[][] savedActors; 

	/**
	 * Drops the parallel arrays readLevel filled once every object of the level has been built.
	 */
	public final void clearPending() {
		objectTypes = null;
		objectPositions = null;
		objectInfo = null;
	}
	/**
	 * Both stages are loaded once and reused until something else replaces them.
	 */
	public static Stage faceSprite;
	public static Stage flySprite;

	/**
	 * Private so getInstance is the only way to create the object; initArrays runs here and can be
	 * called again to reset progress.
	 */
	private GameData() {
		initArrays();
	}

	/**
	 * Recreates the progress arrays, losing every count, switch and event flag, and resets
	 * pendingLevel.
	 */
	public final void initArrays() {
		itemCounts = new byte[128];
		switches = new byte[100];
		eventFlags = new boolean[55];
		pendingLevel = 24;
	}

	/**
	 * Created on the first call and returned unchanged afterwards.
	 */
	public static GameData getInstance() {
		if (instance == null) {
			instance = new GameData();
		}
		return instance;
	}

	public static void loadFaceSprite() {
		if (faceSprite == null) {
			faceSprite = Stage.loadStage("face");
		}
	}
	public static void loadFlySprite() {
		if (flySprite == null) {
			flySprite = Stage.loadStage("fly");
		}
	}

	/**
	 * Starts the flyer's animation from its first frame each time the party takes off.
	 */
	public static void resetFlyAnimation() {
		flySprite.setFrame(0);
	}

	/**
	 * currentLevel is what serializeGame stores, while mapId picks the map file for loadMapData,
	 * so both move together here.
	 */
	public static void setLevel(int mapIndex) {
		currentLevel = mapIndex;
		mapId = mapIndex;
	}

	public final void loadLevel(int levelIndex) {
		readLevel(levelIndex);
	}

	/**
	 * Reads the level description, then builds one sprite per object; readers of objectInfo rely
	 * on each row having at least two bytes.
	 */
	private void readLevel(int levelIndex) {
		try {
			// Layout: level name in UTF, map id byte, two bytes naming the map and tileset, an
			// unsigned object count, then per object a type byte, x and y shorts, and a
			// length-prefixed info block.
			DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/w/" + levelIndex + ".hy"));
			levelName = data.readUTF();
			TileMap.getInstance().mapId = data.readByte();
			// The byte is turned into a name by appending a letter, for example a byte of 3 gives
			// "3m" here and "3c" for the tileset.
			TileMap.getInstance().tilesetName = data.readByte() + "m";
			TileMap.getInstance().overlayTilesetName = data.readByte() + "c";
			TileMap.getInstance().loadMap();
			// Read unsigned, so a level holds 0 to 255 objects.
			int objectCount = data.readUnsignedByte();
			objectTypes = new byte[objectCount];
			objectPositions = new short[objectCount][2];
			objectInfo = new byte[objectCount][];
			for (int i = 0; i < objectCount; i++) {
				objectTypes[i] = data.readByte();
				objectPositions[i][0] = data.readShort();
				objectPositions[i][1] = data.readShort();
				byte infoLen;
				if ((infoLen = data.readByte()) != 0) {
					objectInfo[i] = new byte[infoLen];
					for (int j = 0; j < infoLen; j++) {
						objectInfo[i][j] = data.readByte();
					}
				} else {
					// An empty info block becomes two zero bytes so that index 1 can still be read
					// by reuseObject and loadObject.
					objectInfo[i] = new byte[] { 0, 0 };
				}
			}
			data.close();
		} catch (Exception ex) {
		}
		// Objects are built only after the stream is closed; each reuses an earlier sprite when
		// possible so that a repeated object type is not read and decoded twice.
		objects = new Sprite[objectTypes.length];
		for (int i = 0; i < objectInfo.length; i++) {
			if (!reuseObject(i)) {
				loadObject(i);
			}
		}
	}

	/**
	 * Builds a Stage from "/n/index.hy" plus the image of the same number; the byte layout is the
	 * one loadObject reads.
	 */
	public final Stage loadSpriteSheet(int index) {
		return loadSpriteSheet("" + index);
	}

	public final Stage loadSpriteSheet(String index) {
		byte[][] rects = null;
		byte[][] sequences = null;
		byte[][][] directions = null;
		try {
			DataInputStream data = new DataInputStream(this.getClass().getResourceAsStream("/n/" + index + ".hy"));
			// An unsigned count of rectangles, each four signed bytes.
			rects = new byte[data.readUnsignedByte()][4];
			for (int i = 0; i < rects.length; i++) {
				for (int j = 0; j < 4; j++) {
					rects[i][j] = data.readByte();
				}
			}
			// An unsigned count of groups, each with its own unsigned count of four-byte entries.
			directions = new byte[data.readUnsignedByte()][][];
			for (int i = 0; i < directions.length; i++) {
				int count = data.readUnsignedByte();
				directions[i] = new byte[count][4];
				for (int j = 0; j < count; j++) {
					for (int k = 0; k < 4; k++) {
						directions[i][j][k] = data.readByte();
					}
				}
			}
			sequences = new byte[data.readUnsignedByte()][];
			for (int i = 0; i < sequences.length; i++) {
				// run-length encoded: first half holds counts, second half the values
				byte[] durations = new byte[data.readUnsignedByte()];
				// Example: a block of [2, 3, 7, 9] has two counts and two values, giving
				// totalFrames 5 and the sequence [7, 7, 9, 9, 9]; with an odd block length the
				// last byte is read but not used.
				int totalFrames = 0;
				for (int j = 0; j < durations.length; j++) {
					durations[j] = data.readByte();
					if (j < durations.length >> 1) {
						totalFrames += durations[j];
					}
				}
				sequences[i] = new byte[totalFrames];
				int idx = 0;
				for (int j = 0; j < durations.length >> 1; j++) {
					for (int k = 0; k < durations[j]; k++) {
						sequences[i][idx++] = durations[(durations.length >> 1) + j];
					}
				}
			}
			data.close();
		} catch (Exception ex) {
		}
		// The image is loaded whether or not the data read succeeded; arrays not yet read are
		// passed on as null.
		Image image = ImageUtil.loadImage("/n/" + index);
		return new Stage(image, rects, directions, sequences);
	}

	/**
	 * Reads the object's sheet file in the same layout as loadSpriteSheet, then picks the sprite
	 * class from byte 1 of its info.
	 */
	private void loadObject(int objIndex) {
		try {
			DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/n/" + objectTypes[objIndex] + ".hy"));
			byte[][] rects = new byte[data.readUnsignedByte()][4];
			for (int i = 0; i < rects.length; i++) {
				for (int j = 0; j < 4; j++) {
					rects[i][j] = data.readByte();
				}
			}
			byte[][][] directions = new byte[data.readUnsignedByte()][][];
			for (int i = 0; i < directions.length; i++) {
				int count = data.readUnsignedByte();
				directions[i] = new byte[count][4];
				for (int j = 0; j < count; j++) {
					for (int k = 0; k < 4; k++) {
						directions[i][j][k] = data.readByte();
					}
				}
			}
			byte[][] sequences = new byte[data.readUnsignedByte()][];
			for (int i = 0; i < sequences.length; i++) {
				// run-length encoded: first half holds counts, second half the values
				byte[] durations = new byte[data.readUnsignedByte()];
				int totalFrames = 0;
				for (int j = 0; j < durations.length; j++) {
					durations[j] = data.readByte();
					if (j < durations.length >> 1) {
						totalFrames += durations[j];
					}
				}
				sequences[i] = new byte[totalFrames];
				int idx = 0;
				for (int j = 0; j < durations.length >> 1; j++) {
					for (int k = 0; k < durations[j]; k++) {
						sequences[i][idx++] = durations[(durations.length >> 1) + j];
					}
				}
			}
			data.close();
			Image img = ImageUtil.loadImage("/n/" + objectTypes[objIndex]);
			// Bits are tested in a fixed order, so the first match wins: an info byte of 0x88 has
			// both the 0x80 and 0x08 bits and gives an Item, not a Monster.
			if ((objectInfo[objIndex][1] & 0x80) != 0) {
				objects[objIndex] = new Item(img, rects, directions, sequences);
			} else if ((objectInfo[objIndex][1] & 8) != 0) {
				objects[objIndex] = new Monster(img, rects, directions, sequences);
			} else if ((objectInfo[objIndex][1] & 0x10) != 0) {
				objects[objIndex] = new PatrolSprite(img, rects, directions, sequences);
			} else if ((objectInfo[objIndex][1] & 0x40) != 0) {
				objects[objIndex] = new Walker(img, rects, directions, sequences);
			} else if ((objectInfo[objIndex][1] & 0x20) != 0) {
				objects[objIndex] = new EffectSprite(img, rects, directions, sequences);
			} else if ((objectInfo[objIndex][1] & 0x2) != 0) {
				objects[objIndex] = new StaticSprite(img, rects, directions, sequences);
			}
			// When no class bit matched, the entry is still null, the call throws, and the catch
			// below leaves the entry null.
			objects[objIndex].init(objIndex, objectPositions[objIndex], objectInfo[objIndex]);
		} catch (Exception ex) {
		}
	}

	/**
	 * Searches backward from the previous object for one with the same type and the same class
	 * byte, so the nearest earlier match is copied through Sprite.create and then given this
	 * object's index, position and info.
	 */
	private boolean reuseObject(int idx) {
		for (int i = idx - 1; i >= 0; i--) {
			if (objectTypes[idx] == objectTypes[i] && objectInfo[idx][1] == objectInfo[i][1]) {
				objects[idx] = Sprite.create(objects[i]);
				objects[idx].init(idx, objectPositions[idx], objectInfo[idx]);
				return true;
			}
		}
		return false;
	}

	/**
	 * Releases every live sprite and drops the per-level arrays before the script runner is reset.
	 */
	public final void clearObjects() {
		if (objects != null) {
			for (int k = 0; k < objects.length; k++) {
				if (objects[k] != null) {
					objects[k].release();
					objects[k] = null;
				}
			}
		}
		objectTypes = null;
		objectPositions = null;
		objectInfo = null;
		ScriptRunner.getInstance().reset();
	}

	/**
	 * Only the map tables are dropped; loadMapData reads its file again once enemyStats is null.
	 */
	public static void clearCaches() {
		enemyNames = null;
		enemyStats = null;
		dropTable = null;
	}

	public static void showMessage(int messageId) {
		ScriptRunner.getInstance().loadScriptBlock(messageId);
	}

	/**
	 * Fills only the empty slots from "/u/n0" to "/u/n2", so repeated calls load nothing new.
	 */
	public static void loadUiImages() {
		for (byte i = 0; i < uiImages.length; i++) {
			if (uiImages[i] == null) {
				uiImages[i] = ImageUtil.loadImage("/u/n" + i);
			}
		}
	}

	/**
	 * Returns at once while enemyStats is loaded, so a different mapId takes effect only after
	 * clearCaches.
	 */
	public final void loadMapData() {
		if (enemyStats != null) {
			return;
		}
		DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/d/md" + mapId + ".hy"));
		try {
			minEnemyLevel = data.readByte();
			maxEnemyLevel = data.readByte();
			mapLayers = data.readByte();
			// Counts and dimensions are signed bytes and the loops use byte indices, so each
			// dimension is limited to 127.
			enemyNames = new String[data.readByte()];
			for (byte i = 0; i < enemyNames.length; i++) {
				enemyNames[i] = data.readUTF();
			}
			byte cols = data.readByte();
			// One row of shorts per enemy name, all rows as long as the single column count read
			// here.
			enemyStats = new short[enemyNames.length][cols];
			for (byte i = 0; i < enemyStats.length; i++) {
				for (byte j = 0; j < cols; j++) {
					enemyStats[i][j] = data.readShort();
				}
			}
			// The drop table is read as row count, column count, then row-major shorts.
			byte dropRows = data.readByte();
			byte dropCols = data.readByte();
			dropTable = new short[dropRows][dropCols];
			for (byte i = 0; i < dropRows; i++) {
				for (byte j = 0; j < dropCols; j++) {
					dropTable[i][j] = data.readShort();
				}
			}
			data.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Two tables in one file, each with a short count of entries and a byte length per entry.
	 */
	private void loadMonsterData() {
		DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/d/ms.hy"));
		try {
			monsterData = new short[data.readShort()][];
			for (short i = 0; i < monsterData.length; i++) {
				monsterData[i] = new short[data.readByte()];
				for (byte j = 0; j < monsterData[i].length; j++) {
					monsterData[i][j] = data.readShort();
				}
			}
			itemData = new short[data.readShort()][];
			for (short i = 0; i < itemData.length; i++) {
				itemData[i] = new short[data.readByte()];
				for (byte j = 0; j < itemData[i].length; j++) {
					itemData[i][j] = data.readShort();
				}
			}
			data.close();
		} catch (IOException ex) {
		}
	}

	/**
	 * loadTable leaves its result in the shared tempNames and tempData fields, so they are copied
	 * out right after each call and two loads must not interleave.
	 */
	private void loadBattleData() {
		loadTable("bf");
		battleNames = tempNames;
		battleFrames = tempData;
	}

	private void loadHeroData() {
		loadTable("hero");
		heroNames = tempNames;
		heroData = tempData;
	}

	public static byte[][] worldMap;

	public final void loadWorldMap() {
		DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/s/wm.hy"));
		try {
			// Java evaluates array dimensions left to right, so the first byte is the row count
			// and the second the column count.
			worldMap = new byte[data.readByte()][data.readByte()];
			for (byte i = 0; i < worldMap.length; i++) {
				for (byte j = 0; j < worldMap[i].length; j++) {
					worldMap[i][j] = data.readByte();
				}
			}
			data.close();
		} catch (IOException ex) {
		}
	}

	private void loadArgData() {
		DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/d/arg.hy"));
		try {
			argBytes = new byte[3];
			for (byte i = 0; i < argBytes.length; i++) {
				argBytes[i] = data.readByte();
			}
			data.close();
		} catch (IOException ex) {
		}
	}

	/**
	 * Three levels of byte-length prefixes: shop count, then entries per shop, then bytes per
	 * entry.
	 */
	private void loadShopData() {
		DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/d/shop.hy"));
		try {
			shopData = new byte[data.readByte()][][];
			for (byte i = 0; i < shopData.length; i++) {
				shopData[i] = new byte[data.readByte()][];
				for (byte j = 0; j < shopData[i].length; j++) {
					shopData[i][j] = new byte[data.readByte()];
					for (byte k = 0; k < shopData[i][j].length; k++) {
						shopData[i][j][k] = data.readByte();
					}
				}
			}
			data.close();
		} catch (IOException ex) {
		}
	}

	private void loadSkillData() {
		DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/d/hs.hy"));
		try {
			classSkills = new short[data.readShort()][];
			for (short i = 0; i < classSkills.length; i++) {
				classSkills[i] = new short[data.readByte()];
				for (byte j = 0; j < classSkills[i].length; j++) {
					classSkills[i][j] = data.readShort();
				}
			}
			// skillNames, skillDescriptions and skillStats share one count and are read interleaved per
			// entry: ids, then chars, then shorts, each with its own byte length.
			skillNames = new short[data.readShort()][];
			skillDescriptions = new char[skillNames.length][];
			skillStats = new short[skillNames.length][];
			for (short i = 0; i < skillNames.length; i++) {
				skillNames[i] = new short[data.readByte()];
				for (byte j = 0; j < skillNames[i].length; j++) {
					skillNames[i][j] = data.readShort();
				}
				skillDescriptions[i] = new char[data.readByte()];
				for (byte j = 0; j < skillDescriptions[i].length; j++) {
					skillDescriptions[i][j] = data.readChar();
				}
				skillStats[i] = new short[data.readByte()];
				for (byte j = 0; j < skillStats[i].length; j++) {
					skillStats[i][j] = data.readShort();
				}
			}
			data.close();
		} catch (IOException ex) {
		}
	}

	/**
	 * Layout: a byte count of names in UTF, a byte column count, then one row of shorts per name,
	 * so every row has the same width.
	 */
	private void loadTable(String tableName) {
		DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/d/" + tableName + ".hy"));
		try {
			byte count = data.readByte();
			tempNames = new String[count];
			for (int i = 0; i < count; i++) {
				tempNames[i] = data.readUTF();
			}
			byte cols = data.readByte();
			tempData = new short[count][cols];
			for (int i = 0; i < count; i++) {
				for (int j = 0; j < cols; j++) {
					tempData[i][j] = data.readShort();
				}
			}
			data.close();
		} catch (IOException ex) {
		}
	}

	private short[][] tempData = null;

	/**
	 * The count is read unsigned, so up to 255 strings.
	 */
	private void loadTextStrings() {
		DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/s/t.hy"));
		try {
			textStrings = new String[data.readUnsignedByte()];
			for (short i = 0; i < textStrings.length; i++) {
				textStrings[i] = data.readUTF();
			}
			data.close();
		} catch (IOException ex) {
		}
	}

	private void loadKeyStrings() {
		DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/s/k.hy"));
		try {
			labelStrings = new String[data.readUnsignedByte()];
			for (short i = 0; i < labelStrings.length; i++) {
				labelStrings[i] = data.readUTF();
			}
			data.close();
		} catch (IOException ex) {
		}
	}

	/**
	 * Returns null when the file cannot be read, so a later loadResources call tries again.
	 */
	private String[] loadStrings(String name) {
		String[] results = null;
		try {
			DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/s/" + name + ".hy"));
			results = new String[data.readUnsignedByte()];
			for (int i = 0; i < results.length; i++) {
				results[i] = data.readUTF();
			}
			data.close();
			System.gc();
		} catch (Exception ex) {
		}
		return results;
	}

	// loads every table that is not loaded yet
	public final void loadResources() {
		// Each table is tested through its own field or fields, so a table whose load failed and
		// left its field null is retried on the next call.
		if (itemData == null) {
			loadMonsterData();
		}
		if (battleFrames == null || battleNames == null) {
			loadBattleData();
		}
		if (heroData == null || heroNames == null) {
			loadHeroData();
		}
		if (skillStats == null || skillNames == null) {
			loadSkillData();
		}
		if (TableLoader.stats == null) {
			TableLoader.getInstance().load();
		}
		if (textStrings == null) {
			loadTextStrings();
		}
		if (labelStrings == null) {
			loadKeyStrings();
		}
		if (nameStrings == null) {
			nameStrings = loadStrings("n");
		}
		if (shopData == null) {
			loadShopData();
		}
		if (argBytes == null) {
			loadArgData();
		}
	}

	// save engine
	public static boolean saveSettings() {
		// Store "sb4_s" holds a single record of ShopMenu.purchaseCounts.
		try {
			recordStore = RecordStore.openRecordStore("sb4_s", true);
			boolean createNew = false;
			if (recordStore.getNumRecords() < 1) {
				createNew = true;
			}
			if (createNew) {
				// The first record added to a store gets id 1, which is why later saves overwrite
				// record 1.
				recordStore.addRecord(ShopMenu.purchaseCounts, 0, ShopMenu.purchaseCounts.length);
			} else {
				recordStore.setRecord(1, ShopMenu.purchaseCounts, 0,
						ShopMenu.purchaseCounts.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * Returns false when the store has no record or an empty one; otherwise replaces
	 * ShopMenu.purchaseCounts with the stored bytes.
	 */
	public static boolean loadSettings() {
		try {
			recordStore = RecordStore.openRecordStore("sb4_s", true);
			if (recordStore.getNumRecords() < 1) {
				recordStore.closeRecordStore();
				return false;
			}
			if (recordStore.getRecordSize(1) == 0) {
				recordStore.closeRecordStore();
				return false;
			}
			ShopMenu.purchaseCounts = recordStore.getRecord(1);
			recordStore.closeRecordStore();
			System.gc();
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * Stores "sb4_l1" and "sb4_l2" take a full save in slot 0 or 1; any other name gets the slot
	 * summary of the slot saved last.
	 */
	public final boolean saveGame(String storeName) {
		try {
			recordStore = RecordStore.openRecordStore(storeName, true);
			boolean createNew = false;
			if (recordStore.getNumRecords() < 1) {
				createNew = true;
			}
			byte[] data;
			if (storeName.equals("sb4_l1")) {
				saveSlot = 0;
				data = serializeGame();
			} else if (storeName.equals("sb4_l2")) {
				saveSlot = 1;
				data = serializeGame();
			} else {
				// Reached for "sb4_llv" and any unlisted name; saveSlot still holds the slot of
				// the last full save, or 0 if none was written.
				data = serializeSlot(saveSlot);
			}
			if (createNew) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception ex) {
			return false;
		}
		// After a full save the summary store is written too, so the summary always follows the
		// last full save; a name of "sb4_llv" ends the recursion.
		if (!storeName.equals("sb4_llv") && !saveGame("sb4_llv")) {
			return false;
		}
		return true;
	}

	/**
	 * Reads record 1 of the named store; "sb4_llv" is parsed as the slot summary and every other
	 * name as a full save.
	 */
	public final boolean loadGame(String storeName) {
		try {
			recordStore = RecordStore.openRecordStore(storeName, true);
			if (recordStore.getNumRecords() < 1) {
				recordStore.closeRecordStore();
				return false;
			}
			if (recordStore.getRecordSize(1) == 0) {
				recordStore.closeRecordStore();
				return false;
			}
			byte[] data = recordStore.getRecord(1);
			DataInputStream datar = new DataInputStream(new ByteArrayInputStream(data));
			if (storeName.equals("sb4_llv")) {
				readSlotSummary(datar);
			} else {
				readGame(datar);
			}
			recordStore.closeRecordStore();
			recordStore = null;
			System.gc();
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * Updates row slotIndex of slotData from the current party, then writes the slot byte followed
	 * by both rows, 15 bytes in all, in the layout readSlotSummary reads.
	 */
	private static byte[] serializeSlot(int slotIndex) {
		slot = (byte) slotIndex;
		slotData[slotIndex][0] = (byte) PartyManager.partyMembers.length;
		for (byte i = 0; i < PartyManager.partyMembers.length; i++) {
			// Example: with members 4 and 2, row bytes 1 and 2 get member 4 and its level, and
			// bytes 3 and 4 get member 2 and its level.
			slotData[slotIndex][(i << 1) + 1] = PartyManager.partyMembers[i];
			slotData[slotIndex][(i << 1) + 2] = (byte) PartyManager.unitLevel[PartyManager.partyMembers[i]];
		}
		byte[] result = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream datao = new DataOutputStream(baos);
		try {
			datao.writeByte(slotIndex);
			for (byte i = 0; i < slotData.length; i++) {
				for (byte j = 0; j < slotData[i].length; j++) {
					datao.writeByte(slotData[i][j]);
				}
			}
			result = baos.toByteArray();
			datao.close();
			baos.close();
		} catch (IOException ex) {
		}
		return result;
	}

	/**
	 * Writes the full save; every field order here is mirrored by readGame, and a thrown
	 * IOException leaves the result null.
	 */
	private static byte[] serializeGame() {
		byte[] result = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream datao = new DataOutputStream(baos);
		try {
			datao.writeByte(currentLevel);
			if (flags != null) {
				datao.writeByte(flags.length);
				for (int i = 0; i < flags.length; i++) {
					datao.writeBoolean(flags[i]);
				}
			} else {
				datao.writeByte(0);
			}
			// Pinned objects with a nonzero group go to the first list and unpinned solid objects
			// to the second; objects must hold no null entry for this pass.
			byte groupCount = 0;
			byte persistentCount = 0;
			for (int i = 0; i < getInstance().objects.length; i++) {
				if (getInstance().objects[i].pinned) {
					if (getInstance().objects[i].group != 0) {
						groupCount++;
					}
				} else if (getInstance().objects[i].solidBody) {
					persistentCount++;
				}
			}
			datao.writeByte(groupCount);
			if (groupCount > 0) {
				for (int i = 0; i < getInstance().objects.length; i++) {
					if (getInstance().objects[i].pinned && getInstance().objects[i].group != 0) {
						datao.writeByte(getInstance().objects[i].group);
						// Every pinned object with a nonzero group must be a Monster, since its
						// kind is written through this cast; otherwise the cast throws and
						// saveGame reports failure.
						datao.writeShort(getInstance().objects[i].posX);
						datao.writeShort(getInstance().objects[i].posY);
						datao.writeByte(getInstance().objects[i].sequence);
						datao.writeByte(((Monster) getInstance().objects[i]).kind);
					}
				}
			}
			datao.writeByte(persistentCount);
			if (persistentCount > 0) {
				for (int i = 0; i < getInstance().objects.length; i++) {
					if (!getInstance().objects[i].pinned && getInstance().objects[i].solidBody) {
						datao.writeByte(getInstance().objects[i].group);
						datao.writeShort(getInstance().objects[i].posX);
						datao.writeShort(getInstance().objects[i].posY);
						datao.writeByte(getInstance().objects[i].sequence);
						datao.writeBoolean(!getInstance().objects[i].hidden);
					}
				}
			}
			// Fixed-length blocks with no length prefix; readGame fills the arrays of the same
			// sizes.
			for (short i = 0; i < itemCounts.length; i++) {
				datao.writeByte(itemCounts[i]);
			}
			for (short i = 0; i < switches.length; i++) {
				datao.writeByte(switches[i]);
			}
			for (short i = 0; i < eventFlags.length; i++) {
				datao.writeBoolean(eventFlags[i]);
			}
			datao.writeByte(PartyManager.partyMembers.length);
			for (byte i = 0; i < PartyManager.partyMembers.length; i++) {
				datao.writeByte(PartyManager.partyMembers[i]);
			}
			// Position and sequence of the active unit; readGame reads them back into savedX,
			// savedY and savedSequence.
			datao.writeShort(PartyManager.units[PartyManager.activeUnit].posX);
			datao.writeShort(PartyManager.units[PartyManager.activeUnit].posY);
			datao.writeByte(PartyManager.units[PartyManager.activeUnit].sequence);
			datao.writeInt(PartyManager.gold);
			for (byte i = 0; i < PartyManager.equipSlots.length; i++) {
				for (byte j = 0; j < PartyManager.equipSlots[i].length; j++) {
					for (byte k = 0; k < PartyManager.equipSlots[i][j].length; k++) {
						datao.writeByte(PartyManager.equipSlots[i][j][k]);
					}
				}
			}
			for (byte i = 0; i < PartyManager.bags.length; i++) {
				for (byte j = 0; j < PartyManager.bags[i].length; j++) {
					// Each bag list carries a short length, and every entry's shorts follow;
					// readGame expects exactly three shorts per entry.
					datao.writeShort(PartyManager.bags[i][j].length);
					for (short k = 0; k < PartyManager.bags[i][j].length; k++) {
						for (byte l = 0; l < PartyManager.bags[i][j][k].length; l++) {
							datao.writeShort(PartyManager.bags[i][j][k][l]);
						}
					}
				}
			}
			datao.writeByte(PartyManager.getInstance().bagIndex);
			// Read back by readGame into GameScene.resumeFlying.
			datao.writeBoolean(PartyManager.flying);
			for (byte i = 0; i < PartyManager.unitExp.length; i++) {
				datao.writeInt(PartyManager.unitExp[i]);
			}
			for (byte i = 0; i < PartyManager.unitLevel.length; i++) {
				datao.writeByte(PartyManager.unitLevel[i]);
			}
			for (byte i = 0; i < PartyManager.currentHp.length; i++) {
				datao.writeShort(PartyManager.currentHp[i]);
			}
			for (byte i = 0; i < PartyManager.currentMp.length; i++) {
				datao.writeShort(PartyManager.currentMp[i]);
			}
			for (byte i = 0; i < PartyManager.rage.length; i++) {
				datao.writeShort(PartyManager.rage[i]);
			}
			result = baos.toByteArray();
			datao.close();
			baos.close();
		} catch (IOException ex) {
		}
		return result;
	}

	/**
	 * Reads the 15-byte summary that serializeSlot writes: slot byte, then both 7-byte rows.
	 */
	private static void readSlotSummary(DataInputStream datar) {
		try {
			slot = datar.readByte();
			for (byte i = 0; i < slotData.length; i++) {
				for (byte j = 0; j < slotData[i].length; j++) {
					slotData[i][j] = datar.readByte();
				}
			}
		} catch (IOException ex) {
		}
	}

	/**
	 * Reads the layout serializeGame writes; PartyManager.getInstance() is called before any of
	 * its static arrays are filled.
	 */
	private void readGame(DataInputStream datar) {
		PartyManager.getInstance();
		try {
			// The level byte sets both currentLevel and pendingLevel; mapId is not changed here.
			pendingLevel = currentLevel = datar.readByte();
			byte flagCount;
			if ((flagCount = datar.readByte()) > 0) {
				flags = new boolean[flagCount];
				for (int i = 0; i < flagCount; i++) {
					flags[i] = datar.readBoolean();
				}
			}
			byte monsterCount;
			if ((monsterCount = datar.readByte()) > 0) {
				// First object list from the save: group, x, y, sequence and kind per row.
				savedMonsters = new short[monsterCount][5];
				for (byte i = 0; i < monsterCount; i++) {
					savedMonsters[i][0] = datar.readByte();
					savedMonsters[i][1] = datar.readShort();
					savedMonsters[i][2] = datar.readShort();
					savedMonsters[i][3] = datar.readByte();
					savedMonsters[i][4] = datar.readByte();
				}
			}
			byte actorCount;
			if ((actorCount = datar.readByte()) > 0) {
				savedActors = new short[actorCount][5];
				for (byte i = 0; i < actorCount; i++) {
					savedActors[i][0] = datar.readByte();
					savedActors[i][1] = datar.readShort();
					savedActors[i][2] = datar.readShort();
					savedActors[i][3] = datar.readByte();
					// Visibility is kept as 1 or 0 so both tables share the short[][5] shape.
					savedActors[i][4] = datar.readBoolean() ? (short) 1 : (short) 0;
				}
			}
			for (short i = 0; i < itemCounts.length; i++) {
				itemCounts[i] = datar.readByte();
			}
			for (short i = 0; i < switches.length; i++) {
				switches[i] = datar.readByte();
			}
			for (short i = 0; i < eventFlags.length; i++) {
				eventFlags[i] = datar.readBoolean();
			}
			byte memberCount;
			PartyManager.partyMembers = new byte[memberCount = datar.readByte()];
			for (byte i = 0; i < memberCount; i++) {
				PartyManager.partyMembers[i] = datar.readByte();
			}
			// The first stored member becomes the active unit; an empty party throws here, which
			// loadGame turns into false.
			PartyManager.activeUnit = PartyManager.partyMembers[0];
			savedX = datar.readShort();
			savedY = datar.readShort();
			// Receives the byte serializeGame wrote from the active unit's sequence.
			savedSequence = datar.readByte();
			PartyManager.gold = datar.readInt();
			for (byte i = 0; i < PartyManager.equipSlots.length; i++) {
				for (byte j = 0; j < PartyManager.equipSlots[i].length; j++) {
					for (byte k = 0; k < PartyManager.equipSlots[i][j].length; k++) {
						PartyManager.equipSlots[i][j][k] = datar.readByte();
					}
				}
			}
			for (byte i = 0; i < PartyManager.bags.length; i++) {
				for (byte j = 0; j < PartyManager.bags[i].length; j++) {
					// Each bag list is reallocated with the stored length and three shorts per
					// entry.
					PartyManager.bags[i][j] = new short[datar.readShort()][3];
					for (short k = 0; k < PartyManager.bags[i][j].length; k++) {
						for (byte l = 0; l < PartyManager.bags[i][j][k].length; l++) {
							PartyManager.bags[i][j][k][l] = datar.readShort();
						}
					}
				}
			}
			// The stored bag index is applied through setBag.
			PartyManager.getInstance().setBag(datar.readByte());
			GameScene.resumeFlying = datar.readBoolean();
			for (byte i = 0; i < PartyManager.unitExp.length; i++) {
				PartyManager.unitExp[i] = datar.readInt();
			}
			for (byte i = 0; i < PartyManager.unitLevel.length; i++) {
				PartyManager.unitLevel[i] = datar.readByte();
			}
			for (byte i = 0; i < PartyManager.currentHp.length; i++) {
				PartyManager.currentHp[i] = datar.readShort();
			}
			for (byte i = 0; i < PartyManager.currentMp.length; i++) {
				PartyManager.currentMp[i] = datar.readShort();
			}
			for (byte i = 0; i < PartyManager.rage.length; i++) {
				PartyManager.rage[i] = datar.readShort();
			}
		} catch (IOException ex) {
		}
	}
}
