/*
 * Draws the game's dialog and toast boxes as a singleton. showText, showDualText and showIcons
 * choose a mode, reset paging and set GameScene.showMessage. Each render reveals one more
 * character, then draws the box for the current mode. onConfirm either completes the page or turns
 * it, and clears showMessage after the last page. The toast has its own text and frame countdown,
 * shown while GameScene.toastVisible is set.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPanel {
	private static TextPanel instance;
	private char[] text;
	private char[] subText;
	private short[] iconIds;
	private char[] toastText;
	private int pageIndex;
	/**
	 * Exclusive end index of the characters revealed so far.
	 */
	private int visibleEnd;
	private int charsPerPage;
	private int columns;
	/**
	 * 0 while characters are still being revealed, 1 once the page is complete and waiting for
	 * confirm.
	 */
	private int state = 0;
	private int blinkTimer = 0;
	private int textColor = 0xFFFF;
	private byte mode = 0;
	private int toastColor;
	private int toastTimer = 0;

	private TextPanel() {
	}

	public static TextPanel getInstance() {
		if (instance == null) {
			instance = new TextPanel();
		}
		return instance;
	}

	public final void render(Graphics g) {
		advanceText();
		switch (mode) {
			// These modes draw the loaded portrait, then fall through into the shared paged box
			// below.
			case -1: // -3, -2, -1, 24 先绘制页面图片，再绘制文字框
			case -2:
			case -3:
			case 24:
				if (GameUi.portraitImage != null) {
					GraphicsUtil.drawImage(g, GameUi.portraitImage, 0, 0, 260, 36);
				}
			case -4:
			case 0:
			case 2:
			case 3:
				GameUi.getInstance().drawBox(g, 24, 0, 260, 240, 60); // 绘制文字框
				g.setColor(textColor);
				int start;
				for (int index = start = charsPerPage * pageIndex; index < visibleEnd; index++) {
					// 逐字绘制当前页已显示的文字，每行 columns 个字，行距 25
					g.drawChar(text[index], 8 + 7 + (index - start) % columns * Layout.charWidth,
							277 - Layout.halfCharHeight + (index - start) / columns * 25, 20);
				}
				// blinkTimer cycles 0..10, so the arrow shows on 5 of every 11 frames.
				if (state == 1 && blinkTimer > 5) {
					g.setColor(0xFF00);
					// 绘制文字方块朝下的动态箭头
					g.fillTriangle(120, 315, 115, 312, 125, 312);
				}
				break;
			case 1:
				// 绘制单行文字
				GameUi.getInstance().drawBox(g, 23, 0, 145, 240, 30);
				g.setColor(textColor);
				g.drawChars(text, 0, text.length, 120, 160 - Layout.halfCharHeight, 17);
				break;
			case 4:
				// 绘制双行文字
				GameUi.getInstance().drawBox(g, 23, 0, 135, 240, 50);
				g.setColor(textColor);
				g.drawChars(text, 0, text.length, 120, 148 - Layout.halfCharHeight, 17);
				g.drawChars(subText, 0, subText.length, 120, 172 - Layout.halfCharHeight, 17);
				break;
			case 5:
				GameUi.getInstance().drawBox(g, 23, 33, 145, 174, 30);
				g.setColor(textColor);
				g.drawChars(text, 0, text.length, 120, 160 - Layout.halfCharHeight, 17);
				break;
			case 6:
				GameUi.getInstance().drawBox(g, 23, 33, 113, 174, 94);
				g.setColor(textColor);

				for (short pos = 0; pos < text.length; ++pos) {
					g.drawChar(text[pos], 10 + 30 + pos % columns * Layout.charWidth, 50 + 70 + pos / columns * Layout.charHeight, 20);
				}
				break;
			case 7:
				GameUi.getInstance().drawBox(g, 23, 0, 135, 240, 50);
				g.setColor(textColor);
				g.drawChars(text, 0, text.length, 120, 148 - Layout.halfCharHeight, 17);
				GameUi.getInstance().drawGlyphs(g, iconIds, 120, 172, 2);
		}
	}

	private void advanceText() {
		switch (state) {
			case 0:
				visibleEnd++;
				// Reveal stops at each page boundary (a multiple of charsPerPage) or at the end of
				// the text.
				if (visibleEnd % charsPerPage == 0 || visibleEnd == text.length) {
					state = 1;
				}
				break;
			case 1:
				blinkTimer = ++blinkTimer > 10 ? 0 : blinkTimer;
		}
	}

	public final void onConfirm() {
		// 144：左软键或确认键
		if (GameView.consumeKey(144)) {
			switch (state) {
				case 0:
					// Jumps to the page end, e.g. visibleEnd 20 with charsPerPage 34 becomes 34,
					// then clamps to the text length.
					visibleEnd += charsPerPage - visibleEnd % charsPerPage;
					visibleEnd = visibleEnd > text.length ? text.length : visibleEnd;
					state = 1;
					break;
				case 1:
					// Confirm on the last page closes the message; otherwise the next page starts
					// revealing from its first character.
					if (visibleEnd == text.length) {
						GameScene.getInstance().showMessage = false;
					}
					pageIndex++;
					state = 0;
			}
		}
	}

	/**
	 * Kinds -1..-3 load portrait "/u/0".."/u/2" (index -kind-1) and 24 loads "/u/3". Kind 6
	 * returns early in state 1 with 160 px columns, since its render draws the whole text in a
	 * grid at once; every other kind uses 210 px columns and reveals text character by character.
	 */
	public final void showText(int kind, char[] text) {
		mode = (byte) kind;
		switch (kind) {
			case -1:
			case -2:
			case -3:
				textColor = 0xFFFFFF;
				GameUi.portraitImage = ImageUtil.loadImage("/u/" + (-kind - 1));
				GameUi.portraitId = (byte) (-kind - 1);
				break;
			case -4:
				textColor = 0xFFFF00; // 0xFFFF00:黄色
				break;
			case 0:
				textColor = 0xFFFFFF; // 0xFFFFFF: 白色
				break;
			case 1:
				textColor = 0xFFFFFF; // 0xFFFFFF: 白色
				break;
			case 2:
				textColor = 0xFF0000; // 0xFF0000: 红色
				break;
			case 5:
				textColor = 0xFFFFFF;
				break;
			case 6:
				textColor = 0xFFFFFF;
				this.text = text;
				state = 1;
				pageIndex = 0;
				visibleEnd = 0;
				blinkTimer = 0;
				columns = 160 / Layout.charWidth; // 列数 = 区域宽度 / 每个字符宽度
				charsPerPage = columns << 1; // 每页文字数量 = 列数 * 2
				GameScene.getInstance().showMessage = true;
				return;
			case 24:
				textColor = 0xFFFFFF;
				GameUi.portraitImage = ImageUtil.loadImage("/u/3");
				GameUi.portraitId = 3;
				break;
		}
		this.text = text;
		pageIndex = 0;
		visibleEnd = 0;
		state = 0;
		blinkTimer = 0;
		columns = 210 / Layout.charWidth;
		charsPerPage = columns << 1;
		GameScene.getInstance().showMessage = true;
	}

	public final void showIcons(char[] text, short[] icons) {
		mode = 7;
		pageIndex = 0;
		visibleEnd = 0;
		state = 0;
		blinkTimer = 0;
		this.text = text;
		iconIds = icons;
		textColor = 0xFFFFFF;
		columns = 210 / Layout.charWidth;
		charsPerPage = columns << 1;
		GameScene.getInstance().showMessage = true;
	}

	public final void showDualText(char[] text, char[] sub) {
		mode = 4;
		pageIndex = 0;
		visibleEnd = 0;
		state = 0;
		blinkTimer = 0;
		this.text = text;
		this.subText = sub;
		textColor = 0xFFFFFF; // 0xFFFFFF: 白色
		columns = 210 / Layout.charWidth; // 列数 = 区域宽度 / 每个字符宽度
		charsPerPage = columns << 1; // 每页文字数量 = 列数 * 2
		GameScene.getInstance().showMessage = true;
	}

	/**
	 * Duration counts renderToast calls, one per frame the toast is drawn.
	 */
	public final void showToast(char[] text, int duration) {
		toastColor = 0xFFFFFF;
		this.toastText = text;
		this.toastTimer = duration;
		GameScene.getInstance().toastVisible = true;
	}

	public final void renderToast(Graphics g) {
		GameUi.getInstance().drawBox(g, 23, 60, 10, 120, 30);
		g.setColor(toastColor);
		g.drawChars(toastText, 0, toastText.length, 120, 25 - Layout.halfCharHeight, 17);
		// Counts down per draw; on reaching zero it hides the toast and keeps the timer from going
		// negative.
		toastTimer--;
		if (toastTimer <= 0) {
			toastTimer = 0;
			GameScene.getInstance().toastVisible = false;
		}
	}
}
