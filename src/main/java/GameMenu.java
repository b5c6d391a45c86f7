/*
 * Runs the title menu as a state machine. start builds the option list from the ShopMenu flags,
 * loads the cover, overlay and label images, and picks the highlighted option; after that, update
 * and paint dispatch on state once per frame. State 0 is the option list. Choosing an option sets
 * state to that option's id, so each id doubles as the state of its sub-screen: new game, slot
 * loading, info text, records, volume, quit prompt and two URL launches. stop drops the images,
 * and start reloads them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu
  implements Scene
{
  /**
   * Current screen: 0 for the option list, otherwise an id taken from optionIds.
   */
  private byte state;
  /**
   * Index into optionIds of the highlighted option; it wraps at both ends.
   */
  private byte selection;
  private Image menuImage;
  /**
   * Cycles from 0 to 31, one step per update call.
   */
  private int frameCounter;
  private static GameMenu instance;
  /**
   * Parallel to optionRows: optionIds[i] is the state entered for option i, and optionRows[i] is
   * which 13-pixel label row of the menu image is drawn for it. start replaces both arrays.
   */
  private static byte[] optionIds = { 1, 2, 3, 5, 6, 7, 8 };
  private static byte[] optionRows = { 0, 1, 7, 3, 4, 5, 6 };
  public static String[] infoLines = { "<游戏名称>", "新四小神捕", "之名剑山庄", "版本：1.00", "", "<客服电话>", "000-0000", "0000-000", "<客服邮箱>", "cs@studio", ".example", "", "<监制>", "青松", "<策划>", "白云", "<数值策划>", "远山", "<程序>", "明月", "<美术>", "清风", "流水", "<音乐>", "晨星", "<测试>", "秋叶", "春雨", "冬雪", "夏荷", "qa_user" };
  private Image dimOverlay;

  private GameMenu()
  {
  }

  public static GameMenu getInstance()
  {
    if (instance == null)
    {
      instance = new GameMenu();
    }
    return instance;
  }

  public final void stop()
  {
    this.menuImage = null;
    this.dimOverlay = null;
    IntroScreen.coverImage = null;
  }

  public final void start()
  {
    // initialized adds option 4 (label row 2) and active adds option 3 (label row 7). Both true
    // gives eight options, and neither gives six.
    if (ShopMenu.initialized)
    {
      if (ShopMenu.active)
      {
        optionIds = new byte[] { 1, 2, 4, 3, 5, 6, 7, 8 };
        optionRows = new byte[] { 0, 1, 2, 7, 3, 4, 5, 6 };
      }
      else
      {
        optionIds = new byte[] { 1, 2, 4, 5, 6, 7, 8 };
        optionRows = new byte[] { 0, 1, 2, 3, 4, 5, 6 };
      }
    }
    else if (ShopMenu.active)
    {
      optionIds = new byte[] { 1, 2, 3, 5, 6, 7, 8 };
      optionRows = new byte[] { 0, 1, 7, 3, 4, 5, 6 };
    }
    else
    {
      optionIds = new byte[] { 1, 2, 5, 6, 7, 8 };
      optionRows = new byte[] { 0, 1, 3, 4, 5, 6 };
    }
    if (IntroScreen.coverImage == null)
    {
      IntroScreen.coverImage = ImageUtil.loadImage("/l/cv");
    }
    // semi-transparent strip, tiled across the screen over the cover image
    int[] pixels = new int[3200];
    // The 3200 entries fill exactly the 10 by 320 image created below.
    for (int index = 0; index < pixels.length; index++)
    {
      pixels[index] = -1728053197;
    }
    this.dimOverlay = Image.createRGBImage(pixels, 10, 320, true);
    if (GameUi.iconImage == null)
    {
      GameUi.getInstance();
      GameUi.reloadImages();
    }
    GameUi.getInstance().needsRedraw = true;
    // The slot test just below reads GameData.slotData after this load.
    GameData.getInstance().loadGame("sb4_llv");
    // If the first byte of both slots is 0, the first option is highlighted; otherwise the second
    // one is.
    if ((GameData.slotData[0][0] == 0) && (GameData.slotData[1][0] == 0))
    {
      this.selection = 0;
    }
    else
    {
      this.selection = 1;
      GameUi.selection = GameData.slot;
    }
    this.menuImage = ImageUtil.loadImage("/u/m");
    setState(0);
  }

  public final void paint(Graphics graphics)
  {
    switch (this.state)
    {
    case 1:
    case 3:
    case 4:
    default:
      break;
    case 0:
      GraphicsUtil.fillArea(graphics, 0, 0, 0, 240, 320);
      GraphicsUtil.drawImage(graphics, IntroScreen.coverImage, 0, 120, 160, 3);
      // 24 copies of the 10-pixel strip cover the 240-pixel width.
      for (int x = 0; x < 240; x += 10)
      {
        graphics.drawImage(this.dimOverlay, x, 0, 0);
      }
      GameUi.getInstance().drawOptionRows(graphics, optionIds.length, this.selection);
      for (byte row = 0; row < optionIds.length; row++)
      {
        // Label rows are 13 pixels tall and are spread over 160 pixels from y 74. For example,
        // with 7 options, row 3 lands at 74 + 480 / 7 = 142.
        GraphicsUtil.drawFrame(graphics, this.menuImage, 0, 13 * optionRows[row], 73, 13, 0, 84, 74 + 160 * row / optionIds.length);
      }
      break;
    case 2:
      GameUi.getInstance().drawBox(graphics, 24, 33, 58, 174, 204);
      GraphicsUtil.drawFrame(graphics, this.menuImage, 0, 13, 73, 13, 0, 84, 72);
      GameUi.getInstance().paintSaveSlots(graphics);
      GameUi.getInstance().paintFooter(graphics);
      break;
    case 7:
      GameUi.getInstance().hideFooterOnce();
      GameUi.getInstance().paintTextList(graphics);
      GraphicsUtil.drawFrame(graphics, this.menuImage, 0, 65, 73, 13, 0, 84, 72);
      break;
    case 6:
      GameUi.getInstance().hideFooterOnce();
      GameUi.getInstance().paintRecordList(graphics, true);
      GraphicsUtil.drawFrame(graphics, this.menuImage, 0, 52, 73, 13, 0, 84, 72);
      break;
    case 5:
      GameUi.getInstance().paintVolume(graphics);
      break;
    case 8:
      GameUi.getInstance().paintQuitConfirm(graphics);
      // Redraws the last option's label, then overlays label row 6 (source y 78) one pixel to the
      // left of it.
      GraphicsUtil.drawFrame(graphics, this.menuImage, 0, 13 * optionRows[optionIds.length - 1], 73, 13, 0, 85, 74);
      GraphicsUtil.drawFrame(graphics, this.menuImage, 0, 78, 73, 13, 0, 84, 74);
      graphics.setColor(16777215);
      // Anchor 65 is Graphics.HCENTER | Graphics.BASELINE, which centres the prompt on x 120.
      graphics.drawString("是否退出游戏？", 120, 160, 65);
    }
  }

  public final void update()
  {
    // Any held key forces a repaint of the menu.
    if (GameView.keyState != 0)
    {
      GameUi.getInstance().needsRedraw = true;
    }
    // From 31 the increment gives 32, which wraps to 0, so the counter takes 32 values.
    this.frameCounter = (++this.frameCounter > 31 ? 0 : this.frameCounter);
    switch (this.state)
    {
    // Starts a new game with fresh data arrays and a fresh party, then hands over to the game
    // scene in its state 0. The menu stays in state 1, which paints nothing.
    case 1:
      GameData.getInstance().initArrays();
      PartyManager.newInstance();
      GameView.getInstance().nextScene = GameScene.getInstance();
      GameScene.getInstance().setState(0);
      break;
    case 0:
      if (GameView.consumeKey(8))
      {
        // Stepping back from 0 wraps to the last option, for example index 6 when there are seven
        // options.
        this.selection = (--this.selection < 0 ? (byte)(optionIds.length - 1) : this.selection);
      }
      else if (GameView.consumeKey(4))
      {
        this.selection = (++this.selection >= optionIds.length ? 0 : this.selection);
      }
      else if ((GameView.consumeKey(16)) || (GameView.consumeKey(128)))
      {
        // The chosen option's id becomes the new state.
        setState(optionIds[this.selection]);
      }
      break;
    case 2:
      // Keys 2 and 1 both toggle between slots 0 and 1.
      if ((GameView.consumeKey(2)) || (GameView.consumeKey(1)))
      {
        GameUi.selection = (short)(1 - GameUi.selection);
      }
      else if ((GameView.consumeKey(128)) || (GameView.consumeKey(16)))
      {
        // A slot whose first byte is 0 counts as empty, and confirming it does nothing.
        if (GameData.slotData[GameUi.selection][0] != 0)
        {
          switch (GameUi.selection)
          {
          case 0:
            GameData.getInstance().loadGame("sb4_l1");
            break;
          case 1:
            GameData.getInstance().loadGame("sb4_l2");
          }
          GameView.getInstance().nextScene = GameScene.getInstance();
          return;
        }
      }
      else if (GameView.consumeKey(256))
      {
        setState(0);
      }
      break;
    case 7:
      if (GameView.consumeKey(4))
      {
        // Scrolling stops at infoLines.length - 5, which is 26 for the 31 lines here.
        GameUi.selection = (++GameUi.selection > infoLines.length - 5 ? (byte)(infoLines.length - 5) : GameUi.selection);
      }
      else if (GameView.consumeKey(8))
      {
        GameUi.selection = (--GameUi.selection < 0 ? 0 : GameUi.selection);
      }
      else if (GameView.consumeKey(256))
      {
        setState(0);
      }
      break;
    case 6:
      if (GameView.consumeKey(4))
      {
        // The top entry is capped at entries.length - 8, or at 0 when there are 8 or fewer
        // entries. For example, 20 entries allow 0 to 12, and 5 entries keep it at 0.
        GameUi.selection = (++GameUi.selection > GameUi.entries.length - 8 ? GameUi.entries.length - 8 > 0 ? (byte)(GameUi.entries.length - 8) : 0 : GameUi.selection);
      }
      else if (GameView.consumeKey(8))
      {
        GameUi.selection = (--GameUi.selection < 0 ? 0 : GameUi.selection);
      }
      else if (GameView.consumeKey(256))
      {
        setState(0);
      }
      break;
    case 5:
      // 400 is 256 + 128 + 16, the sum of the back and confirm codes used in the other states.
      if (GameView.consumeKey(400))
      {
        setState(0);
      }
      // Volume handling runs on every frame of this state, including the frame that leaves it.
      GameUi.getInstance();
      GameUi.adjustVolume();
      break;
    case 8:
      if ((GameView.consumeKey(128)) || (GameView.consumeKey(16)))
      {
        // Confirming the quit prompt stops the game loop.
        GameView.getInstance().stopLoop();
      }
      else if (GameView.consumeKey(256))
      {
        setState(0);
      }
      break;
    case 3:
      // State returns to 0 before the launch, so the launch runs once. A null or empty statusText
      // launches nothing.
      setState(0);
      if ((ShopMenu.statusText != null) && (!ShopMenu.statusText.equals("")))
      {
        GameView.getInstance().launchUrl(ShopMenu.statusText);
      }
      break;
    case 4:
      // Works like state 3 but uses ShopMenu.siteUrl.
      setState(0);
      if ((ShopMenu.siteUrl != null) && (!ShopMenu.siteUrl.equals("")))
      {
        GameView.getInstance().launchUrl(ShopMenu.siteUrl);
      }
      break;
    }
  }

  /**
   * Each state change clears the shared GameUi.selection, so every sub-screen starts at its first
   * entry or slot, and forces a repaint.
   */
  private void setState(int state)
  {
    GameUi.selection = 0;
    GameUi.getInstance().needsRedraw = true;
    this.state = (byte)state;
  }
}
