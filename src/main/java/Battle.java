/**
 * Relocates battle units on command: issueCommand picks one unit or a whole group by a master
 * code, picks a reference position by a second code, adds an (x, y) offset, and either moves the
 * units now or writes one row per unit into eventQueue for later handling. Player units count as
 * present when their armyLayout row does not start with -1, enemy units pair with altLanes in the
 * same way, and city units count when isActive() returns true. Every call ends with one of two
 * follow-ups: advancePc() after an immediate move, or markTweensPending() after queuing, even when
 * the codes matched no branch.
 */
public final class Battle implements Screen {
    /**
     * Player units, read at the same index i as armyLayout; queued rows name them with group 0 and
     * index i.
     */
    private Unit[] playerUnits;
    /**
     * Enemy units, read at the same index i as altLanes; queued rows name them with group 1 and
     * index i.
     */
    private Unit[] enemyUnits;
    /**
     * City units. Element 0 serves as reference and master code 3, and code 9 walks only the
     * elements whose isActive() returns true; queued rows name them with group 2.
     */
    private Unit[] cityUnits;
    /**
     * The single unit behind master and reference code 1; when its move is queued, its own group
     * and index fields go into the row.
     */
    private Unit activeUnit;
    /**
     * The single unit behind master and reference code 2; queued rows copy its own group and index
     * fields, as for activeUnit.
     */
    private Unit secondTower;
    /**
     * Only armyLayout[i][0][0] is read here: -1 marks player slot i as empty, so that slot is
     * neither moved nor queued, and any other value marks it present.
     */
    private short[][][] armyLayout;
    /**
     * Uses the same test as armyLayout, but for enemyUnits: when altLanes[i][0][0] is -1, enemy i
     * is skipped.
     */
    private short[][][] altLanes;
    private byte mode = 0;
    /**
     * Rows of at least five ints. Column 0 holds the run value and doubles as the occupancy mark,
     * with 0 meaning free. Columns 1 and 2 hold the unit's group and index, and columns 3 and 4
     * hold the target x and y computed when the row was written.
     */
    private int[][] eventQueue;
    /**
     * Indexed like the eventQueue rows; each time a row is filled here, the entry with the same
     * index is set to 27.
     */
    private byte[] flags;

    /**
     * Moves the units chosen by {@code masterUnit} to the position of the units chosen by
     * {@code referenceUnit}, shifted by ({@code x}, {@code y}). Reference 10 stands for the
     * fixed point (120, 160). When {@code run} is not 0 the move is not made at once but put
     * into the first free slot of the event queue.
     */
    private void issueCommand(byte masterUnit, byte referenceUnit, int x, int y, byte run) {
        // Every branch below reads the unit arrays, eventQueue or flags, so this call comes before
        // the switch.
        ensureArrays();

        // Master codes handled: 1 activeUnit, 2 secondTower, 3 cityUnits[0], 7 present player
        // units, 8 present enemy units, 9 active city units. Any other code moves and queues
        // nothing, yet the follow-up after the switch still runs.
        switch (masterUnit) {
            case 1:
                // Reference codes for a single master: 1 activeUnit, 2 secondTower, 3
                // cityUnits[0], 10 the fixed point (120, 160). An unlisted reference code leaves
                // the unit where it is.
                switch (referenceUnit) {
                    case 1:
                        // When run is 0 the unit moves now. The target is the reference's position
                        // at this moment plus the offset, so reference 1 here shifts activeUnit by
                        // (x, y) from where it stands.
                        if (run == 0) {
                            activeUnit.moveTo(activeUnit.x + x, activeUnit.y + y);
                        } else {
                            // First-fit search: the first row whose column 0 is 0 is taken. When
                            // every row is in use, the loop ends without writing anything, and no
                            // row is stored for this command.
                            for (byte count = 0; count < eventQueue.length; count++) {
                                if (eventQueue[count][0] == 0) {
                                    flags[count] = 27;
                                    // run is non-zero in this branch, so storing it makes the row
                                    // count as taken for the next search. Setting column 0 back to
                                    // 0 is what frees a row.
                                    eventQueue[count][0] = run;
                                    eventQueue[count][1] = activeUnit.group;
                                    eventQueue[count][2] = activeUnit.index;
                                    // The target is fixed now, not when the row is handled. With
                                    // activeUnit at (50, 70), x = 10, y = -5 and run = 3, the row
                                    // becomes [3, group, index, 60, 65], even if activeUnit moves
                                    // before the row is handled.
                                    eventQueue[count][3] = activeUnit.x + x;
                                    eventQueue[count][4] = activeUnit.y + y;
                                    // Leaving right after the first free row keeps one row per
                                    // command for this unit; without the break, the same command
                                    // would fill every free row.
                                    break;
                                }
                            }
                        }
                        break;
                    // Reference 2: activeUnit goes to secondTower's position plus the offset.
                    case 2:
                        if (run == 0) {
                            activeUnit.moveTo(secondTower.x + x, secondTower.y + y);
                        } else {
                            for (byte count = 0; count < eventQueue.length; count++) {
                                if (eventQueue[count][0] == 0) {
                                    flags[count] = 27;
                                    eventQueue[count][0] = run;
                                    eventQueue[count][1] = activeUnit.group;
                                    eventQueue[count][2] = activeUnit.index;
                                    // The target stored in columns 3 and 4 is secondTower's
                                    // position at the time of the call, not at the time the row is
                                    // handled.
                                    eventQueue[count][3] = secondTower.x + x;
                                    eventQueue[count][4] = secondTower.y + y;
                                    break;
                                }
                            }
                        }
                        break;
                    // Reference 3 reads cityUnits[0] without checking isActive(), so the array
                    // must hold at least one element for this path.
                    case 3:
                        if (run == 0) {
                            activeUnit.moveTo(cityUnits[0].x + x, cityUnits[0].y + y);
                        } else {
                            for (byte count = 0; count < eventQueue.length; count++) {
                                if (eventQueue[count][0] == 0) {
                                    flags[count] = 27;
                                    eventQueue[count][0] = run;
                                    eventQueue[count][1] = activeUnit.group;
                                    eventQueue[count][2] = activeUnit.index;
                                    eventQueue[count][3] = cityUnits[0].x + x;
                                    eventQueue[count][4] = cityUnits[0].y + y;
                                    break;
                                }
                            }
                        }
                        break;
                    // Reference 10 needs no unit: the target is (120 + x, 160 + y), for example
                    // (130, 140) when x = 10 and y = -20.
                    case 10:
                        if (run == 0) {
                            activeUnit.moveTo(120 + x, 160 + y);
                        } else {
                            for (byte count = 0; count < eventQueue.length; count++) {
                                if (eventQueue[count][0] == 0) {
                                    flags[count] = 27;
                                    eventQueue[count][0] = run;
                                    eventQueue[count][1] = activeUnit.group;
                                    eventQueue[count][2] = activeUnit.index;
                                    eventQueue[count][3] = 120 + x;
                                    eventQueue[count][4] = 160 + y;
                                    break;
                                }
                            }
                        }
                        break;
                }
                break;
            // Master 2 repeats the four reference cases for secondTower, and its queued rows carry
            // secondTower's own group and index.
            case 2:
                switch (referenceUnit) {
                    case 1:
                        if (run == 0) {
                            // Reference 1 for secondTower: the target is activeUnit's current
                            // position plus the offset.
                            secondTower.moveTo(activeUnit.x + x, activeUnit.y + y);
                        } else {
                            for (byte count = 0; count < eventQueue.length; count++) {
                                if (eventQueue[count][0] == 0) {
                                    flags[count] = 27;
                                    eventQueue[count][0] = run;
                                    eventQueue[count][1] = secondTower.group;
                                    eventQueue[count][2] = secondTower.index;
                                    eventQueue[count][3] = activeUnit.x + x;
                                    eventQueue[count][4] = activeUnit.y + y;
                                    break;
                                }
                            }
                        }
                        break;
                    // When the reference equals the master, secondTower shifts by (x, y) from its
                    // own spot.
                    case 2:
                        if (run == 0) {
                            secondTower.moveTo(secondTower.x + x, secondTower.y + y);
                        } else {
                            for (byte count = 0; count < eventQueue.length; count++) {
                                if (eventQueue[count][0] == 0) {
                                    flags[count] = 27;
                                    eventQueue[count][0] = run;
                                    eventQueue[count][1] = secondTower.group;
                                    eventQueue[count][2] = secondTower.index;
                                    eventQueue[count][3] = secondTower.x + x;
                                    eventQueue[count][4] = secondTower.y + y;
                                    break;
                                }
                            }
                        }
                        break;
                    case 3:
                        if (run == 0) {
                            secondTower.moveTo(cityUnits[0].x + x, cityUnits[0].y + y);
                        } else {
                            for (byte count = 0; count < eventQueue.length; count++) {
                                if (eventQueue[count][0] == 0) {
                                    flags[count] = 27;
                                    eventQueue[count][0] = run;
                                    eventQueue[count][1] = secondTower.group;
                                    eventQueue[count][2] = secondTower.index;
                                    eventQueue[count][3] = cityUnits[0].x + x;
                                    eventQueue[count][4] = cityUnits[0].y + y;
                                    break;
                                }
                            }
                        }
                        break;
                    case 10:
                        if (run == 0) {
                            secondTower.moveTo(120 + x, 160 + y);
                        } else {
                            for (byte count = 0; count < eventQueue.length; count++) {
                                if (eventQueue[count][0] == 0) {
                                    flags[count] = 27;
                                    eventQueue[count][0] = run;
                                    eventQueue[count][1] = secondTower.group;
                                    eventQueue[count][2] = secondTower.index;
                                    eventQueue[count][3] = 120 + x;
                                    eventQueue[count][4] = 160 + y;
                                    break;
                                }
                            }
                        }
                        break;
                }
                break;
            // Master 3 moves cityUnits[0]. Its queued rows hold the literal group 2 and index 0
            // instead of fields read from the unit.
            case 3:
                switch (referenceUnit) {
                    case 1:
                        if (run == 0) {
                            cityUnits[0].moveTo(activeUnit.x + x, activeUnit.y + y);
                        } else {
                            for (byte count = 0; count < eventQueue.length; count++) {
                                if (eventQueue[count][0] == 0) {
                                    flags[count] = 27;
                                    eventQueue[count][0] = run;
                                    // Group 2 with index 0 points the row back at cityUnits[0],
                                    // matching how master 9 records city unit i as group 2, index
                                    // i.
                                    eventQueue[count][1] = 2;
                                    eventQueue[count][2] = 0;
                                    eventQueue[count][3] = activeUnit.x + x;
                                    eventQueue[count][4] = activeUnit.y + y;
                                    break;
                                }
                            }
                        }
                        break;
                    case 2:
                        if (run == 0) {
                            cityUnits[0].moveTo(secondTower.x + x, secondTower.y + y);
                        } else {
                            for (byte count = 0; count < eventQueue.length; count++) {
                                if (eventQueue[count][0] == 0) {
                                    flags[count] = 27;
                                    eventQueue[count][0] = run;
                                    eventQueue[count][1] = 2;
                                    eventQueue[count][2] = 0;
                                    eventQueue[count][3] = secondTower.x + x;
                                    eventQueue[count][4] = secondTower.y + y;
                                    break;
                                }
                            }
                        }
                        break;
                    // cityUnits[0] relative to itself is a plain shift by (x, y).
                    case 3:
                        if (run == 0) {
                            cityUnits[0].moveTo(cityUnits[0].x + x, cityUnits[0].y + y);
                        } else {
                            for (byte count = 0; count < eventQueue.length; count++) {
                                if (eventQueue[count][0] == 0) {
                                    flags[count] = 27;
                                    eventQueue[count][0] = run;
                                    eventQueue[count][1] = 2;
                                    eventQueue[count][2] = 0;
                                    eventQueue[count][3] = cityUnits[0].x + x;
                                    eventQueue[count][4] = cityUnits[0].y + y;
                                    break;
                                }
                            }
                        }
                        break;
                    case 10:
                        if (run == 0) {
                            cityUnits[0].moveTo(120 + x, 160 + y);
                        } else {
                            for (byte count = 0; count < eventQueue.length; count++) {
                                if (eventQueue[count][0] == 0) {
                                    flags[count] = 27;
                                    eventQueue[count][0] = run;
                                    eventQueue[count][1] = 2;
                                    eventQueue[count][2] = 0;
                                    eventQueue[count][3] = 120 + x;
                                    eventQueue[count][4] = 160 + y;
                                    break;
                                }
                            }
                        }
                        break;
                }
                break;
            // Master 7 loops over the length of armyLayout, so playerUnits must be at least as
            // long. Each present player unit is handled on its own against the chosen reference.
            case 7:
                switch (referenceUnit) {
                    case 1:
                        for (byte i = 0; i < armyLayout.length; i++) {
                            // A slot whose first layout value is -1 is skipped entirely, with no
                            // move and no queue row.
                            if (armyLayout[i][0][0] != -1) {
                                if (run == 0) {
                                    playerUnits[i].moveTo(activeUnit.x + x, activeUnit.y + y);
                                } else {
                                    // Each present unit searches for its own free row, so k
                                    // present units need k free rows. Once the queue fills, the
                                    // remaining units get no row, while rows already written for
                                    // earlier units stay queued.
                                    for (byte count = 0; count < eventQueue.length; count++) {
                                        if (eventQueue[count][0] == 0) {
                                            flags[count] = 27;
                                            eventQueue[count][0] = run;
                                            eventQueue[count][1] = 0;
                                            // The stored index is the player slot number i, which
                                            // is the same index used for armyLayout and
                                            // playerUnits.
                                            eventQueue[count][2] = i;
                                            eventQueue[count][3] = activeUnit.x + x;
                                            eventQueue[count][4] = activeUnit.y + y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 2:
                        // Reference 2: every present player unit gets the same target,
                        // secondTower's position plus the offset.
                        for (byte i = 0; i < armyLayout.length; i++) {
                            if (armyLayout[i][0][0] != -1) {
                                if (run == 0) {
                                    playerUnits[i].moveTo(secondTower.x + x, secondTower.y + y);
                                } else {
                                    for (byte count = 0; count < eventQueue.length; count++) {
                                        if (eventQueue[count][0] == 0) {
                                            flags[count] = 27;
                                            eventQueue[count][0] = run;
                                            eventQueue[count][1] = 0;
                                            eventQueue[count][2] = i;
                                            eventQueue[count][3] = secondTower.x + x;
                                            eventQueue[count][4] = secondTower.y + y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 3:
                        // Reference 3: all present player units share cityUnits[0]'s position plus
                        // the offset as their target.
                        for (byte i = 0; i < armyLayout.length; i++) {
                            if (armyLayout[i][0][0] != -1) {
                                if (run == 0) {
                                    playerUnits[i].moveTo(cityUnits[0].x + x, cityUnits[0].y + y);
                                } else {
                                    for (byte count = 0; count < eventQueue.length; count++) {
                                        if (eventQueue[count][0] == 0) {
                                            flags[count] = 27;
                                            eventQueue[count][0] = run;
                                            eventQueue[count][1] = 0;
                                            eventQueue[count][2] = i;
                                            eventQueue[count][3] = cityUnits[0].x + x;
                                            eventQueue[count][4] = cityUnits[0].y + y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 7:
                        // each unit moves relative to its own position
                        for (byte i = 0; i < armyLayout.length; i++) {
                            if (armyLayout[i][0][0] != -1) {
                                if (run == 0) {
                                    // Each target uses that unit's own coordinates, so the group
                                    // keeps its shape. For example, units at (10, 0) and (30, 0)
                                    // with x = 5 and y = 0 end at (15, 0) and (35, 0).
                                    playerUnits[i].moveTo(playerUnits[i].x + x, playerUnits[i].y + y);
                                } else {
                                    for (byte count = 0; count < eventQueue.length; count++) {
                                        if (eventQueue[count][0] == 0) {
                                            flags[count] = 27;
                                            eventQueue[count][0] = run;
                                            eventQueue[count][1] = 0;
                                            eventQueue[count][2] = i;
                                            eventQueue[count][3] = playerUnits[i].x + x;
                                            eventQueue[count][4] = playerUnits[i].y + y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 9:
                        // each unit takes the position of the next active city unit
                        byte cCount = 0;
                        int tx = 0, ty = 0;
                        for (byte i = 0; i < armyLayout.length; i++) {
                            if (armyLayout[i][0][0] != -1) {
                                // Example: player units are present at slots 0 and 2, and active
                                // city units sit at 1 and 3. Player 0 scans from 0, finds city 1,
                                // and cCount becomes 2; player 2 scans from 2, finds city 3, and
                                // cCount becomes 4.
                                for (byte j = cCount; j < cityUnits.length; j++) {
                                    if (cityUnits[j].isActive()) {
                                        cCount = (byte) (j + 1);
                                        tx = cityUnits[j].x + x;
                                        ty = cityUnits[j].y + y;
                                        break;
                                    }
                                }
                                // When no active city unit is left, tx and ty keep the previous
                                // unit's target. If none was ever found, they stay 0 and 0,
                                // without the offset.
                                if (run == 0) {
                                    playerUnits[i].moveTo(tx, ty);
                                } else {
                                    for (byte count = 0; count < eventQueue.length; count++) {
                                        if (eventQueue[count][0] == 0) {
                                            flags[count] = 27;
                                            eventQueue[count][0] = run;
                                            eventQueue[count][1] = 0;
                                            eventQueue[count][2] = i;
                                            eventQueue[count][3] = tx;
                                            eventQueue[count][4] = ty;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    // Reference 10: all present player units share the single target (120 + x, 160
                    // + y).
                    case 10:
                        for (byte i = 0; i < armyLayout.length; i++) {
                            if (armyLayout[i][0][0] != -1) {
                                if (run == 0) {
                                    playerUnits[i].moveTo(120 + x, 160 + y);
                                } else {
                                    for (byte count = 0; count < eventQueue.length; count++) {
                                        if (eventQueue[count][0] == 0) {
                                            flags[count] = 27;
                                            eventQueue[count][0] = run;
                                            eventQueue[count][1] = 0;
                                            eventQueue[count][2] = i;
                                            eventQueue[count][3] = 120 + x;
                                            eventQueue[count][4] = 160 + y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
                break;
            // Master 8 mirrors master 7 for enemyUnits, using altLanes[i][0][0] != -1 as the
            // presence test and group 1 in queued rows.
            case 8:
                switch (referenceUnit) {
                    case 1:
                        for (byte i = 0; i < altLanes.length; i++) {
                            if (altLanes[i][0][0] != -1) {
                                if (run == 0) {
                                    enemyUnits[i].moveTo(activeUnit.x + x, activeUnit.y + y);
                                } else {
                                    for (byte count = 0; count < eventQueue.length; count++) {
                                        if (eventQueue[count][0] == 0) {
                                            flags[count] = 27;
                                            eventQueue[count][0] = run;
                                            eventQueue[count][1] = 1;
                                            eventQueue[count][2] = i;
                                            eventQueue[count][3] = activeUnit.x + x;
                                            eventQueue[count][4] = activeUnit.y + y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 2:
                        // Reference 2: every present enemy gets the same target, secondTower's
                        // position plus the offset.
                        for (byte i = 0; i < altLanes.length; i++) {
                            if (altLanes[i][0][0] != -1) {
                                if (run == 0) {
                                    enemyUnits[i].moveTo(secondTower.x + x, secondTower.y + y);
                                } else {
                                    for (byte count = 0; count < eventQueue.length; count++) {
                                        if (eventQueue[count][0] == 0) {
                                            flags[count] = 27;
                                            eventQueue[count][0] = run;
                                            eventQueue[count][1] = 1;
                                            eventQueue[count][2] = i;
                                            eventQueue[count][3] = secondTower.x + x;
                                            eventQueue[count][4] = secondTower.y + y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 3:
                        // Reference 3: every present enemy is sent to cityUnits[0]'s position plus
                        // the offset, with no isActive() check on that city unit.
                        for (byte i = 0; i < altLanes.length; i++) {
                            if (altLanes[i][0][0] != -1) {
                                if (run == 0) {
                                    enemyUnits[i].moveTo(cityUnits[0].x + x, cityUnits[0].y + y);
                                } else {
                                    for (byte count = 0; count < eventQueue.length; count++) {
                                        if (eventQueue[count][0] == 0) {
                                            flags[count] = 27;
                                            eventQueue[count][0] = run;
                                            eventQueue[count][1] = 1;
                                            eventQueue[count][2] = i;
                                            eventQueue[count][3] = cityUnits[0].x + x;
                                            eventQueue[count][4] = cityUnits[0].y + y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 8:
                        // each unit moves relative to its own position
                        for (byte i = 0; i < altLanes.length; i++) {
                            if (altLanes[i][0][0] != -1) {
                                if (run == 0) {
                                    // Each enemy shifts by (x, y) from its own position. For
                                    // queued rows, that position is read now, not when the row is
                                    // handled.
                                    enemyUnits[i].moveTo(enemyUnits[i].x + x, enemyUnits[i].y + y);
                                } else {
                                    for (byte count = 0; count < eventQueue.length; count++) {
                                        if (eventQueue[count][0] == 0) {
                                            flags[count] = 27;
                                            eventQueue[count][0] = run;
                                            eventQueue[count][1] = 1;
                                            eventQueue[count][2] = i;
                                            eventQueue[count][3] = enemyUnits[i].x + x;
                                            eventQueue[count][4] = enemyUnits[i].y + y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 9:
                        // each unit takes the position of the next active city unit
                        byte cCount = 0;
                        int tx = 0, ty = 0;
                        for (byte i = 0; i < altLanes.length; i++) {
                            if (altLanes[i][0][0] != -1) {
                                // Same pairing as for player units: enemy slots, in order, take
                                // active city units in order, and each city unit is used at most
                                // once.
                                for (byte j = cCount; j < cityUnits.length; j++) {
                                    if (cityUnits[j].isActive()) {
                                        cCount = (byte) (j + 1);
                                        tx = cityUnits[j].x + x;
                                        ty = cityUnits[j].y + y;
                                        break;
                                    }
                                }
                                // Past the last active city unit, tx and ty still hold the
                                // previous target, or 0 and 0 if no active city unit was found.
                                if (run == 0) {
                                    enemyUnits[i].moveTo(tx, ty);
                                } else {
                                    for (byte count = 0; count < eventQueue.length; count++) {
                                        if (eventQueue[count][0] == 0) {
                                            flags[count] = 27;
                                            eventQueue[count][0] = run;
                                            eventQueue[count][1] = 1;
                                            eventQueue[count][2] = i;
                                            eventQueue[count][3] = tx;
                                            eventQueue[count][4] = ty;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    // Reference 10: every present enemy is sent to (120 + x, 160 + y).
                    case 10:
                        for (byte i = 0; i < altLanes.length; i++) {
                            if (altLanes[i][0][0] != -1) {
                                if (run == 0) {
                                    enemyUnits[i].moveTo(120 + x, 160 + y);
                                } else {
                                    for (byte count = 0; count < eventQueue.length; count++) {
                                        if (eventQueue[count][0] == 0) {
                                            flags[count] = 27;
                                            eventQueue[count][0] = run;
                                            eventQueue[count][1] = 1;
                                            eventQueue[count][2] = i;
                                            eventQueue[count][3] = 120 + x;
                                            eventQueue[count][4] = 160 + y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
                break;
            // Master 9 selects city units by isActive() instead of a layout table. References 1,
            // 2, 7, 8, 9 and 10 are handled; any other reference leaves the city units in place.
            case 9:
                switch (referenceUnit) {
                    case 1:
                        // Each active city unit gets its own target and, when queued, its own row
                        // with group 2 and index i.
                        for (byte i = 0; i < cityUnits.length; i++) {
                            if (cityUnits[i].isActive()) {
                                if (run == 0) {
                                    cityUnits[i].moveTo(activeUnit.x + x, activeUnit.y + y);
                                } else {
                                    for (byte count = 0; count < eventQueue.length; count++) {
                                        if (eventQueue[count][0] == 0) {
                                            flags[count] = 27;
                                            eventQueue[count][0] = run;
                                            eventQueue[count][1] = 2;
                                            eventQueue[count][2] = i;
                                            eventQueue[count][3] = activeUnit.x + x;
                                            eventQueue[count][4] = activeUnit.y + y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 2:
                        for (byte i = 0; i < cityUnits.length; i++) {
                            if (cityUnits[i].isActive()) {
                                if (run == 0) {
                                    cityUnits[i].moveTo(secondTower.x + x, secondTower.y + y);
                                } else {
                                    for (byte count = 0; count < eventQueue.length; count++) {
                                        if (eventQueue[count][0] == 0) {
                                            flags[count] = 27;
                                            eventQueue[count][0] = run;
                                            eventQueue[count][1] = 2;
                                            eventQueue[count][2] = i;
                                            eventQueue[count][3] = secondTower.x + x;
                                            eventQueue[count][4] = secondTower.y + y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 7:
                        // each city unit takes the position of the next present player unit
                        byte cCount = 0;
                        // eHP and fHP carry the target x and y. They start at 0 and keep the last
                        // found target once the player slots run out.
                        int eHP = 0, fHP = 0;
                        for (byte i = 0; i < cityUnits.length; i++) {
                            if (cityUnits[i].isActive()) {
                                // cCount moves past each claimed player slot, so active city units
                                // pair in order with present player units. For example, with city
                                // units 0 and 1 active and player units at slots 1 and 4, city 0
                                // goes to player 1 and city 1 goes to player 4.
                                for (byte j = cCount; j < armyLayout.length; j++) {
                                    if (armyLayout[j][0][0] != -1) {
                                        cCount = (byte) (j + 1);
                                        eHP = playerUnits[j].x + x;
                                        fHP = playerUnits[j].y + y;
                                        break;
                                    }
                                }
                                if (run == 0) {
                                    // With no present player unit left, this city unit reuses the
                                    // previous target, or (0, 0) without the offset if none was
                                    // found.
                                    cityUnits[i].moveTo(eHP, fHP);
                                } else {
                                    for (byte count = 0; count < eventQueue.length; count++) {
                                        if (eventQueue[count][0] == 0) {
                                            flags[count] = 27;
                                            eventQueue[count][0] = run;
                                            eventQueue[count][1] = 2;
                                            eventQueue[count][2] = i;
                                            eventQueue[count][3] = eHP;
                                            eventQueue[count][4] = fHP;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 8:
                        // each city unit takes the position of the next present enemy unit
                        cCount = 0;
                        eHP = 0;
                        fHP = 0;
                        for (byte i = 0; i < cityUnits.length; i++) {
                            if (cityUnits[i].isActive()) {
                                // Pairs active city units with present enemies in order, with
                                // altLanes as the presence test and enemyUnits supplying the
                                // positions.
                                for (byte j = cCount; j < altLanes.length; j++) {
                                    if (altLanes[j][0][0] != -1) {
                                        cCount = (byte) (j + 1);
                                        eHP = enemyUnits[j].x + x;
                                        fHP = enemyUnits[j].y + y;
                                        break;
                                    }
                                }
                                // Once no present enemy remains, the previous target, or (0, 0)
                                // when none was found, is used again.
                                if (run == 0) {
                                    cityUnits[i].moveTo(eHP, fHP);
                                } else {
                                    for (byte count = 0; count < eventQueue.length; count++) {
                                        if (eventQueue[count][0] == 0) {
                                            flags[count] = 27;
                                            eventQueue[count][0] = run;
                                            eventQueue[count][1] = 2;
                                            eventQueue[count][2] = i;
                                            eventQueue[count][3] = eHP;
                                            eventQueue[count][4] = fHP;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    // Each active city unit shifts by (x, y) from its own current position.
                    case 9:
                        for (byte i = 0; i < cityUnits.length; i++) {
                            if (cityUnits[i].isActive()) {
                                if (run == 0) {
                                    cityUnits[i].moveTo(cityUnits[i].x + x, cityUnits[i].y + y);
                                } else {
                                    for (byte count = 0; count < eventQueue.length; count++) {
                                        if (eventQueue[count][0] == 0) {
                                            flags[count] = 27;
                                            eventQueue[count][0] = run;
                                            eventQueue[count][1] = 2;
                                            eventQueue[count][2] = i;
                                            eventQueue[count][3] = cityUnits[i].x + x;
                                            eventQueue[count][4] = cityUnits[i].y + y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    // Reference 10: all active city units share the fixed target (120 + x, 160 +
                    // y).
                    case 10:
                        for (byte i = 0; i < cityUnits.length; i++) {
                            if (cityUnits[i].isActive()) {
                                if (run == 0) {
                                    cityUnits[i].moveTo(120 + x, 160 + y);
                                } else {
                                    for (byte count = 0; count < eventQueue.length; count++) {
                                        if (eventQueue[count][0] == 0) {
                                            flags[count] = 27;
                                            eventQueue[count][0] = run;
                                            eventQueue[count][1] = 2;
                                            eventQueue[count][2] = i;
                                            eventQueue[count][3] = 120 + x;
                                            eventQueue[count][4] = 160 + y;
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
