/*
 * Runs the game as a full-screen canvas singleton whose run() resets the shop state, loops over
 * frames, then destroys the MIDlet. Each frame advances frameCounter, swaps in any pending
 * nextScene (stopping the old scene, starting the new one), updates and paints the current scene,
 * and pads the frame to at least 40 ms. Key events become bits in the static keyState, which
 * scenes poll through isKeyHeld and consumeKey. A block transition set up by startEffect is drawn
 * over the scene after it paints.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameView extends FullCanvas implements Runnable {
	private boolean running = true;
	/**
	 * Milliseconds run since the last forced gc, with every frame counted as at least 40 ms.
	 */
	private long frameTime;
	private boolean paused = false;
	private Scene currentScene;
	/**
	 * Set by other code to request a scene change; it is applied at the start of the next
	 * updateScene, not at once.
	 */
	public Scene nextScene;
	/**
	 * When true, the loop skips both the 40 ms pacing and the periodic System.gc.
	 */
	public boolean throttleDisabled = false;
	public static int keyState;
	public static byte frameCounter;
	public boolean effectActive = false;
	private int[] effectParams = new int[5];
	private static GameView instance;
	public static boolean supported = true;

	// 私有构造 — 外部只通过 getInstance() 获取引用
	private GameView() {
		setFullScreenMode(true);
		init();
	}

	public static GameView getInstance() {
		if (instance == null) {
			instance = new GameView();
		}
		return instance;
	}

	/**
	 * setScene starts the intro directly, so currentScene is non-null before the first updateScene
	 * calls update on it.
	 */
	private void init() {
		GameData.getInstance().loadResources();
		setScene(IntroScreen.getInstance());
		if (ShopMenu.isEmulator() || ShopMenu.probeSmsSupport()) {
			supported = false;
		}
		GameData.loadSettings();
	}

	/**
	 * Clearing keyState keeps no key bit set across the hide, because a release that happens while
	 * hidden would not clear it.
	 */
	public final void hideNotify() {
		paused = true;
		Music.stop();
		keyState = 0;
	}

	public final void showNotify() {
		paused = false;
		Music.play(Music.trackId);
		keyState = 0;
	}

	/**
	 * A true result from platformRequest means the MIDlet must exit before the request is served,
	 * so the loop is stopped; otherwise the game pauses as on a hide. Exceptions are swallowed.
	 */
	public final void launchUrl(String uri) {
		try {
			if (Midlet.instance.platformRequest(uri)) {
				stopLoop();
			} else {
				hideNotify();
			}
		} catch (Exception ignored) {

		}
	}

	public final void stopLoop() {
		Music.stop();
		running = false;
	}

	private void gameLoop() {
		long lastTime = 0L;
		while (running) {
			if (paused) continue;
			lastTime = System.currentTimeMillis();
			updateScene();
			repaint();
			serviceRepaints();
			if (!throttleDisabled) {
				// Example: a 15 ms frame adds 40 to frameTime and sleeps 25 ms; a 60 ms frame adds
				// 60 and does not sleep. At 40 ms per frame the gc runs about every 175 frames.
				long elapsed = System.currentTimeMillis() - lastTime;
				frameTime = frameTime + (elapsed > 40L ? elapsed : 40L);
				if (frameTime > 7000L) {
					System.gc();
					frameTime = 0L;
				}
				if (elapsed < 40L) {
					try {
						Thread.sleep(40L - elapsed);
					} catch (InterruptedException ignored) {

					}
				}
			}
		}
	}

	private void updateScene() {
		// Pre-increment then wrap: 31 becomes 32, which exceeds 31 and resets to 0, so values stay
		// in 0..31.
		frameCounter = ++frameCounter > 31 ? 0 : frameCounter;
		if (nextScene != null) {
			if (currentScene != null) {
				currentScene.stop();
				currentScene = null;
			}
			currentScene = nextScene;
			nextScene = null;
			currentScene.start();
			nextScene = null;
		}
		currentScene.update();
	}

	private void render(Graphics g) {
		// 每帧由当前场景向绘图接口发出各种画图指令后，再绘制 effectActive 的切场动画。
		currentScene.paint(g);
		if (effectActive) {
			drawEffect(g);
		}
	}

	/**
	 * Draws black squares of side effectParams[0] on a grid: the outer index (row) steps along x
	 * for 8 columns, the inner index (col) steps along y for effectParams[1] cells. Each cell's
	 * size starts at 0 (direction -1, squares grow) or full (direction 1, squares shrink), then
	 * the style adds a ramp minus progress, clamped to 0..side. Example, style 0, direction -1,
	 * progress 10, col 3: size = 10-3 = 7, drawn centred with offset (30-7)>>1 = 11. Frames run at
	 * progress 0,2,...,40, so the effect lasts 21 frames.
	 */
	private void drawEffect(Graphics g) {
		g.setColor(0);
		int size = 0;
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < effectParams[1]; col++) {
				switch (effectParams[2]) {
					case -1:
						size = 0;
						break;
					case 1:
						size = effectParams[0];
						break;
				}
				switch (effectParams[3]) {
					case 0:
						int next = size + (col - effectParams[4]) * effectParams[2];
						size = next < 0 ? 0 : next > effectParams[0] ? effectParams[0] : next;
						break;
					case 1:
						next = size + (effectParams[1] - col - effectParams[4]) * effectParams[2];
						size = next < 0 ? 0 : next > effectParams[0] ? effectParams[0] : next;
						break;
					case 2:
						next = size + (row - effectParams[4]) * effectParams[2];
						size = next < 0 ? 0 : next > effectParams[0] ? effectParams[0] : next;
						break;
					case 3:
						next = size + (8 - row - effectParams[4]) * effectParams[2];
						size = next < 0 ? 0 : next > effectParams[0] ? effectParams[0] : next;
						break;
					case 4:
						next = size + ((row + col >> 1) - effectParams[4]) * effectParams[2];
						size = next < 0 ? 0 : next > effectParams[0] ? effectParams[0] : next;
						break;
					case 5:
						next = size + ((8 - row + col >> 1) - effectParams[4]) * effectParams[2];
						size = next < 0 ? 0 : next > effectParams[0] ? effectParams[0] : next;
						break;
					case 6:
						next = size + ((row + effectParams[1] - col >> 1) - effectParams[4]) * effectParams[2];
						size = next < 0 ? 0 : next > effectParams[0] ? effectParams[0] : next;
						break;
					case 7:
						next = size + ((8 - row + effectParams[1] - col >> 1) - effectParams[4]) * effectParams[2];
						size = next < 0 ? 0 : next > effectParams[0] ? effectParams[0] : next;
						break;
				}
				g.fillRect(effectParams[0] * row + (effectParams[0] - size >> 1), effectParams[0] * col + (effectParams[0] - size >> 1), size, size);
			}
		}
		effectParams[4] +=2;
		if (effectParams[4] > 40) effectActive = false;
	}

	/**
	 * Digit keys, pound, star and the ±6/±7 codes pass through raw; any other code is turned into
	 * a game action.
	 */
	private int mapKeyCode(int keyCode) {
		return keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || Math.abs(keyCode) == Math.abs(-6) || Math.abs(keyCode) == Math.abs(-7) || keyCode == KEY_POUND || keyCode == KEY_STAR ? keyCode : this.getGameAction(keyCode);
	}

	private void setScene(Scene scene) {
		currentScene = scene;
		currentScene.start();
	}

	public final void resetFrameTimer() {
		System.gc();
		frameTime = 0L;
	}

	// 切场动画参数：{方块边长, 纵向方块数, 方向, 样式 0..7, 进度}
	public final void startEffect(int direction) {
		this.effectParams[0] = 30;
		// 319/30+1 = 11 squares of 30 px cover 330 px, enough for the 320 px height.
		this.effectParams[1] = 319 / this.effectParams[0] + 1;
		this.effectParams[2] = direction;
		this.effectParams[3] = ImageUtil.randomRange(0, 7);
		this.effectParams[4] = 0;
		this.effectActive = true;
	}

	/**
	 * Bit layout: RIGHT 1, LEFT 2, DOWN 4, UP 8, FIRE/5 16, 0 32, 9 64, -6 128, -7 256.
	 */
	private static int keyToMask(int key) {
		switch (key) {
			case -7:
				return 256;
			case -6:
				return 128;
			case UP:
			case KEY_NUM2:
				return 8;
			case LEFT:
			case KEY_NUM4:
				return 2;
			case RIGHT:
			case KEY_NUM6:
				return 1;
			case DOWN:
			case KEY_NUM8:
				return 4;
			case FIRE:
			case KEY_NUM5:
				return 16;
			case KEY_NUM0:
				return 32;
			case KEY_NUM9:
				return 64;
			// Catches codes of absolute value 6 or 7 that no case above matched, so they map to
			// the same bits as -6 and -7.
			default:
				if (Math.abs(key) == Math.abs(-6)) {
					return 128;
				}
				if (Math.abs(key) == Math.abs(-7)) {
					return 256;
				}
				return 0;
		}
	}

	public final void keyPressed(int keyCode) {
		keyState |= keyToMask(mapKeyCode(keyCode));
	}

	public final void keyReleased(int keyCode) {
		keyState &= ~keyToMask(mapKeyCode(keyCode));
	}

	public static boolean isKeyHeld(int mask) {
		return (keyState & mask) != 0;
	}

	// 消耗传入的按键（如果有）
	public static boolean consumeKey(int key) {
		if (isKeyHeld(key)) {
			keyState &= ~key;
			return true;
		}
		return false;
	}

	/**
	 * Once stopLoop ends the loop, this thread destroys the MIDlet and drops its static reference.
	 */
	public final void run() {
		ShopMenu.reset();
		gameLoop();
		Midlet.instance.destroyApp(true);
		Midlet.instance = null;
	}

	public final void paint(Graphics g) {
		g.setFont(Layout.font);
		render(g);
	}
}
