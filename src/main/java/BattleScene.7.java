/*
 * Holds the state of one battle: reset puts it into its opening state, and addProjectile records
 * events into a fixed pool of slots while applying each event's effect to the unit it targets.
 * Both work on two tables of unit rows, armyLayout and altLanes, where [i][2][0] is an effect kind
 * and [i][2][1] a base amount. Column 1 of each event says which table column 2 indexes. reset
 * picks activeUnit from enemyUnits and refills the kind and amount of every occupied armyLayout
 * row. addProjectile creates the slot pool on first use through ensureArrays and always ends with
 * markTweensPending, even when no slot was free.
 */
import javax.microedition.lcdui.Image;

public final class BattleScene implements Scene {
	/**
	 * Set true by reset.
	 */
	private boolean battleStarted = false;
	// ===== Battle scene state =====
	private byte phase;
	private byte mode;
	private boolean active = false;
	public byte state = 0;
	public byte step = 0;
	public byte cursor = 0;
	private Image[] enemyImages;
	private Sprite[] enemyUnits;
	/**
	 * Target of eventType 1 in addProjectile; reset sets it from enemyUnits[currentEnemy].
	 */
	private Sprite activeUnit;
	/**
	 * Target of eventType 2 in addProjectile, read for its spawnIndex and type.
	 */
	private Sprite secondTower;
	/**
	 * Rows of unit data: [i][0][0] of -1 marks an empty row, [i][2][0] holds an effect kind and
	 * [i][2][1] a base amount that addProjectile scales and reset refills.
	 */
	private short[][][] armyLayout;
	/**
	 * Same row layout as armyLayout, used when a unit's type is 1 or eventType is 8; its effect
	 * kinds run up to 6.
	 */
	private short[][][] altLanes;
	private byte currentEnemy = 0;
	private boolean battleOver2 = false;
	private byte selectedSlot = 0;
	/**
	 * Pool of event slots with these columns: 0 state (0 means free), 1 source table (0
	 * armyLayout, 1 altLanes), 2 row in that table, 3 scaled amount, 4 and 5 start point, 6 and 7
	 * end point, 8 display kind. Null until ensureArrays runs.
	 */
	private int[][] eventQueue;
	/**
	 * One byte per event slot, parallel to eventQueue; set to 43 whenever addProjectile fills that
	 * slot.
	 */
	private byte[] flags;

	/**
	 * Fills a free eventQueue slot for each target, applies the scaled value to that target
	 * and records which display kind the entry uses.
	 */
	private void addProjectile(final byte eventType, final byte element, final byte hitTimerIndex, final int fromX, final int fromY, final int toX, final int toY, final byte initialState) {
					// Must run before any scan, because the slot pool is created lazily and the
					// first call would otherwise index a null eventQueue.
					ensureArrays();
					// eventType chooses the targets: 1 targets activeUnit, 2 secondTower, 7 every
					// occupied armyLayout row and 8 every occupied altLanes row. Any other value
					// records nothing and only reaches markTweensPending.
					switch (eventType) {
						case 1:
							// spawnIndex is the row in whichever table the unit's type selects:
							// type 0 reads armyLayout and type 1 reads altLanes. Any other type
							// adds no event.
							final short asIndex = (short) activeUnit.spawnIndex;
							switch (activeUnit.type) {
								case 0:
									for (byte k = 0; k < eventQueue.length; k++) {
										// A slot is free while column 0 is zero. The first free
										// slot is taken and the loop breaks, so each target uses
										// at most one slot. When all 30 slots are busy, the target
										// gets no entry and its effect is not applied.
										if (eventQueue[k][0] == 0) {
											flags[k] = 43;
											eventQueue[k][1] = 0;
											eventQueue[k][2] = asIndex;
											// The amount is the row's base amount scaled by
											// hitTimerIndex as a percentage, truncated by integer
											// division: base 80 at 150 gives 80*150/100 = 120, and
											// base 33 at 50 gives 16. The product is computed in
											// int before the cast to short.
											eventQueue[k][3] = (short) (armyLayout[asIndex][2][1] * hitTimerIndex / 100);
											eventQueue[k][4] = (short) fromX;
											eventQueue[k][5] = (short) fromY;
											eventQueue[k][6] = (short) toX;
											eventQueue[k][7] = (short) toY;
											// Column 0 is written after the other fields and holds
											// initialState. If initialState is 0 the slot stays
											// marked free, and the next target can take it again.
											eventQueue[k][0] = initialState;
											// The effect kind decides how the scaled amount
											// reaches the unit. Kinds 0 and 1 pass it negated to
											// adjustStatusTurns and kind 3 passes it unchanged.
											// Kinds 2 and 4 change nothing here.
											switch (armyLayout[asIndex][2][0]) {
												case 0:
												case 1:
													adjustStatusTurns(asIndex, -eventQueue[k][3]);
													break;
												case 3:
													adjustStatusTurns(asIndex, eventQueue[k][3]);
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
													switch (armyLayout[asIndex][2][0]) {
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
													switch (armyLayout[asIndex][2][0]) {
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
													switch (armyLayout[asIndex][2][0]) {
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
											flags[k] = 43;
											// Column 1 set to 1 marks the entry as coming from
											// altLanes, so column 2 is read as an altLanes row.
											eventQueue[k][1] = 1;
											eventQueue[k][2] = asIndex;
											eventQueue[k][3] = (short) (altLanes[asIndex][2][1] * hitTimerIndex / 100);
											eventQueue[k][4] = (short) fromX;
											eventQueue[k][5] = (short) fromY;
											eventQueue[k][6] = (short) toX;
											eventQueue[k][7] = (short) toY;
											eventQueue[k][0] = initialState;
											// altLanes rows support more kinds than armyLayout
											// rows. Besides the 0, 1 and 3 handling through
											// adjustEnemyStatusTurns, kind 4 feeds addMp, kind 5
											// addRage and kind 6 clearEffect, each with the
											// positive amount.
											switch (altLanes[asIndex][2][0]) {
												case 0:
												case 1:
													adjustEnemyStatusTurns(asIndex, -eventQueue[k][3]);
													break;
												case 3:
													adjustEnemyStatusTurns(asIndex, eventQueue[k][3]);
													break;
												case 4:
													addMp(asIndex, eventQueue[k][3]);
													break;
												case 5:
													addRage(asIndex, eventQueue[k][3]);
													break;
												case 6:
													clearEffect(asIndex, eventQueue[k][3]);
													break;
											}
											// Same display mapping as the armyLayout branch,
											// except that kind 5 is grouped with 3 and 4, and kind
											// 6 always shows as 6 whatever the element.
											switch (element) {
												case 0:
													switch (altLanes[asIndex][2][0]) {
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
													switch (altLanes[asIndex][2][0]) {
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
													switch (altLanes[asIndex][2][0]) {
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
							// Same steps as eventType 1, except that the target row comes from
							// secondTower instead of activeUnit.
							final short towerIndex = (short) secondTower.spawnIndex;
							switch (secondTower.type) {
								case 0:
									for (byte k = 0; k < eventQueue.length; k++) {
										if (eventQueue[k][0] == 0) {
											flags[k] = 43;
											eventQueue[k][1] = 0;
											eventQueue[k][2] = towerIndex;
											eventQueue[k][3] = (short) (armyLayout[towerIndex][2][1] * hitTimerIndex / 100);
											eventQueue[k][4] = (short) fromX;
											eventQueue[k][5] = (short) fromY;
											eventQueue[k][6] = (short) toX;
											eventQueue[k][7] = (short) toY;
											eventQueue[k][0] = initialState;
											switch (armyLayout[towerIndex][2][0]) {
												case 0:
												case 1:
													adjustStatusTurns(towerIndex, -eventQueue[k][3]);
													break;
												case 3:
													adjustStatusTurns(towerIndex, eventQueue[k][3]);
													break;
											}
											switch (element) {
												case 0:
													switch (armyLayout[towerIndex][2][0]) {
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
													switch (armyLayout[towerIndex][2][0]) {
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
													switch (armyLayout[towerIndex][2][0]) {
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
											flags[k] = 43;
											eventQueue[k][1] = 1;
											eventQueue[k][2] = towerIndex;
											eventQueue[k][3] = (short) (altLanes[towerIndex][2][1] * hitTimerIndex / 100);
											eventQueue[k][4] = (short) fromX;
											eventQueue[k][5] = (short) fromY;
											eventQueue[k][6] = (short) toX;
											eventQueue[k][7] = (short) toY;
											eventQueue[k][0] = initialState;
											switch (altLanes[towerIndex][2][0]) {
												case 0:
												case 1:
													adjustEnemyStatusTurns(towerIndex, -eventQueue[k][3]);
													break;
												case 3:
													adjustEnemyStatusTurns(towerIndex, eventQueue[k][3]);
													break;
												case 4:
													addMp(towerIndex, eventQueue[k][3]);
													break;
												case 5:
													addRage(towerIndex, eventQueue[k][3]);
													break;
												case 6:
													clearEffect(towerIndex, eventQueue[k][3]);
													break;
											}
											switch (element) {
												case 0:
													switch (altLanes[towerIndex][2][0]) {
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
													switch (altLanes[towerIndex][2][0]) {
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
													switch (altLanes[towerIndex][2][0]) {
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
							// Every armyLayout row whose [k][0][0] is not -1 gets its own slot,
							// and all of them share the same start and end coordinates. Rows
							// marked -1 are skipped.
							for (byte k = 0; k < armyLayout.length; k++) {
								if (armyLayout[k][0][0] != -1) {
									for (byte k2 = 0; k2 < eventQueue.length; k2++) {
										if (eventQueue[k2][0] == 0) {
											flags[k2] = 43;
											eventQueue[k2][1] = 0;
											eventQueue[k2][2] = k;
											eventQueue[k2][3] = (short) (armyLayout[k][2][1] * hitTimerIndex / 100);
											eventQueue[k2][4] = (short) fromX;
											eventQueue[k2][5] = (short) fromY;
											eventQueue[k2][6] = (short) toX;
											eventQueue[k2][7] = (short) toY;
											eventQueue[k2][0] = initialState;
											switch (armyLayout[k][2][0]) {
												case 0:
												case 1:
													adjustStatusTurns(k, -eventQueue[k2][3]);
													break;
												case 3:
													adjustStatusTurns(k, eventQueue[k2][3]);
													break;
											}
											switch (element) {
												case 0:
													switch (armyLayout[k][2][0]) {
														case 0:
															eventQueue[k2][8] = 0;
															break;
														case 1:
															eventQueue[k2][8] = 1;
															break;
														case 2:
															eventQueue[k2][8] = 2;
															break;
														case 3:
														case 4:
															eventQueue[k2][8] = 3;
															break;
													}
													break;
												case 1:
													switch (armyLayout[k][2][0]) {
														case 0:
														case 1:
															eventQueue[k2][8] = 0;
															break;
														case 2:
															eventQueue[k2][8] = 2;
															break;
														case 3:
														case 4:
															eventQueue[k2][8] = 3;
															break;
													}
													break;
												case 2:
													switch (armyLayout[k][2][0]) {
														case 0:
														case 1:
															eventQueue[k2][8] = 1;
															break;
														case 2:
															eventQueue[k2][8] = 2;
															break;
														case 3:
														case 4:
															eventQueue[k2][8] = 4;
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
							// Same as eventType 7, but for altLanes rows, with column 1 set to 1.
							for (byte k = 0; k < altLanes.length; k++) {
								if (altLanes[k][0][0] != -1) {
									for (byte k2 = 0; k2 < eventQueue.length; k2++) {
										if (eventQueue[k2][0] == 0) {
											flags[k2] = 43;
											eventQueue[k2][1] = 1;
											eventQueue[k2][2] = k;
											eventQueue[k2][3] = (short) (altLanes[k][2][1] * hitTimerIndex / 100);
											eventQueue[k2][4] = (short) fromX;
											eventQueue[k2][5] = (short) fromY;
											eventQueue[k2][6] = (short) toX;
											eventQueue[k2][7] = (short) toY;
											eventQueue[k2][0] = initialState;
											// This all-targets path applies kinds 0, 1, 3 and 4
											// only. Rows of kind 5 or 6 still get a slot, but no
											// addRage or clearEffect call is made.
											switch (altLanes[k][2][0]) {
												case 0:
												case 1:
													adjustEnemyStatusTurns(k, -eventQueue[k2][3]);
													break;
												case 3:
													adjustEnemyStatusTurns(k, eventQueue[k2][3]);
													break;
												case 4:
													addMp(k, eventQueue[k2][3]);
													break;
											}
											switch (element) {
												case 0:
													// The display mapping here covers kinds 0 to 4 only,
													// so for kinds 5 and 6 column 8 is not written.
													switch (altLanes[k][2][0]) {
														case 0:
															eventQueue[k2][8] = 0;
															break;
														case 1:
															eventQueue[k2][8] = 1;
															break;
														case 2:
															eventQueue[k2][8] = 2;
															break;
														case 3:
														case 4:
															eventQueue[k2][8] = 3;
															break;
													}
													break;
												case 1:
													switch (altLanes[k][2][0]) {
														case 0:
														case 1:
															eventQueue[k2][8] = 0;
															break;
														case 2:
															eventQueue[k2][8] = 2;
															break;
														case 3:
														case 4:
															eventQueue[k2][8] = 3;
															break;
													}
													break;
												case 2:
													switch (altLanes[k][2][0]) {
														case 0:
														case 1:
															eventQueue[k2][8] = 1;
															break;
														case 2:
															eventQueue[k2][8] = 2;
															break;
														case 3:
														case 4:
															eventQueue[k2][8] = 4;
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
					// Runs on every call, whatever eventType was and however many slots were
					// filled.
					markTweensPending();
				}
	/**
	 * Puts the battle into its opening state.
	 */
	public final void reset() {
		// The unit at currentEnemy becomes activeUnit, so later eventType 1 calls use its
		// spawnIndex and type.
		activeUnit = enemyUnits[currentEnemy];
		for (byte j = 0; j < armyLayout.length; j++) {
			if (armyLayout[j][0][0] != -1) {
				// Every occupied row gets effect kind 1 and an amount from getStatusTurns. With
				// kind 1, a later addProjectile on that row passes the scaled amount negated to
				// adjustStatusTurns. Rows marked -1 are skipped and keep their old values.
				armyLayout[j][2][0] = 1;
				armyLayout[j][2][1] = (short) getStatusTurns(j);
			}
		}
		// cursor starts at 1, and seekLabel(-1) runs before phase and mode take their opening
		// values.
		cursor = 1;
		seekLabel(-1);
		phase = 2;
		mode = 9;
		this.battleStarted = true;
	}

	/**
	 * Allocates 30 event slots of 10 int columns and a matching 30-entry flags array, only once.
	 * Both arrays are created together, so checking eventQueue alone is enough. Later calls keep
	 * the existing slots and their contents.
	 */
	private void ensureArrays() {
		if (this.eventQueue == null) {
			this.eventQueue = new int[30][10];
			this.flags = new byte[30];
		}
	}
}
