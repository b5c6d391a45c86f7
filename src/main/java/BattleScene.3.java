import javax.microedition.lcdui.Image;

public final class BattleScene
  implements Scene
{
  private boolean attackFinished = false;
  private byte phase;
  private byte mode;
  private String infoText = "";

  public byte step = 0;
  public byte cursor = 0;

  private Image iconImage;
  private Image[] enemyImages;
  private boolean battleOver;
  private byte[][] actionLog;
  private boolean[] alive;
  public boolean fastMode = false;
  private String[] bossNames;
  private short[][] bossStats;
  private short[][] bossDefaults;
  private short[] actionGauges;
  private Stage battle;
  private Sprite[] playerUnits;
  private Sprite[] enemyUnits;
  private Sprite activeUnit;
  private Sprite secondTower;
  private byte[][] commandQueue;
  private byte comboCount = 0;
  private byte actionCursor;
  private byte actionType;
  private short[][][] armyLayout;
  private short[][][] altLanes;
  private short[][][] enemyModifiers;
  private byte currentEnemy = 0;
  private byte listOffset;

  private boolean battleOver2 = false;

  private byte cursor2 = 0;

  // Handles input and turn flow for the current battle step.
  private void update2(){
	  switch (this.step) {
		    case 0:
		      // count down the timed status effects of the acting unit
		      for (byte curEnemy = 4; curEnemy < this.altLanes[this.currentEnemy].length; curEnemy = (byte)(curEnemy + 1))
		        if (this.altLanes[this.currentEnemy][curEnemy][0] != 0) {
		          this.altLanes[this.currentEnemy][curEnemy][1] = (short)(this.altLanes[this.currentEnemy][curEnemy][1] - 1);
		          if (this.altLanes[this.currentEnemy][curEnemy][1] < 0)
		            this.altLanes[this.currentEnemy][curEnemy][0] = 0;
		        }
		      for (byte curEnemy = 4; curEnemy < this.enemyModifiers[this.currentEnemy].length; curEnemy = (byte)(curEnemy + 1))
		        if (this.enemyModifiers[this.currentEnemy][curEnemy][0] != 0) {
		          this.enemyModifiers[this.currentEnemy][curEnemy][1] = (short)(this.enemyModifiers[this.currentEnemy][curEnemy][1] - 1);
		          if (this.enemyModifiers[this.currentEnemy][curEnemy][1] < 0)
		            this.enemyModifiers[this.currentEnemy][curEnemy][0] = 0;
		        }
		      if (this.altLanes[this.currentEnemy][1][0] != 0) {
		        startAttack(this.currentEnemy);
		        setMenuMode(2); return;
		      }
		      setMenuMode(1); return;
		    case 1:
		      // move the command cursor depending on the selected entry
		      if (GameView.consumeKey(8)) {
		        switch (this.battle.menuIndex) {
		        case 0:
		        case 1:
		        case 3:
		          moveMenuCursor(2); return;
		        case 2:
		          moveMenuCursor(5);
		          break;
		        case 4:
		          moveMenuCursor(0); return;
		        default:
		          break;
		        }
		        return;
		      }
		      if (GameView.consumeKey(4)) {
		        switch (this.battle.menuIndex) {
		        case 0:
		        case 1:
		        case 3:
		          moveMenuCursor(4);
		          break;
		        case 2:
		          moveMenuCursor(0); return;
		        case 5:
		          moveMenuCursor(2); return;
		        default:
		          break;
		        }
		        return;
		      }
		      if (GameView.consumeKey(2)) {
		        switch (this.battle.menuIndex) {
		        case 0:
		        case 2:
		        case 4:
		        case 5:
		          moveMenuCursor(1); return;
		        case 3:
		          moveMenuCursor(0);
		          break;
		        default:
		          break;
		        }
		        return;
		      }
		      if (GameView.consumeKey(1)) {
		        switch (this.battle.menuIndex) {
		        case 0:
		        case 2:
		        case 4:
		        case 5:
		          moveMenuCursor(3); return;
		        case 1:
		          moveMenuCursor(0);
		          break;
		        default:
		          break;
		        }
		        return;
		      }
		      if (!GameView.consumeKey(16) && !GameView.consumeKey(128)) {
		        return;
		      }
		      switch (this.battle.menuIndex) {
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
		        if (this.fastMode) {
		          TextPanel.getInstance().showText(1, new char[]{});
		          this.cursor = 2;
		        } else if (RandomUtil.nextInt(0, 99) < 40) {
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
		        if (this.altLanes[this.currentEnemy][0][0] != -1) break;
		      }
		      else {
		        this.phase = 2;
		        this.mode = 2;
		        this.attackFinished = true;
		        this.activeUnit = this.enemyUnits[this.currentEnemy];
		        seekLabel(getTableValue(this.currentEnemy, 2));
		        setState((byte)9); return;
		      }
		      setState((byte)1); return;
		    case 3:
		      if (this.attackFinished) {
		        this.attackFinished = false;
		        this.actionGauges[this.currentEnemy] = 0;
		        addRage(this.currentEnemy, GameData.argBytes[0]);
		        if (resolveRound()) return;
		        setState((byte)1); return;
		      }
		      if (GameView.consumeKey(8)) {
		        this.comboCount = 1;
		        this.commandQueue[0][0] = 0;
		        for (byte curEnemy = 0; curEnemy < this.playerUnits.length; curEnemy = (byte)(curEnemy + 1)) {
		          this.commandQueue[0][1] = (++this.commandQueue[0][1] >= this.playerUnits.length ? 0 : this.commandQueue[0][1]);
		          if (this.armyLayout[this.commandQueue[0][1]][0][0] != -1) {
		            this.infoText = (new StringBuffer().append(this.bossNames[this.commandQueue[0][1]]).append("").append(this.bossStats[this.commandQueue[0][1]][12]).append("]").append("").append(this.bossStats[this.commandQueue[0][1]][13]).append("]").toString()); return;
		          }
		        }
		        return;
		      }
		      if (GameView.consumeKey(4)) {
		        this.comboCount = 1;
		        this.commandQueue[0][0] = 0;
		        for (byte curEnemy = 0; curEnemy < this.playerUnits.length; curEnemy = (byte)(curEnemy + 1)) {
		          this.commandQueue[0][1] = (--this.commandQueue[0][1] < 0 ? (byte)(this.playerUnits.length - 1) : this.commandQueue[0][1]);
		          if (this.armyLayout[this.commandQueue[0][1]][0][0] != -1) {
		            this.infoText = (new StringBuffer().append(this.bossNames[this.commandQueue[0][1]]).append("").append(this.bossStats[this.commandQueue[0][1]][12]).append("]").append("").append(this.bossStats[this.commandQueue[0][1]][13]).append("]").toString()); return;
		          }
		        }
		        return;
		      }
		      if (GameView.consumeKey(144)) {
		        this.comboCount = 1;
		        this.activeUnit = this.enemyUnits[this.currentEnemy];
		        this.secondTower = this.playerUnits[this.commandQueue[0][1]];
		        applyStatusEffects(this.activeUnit, this.secondTower);
		        seekLabel(getTableValue(this.currentEnemy, 0));
		        this.phase = 2;
		        this.mode = 3;
		        this.attackFinished = true;
		        setState((byte)9); return;
		      }
		      if (GameView.consumeKey(256)) break; return;
		    case 4:
		      if (this.attackFinished) {
		        this.attackFinished = false;
		        this.actionGauges[this.currentEnemy] = 0;
		        addRage(this.currentEnemy, GameData.argBytes[1]);
		        if (resolveRound()) return;
		        setState((byte)1); return;
		      }
		      switch (this.cursor) {
		      case 0:
		    	  if (GameScene.getInstance().showMessage) {
			          if (GameView.consumeKey(400)) {
			            GameScene.getInstance().showMessage = false; } return; }
		        if (GameView.consumeKey(8)) {
		          this.listOffset = (--this.listOffset < 0 ? 0 : this.listOffset); return;
		        }
		        if (GameView.consumeKey(4)) {
		          this.listOffset = (++this.listOffset >= this.actionType ? (byte)(this.actionType - 1) : this.listOffset); return;
		        }
		        if (GameView.consumeKey(144)) {
		          if (getItemLevel(this.currentEnemy) < GameData.hotspotAux[getTableValue(this.currentEnemy, this.listOffset + 8)][7])
		          {
		            return;
		          }if (getItemValue(this.currentEnemy) < GameData.hotspotAux[getTableValue(this.currentEnemy, this.listOffset + 8)][6])
		          {
		            TextPanel.getInstance().showText(1, ("").toCharArray());
		            return;
		          }
		          // pick the targets by the skill's target kind
		          switch (GameData.hotspotAux[getTableValue(this.currentEnemy, this.listOffset + 8)][3])
		          {
		          case 0:
		            this.commandQueue[0][0] = 1;
		            this.commandQueue[0][1] = this.currentEnemy;
		            this.comboCount = 1;
		            break;
		          case 1:
		            this.commandQueue[0][0] = 1;
		            this.commandQueue[0][1] = this.currentEnemy;
		            this.comboCount = 1;
		            break;
		          case 2:
		            this.comboCount = 0;
		            for (byte curEnemy = 0; curEnemy < this.altLanes.length; curEnemy = (byte)(curEnemy + 1)) {
		              if (this.altLanes[curEnemy][0][0] == -1)
		                continue;
		              this.commandQueue[this.comboCount][0] = 1;
		              this.commandQueue[this.comboCount][1] = curEnemy;
		              this.comboCount = (byte)(this.comboCount + 1);
		            }
		            break;
		          case 3:
		            this.comboCount = 1;
		            this.commandQueue[0][0] = 0;
		            for (byte curEnemy = 0; curEnemy < this.armyLayout.length; curEnemy = (byte)(curEnemy + 1)) {
		              if (this.armyLayout[curEnemy][0][0] == -1)
		                continue;
		              this.commandQueue[0][1] = curEnemy;
		              break;
		            }
		            break;
		          case 4:
		            this.comboCount = 0;
		            for (byte curEnemy = 0; curEnemy < this.armyLayout.length; curEnemy = (byte)(curEnemy + 1)) {
		              if (this.armyLayout[curEnemy][0][0] == -1)
		                continue;
		              this.commandQueue[this.comboCount][0] = 0;
		              this.commandQueue[this.comboCount][1] = curEnemy;
		              this.comboCount = (byte)(this.comboCount + 1);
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
		        switch (GameData.hotspotAux[getTableValue(this.currentEnemy, this.listOffset + 8)][3])
		        {
		        case 0:
		          if (GameView.consumeKey(256)) {
		            this.cursor = 0; return;
		          }
		          if (GameView.consumeKey(144)) {
		            this.activeUnit = this.enemyUnits[this.currentEnemy];
		            this.secondTower = this.enemyUnits[this.commandQueue[0][1]];
		            addMp(this.currentEnemy, -GameData.hotspotAux[getTableValue(this.currentEnemy, this.listOffset + 8)][6]);
		            applyAction(this.activeUnit, this.secondTower, this.listOffset + 8);
		            this.cursor = 2;
		            seekLabel(GameData.hotspotAux[getTableValue(this.currentEnemy, this.listOffset + 8)][0]);
		            this.phase = 2;
		            this.mode = 4;
		            this.attackFinished = true;
		            setState((byte)9); return;
		          }

		          break;
		        case 1:
		          if (GameView.consumeKey(8)) {
		            for (byte curEnemy = 0; curEnemy < this.altLanes.length; curEnemy = (byte)(curEnemy + 1)) {
		              this.commandQueue[0][1] = (++this.commandQueue[0][1] >= this.altLanes.length ? 0 : this.commandQueue[0][1]);
		              if (this.altLanes[this.commandQueue[0][1]][0][0] != -1)
		                return;
		            }
		            return;
		          }
		          if (GameView.consumeKey(4)) {
		            for (byte curEnemy = 0; curEnemy < this.altLanes.length; curEnemy = (byte)(curEnemy + 1)) {
		              this.commandQueue[0][1] = (--this.commandQueue[0][1] < 0 ? (byte)(this.altLanes.length - 1) : this.commandQueue[0][1]);
		              if (this.altLanes[this.commandQueue[0][1]][0][0] != -1)
		                return;
		            }
		            return;
		          }
		          if (GameView.consumeKey(256)) {
		            this.cursor = 0; return;
		          }
		          if (GameView.consumeKey(144)) {
		            this.activeUnit = this.enemyUnits[this.currentEnemy];
		            this.secondTower = this.enemyUnits[this.commandQueue[0][1]];
		            addMp(this.currentEnemy, -GameData.hotspotAux[getTableValue(this.currentEnemy, this.listOffset + 8)][6]);
		            applyAction(this.activeUnit, this.secondTower, this.listOffset + 8);
		            this.cursor = 2;
		            seekLabel(GameData.hotspotAux[getTableValue(this.currentEnemy, this.listOffset + 8)][0]);
		            this.phase = 2;
		            this.mode = 4;
		            this.attackFinished = true;
		            setState((byte)9); return;
		          }

		          break;
		        case 2:
		          if (GameView.consumeKey(256)) {
		            this.cursor = 0; return;
		          }
		          if (GameView.consumeKey(144)) {
		            this.activeUnit = this.enemyUnits[this.currentEnemy];
		            addMp(this.currentEnemy, -GameData.hotspotAux[getTableValue(this.currentEnemy, this.listOffset + 8)][6]);
		            for (byte curEnemy = 0; curEnemy < this.altLanes.length; curEnemy = (byte)(curEnemy + 1)) {
		              if (this.altLanes[curEnemy][0][0] == -1)
		                continue;
		              applyAction(this.activeUnit, this.enemyUnits[curEnemy], this.listOffset + 8);
		            }
		            this.cursor = 2;
		            seekLabel(GameData.hotspotAux[getTableValue(this.currentEnemy, this.listOffset + 8)][0]);
		            this.phase = 2;
		            this.mode = 4;
		            this.attackFinished = true;
		            setState((byte)9); return;
		          }

		          break;
		        case 3:
		          if (GameView.consumeKey(8)) {
		            for (byte curEnemy = 0; curEnemy < this.armyLayout.length; curEnemy = (byte)(curEnemy + 1)) {
		              this.commandQueue[0][1] = (++this.commandQueue[0][1] >= this.armyLayout.length ? 0 : this.commandQueue[0][1]);
		              if (this.armyLayout[this.commandQueue[0][1]][0][0] != -1)
		                return;
		            }
		            return;
		          }
		          if (GameView.consumeKey(4)) {
		            for (byte curEnemy = 0; curEnemy < this.armyLayout.length; curEnemy = (byte)(curEnemy + 1)) {
		              this.commandQueue[0][1] = (--this.commandQueue[0][1] < 0 ? (byte)(this.armyLayout.length - 1) : this.commandQueue[0][1]);
		              if (this.armyLayout[this.commandQueue[0][1]][0][0] != -1)
		                return;
		            }
		            return;
		          }
		          if (GameView.consumeKey(144)) {
		            this.activeUnit = this.enemyUnits[this.currentEnemy];
		            this.secondTower = this.playerUnits[this.commandQueue[0][1]];
		            addMp(this.currentEnemy, -GameData.hotspotAux[getTableValue(this.currentEnemy, this.listOffset + 8)][6]);
		            applyAction(this.activeUnit, this.secondTower, this.listOffset + 8);
		            this.cursor = 2;
		            seekLabel(GameData.hotspotAux[getTableValue(this.currentEnemy, this.listOffset + 8)][0]);
		            this.phase = 2;
		            this.mode = 4;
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
		            this.activeUnit = this.enemyUnits[this.currentEnemy];
		            addMp(this.currentEnemy, -GameData.hotspotAux[getTableValue(this.currentEnemy, this.listOffset + 8)][6]);
		            for (byte curEnemy = 0; curEnemy < this.armyLayout.length; curEnemy = (byte)(curEnemy + 1)) {
		              if (this.armyLayout[curEnemy][0][0] == -1)
		                continue;
		              applyAction(this.activeUnit, this.playerUnits[curEnemy], this.listOffset + 8);
		            }
		            this.cursor = 2;
		            seekLabel(GameData.hotspotAux[getTableValue(this.currentEnemy, this.listOffset + 8)][0]);
		            this.phase = 2;
		            this.mode = 4;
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
		        this.actionGauges[this.currentEnemy] = 0;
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
		          this.listOffset = (--this.listOffset < 0 ? 1 : this.listOffset); return;
		        }
		        if (GameView.consumeKey(4)) {
		          this.listOffset = (++this.listOffset > 1 ? 0 : this.listOffset); return;
		        }
		        if (GameView.consumeKey(144)) {
		          switch (this.listOffset)
		          {
		          case 0:
		            if (getItemWeight(this.currentEnemy) < 30) {
		              TextPanel.getInstance().showText(5, "".toCharArray());
		            } else { for (byte curEnemy = 0; curEnemy < this.armyLayout.length; curEnemy = (byte)(curEnemy + 1)) {
		                if (this.armyLayout[curEnemy][0][0] == -1)
		                  continue;
		                this.comboCount = 1;
		                this.commandQueue[0][0] = 0;
		                this.commandQueue[0][1] = curEnemy;
		                break;
		              }
		              this.cursor = 1; } return;
		          case 1:
		            this.activeUnit = this.enemyUnits[this.currentEnemy];
		            this.secondTower = this.enemyUnits[this.currentEnemy];
		            // apply the unit's frame effects as modifiers
		            for (byte curEnemy = 0; curEnemy < GameData.battleFrames[this.bossDefaults[this.currentEnemy][11]][1]; curEnemy = (byte)(curEnemy + 1))
		              switch (GameData.battleFrames[this.bossDefaults[this.currentEnemy][11]][2 + (curEnemy << 1)]) {
		              case 1:
		                this.enemyModifiers[this.currentEnemy][1][0] = GameData.battleFrames[this.bossDefaults[this.currentEnemy][11]][3 + (curEnemy << 1)];
		                this.enemyModifiers[this.currentEnemy][1][1] = 0;
		                break;
		              case 2:
		                this.enemyModifiers[this.currentEnemy][4][0] = GameData.battleFrames[this.bossDefaults[this.currentEnemy][11]][3 + (curEnemy << 1)];
		                this.enemyModifiers[this.currentEnemy][4][1] = 0;
		                break;
		              case 3:
		                this.enemyModifiers[this.currentEnemy][5][0] = GameData.battleFrames[this.bossDefaults[this.currentEnemy][11]][3 + (curEnemy << 1)];
		                this.enemyModifiers[this.currentEnemy][5][1] = 0;
		                break;
		              case 4:
		                this.enemyModifiers[this.currentEnemy][6][0] = GameData.battleFrames[this.bossDefaults[this.currentEnemy][11]][3 + (curEnemy << 1)];
		                this.enemyModifiers[this.currentEnemy][6][1] = 0;
		                break;
		              case 5:
		                this.enemyModifiers[this.currentEnemy][7][0] = GameData.battleFrames[this.bossDefaults[this.currentEnemy][11]][3 + (curEnemy << 1)];
		                this.enemyModifiers[this.currentEnemy][7][1] = 0;
		                break;
		              case 6:
		                this.enemyModifiers[this.currentEnemy][8][0] = GameData.battleFrames[this.bossDefaults[this.currentEnemy][11]][3 + (curEnemy << 1)];
		                this.enemyModifiers[this.currentEnemy][8][1] = 0;
		                break;
		              case 7:
		                this.enemyModifiers[this.currentEnemy][9][0] = GameData.battleFrames[this.bossDefaults[this.currentEnemy][11]][3 + (curEnemy << 1)];
		                this.enemyModifiers[this.currentEnemy][9][1] = 0;
		              }

		            this.altLanes[this.currentEnemy][2][0] = 5;
		            this.altLanes[this.currentEnemy][2][1] = ((short)GameData.argBytes[2]);
		            this.activeUnit = this.enemyUnits[this.currentEnemy];
		            this.phase = 2;
		            this.mode = 5;
		            this.attackFinished = true;
		            this.cursor = 2;
		            seekLabel(GameData.hotspotAux[getTableValue(this.currentEnemy, 7)][0]);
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
		          for (int curEnemy = 0; curEnemy < this.armyLayout.length; curEnemy++) {
		            this.commandQueue[0][1] = (++this.commandQueue[0][1] >= this.armyLayout.length ? 0 : this.commandQueue[0][1]);
		            if (this.armyLayout[this.commandQueue[0][1]][0][0] != -1)
		              return;
		          }
		          return;
		        }
		        if (GameView.consumeKey(4)) {
		          for (byte curEnemy = 0; curEnemy < this.armyLayout.length; curEnemy = (byte)(curEnemy + 1)) {
		            this.commandQueue[0][1] = (--this.commandQueue[0][1] < 0 ? (byte)(this.armyLayout.length - 1) : this.commandQueue[0][1]);
		            if (this.armyLayout[this.commandQueue[0][1]][0][0] != -1)
		              return;
		          }
		          return;
		        }
		        if (GameView.consumeKey(144)) {
		          this.activeUnit = this.enemyUnits[this.currentEnemy];
		          this.secondTower = this.playerUnits[this.commandQueue[0][1]];
		          applyHeal(this.activeUnit, this.secondTower);
		          this.cursor = 2;
		          seekLabel(GameData.hotspotAux[getTableValue(this.currentEnemy, 6)][0]);
		          this.phase = 2;
		          this.mode = 5;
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
		        this.actionGauges[this.currentEnemy] = 0;
		        if (resolveRound()) return;
		        setState((byte)1); return;
		      }
		      switch (this.cursor)
		      {
		      case 0:
		        if (GameView.consumeKey(8)) {
		          this.listOffset = (--this.listOffset < 0 ? 0 : this.listOffset); return;
		        }
		        if (GameView.consumeKey(4)) {
		          this.listOffset = (++this.listOffset >= this.actionCursor ? this.actionCursor - 1 >= 0 ? (byte)(this.actionCursor - 1) : 0 : this.listOffset); return;
		        }
		        if (GameView.consumeKey(256)) {
		          setMenuMode(1);
		          this.listOffset = 0; return;
		        }
		        if (GameView.consumeKey(1)) {
		          setMenuMode(7); return;
		        }
		        if ((GameView.consumeKey(144)) && (this.actionCursor > 0)) {
		          this.comboCount = 1;
		          this.commandQueue[0][0] = 1;
		          this.commandQueue[0][1] = this.currentEnemy;
		          this.comboCount = 1;
		          this.infoText = (new StringBuffer().append(GameData.heroNames[PartyManager.partyMembers[this.commandQueue[0][1]]]).append("").append(PartyManager.unitLevel[PartyManager.partyMembers[this.commandQueue[0][1]]]).append("]").toString());
		          this.cursor = 1;
		          return;
		        }
		        break;
		      case 1:
		        if (GameView.consumeKey(8)) {
		          for (byte curEnemy = 0; curEnemy < this.altLanes.length; curEnemy = (byte)(curEnemy + 1)) {
		            this.commandQueue[0][1] = (++this.commandQueue[0][1] >= this.altLanes.length ? 0 : this.commandQueue[0][1]);
		            if (this.altLanes[this.commandQueue[0][1]][0][0] != -1)
		              break;
		          }
		          this.infoText = (new StringBuffer().append(GameData.heroNames[PartyManager.partyMembers[this.commandQueue[0][1]]]).append("").append(getItemLevel(this.commandQueue[0][1])).append("]").toString()); return;
		        }
		        if (GameView.consumeKey(4)) {
		          for (byte curEnemy = 0; curEnemy < this.altLanes.length; curEnemy = (byte)(curEnemy + 1)) {
		            this.commandQueue[0][1] = (--this.commandQueue[0][1] < 0 ? (byte)(this.altLanes.length - 1) : this.commandQueue[0][1]);
		            if (this.altLanes[this.commandQueue[0][1]][0][0] != -1)
		              break;
		          }
		          this.infoText = (new StringBuffer().append(GameData.heroNames[PartyManager.partyMembers[this.commandQueue[0][1]]]).append("").append(getItemLevel(this.commandQueue[0][1])).append("]").toString()); return;
		        }
		        if (GameView.consumeKey(256)) {
		          this.infoText = "\u9009\u62e9\u4f7f\u7528\u7269\u54c1";
		          this.cursor = 0; return;
		        }

		        if (GameView.consumeKey(144)) {
		          byte tempEnemy = 3;
		          this.activeUnit = this.enemyUnits[this.currentEnemy];
		          this.secondTower = this.enemyUnits[this.commandQueue[0][1]];
		          short[] curInfo = null;
		          // apply the item's effect by its effect type
		          switch ((curInfo = TableLoader.stats[PartyManager.currentBag[0][this.listOffset][0]][PartyManager.currentBag[0][this.listOffset][1]])[5]) {
		          case 11:
		            this.altLanes[this.commandQueue[0][1]][2][0] = 3;
		            this.altLanes[this.commandQueue[0][1]][2][1] = curInfo[7];
		            tempEnemy = 3;
		            break;
		          case 12:
		            this.altLanes[this.commandQueue[0][1]][2][0] = 4;
		            this.altLanes[this.commandQueue[0][1]][2][1] = curInfo[7];
		            tempEnemy = 3;
		            break;
		          case -1:
		            this.altLanes[this.commandQueue[0][1]][1][0] = 0;
		            this.altLanes[this.commandQueue[0][1]][1][1] = 0;
		            tempEnemy = 4;
		            break;
		          case -2:
		            if (this.altLanes[this.commandQueue[0][1]][4][0] < 100) {
		              this.altLanes[this.commandQueue[0][1]][4][0] = 0;
		              this.altLanes[this.commandQueue[0][1]][4][1] = 0;
		            }
		            tempEnemy = 4;
		            break;
		          case -3:
		            if (this.altLanes[this.commandQueue[0][1]][8][0] < 100) {
		              this.altLanes[this.commandQueue[0][1]][8][0] = 0;
		              this.altLanes[this.commandQueue[0][1]][8][1] = 0;
		            }
		            tempEnemy = 4;
		          }

		          PartyManager.getInstance().removeItem(PartyManager.currentBag[0][this.listOffset][0], PartyManager.currentBag[0][this.listOffset][1], 1);
		          this.cursor = 2;
		          seekLabel(getTableValue(this.currentEnemy, tempEnemy));
		          this.phase = 2;
		          this.mode = 6;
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
		        GameUi.getInstance().updateShop();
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
		          this.actionGauges[this.currentEnemy] = 0;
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
}
