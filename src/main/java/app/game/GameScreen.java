/*
 * Draws and drives a poker table screen on top of PokerGame: seat panels with chips, hole cards
 * and status badges, board cards and pots, the local player's action list with a raise picker, a
 * sliding footer menu, a results table and a text-entry form. update() reads keys, advances the
 * chip, deal, card-drop and board-slide animations, and eases offsets such as scrollX, menuOffset,
 * actionListOffset, wordScroll and betScroll, which render() and its helpers then draw from.
 * resetRoom() must run before drawing or animating, because it builds the per-seat layout arrays
 * and slotValues. The base-class animation callbacks (onAnimationStart, stepAnimation,
 * onAnimationEnd) share animSeat, animType and the slotValues offsets with the painters.
 */
package app.game;

import core.Rect;
import core.graphics.Canvas2;
import core.ResourceManager;
import core.math.MathUtil;
import core.GameEngine;

import text.Strings;

import game.poker.PokerGame;
import game.poker.TextWidget;
import app.player.BetTable;
import game.player.GameEvents;
import game.player.Player;

import ui.MenuItem;

import app.log.Log;

import jci.net.GameController;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Показ и логика игры в покер.
 */
public final class GameScreen extends PokerGame {

	/**
	 * Indexed by seat 0 to 7. The two end seats sit 68 pixels below handY and the middle seats 12
	 * or 13. slotY and slotTop both read it, so changing an entry moves that seat's cards and chip
	 * stack together.
	 */
	private final static int[] SEAT_Y_OFFSETS = {68, 13, 12, 12, 12, 12, 13, 68};

	/**
	 * Pixel widths of the five raise picker parts, left to right. paintRaiseCell advances by each
	 * width plus one, so the parts cover 22+32+31+30+25 plus five 1-pixel gaps, 145 pixels. Parts
	 * 0 and 4 show fixed labels and parts 1 to 3 show BetTable amounts.
	 */
	private final static int[] SLOT_WIDTHS = {22, 32, 31, 30, 25};

	/**
	 * Static and shared by every instance; filled by loadButtonStates. Entries 0 to 4 belong to
	 * the footer menu kinds from table 170, and 5 to 9 to fold, check, call, raise and all-in.
	 * Each holds a shortened text id, or -1 when Strings.fitText returns the original id
	 * unchanged.
	 */
	private static int[] buttonStates;

	/**
	 * Unscrolled left edge of each seat panel, set once in resetRoom. Painters add scrollX to it.
	 */
	private short[] slotLeft;

	/**
	 * Top y of each seat panel: 18 for the middle seats and 26 for seats 0 and 7.
	 */
	private short[] slotBaseY;

	/**
	 * Unscrolled x of each seat's card spot. slotX, slotStart and the board-card clamp in
	 * paintValues all build on it.
	 */
	private short[] chipX;

	/**
	 * Left edge of table image 61, centred horizontally on the screen.
	 */
	private int boardLeft;

	private int boardTop;

	/**
	 * Left edge of the inner table area. resetRoom sets innerWidth equal to boardWidth, so this
	 * equals boardLeft.
	 */
	private int boardMidX;

	/**
	 * Top of the table area. Seat card positions are measured from it through SEAT_Y_OFFSETS.
	 */
	private int handY;

	/**
	 * Current horizontal scroll of the table, added to every seat and board x. updateScroll moves
	 * it toward scrollTarget.
	 */
	private int scrollX = 0;

	/**
	 * Scroll the table is heading for, set by scrollToSeat and resetState.
	 */
	private int scrollTarget = 0;

	/**
	 * Action codes of the buttons the local player can press, rebuilt by paintInfo from the room's
	 * offered actions. update and processBet index it with actionIndex.
	 */
	private int[] actionList;

	/**
	 * Highlighted entry of actionList; -1 means none. resetPicks chooses the default.
	 */
	private int actionIndex = 0;

	/**
	 * How far the call-amount cell is slid behind its button: betWidth() when hidden, 0 when fully
	 * shown.
	 */
	private int betScroll = 0;

	/**
	 * Same slide offset for the raise picker cell, between wordWidth() and 0.
	 */
	private int wordScroll = 0;

	/**
	 * Focused raise picker part: -1 for none, 0 for the minimum, 1 to 3 for BetTable step parts, 4
	 * for the maximum.
	 */
	private int pickedSlot = -1;

	/**
	 * Raise amount being built in the picker. It stays within room.getMinRaise() and getMaxBet()
	 * when stepped with up and down.
	 */
	private long pickedValue = 0L;

	/**
	 * First visible row of the results table, moved by up and down while isPlayerTurn().
	 */
	private int pageIndex = 0;

	/**
	 * Highlighted footer menu entry. Index 0 is the bottom button, because the list grows upward.
	 */
	private int actionScroll = 0;

	/**
	 * How far the action list sits below its resting place. paintInfo keeps drawing it until it
	 * reaches panelHeight().
	 */
	private int actionListOffset = 0;

	private int menuOffset = 0;

	/**
	 * True while the footer menu is open. Up, down and fire then go to that menu, and the action
	 * list slides away.
	 */
	private boolean panelOpen = false;

	/**
	 * Board card slot currently sliding in, or -1. showFlop, showTurn and showRiver set the first
	 * slot, and update walks to the next.
	 */
	private int selectedSlot = -1;

	/**
	 * Remaining x offset of the sliding board card, counting from the screen width down to 0.
	 */
	private int slotSlide = 0;

	/**
	 * Set when dealing has finished or there was nothing to deal. paintInfo shows the local hole
	 * cards only then, or when the player's phase is 0.
	 */
	private boolean allDone = false;

	/**
	 * Frames left in the current card reveal. startRevealTimer sets it to 48 and update lowers it
	 * by one per call.
	 */
	private int flashTimer = 0;

	/**
	 * Set when finishRound is called during a running animation. onAnimationEnd then calls
	 * finishRound again, and a type 31 event cancels it.
	 */
	private boolean roundEndPending = false;

	/**
	 * Room image index shown by paintRoomPreview, set from the betting amount index in
	 * setFocusedItem.
	 */
	private int locationIndex = 0;

	/**
	 * Set by closeScreen unless screen 49 is focused, and cleared by setFocusedItem for option 49.
	 */
	private boolean menuClosed = false;

	/**
	 * Local hole cards packed as first << 8 | second, stored when animation type 3 starts for the
	 * local seat. paintInfo reads them back after onAnimationEnd has zeroed the player's own
	 * cards.
	 */
	private int packedCards = 0;

	/**
	 * Chip amount moving toward the pot, copied from animAmount for chip animations. Painters take
	 * it out of the pot stack and draw it at the moving position.
	 */
	private long amountInFlight = 0L;

	/**
	 * Twenty animation offsets. Entries 2*seat and 2*seat+1 hold each seat's deal x and y offset
	 * from the deck, 16 and 17 the card-drop offset, and 18 and 19 the chip stack offset.
	 */
	private int[] slotValues;

	/**
	 * Three BetTable indices shown in picker parts 1 to 3, filled by computePicks. A first entry
	 * below 0 means only the minimum raise is offered.
	 */
	private int[] pickedIndices = null;

	/**
	 * Keeps the seat-picking hint from being raised more than once after resetState.
	 */
	private boolean seatHintShown = false;

	/**
	 * Current height in pixels of the slide-up text bar. paintBars eases it toward pulseTarget.
	 */
	private int pulseTimer = 0;

	/**
	 * Height the text bar is heading for; 0 retracts it.
	 */
	private int pulseTarget = 0;

	/**
	 * String id of the text shown in the slide-up bar.
	 */
	private int iconId = 0;

	/**
	 * Lines of iconId wrapped to width 180. Setting it to null makes paintBars reload it.
	 */
	private short[] iconImage;

	/**
	 * Frame count at resetState. update waits 30 frames past it before showing the seat-picking
	 * hint.
	 */
	private int idleStart = 0;

	/**
	 * Index of the character currently selected on a multi-tap key.
	 */
	private byte keyCycle = 0;

	/**
	 * Time of the last typed character. It is 0 after a delete, a refused character or cursor
	 * movement, so the next press of the same key starts a new character instead of cycling.
	 */
	private long lastTypedTime;

	/**
	 * Key code of the last press. A second press of the same key within 2000 ms cycles its
	 * characters.
	 */
	private int lastKeyCode = 0;

	/**
	 * Insertion point in string 163, kept between 0 and the text length.
	 */
	private int cursorPos = 0;

	/**
	 * Time of the last cursor blink toggle.
	 */
	private long idleCheck = 0L;

	private boolean blinkOn = true;

	/**
	 * Target taken from bits 10 and up of command 56. The chat submit in handleCommand sends to
	 * it.
	 */
	private int pendingAction = -1;

	/**
	 * Set to 0 to 3 by executeMenuItem. For text submits, 1 and 2 pick sendChat and
	 * sendChatTargetted, and any other value sendChatGlobal. Command 60 returns to the table only
	 * when it is nonzero.
	 */
	private int formKind = 0;

	/**
	 * Time of the last manual scroll or animation-driven scroll. For one second after it, update
	 * does not pull the view back to the active seat.
	 */
	private long lastTapTime = 0L;

	/**
	 * Screen that cancel reopens for form mode 2, taken from bits 10 and up of command 55.
	 */
	private int formSubmitTarget = -1;

	/**
	 * Direction of the room carousel slide, true for a positive delta.
	 */
	private boolean scrollingLeft = true;

	/**
	 * Selection before the last carousel change; its image slides out.
	 */
	private int scrollSteps = 0;

	/**
	 * Remaining carousel slide in 22.10 fixed point, starting at slideDistance().
	 */
	private int scrollDistance = 0;

	/**
	 * Form variant from startForm: 0 and 3 are server forms, 2 edits a field and 1 is chat.
	 * handleCommand 57 and 58 branch on it, and handleTextInput blocks punctuation unless it is 1.
	 */
	private int formMode;

	/**
	 * Text length limit for string 163; -1 means unlimited and is treated as 100000.
	 */
	private int maxLength;

	/**
	 * Start time of the current animation. Type 4 ends 2000 ms after it.
	 */
	private long animStartTime = 0L;

	/**
	 * Time base of the staggered deal schedule in stepAnimation.
	 */
	private long dealStartTime = 0L;

	/**
	 * Bit per seat waiting for its next card to leave the deck.
	 */
	private short pendingMask = 0;

	/**
	 * Bit per seat whose card is currently flying. The bit is cleared on landing.
	 */
	private short doneMask = 0;

	/**
	 * Проверка инициализированности.
	 */
	public final boolean isInitialized() {
		// slotValues is created only in resetRoom, so this reports whether the room layout has
		// been built.
		if (slotValues != null) {
			return true;
		}
		return false;
	}

	private static int slotGap() {
		final int value;
		// Twice image 5's width minus half of it, with integer shifts. For a width of 10 this
		// gives 20 - 5 = 15. It spaces the two hole cards and places chip stacks next to them.
		return ((value = ResourceManager.getWidth(5)) << 1) - (value >> 1);
	}

	protected final void resetRoom() {
		// Rebuilds all per-seat layout arrays from the current screen and resource sizes, so it
		// must run again when either changes. Every painter reads these arrays.
		super.resetRoom();
		setRoomState(183);
		slotLeft = new short[8];
		slotBaseY = new short[8];
		chipX = new short[8];
		int boardWidth;
		int innerWidth = boardWidth = ResourceManager.getWidth(61);
		final int slotW = ResourceManager.getWidth(9);
		final Rect rect;
		// Centres table image 61 horizontally and anchors it to the bottom of the screen.
		boardLeft = ((rect = getScreenRect()).getWidth() - boardWidth) / 2;
		boardMidX = boardLeft + (boardWidth - innerWidth) / 2;
		boardTop = rect.getHeight() - ResourceManager.getHeight(61);
		handY = boardTop;
		// Both bet cells start fully slid away.
		wordScroll = wordWidth();
		betScroll = betWidth();
		// Eight panels of width slotW with seven 17-pixel gaps need 8 * slotW + 119 pixels, and
		// this centres them on the table.
		int startX = boardLeft + (boardWidth - (slotW * 8 + 119)) / 2;
		// Width reserved next to an end seat for its cards and chip stack, used to keep seat 7's
		// spot inside the table edge.
		final int gapY = slotGap() + 1 + (ResourceManager.getWidth(52) * 5 - 12);
		for (int index = 0; index < 8; index++) {
			final int slot = index;
			slotLeft[slot] = (short) (startX + index * (slotW + 17));
			slotBaseY[slot] = (short) (18 + (index != 0 && index != 7 ? 0 : 8));
			// Seats 0 and 7 are pinned 18 pixels inside the table edges. Middle seats centre their
			// card spot under their panel.
			if (slot == 0) {
				chipX[slot] = (short) (boardMidX + 18);
			} else if (slot == 7) {
				chipX[slot] = (short) (boardMidX + innerWidth - (gapY + 18));
			} else {
				chipX[slot] = (short) (slotLeft[slot] + (slotW - gapY) / 2);
			}
		}
		selectedSlot = -1;
		bannerPhase = -1;
		// Twenty entries: sixteen per-seat deal offsets plus four animation offsets.
		slotValues = new int[20];
	}

	/**
	 * Завершение текущего раунда торгов.
	 */
	public final void finishRound() {
		// While an animation runs in state 14 the round end is deferred. roundEndPending makes
		// onAnimationEnd call this method again.
		if (hasSelection() && getState() == STATE_TABLE) {
			roundEndPending = true;
		} else {
			// Clears the animation type and the results paging and progress state before the base
			// class ends the round.
			animType = 0;
			roundEndPending = false;
			progressMax = 0;
			pageIndex = 0;
			bannerPhase = -1;
			super.finishRound();
			// If revealed hands are still to be shown on the player's turn, the bar with text 370
			// starts sliding in.
			if (isPlayerTurn() && revealIndex < revealCount) {
				bannerPhase = 0;
				bannerTextId = 370;
			}
		}
	}

	/**
	 * Обновление информации о раунде торгов.
	 */
	public final void updateRoundInfo() {
		// Only bar 370 is cancelled here. Bars for flop, turn, river or a player announcement keep
		// running.
		if (bannerTextId == 370) {
			bannerPhase = -1;
		}
		super.updateRoundInfo();
	}

	protected final void render(Canvas2 canvas) {
		// Table content is drawn only while the table screen is focused.
		boolean isForm = getFocusedId() == SCREEN_TABLE;
		final int savedFlags = canvas.getPaintFlags();
		// The table is drawn with paint flags 6. The text bar is drawn with the caller's flags,
		// which are restored around paintBars and again at the end.
		canvas.setPaintFlags(6);
		// Outside the player-turn and watch-turn views the normal betting table is shown;
		// otherwise paintShowdown handles it.
		if (!isPlayerTurn() && !isWatchTurn()) {
			if (isForm) {
				paintValues(canvas, false);
				paintUnits(canvas);
				if (!isLobbyOpen() && !isGameOver()) {
					paintLeftPanel(canvas, (getScreenRect().getWidth() - ResourceManager.getWidth(138)) / 2, 0, 6, (ResourceManager.getHeight(138) - Strings.lineHeight(6)) / 2);
				}
				if (pulseTimer > 0 || pulseTarget > 0) {
					final int f = canvas.getPaintFlags();
					canvas.setPaintFlags(savedFlags);
					paintBars(canvas);
					canvas.setPaintFlags(f);
				}
				paintInfo(canvas);
			}
		} else {
			paintShowdown(canvas);
			if (isForm && (pulseTimer > 0 || pulseTarget > 0)) {
				final int f = canvas.getPaintFlags();
				canvas.setPaintFlags(savedFlags);
				paintBars(canvas);
				canvas.setPaintFlags(f);
			}
		}
		canvas.setPaintFlags(savedFlags);
	}

	protected final void paintTimer(Canvas2 canvas) {
		if (canBet()) {
			// Selects sprite 398 once every reveal has been shown on a turn view, and 397
			// otherwise.
			final int phase = !isPlayerTurn() && !isWatchTurn() || revealIndex < revealCount ? 0 : 1;
			int imageId = 397;
			if (phase != 0) {
				imageId = 398;
			}
			int drawX = 230 - ResourceManager.getWidth(98);
			int barWidth;
			// The fill is clipped to the timer percentage. Example: a bar 50 wide at 40 percent
			// shows 20 pixels.
			if ((barWidth = ResourceManager.getWidth(49) * room.getTimerPercent() / 100) > 0) {
				canvas.drawImage(98, drawX, 29, 20);
				canvas.pushClip();
				canvas.setClip(drawX, 29, barWidth, ResourceManager.getHeight(49));
				canvas.drawImage(49, drawX, 29, 20);
				canvas.popClip();
			}
			drawX -= 4;
			// frameCount % 20 is above 10 on 9 of every 20 frames, so the sprite blinks. Its flags
			// and colour are restored because drawSprite may change them.
			if (getFrameCount() % 20 > 10) {
				final int flags = canvas.getPaintFlags();
				final int color = canvas.getColor();
				canvas.drawSprite(imageId, drawX - 1, 29, 24);
				canvas.setPaintFlags(flags);
				canvas.setColor(color);
			}
		}
	}

	protected final int getCenterX() {
		return getRightX() - 6;
	}

	protected final int getRightX() {
		return ResourceManager.getWidth(138) - 6;
	}

	public final boolean isMenuVisible() {
		final boolean visible;
		// Has side effects: when the base menu is visible and the bar shows nothing or the seat
		// hint (202), the bar retracts. Once fully retracted, it is replaced by the phase icon.
		if ((visible = super.isMenuVisible()) && (iconId == 202 || iconId == 0)) {
			pulseTarget = 0;
			if (pulseTimer == 0) {
				setIconState(room.getPhase());
			}
		}
		return visible;
	}

	private void paintBars(Canvas2 canvas) {
		final int flags = canvas.getPaintFlags();
		canvas.setPaintFlags(4);
		final Rect rect;
		final int width = (rect = getScreenRect()).getWidth();
		final int height = rect.getHeight();
		if (iconImage == null) {
			// Lines are loaded lazily after iconId changes, because setIconState and update set
			// iconImage to null.
			iconImage = Strings.loadArray(iconId, 4, 180);
		}
		// The bar height eases one step per paint, so it only animates while something calls this
		// method.
		pulseTimer = PokerGame.ease(pulseTimer, pulseTarget, 300);
		final int stepHeight = ResourceManager.getHeight(115);
		final int endY = height - pulseTimer + Strings.totalSize(iconImage, 4);
		// Tiles background image 115 from the bar's top down through the text block's height, one
		// image height per step.
		for (int y = height - pulseTimer; y < endY; y += stepHeight) {
			canvas.drawImage(115, width >> 1, y, 17);
		}
		canvas.drawLines(iconId, iconImage, width >> 1, height - pulseTimer, 17);
		// After the seat hint has fully retracted, it may be followed by the phase-0 bar.
		if (pulseTimer == 0 && iconId == 202) {
			setIconState(room.getPhase());
		}
		canvas.setPaintFlags(flags);
	}

	private void setIconState(int state) {
		// Only phase 0 outside game over raises the bar, to 110 pixels with text 205. Other phases
		// leave it as it is.
		if (state == 0 && !isGameOver()) {
			pulseTarget = 110;
			iconId = 205;
			iconImage = null;
		}
	}

	protected final void setSlot(int screen) {
		super.setSlot(screen);
		final Player player;
		// On the avatar screen, moves focus to the row holding the player's current image. It
		// scans the first child of type 45: each group whose rows contain a cell of type 47 with a
		// matching int value gets focused, and the scan stops after that child.
		if (screen == SCREEN_AVATAR && (player = Player.getLocalPlayer()) != null && player.getImageId() > 0) {
			final MenuItem container;
			final int childCount = (container = getContainer()).getChildCount();
			for (int i = 0; i < childCount; i++) {
				final MenuItem child;
				if ((child = container.getChild(i)).getType() == 45) {
					final int subCount = child.getChildCount();
					for (int j = 0; j < subCount; j++) {
						final MenuItem group;
						final int rowCount = (group = (TextWidget) child.getChild(j)).getChildCount();
						for (int k = 0; k < rowCount; k++) {
							final MenuItem cell;
							if ((cell = (TextWidget) group.getChild(k)).getType() == 47 && cell.getIntValue() == player.getImageId()) {
								focusItem(group);
								break;
							}
						}
					}
					return;
				}
			}
		}
	}

	protected final void paintItem(Canvas2 canvas, MenuItem item) {
		// Only type 44 items get image 22, placed at the item's inner position plus the parent's
		// scroll offsets and clipped to the parent's content area.
		if (item.getType() == 44) {
			final MenuItem parent;
			final Rect parentRect = (parent = item.getParent()).getContentRect();
			final MenuItem first = parent.getChild(0);
			// Shift that aligns the first child with the content top, so scrolled items keep their
			// place.
			final int offsetY = parentRect.top - first.getBounds().top;
			canvas.pushClip();
			canvas.setClip(parentRect.left, parentRect.top, parentRect.getWidth(), parentRect.getHeight());
			final Rect itemRect;
			canvas.drawImage(22, (itemRect = item.getBounds()).left + item.getInnerX() + item.getParent().getOffsetX(), itemRect.top + item.getInnerY() + item.getParent().getOffsetY() + offsetY, 20);
			canvas.popClip();
		}
	}

	/**
	 * Counts the result rows that fit between the header and the footer. Example: 200 pixels
	 * available after the header, a row top of 30 and rows 20 high give (200 - 30 + 2) / 22 = 7.
	 * When more results exist than fit, the smaller alternate area, which leaves room for page
	 * arrows above and below, decides instead.
	 */
	private int visibleRows() {
		final Rect rect;
		final int height = (rect = getScreenRect()).getHeight();
		// With a live connection at game over, the option strip under the title is not reserved.
		final int hasConn = isGameOver() && connection != null && connection.isLive() ? 1 : 0;
		final int rowHeight = ResourceManager.getHeight(1);
		final int headerH;
		final int rowsTop = (headerH = ResourceManager.getHeight(57)) + 4;
		final int optH = hasConn != 0 ? 0 : ResourceManager.getHeight(15);
		final int reserved = 16 + ResourceManager.getHeight(105) + (hasConn != 0 ? 0 : optH + 8);
		final int bottomY;
		final int available;
		final int fitRows = ((available = (bottomY = height - 3 - (ResourceManager.getHeight(140) + 8)) - reserved) - rowsTop + 2) / (rowHeight + 2);
		final int panelH = ResourceManager.getHeight(85) + 4;
		final int altBottom;
		final int altAvail;
		final int fitAlt = ((altAvail = (altBottom = bottomY - panelH) - (reserved + panelH)) + 2) / (rowHeight + 2);
		final int useAlt = resultCount > fitRows ? 1 : 0;
		return Math.min(resultCount, useAlt != 0 ? fitAlt : fitRows);
	}

	/**
	 * Показ таблицы результатов раздачи.
	 */
	protected final void paintRows(Canvas2 canvas) {
		final Rect rect;
		final int width = (rect = getScreenRect()).getWidth();
		final int height = rect.getHeight();
		final int hasConn;
		// optY is the height of the strip under the title, or 0 when the connection is live at
		// game over.
		final int optY = (hasConn = isGameOver() && connection != null && connection.isLive() ? 1 : 0) != 0 ? 0 : ResourceManager.getHeight(15);
		final int rowHeight = ResourceManager.getHeight(74);
		final int headY;
		final int titleY = (headY = 8 + ResourceManager.getHeight(105) + 8) + (optY - rowHeight >> 1);
		// The stretch from the footer to the end of this method repeats the layout arithmetic of
		// visibleRows, so the two must change together.
		drawChipsPanel(canvas, 70432);
		final int titleX = Math.max(getScreenWidth() - ResourceManager.getWidth(105) >> 1, 0);
		canvas.drawImage(105, titleX, 2, 20);
		final int flags = canvas.getPaintFlags();
		canvas.setPaintFlags(4);
		canvas.drawSprite(374, titleX + 76 + (ResourceManager.getWidth(105) - 76 >> 1), 2 + (ResourceManager.getHeight(105) >> 1), 3);
		canvas.setPaintFlags(flags);
		final int subW = ResourceManager.getWidth(66);
		final int rowIconW = ResourceManager.getWidth(1);
		final int rowIconH = ResourceManager.getHeight(1);
		final int iconX = width - rowIconW >> 1;
		final int headerH;
		final int rowTop = (headerH = ResourceManager.getHeight(57)) + 4;
		final int rowsStart = 16 + ResourceManager.getHeight(105) + (hasConn != 0 ? 0 : optY + 8);
		final int bottomY;
		final int availH;
		final int rows = ((availH = (bottomY = height - 3 - (ResourceManager.getHeight(140) + 8)) - rowsStart) - rowTop + 2) / (rowIconH + 2);
		final int panelH = ResourceManager.getHeight(85) + 4;
		final int alt = rowsStart + panelH;
		final int bottomAlt;
		final int availAlt = (bottomAlt = bottomY - panelH) - alt;
		final int useAlt = resultCount > rows ? 1 : 0;
		final int visibleRows = visibleRows();
		int top = 0;
		// Progress is only read when the option strip is present.
		if (hasConn == 0) {
			top = room.getProgress();
		}
		if (top > 0) {
			// progressMax latches the first progress value, so the bar shrinks from full. Example:
			// a first value of 40 and a current value of 10 clip the bar to a quarter of its
			// width.
			if (progressMax == 0) {
				progressMax = top;
			}
			canvas.drawImage(74, getScreenWidth() >> 1, titleY, 17);
			final int barW = ResourceManager.getWidth(29);
			final int barH = ResourceManager.getHeight(29);
			final int barX = (getScreenWidth() - barW) / 2;
			final int barY = titleY + (rowHeight - barH >> 1);
			canvas.pushClip();
			canvas.setClip(barX, barY, barW * top / progressMax, barH);
			canvas.drawImage(29, barX, barY, 20);
			canvas.popClip();
			canvas.drawSprite(394, getScreenWidth() >> 1, titleY + (ResourceManager.getHeight(74) >> 1), 3);
		} else if (isWatchTurn() && hasConn == 0) {
			progressMax = 0;
			canvas.drawImage(15, getScreenWidth() >> 1, headY, 17);
			PokerGame.drawTextAligned(3, canvas, 205, 6, getScreenWidth() >> 1, headY + (optY >> 1), 3, getScreenWidth() - 8, true);
		}
		// Centres the visible rows vertically in whichever area, normal or alternate, is used.
		int rowY = useAlt != 0 ? alt + (availAlt - visibleRows * (rowIconH + 2) >> 1) : rowsStart + (availH - visibleRows * (rowIconH + 2) >> 1);
		int emptyRow = -1;
		// The first seat with a non-positive amount gets a separator row (image 57) drawn just
		// before it, and later seats shift down one slot.
		for (int index = 0; index < resultAmounts.length; index++) {
			if (resultAmounts[index] <= 0L) {
				emptyRow = index;
				break;
			}
		}
		int rowIndex = 0;
		final int halfH;
		final int lineOffA = (halfH = rowIconH >> 1) - ((rowIconH >> 2) + 1);
		final int lineOffB = halfH + ((rowIconH >> 2) + 1);
		final int nameX = iconX + 4;
		for (int slotIndex = 0; slotIndex < resultCount + 1; slotIndex++) {
			// The visible window allows one more slot while the separator can still be in view, so
			// the separator does not take a result row's place.
			if (rowIndex >= pageIndex && rowIndex < pageIndex + visibleRows + (pageIndex > emptyRow ? 0 : 1)) {
				if (slotIndex == emptyRow) {
					canvas.drawImage(57, iconX, rowY, 20);
					rowY += headerH + 2;
				} else {
					// Maps the slot back to a seat index by skipping the separator slot.
					final int seat = emptyRow > -1 && slotIndex > emptyRow ? slotIndex - 1 : slotIndex;
					if (isMarked(seat)) {
						canvas.drawImage(50, iconX, rowY, 20);
					} else {
						canvas.drawImage(1, iconX, rowY, 20);
					}
					int valueX;
					final int valueW = (valueX = iconX + 62) - 4 - nameX;
					String label;
					// A missing name for the local id is filled from formatName.
					if ((label = resultNames[seat]) == null && resultIds[seat] == localId) {
						label = formatName(true);
					}
					if (label != null) {
						Strings.setString(164, label);
						PokerGame.drawTextAligned(3, canvas, 164, 6, nameX, rowY + lineOffA, 6, valueW, true);
					}
					Strings.setString(164, PokerGame.formatAmount(resultAmounts[seat]));
					PokerGame.drawTextAligned(3, canvas, 164, 6, nameX, rowY + halfH, 6, valueW, true);
					// Text 384 for a positive amount, 152 for a seat still active and 385
					// otherwise. The line is skipped when the amount is 0 and the seat is
					// inactive.
					final int statusId = resultAmounts[seat] > 0L ? 384 : isSeatActive(seat) ? 152 : 385;
					if (resultAmounts[seat] != 0L || isSeatActive(seat)) {
						Strings.setString(164, Strings.getString(statusId));
						PokerGame.drawTextAligned(3, canvas, 164, 6, nameX, rowY + lineOffB, 6, valueW, true);
					}
					final int cellX = subW + 4;
					// Seven card cells per row. An extra 8 pixels after the fifth cell split them
					// into groups of five and two.
					for (int cell = 0; cell < 7; cell++) {
						final byte cardValue = getSeatCard(seat, cell);
						final boolean flagA = isSeatFlag(seat, cell);
						final boolean flagB = PokerGame.isHighlightSlot(cell);
						paintCard(canvas, valueX, rowY + 4, cardValue, flagA, flagB);
						valueX += cellX + (cell == 4 ? 8 : 0);
					}
					rowY += rowIconH + 2;
				}
			}
			rowIndex++;
		}
		// Page arrows appear only in the alternate layout, which reserves their space.
		if (useAlt != 0) {
			if (hasPage(true)) {
				canvas.drawImage(85, width >> 1, rowsStart + 2, 17);
			}
			if (hasPage(false)) {
				// The down arrow moves down by the separator's height when the separator is inside
				// the visible window.
				canvas.drawImage(28, width >> 1, bottomAlt + 2 + (pageIndex <= emptyRow && pageIndex + visibleRows > emptyRow ? ResourceManager.getHeight(57) : 0), 17);
			}
		}
		final int footerFlags = flags;
		final int footerW = ResourceManager.getWidth(140);
		final int footerH = ResourceManager.getHeight(140);
		final int footerY = rect.getHeight() - 3;
		int footerTextW;
		// When the footer label is wider than image 140, the image is drawn twice: the left half
		// in place and the right part shifted by the overflow. Example: an image 60 wide and a
		// label 80 wide give an overflow of 20, and the second copy starts 20 pixels further
		// right.
		if ((footerTextW = Strings.textWidth(169, footerFlags) + 4) < footerW) {
			canvas.drawImage(140, 2, footerY, 36);
			footerTextW = footerW;
		} else {
			final int extra = footerTextW - footerW;
			final int half = footerW >> 1;
			canvas.pushClip();
			canvas.setClip(2, footerY - footerH, half + 2, footerH);
			canvas.drawImage(140, 2, footerY, 36);
			canvas.setClip(half + 2 - 2, footerY - footerH, footerW, footerH);
			canvas.drawImage(140, extra + 2, footerY, 36);
			canvas.popClip();
		}
		canvas.drawSprite(169, 2 + (footerTextW >> 1), footerY - (footerH >> 1), 3);
		paintFooter(canvas);
	}

	private boolean hasPage(boolean first) {
		if (first) {
			// The back arrow shows whenever paging has moved from the first row.
			if (pageIndex > 0) {
				return true;
			}
			return false;
		}
		final int visible = visibleRows();
		// The forward arrow shows while rows remain past the window; one extra slot is counted for
		// the separator when paging is needed.
		if (pageIndex + visible < resultCount + (resultCount <= visible ? 0 : 1)) {
			return true;
		}
		return false;
	}

	private static void paintCard(Canvas2 canvas, int x, int y, byte card, boolean highlight, boolean selected) {
		// Negative card values draw the card back (image 5). Others draw a face chosen by suit,
		// with the rank symbol from set 2 for suits 0 and 2 and from set 0 otherwise, indexed by
		// rank - 1.
		if (card > -1) {
			final int suit = PokerGame.cardSuit(card);
			final int rank;
			final int rankIndex = (rank = PokerGame.cardRank(card)) - 1;
			final int rankBias = suit != 0 && suit != 2 ? 0 : 1;
			if (highlight) {
				canvas.drawImage(95, x - 1, y - 1, 20);
			}
			canvas.drawImage(suit == 0 ? 66 : suit == 2 ? 146 : suit == 1 ? 46 : 93, x, y, 20);
			canvas.drawSymbol(rankBias != 0 ? 2 : 0, x + 3, y + 3, rankIndex);
			if (selected) {
				canvas.drawImage(33, x, y, 20);
			}
			return;
		}
		canvas.drawImage(5, x, y, 20);
	}

	protected final void paintShowdown(Canvas2 canvas) {
		super.paintShowdown(canvas);
		final boolean cardPhase;
		// While reveals remain, the normal table is drawn over the base showdown view, so the
		// revealed cards appear on it.
		if ((cardPhase = isCardPhase()) && revealIndex < revealCount) {
			paintValues(canvas, false);
			paintUnits(canvas);
			if (!isLobbyOpen() && !isGameOver()) {
				paintLeftPanel(canvas, (getScreenRect().getWidth() - ResourceManager.getWidth(138)) / 2, 0, 6, (ResourceManager.getHeight(138) - Strings.lineHeight(6)) / 2);
			}
			paintInfo(canvas);
		}
	}

	protected final void startRevealTimer(int index) {
		super.startRevealTimer(index);
		// 48 frames: paintUnits keeps the new cards hidden for the first 16 and then lowers and
		// spreads them over the next 10.
		flashTimer = 48;
	}

	/**
	 * Возвращает вкл/откл подсветки.
	 */
	protected final boolean isHighlighted() {
		if (flashTimer > 0) {
			return true;
		}
		return false;
	}

	private boolean canAutoPlay() {
		// True only when the local seat must act, no action has been sent and the footer menu is
		// closed. paintInfo, update and processBet gate the action list on it.
		if (!panelOpen && room.getActiveSeat() == PokerGame.getUserPlayer().getSeat() && !room.isActionSent()) {
			return true;
		}
		return false;
	}

	private void paintCardAt(Canvas2 canvas, byte card, int x, int y, boolean selected) {
		// A card value of 0 means no card and draws nothing.
		if (card != 0) {
			paintCard(canvas, x, y, card, false, selected);
		}
	}

	private static int panelHeight() {
		// Height of a full five-button list plus the footer: three middle backgrounds (54), the
		// last (127) and first (25) backgrounds, and the footer (140). It is the hidden offset of
		// both slide-in lists.
		return 3 * ResourceManager.getHeight(54) + ResourceManager.getHeight(127) + ResourceManager.getHeight(25) + ResourceManager.getHeight(140);
	}

	private void paintInfo(Canvas2 canvas) {
		final Rect rect;
		final int height = (rect = getScreenRect()).getHeight();
		final Player player;
		if ((player = Player.getLocalPlayer()) != null) {
			// Hole cards show only after dealing is done, or while the player has nothing left to
			// receive.
			if (player.getHoleCards() != null && (allDone || player.getPhase() == 0)) {
				final boolean flipped;
				// In state 8 the cards come from packedCards, since the player's own cards may
				// already be zeroed.
				final byte first = (flipped = player.getState() == 8) ? (byte) (packedCards >> 8) : player.getHoleCards()[0];
				final int screenH = getScreenHeight();
				paintCardAt(canvas, first, 133, screenH - 32, flipped);
				paintCardAt(canvas, flipped ? (byte) packedCards : player.getHoleCards()[1], 153, screenH - 32, flipped);
			}
			// getTimestamp() is formatted as an amount here, the same value paintUnits shows as
			// the seat's chips. -1 hides the box.
			if (player.getTimestamp() > -1L) {
				final int barY = height - 3;
				canvas.drawImage(6, 63, barY, 36);
				final int textX = 63 + (ResourceManager.getWidth(6) >> 1);
				final int textY = barY - (ResourceManager.getHeight(6) + 1 >> 1);
				PokerGame.drawText(canvas, PokerGame.formatAmount(player.getTimestamp()), textX, textY, 3);
			}
			final boolean canAuto;
			// While the player cannot act, the pick is cleared on every paint, so nothing stays
			// highlighted for the next turn.
			if (!(canAuto = canAutoPlay())) {
				resetPicks(true);
			}
			// The list is also drawn while it slides out, until its offset reaches panelHeight().
			if (canAuto || actionListOffset < panelHeight()) {
				final int[] options;
				// A missing list clears the pick, and an out-of-range index gets the default pick.
				if ((options = room.getActions()) == null || actionIndex > options.length - 1) {
					resetPicks(options == null);
				}
				if (options != null) {
					final int count = options[0];
					// Rebuilt each frame. Up to options[0] slots are filled in the fixed order
					// fold, check, call, raise, all-in, with each available action used once.
					// Extra slots stay 0.
					actionList = new int[count];
					boolean hasAllIn = room.hasAction(22);
					boolean hasRaise = room.hasAction(21);
					boolean hasCall = room.hasAction(20);
					boolean hasCheck = room.hasAction(19);
					boolean hasFold = room.hasAction(31);
					for (int index = 0; index < count; index++) {
						if (hasFold) {
							actionList[index] = 31;
							hasFold = false;
						} else if (hasCheck) {
							actionList[index] = 19;
							hasCheck = false;
						} else if (hasCall) {
							actionList[index] = 20;
							hasCall = false;
						} else if (hasRaise) {
							actionList[index] = 21;
							hasRaise = false;
						} else if (hasAllIn) {
							actionList[index] = 22;
							hasAllIn = false;
						}
					}
					// A fresh list gets its default highlight from resetPicks.
					if (actionIndex == -1) {
						resetPicks(false);
					}
					// Button centre x: half of the footer image's width plus 2.
					final int listX = 2 + ResourceManager.getWidth(140) >> 1;
					int listY = height - 3 + actionListOffset;
					// Drawn bottom up from the footer line and pushed down by actionListOffset. The
					// background differs for a single, first, last or middle button and for the
					// selected one.
					for (int index = 0; index < count; index++) {
						final int selectedFlag = actionIndex == index ? 1 : 0;
						final int bgId;
						if (count == 1) {
							bgId = selectedFlag != 0 ? 154 : 140;
						} else if (index == 0) {
							bgId = selectedFlag != 0 ? 126 : 25;
						} else if (index == count - 1) {
							bgId = selectedFlag != 0 ? 117 : 127;
						} else {
							bgId = selectedFlag != 0 ? 134 : 54;
						}
						final int bgHeight = ResourceManager.getHeight(bgId);
						final int labelId = iconForAction(actionList[index], false);
						final int fittedId = iconForAction(actionList[index], true);
						canvas.drawImage(bgId, 2, listY, 36);
						if (selectedFlag == 0 && fittedId > -1) {
							canvas.drawSprite(fittedId, listX, listY - (bgHeight >> 1), 3);
						} else {
							PokerGame.drawTextAligned(3, canvas, labelId, canvas.getPaintFlags(), listX, listY - (bgHeight >> 1), 3, buttonWidth(), true);
						}
						final int wordW = wordWidth();
						final int betW = betWidth();
						// The raise picker cell follows the raise button while the button is
						// selected or the cell is still sliding out.
						if (labelId == 151 && (selectedFlag != 0 || wordScroll < wordW)) {
							paintRaiseCell(canvas, listY - (ResourceManager.getHeight(bgId) >> 1));
						}
						// The call cell shows room.getCallAmount() and slides out from behind the
						// call button, clipped to betWidth().
						if (labelId == 154 && (selectedFlag != 0 || betScroll < betW)) {
							final int cellX = 2 + ResourceManager.getWidth(bgId);
							final int cellY = listY - (ResourceManager.getHeight(bgId) >> 1) - (ResourceManager.getHeight(124) >> 1);
							canvas.pushClip();
							canvas.setClip(cellX, cellY, betW, ResourceManager.getHeight(124));
							final int barX = cellX - betScroll;
							canvas.drawImage(124, barX, cellY, 20);
							Strings.setString(164, PokerGame.formatAmount(room.getCallAmount()));
							PokerGame.drawTextAligned(3, canvas, 164, canvas.getPaintFlags(), barX + (ResourceManager.getWidth(124) >> 1), cellY + (ResourceManager.getHeight(124) >> 1), 3, buttonWidth(), true);
							canvas.popClip();
						}
						listY -= bgHeight;
					}
				}
			}
			if (!canAuto) {
				// Shows a single button with sprite 383 once the action list is mostly hidden, the
				// game is over on a live connection and the local player is in state 8.
				if (actionListOffset > panelHeight() * 80 / 100 && isGameOver() && connection != null && connection.isLive() && Player.getLocalPlayer() != null && Player.getLocalPlayer().getState() == 8 && !canAutoPlay()) {
					final int x = 2 + ResourceManager.getWidth(140) >> 1;
					final int y = height - 3;
					canvas.drawImage(140, 2, y, 36);
					canvas.drawSprite(383, x, y - (ResourceManager.getHeight(140) >> 1), 3);
				}
			}
		}
		if (bannerPhase >= 0) {
			final Rect screenRect;
			final int width = (screenRect = getScreenRect()).getWidth();
			final int screenHeight = screenRect.getHeight();
			final int yPos;
			// bannerPhase runs from 0 upward by 20 per paint. Up to 256 the bar rises along the
			// sine curve, from 256 to 768 it holds 144 pixels above the bottom, and after that
			// sin(phase - 512) lowers it. It ends after 52 paints, once the phase reaches 1040.
			if (bannerPhase <= 256) {
				yPos = screenHeight - (MathUtil.sin(bannerPhase) * 144 >> 10);
			} else if (bannerPhase > 256 && bannerPhase < 768) {
				yPos = screenHeight - 144;
			} else {
				yPos = screenHeight - (MathUtil.sin(bannerPhase - 512) * 144 >> 10);
			}
			canvas.drawImage(115, width >> 1, yPos, 17);
			canvas.drawSprite(bannerTextId, width >> 1, yPos, 17);
			bannerPhase += 20;
			if (bannerPhase > 1024) {
				bannerPhase = -1;
			}
		}
		paintFooter(canvas);
	}

	private void paintRaiseCell(Canvas2 canvas, int centerY) {
		final int flags = canvas.getPaintFlags();
		final int cellH = ResourceManager.getHeight(142);
		final int cellTop;
		// Cell rectangle centred on the button's centre line. The clip is widened by the arrow
		// height above and below.
		final int cellBottom = (cellTop = centerY - (cellH >> 1)) + cellH;
		final int clipX;
		// wordScroll shifts the cell left behind its clip, so the cell slides out of the raise
		// button.
		final int cellX = (clipX = 2 + ResourceManager.getWidth(54)) - wordScroll;
		final int arrowH = ResourceManager.getHeight(2);
		// Min-only mode: a single amount cell with room.getMinRaise() replaces the picker.
		if (pickedIndices != null && pickedIndices[0] < 0) {
			canvas.pushClip();
			canvas.setClip(clipX, cellTop - arrowH, wordWidth(), cellH + (arrowH << 1));
			canvas.drawImage(124, cellX, centerY, 6);
			Strings.setString(164, PokerGame.formatAmount(room.getMinRaise()));
			PokerGame.drawTextAligned(3, canvas, 164, flags, cellX + (ResourceManager.getWidth(124) >> 1), centerY, 3, buttonWidth(), true);
		} else {
			canvas.pushClip();
			canvas.setClip(clipX, cellTop - arrowH, wordWidth(), cellH + ResourceManager.getHeight(79) + arrowH);
			// The amount being built appears in image 79 under the picker once it is positive.
			if (pickedValue > 0L) {
				canvas.drawImage(79, cellX, cellBottom, 20);
				PokerGame.drawText(canvas, PokerGame.formatAmount(pickedValue), cellX + (ResourceManager.getWidth(79) >> 1), cellBottom + (ResourceManager.getHeight(79) >> 1), 3);
			}
			canvas.drawImage(142, cellX, cellTop, 20);
			int partX = cellX;
			for (int part = 0; part < 5; part++) {
				final int partCenter = partX + (SLOT_WIDTHS[part] >> 1);
				if (part == pickedSlot) {
					final int partLeft;
					final int partRight;
					// The highlight for the focused part is clipped to the part's visible extent,
					// then the normal clip is restored.
					if ((partRight = (partLeft = partCenter - (SLOT_WIDTHS[part] >> 1)) + SLOT_WIDTHS[part]) > clipX) {
						final int visibleLeft = Math.max(partLeft, clipX);
						canvas.setClip(visibleLeft, cellTop, partRight - visibleLeft, cellH);
						canvas.drawImage(100, cellX, cellTop, 20);
						canvas.setClip(clipX, cellTop - arrowH, wordWidth(), cellH + (arrowH << 1));
					}
				}
				final int textId;
				if (part == 0) {
					textId = 156;
				} else if (part == 4) {
					textId = 157;
				} else {
					// Parts 1 to 3 show the BetTable amount chosen by computePicks, or entry 0
					// before any picks exist.
					final int amountIndex = pickedIndices == null ? 0 : pickedIndices[part - 1];
					Strings.setString(164, "" + BetTable.amounts[amountIndex]);
					textId = 164;
				}
				PokerGame.drawTextAligned(3, canvas, textId, flags, partCenter, centerY, 3, SLOT_WIDTHS[part], true);
				// Up and down arrows appear only when one step in that direction stays within
				// getMaxBet() and room.getMinRaise(), the same checks update applies when
				// stepping.
				if (part == pickedSlot && part > 0 && part < 4) {
					final int step = BetTable.amounts[pickedIndices == null ? 0 : pickedIndices[part - 1]];
					if (pickedValue + step <= getMaxBet()) {
						canvas.drawImage(2, partCenter, cellTop, 33);
					}
					if (pickedValue - step >= room.getMinRaise()) {
						canvas.drawImage(104, partCenter, cellBottom, 17);
					}
				}
				partX += SLOT_WIDTHS[part] + 1;
			}
		}
		canvas.popClip();
	}

	/**
	 * Вычислить рекомендуемые размеры ставок для кнопок ставки.
	 * 
	 * @param low  Минимально допустимая ставка.
	 * @param high Максимально допустимая ставка.
	 */
	public final void computePicks(long low, long high) {
		// Picks three BetTable indices for picker parts 1 to 3. Each bound maps to the first table
		// entry at or above it, moved down one unless it matches exactly. Fewer than three entries
		// apart gives three consecutive entries from the start, clamped to the table end.
		// Otherwise the picks are start, middle and end, and with a span above 3 the end drops one
		// entry when it is above half of high. Example with amounts 10, 20, 50, 100, 200, 500, low
		// 20 and high 500: start 1, end 5, span 4, 500 > 250 gives end 4 and span 3, so the picks
		// are 1, 2 and 4.
		if (pickedIndices == null) {
			pickedIndices = new int[3];
		}
		// Equal bounds leave nothing to choose. All three entries become -1, which the painters
		// and update read as min-only mode.
		if (low == high) {
			for (int index = 0; index < 3; index++) {
				pickedIndices[index] = -1;
			}
			return;
		}
		int startIndex = 0;
		int endIndex = 0;
		int startFound = 0;
		int endFound = 0;
		for (int index = 0; index < BetTable.amounts.length; index++) {
			if (startFound == 0 && BetTable.amounts[index] >= low) {
				startIndex = BetTable.amounts[index] == low ? index : index > 0 ? index - 1 : 0;
				startFound = 1;
			}
			if (endFound == 0 && BetTable.amounts[index] >= high) {
				endIndex = BetTable.amounts[index] == high ? index : index > 0 ? index - 1 : 0;
				endFound = 1;
			}
		}
		int span;
		if ((span = endIndex - startIndex) < 3) {
			if (startIndex + 3 > BetTable.amounts.length) {
				startIndex = BetTable.amounts.length - 3;
			}
			pickedIndices[0] = startIndex;
			pickedIndices[1] = startIndex + 1;
			pickedIndices[2] = startIndex + 2;
			return;
		}
		if (span > 3 && BetTable.amounts[endIndex] > high >> 1) {
			endIndex = endIndex - 1;
			span = endIndex - startIndex;
		}
		pickedIndices[0] = startIndex;
		pickedIndices[1] = startIndex + (span >> 1);
		pickedIndices[2] = endIndex;
	}

	protected final void setFocusedItem(MenuItem item, int option) {
		// Option 50 fills the container with one focusable row per seated player other than the
		// local one. The style puts 0x38 (56) in the low bits and the player id above bit 10, the
		// layout handleCommand splits with & 0x3ff and >> 10.
		if (option == 50) {
			final MenuItem container = item;
			final int types = ResourceManager.getValue(itemLayout, 3);
			final int templates = ResourceManager.getValue(itemLayout, 4);
			int row = 0;
			for (int seat = 0; seat < 8; seat++) {
				final Player player;
				if ((player = Player.getPlayerBySeat(seat)) != null) {
					final String name = player.getName();
					final byte playerId;
					if ((playerId = player.getPlayerId()) != Player.getLocalPlayer().getPlayerId()) {
						final byte ownerId = playerId;
						final int styleValue = 0x38 | ownerId << 10;
						final MenuItem entry;
						(entry = new TextWidget()).initItem(types, templates, 37);
						entry.setFocusable(true);
						entry.setColor(-1878975434);
						final TextWidget label;
						(label = (TextWidget) entry.getChild(0)).setMargins(8, 0);
						label.setAlign(34);
						label.setValue(name);
						entry.setStyle(styleValue);
						row = addRow(container, entry, row);
						row++;
					}
				}
			}
			invalidate();
			return;
		}
		if (option != SCREEN_TEXT && option != 49) {
			if (option == 58) {
				final int eq;
				// Amount index 0 maps to room image 6; any other index n maps to n - 1. Index 6
				// fills string 9 and the others string 8, which then becomes the bar text.
				final int newIndex = (eq = connection.getBetting().getAmountIndex()) > 0 ? eq - 1 : 6;
				locationIndex = newIndex;
				if (newIndex == 6) {
					Strings.setStringValue(9, Strings.getString(ResourceManager.getValueAt(159, newIndex, 0)));
					iconId = 9;
				} else {
					Strings.setStringValue(8, Strings.getString(ResourceManager.getValueAt(159, newIndex, 0)));
					iconId = 8;
				}
				iconImage = Strings.loadArray(iconId, 4, 180);
				// Raises the bar to one and a quarter of image 53's height plus the wrapped text.
				pulseTarget = ResourceManager.getHeight(53) + (ResourceManager.getHeight(53) >> 2) + Strings.totalSize(iconImage, 4);
			} else if (option == 31) {
				formKind = 0;
			} else if (option == 49) {
				menuClosed = false;
			}
			super.setFocusedItem(item, option);
			return;
		}
		if (option == 49) {
			startForm(1);
		}
		// Text screens get string 6 set to maxLength, and child 52 is active only when a limit
		// exists.
		final MenuItem child = item.findChildById(52);
		if (maxLength != -1) {
			Strings.setStringValue(6, String.valueOf(maxLength));
			if (child != null) {
				child.setActive(1);
			}
		} else if (child != null) {
			child.setActive(0);
		}
	}

	private void paintFooter(Canvas2 canvas) {
		final Rect rect;
		final int width = (rect = getScreenRect()).getWidth();
		final int height = rect.getHeight();
		final int aTop = panelHeight();
		final boolean spinning = isSpinning();
		final int gx = width - 2;
		final int bw = ResourceManager.getWidth(140);
		// The footer button sits at the right edge; slotX is its centre.
		final int slotX = gx - (bw >> 1);
		final int y;
		final int slotY = y = height - 3;
		final int buttonW = buttonWidth();
		canvas.drawImage(140, gx, slotY, 40);
		// While the raise picker is active and the menu is closed, the button shows text 36;
		// otherwise 147. The menu itself is then not drawn.
		PokerGame.drawTextAligned(3, canvas, !panelOpen && spinning ? 36 : 147, 6, slotX, slotY - (ResourceManager.getHeight(140) >> 1), 3, buttonW, true);
		if (spinning) {
			return;
		}
		if (panelOpen || menuOffset < aTop) {
			canvas.pushClip();
			// The clip hides the part of the list still below the footer. The list starts
			// menuOffset lower and grows upward.
			canvas.setClip(gx - bw, slotY - ResourceManager.getHeight(140) - aTop, bw, aTop);
			int bottomCursor;
			int cy = (bottomCursor = y + menuOffset) - ResourceManager.getHeight(140);
			// Seat picking shows a single entry, so the highlight is forced to it.
			final boolean picking = room.isSeatPicking();
			final int count = menuItemCount();
			if (picking && actionScroll > 0) {
				actionScroll = 0;
			}
			// Same background scheme as the action list: a single, first, last or middle piece,
			// each with a selected variant.
			for (int index = 0; index < count; index++) {
				final int selFlag = actionScroll == index ? 1 : 0;
				int bg;
				if (index == 0) {
					if (count > 1) {
						bg = selFlag != 0 ? 126 : 25;
					} else {
						bg = selFlag != 0 ? 154 : 140;
					}
				} else if (index == count - 1) {
					bg = selFlag != 0 ? 117 : 127;
				} else {
					bg = selFlag != 0 ? 134 : 54;
				}
				final int bgH = ResourceManager.getHeight(bg);
				canvas.drawImage(bg, gx, cy, 40);
				final int kind = actionKind(index);
				// The label comes from column kind of table 170. The shortened text from
				// buttonStates replaces it only when the entry is not highlighted.
				final int label = ResourceManager.getValueAt(170, 0, kind);
				final int iconIdx = buttonStates[kind];
				if (selFlag == 0 && iconIdx > -1) {
					canvas.drawSprite(iconIdx, slotX, cy - (bgH >> 1), 3);
				} else {
					PokerGame.drawTextAligned(3, canvas, label, 6, slotX, cy - (bgH >> 1), 3, buttonW, true);
				}
				cy -= bgH;
			}
			canvas.popClip();
		}
	}

	private void resetPicks(boolean clear) {
		int pick = -1;
		// clear, a missing list or an empty list leaves the pick at -1.
		if (!clear && actionList != null && actionList.length > 0) {
			pick = 0;
			int checkIndex = -1;
			int callIndex = -1;
			int raiseIndex = -1;
			int allInIndex = -1;
			int foldIndex = -1;
			for (int index = 0; index < actionList.length; index++) {
				final int action;
				if ((action = actionList[index]) == 19) {
					checkIndex = index;
				} else if (action == 20) {
					callIndex = index;
				} else if (action == 21) {
					raiseIndex = index;
				} else if (action == 22) {
					allInIndex = index;
				} else if (action == 31) {
					foldIndex = index;
				}
			}
			// The default pick prefers check, then call, raise, all-in and fold. clear or an empty
			// list gives -1.
			if (checkIndex > -1) {
				pick = checkIndex;
			} else if (callIndex > -1) {
				pick = callIndex;
			} else if (raiseIndex > -1) {
				pick = raiseIndex;
			} else if (allInIndex > -1) {
				pick = allInIndex;
			} else if (foldIndex > -1) {
				pick = foldIndex;
			}
		}
		// Any change of pick also drops the raise picker focus and amount.
		actionIndex = pick;
		pickedSlot = -1;
		pickedValue = 0L;
	}

	private boolean isRaiseSelected() {
		// Checks the bounds before indexing, because actionList is rebuilt while paint runs and
		// may be shorter than actionIndex.
		if (canAutoPlay() && actionIndex > -1 && actionList != null && actionList.length > actionIndex && actionList[actionIndex] == 21) {
			return true;
		}
		return false;
	}

	private boolean isSpinning() {
		// The picker counts as active only with raise selected and a part focused.
		if (isRaiseSelected() && pickedSlot > -1) {
			return true;
		}
		return false;
	}

	protected final void handleFire() {
		// Fire confirms the selection only when fire was actually pressed.
		if (isFirePressed()) {
			confirmSelection();
		}
	}

	private static int iconForAction(int action, boolean withIcon) {
		int id = -1;
		switch (action) {
			case 19:
				// withIcon false returns the full label id; true returns the shortened id from
				// buttonStates, or -1 when the label fits. Unknown actions give -1.
				id = !withIcon ? 153 : buttonStates[6];
				break;
			case 20:
				id = !withIcon ? 154 : buttonStates[7];
				break;
			case 21:
				id = !withIcon ? 151 : buttonStates[8];
				break;
			case 22:
				id = !withIcon ? 155 : buttonStates[9];
				break;
			case 31:
				id = !withIcon ? 152 : buttonStates[5];
				break;
			default:
				break;
		}
		return id;
	}

	private static int buttonWidth() {
		// Button text width: image 140 minus 4 pixels of padding.
		return ResourceManager.getWidth(140) - 4;
	}

	private void loadButtonStates() {
		// Text ids depend on the language and the width, so refreshLayout reruns this. The array
		// is allocated only once.
		if (buttonStates == null) {
			buttonStates = new int[10];
		}
		final int width = buttonWidth();
		for (int index = 0; index < 5; index++) {
			final int textId;
			final int fitted = Strings.fitText(textId = ResourceManager.getValueAt(170, 0, index), width, 6);
			buttonStates[index] = fitted != textId ? fitted : -1;
		}
		final int fittedFold = Strings.fitText(152, width, 6);
		buttonStates[5] = fittedFold != 152 ? fittedFold : -1;
		final int fittedCheck = Strings.fitText(153, width, 6);
		buttonStates[6] = fittedCheck != 153 ? fittedCheck : -1;
		final int fittedCall = Strings.fitText(154, width, 6);
		buttonStates[7] = fittedCall != 154 ? fittedCall : -1;
		final int fittedRaise = Strings.fitText(151, width, 6);
		buttonStates[8] = fittedRaise != 151 ? fittedRaise : -1;
		final int fittedAllIn = Strings.fitText(155, width, 6);
		buttonStates[9] = fittedAllIn != 155 ? fittedAllIn : -1;
	}

	private static int betWidth() {
		// Rounds image 124's width down to even and adds 4. Example: 31 becomes 30 + 4 = 34.
		return (ResourceManager.getWidth(124) >> 1 << 1) + 4;
	}

	private static int wordWidth() {
		return ResourceManager.getWidth(142) + 4;
	}

	protected final void resetState() {
		// Returns the table to its idle look: no scroll, both lists and both cells hidden, no bar,
		// and the hint timer restarted.
		actionScroll = 0;
		panelOpen = false;
		scrollX = 0;
		scrollTarget = scrollX;
		menuOffset = panelHeight();
		actionListOffset = menuOffset;
		wordScroll = wordWidth();
		betScroll = betWidth();
		seatHintShown = false;
		pulseTarget = 0;
		pulseTimer = 0;
		idleStart = getFrameCount();
		pageIndex = 0;
		loadButtonStates();
		allDone = false;
		super.resetState();
	}

	private void paintValues(Canvas2 canvas, boolean preview) {
		final int[] backgrounds = {-1, -1, -1, -1, -1, -1, -1};
		final int[] tables = {61, -1, -1, -1, -1, -1, -1};
		// Only entry 0 of these arrays is read, so this always draws table 61 on a black fill.
		Log.checkAssertion(true, "E>invalid location index");
		final int background = backgrounds[0];
		final int table = tables[0];
		// Preview mode draws only the table, unscrolled; the board, cards and pots need the room.
		if (!preview) {
			if (background > 0) {
				canvas.drawImage(background, scrollX + boardLeft, boardTop, 36);
			} else {
				final Rect rect;
				final int width = (rect = getScreenRect()).getWidth();
				final int height = rect.getHeight();
				final int color = canvas.getColor();
				canvas.setColor(-16777216);
				canvas.pushClip();
				canvas.setClip(0, 0, width, height);
				canvas.fillRect(0, 0, width, height);
				canvas.popClip();
				canvas.setColor(color);
			}
			canvas.drawImage(table, scrollX + boardMidX, handY, 20);
			// карты на столе
			final byte[] cards = room.getBoardCards();
			final int cardsY = 237 - (ResourceManager.getHeight(155) + 2);
			final int cardW;
			final int cardStep = (cardW = ResourceManager.getWidth(155)) + 2;
			final int rowW = 5 * (cardW + 2) - 2;
			int cardsX;
			// The five-card row is centred, then pushed left if it would pass seat 7's card spot,
			// or right if it would cover seat 0's chips.
			final int rowRight = (cardsX = getScreenWidth() - rowW >> 1) + rowW;
			final int limitRight = scrollX + chipX[7] - 2;
			if (rowRight > limitRight) {
				cardsX = limitRight - rowW;
			} else {
				final int limitLeft = scrollX + chipX[0] + slotGap() + 1 + (ResourceManager.getWidth(52) << 2);
				if (cardsX < limitLeft) {
					cardsX = limitLeft;
				}
			}
			if (cards != null) {
				// While a board card slides in, cards after it are not drawn yet. 5 means all are
				// shown.
				final int shown = selectedSlot > -1 && selectedSlot < 5 ? selectedSlot + 1 : 5;
				for (int index = 0; index < shown; index++) {
					int cardX = cardsX + index * cardStep;
					if (index == selectedSlot) {
						cardX += slotSlide;
					}
					final byte card = cards[index];
					if (card != 0) {
						// -2 marks a face-down board card, and 0 an empty slot.
						if (card == -2) {
							canvas.drawImage(155, cardX, cardsY, 20);
						} else {
							final int suit = PokerGame.cardSuit(card);
							final int rank;
							final int rankIndex = (rank = PokerGame.cardRank(card)) - 1;
							final int rankBias = suit != 0 && suit != 2 ? 0 : 1;
							canvas.drawImage(suit == 0 ? 67 : suit == 2 ? 108 : suit == 1 ? 26 : 65, cardX, cardsY, 20);
							canvas.drawSymbol(rankBias != 0 ? 2 : 0, cardX + 4, cardsY + 4, rankIndex);
						}
					}
				}
			}
			// банки
			final int rowStep = (ResourceManager.getHeight(31) + ResourceManager.getHeight(10) >> 1) + 2;
			final long[] pots = room.getPots();
			int potCount = 0;
			if (pots != null) {
				potCount = pots.length;
			}
			// Pots are drawn only when the main pot is positive. The main pot has label 365 on
			// image 31; side pots share a single clipped row.
			if (pots != null && pots[0] > 0L) {
				final int mainX = 100 + (ResourceManager.getWidth(31) >> 1);
				final int sideX = 100 + (ResourceManager.getWidth(10) >> 1);
				final int firstY = 237 + (ResourceManager.getHeight(31) >> 1);
				long total = 0L;
				for (int pot = 0; pot < potCount; pot++) {
					int rowY = firstY + pot * rowStep;
					final long amount = pots[pot];
					if (pot > 0) {
						canvas.pushClip();
						final int sideH = ResourceManager.getHeight(10);
						final int clipY = firstY + rowStep - (sideH >> 1);
						if (potCount > 2) {
							// побочные банки прокручиваются в одной строке
							final int range = (potCount - 2) * rowStep;
							// With more than two pots, the side pots scroll through the single row
							// in a cycle of 4 * range frames from phaseStarts[3]: rising, holding,
							// returning, resting. Example: 4 pots and rowStep 20 give range 40 and
							// a 160-frame cycle, which rises during frames 0–40, holds to 80,
							// comes back by 120 and rests at its start until 159.
							final int phase = (GameEngine.getInstance().getFrameCount() - PokerGame.phaseStarts[3]) % (range << 2);
							final int upY = rowY - range;
							if (phase <= range) {
								rowY = rowY - phase;
							} else if (phase <= range << 1) {
								rowY = upY;
							} else if (phase <= range * 3) {
								rowY = rowY - range * 3 + phase;
							}
						}
						canvas.setClip(0, clipY, getScreenWidth(), sideH);
						canvas.drawImage(10, mainX, rowY, 3);
						final int iconX = sideX - (ResourceManager.getWidth(10) >> 1) + 5;
						canvas.drawImage(145, iconX, rowY, 6);
						final int textX = iconX + ResourceManager.getWidth(145) + 2;
						final int textW = 100 + ResourceManager.getWidth(10) - 2 - textX;
						Strings.setString(164, "" + PokerGame.formatAmount(amount));
						PokerGame.drawTextAligned(3, canvas, 164, 6, textX + (textW >> 1), rowY, 3, textW, true);
						canvas.popClip();
					} else {
						canvas.drawImage(31, mainX, rowY, 3);
						final int labelX = mainX - (ResourceManager.getWidth(31) >> 1) + 5;
						final int textX = labelX + Strings.textWidth(365, canvas.getPaintFlags()) + 2;
						final int textW = 100 + ResourceManager.getWidth(31) - 2 - textX;
						canvas.drawSprite(365, labelX, rowY, 6);
						Strings.setString(164, "" + PokerGame.formatAmount(amount));
						PokerGame.drawTextAligned(3, canvas, 164, 6, textX + (textW >> 1), rowY, 3, textW, true);
					}
					total += amount;
				}
				// During a chip animation the amount still in flight (amountInFlight) is left out of
				// the pot stack.
				paintChipStack(canvas, potX(), potY(), chipColumns(isChipAnimation() ? total - amountInFlight : total));
			}
			return;
		}
		canvas.drawImage(table, boardMidX, handY, 20);
	}

	protected final void refreshLayout() {
		if (getState() != STATE_LOADING && getState() != 0) {
			// Fitted button labels are not reloaded while loading or in state 0.
			loadButtonStates();
		}
		if (iconId >= 0) {
			// Wrapped bar text is reloaded for the new layout even when iconId is 0.
			iconImage = Strings.loadArray(iconId, 4, 180);
		}
		super.refreshLayout();
	}

	protected final void showFlop() {
		// The flop slides in from the screen width, card slot 0 first; update walks slots 1 and 2
		// and calls finishDeal after slot 2.
		slotSlide = getScreenWidth();
		selectedSlot = 0;
		bannerPhase = 0;
		bannerTextId = 366;
	}

	protected final void showTurn() {
		slotSlide = getScreenWidth();
		// The turn slides only slot 3.
		selectedSlot = 3;
		bannerPhase = 0;
		bannerTextId = 367;
	}

	protected final void showRiver() {
		slotSlide = getScreenWidth();
		// The river slides only slot 4.
		selectedSlot = 4;
		bannerPhase = 0;
		bannerTextId = 368;
	}

	protected final void announcePlayer(Player player, int value) {
		// Resets the time base for the staggered deal schedule in stepAnimation and starts bar
		// 369.
		dealStartTime = getTime();
		bannerPhase = 0;
		bannerTextId = 369;
		super.announcePlayer(player, value);
	}

	protected final void paintStatus(Canvas2 canvas) {
		super.paintStatusAt(canvas, -10, 11, 133);
	}

	/**
	 * Draws a stack for each column with percent p, up to 100. The middle strip is p percent of
	 * the chip image height minus 4, rounded down to even. Example: with a height of 40 and p =
	 * 50, 50 * 36 / 100 = 18 pixels.
	 */
	private void paintChipStack(Canvas2 canvas, int x, int y, byte[] columns) {
		canvas.pushClip();
		final int length = columns.length;
		final int chipW = ResourceManager.getWidth(52);
		final int maxH = ResourceManager.getHeight(52) - 4;
		int columnX = x;
		for (int index = 0; index < length; index++) {
			// Columns are drawn from 4 down to 0. Columns 2 to 4 sit 3 pixels higher, and after
			// column 2 x jumps back to start + chipW - 3, so columns 1 and 0 overlap that row.
			final int column = 4 - index;
			byte percent;
			if ((percent = columns[column]) > 0) {
				if (percent > 100) {
					percent = 100;
				}
				int columnY = y + (column < 2 ? 0 : -3);
				final int chipImage = ResourceManager.getValueAt(177, 0, column + room.getChipColorOffset());
				columnY--;
				canvas.drawStrip(columnX, columnY, chipW, 1);
				canvas.drawImage(chipImage, columnX, columnY - 3, 20);
				final int stackH;
				if ((stackH = percent * maxH / 100 / 2 << 1) > 0) {
					columnY -= stackH;
					canvas.drawStrip(columnX, columnY, chipW, stackH);
					canvas.drawImage(chipImage, columnX, columnY - 4, 20);
				}
				columnY -= 3;
				canvas.drawStrip(columnX, columnY, chipW, 3);
				canvas.drawImage(chipImage, columnX, columnY, 20);
			}
			if (column == 2) {
				columnX = x + chipW - 3;
			} else {
				columnX += (chipW << 1) - 6;
			}
		}
		canvas.popClip();
	}

	private int slotX(int slot, boolean flag) {
		// flag shifts right by an eighth of image 5's height, the offset of the second card.
		return scrollX + chipX[slot] + (flag ? ResourceManager.getHeight(5) >> 3 : 0);
	}

	private int slotY(int slot, boolean flag) {
		// SEAT_Y_OFFSETS holds each seat's y offset below handY. flag adds an eighth of image
		// 5's height for the second card.
		return handY + SEAT_Y_OFFSETS[slot] + (flag ? ResourceManager.getHeight(5) >> 3 : 0);
	}

	private static int potX() {
		// Simplifies to 100 - 4 * the chip width. Example: chips 10 wide give 60.
		return 100 + (ResourceManager.getWidth(31) >> 1) - (ResourceManager.getWidth(31) >> 1) - (ResourceManager.getWidth(52) << 2);
	}

	private static int potY() {
		// Just below the board row's top at 237, by one chip image plus 3.
		return 237 + ResourceManager.getHeight(52) + 3;
	}

	private void paintUnits(Canvas2 canvas) {
		for (int seat = 0; seat < 8; seat++) {
			// During seat picking, a free and empty seat draws the seat marker image 62.
			if (room.isSeatPicking() && room.isSeatFree(seat) && Player.getPlayerBySeat(seat) == null) {
				canvas.drawImage(62, scrollX + slotLeft[seat], slotBaseY[seat], 20);
			} else {
				final Player player;
				if ((player = Player.getPlayerBySeat(seat)) != null) {
					final int slotH = ResourceManager.getHeight(9);
					final long chips = player.getTimestamp();
					// Cards and chip stacks are drawn only for seated players; the panel below is
					// drawn for any player at the seat.
					if (player.isSeated()) {
						final int baseX = slotX(seat, false);
						final int baseY = slotY(seat, false);
						final int stackY = slotTop(seat);
						final int stackX = slotStart(seat);
						if (chips > 0L) {
							paintChipStack(canvas, stackX, stackY, chipColumns(chips));
						}
						if (isChipAnimation() && animSeat == seat) {
							// The amount still in flight is drawn at the stack's position plus
							// offsets 18 and 19, which stepAnimation moves toward the pot.
							paintChipStack(canvas, stackX + slotValues[18], stackY + slotValues[19], chipColumns(amountInFlight));
						}
						final byte[] cards;
						if ((cards = player.getHoleCards()) != null && cards[0] != 0) {
							final int dealing = room.getPhase() == 2 ? 1 : 0;
							// A card moves while this seat's card-drop animation runs or while the
							// room deals (phase 2).
							final int moving = animSeat == seat && hasSelection() || dealing != 0 ? 1 : 0;
							int cardY = baseY;
							int cardX = baseX;
							int lift = 0;
							if (moving != 0) {
								if (dealing != 0) {
									final int deckX = boardMidX + (ResourceManager.getWidth(61) - ResourceManager.getWidth(5) >> 1);
									// Dealt cards start below the screen under the deck and move
									// by this seat's own offsets.
									cardY = getScreenHeight() + ResourceManager.getHeight(5) + slotValues[(seat << 1) + 1];
									cardX = scrollX + deckX + slotValues[seat << 1];
								} else {
									cardY += slotValues[17];
									cardX += slotValues[16];
								}
							}
							byte first = -2;
							byte second = -2;
							// Faces are shown only on turn views and only for players in state 8
							// or 9 whose seat is in revealSeats up to revealIndex. Otherwise both
							// stay -2 and draw card backs.
							if ((isPlayerTurn() || isWatchTurn()) && (player.getState() == 8 || player.getState() == 9)) {
								int revealed = 0;
								for (int i = 0; i <= revealIndex && i < revealCount && revealed == 0; i++) {
									revealed = revealSeats[i] == seat ? 1 : 0;
								}
								// The seat being revealed now animates over flashTimer. Example:
								// flashTimer 20 gives elapsed 12, so the cards drop 9 pixels and
								// spread 10; with flashTimer above 32 they stay hidden.
								if (revealSeats[revealIndex] == seat) {
									final int elapsed;
									if ((elapsed = 32 - flashTimer) < 0) {
										revealed = 0;
									} else {
										if (elapsed < 9) {
											cardY += elapsed;
										} else {
											cardY += 9;
										}
										if (elapsed < 10) {
											lift = elapsed;
										} else {
											lift = 10;
										}
									}
								} else if (revealed != 0) {
									cardY += 9;
									lift = 10;
								}
								if (revealed != 0) {
									first = cards[0];
									second = cards[1];
								}
							}
							// During dealing, phase 2 means no card has landed yet and the first
							// card is in flight. Otherwise the first card rests at its spot and
							// the second flies.
							if (dealing != 0 && moving != 0) {
								if (player.getPhase() == 2) {
									paintCard(canvas, cardX, cardY, first, false, false);
								} else {
									paintCard(canvas, baseX, baseY, first, false, false);
									paintCard(canvas, cardX + lift + cardOffsetX(), cardY + cardOffsetY(), second, false, false);
								}
							} else {
								final int pending = player.getPhase();
								// Outside an in-flight deal, cards still to be dealt are hidden:
								// phase 2 hides both, phase 1 hides the second.
								if (dealing == 0 || pending < 2) {
									paintCard(canvas, cardX, cardY, first, false, false);
								}
								if (dealing == 0 || pending < 1) {
									paintCard(canvas, cardX + lift + cardOffsetX(), cardY + cardOffsetY(), second, false, false);
								}
							}
						}
					}
					final int x = scrollX + slotLeft[seat];
					final short y = slotBaseY[seat];
					final int topH;
					final int midBottom = (topH = ResourceManager.getHeight(9)) + ResourceManager.getHeight(55);
					final int markX = (ResourceManager.getWidth(9) - ResourceManager.getWidth(137)) / 2;
					final int markY = (midBottom + ResourceManager.getHeight(128) - ResourceManager.getHeight(137)) / 2;
					// Image 137 marks the active seat while the player is in state 2 and the room
					// is in neither phase 7 nor phase 10.
					if (room.getActiveSeat() == seat && room.getPhase() != 7 && room.getPhase() != 10 && player.getState() == 2) {
						canvas.drawImage(137, x + markX, y + markY, 20);
					}
					if (room.isSeatPicking() && player.isInHand()) {
						canvas.drawImage(7, x + markX, y + markY, 20);
					}
					canvas.drawImage(9, x, y, 20);
					canvas.drawImage(55, x, y + topH, 20);
					canvas.drawImage(128, x, y + midBottom, 20);
					canvas.drawImage(player.getImageId(), x + 1, y + slotH, 20);
					// имя игрока
					final String name;
					if ((name = player.getName()) != null) {
						final int nameH = ResourceManager.getHeight(9);
						final int innerW = ResourceManager.getWidth(9) - 2;
						final int innerH = nameH - 2;
						// Narrower text box for the dealer, leaving room for dealer badge 51 at
						// the panel's right edge.
						final int badgeW = ResourceManager.getWidth(9) + Math.min(ResourceManager.getWidth(139) / 3, 8) - ResourceManager.getWidth(139);
						if (player.isSeated() && room.getDealerSeat() == player.getSeat()) {
							final int textW = badgeW - 2;
							Strings.setString(164, name);
							PokerGame.drawTextAligned(5, canvas, 164, 6, x + 2 + (badgeW - 2 >> 1), y + 1 + (innerH >> 1), 3, textW, true);
						} else {
							final int textW = innerW - 4;
							Strings.setString(164, name);
							PokerGame.drawTextAligned(5, canvas, 164, 6, x + 2 + (textW >> 1), y + 1 + (innerH >> 1), 3, textW, true);
						}
					}
					// фишки игрока
					if (chips > 0L) {
						final int chipsH = ResourceManager.getHeight(9);
						final int innerW = ResourceManager.getWidth(9) - 2;
						final int innerH = chipsH - 2;
						final int rowBottom;
						final int textY = (rowBottom = chipsH + ResourceManager.getHeight(55)) + 1;
						final int textW = innerW - 4;
						Strings.setString(164, PokerGame.formatAmount(chips));
						PokerGame.drawTextAligned(5, canvas, 164, 6, x + 1 + (innerW >> 1), y + textY + (innerH + 1 >> 1), 3, textW, true);
					}
					// состояние игрока
					int status;
					// State 9 shows the badge of the state before it.
					if ((status = player.getState()) == 9) {
						status = player.getPreviousState();
					}
					int badge = -1;
					if (status == 10) {
						badge = 4;
					} else if (status == 11) {
						badge = 4;
					} else if (status == 1) {
						badge = 1;
					} else if (status == 3) {
						badge = 2;
					} else if (status == 4) {
						badge = 3;
					} else if (status == 5) {
						badge = 4;
					} else if (status == 6) {
						badge = 5;
					} else if (status == 8) {
						badge = 6;
					}
					// The active seat gets badge 1, which draws the dealer mark if needed but no
					// status box.
					if (seat == room.getActiveSeat() && player.getState() == 2 && room.getPhase() != 7 && room.getPhase() != 10) {
						badge = 1;
					}
					if (badge != -1) {
						final int statusH;
						final int statusMid;
						final int statusBottom = (statusMid = (statusH = ResourceManager.getHeight(9)) + ResourceManager.getHeight(55)) + ResourceManager.getHeight(128);
						final int dealerX = x + (ResourceManager.getWidth(9) + Math.min(ResourceManager.getWidth(139) / 3, 8) - ResourceManager.getWidth(139));
						final int dealerY = y - 1;
						if (room.getDealerSeat() == seat) {
							canvas.drawImage(51, dealerX, dealerY, 20);
						}
						if (badge != 1) {
							int bgId = -1;
							int textId = -1;
							long amount = -1L;
							// States 10, 11, 4, 5 and 6 draw a two-line box (image 19) with the
							// bet amount. States 8 and 3 draw a one-line box (image 98).
							if (status == 10) {
								bgId = 19;
								textId = 371;
								amount = player.getBetAmount();
							} else if (status == 11) {
								bgId = 19;
								textId = 372;
								amount = player.getBetAmount();
							} else if (status == 8) {
								bgId = 98;
								textId = 152;
							} else if (status == 3) {
								bgId = 98;
								textId = 153;
							} else if (status == 4) {
								bgId = 19;
								textId = 154;
								amount = player.getBetAmount();
							} else if (status == 5) {
								bgId = 19;
								textId = 151;
								amount = player.getBetAmount();
							} else if (status == 6) {
								bgId = 19;
								textId = 155;
								amount = player.getBetAmount();
							}
							if (bgId > -1) {
								final int bgY = y + statusBottom + 2;
								final int bgX = x + (ResourceManager.getWidth(128) - ResourceManager.getWidth(bgId)) / 2;
								canvas.drawImage(bgId, bgX, bgY, 20);
								final int textW = ResourceManager.getWidth(bgId) - 4;
								final int textX = bgX + (ResourceManager.getWidth(bgId) >> 1);
								if (bgId == 98) {
									PokerGame.drawTextAligned(3, canvas, textId, 6, textX, bgY + (ResourceManager.getHeight(bgId) >> 1), 3, textW, true);
								} else {
									final int labelY;
									final int amountY = (labelY = bgY + (ResourceManager.getHeight(bgId) >> 2)) + (ResourceManager.getHeight(bgId) >> 1);
									PokerGame.drawTextAligned(3, canvas, textId, 6, textX, labelY + 2, 3, textW, true);
									Strings.setString(164, PokerGame.formatAmount(amount));
									// For states 10 and 11 with zero chips, text 155 replaces the
									// amount.
									PokerGame.drawTextAligned(3, canvas, (status == 10 || status == 11) && player.getTimestamp() == 0L ? 155 : 164, 6, textX, amountY, 3, textW, true);
								}
							}
						}
					}
					paintBetChip(canvas, seat, player, x, y);
				}
			}
		}
	}

	private void paintBetChip(Canvas2 canvas, int ownerSeat, Player player, int x, int y) {
		int barW;
		// The timer bar shows under the active seat's panel only while it is in the hand, no
		// action has been sent, the game is not over and the bar would be at least 1 pixel wide.
		if (!isGameOver() && room.getActiveSeat() == ownerSeat && player.isInHand() && !room.isActionSent() && (barW = ResourceManager.getWidth(49) * room.getTimerPercent() / 100) > 0) {
			final int topH;
			final int midBottom;
			final int bottom = (midBottom = (topH = ResourceManager.getHeight(9)) + ResourceManager.getHeight(55)) + ResourceManager.getHeight(128);
			final int barX = x + (ResourceManager.getWidth(128) - ResourceManager.getWidth(98)) / 2;
			final int barY = y + bottom + 2;
			canvas.drawImage(98, barX, barY, 20);
			canvas.pushClip();
			canvas.setClip(barX, barY, barW, ResourceManager.getHeight(49));
			canvas.drawImage(49, barX, barY, 20);
			canvas.popClip();
		}
	}

	private int cardOffsetX() {
		// Second card x offset: the card pair gap minus one card width.
		return slotGap() - ResourceManager.getWidth(5);
	}

	private static int cardOffsetY() {
		return ResourceManager.getHeight(5) >> 3;
	}

	public final boolean isAnimationDone() {
		boolean done = true;
		if (room != null) {
			final int phase;
			// Done unless a board or deal animation for the current phase is unfinished. Example:
			// phase 3 (the flop) is done once slot 2 has stopped sliding or no slot is selected;
			// phase 2 is done once allDone is set.
			done = ((phase = room.getPhase()) != 2 || allDone) && (phase != 3 || selectedSlot == 2 && slotSlide == 0 || selectedSlot < 0)
					&& (phase != 4 || selectedSlot == 3 && slotSlide == 0 || selectedSlot < 0) && (phase != 5 || selectedSlot == 4 && slotSlide == 0 || selectedSlot < 0);
		}
		return done;
	}

	private byte[] chipColumns(long amount) {
		// room.splitChips(10, amount) yields a count per column, and each count becomes a percent
		// at 10 per chip. Example: 7 gives 70.
		final byte[] columns = new byte[5];
		final int[] counts = room.splitChips(10, amount);
		for (int index = 0; index < 5; index++) {
			if (counts[index] > 0) {
				columns[index] = (byte) (counts[index] * 100 / 10);
			}
		}
		return columns;
	}

	public final void keyPressed(int key) {
		// Key -11 becomes command 10 before the room is built or while the state is 9 or less; the
		// base class still receives the key.
		if (key == -11 && (!isInitialized() || getState() <= 9)) {
			handleCommand(10);
		}
		super.keyPressed(key);
	}

	public final void keyReleased(int key) {
		super.keyReleased(key);
	}

	private void handleTextInput() {
		// Forms other than mode 1 (chat) block the punctuation below and upper-case letters.
		final int restrictSymbols = formMode != 1 ? 1 : 0;
		final boolean hasInput = hasKeyInput();
		if (hasInput) {
			final boolean left = isLeftPressed();
			final boolean right = isRightPressed();
			int repeat = 0;
			char typed = '\0';
			final long now = getTime();
			// таблица клавиш: код клавиши, число символов, символы
			final int[] keyMap = ResourceManager.getInts(165);
			int pos = 0;
			while (keyMap != null && pos < keyMap.length) {
				final int keyCode = keyMap[pos++];
				final int charCount = keyMap[pos++];
				if (!isKeyDown(keyCode)) {
					pos += charCount;
					continue;
				}
				// Pressing the same multi-character key again counts as a repeat, except for key
				// 64.
				repeat = lastKeyCode == keyCode && charCount > 1 && keyCode != 64 ? 1 : 0;
				if (keyCode == 32768) {
					// '\u00a7' означает удаление символа
					typed = '\u00a7';
				} else {
					final int length = Strings.getString(163) == null ? 0 : Strings.getString(163).length();
					final int limit = maxLength == -1 ? 100000 : maxLength;
					if (length <= limit) {
						if (repeat != 0) {
							// A repeat within 2000 ms cycles to the key's next character and wraps
							// to the first; a slower press starts over as a new character.
							if (now - lastTypedTime <= 2000L) {
								if (keyCycle + 1 < charCount) {
									keyCycle++;
								} else {
									keyCycle = 0;
								}
							} else {
								keyCycle = 0;
								repeat = 0;
							}
						} else {
							keyCycle = 0;
						}
						typed = (char) keyMap[pos + keyCycle];
						// At the length limit a new character is refused ('^'), but a repeat may
						// still replace the last one.
						if (length >= limit && repeat == 0) {
							typed = '^';
						}
					}
				}
				lastTypedTime = typed != '\u00a7' && typed != '^' ? now : 0L;
				lastKeyCode = keyCode;
				break;
			}
			final int packed;
			// A repeat sets bit 24, which marks the character as replacing the one before the
			// cursor. Only the low 8 bits are kept as the symbol.
			final int replace = (packed = repeat != 0 ? typed + 16777216 : (int) typed) >> 24 != 0 ? 1 : 0;
			char symbol;
			// '^' означает отсутствие символа
			if ((symbol = (char) (packed & 0xff)) == '\0') {
				symbol = '^';
			}
			final int length = Strings.getString(163) == null ? 0 : Strings.getString(163).length();
			final int limit = maxLength == -1 ? 100000 : maxLength;
			// The forbidden check and the key sound apply to every accepted symbol, including
			// delete.
			if (symbol != '\u00a7' && length >= limit && replace == 0) {
				symbol = '^';
			} else {
				if (restrictSymbols != 0) {
					final char[] forbidden = {'.', ',', '?', '!', '"', '\'', '-', '(', ')', '@', '/', ':', ';', '+', '&', '%', '*',
							'=', '<', '>', '$', '#'};
					char upper = Character.toUpperCase(symbol);
					for (int index = 0; index < forbidden.length && upper != '^'; index++) {
						if (upper == forbidden[index]) {
							upper = '^';
						}
					}
					symbol = upper;
				}
				playKeySound();
			}
			if (symbol != '^') {
				final String text = Strings.getString(163);
				// cursorPos is clamped to the text before editing, since string 163 may have
				// changed elsewhere.
				if (cursorPos < 0) {
					cursorPos = 0;
				} else if (text != null && cursorPos > text.length()) {
					cursorPos = text.length();
				}
				String result;
				// Delete removes the character before the cursor, or the last one when the cursor
				// is at the end. The cursor then moves back one.
				if (symbol == '\u00a7') {
					if (text == null) {
						result = "";
					} else {
						final int textLength = text.length();
						if (cursorPos >= textLength && cursorPos > 0 && textLength > 0) {
							result = text.substring(0, textLength - 1);
						} else if (cursorPos > 0 && textLength > 0) {
							result = text.substring(0, cursorPos - 1) + text.substring(cursorPos, textLength);
						} else {
							result = text;
						}
					}
					if (cursorPos - 1 >= 0) {
						cursorPos--;
					}
				} else if (replace == 0) {
					if (text != null && text.length() != 0) {
						if (cursorPos >= text.length()) {
							result = text + symbol;
						} else {
							result = text.substring(0, cursorPos) + symbol + text.substring(cursorPos, text.length());
						}
					} else {
						result = "" + symbol;
					}
					cursorPos++;
				} else if (text != null && text.length() != 0) {
					if (cursorPos >= text.length()) {
						result = text.substring(0, text.length() - 1) + symbol;
					} else if (cursorPos > 0) {
						result = text.substring(0, cursorPos - 1) + symbol + text.substring(cursorPos, text.length());
					} else {
						result = text;
					}
				} else {
					result = "" + symbol;
				}
				Strings.setString(163, result);
				// Text changed, so the layout is refreshed. Cursor keys are ignored on the same
				// call.
				handleCommand(CMD_RELAYOUT);
				return;
			}
			// Cursor keys also end multi-tap cycling, so the next press starts a new character.
			if (left) {
				if (cursorPos > 0) {
					cursorPos--;
				}
				lastKeyCode = 0;
				lastTypedTime = 0L;
				return;
			}
			if (right) {
				final String text;
				final int textLength = (text = Strings.getString(163)) == null ? 0 : text.length();
				if (cursorPos < textLength) {
					cursorPos++;
				}
				lastKeyCode = 0;
				lastTypedTime = 0L;
			}
		}
	}

	public final int getCursorPos() {
		return cursorPos;
	}

	public final boolean isTyping() {
		final long now;
		// Has a side effect: blinkOn flips when 500 ms have passed since the last flip, which
		// drives isCursorHidden.
		final boolean typing = (now = getTime()) - lastTypedTime <= 2000L;
		if (now - idleCheck >= 500L) {
			blinkOn = !blinkOn;
			idleCheck = now;
		}
		return typing;
	}

	public final void updateCommands(int mode) {
		if (mode == 0) {
			addCommand(0);
		} else {
			addCommand(6);
			addCommand(5);
			addCommand(3);
			addCommand(1);
			addCommand(4);
			addCommand(2);
			addCommand(4);
		}
		super.updateCommands(mode);
	}

	public final boolean isCursorHidden() {
		if (!blinkOn) {
			return true;
		}
		return false;
	}

	public final void update() {
		// While the controller loads, fire leaves the table if the connection is idle, and all
		// keys are dropped.
		if (GameController.getInstance() != null && GameController.getInstance().isLoading()) {
			if (!connection.isBusy() && isFirePressed()) {
				leaveTable();
			}
			consumeKeys();
		}
		if (messageShown) {
			// A shown message swallows every key; key 131072 or fire closes it.
			if (wasKeyPressed(131072) || isFirePressed()) {
				consumeKeys();
				invalidate();
				closeMessage();
			}
			consumeKeys();
			invalidate();
		} else if (!seatHintShown && !isSpectating() && room.isSeatPicking() && getFrameCount() - idleStart > 30) {
			seatHintShown = true;
			pulseTarget = 110;
			iconId = 202;
			iconImage = null;
		}
		final int focused = getFocusedId();
		// Text entry is active only on the two text screens in form, menu or table state.
		if (!messageShown && (state == STATE_FORM || state == STATE_MENU || state == STATE_TABLE) && (focused == SCREEN_TEXT || focused == 49)) {
			handleTextInput();
		}
		// After game over, off the table screen, only the menu runs.
		if (isGameOver() && getFocusedId() != SCREEN_TABLE) {
			updateMenu();
			return;
		}
		if (hasSelection()) {
			stepAnimation();
		}
		if (flashTimer > 0) {
			flashTimer--;
		}
		final boolean cardPhase;
		if (cardPhase = isCardPhase()) {
			int seatToShow = -1;
			if (!messageShown) {
				final Player local = Player.getLocalPlayer();
				int seat;
				if (panelOpen) {
					// The menu grows upward, so up moves the highlight up. Down at the bottom
					// entry closes the menu.
					if (isUpPressed()) {
						final int last = menuItemCount() - 1;
						if (actionScroll < last) {
							actionScroll++;
						}
					} else if (isDownPressed()) {
						if (actionScroll > 0) {
							actionScroll--;
						} else {
							panelOpen = false;
						}
					} else if (isFirePressed()) {
						consumeKeys();
						invalidate();
						executeMenuItem();
					}
					seat = currentSlotIndex();
				} else if (room.isSeatPicking()) {
					if (isLeftPressed()) {
						room.moveSeatCursor(-1);
					} else if (isRightPressed()) {
						room.moveSeatCursor(1);
					} else if (isFirePressed()) {
						// Called for its side effect, which may swap the bar to the phase icon.
						isMenuVisible();
					}
					seat = Player.getLocalPlayer().getSeat();
				} else {
					// A spectator without an active seat follows the first occupied seat.
					if ((seat = currentSlotIndex()) < 0 && isSpectating()) {
						for (int index = 0; index < 8; index++) {
							if (Player.getPlayerBySeat(index) != null) {
								seat = index;
								break;
							}
						}
					}
					// Acting controls: up and down change the action, or step the raise amount
					// while a picker part is focused; left and right walk the picker; fire sends
					// the bet.
					if (local != null && !isSpectating() && room.getActiveSeat() == local.getSeat() && actionList != null && actionList.length > 0
							&& !room.isActionSent()) {
						if (actionIndex > actionList.length - 1) {
							resetPicks(false);
						}
						final int length = actionList.length;
						final int raising;
						final int adjusting = (raising = actionIndex > -1 && actionList[actionIndex] == 21 ? 1 : 0) != 0 && pickedSlot > -1 ? 1 : 0;
						if (isUpPressed()) {
							if (adjusting != 0) {
								if (pickedSlot > 0 && pickedSlot < 4) {
									// Steps use the BetTable amount shown in the focused part and
									// never pass getMaxBet() or go under room.getMinRaise().
									final int step = BetTable.amounts[pickedIndices == null ? 0 : pickedIndices[pickedSlot - 1]];
									if (pickedValue + step <= getMaxBet()) {
										pickedValue += (long) step;
									}
								}
							} else if (actionIndex < length - 1) {
								actionIndex++;
							}
						} else if (isDownPressed()) {
							if (adjusting != 0) {
								if (pickedSlot > 0 && pickedSlot < 4) {
									final int step = BetTable.amounts[pickedIndices == null ? 0 : pickedIndices[pickedSlot - 1]];
									if (pickedValue - step >= room.getMinRaise()) {
										pickedValue -= (long) step;
									}
								}
							} else if (actionIndex > 0) {
								actionIndex--;
							}
						} else if (isLeftPressed()) {
							// Left moves the focus left. Reaching part 0 sets the minimum and
							// leaving the picker (-1) clears the amount. Min-only mode just sets
							// the minimum.
							if (raising != 0) {
								if (pickedIndices != null && pickedIndices[0] < 0) {
									pickedSlot = -1;
									pickedValue = room.getMinRaise();
								} else if (pickedSlot > -1) {
									pickedSlot--;
									if (pickedSlot == 0) {
										pickedValue = room.getMinRaise();
									} else if (pickedSlot == -1) {
										pickedValue = 0L;
									}
								}
							} else {
								scrollPage(true);
							}
						} else if (isRightPressed()) {
							if (raising != 0) {
								if (pickedIndices != null && pickedIndices[0] < 0) {
									pickedSlot = -1;
									pickedValue = room.getMinRaise();
								} else if (pickedSlot < 4) {
									// Right moves toward part 4, which sets getMaxBet(). Entering
									// part 0 from -1 sets the minimum.
									pickedSlot++;
									if (pickedSlot == 0) {
										pickedValue = room.getMinRaise();
									} else if (pickedSlot == 4) {
										pickedValue = getMaxBet();
									}
								}
							} else {
								scrollPage(false);
							}
						} else if (isFirePressed()) {
							processBet();
						}
					} else {
						resetPicks(true);
						if (local != null) {
							if (isPlayerTurn()) {
								if (isFirePressed()) {
									consumeKeys();
									invalidate();
									updateRoundInfo();
								} else if (isUpPressed()) {
									// On the turn view, up and down page through the results
									// table.
									if (hasPage(true)) {
										pageIndex--;
									}
								} else if (isDownPressed() && hasPage(false)) {
									pageIndex++;
								}
							} else {
								final boolean left = isLeftPressed();
								final boolean right = isRightPressed();
								if (left || right) {
									scrollPage(left);
								}
							}
						}
					}
				}
				seatToShow = seat;
			}
			final int phase = room.getPhase();
			if (!isPlayerTurn() && !isWatchTurn()) {
				if (seatToShow <= -1 && phase != 0) {
					if (phase == 2 || phase == 3 || phase == 4 || phase == 5) {
						updateScroll();
					}
				} else {
					// The view follows the seat to show, except within one second of a manual
					// scroll.
					if (seatToShow > -1) {
						int canScroll = 1;
						if (lastTapTime > 0L) {
							if (System.currentTimeMillis() - lastTapTime < 1000L) {
								canScroll = 0;
							} else {
								lastTapTime = 0L;
							}
						}
						if (canScroll != 0) {
							scrollToSeat(seatToShow);
						}
					}
					updateScroll();
				}
			} else {
				updateScroll();
			}
			final int panelH = panelHeight();
			// menuOffset is the footer menu's offset, 0 when open and panelHeight() when hidden.
			// actionListOffset is the action list's offset and slides in only while the local seat
			// must act.
			if (panelOpen && menuOffset > 0) {
				menuOffset = approach(menuOffset, 0, 2);
			} else if (!panelOpen && menuOffset < panelH) {
				menuOffset = approach(menuOffset, panelH, 2);
			}
			if (!panelOpen && room.getActiveSeat() == PokerGame.getUserPlayer().getSeat() && !room.isActionSent()) {
				if (actionListOffset > 0) {
					actionListOffset = approach(actionListOffset, 0, 2);
				}
			} else if (actionListOffset < panelH) {
				actionListOffset = approach(actionListOffset, panelH, 2);
			}
			final int wordW = wordWidth();
			final int betW = betWidth();
			// The bet cells ease twice as fast (shift 1): in while their action is selected, out
			// otherwise.
			if (isRaiseSelected() && wordScroll > 0) {
				wordScroll = approach(wordScroll, 0, 1);
			} else if (!isRaiseSelected() && wordScroll < wordW) {
				wordScroll = approach(wordScroll, wordW, 1);
			}
			final int callSelected;
			if ((callSelected = actionList != null && actionList.length > actionIndex && actionIndex > -1 && actionList[actionIndex] == 20 ? 1 : 0) != 0 && betScroll > 0) {
				betScroll = approach(betScroll, 0, 1);
			} else if (callSelected == 0 && betScroll < betW) {
				betScroll = approach(betScroll, betW, 1);
			}
		} else if (focused == 36 && !isTransitioning() && (connection == null || !connection.isLoading())) {
			if (isRightPressed()) {
				final int tab = getRoomTab();
				setRoomTab(tab < 2 ? tab + 1 : 0);
			} else if (isLeftPressed()) {
				final int tab = getRoomTab();
				setRoomTab(tab > 0 ? tab - 1 : 2);
			}
		}
		if (selectedSlot > -1) {
			final int phase = room.getPhase();
			// A slide eases to 0. When the last slot of the phase lands, finishDeal runs, and
			// nothing else is done on this call.
			if (slotSlide > 0) {
				slotSlide = approach(slotSlide, 0, 2);
				if (slotSlide <= 0 && (phase == 3 && selectedSlot >= 2 || phase == 4 && selectedSlot >= 3 || phase == 5 && selectedSlot >= 4)) {
					finishDeal();
					return;
				}
			} else {
				// After a card lands, the next slot starts from the screen width, until the
				// phase's last slot has passed. Outside phases 3 to 5 the sequence ends.
				int next = selectedSlot + 1;
				if (phase == 3 && next > 2 || phase == 4 && next > 3 || phase == 5 && next > 4) {
					next = -1;
				}
				slotSlide = getScreenWidth();
				if (phase == 3 || phase == 4 || phase == 5) {
					selectedSlot = next;
					return;
				}
				selectedSlot = -1;
			}
		}
	}

	private int currentSlotIndex() {
		return room.getActiveSeat();
	}

	private void scrollPage(boolean left) {
		// Margin that trims a seat panel to its inner mark width, the same trimming scrollToSeat
		// uses.
		final int margin = (ResourceManager.getWidth(9) - ResourceManager.getWidth(137)) / 2;
		lastTapTime = System.currentTimeMillis();
		if (left) {
			// Left jumps to the rightmost seat whose inner left edge is off screen to the left.
			// Right jumps to the leftmost seat whose inner right edge passes the screen width. The
			// time is recorded so update does not scroll back at once.
			for (int seat = 7; seat > -1; seat--) {
				if (slotLeft[seat] + margin + scrollTarget < 0) {
					scrollToSeat(seat);
					return;
				}
			}
			return;
		}
		final Rect rect;
		final int width = (rect = getScreenRect()).getWidth();
		final int slotW = ResourceManager.getWidth(9) + margin * -2;
		for (int seat = 0; seat < 8; seat++) {
			if (slotLeft[seat] + margin + slotW + scrollTarget > width) {
				scrollToSeat(seat);
				return;
			}
		}
	}

	public final void processInput() {
		final int focused = getFocusedId();
		// Input goes to the base class unless a key is pending on one of the listed screens other
		// than the two text screens; in that case keys are dropped and key 131072 released.
		if (GameController.getInstance() != null && GameController.getInstance().isLoading() || focused != 41 && focused != 42 && focused != 40 && focused != 60 && focused != 63 && focused != 18
				&& focused != 51 && focused != 17 && focused != 57 && focused != 58 && focused != 53 && focused != 54 && focused != 36 && focused != 49
				&& focused != SCREEN_TEXT || !hasPendingKey() || focused == 49 || focused == SCREEN_TEXT) {
			super.processInput();
			switch (getState()) {
				case STATE_FORM:
					if (focused == SCREEN_TEXT) {
						confirmForm();
					}
					break;
				case STATE_MENU:
					if (focused != SCREEN_TEXT && focused != 49) {
						if (focused != 45 && focused != 46) {
							// Screens 37 and 56 turn left and right into carousel changes over
							// group 9, except in touch mode.
							if (focused != 37 && focused != 56 || PokerGame.isTouchMode()) {
								break;
							}
							if (isRightPressed()) {
								changeSelection(1, getContainer().findGroup(9).getChildCount());
								return;
							}
							if (isLeftPressed()) {
								changeSelection(-1, getContainer().findGroup(9).getChildCount());
								return;
							}
							break;
						}
						// Screens 45 and 46 select the focused room when the connection is in
						// state 9.
						if (connection.getState() == 9 && getFocusedItem() != null) {
							selectRoom(getFocusedItem().getIntValue());
							return;
						}
						break;
					}
					confirmForm();
					return;
				default:
					break;
			}
			return;
		}
		consumeKeys();
		invalidate();
		releaseKey(131072);
	}

	private int actionKind(int index) {
		// Maps a visible footer entry to a column of table 170. In a room, entries after the first
		// skip two kinds (index + 2). Spectators skip kind 1 and see kind 4 on entry 3.
		if (connection.isInRoom() && index > 0) {
			return index + 3 - 1;
		}
		if (isSpectating()) {
			if (index > 0) {
				if (index == 3) {
					return 4;
				}
				return index + 1;
			}
			return index;
		}
		return index;
	}

	private void executeMenuItem() {
		formKind = 0;
		// Dispatches on the table value. Commands carry an argument in bits 10 and up, and
		// handleCommand reads the low 10 bits.
		switch (ResourceManager.getValueAt(170, 0, actionKind(actionScroll))) {
			case 31:
				invalidate();
				handleCommand(0x11 | 20 << 10);
				break;
			case 142:
				formKind = 3;
				handleCommand(0x2f);
				break;
			case 158:
				formKind = 1;
				handleCommand(0x38);
				break;
			case 160:
				// At game over, with a blind level set, the argument is 52 instead of 51.
				if (isGameOver() && connection.getBetting().hasBlindLevel()) {
					handleCommand(0x11 | 52 << 10);
					break;
				}
				handleCommand(0x11 | 51 << 10);
				break;
			case 228:
				handleCommand(CMD_STAND_UP);
				panelOpen = false;
				actionScroll = 0;
				break;
			case 248:
				formKind = 2;
				handleCommand(0x3d);
				break;
			default:
				break;
		}
		// Refreshes the soft commands after any entry.
		updateCommands(6);
	}

	private void processBet() {
		final int index;
		if ((index = actionIndex) >= 0 && index < actionList.length) {
			switch (actionList[index]) {
				case 19:
					doCheck();
					return;
				case 20:
					doCall();
					return;
				case 21: {
					final int raising = actionList[index] == 21 ? 1 : 0;
					final int usesMin = pickedIndices != null && pickedIndices[0] < 0 ? 1 : 0;
					// A raise is sent only in min-only mode or with a picker part focused, outside
					// turn views and with the menu closed. Min-only mode sends room.getMinRaise().
					if ((raising != 0 && (usesMin != 0 || pickedSlot > -1 && isSpinning()) ? 1 : 0) != 0 && !isPlayerTurn() && !isWatchTurn() && !panelOpen) {
						long amount = pickedValue;
						if (usesMin != 0) {
							amount = room.getMinRaise();
						}
						doRaise(amount);
						return;
					}
					break;
				}
				case 22:
					doAllIn();
					break;
				case 31:
					doFold();
					return;
				default:
					break;
			}
		}
	}

	protected final void focusItem(MenuItem item) {
		// Types 33 and 36 change colour on focus; unfocusItem sets it back.
		if (item.getType() == 33 || item.getType() == 36) {
			item.setColor(-1878903452);
		}
		super.focusItem(item);
	}

	protected final void unfocusItem(MenuItem item) {
		if (item.getType() == 33 || item.getType() == 36) {
			item.setColor(-1878975434);
		}
		super.unfocusItem(item);
	}

	protected final void focusDefault(MenuItem item) {
		// Focus goes to the first child matching flags 40.
		focusItem(item.findByFlags(40));
	}

	protected final void handleSoftKeys() {
		if (GameController.getInstance() != null && GameController.getInstance().isLoading()) {
			return;
		}
		// These keys act only on the table screen in table state; the base class sees them
		// afterward unless stand-up or round info returns early.
		if (getFocusedId() == SCREEN_TABLE && getState() == STATE_TABLE) {
			if (!isPlayerTurn() && !isWatchTurn()) {
				if (wasKeyPressed(262144)) {
					// Key 262144 sends the raise while the picker is active with the menu closed;
					// otherwise it toggles the menu.
					if (!panelOpen && isSpinning()) {
						doRaise(pickedValue);
					} else {
						actionScroll = 0;
						panelOpen = !panelOpen;
					}
				} else if (wasKeyPressed(131072) && Player.getLocalPlayer() != null && Player.getLocalPlayer().getState() == 8 && connection != null && connection.isInRoom() && connection.isLive()) {
					actionScroll = 0;
					panelOpen = false;
					connection.standUp();
					return;
				}
			} else if (wasKeyPressed(131072)) {
				if (isPlayerTurn()) {
					updateRoundInfo();
					return;
				}
			} else if (wasKeyPressed(262144)) {
				actionScroll = 0;
				panelOpen = !panelOpen;
			}
		}
		super.handleSoftKeys();
	}

	protected final void scrollToSeat(int seat) {
		final int margin = (ResourceManager.getWidth(9) - ResourceManager.getWidth(137)) / 2;
		final int left = slotLeft[seat] + margin;
		final int slotW = ResourceManager.getWidth(9) + margin * -2;
		final int right = left + slotW;
		final Rect rect;
		final int width = (rect = getScreenRect()).getWidth();
		// Outside seat picking, scrolls just enough to bring the seat's inner area onto the
		// screen, or leaves the scroll alone if it is visible.
		if (!room.isSeatPicking()) {
			if (left + scrollTarget < 0) {
				scrollTarget = -left;
				return;
			}
			if (right + scrollTarget > width) {
				scrollTarget = -(right - width);
				return;
			}
		} else {
			final int excess;
			// While picking, the seat is centred, but the scroll is limited to half of the amount
			// by which the table exceeds the screen. Example: a table 300 wide on a 240-wide
			// screen limits the shift to 30.
			final int maxShift = (excess = ResourceManager.getWidth(61) - width) < 0 ? 0 : excess >> 1;
			final int target;
			if (Math.abs(target = -(left - (width >> 1) + (slotW >> 1))) > maxShift) {
				scrollTarget = target > 0 ? maxShift : -maxShift;
				return;
			}
			scrollTarget = target;
		}
	}

	public final void setAutoAction(int value) {
		room.setAutoMode((byte) value);
	}

	public final void handleCommand(int command) {
		// The low 10 bits select the command; bits 10 and up carry an argument for some cases.
		switch (command & 0x3ff) {
			case CMD_BACK: {
				// Back on a screen without a parent becomes CMD_NO_PARENT.
				if (findParentScreen(getFocusedId()) == -1) {
					handleCommand(CMD_NO_PARENT);
					return;
				}
				super.handleCommand(command);
				return;
			}
			case 44:
				startForm(0);
				return;
			case 45: {
				// On screen 47, a form whose second child shows string 353 reopens as form mode 3
				// instead of being sent.
				if (getFocusedId() == 47 && Strings.getString(getContainer().getChild(1).getChild(0).getTextId()).equals(Strings.getString(353))) {
					startForm(3);
					return;
				}
				connection.getMessenger().sendForm();
				return;
			}
			case 55: {
				formSubmitTarget = command >> 10;
				startForm(2);
				return;
			}
			case 56: {
				pendingAction = command >> 10;
				Strings.setString(184, "");
				openScreen(49);
				return;
			}
			case 57:
				// Submit: modes 3 and 0 pass the text to submitText, mode 2 finishes name entry,
				// and mode 1 sends non-empty chat and clears the field.
				inputActive = false;
				if (formMode == 3) {
					submitText(0, Strings.getString(163));
					handleCommand(45);
					return;
				}
				if (formMode == 0) {
					openScreen(47);
					submitText(0, Strings.getString(163));
					return;
				}
				if (formMode == 2) {
					handleCommand(CMD_NAME_DONE);
					return;
				}
				if (formMode == 1) {
					final String text;
					if ((text = Strings.getString(163)) != null && text.length() > 0) {
						// Global chat sends to the roster entry for pendingAction; targeted chat
						// sends to pendingAction directly.
						final int target = formKind != 1 ? pendingAction : -1;
						final GameController controller;
						if ((controller = GameController.getInstance()) != null) {
							if (formKind == 1) {
								controller.getMessenger().sendChat(text);
							} else if (formKind == 2) {
								controller.getMessenger().sendChatTargetted(target, text);
							} else {
								controller.getMessenger().sendChatGlobal(getRoster().getEntry(target), text);
							}
							Strings.setString(163, "");
						}
					}
					return;
				}
				break;
			case 58:
				// Cancel: modes 0 and 3 return to screen 47, mode 2 to formSubmitTarget and mode 1
				// to screen 49.
				if (formMode != 0 && formMode != 3) {
					if (formMode == 2) {
						openScreen(formSubmitTarget);
						return;
					}
					if (formMode == 1) {
						openScreen(49);
						return;
					}
					break;
				}
				openScreen(47);
				return;
			case 59:
				startForm(1);
				return;
			case 60:
				// After a menu-started form, the table screen is reopened and table state
				// restored; otherwise screen 34 opens.
				if (formKind != 0) {
					openScreen(SCREEN_TABLE);
					if (getState() != STATE_TABLE) {
						setState(STATE_TABLE);
						return;
					}
					break;
				}
				openScreen(34);
				return;
			case 61:
				openScreen(50);
				return;
			case 62:
				// Runs the command stored on the focused item.
				handleCommand(getFocusedItem().getCommandId());
				return;
			default:
				super.handleCommand(command);
				break;
		}
	}

	public final void closeScreen() {
		super.closeScreen();
		if (getFocusedId() != 49) {
			menuClosed = true;
		}
	}

	public final void paintHintBox(Canvas2 canvas) {
		final MenuItem header;
		final Rect rect = (header = getContainer().findChildById(18)).getBounds();
		final MenuItem footer = getContainer().findChildById(58);
		// Places image 103 under item 18, offset by item 58's inner y, and draws wrapped text
		// inside an 8-pixel margin.
		final int top = rect.bottom + footer.getInnerY();
		final int height = ResourceManager.getHeight(103);
		final int width = ResourceManager.getWidth(103);
		final int x = (getScreenRect().getWidth() - width) / 2;
		final int y = top + (height - height) / 2;
		canvas.drawFrame(103, x, y);
		canvas.pushClip();
		canvas.setClip(x + 8, y + 8, width - 16, height - 16);
		paintWrappedText(canvas, x, y, width, height, 8, 8, -256, -1, 1);
		canvas.popClip();
	}

	private int slideDistance() {
		// Screen width plus 20 in 22.10 fixed point. Example: a width of 240 gives 260 << 10 =
		// 266240.
		return getScreenRect().getWidth() + 20 << 10;
	}

	protected final void changeSelection(int delta, int count) {
		// Saves the direction and the old selection before the base class changes it; the carousel
		// then slides from the old image to the new one.
		scrollingLeft = delta > 0;
		scrollSteps = getSelection();
		super.changeSelection(delta, count);
		scrollDistance = slideDistance();
	}

	public final void paintRoomPreview(Canvas2 canvas, MenuItem item) {
		if (item == null) {
			return;
		}
		final int width;
		final int centerX = (width = getScreenRect().getWidth()) >> 1;
		final int bottom = item.getParent().findChildById(18).getBounds().bottom;
		final int top;
		final int areaH = (top = item.getParent().findChildById(20).getBounds().top) - bottom;
		canvas.pushClip();
		canvas.setClip(0, bottom, width, areaH);
		// The table is drawn unscrolled as the backdrop, with the room image on top, clipped
		// between items 18 and 20.
		paintValues(canvas, true);
		canvas.drawImage(PokerGame.roomImage(locationIndex), centerX, bottom + (areaH >> 4), 17);
		canvas.popClip();
		if (pulseTimer > 0 || pulseTarget > 0) {
			paintBars(canvas);
		}
	}

	public final void paintRoomCarousel(Canvas2 canvas, MenuItem item) {
		if (item != null && item.getChildCount() > 0) {
			final int count = item.getChildCount();
			if (item != null && count > 0) {
				final boolean blind;
				final int level = (blind = connection.getBetting().hasBlindLevel()) ? connection.getBetting().getAmountIndex() : -1;
				final int width = getScreenRect().getWidth();
				final int rightX = width;
				final int textW = width - 4;
				final int bottom = item.getParent().findChildById(18).getBounds().bottom;
				final int top;
				final int areaH = (top = item.getParent().findChildById(20).getBounds().top) - bottom;
				// The slide shrinks by a quarter per paint, at least 2048 (2 pixels) so it always
				// ends. Example: 266240 becomes 199680 after one paint.
				if (scrollDistance != 0 && scrollDistance > 0) {
					int step;
					if ((step = scrollDistance >> 2) < 2048) {
						step = 2048;
					}
					scrollDistance -= step;
					if (scrollDistance < 0) {
						scrollDistance = 0;
					}
				}
				final int centerX = width >> 1;
				final int selected;
				final TextWidget entry;
				if ((selected = getSelection()) > -1 && selected < count && item != null && (entry = (TextWidget) item.getChild(selected)) != null) {
					final String value = entry.getValue();
					final int labelH = ResourceManager.getHeight(129);
					final int image = PokerGame.roomImage(selected);
					final int prevImage = PokerGame.roomImage(scrollSteps);
					final int imageH;
					final int blockH = (imageH = ResourceManager.getHeight(image)) + 10 + labelH;
					final int imageY;
					final int labelY = (imageY = bottom + (areaH - blockH >> 1)) + blockH - labelH;
					// Side arrows appear only without a blind level and outside touch mode; their
					// images differ at the first and last entry.
					if (!blind && !PokerGame.isTouchMode()) {
						final int arrowY = imageY + (imageH >> 1);
						final int arrowW = ResourceManager.getWidth(8);
						canvas.drawImage(selected == 0 ? 16 : 8, 0 + (arrowW >> 1), arrowY, 3);
						canvas.drawImage(selected == count - 1 ? 68 : 102, rightX - (arrowW >> 1), arrowY, 3);
					}
					final int slide = slideDistance();
					final int offset = scrollingLeft ? scrollDistance >> 10 : -(scrollDistance >> 10);
					// The previous image leaves on the opposite side, so both images move together
					// at the same offset.
					canvas.drawImage(prevImage, centerX - (scrollingLeft ? slide - scrollDistance >> 10 : -(slide - scrollDistance) >> 10), imageY, 17);
					canvas.drawImage(image, centerX + offset, imageY, 17);
					canvas.drawImage(129, centerX, labelY, 17);
					// Without a blind level only the room name shows. With one, text 149, the
					// level name and the room name fill three lines.
					if (!blind) {
						Strings.setString(182, value);
						PokerGame.drawTextAligned(3, canvas, 182, item.getFontStyle(), centerX, labelY + (labelH >> 1), 3, textW, true);
						return;
					}
					final int lineH = Strings.lineHeight(canvas.getPaintFlags()) + 2;
					final int textY = labelY + (labelH - (lineH * 3 - 2)) / 2;
					Strings.setString(182, Strings.getString(149));
					PokerGame.drawTextAligned(3, canvas, 182, item.getFontStyle(), centerX, textY, 17, textW, true);
					Strings.setString(182, Strings.getString(ResourceManager.getValueAt(159, level, 0)));
					PokerGame.drawTextAligned(3, canvas, 182, item.getFontStyle(), centerX, textY + lineH, 17, textW, true);
					Strings.setString(182, value);
					PokerGame.drawTextAligned(3, canvas, 182, item.getFontStyle(), centerX, textY + (lineH << 1), 17, textW, true);
				}
			}
		}
	}

	private int menuItemCount() {
		final boolean inRoom = connection.isInRoom();
		final boolean spectating = isSpectating();
		final boolean picking = room.isSeatPicking();
		// Four entries normally, two in a room, one while picking a seat; the last match wins.
		int count = 4;
		if (spectating) {
			count = 4;
		}
		if (inRoom) {
			count = 2;
		}
		if (picking) {
			count = 1;
		}
		return count;
	}

	private void startForm(int mode) {
		this.formMode = mode;
		// Mode 2 edits the value of field 54 with a 20-character limit and pushes the text screen.
		// Mode 1 clears the text with a limit of 15 and opens no screen.
		if (this.formMode != 0 && this.formMode != 3) {
			if (this.formMode == 2) {
				maxLength = 20;
				final TextWidget field = (TextWidget) getContainer().findChildById(54);
				String text = "";
				if (field != null && field.getValue() != null) {
					text = field.getValue();
				}
				Strings.setString(162, Strings.getString(219));
				Strings.setString(163, text);
				// The cursor starts after the text, so clear deletes it and keys add to it.
				cursorPos = text.length();
				pushScreen(SCREEN_TEXT);
				return;
			}
			if (this.formMode == 1) {
				maxLength = 15;
				Strings.setString(162, Strings.getString(219));
				Strings.setString(163, "");
			}
			return;
		}
		// Modes 0 and 3 take the title from the server form, which mode 3 replaces with text 373,
		// and the text from the first field's $default, or empty when missing.
		maxLength = 12;
		final Hashtable form;
		String title = (String) (form = connection.getMessenger().getFormData()).get("form_title");
		if (this.formMode == 3) {
			title = Strings.getString(373);
		}
		final Vector fields;
		final Hashtable field;
		String defaultValue;
		if ((defaultValue = (String) (field = (Hashtable) (fields = (Vector) form.get("form_fields")).elementAt(0))
				.get("$default")) == null) {
			defaultValue = "";
		}
		Strings.setString(162, title);
		Strings.setString(163, defaultValue);
		cursorPos = defaultValue.length();
		openScreen(SCREEN_TEXT);
	}

	public final void handleEvent(GameEvents event) {
		if (event.getType() == 31) {
			roundEndPending = false;
		}
		super.handleEvent(event);
	}

	protected final void onRoomStateChanged(int phase) {
		// Leaving phase 0 retracts bar 205; otherwise the bar may be raised for the new phase.
		if (room.getPhase() == 0 && phase != 0 && iconId == 205) {
			pulseTarget = 0;
		} else {
			setIconState(phase);
		}
		super.onRoomStateChanged(phase);
	}

	private void updateScroll() {
		// Scrolling pauses while the connection is busy. Each step covers a third of the remaining
		// distance, at least one pixel. Example: from 0 toward 30 it goes 10, 16, 20, 23 and so
		// on.
		if (connection == null || !connection.isBusy()) {
			int current = this.scrollX;
			final int target = this.scrollTarget;
			if (current != target) {
				final int step;
				if ((step = (target - current) / 3) != 0) {
					current = current + step;
				} else {
					current = current + (target > current ? 1 : -1);
				}
			}
			this.scrollX = current;
		}
	}

	/**
	 * Eases from toward to in 8.8 fixed point. Each call moves by (goal - value) >> shift and
	 * rounds the fraction toward to on return. Example: from 100 to 0 with shift 2 gives 25600 -
	 * 6400 = 19200, which is returned as 75. A zero step leaves the value unchanged.
	 */
	private static int approach(int from, int to, int shift) {
		int value = from << 8;
		final int goal = to << 8;
		final int step;
		if (value != goal && (step = goal - value >> shift) != 0) {
			value += step;
		}
		return to > from ? value + 255 >> 8 : value >> 8;
	}

	public final void onAnimationEnd(int seat, int type) {
		animStartTime = 0L;
		final Player player;
		if (type == 3 && (player = Player.getPlayerBySeat(seat)) != null) {
			// Animation type 3 ends with the seat's hole cards cleared; paintInfo keeps showing
			// the local pair from packedCards.
			player.setHoleCard(0, (byte) 0);
			player.setHoleCard(1, (byte) 0);
		}
		// Type 8, dealt to the end or skipped: allDone is set and every phase drops to 0.
		if (type == 8) {
			allDone = true;
			for (int index = 0; index < 8; index++) {
				final Player dealt;
				if ((dealt = Player.getPlayerBySeat(index)) != null && dealt.isSeated() && dealt.getPhase() > 0) {
					dealt.setPhase(0);
				}
			}
		}
		// Animation offsets go back to 0 so nothing is drawn displaced after the animation.
		slotValues[19] = 0;
		slotValues[18] = 0;
		slotValues[17] = 0;
		slotValues[16] = 0;
		if (roundEndPending) {
			finishRound();
		}
	}

	public final void skipAnimation() {
		// Jumps the running animation to its end through completeAnimation.
		if (hasSelection()) {
			completeAnimation(animSeat, animType);
		}
	}

	public final void startAnimation(int seat, int type, long from, long to) {
		// Only one animation runs at a time, so an unfinished one is completed before the next
		// starts.
		if (animType != 0) {
			completeAnimation(animSeat, animType);
		}
		super.startAnimation(seat, type, from, to);
	}

	public final void onAnimationStart(int seat, int type) {
		animStartTime = getTime();
		setupAnimation(type, seat);
		slotValues[18] = 0;
		slotValues[19] = 0;
		slotValues[17] = 0;
		slotValues[16] = 0;
		if (type == 3 || type == 4 || type == 5 || type == 6 || type == 7 || type == 8) {
			// Types 3 to 8 bring their seat into view and hold off follow-scrolling for a second.
			lastTapTime = System.currentTimeMillis();
			scrollToSeat(seat);
		}
		// Only chip types 1, 2, 5, 6 and 7 reach the line that copies animAmount into amountInFlight.
		// The other types return here.
		if (type != 1 && type != 2 && type != 5 && type != 6 && type != 7) {
			if (type == 3 && Player.getLocalPlayer() != null && seat == Player.getLocalPlayer().getSeat() && Player.getLocalPlayer().getHoleCards() != null) {
				final byte[] cards = Player.getLocalPlayer().getHoleCards();
				packedCards = ((cards[0] & 0xff) << 8) + (cards[1] & 0xff);
			}
			return;
		}
		amountInFlight = animAmount;
	}

	public final void stepAnimation() {
		final long now = getTime();
		switch (animType) {
			case 1:
			case 2:
			case 5:
			case 6:
			case 7: {
				// Chip types ease the stack offset toward the pot on both axes and complete once
				// both coordinates reach it.
				final int stackX = slotStart(animSeat);
				final int stackY = slotTop(animSeat);
				final int targetX = potX();
				final int targetY = potY();
				final int x = stackX + slotValues[18];
				final int y;
				if ((y = stackY + slotValues[19]) == targetY && x == targetX) {
					completeAnimation(animSeat, animType);
					return;
				}
				if (y != targetY) {
					slotValues[19] = PokerGame.ease(y, targetY, 300) - stackY;
				}
				if (x != targetX) {
					slotValues[18] = PokerGame.ease(x, targetX, 300) - stackX;
				}
				break;
			}
			case 3: {
				final Rect rect;
				final int width;
				// The card drops toward the screen's bottom centre. y eases and x follows in
				// proportion, so the path is a straight line. It completes when y arrives.
				final int targetX = (width = (rect = getScreenRect()).getWidth()) - slotGap() >> 1;
				final int targetY = getScreenHeight() + 10;
				final int baseX = slotX(animSeat, false);
				final int baseY = slotY(animSeat, false);
				final int x = baseX + slotValues[16];
				final int y;
				if ((y = baseY + slotValues[17]) == targetY) {
					completeAnimation(animSeat, animType);
					break;
				}
				if (y != targetY) {
					slotValues[17] = PokerGame.ease(y, targetY, 300) - baseY;
				}
				if (x != targetX) {
					slotValues[16] = slotValues[17] * (targetX - baseX) / (targetY - baseY);
				}
				return;
			}
			case 4:
				// Type 4 is a plain 2000 ms wait.
				if (now - animStartTime >= 2000L) {
					completeAnimation(animSeat, animType);
					return;
				}
				break;
			case 8: {
				// раздача карт по очереди, начиная с игрока после дилера
				int finished = 1;
				final int deckX = boardMidX + (ResourceManager.getWidth(61) - ResourceManager.getWidth(5) >> 1);
				final int deckY = getScreenHeight() + ResourceManager.getHeight(5);
				final int start = (room.getDealerSeat() + 1) % 8;
				for (int index = 0; index < 8; index++) {
					final int seat = (index + start) % 8;
					// Seats leave the deck 200 ms apart in dealing order. The seat at position
					// index starts once index * 200 ms have passed since dealStartTime, and its bit
					// then moves from pendingMask to doneMask.
					if ((pendingMask & 1 << seat) != 0 && (doneMask & 1 << seat) == 0 && getTime() - dealStartTime >= index * 200) {
						doneMask |= 1 << seat;
						pendingMask &= ~(1 << seat);
					}
					if ((doneMask & 1 << seat) != 0) {
						final boolean second;
						// A seat whose second card is flying (phase 1) does not mark the pass
						// unfinished.
						if (!(second = Player.getPlayerBySeat(seat) != null && Player.getPlayerBySeat(seat).getPhase() == 1)) {
							finished = 0;
						}
						// The seat's card eases down in y; x is scaled by the same fraction of the
						// deck-to-spot span, so it lands exactly on the spot.
						final int dx = slotValues[seat << 1];
						final int dy = slotValues[(seat << 1) + 1];
						final int targetX = slotX(seat, second) - scrollX;
						final int targetY = slotY(seat, second);
						final int y = deckY + dy;
						final int spanX = targetX - deckX;
						final int spanY = targetY - deckY;
						if (y == targetY && dx == spanX) {
							doneMask &= ~(1 << seat);
						} else if (y != targetY) {
							final int newDy = PokerGame.ease(y, targetY, 300) - deckY;
							slotValues[(seat << 1) + 1] = newDy;
							slotValues[seat << 1] = newDy * spanX / spanY;
						} else {
							slotValues[seat << 1] = spanX;
							slotValues[(seat << 1) + 1] = spanY;
						}
					}
				}
				// Empty doneMask and pendingMask end one pass. If finished, dealing stops (see
				// onAnimationEnd). Otherwise each seated player with a positive phase
				// loses one and is queued again, and offsets and the 200 ms schedule restart.
				if (doneMask == 0 && pendingMask == 0) {
					if (finished != 0) {
						completeAnimation(animSeat, animType);
						break;
					}
					for (int index = 0; index < 8; index++) {
						final int seat;
						final Player player;
						if ((player = Player.getPlayerBySeat(seat = (start + index) % 8)) != null && player.isSeated() && player.getPhase() > 0) {
							player.setPhase(player.getPhase() - 1);
							pendingMask |= 1 << seat;
						}
						slotValues[seat << 1] = 0;
						slotValues[(seat << 1) + 1] = 0;
					}
					dealStartTime = getTime();
				}
				return;
			}
			default:
				break;
		}
	}

	protected final void startDealing(int value) {
		// Clears the per-seat deal offsets and both masks, then queues every seated player with a
		// positive phase.
		for (int seat = 0; seat < 8; seat++) {
			slotValues[seat << 1] = 0;
			slotValues[(seat << 1) + 1] = 0;
			doneMask = 0;
			pendingMask = 0;
		}
		int first = -1;
		for (int seat = 0; seat < 8; seat++) {
			final Player player;
			if ((player = Player.getPlayerBySeat(seat)) != null && player.isSeated() && player.getPhase() > 0) {
				pendingMask |= 1 << seat;
				if (first < 0) {
					first = seat;
				}
			}
		}
		// Queued seats start deal animation 8 at the first of them. An empty queue marks dealing
		// done right away.
		if (pendingMask > 0) {
			allDone = false;
			startAnimation(first < 0 ? 0 : first, 8, 0L, 0L);
			return;
		}
		allDone = true;
	}

	private boolean isChipAnimation() {
		final int type;
		// Types 1, 2, 5, 6 and 7 move chips to the pot.
		if ((type = this.animType) != 1 && type != 2 && type != 5 && type != 6 && type != 7) {
			return false;
		}
		return true;
	}

	private int slotStart(int slot) {
		// Chip stack x: just right of the seat's card pair.
		return scrollX + chipX[slot] + slotGap() + 1;
	}

	private int slotTop(int slot) {
		// Chip stack y: one card height below the seat's card spot.
		return handY + SEAT_Y_OFFSETS[slot] + ResourceManager.getHeight(5);
	}

	protected final boolean isCardPhase() {
		// The table is drawn and driven only while the table screen is focused.
		if (getFocusedId() == SCREEN_TABLE) {
			return true;
		}
		return false;
	}

	public final void onBack() {
		final int currentState = getState();
		final int focused = getFocusedId();
		// Back on the table screen in table state opens screen 13 first, then the base class
		// handles back.
		if (currentState == STATE_TABLE && focused == SCREEN_TABLE) {
			openScreen(13);
		}
		super.onBack();
	}
}
