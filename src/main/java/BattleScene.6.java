/**
 * Runs scripted battle steps over groups of unit sprites. Each step names a target: the active
 * unit, the second tower, one or all city units, all player or enemy units, only occupied army or
 * lane rows, or city units on screen. The step then queues an event for that target, moves it, or
 * shows or hides it. Events go into the shared eventQueue slot table, with eventState holding each
 * slot's starting state. Pending per-unit command sets in armyLayout and altLanes are copied into
 * the queue by queueTimedEvent, then applied from GameData.battleFrames and cleared by
 * executeCommands. Steps that finish at once call advancePc, while steps that queue work call
 * markTweensPending instead.
 */
public final class BattleScene implements Scene {

	private byte battleComplete;
	/**
	 * Per-unit values lowered by action code 8 of a player-side command set. They are indexed like
	 * armyLayout and never pushed below 0.
	 */
	private short[] bossSlots;
	/**
	 * Enemy-side counterpart of bossSlots, lowered by code 8 of an altLanes command set and
	 * clamped at 0.
	 */
	private short[] altBossSlots;
	private Sprite[] playerUnits;
	private Sprite[] enemyUnits;
	private Sprite[] cityUnits;
	/**
	 * Sprite addressed by target 1. Its type picks the side (0 reads armyLayout and playerBuffs, 1
	 * reads altLanes and altShapePositions) and its spawnIndex picks the row.
	 */
	private Sprite activeUnit;
	/**
	 * Sprite addressed by target 2, resolved the same way as activeUnit.
	 */
	private Sprite secondTower;
	/**
	 * Per player unit x,y pairs used by applyPositions; row i belongs to playerUnits[i].
	 */
	private short[][] playerBuffs;
	/**
	 * Per enemy unit x,y pairs used by applyPositions; row i belongs to enemyUnits[i].
	 */
	private short[][] altShapePositions;
	/**
	 * Player-side rows matched by index to playerUnits. [i][0][0] == -1 marks an empty row, and
	 * [i][3][0] holds the pending command set, where 0 means none. [i][1] and [i][4..9] receive
	 * action amounts paired with the set's shared value.
	 */
	private short[][][] armyLayout;
	/**
	 * Enemy-side counterpart of armyLayout, matched by index to enemyUnits and to altBossSlots.
	 */
	private short[][][] altLanes;
	/**
	 * Reset to 0 by every queueTimedEvent call, whatever it finds.
	 */
	private byte toggle = 0;
	private byte cursor2 = 0;
	/**
	 * Accumulates the field argument of each queueTimedEvent call that found no pending command
	 * set.
	 */
	private int idleCount;
	// Event slots; entry [0] holds the role, 0 marks a free slot.
	private int[][] eventQueue;
	/**
	 * Starting state per event slot: 26 for plain events from queueEvent, 50 for timed events from
	 * queueTimedEvent.
	 */
	private byte[] eventState;

	/**
	 * Adds one row per addressed sprite: role in [0], side in [1] (0 player, 1 enemy, 2 city),
	 * index in [2] and the two params in [3] and [4]. Each row takes the first free slot, and if
	 * none is free that sprite's event is dropped without notice. Example: target 5 with three
	 * player units and slots 0 and 2 taken fills slots 1, 3 and 4 with indices 0, 1 and 2.
	 */
	private void queueEvent(byte type, int param1, int param2, byte role) {
		ensureArrays();
		switch (type) {
			case 1: {
				for (byte i = 0; i < eventQueue.length; i++) {
					if (eventQueue[i][0] == 0) {
						eventState[i] = 26;
						eventQueue[i][0] = role;
						// Side and index are read from the sprite now, so the event stays tied to
						// the unit activeUnit points at when queued.
						eventQueue[i][1] = activeUnit.type;
						eventQueue[i][2] = activeUnit.spawnIndex;
						eventQueue[i][3] = param1;
						eventQueue[i][4] = param2;
						break;
					}
				}
				break;
			}
			case 2: {
				for (byte i = 0; i < eventQueue.length; i++) {
					if (eventQueue[i][0] == 0) {
						eventState[i] = 26;
						eventQueue[i][0] = role;
						eventQueue[i][1] = secondTower.type;
						eventQueue[i][2] = secondTower.spawnIndex;
						eventQueue[i][3] = param1;
						eventQueue[i][4] = param2;
						break;
					}
				}
				break;
			}
			case 3: {
				for (byte i = 0; i < eventQueue.length; i++) {
					if (eventQueue[i][0] == 0) {
						eventState[i] = 26;
						eventQueue[i][0] = role;
						// Target 3 always means city unit 0, recorded with side 2.
						eventQueue[i][1] = 2;
						eventQueue[i][2] = 0;
						eventQueue[i][3] = param1;
						eventQueue[i][4] = param2;
						break;
					}
				}
				break;
			}
			case 4: {
				// One row per city unit, whether or not it is visible or on screen.
				for (byte i = 0; i < cityUnits.length; i++) {
					byte j = 0;
					while (j < eventQueue.length) {
						if (eventQueue[j][0] == 0) {
							eventState[j] = 26;
							eventQueue[j][0] = role;
							eventQueue[j][1] = 2;
							eventQueue[j][2] = i;
							eventQueue[j][3] = param1;
							eventQueue[j][4] = param2;
							break;
						}
						j++;
					}
				}
				break;
			}
			case 5: {
				for (byte i = 0; i < playerUnits.length; i++) {
					byte j = 0;
					while (j < eventQueue.length) {
						if (eventQueue[j][0] == 0) {
							eventState[j] = 26;
							eventQueue[j][0] = role;
							eventQueue[j][1] = 0;
							eventQueue[j][2] = i;
							eventQueue[j][3] = param1;
							eventQueue[j][4] = param2;
							break;
						}
						j++;
					}
				}
				break;
			}
			case 6: {
				for (byte i = 0; i < enemyUnits.length; i++) {
					byte j = 0;
					while (j < eventQueue.length) {
						if (eventQueue[j][0] == 0) {
							eventState[j] = 26;
							eventQueue[j][0] = role;
							eventQueue[j][1] = 1;
							eventQueue[j][2] = i;
							eventQueue[j][3] = param1;
							eventQueue[j][4] = param2;
							break;
						}
						j++;
					}
				}
				break;
			}
			case 7: {
				for (byte i = 0; i < armyLayout.length; i++) {
					// Rows marked -1 are skipped, so only occupied player slots get events.
					if (armyLayout[i][0][0] != -1) {
						for (byte j = 0; j < eventQueue.length; j++) {
							if (eventQueue[j][0] == 0) {
								eventState[j] = 26;
								eventQueue[j][0] = role;
								eventQueue[j][1] = 0;
								eventQueue[j][2] = i;
								eventQueue[j][3] = param1;
								eventQueue[j][4] = param2;
								break;
							}
						}
					}
				}
				break;
			}
			case 8: {
				for (byte i = 0; i < altLanes.length; i++) {
					if (altLanes[i][0][0] != -1) {
						for (byte j = 0; j < eventQueue.length; j++) {
							if (eventQueue[j][0] == 0) {
								eventState[j] = 26;
								eventQueue[j][0] = role;
								eventQueue[j][1] = 1;
								eventQueue[j][2] = i;
								eventQueue[j][3] = param1;
								eventQueue[j][4] = param2;
								break;
							}
						}
					}
				}
				break;
			}
			case 9: {
				for (byte i = 0; i < cityUnits.length; i++) {
					// Only city units that report being on screen at queue time get a row.
					if (cityUnits[i].isOnScreen()) {
						for (byte j = 0; j < eventQueue.length; j++) {
							if (eventQueue[j][0] == 0) {
								eventState[j] = 26;
								eventQueue[j][0] = role;
								eventQueue[j][1] = 2;
								eventQueue[j][2] = i;
								eventQueue[j][3] = param1;
								eventQueue[j][4] = param2;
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
	 * (city units) and unknown targets move nothing but still call advancePc.
	 */
	private void applyPositions(byte target) {
		switch (target) {
			case 1: {
				// Type 0 reads playerBuffs and type 1 reads altShapePositions by spawnIndex; any
				// other type leaves the sprite where it is.
				switch (activeUnit.type) {
					case 0: {
						activeUnit.setPosition(playerBuffs[activeUnit.spawnIndex][0], playerBuffs[activeUnit.spawnIndex][1]);
						break;
					}
					case 1: {
						activeUnit.setPosition(altShapePositions[activeUnit.spawnIndex][0], altShapePositions[activeUnit.spawnIndex][1]);
						break;
					}
				}
				break;
			}
			case 2: {
				switch (secondTower.type) {
					case 0: {
						secondTower.setPosition(playerBuffs[secondTower.spawnIndex][0], playerBuffs[secondTower.spawnIndex][1]);
						break;
					}
					case 1: {
						secondTower.setPosition(altShapePositions[secondTower.spawnIndex][0], altShapePositions[secondTower.spawnIndex][1]);
						break;
					}
				}
				break;
			}
			case 5: {
				for (byte i = 0; i < playerUnits.length; i++) {
					playerUnits[i].setPosition(playerBuffs[i][0], playerBuffs[i][1]);
				}
				break;
			}
			case 6: {
				for (byte i = 0; i < enemyUnits.length; i++) {
					enemyUnits[i].setPosition(altShapePositions[i][0], altShapePositions[i][1]);
				}
				break;
			}
			case 7: {
				// Loops over armyLayout but indexes playerUnits and playerBuffs, so both must be
				// at least as long as armyLayout.
				for (byte i = 0; i < armyLayout.length; i++) {
					if (armyLayout[i][0][0] != -1) {
						playerUnits[i].setPosition(playerBuffs[i][0], playerBuffs[i][1]);
					}
				}
				break;
			}
			case 8: {
				for (byte i = 0; i < altLanes.length; i++) {
					if (altLanes[i][0][0] != -1) {
						enemyUnits[i].setPosition(altShapePositions[i][0], altShapePositions[i][1]);
					}
				}
				break;
			}
		}
		// Always reached, so a script step is consumed even when nothing moved.
		advancePc();
	}

	/**
	 * Shows the addressed sprites when phaseId is 1 and hides them for any other value, then steps
	 * on. Target 3 touches only cityUnits[0], and unknown targets change nothing but still
	 * advance.
	 */
	private void setActive(byte target, byte phaseId) {
		switch (target) {
			case 1: {
				activeUnit.setVisible(phaseId == 1);
				break;
			}
			case 2: {
				secondTower.setVisible(phaseId == 1);
				break;
			}
			case 3: {
				cityUnits[0].setVisible(phaseId == 1);
				break;
			}
			case 4: {
				for (byte i = 0; i < cityUnits.length; i++) {
					cityUnits[i].setVisible(phaseId == 1);
				}
				break;
			}
			case 5: {
				for (byte i = 0; i < playerUnits.length; i++) {
					playerUnits[i].setVisible(phaseId == 1);
				}
				break;
			}
			case 6: {
				for (byte i = 0; i < enemyUnits.length; i++) {
					enemyUnits[i].setVisible(phaseId == 1);
				}
				break;
			}
			case 7: {
				for (byte i = 0; i < armyLayout.length; i++) {
					if (armyLayout[i][0][0] != -1) {
						playerUnits[i].setVisible(phaseId == 1);
					}
				}
				break;
			}
			case 8: {
				for (byte i = 0; i < altLanes.length; i++) {
					if (altLanes[i][0][0] != -1) {
						enemyUnits[i].setVisible(phaseId == 1);
					}
				}
				break;
			}
			case 9: {
				for (byte i = 0; i < cityUnits.length; i++) {
					if (cityUnits[i].isOnScreen()) {
						cityUnits[i].setVisible(phaseId == 1);
					}
				}
				break;
			}
		}
		advancePc();
	}

	// Applies the pending command set of a unit (side 0 = armyLayout, 1 = altLanes)
	// and clears it afterwards.
	private void executeCommands(int actionCount, int commandIndex) {
		// actionCount picks the side, not a count: 0 uses armyLayout and bossSlots, 1 uses
		// altLanes and altBossSlots, and other values do nothing. A battleFrames row holds a
		// shared value in [0], a pair count in [1], then (code, amount) pairs from [2].
		switch (actionCount) {
			case 0: {
				short commandSetIndex = armyLayout[commandIndex][3][0];
				// Example: row {5, 2, 1, 30, 8, 12} runs two pairs. Code 1 sets armyLayout[i][1]
				// to {30, 5}, then code 8 takes 12 from bossSlots[i], so 10 becomes -2 and is
				// clamped to 0.
				for (byte actionIdx = 0; actionIdx < GameData.battleFrames[commandSetIndex][1]; actionIdx++) {
					// Codes 1 to 7 land in slots 1, 4, 5, 6, 7, 8 and 9. A later pair with the
					// same code overwrites an earlier one, and unknown codes are skipped.
					switch (GameData.battleFrames[commandSetIndex][2 + (actionIdx << 1)]) {
						case 1:
							armyLayout[commandIndex][1][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
							armyLayout[commandIndex][1][1] = GameData.battleFrames[commandSetIndex][0];
							break;
						case 2:
							armyLayout[commandIndex][4][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
							armyLayout[commandIndex][4][1] = GameData.battleFrames[commandSetIndex][0];
							break;
						case 3:
							armyLayout[commandIndex][5][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
							armyLayout[commandIndex][5][1] = GameData.battleFrames[commandSetIndex][0];
							break;
						case 4:
							armyLayout[commandIndex][6][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
							armyLayout[commandIndex][6][1] = GameData.battleFrames[commandSetIndex][0];
							break;
						case 5:
							armyLayout[commandIndex][7][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
							armyLayout[commandIndex][7][1] = GameData.battleFrames[commandSetIndex][0];
							break;
						case 6:
							armyLayout[commandIndex][8][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
							armyLayout[commandIndex][8][1] = GameData.battleFrames[commandSetIndex][0];
							break;
						case 7:
							armyLayout[commandIndex][9][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
							armyLayout[commandIndex][9][1] = GameData.battleFrames[commandSetIndex][0];
							break;
						case 8:
							bossSlots[commandIndex] -= GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
							bossSlots[commandIndex] = bossSlots[commandIndex] < 0 ? 0 : bossSlots[commandIndex];
							break;
					}
				}
				// Clearing the set index marks the unit as having nothing pending, so callers must
				// read the index before calling.
				armyLayout[commandIndex][3][0] = 0;
				armyLayout[commandIndex][3][1] = 0;
				break;
			}
			case 1: {
				short commandSetIndex = altLanes[commandIndex][3][0];
				// Same decoding as side 0, written as an if chain.
				for (byte actionIdx = 0; actionIdx < GameData.battleFrames[commandSetIndex][1]; actionIdx++) {
					if (GameData.battleFrames[commandSetIndex][2 + (actionIdx << 1)] == 1) {
						altLanes[commandIndex][1][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
						altLanes[commandIndex][1][1] = GameData.battleFrames[commandSetIndex][0];
					} else if (GameData.battleFrames[commandSetIndex][2 + (actionIdx << 1)] == 2) {
						altLanes[commandIndex][4][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
						altLanes[commandIndex][4][1] = GameData.battleFrames[commandSetIndex][0];
					} else if (GameData.battleFrames[commandSetIndex][2 + (actionIdx << 1)] == 3) {
						altLanes[commandIndex][5][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
						altLanes[commandIndex][5][1] = GameData.battleFrames[commandSetIndex][0];
					} else if (GameData.battleFrames[commandSetIndex][2 + (actionIdx << 1)] == 4) {
						altLanes[commandIndex][6][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
						altLanes[commandIndex][6][1] = GameData.battleFrames[commandSetIndex][0];
					} else if (GameData.battleFrames[commandSetIndex][2 + (actionIdx << 1)] == 5) {
						altLanes[commandIndex][7][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
						altLanes[commandIndex][7][1] = GameData.battleFrames[commandSetIndex][0];
					} else if (GameData.battleFrames[commandSetIndex][2 + (actionIdx << 1)] == 6) {
						altLanes[commandIndex][8][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
						altLanes[commandIndex][8][1] = GameData.battleFrames[commandSetIndex][0];
					} else if (GameData.battleFrames[commandSetIndex][2 + (actionIdx << 1)] == 7) {
						altLanes[commandIndex][9][0] = GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
						altLanes[commandIndex][9][1] = GameData.battleFrames[commandSetIndex][0];
					} else if (GameData.battleFrames[commandSetIndex][2 + (actionIdx << 1)] == 8) {
						altBossSlots[commandIndex] -= GameData.battleFrames[commandSetIndex][3 + (actionIdx << 1)];
						altBossSlots[commandIndex] = altBossSlots[commandIndex] < 0 ? 0 : altBossSlots[commandIndex];
					}
				}
				altLanes[commandIndex][3][0] = 0;
				altLanes[commandIndex][3][1] = 0;
				break;
			}
		}
	}

	/**
	 * Starts a timed event for each addressed unit that has a pending command set, recording the
	 * set index in [3] and four params in [4..7], then applies and clears that set. Only
	 * queueTypes 1, 2, 7 and 8 are handled; any other finds nothing. Rows here use columns up to
	 * [7], so eventQueue rows need at least eight entries.
	 */
	private void queueTimedEvent(byte queueType, int param1, int param2, int param3, int param4, byte role, byte field) {
		int found = 0;
		toggle = 0;
		switch (queueType) {
			case 1: {
				short commandSetIndex = 0;
				// A sprite type other than 0 or 1 leaves found at 0, so the call takes the idle
				// path.
				switch (activeUnit.type) {
					case 0: {
						// A set index of 0 means nothing is pending for this unit.
						if (armyLayout[activeUnit.spawnIndex][3][0] == 0) {
							found = 0;
						} else {
							found = 1;
							commandSetIndex = armyLayout[activeUnit.spawnIndex][3][0];
						}
						break;
					}
					case 1: {
						if (altLanes[activeUnit.spawnIndex][3][0] == 0) {
							found = 0;
						} else {
							found = 1;
							commandSetIndex = altLanes[activeUnit.spawnIndex][3][0];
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
							eventState[i] = 50;
							eventQueue[i][0] = role;
							eventQueue[i][1] = activeUnit.type;
							eventQueue[i][2] = activeUnit.spawnIndex;
							// The index is copied here because executeCommands clears slot 3 right
							// after.
							eventQueue[i][3] = commandSetIndex;
							eventQueue[i][4] = param1;
							eventQueue[i][5] = param2;
							eventQueue[i][6] = param3;
							eventQueue[i][7] = param4;
							executeCommands(activeUnit.type, activeUnit.spawnIndex);
							break;
						}
					}
				}
				break;
			}
			case 2: {
				short commandSetIndex = 0;
				switch (secondTower.type) {
					case 0: {
						if (armyLayout[secondTower.spawnIndex][3][0] == 0) {
							found = 0;
						} else {
							found = 1;
							commandSetIndex = armyLayout[secondTower.spawnIndex][3][0];
						}
						break;
					}
					case 1: {
						if (altLanes[secondTower.spawnIndex][3][0] == 0) {
							found = 0;
						} else {
							found = 1;
							commandSetIndex = altLanes[secondTower.spawnIndex][3][0];
						}
						break;
					}
				}
				if (found != 0) {
					for (byte i = 0; i < eventQueue.length; i++) {
						if (eventQueue[i][0] == 0) {
							eventState[i] = 50;
							eventQueue[i][0] = role;
							eventQueue[i][1] = secondTower.type;
							eventQueue[i][2] = secondTower.spawnIndex;
							eventQueue[i][3] = commandSetIndex;
							eventQueue[i][4] = param1;
							eventQueue[i][5] = param2;
							eventQueue[i][6] = param3;
							eventQueue[i][7] = param4;
							executeCommands(secondTower.type, secondTower.spawnIndex);
							break;
						}
					}
				}
				break;
			}
			case 7: {
				for (byte actionIndex = 0; actionIndex < armyLayout.length; actionIndex++) {
					// Needs both an occupied row and a pending set; each match takes its own free
					// slot.
					if (armyLayout[actionIndex][0][0] != -1 && armyLayout[actionIndex][3][0] != 0) {
						found = 1;
						for (byte i = 0; i < eventQueue.length; i++) {
							if (eventQueue[i][0] == 0) {
								eventState[i] = 50;
								eventQueue[i][0] = role;
								eventQueue[i][1] = 0;
								eventQueue[i][2] = actionIndex;
								eventQueue[i][3] = armyLayout[actionIndex][3][0];
								eventQueue[i][4] = param1;
								eventQueue[i][5] = param2;
								eventQueue[i][6] = param3;
								eventQueue[i][7] = param4;
								executeCommands(0, actionIndex);
								break;
							}
						}
					}
				}
				break;
			}
			case 8: {
				for (byte i = 0; i < altLanes.length; i++) {
					if (altLanes[i][0][0] != -1 && altLanes[i][3][0] != 0) {
						found = 1;
						for (byte j = 0; j < eventQueue.length; j++) {
							if (eventQueue[j][0] == 0) {
								eventState[j] = 50;
								eventQueue[j][0] = role;
								eventQueue[j][1] = 1;
								eventQueue[j][2] = i;
								eventQueue[j][3] = altLanes[i][3][0];
								eventQueue[j][4] = param1;
								eventQueue[j][5] = param2;
								eventQueue[j][6] = param3;
								eventQueue[j][7] = param4;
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

}
