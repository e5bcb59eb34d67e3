package core.canvas.midp20;

import core.GameCanvas;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen lcdui Canvas the game is shown on. It forwards paint, raw key codes and size
 * changes to the GameCanvas, which maps the keys through its key table.
 */
public class CanvasMIDP20 extends Canvas {

	private GameCanvas game;

	public CanvasMIDP20() {
		setFullScreenMode(true);
	}

	/**
	 * Binds the game and reports the current size to it, so GameCanvas.init applies it before
	 * onStart.
	 */
	public void setGameCanvas(GameCanvas game) {
		this.game = game;
		reportSize(getWidth(), getHeight());
	}

	protected void paint(Graphics g) {
		if (game != null) {
			game.paintFrame(g);
		}
	}

	protected void keyPressed(int keyCode) {
		if (game != null) {
			game.keyPressed(keyCode);
		}
	}

	/**
	 * A repeat counts as another press; GameCanvas limits the repeat of the soft keys.
	 */
	protected void keyRepeated(int keyCode) {
		if (game != null) {
			game.keyPressed(keyCode);
		}
	}

	protected void keyReleased(int keyCode) {
		if (game != null) {
			game.keyReleased(keyCode);
		}
	}

	protected void sizeChanged(int w, int h) {
		reportSize(w, h);
	}

	/**
	 * Reports the size again when shown, as some platforms settle the full-screen size only then.
	 */
	protected void showNotify() {
		reportSize(getWidth(), getHeight());
	}

	private void reportSize(int w, int h) {
		if (game != null && w > 0 && h > 0) {
			game.sizeChanged(w, h);
		}
	}
}
