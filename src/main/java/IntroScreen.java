/*
 * Singleton intro scene run as a phase machine: update advances a static phase and paint draws
 * what that phase shows. Phases -1, 0 and 1 each hold a splash for 50 updates and then drop its
 * image; phase 2 asks about music and jumps to 4, where a blinking prompt waits for any key and
 * hands over to GameMenu. start loads the images later phases draw, and setPhase lets callers
 * choose where the sequence begins.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen implements Scene {
   /**
    * Static and set from outside through setPhase; update moves it upward from -1 toward 4.
    */
   private static int phase;
   private static IntroScreen instance;
   public int timer = 0;
   public Image introImage;
   public Image welcomeImage;
   public Image titleImage;
   public Image menuImage;
   public static Image coverImage;

   private IntroScreen() {
   }

   public static IntroScreen getInstance() {
      if (instance == null) {
         instance = new IntroScreen();
      }

      return instance;
   }

   /**
    * coverImage is static and stays loaded after stop.
    */
   public final void stop() {
      introImage = null;
      welcomeImage = null;
      titleImage = null;
      menuImage = null;
   }

   public final void start() {
      // The welcome splash is loaded only when the sequence starts before the title phase, since
      // later phases never draw it.
      if (phase < 1) {
         welcomeImage = ImageUtil.loadImage("/l/l1");
      }

      titleImage = ImageUtil.loadImage("/l/l");
      menuImage = ImageUtil.loadImage("/l/c");
      coverImage = ImageUtil.loadImage("/l/cv");
      GameUi.getInstance().load();
   }

   public static void setPhase(int newPhase) {
      phase = newPhase;
   }

   public final void paint(Graphics graphics) {
      switch(phase) {
      case -1:
         GraphicsUtil.fillArea(graphics, 16777215, 0, 0, 240, 320);
         GraphicsUtil.drawImage(graphics, introImage, 0, 120, 160, 3);
         return;
      case 0:
         GraphicsUtil.fillArea(graphics, 16777215, 0, 0, 240, 320);
         GraphicsUtil.drawImage(graphics, welcomeImage, 0, 120, 160, 3);
         return;
      case 1:
         GraphicsUtil.fillArea(graphics, 16777215, 0, 0, 240, 320);
         GraphicsUtil.drawImage(graphics, titleImage, 0, 120, 160, 3);
         GraphicsUtil.drawImage(graphics, menuImage, 0, 120, 320, 33);
         return;
      case 2:
         GraphicsUtil.fillArea(graphics, 0, 0, 0, 240, 320);
         GraphicsUtil.drawText(graphics, "\u662f否开启音乐", 120, 160, 65, 16439945);
         GraphicsUtil.drawYesNo(graphics);
         return;
      case 3:
         GraphicsUtil.drawImage(graphics, coverImage, 0, 120, 160, 3);
         return;
      case 4:
         GraphicsUtil.fillArea(graphics, 0, 0, 0, 240, 320);
         GraphicsUtil.drawImage(graphics, coverImage, 0, 120, 160, 3);
         // In phase 4 timer cycles 0 to 31, so the prompt shows for 16 updates and hides for 16.
         if ((timer >> 4) % 2 == 0) {
            GraphicsUtil.drawOutlinedText(graphics, "-按任意键继续-", 120, 316, 65, 16711680, 16777215);
            // Redraws the prompt in colour 0 only inside a bottom strip halfCharHeight + 4 pixels
            // tall, so the lower part of the text takes the second colour; the clip is then
            // reopened.
            graphics.setClip(0, 320 - Layout.halfCharHeight - 4, 240, Layout.halfCharHeight + 4);
            GraphicsUtil.drawText(graphics, "-按任意键继续-", 120, 316, 65, 0);
            graphics.setClip(0, 0, 240, 320);
         }
      default:
      }
   }

   public final void update() {
      switch(phase) {
      case -1:
         // Each update adds 40, so 2000 is reached after 50 updates, and the finished splash image
         // is released.
         timer += 40;
         if (timer >= 2000) {
            timer = 0;
            introImage = null;
            ++phase;
         }
         break;
      case 0:
         timer += 40;
         if (timer >= 2000) {
            timer = 0;
            welcomeImage = null;
            ++phase;
         }
         break;
      case 1:
         timer += 40;
         if (timer >= 2000) {
            timer = 0;
            ++phase;
            titleImage = null;
            menuImage = null;
         }
         break;
      case 2:
         // Keys 16 or 128 turn music on at volume 2; key 256 sets volume 0, where Music.play only
         // records the track and releases any player. Both go straight to phase 4, skipping 3.
         if (GameView.consumeKey(16) || GameView.consumeKey(128)) {
            Music.volume = 2;
            Music.play((byte)2);
            phase = 4;
            return;
         }

         if (GameView.consumeKey(256)) {
            Music.volume = 0;
            Music.play((byte)2);
            phase = 4;
         }
         break;
      case 3:
         timer += 40;
         // Uses > rather than >=, so this phase lasts 51 updates; update never enters phase 3
         // itself.
         if (timer > 2000) {
            timer = 0;
            ++phase;
         }
         break;
      case 4:
         timer = ++timer > 31 ? 0 : timer;
         if (GameView.keyState != 0) {
            // Clearing the key state keeps GameMenu from seeing the same press.
            GameView.keyState = 0;
            GameView.getInstance().nextScene = GameMenu.getInstance();
         }
      }

   }
}
