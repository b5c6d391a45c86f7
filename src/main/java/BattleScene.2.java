/*
 * Runs one battle screen: it loads resources one step per frame, then runs and paints the screen
 * that `state` selects. `update` and `paint` both branch on the shared `state`, `step` and
 * `cursor` bytes, so one change of these moves the logic and the picture together. Painting stacks
 * layers in a fixed order: background, Y-sorted sprites, info bar, gauge markers, party panel,
 * then a sub-menu or target arrows. `stop` releases every sprite and table and must only follow a
 * completed load, since it dereferences the unit arrays built in loading steps 5 to 9.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene implements Scene {

	/**
	 * Selects the branch in both update and paint. 0 is loading, 2 is the player turn, 5 is the
	 * result messages, 6, 8 and 10 hand input and painting to ShopMenu, 7 is the game-over screen
	 * and 9 runs the script.
	 */
	public byte state = 0;
	/**
	 * Reused per state. While loading it counts runStep steps 0 to 10 and is shown as step*10
	 * percent. In state 2 it picks the overlay drawBattle adds. In state 5 it indexes actionLog or
	 * walks the defeat sequence.
	 */
	public byte step = 0;
	/**
	 * In steps 4 to 6 of state 2, 0 shows the list panel and 1 shows arrows over queued targets.
	 * In state 10 it picks the state to return to after the shop closes.
	 */
	public byte cursor = 0;

	private String infoText = "";

	private Image backgroundImage;

	/**
	 * Rows read as [kind, hero or item group, a, b]. Only the first logCount rows are shown, one
	 * per update in state 5.
	 */
	private byte[][] actionLog;
	private byte logCount = 0;

	private boolean battleOver;
	private boolean active = false;
	private boolean attackFinished = false;

	/**
	 * Scratch flags that drawMarkers clears and refills on every call. This one is indexed like
	 * playerUnits and `enabled` like enemyUnits; a set flag draws that marker raised.
	 */
	private boolean[] alive;
	private boolean[] enabled;

	private int[][] eventQueue;
	private short[][] effectQueue = new short[30][4];
	private Image iconImage;

	public boolean fastMode = false;

	private byte mode;

	private byte[] bossIds;
	private byte[] bossFlags;
	private short[][][] effectTables;
	private String[] bossNames;
	private short[][] bossStats;
	private short[][] bossDefaults;
	private short[] bossSlots;
	/**
	 * Track positions per enemyUnits index. drawMarkers caps them at 800 and divides by 8, so a
	 * marker sits 0 to 100 pixels along the track.
	 */
	private short[] actionGauges;

	private Sprite[] playerUnits, enemyUnits, cityUnits;
	private Stage battle;

	private short[][] playerBuffs;

	private byte comboCount = 0;

	/**
	 * Each row is [side, index]: side 0 indexes playerUnits and side 1 indexes enemyUnits. Only
	 * the first comboCount rows are valid. Row 0 alone marks the single target in steps 3 and 5.
	 */
	private byte[][] commandQueue;

	private byte actionCursor;

	private byte actionType;

	private Sprite[] drawOrder;
	private short[][] altShapePositions;
	private short[][][] armyLayout;
	private short[][][] altLanes;

	private short[][][] enemyModifiers;

	private byte[][] elementTable;
	private byte[] flags;

	private byte currentEnemy = 0,currentActor = 0;
	private Image[] enemyImages;

	private Image[] buttonImages;

	private Image arrowImage;
	private byte listOffset;

	private boolean battleOver2 = false;

	private boolean pendingRefresh = false;

	/**
	 * Markers lie on a track at x = 70 + min(gauge, 800) / 8. For example, a gauge of 400 gives x
	 * = 120, and 800 or more gives x = 170. Raised markers move with GameView.frameCounter and the
	 * others stay at a fixed height.
	 */
	private void drawMarkers(Graphics g) {
		GameUi.getInstance().drawBox(g, 25, 65, 60, 110, 6);
		g.setColor(0xcfa482);

		for (byte i = 0; i < playerUnits.length; i++) {
			alive[i] = false;
		}

		for (byte i = 0; i < enemyUnits.length; i++) {
			enabled[i] = false;
		}
		switch (this.state) {
			case 2:
				// In state 2 the unit at currentEnemy is always raised. Targets are raised only in
				// step 3, or in steps 4 to 6 once cursor is 1.
				enabled[this.currentEnemy] = true;
				switch (this.step) {
					case 3:
						alive[commandQueue[0][1]] = true;
						break;
					case 4:
					case 5:
					case 6:
						if (this.cursor == 1) {
							for (int j = 0; j < this.comboCount; j++) {
								switch (commandQueue[j][0]) {
									case 0:
										alive[commandQueue[j][1]] = true;
										break;
									case 1:
										enabled[commandQueue[j][1]] = true;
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
		for (byte i = 0; i < playerUnits.length; i++) {
			// A first entry of -1 marks an empty slot. Such slots are skipped here, in
			// drawAttackEffects and in drawStatusIcons.
			if (this.armyLayout[i][0][0] != -1) {
				short offset;
				if (this.bossSlots[i] > 800)
					offset = 800;
				else
					offset = bossSlots[i];
				if (this.alive[i]) {
					g.drawImage(this.buttonImages[5],
							70 + (offset >> 3), 70 - (GameView.frameCounter >> 4) - 4, 0x11);
				} else {
					g.drawImage(this.buttonImages[4],
							70 + (offset >> 3), 66, 0x11);
				}
			}
		}

		for (byte i = 0; i < enemyUnits.length; i++) {
			if (this.altLanes[i][0][0] != -1) {
				short offset;
				if (this.actionGauges[i] > 800)
					offset = 800;
				else
					offset = this.actionGauges[i];
				if (this.enabled[i]) {
					// Uses the colour set at the top of this method to paint a rounded backing
					// behind the raised icon.
					g.fillRoundRect(64 + (offset >> 3), 70 +
							(GameView.frameCounter >> 4) - 27, 12, 16, 10, 10);
					g.drawImage(
							this.buttonImages[PartyManager.partyMembers[i]],
							70 + (offset >> 3), 70 +
									(GameView.frameCounter >> 4) - 10, 0x21);
				} else {
					g.drawImage(
							this.buttonImages[PartyManager.partyMembers[i]],
							70 + (offset >> 3), 60, 0x21);
				}
			}
		}
	}

	/**
	 * Sorts first so that lower sprites overlap higher ones. When needsRedraw is set, one offset
	 * pair from ImageUtil.randomRange(-2, 2) is picked per frame and shared by all sprites. Each
	 * sprite is shifted, painted and shifted back, so stored positions never drift.
	 */
	private void drawUnits(Graphics g) {
		sortDrawOrder();

		if (this.needsRedraw) {
			this.cooldown = (byte) ImageUtil.randomRange(-2, 2);
			this.comboTimer = (byte) ImageUtil.randomRange(-2, 2);
		}
		for (int i = 0; i < this.drawOrder.length; i++) {
			this.drawOrder[i].updateAnimation();
			if (this.needsRedraw) {
				this.drawOrder[i].translate(this.cooldown, this.comboTimer);
			}
			this.drawOrder[i].paintWorld(g);
			if (this.needsRedraw) {
				this.drawOrder[i].translate(-this.cooldown, -this.comboTimer);
			}
			if (this.state == 2) {
				drawStatusIcons(g, this.drawOrder[i]);
			}
		}
	}

	/**
	 * Draws a bar above each occupied player slot.
	 */
	private void drawAttackEffects(Graphics g) {
		for (byte i = 0; i < playerUnits.length; i++) {
			if (this.armyLayout[i][0][0] != -1) {
				int width;
				int x;

				// Width is half of stat 13 scaled to 46 over stat 7. For example, 30 of 60 gives
				// 1380 / 60 = 23, then 11. Equal values give 23. Stat 7 must be nonzero or the
				// division throws.
				width = bossStats[i][13] * 46;

				width /= bossStats[i][7];

				width >>= 1;
				x = playerBuffs[i][0] - 12;
				GameUi.drawHeader(g, x,
						this.playerBuffs[i][1] - 53, Layout.palette[0],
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
					drawAttackEffects(g);
					// In step 3 the arrow is shown until attackFinished is set, over the first
					// queued player unit.
					g.drawImage(this.arrowImage, this.playerUnits[this.commandQueue[0][1]].posX + 15 + (((GameView.frameCounter >> 2) % 2) << 1), this.playerUnits[this.commandQueue[0][1]].posY - 30, 0);
				}
				break;
			case 1:
				drawAttackEffects(g);

				this.battle.drawStage(g);
				this.battle.drawLayer(g, 6, (GameView.frameCounter % 8) >> 1);
				// Layer 7 is added only when getItemWeight returns 100 for currentEnemy.
				if (getItemWeight(this.currentEnemy) == 100)
					this.battle.drawLayer(g, 7, (GameView.frameCounter % 8) >> 1);
				break;
			case 4:
				switch (this.cursor) {
					case 0:
						GameUi.getInstance().paintSkillDetail(g, currentEnemy, listOffset, actionCursor);
						break;
					case 1:
						drawAttackEffects(g);
						for (byte i = 0; i < this.comboCount; i++) {
							switch (this.commandQueue[i][0]) {
								case 0:
									g.drawImage(this.arrowImage, this.playerUnits[this.commandQueue[i][1]].posX + 15 + (((GameView.frameCounter >> 2) % 2) << 1), this.playerUnits[this.commandQueue[i][1]].posY - 30, 0);
									break;
								case 1:
									// Enemy-side arrows use only the 17 by 11 region of the arrow
									// image, drawn with transform 8192 and placed 30 pixels left
									// of the unit.
									GraphicsUtil.drawImageRegion(g,
											this.arrowImage, 0, 0, 17, 11,
											8192, this.enemyUnits[this.commandQueue[i][1]].posX - 30 +
													(((GameView.frameCounter >> 2) % 2) << 1),
											this.enemyUnits[this.commandQueue[i][1]].posY - 30);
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
						GameUi.getInstance().paintEquipTable(g, this.currentEnemy, this.listOffset);
						break;
					case 1:
						drawAttackEffects(g);
						g.drawImage(this.arrowImage, this.playerUnits[this.commandQueue[0][1]].posX + 15 + (((GameView.frameCounter >> 2) % 2) << 1), this.playerUnits[this.commandQueue[0][1]].posY - 30, 0);
						break;
					default:
						break;
				}
				break;
			case 6:
				switch (this.cursor) {
					case 0:
						GameUi.getInstance().paintBag(g, this.listOffset);
						break;
					case 1:
						for (byte i = 0; i < this.comboCount; i++) {
							switch (commandQueue[i][0]) {
								case 0:
									g.drawImage(this.arrowImage, this.playerUnits[this.commandQueue[i][1]].posX + 15 + (((GameView.frameCounter >> 2) % 2) << 1), this.playerUnits[this.commandQueue[i][1]].posY - 30, 0);
									break;
								case 1:
									GraphicsUtil.drawImageRegion(g,
											this.arrowImage, 0, 0, 17, 11,
											8192, this.enemyUnits[this.commandQueue[i][1]].posX - 30 +
													(((GameView.frameCounter >> 2) % 2) << 1),
											this.enemyUnits[this.commandQueue[i][1]].posY - 30);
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
				GameUi.getInstance().paintShopMain(g);
				break;
			default:
				break;
		}
	}

	/**
	 * Later calls cover earlier ones. battleOver2 swaps the background image for a full black
	 * fill. Party columns are 73 pixels apart, one per PartyManager.partyMembers entry.
	 */
	private void drawBattleHud(Graphics g) {
		if (this.battleOver2) {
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
			g.drawImage(this.enemyImages[i], 22 + 73 * i, 255, 0);
			GameUi.getInstance().paintPartyStats(g, 12 + 73 * i, 275, PartyManager.partyMembers[i]);
		}
	}

	/**
	 * Counts the icons already drawn for the current sprite so that each new icon takes the next
	 * slot.
	 */
	private byte cursor2 = 0;

	/**
	 * Status rows are tested in a fixed order, and each nonzero row adds the next icon. Enemy-side
	 * sprites can add icon 6, when their modifier slot starts with -1, and icon 7 from modifier
	 * row 8.
	 */
	private void drawStatusIcons(Graphics g, Sprite sprite) {
		this.cursor2 = 0;
		switch (sprite.type) {
			case 0:
				if (this.armyLayout[sprite.spawnIndex][0][0] == -1)
					return;
				if (this.armyLayout[sprite.spawnIndex][1][0] != 0) {
					drawStatusIcon(g, sprite, 2, this.cursor2);
					this.cursor2++;
				}
				if (this.armyLayout[sprite.spawnIndex][4][0] != 0) {
					drawStatusIcon(g, sprite, 4, this.cursor2);
					this.cursor2++;
				}
				if (this.armyLayout[sprite.spawnIndex][6][0] != 0) {
					drawStatusIcon(g, sprite, 1, this.cursor2);
					this.cursor2++;
				}
				if (this.armyLayout[sprite.spawnIndex][8][0] != 0) {
					drawStatusIcon(g, sprite, 3, this.cursor2);
					this.cursor2++;
				}
				if (this.armyLayout[sprite.spawnIndex][7][0] != 0) {
					drawStatusIcon(g, sprite, 5, this.cursor2);
					this.cursor2++;
				}
				if (this.armyLayout[sprite.spawnIndex][5][0] != 0) {
					drawStatusIcon(g, sprite, 0, this.cursor2);
					this.cursor2++;
				}
				break;
			case 1:
				if (this.altLanes[sprite.spawnIndex][0][0] == -1)
					return;
				if (this.altLanes[sprite.spawnIndex][1][0] != 0) {
					this.drawStatusIcon(g, sprite, 2, this.cursor2);
					this.cursor2++;
				}
				if (this.altLanes[sprite.spawnIndex][4][0] != 0) {
					this.drawStatusIcon(g, sprite, 4, this.cursor2);
					this.cursor2++;
				}
				if (this.altLanes[sprite.spawnIndex][6][0] != 0) {
					this.drawStatusIcon(g, sprite, 1, this.cursor2);
					this.cursor2++;
				}
				if (this.altLanes[sprite.spawnIndex][8][0] != 0) {
					this.drawStatusIcon(g, sprite, 3, this.cursor2);
					this.cursor2++;
				}
				if (this.altLanes[sprite.spawnIndex][7][0] != 0) {
					this.drawStatusIcon(g, sprite, 5, this.cursor2);
					this.cursor2++;
				}
				if (this.altLanes[sprite.spawnIndex][5][0] != 0) {
					this.drawStatusIcon(g, sprite, 0, this.cursor2);
					this.cursor2++;
				}
				if (this.enemyModifiers[sprite.spawnIndex][0][0] == -1) {
					this.drawStatusIcon(g, sprite, 6, this.cursor2);
					this.cursor2++;
				}
				if (this.enemyModifiers[sprite.spawnIndex][8][0] != 0) {
					this.drawStatusIcon(g, sprite, 7, this.cursor2);
					this.cursor2++;
				}
				break;
			default:
				break;
		}
	}

	// 状态图标每行三个，排在单位上方
	private void drawStatusIcon(Graphics g, Sprite sprite, int index, int cursor2) {
		GraphicsUtil.drawImageRegion(g, this.iconImage, index * 9, 0, 9, 9, 0,
				sprite.posX - 15 + (10 * (((cursor2 % 3) == 0) ? 1 : ((cursor2 % 3) == 1) ? 2 : 0)),
				sprite.posY - 65 - (10 * (cursor2 / 3)));
	}

	/**
	 * The sprite arrays are released and then set to null, so a second call before the next load
	 * would throw on the first loop.
	 */
	public final void stop() {
		this.iconImage = null;
		this.drawOrder = null;

		for (byte i = 0; i < this.playerUnits.length; i++) {
			this.playerUnits[i].release();
		}
		this.playerUnits = null;
		for (byte i = 0; i < this.enemyUnits.length; i++) {
			this.enemyUnits[i].release();
		}
		this.enemyUnits = null;
		for (byte i = 0; i < this.cityUnits.length; i++) {
			this.cityUnits[i].release();
		}
		this.cityUnits = null;
		for (byte i = 0; i < this.enemyImages.length; i++) {
			this.enemyImages[i] = null;
		}
		this.enemyImages = null;
		for (byte i = 0; i < this.buttonImages.length; i++) {
			this.buttonImages[i] = null;
		}
		this.buttonImages = null;
		this.arrowImage = null;
		this.actionLog = null;
		this.alive = null;
		this.enabled = null;
		this.bossIds = null;
		this.bossFlags = null;
		this.effectTables = null;
		this.bossNames = null;
		this.bossStats = null;
		this.bossDefaults = null;
		this.bossSlots = null;
		this.playerBuffs = null;
		this.altShapePositions = null;
		this.commandQueue = null;
		this.armyLayout = null;
		this.altLanes = null;
		this.enemyModifiers = null;
		this.elementTable = null;
		this.eventQueue = null;
		this.flags = null;
		this.battle.release();
		this.battle = null;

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
				GraphicsUtil.drawBox(g, 0, 0, 240, 320, 0);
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
				GraphicsUtil.drawBox(g, 0, 0, 240, 320, 0);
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
		if (this.active) {
			drawEffects(g);
		}
		if (this.pendingRefresh) {
			drawLabels(g);
		}
	}

	/**
	 * Turns on the shared random offset in drawUnits.
	 */
	private boolean needsRedraw = false; // 画面抖动标志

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
	 * This and comboTimer hold the x and y shake offsets that drawUnits picks and then undoes.
	 */
	private byte cooldown = 0;

	private byte comboTimer = 0;

	/**
	 * Called once per frame. Each state's branch either advances its own step or calls setState.
	 */
	public final void update() {

		switch (this.state) {
			case 0:
				runStep();
				break;
			case 1:
				advanceGauges();
				break;
			case 2:
				updatePlayerTurn();
				break;
			case 3:
				runBattleTurn();
				break;
			case 5:
				// While a message is showing, input only goes to TextPanel.onConfirm. The log or
				// defeat sequence moves on one entry only after the panel has closed.
				if (!GameScene.getInstance().showMessage) {
					if (this.battleOver) {
						if (this.step < this.logCount) {
							switch (this.actionLog[this.step][0]) {
								case 0: {
									// The value shown is random within columns 2 and 3, and
									// fastMode multiplies it by 10. For example, a roll of 7 from
									// 5 to 8 shows 70.
									int exp = ImageUtil.randomRange(this.actionLog[this.step][2], this.actionLog[this.step][3]);
									if (this.fastMode)
										exp *= 10;
									TextPanel.getInstance().showDualText((GameData.heroNames[this.actionLog[this.step][1]] + "\u83b7\u5f97\u7ecf\u9a8c\uff1a").toCharArray(), ("" + exp).toCharArray());
									break;
								}
								case 1:
									TextPanel.getInstance().showDualText((GameData.heroNames[this.actionLog[this.step][1]] + "\u5347\u7ea7\u5230\uff1a").toCharArray(), ("" + this.actionLog[this.step][2] + "\u7ea7").toCharArray());
									break;
								case 2:
									TextPanel.getInstance().showDualText((GameData.heroNames[this.actionLog[this.step][1]] + "\u5b66\u4f1a\u6280\u80fd\uff1a").toCharArray(), GameData.hotspotIds[this.getEnemyTableValue(this.actionLog[this.step][1], this.actionLog[this.step][2])]);
									break;
								case 3:
									TextPanel.getInstance().showDualText(("\u83b7\u5f97" + this.actionLog[this.step][3] + "\u4e2a").toCharArray(), ItemData.itemNames[this.actionLog[this.step][1]][this.actionLog[this.step][2]]);
									break;
								case 4:
									TextPanel.getInstance().showDualText("\u80cc\u5305\u5df2\u6ee1,".toCharArray(), "\u83b7\u5f97\u7269\u54c1\u5931\u8d25\uff1a".toCharArray());
									break;
								case 5:
									TextPanel.getInstance().showDualText("\u83b7\u5f97\u91d1\u94b1\uff1a".toCharArray(), ("" + ImageUtil.randomRange(this.actionLog[this.step][1], this.actionLog[this.step][2])).toCharArray());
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
							// fastMode returns GameScene to state 6 and advances ScriptRunner.
							// Otherwise GameScene returns to state 1 without advancing the script.
							if (this.fastMode) {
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
								ShopMenu.getInstance().beginPurchase(ShopMenu.itemCodeFive, 1);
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
	private void runStep() {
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
				initEnemies();
				break;
			case 6:
				// fastMode only allocates the party arrays, while normal battles spawn the
				// battlers. Step 9 needs all three unit arrays to be non-null in either case.
				if (this.fastMode) {
					allocatePartyArrays();
				} else {
					spawnBattlers();
				}
				break;
			case 8:
				initSkillSprites();
				break;
			case 9:
				{
					// Merges the player, enemy and city sprites into one array so that sorting and
					// painting treat them alike.
					this.drawOrder = new Sprite[this.playerUnits.length + this.enemyUnits.length + this.cityUnits.length];
					byte index = 0;
					for (int i = 0; i < this.playerUnits.length; i++) {
						this.drawOrder[index] = this.playerUnits[i];
						index++;
					}
					for (int i = 0; i < this.enemyUnits.length; i++) {
						this.drawOrder[index] = this.enemyUnits[i];
						index++;
					}
					for (int i = 0; i < this.cityUnits.length; i++) {
						this.drawOrder[index] = this.cityUnits[i];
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

}
