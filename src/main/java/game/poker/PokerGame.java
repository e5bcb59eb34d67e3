package game.poker;

import app.menu.MenuScreen;
import core.ResourceManager;
import text.Strings;
import core.GameEngine;
import core.Rect;
import core.graphics.Canvas2;
import game.player.GameEvents;
import game.player.Player;
import jci.net.BuddyList;
import jci.net.GameController;
import ui.MenuItem;

/**
 * The poker game between MenuScreen and GameScreen: its menus, screens, keys and commands, the
 * client's table, and the online session's screens.
 */
public abstract class PokerGame extends MenuScreen {
    // ==== MENU PART (lead)
    /** Screens of the menu layout (rows of its screens table). */
    protected static final int SCREEN_LOADING = 0, SCREEN_LANGUAGE = 1, SCREEN_MAIN = 2, SCREEN_MESSAGE = 17,
            SCREEN_TABLE = 43, SCREEN_AVATAR = 44, SCREEN_TEXT = 48;

    /** Game states: see getState. */
    protected static final int STATE_LOADING = 2, STATE_MENU = 13, STATE_FORM = 11, STATE_TABLE = 14;

    /** Commands of the game; MenuScreen's own end at 23 and GameScreen's are 44, 45 and 55 to 62. */
    protected static final int CMD_BACK = 18, CMD_RELAYOUT = 22, CMD_LANGUAGE = 24, CMD_PLAY = 25,
            CMD_TOURNAMENT = 26, CMD_AVATAR = 27, CMD_LINK = 28, CMD_EXIT = 29, CMD_STAND_UP = 43,
            CMD_NAME_DONE = 50, CMD_NO_PARENT = 63;

    /** Type of the items that take a screen's soft keys. */
    private static final int TYPE_SOFTKEY = 2;

    private static PokerGame instance2;

    protected GameController connection;
    protected boolean messageShown, inputActive;
    protected int itemLayout, state;

    private int selection;
    private int location;
    private boolean transition;
    private int messageTitle = -1;
    private String messageText;
    private final java.util.Vector commands = new java.util.Vector();
    private int[] shownCommands = new int[0];

    protected PokerGame() {
        instance2 = this;
        itemLayout = 181;
    }

    /** Creates the game; Tinlet starts it. */
    public static GameEngine createStartScreen() {
        return new app.game.GameScreen();
    }

    public static PokerGame getInstance2() {
        return instance2;
    }

    protected void onStart() {
        ResourceManager.setRmsNames(new String[] {"poker_options"});
        resetResource(181);
        resetLanguageOption(173);
        resetVisualOption(176);
        super.onStart();
        Strings.setString(597, titles[0] + " " + titles[1]);
        if (Player.getLocalPlayer() == null) {
            Player.createLocalPlayer();
        }
        connection = GameController.getInstance();
        state = STATE_LOADING;
        setSelectedIndex(SCREEN_LOADING);
    }

    /** One tick: events, the game's own update, keys, then MenuScreen's first-tick setup. */
    protected void onResume() {
        transition = false;
        if (getFocusedId() == SCREEN_LOADING) {
            updateLoading();
        } else {
            if (connection != null) {
                connection.update(this);
            }
            update();
            handleSoftKeys();
            processInput();
        }
        onTickEnd();
    }

    /**
     * Loads the packs a batch a tick behind the loading screen. When all are in and the splash
     * time is over, the saved language is applied and the language list or the main menu follows.
     */
    private void updateLoading() {
        if (!evaluateCondition(4)) {
            performAction(8);
            return;
        }
        if (!evaluateCondition(2)) {
            return;
        }
        ResourceManager.loadTable(167);
        resetSound(183);
        if (getLanguage() >= 0) {
            performAction(11 | 5 << 10);
            performAction(15);
        }
        state = STATE_MENU;
        setSelectedIndex(evaluateCondition(5) ? SCREEN_LANGUAGE : SCREEN_MAIN);
    }

    /** Menu keys of the current screen (MenuScreen's focus handling and soft keys). */
    public void processInput() {
        super.onResume();
    }

    private boolean hasSoftKeys() {
        MenuItem bar = layoutRoot(getContainer());
        return bar != null && bar.getChildCount() > 0;
    }

    /** The soft keys of screens without soft-key items: the left one goes back. */
    protected void handleSoftKeys() {
        if (!hasSoftKeys() && wasKeyPressed(0x20000)) {
            onBack();
        }
    }

    /** Back from a screen that has no soft keys of its own. */
    public void onBack() {
        if (!hasSoftKeys()) {
            handleCommand(CMD_BACK);
        }
    }

    protected void paint(Canvas2 g) {
        Rect r = getScreenRect();
        g.setColor(0xFF000000);
        g.fillRect(0, 0, r.getWidth(), r.getHeight());
        int id = getFocusedId();
        if (id == SCREEN_TABLE) {
            render(g);
            paintStatus(g);
            paintOverlay2(g);
        } else {
            super.paint(g);
            MenuItem carousel = getContainer() == null ? null : getContainer().findGroup(MenuItem.LAYOUT_CAROUSEL);
            if (carousel != null) {
                paintRoomCarousel(g, carousel);
            }
        }
        if (id == SCREEN_TEXT) {
            paintCursor(g);
        }
        if (messageShown) {
            paintMessage(g);
        }
    }

    /** The loading bar while the packs load. */
    protected void paintOverlay(Canvas2 g) {
        Rect r = getScreenRect();
        int w = r.getWidth() * 3 / 4;
        int x = (r.getWidth() - w) / 2, y = r.getHeight() * 3 / 4;
        g.setColor(0xFF404040);
        g.fillRect(x, y, w, 8);
        g.setColor(0xFF20C040);
        g.fillRect(x, y, w * ResourceManager.getLoadedCount() / 185, 8);
    }

    /** GameScreen's paintItem draws the highlight of avatars; other items paint their own focus. */
    protected void paintItem(Canvas2 g, MenuItem item) {
    }

    private void paintCursor(Canvas2 g) {
        MenuItem field = getContainer() == null ? null : getContainer().findChildById(53);
        if (field == null || isCursorHidden() && !isTyping()) {
            return;
        }
        String text = Strings.get(163);
        int pos = Math.min(getCursorPos(), text == null ? 0 : text.length());
        Rect b = field.getContentRect();
        int tw = text == null ? 0 : Strings.getFont(field.getFontStyle()).stringWidth(text);
        int x = b.getCenterX() - tw / 2 + (text == null ? 0 : Strings.getFont(field.getFontStyle()).substringWidth(text, 0, pos));
        g.setColor(0xFFFFFFFF);
        g.fillRect(x, b.getCenterY() - Strings.lineHeight(field.getFontStyle()) / 2, 1, Strings.lineHeight(field.getFontStyle()));
    }

    /** Shows a message over the current screen until fire or the left soft key closes it. */
    public void showMessageBox(String title, String text) {
        Strings.setString(598, title);
        Strings.setString(599, text);
        messageTitle = 598;
        messageText = text;
        messageShown = true;
    }

    public void closeMessage() {
        messageShown = false;
        messageText = null;
    }

    private void paintMessage(Canvas2 g) {
        Rect r = getScreenRect();
        int w = r.getWidth() - 20;
        int h = r.getHeight() / 2;
        int x = 10, y = (r.getHeight() - h) / 2;
        g.setColor(0xFF202840);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFC0C0C0);
        g.fillRect(x, y, w, 1);
        g.fillRect(x, y + h - 1, w, 1);
        paintWrappedText(g, x, y, w, h, 8, 8, -256, -1, 1);
    }

    /**
     * Draws the message title and its text word-wrapped inside the box less the margins; the
     * colours are those of the title and the text, flags the font of the text.
     */
    public void paintWrappedText(Canvas2 g, int x, int y, int w, int h, int mx, int my, int titleColor, int textColor, int flags) {
        if (messageText == null) {
            return;
        }
        int saved = g.getPaintFlags();
        int tx = x + mx, ty = y + my;
        if (messageTitle >= 0) {
            g.setPaintFlags(flags | 6);
            g.drawSprite(messageTitle, x + w / 2, ty, 17);
            ty += Strings.lineHeight(flags | 6) + 4;
        }
        g.setPaintFlags(flags | 4);
        short[] lines = Strings.loadArray(599, flags | 4, w - 2 * mx);
        g.pushClip();
        g.setClip(tx, ty, w - 2 * mx, y + h - my - ty);
        g.drawLines(599, lines, x + w / 2, ty, 17);
        g.popClip();
        g.setPaintFlags(saved);
    }

    public Rect getScreenRect() {
        return viewport;
    }

    public int getFocusedId() {
        return getSelectedIndex();
    }

    /** Opens a screen; back returns to the one it was opened from. Opening that one goes back. */
    public void openScreen(int id) {
        if (id >= 0 && id == findParentScreen(getFocusedId())) {
            handleCommand(CMD_BACK);
        } else {
            moveToIndex(id);
        }
    }

    public void pushScreen(int id) {
        moveToIndex(id);
    }

    public void closeScreen() {
        handleCommand(CMD_BACK);
    }

    /** The screen the given one was opened from, or -1. */
    public int findParentScreen(int id) {
        return id >= 0 && getItemState(id) >= 0 ? getItemState(id) : -1;
    }

    /** True in the tick a screen changed, so the key that changed it acts only once. */
    public boolean isTransitioning() {
        return transition;
    }

    protected void onIndexChanged(int index) {
        transition = true;
        setSlot(index);
    }

    protected void onItemOptionSet(MenuItem root, int index, int option) {
        setFocusedItem(root, option);
    }

    /** What a screen does once it is built. */
    protected void setSlot(int screen) {
        if (screen == SCREEN_TABLE) {
            state = STATE_TABLE;
        } else if (state == STATE_TABLE && screen != SCREEN_TEXT && findParentScreen(screen) != SCREEN_TABLE) {
            state = STATE_MENU;
        }
    }

    /** Fills the screens whose entries are built at run time (the screen's option column). */
    protected void setFocusedItem(MenuItem root, int option) {
        if (option == SCREEN_AVATAR) {
            fillAvatars(root);
        } else if (option == 37 || option == 56) {
            fillLocations(root);
        }
    }

    /** Fields the current text entry reads: the local player's name. */
    protected void onItemAdded(MenuItem root, int index) {
        MenuItem name = root.findChildById(54);
        if (name instanceof TextWidget) {
            ((TextWidget) name).setValue(Player.getLocalPlayer() == null ? Strings.get(352) : Player.getLocalPlayer().getName());
        }
    }

    /** The avatars of table 184 as a grid of cells (type 44) holding the image (type 47). */
    private void fillAvatars(MenuItem root) {
        MenuItem grid = root.findChildById(45);
        if (grid == null) {
            return;
        }
        int types = ResourceManager.getValue2(itemLayout, 3);
        int templates = ResourceManager.getValue2(itemLayout, 4);
        for (int i = 0; i < ResourceManager.getHeight(184); i++) {
            MenuItem cell = createItem();
            cell.initItem(types, templates, 44);
            cell.getChild(0).setImage(ResourceManager.getValueAt(184, i, 0));
            cell.getChild(0).setIntValue(ResourceManager.getValueAt(184, i, 0));
            cell.setClickAction(CMD_AVATAR);
            addRow(grid, cell, grid.getChildCount());
        }
    }

    /** The locations of table 159, one carousel entry each. */
    private void fillLocations(MenuItem root) {
        MenuItem carousel = root.findGroup(MenuItem.LAYOUT_CAROUSEL);
        if (carousel == null) {
            return;
        }
        int types = ResourceManager.getValue2(itemLayout, 3);
        for (int i = 0; i < ResourceManager.getHeight(159); i++) {
            TextWidget entry = (TextWidget) createItem();
            entry.init(types, 37);
            entry.setValue(Strings.get(ResourceManager.getValueAt(159, i, 0)));
            entry.setIntValue(i);
            carousel.addChild(entry);
        }
        selection = Math.min(location, carousel.getChildCount() - 1);
        carousel.setActive(selection);
    }

    public int addRow(MenuItem container, MenuItem entry, int row) {
        MenuItem group = container.findByFlags(MenuItem.FLAG_GROUP);
        (group != null ? group : container).insertChild(entry, row);
        return row;
    }

    /** The carousel's entry. */
    public int getSelection() {
        return selection;
    }

    protected void changeSelection(int delta, int count) {
        if (count > 0) {
            selection = (selection + delta + count) % count;
            location = selection;
            MenuItem carousel = getContainer().findGroup(MenuItem.LAYOUT_CAROUSEL);
            if (carousel != null) {
                carousel.setActive(selection);
            }
        }
    }

    protected MenuItem createItem() {
        return new TextWidget();
    }

    /** The item that takes the nav items: the screen's soft-key bar. */
    protected MenuItem layoutRoot(MenuItem container) {
        return container == null ? null : container.findByFlags(MenuItem.FLAG_SOFTKEYS);
    }

    /** An item goes into the child of the screen its type names (column 10), else the screen. */
    protected MenuItem createSlot(MenuItem root, MenuItem content) {
        int slotType = ResourceManager.getValueAt(ResourceManager.getValue2(itemLayout, 3), content.getType(), 10);
        MenuItem slot = slotType > 0 ? root.findChildById(slotType) : null;
        return slot != null ? slot : root;
    }

    protected int typeForId(int itemId) {
        return TYPE_SOFTKEY;
    }

    protected void focusItem(MenuItem item) {
        if (item != null) {
            setFocusedItem(item);
        }
    }

    protected void unfocusItem(MenuItem item) {
    }

    protected void setFocusedItem(MenuItem item) {
        MenuItem old = getFocusedItem();
        if (old != null && old != item && item.isEnabled()) {
            unfocusItem(old);
        }
        super.setFocusedItem(item);
    }

    /** Activates the focused item. */
    public void confirmSelection() {
        performAction(9);
    }

    /** Fire on a text entry sends it (the number keys type, so only the fire key counts). */
    public void confirmForm() {
        if (consumeHeldKey(0x10)) {
            handleCommand(57);
        }
    }

    /** Text typed on screen 48 for a local field: the player's name. */
    public void submitText(int field, String text) {
        if (Player.getLocalPlayer() != null && text != null && text.length() > 0) {
            Player.getLocalPlayer().setName(text);
        }
    }

    public void invalidate() {
        performAction(CMD_RELAYOUT);
    }

    /** The per-tick menu work outside a table: nothing moves in the menus. */
    public void updateMenu() {
        if (getFocusedId() == SCREEN_MAIN && connection != null && connection.isLoading()) {
            invalidate();
        }
    }

    protected void refreshLayout() {
        invalidate();
    }

    public void addCommand(int c) {
        commands.addElement(new Integer(c));
    }

    /** Takes the commands added since the last call as the table's soft-key commands. */
    public void updateCommands(int mode) {
        shownCommands = new int[commands.size()];
        for (int i = 0; i < shownCommands.length; i++) {
            shownCommands[i] = ((Integer) commands.elementAt(i)).intValue();
        }
        commands.removeAllElements();
    }

    public int getState() {
        return state;
    }

    public void setState(int s) {
        state = s;
    }

    public long getTime() {
        return getElapsedMillis();
    }

    public boolean isFirePressed() { return consumeActionKey(); }
    public boolean isUpPressed() { return consumeKeyGroupA(); }
    public boolean isDownPressed() { return consumeKeyGroupB(); }
    public boolean isLeftPressed() { return consumeKeyGroupC(); }
    public boolean isRightPressed() { return consumeKeyGroupD(); }

    /** A soft key (queued) or another key mask pressed this tick. */
    public boolean wasKeyPressed(int mask) {
        return consumeQueuedKey(mask) || consumeHeldKey(mask);
    }

    public boolean isKeyDown(int mask) {
        return consumeHeldKey(mask);
    }

    public boolean hasKeyInput() {
        return consumeHeldKey(0x7FFFFFFF);
    }

    public boolean hasPendingKey() {
        return isAnyKeyHeld();
    }

    public void consumeKeys() {
        clearKeys();
    }

    public void releaseKey(int mask) {
        consumeQueuedKey(mask);
    }

    public void playKeySound() {
        playSound(0);
    }

    /** The user's choices in the menus. */
    public void handleCommand(int command) {
        if (handleTableCommand(command)) {
            return;
        }
        int param = command >> 10;
        switch (command & 0x3FF) {
            case CMD_LANGUAGE:
                super.performAction(11 | param << 10);
                super.performAction(15);
                super.performAction(21);
                setSelectedIndex(SCREEN_MAIN);
                break;
            case CMD_PLAY:
                connection.startOffline(location, false);
                break;
            case CMD_TOURNAMENT:
                connection.startOffline(location, true);
                break;
            case CMD_AVATAR:
                if (getFocusedItem() != null && Player.getLocalPlayer() != null) {
                    Player.getLocalPlayer().setImageId(getFocusedItem().getChild(0).getIntValue());
                }
                handleCommand(CMD_BACK);
                break;
            case CMD_LINK:
                MenuScreen.stopMidlet("MIDlet-Info-URL");
                break;
            case CMD_EXIT:
                super.performAction(21);
                super.performAction(10);
                break;
            case CMD_STAND_UP:
                leaveTable();
                break;
            case CMD_NAME_DONE: {
                String text = Strings.get(163);
                if (text != null && text.trim().length() > 0) {
                    submitText(0, text.trim());
                    handleCommand(CMD_BACK);
                }
                break;
            }
            case CMD_NO_PARENT:
                setSelectedIndex(SCREEN_MAIN);
                break;
            default:
                super.performAction(command);
        }
    }

    /** Every action of the menus goes through the game's commands. */
    public void performAction(int action) {
        handleCommand(action);
    }

    /** Draws a text of the table at x, y fitted into width; mode is the caller's text effect. */
    public static void drawTextAligned(int mode, Canvas2 g, int textId, int flags, int x, int y, int anchor, int width, boolean fit) {
        int saved = g.getPaintFlags();
        g.setPaintFlags(flags);
        g.drawSprite(fit ? Strings.fitText(textId, width, flags) : textId, x, y, anchor);
        g.setPaintFlags(saved);
    }

    public static void drawText(Canvas2 g, String text, int x, int y, int anchor) {
        g.drawText(text, x, y, anchor);
    }

    /** Keys drive this game; no screen is laid out for touch. */
    public static boolean isTouchMode() {
        return false;
    }

    /** The image of a location (column 2 of table 159). */
    public static int roomImage(int i) {
        return i >= 0 && i < ResourceManager.getHeight(159) ? ResourceManager.getValueAt(159, i, 2) : -1;
    }

    /** The table whose rows are the values of avatar node i: table 171 for node 0. */
    public static int getSeatOrder(int i) {
        return i == 0 ? 171 : -1;
    }

    public abstract void skipAnimation();

    // Hooks that GameScreen implements.
    protected abstract void render(Canvas2 canvas);
    protected abstract void paintOverlay2(Canvas2 canvas);
    protected abstract int getCenterX();
    protected abstract int getRightX();
    protected abstract void paintRows(Canvas2 canvas);
    protected abstract boolean isHighlighted();
    protected abstract void handleFire();
    public abstract void computePicks(long low, long high);
    protected abstract void showFlop();
    protected abstract void showTurn();
    protected abstract void showRiver();
    protected abstract void paintStatus(Canvas2 canvas);
    public abstract boolean isAnimationDone();
    public abstract int getCursorPos();
    public abstract boolean isTyping();
    public abstract boolean isCursorHidden();
    public abstract void update();
    protected abstract void focusDefault(MenuItem item);
    protected abstract void scrollToSeat(int seat);
    public abstract void setAutoAction(int value);
    public abstract void paintHintBox(Canvas2 canvas);
    public abstract void paintRoomPreview(Canvas2 canvas, MenuItem item);
    public abstract void paintRoomCarousel(Canvas2 canvas, MenuItem item);
    public abstract void onAnimationEnd(int seat, int type);
    public abstract void onAnimationStart(int seat, int type);
    public abstract void stepAnimation();
    protected abstract void startDealing(int value);
    protected abstract boolean isCardPhase();
    public abstract boolean isInitialized();
    // ==== END MENU PART

    // ==== TABLE PART (model helper)
    /*
     * The client's table. handleEvent applies the game events (GameEvents) to `room` and the
     * Player objects and calls GameScreen's hooks. Player states: 0 out of the hand, 1 in the hand
     * (no action yet this round), 2 to act, 3 checked, 4 called, 5 raised, 6 all-in, 8 folded,
     * 9 showing cards, 10 small blind, 11 big blind. Animation types (the event types of
     * Player.onPlayerAction): 1 small blind, 2 big blind, 5 call, 6 raise, 7 all-in (chips fly to
     * the pot), 3 fold (the cards fly out), 4 check (a pause), 8 the deal.
     */
    public static int[] phaseStarts = new int[8];
    protected PokerRoom room = new PokerRoom();
    protected int localId = -1;
    protected int animType, animSeat, progressMax, resultCount, revealCount, revealIndex;
    protected int bannerPhase = -1, bannerTextId;
    protected long animAmount;
    /** The result table, one row per player, rows with a gain first. */
    protected long[] resultAmounts = new long[0];
    protected int[] resultIds = new int[0];
    protected String[] resultNames = new String[0];
    /** Seats whose cards the showdown reveals, in order; -1 after the last. */
    protected int[] revealSeats = new int[9];
    /** 0 none; 1 the result table, the user closes it (isPlayerTurn); 2 shown to an online watcher (isWatchTurn). */
    private int resultMode;
    private int[] resultSeats = new int[0], resultFlags;
    private boolean[] resultFolded;
    private byte[][] resultCards;
    private String handName;
    private long lastAmount;
    private int points;

    /** Card byte to {suit, rank}: suit in the high nibble, rank 1 (ace) .. 13 in the low one. */
    public static void decodeCard(byte card, int[] out) {
        out[0] = cardSuit(card);
        out[1] = cardRank(card);
    }

    public static int cardRank(byte card) { return card & 0xf; }
    public static int cardSuit(byte card) { return card >> 4 & 0xf; }

    public static Player getUserPlayer() {
        Player p = Player.getLocalPlayer();
        return p != null ? p : Player.createLocalPlayer();
    }

    /** Amounts as shown: 12500, 150K, 12M. */
    public static String formatAmount(long v) {
        long a = Math.abs(v);
        String s = a < 100000 ? String.valueOf(a) : a < 100000000 ? a / 1000 + "K" : a / 1000000 + "M";
        return v < 0 ? "-" + s : s;
    }

    /** One frame of a move from `from` toward `to`: speed/1024 of the distance, at least 1. */
    public static int ease(int from, int to, int speed) {
        int step = (to - from) * speed >> 10;
        return from + (step != 0 ? step : to > from ? 1 : to < from ? -1 : 0);
    }

    /** Result cards 5 and 6 are not part of the best five: they are shaded. */
    public static boolean isHighlightSlot(int i) { return i >= 5; }

    /** Player's hook for each action it records: the seat's chips or cards start moving. */
    public void onPlayerAction(int seat, int type, long amount, long chips) {
        if (seat < 0 || seat > 7) {
            return;
        }
        long flight = 0;
        if (type != 3 && type != 4) {
            flight = Math.max(0, amount - room.roundBets[seat]);
            room.roundBets[seat] = amount;
        }
        if (seat == room.activeSeat) {
            room.sent = true;
        }
        startAnimation(seat, type, flight, chips);
    }

    /** The local player's chips, as Player.setTimestamp reports them. */
    public void setLastAmount(long v) { lastAmount = v; }
    public long getLastAmount() { return lastAmount; }
    public int getTournamentAiCount() { return connection.getTournamentAiCount(); }
    /** No bonus rewards: PokerTable always goes on with the next hand. */
    public boolean checkBonusReward() { return false; }
    public void addPoints(int p) { points += p; }
    public int getPoints() { return points; }
    public boolean isFastForwardStopped() { return room.autoMode == 0; }

    /**
     * Chips, cards or a board card are moving (the deal is animation 8), or the user left the
     * offline table for a menu: the computer players and the events wait meanwhile.
     */
    public boolean isAnimating() {
        return hasSelection() || room.phase != PokerRoom.PHASE_PREFLOP && !isAnimationDone()
                || connection != null && connection.isOffline() && connection.isAtTable() && getFocusedId() != 43;
    }

    public boolean isPlayerTurn() { return resultMode == 1; }
    public boolean isWatchTurn() { return resultMode == 2; }
    /** Online session (the menus and tables of the server). */
    public boolean isGameOver() { return connection != null && connection.isOnline(); }
    /** Watching an online table without a seat. */
    public boolean isSpectating() { return room.isWatchMode() && !getUserPlayer().isSeated(); }
    /** An animation runs. */
    public boolean hasSelection() { return animType != 0; }
    /** A timer runs for the user: his turn, or the result countdown. */
    public boolean canBet() {
        return !room.isActionSent() && room.activeSeat == getUserPlayer().getSeat() || room.getProgress() > 0;
    }
    public long getMaxBet() { return room.getMaxRaise(); }

    public void doCheck() { sendAction(19, 0); }
    public void doCall() { sendAction(20, room.getCallAmount()); }
    public void doRaise(long amount) {
        sendAction(21, Math.max(room.getMinRaise(), Math.min(amount, room.getMaxRaise())));
    }
    public void doFold() { sendAction(31, 0); }
    public void doAllIn() {
        long amount = room.getAllInAmount();
        Player me = getUserPlayer();
        sendAction(22, amount > 0 || !me.isSeated() ? amount : me.getTimestamp() + room.roundBets[me.getSeat()]);
    }

    /** Sends one of the offered actions for the local seat, once per turn. */
    private void sendAction(int action, long amount) {
        Player me = getUserPlayer();
        if (!room.isActionSent() && room.activeSeat == me.getSeat() && room.hasAction(action) && connection != null) {
            room.sent = true;
            connection.sendPlayerAction(me.getSeat(), action, amount);
        }
    }

    /** Seat picking: fire takes the cursor seat. True once the local player is seated. */
    public boolean isMenuVisible() {
        Player me = getUserPlayer();
        if (room.picking && me.getSeat() >= 0 && connection != null) {
            if (connection.isOffline()) {
                room.picking = false;
                connection.seatPlayer(me.getSeat());
                // The first hand is on its way: no "idle table" hint in the meantime.
                setPhase(PokerRoom.PHASE_BLINDS);
            } else {
                connection.getMessenger().requestSeat((byte) me.getSeat());
            }
        }
        return me.isSeated() && !room.picking;
    }

    /** The server seated the local player: picking ends (GameScreen's isMenuVisible drops its hint). */
    private void seated() {
        if (room.picking) {
            room.picking = false;
            isMenuVisible();
        }
    }

    /** The user leaves the table: offline play stops (online the server is told), screen 13 opens. */
    public void leaveTable() {
        if (connection != null) {
            connection.leaveTable();
        }
        exitTable();
    }

    private void exitTable() {
        clearTable();
        Player.resetAllPlayers(-1);
        if (connection != null) {
            connection.setAtTable(false);
        }
        if (getFocusedId() == 43) {
            openScreen(13);
        }
    }

    /** GameScreen.resetRoom passes the sound table: the sounds restart with the table. */
    public void setRoomState(int s) { resetSound(s); }

    // Result rows (GameScreen.paintRows).
    /** The row's player folded. */
    public boolean isSeatActive(int row) { return row < resultCount && resultFolded[row]; }
    /** The row's card `cell` is one of the player's hole cards. */
    public boolean isSeatFlag(int row, int cell) { return row < resultCount && (resultFlags[row] >> cell & 1) != 0; }
    /** The row is the local player's. */
    public boolean isMarked(int row) {
        return row < resultCount && resultSeats[row] >= 0 && resultSeats[row] == getUserPlayer().getSeat();
    }
    /** The row's cards: the best five, then the two others; -1 (a card back) where there is none. */
    public byte getSeatCard(int row, int cell) {
        byte c = row < resultCount ? resultCards[row][cell] : 0;
        return c == 0 ? (byte) -1 : c;
    }
    public String formatName(boolean b) { return getUserPlayer().getName(); }

    /** Fills the screen with a colour (0xRRGGBB): the background of the result table. */
    public void drawChipsPanel(Canvas2 g, int color) {
        Rect r = getScreenRect();
        int saved = g.getColor();
        g.setColor(0xFF000000 | color);
        g.pushClip();
        g.setClip(0, 0, r.getWidth(), r.getHeight());
        g.fillRect(0, 0, r.getWidth(), r.getHeight());
        g.popClip();
        g.setColor(saved);
    }

    /** Animation `type` of `seat`; `from` is the amount moving to the pot, `to` the chips left. */
    public void startAnimation(int seat, int type, long from, long to) {
        animSeat = seat;
        animType = type;
        animAmount = from;
        onAnimationStart(seat, type);
    }

    public void completeAnimation(int seat, int type) {
        animType = 0;
        onAnimationEnd(seat, type);
    }

    /** The sound of an animation. */
    public void setupAnimation(int type, int seat) {
        if (type != 4) {
            playSound(type == 3 ? 5 : type == 8 ? 1 : 2);
        }
    }

    /** A board card landed. */
    public void finishDeal() { playSound(1); }

    /** The hand's result arrived: the showdown reveal, then the result table. */
    public void finishRound() {
        Player me = getUserPlayer();
        resultMode = connection.isOffline() || me.isSeated() && !room.picking ? 1 : 2;
        revealIndex = 0;
        if (revealCount > 0) {
            startRevealTimer(0);
        } else {
            startCountdown();
        }
        for (int r = 0; r < resultCount; r++) {
            if (isMarked(r) && resultAmounts[r] > 0) {
                playSound(3);
            }
        }
    }

    /** The user goes on from the result: first past the reveal, then to the next hand. */
    public void updateRoundInfo() {
        if (resultMode == 0) {
            return;
        }
        if (revealIndex < revealCount) {
            revealIndex = revealCount;
            startCountdown();
            return;
        }
        closeResults();
        if (connection != null) {
            connection.nextHand();
        }
    }

    /** Offline the result table closes by itself after 15 s (the next hand starts). */
    private void startCountdown() {
        if (connection != null && connection.isOffline()) {
            room.startTimer(360, true);
        }
    }

    private void closeResults() {
        resultMode = 0;
        revealCount = 0;
        revealIndex = 0;
        room.stopTimer();
    }

    /** Once per frame after the events (GameController.update): reveal and result countdown. */
    public void tableTick() {
        if (resultMode == 0) {
            return;
        }
        if (getFocusedId() != 43 && room.getProgress() > 0) {
            startCountdown();
        }
        if (revealIndex < revealCount) {
            if (!isHighlighted()) {
                if (++revealIndex < revealCount) {
                    startRevealTimer(revealIndex);
                } else {
                    startCountdown();
                }
            }
        } else if (room.isCountdownOver()) {
            updateRoundInfo();
        }
    }

    /** The deal starts from the dealer: the view moves there. */
    protected void announcePlayer(Player p, int seat) {
        if (seat >= 0 && seat < 8) {
            scrollToSeat(seat);
        }
    }

    /**
     * The local player's best hand so far, centred above his cards (GameScreen draws them at x and
     * x + 20, 32 px above the bottom); a and b are not used.
     */
    public void paintStatusAt(Canvas2 g, int a, int b, int x) {
        Player me = Player.getLocalPlayer();
        if (handName != null && me != null && me.isSeated() && me.isInHand() && me.getPhase() == 0 && resultMode == 0) {
            drawText(g, handName, x + (20 + ResourceManager.getWidth2(5)) / 2, getScreenHeight() - 34, 33);
        }
    }

    /** The result table once the reveal is over (GameScreen draws the table during it). */
    protected void paintShowdown(Canvas2 g) {
        if (revealIndex >= revealCount) {
            paintRows(g);
        }
    }

    protected void startRevealTimer(int i) {
        revealIndex = i;
        playSound(1);
    }

    protected void resetRoom() { clearTable(); }

    protected void resetState() {
        animType = 0;
        bannerPhase = -1;
    }

    /** Called with the new phase before the room takes it (GameScreen compares both). */
    protected void onRoomStateChanged(int p) {
        room.phase = p;
        if (p < phaseStarts.length) {
            phaseStarts[p] = getFrameCount();
        }
    }

    private void setPhase(int p) {
        if (p != room.phase) {
            onRoomStateChanged(p);
        }
    }

    private void clearTable() {
        room.reset();
        closeResults();
        resultCount = 0;
        resultAmounts = new long[0];
        animType = 0;
        handName = null;
    }

    /** The panel at the top of the table (image 138): the blinds, with the stage in a tournament. */
    public void paintLeftPanel(Canvas2 g, int x, int y, int flags, int dy) {
        g.drawImage(138, x, y, 20);
        String text = formatAmount(room.smallBlind) + "/" + formatAmount(room.smallBlind << 1);
        if (connection != null && connection.isTournament()) {
            text = (GameController.getTournamentStage() + 1) + ": " + text;
        }
        Strings.setString(164, text);
        drawTextAligned(3, g, 164, flags, x + (ResourceManager.getWidth2(138) >> 1), y + dy, 17, getRightX() - 6, true);
    }

    /**
     * PokerTable's tournament commands: 81 the user is out (lost), 82 a stage is won (the next one
     * starts at the next location), 85 the last stage is won. The stage count goes back to 0 when
     * the tournament ends.
     */
    protected boolean handleTableCommand(int command) {
        int c = command & 0x3ff;
        if (c != 81 && c != 82 && c != 85) {
            return false;
        }
        GameController.setTournamentStage(c == 82 ? GameController.getTournamentStage() + 1 : 0);
        connection.showMessage(3, 1, Strings.get(c == 81 ? 295 : 294), Strings.get(135));
        if (c == 82) {
            connection.startTournament();
        } else {
            leaveTable();
        }
        return true;
    }

    /** Applies one event to the room and the players and starts what the screen shows of it. */
    public void handleEvent(GameEvents e) {
        long[] d = e.getLongs();
        byte[] b = e.getBytes();
        int seat = e.getSeat();
        int type = e.getType();
        Player me = getUserPlayer();
        Player p = seat >= 0 && seat < 8 ? Player.getPlayerBySeat(seat) : null;
        switch (type) {
            case GameEvents.TABLE_INFO: {
                resetRoom();
                resetState();
                int i = readTable(d);
                room.setBlinds(d[i]);
                room.locationId = (byte) d[i + 1];
                setPhase((int) d[1]);
                connection.setAtTable(true);
                if (getFocusedId() != 43) {
                    openScreen(43);
                }
                break;
            }
            case GameEvents.SEAT_MASK:
                room.freeMask = e.getMask();
                if (seat >= 0) {
                    placePlayer(me, seat);
                    seated();
                } else if (!room.isWatchMode()) {
                    if (!room.picking) {
                        room.picking = true;
                        me.setSeat(-1);
                        me.setState(1);
                    }
                    if (me.getSeat() < 0 || !room.isSeatFree(me.getSeat())) {
                        room.moveSeatCursor(1);
                    }
                }
                break;
            case GameEvents.PLAYER_NAME:
                room.names.put(new Integer(seat), e.getText());
                if (e.getText() != null && e.getText().equals(me.getName())) {
                    me.setPlayerId((byte) seat);
                    localId = seat;
                }
                break;
            case GameEvents.PLAYER_SEATED:
                p = findPlayer((byte) d[0], (int) d[1], e.getText());
                p.resetToValue(d[2]);
                p.setState(d[3] > 0 || room.phase == 0 || room.phase >= PokerRoom.PHASE_SHOWDOWN ? 1 : 0);
                for (int k = 0; k < d[3] && k < 2; k++) {
                    p.setHoleCard(k, (byte) d[4 + k]);
                }
                break;
            case GameEvents.SEAT_INFO:
                p = seat < 0 ? me : findPlayer((byte) -1, seat, e.getText());
                if (e.getValue() >= 0) {
                    p.setImageId(e.getValue());
                } else {
                    p.applyNodes(e.getInts(), false);
                }
                break;
            case GameEvents.SEAT_LIST: {
                int listed = 0;
                for (int k = 0; k < d[0]; k++) {
                    p = findPlayer((byte) d[1 + 3 * k], (int) d[2 + 3 * k], null);
                    p.setTimestamp(d[3 + 3 * k]);
                    listed |= 1 << p.getSeat();
                }
                dropUnlisted(listed, true);
                if (me.isSeated() && (listed >> me.getSeat() & 1) != 0) {
                    seated();
                }
                break;
            }
            case GameEvents.GAME_START: {
                closeResults();
                int i = readTable(d);
                int listed = 0;
                for (int k = 0; k < d[i]; k++) {
                    int s = (int) d[i + 1 + 2 * k] & 7;
                    long stack = d[i + 2 + 2 * k];
                    p = Player.getPlayerBySeat(s);
                    if (p != null) {
                        p.resetToValue(stack);
                        listed |= 1 << s;
                    }
                    room.startStacks[s] = stack;
                }
                room.setBlinds(d[i + 1 + 2 * (int) d[i]]);
                // Offline the busted players left; online the unlisted ones wait for the next hand.
                dropUnlisted(listed, connection.isOffline());
                for (int s = 0; s < 8; s++) {
                    room.roundBets[s] = 0;
                }
                room.clearTurn();
                room.autoMode = 0;
                setPhase(Math.max(PokerRoom.PHASE_BLINDS, (int) d[1]));
                updateHandName();
                break;
            }
            case GameEvents.BLINDS: {
                int n = (int) d[0];
                for (int k = 0; k < n; k++) {
                    p = Player.getPlayerBySeat((int) d[1 + 3 * k]);
                    if (p != null && k == 0) {
                        p.sendAcceptance(d[3 + 3 * k], d[2 + 3 * k]);
                    } else if (p != null) {
                        p.sendRejection(d[3 + 3 * k], d[2 + 3 * k]);
                    }
                }
                room.pots = readPots(d, 2 + 3 * n);
                break;
            }
            case GameEvents.HOLE_CARDS: {
                int dealt = 0;
                for (int k = 0; k < b[0]; k++) {
                    p = Player.getPlayerBySeat(b[1 + 3 * k]);
                    if (p != null) {
                        p.setHoleCard(0, b[2 + 3 * k]);
                        p.setHoleCard(1, b[3 + 3 * k]);
                        p.markWaiting();
                        dealt |= 1 << p.getSeat();
                    }
                }
                dropUnlisted(dealt, false);
                setPhase(PokerRoom.PHASE_PREFLOP);
                int dealer = room.dealerSeat;
                announcePlayer(dealer >= 0 ? Player.getPlayerBySeat(dealer) : null, dealer);
                startDealing(b[0]);
                updateHandName();
                break;
            }
            case GameEvents.ACTIONS:
                room.setActions(seat, e.getInts(), d);
                if (p != null) {
                    p.setState(2);
                }
                if (p != null && p == me) {
                    playSound(4);
                    if (room.hasAction(21)) {
                        computePicks(room.getMinRaise(), room.getMaxRaise());
                    }
                }
                break;
            case GameEvents.CHECK:
                if (p != null) {
                    p.sendCheck();
                }
                break;
            case GameEvents.FOLD:
                if (p != null) {
                    p.sendLeave();
                }
                break;
            case GameEvents.CALL:
            case GameEvents.RAISE:
            case GameEvents.ALL_IN:
                p = Player.getPlayerBySeat((int) d[0]);
                room.pots = readPots(d, 3);
                if (p != null && type == GameEvents.CALL) {
                    p.sendOffer(d[2], d[1]);
                } else if (p != null && type == GameEvents.RAISE) {
                    p.sendCall(d[2], d[1]);
                } else if (p != null) {
                    p.sendRaise(d[2], d[1]);
                }
                break;
            case GameEvents.FLOP:
            case GameEvents.TURN:
            case GameEvents.RIVER: {
                int at = type == GameEvents.FLOP ? 0 : type == GameEvents.TURN ? 3 : 4;
                for (int k = 0; k < b[0] && at + k < 5; k++) {
                    room.board[at + k] = b[1 + k];
                }
                room.pots = d;
                room.clearTurn();
                for (int s = 0; s < 8; s++) {
                    room.roundBets[s] = 0;
                    Player q = Player.getPlayerBySeat(s);
                    if (q != null && q.isInHand() && q.getState() != 6) {
                        q.setState(1);
                    }
                }
                setPhase(type - GameEvents.FLOP + PokerRoom.PHASE_FLOP);
                if (type == GameEvents.FLOP) {
                    showFlop();
                } else if (type == GameEvents.TURN) {
                    showTurn();
                } else {
                    showRiver();
                }
                updateHandName();
                break;
            }
            case GameEvents.SHOW_CARDS:
                revealCount = 0;
                for (int k = 0; k < b[0] && revealCount < 8; k++) {
                    p = Player.getPlayerBySeat(b[1 + 4 * k]);
                    if (p != null) {
                        p.setHoleCard(0, b[3 + 4 * k]);
                        p.setHoleCard(1, b[4 + 4 * k]);
                        p.setState(9);
                        revealSeats[revealCount++] = p.getSeat();
                    }
                }
                revealSeats[revealCount] = -1;
                revealIndex = 0;
                if (d != null) {
                    room.pots = d;
                }
                room.clearTurn();
                setPhase(PokerRoom.PHASE_SHOWDOWN);
                break;
            case GameEvents.RESULT:
            case GameEvents.AUTO_FOLD_RESULT:
                readResult(b, d, e.getTexts(), type == GameEvents.AUTO_FOLD_RESULT);
                room.clearTurn();
                setPhase(PokerRoom.PHASE_RESULT);
                finishRound();
                break;
            case GameEvents.PLAYER_LEFT:
                p = seat != -1 ? Player.getPlayerById(seat) : null;
                if (p != null && !p.isLocal()) {
                    unseat(p);
                }
                room.names.remove(new Integer(seat));
                break;
            case GameEvents.LEAVE_TABLE:
                connection.stopOffline();
                exitTable();
                break;
            case GameEvents.SESSION:
                if (!connection.isOffline() && connection.isAtTable()) {
                    exitTable();
                }
                break;
            default:
                // Lobby, buddy, score, profile and invitation notices are the online screens'.
                break;
        }
    }

    /** Dealer, pots and board of TABLE_INFO and GAME_START; returns the index after the cards. */
    private int readTable(long[] d) {
        room.dealerSeat = (int) d[0];
        room.pots = readPots(d, 3);
        int i = 4 + (int) d[3];
        int cards = (int) d[i++];
        for (int k = 0; k < 5; k++) {
            room.board[k] = k < cards ? (byte) d[i + k] : 0;
        }
        return i + cards;
    }

    /** The pots of a payload: d[at] is their count. */
    private static long[] readPots(long[] d, int at) {
        int n = (int) d[at];
        if (n <= 0) {
            return null;
        }
        long[] pots = new long[n];
        System.arraycopy(d, at + 1, pots, 0, n);
        return pots;
    }

    /** The player with this id or name, created when new, moved to seat (>= 0). */
    private Player findPlayer(byte id, int seat, String name) {
        Player me = getUserPlayer();
        if (name == null && id >= 0) {
            name = (String) room.names.get(new Integer(id));
        }
        Player p = id >= 0 ? Player.getPlayerById(id) : null;
        if (p == null && name != null) {
            p = name.equals(me.getName()) ? me : Player.getPlayerByName(name);
        }
        if (p == null && seat >= 0) {
            // A player known only by his avatar so far.
            Player q = Player.getPlayerBySeat(seat);
            p = q != null && q.getPlayerId() < 0 ? q : null;
        }
        if (p == null) {
            p = Player.createPlayer();
        }
        if (id >= 0) {
            p.setPlayerId(id);
        }
        if (name != null) {
            p.setName(name);
        }
        if (seat >= 0) {
            placePlayer(p, seat);
        }
        return p;
    }

    private void placePlayer(Player p, int seat) {
        Player other = Player.getPlayerBySeat(seat);
        if (other != null && other != p) {
            unseat(other);
        }
        p.setSeat(seat);
    }

    /** The local player stands up; any other player is removed. */
    private void unseat(Player p) {
        if (p.isLocal()) {
            p.setSeat(-1);
            p.clearAll();
            return;
        }
        if (p.getPlayerId() < 0) {
            p.setPlayerId((byte) (-100 - p.getSeat()));
        }
        Player.removePlayer(p.getPlayerId());
    }

    /** Seated players outside `listed` (a seat mask) are removed, or just put out of the hand. */
    private void dropUnlisted(int listed, boolean remove) {
        for (int s = 0; s < 8; s++) {
            Player q = Player.getPlayerBySeat(s);
            if (q == null || (listed >> s & 1) != 0 || room.picking && q.isLocal()) {
                continue;
            }
            if (remove) {
                unseat(q);
            } else {
                q.clearAll();
                q.setState(0);
            }
        }
    }

    /** RESULT payload to the result rows; the players get their new stacks (start stack + net). */
    private void readResult(byte[] b, long[] net, String[] texts, boolean autoFold) {
        int n = b[0], width = autoFold ? 11 : 8, row = 0;
        resultSeats = new int[n];
        resultFlags = new int[n];
        resultFolded = new boolean[n];
        resultCards = new byte[n][7];
        resultAmounts = new long[n];
        resultIds = new int[n];
        resultNames = new String[n];
        boolean boardKnown = !autoFold;
        for (int pass = 0; pass < 2; pass++) {
            for (int k = 0; k < n; k++) {
                if (net[k] > 0 != (pass == 0)) {
                    continue;
                }
                int at = 1 + k * width, s = b[at];
                Player p = s >= 0 && s < 8 ? Player.getPlayerBySeat(s) : null;
                byte[] cards = resultCards[row];
                System.arraycopy(b, at + 1, cards, 0, 7);
                if (autoFold && p != null) {
                    // Fast-forwarded hand: no action events came, the row tells who folded.
                    boolean folded = b[at + 8] == 31;
                    p.setHoleCard(0, folded ? 0 : b[at + 9]);
                    p.setHoleCard(1, folded ? 0 : b[at + 10]);
                    p.setState(folded ? 8 : 9);
                    if (!folded && revealCount < 8) {
                        revealSeats[revealCount++] = s;
                        revealSeats[revealCount] = -1;
                    }
                    for (int c = 0, j = 0; !folded && !boardKnown && c < 7; c++) {
                        if (cards[c] != 0 && cards[c] != b[at + 9] && cards[c] != b[at + 10] && j < 5) {
                            room.board[j++] = cards[c];
                            boardKnown = c == 6;
                        }
                    }
                }
                resultSeats[row] = s;
                resultAmounts[row] = net[k];
                resultNames[row] = texts != null ? texts[2 * k] : null;
                resultIds[row] = p != null ? p.getPlayerId() : -1;
                if (p != null) {
                    resultFolded[row] = p.getState() == 8;
                    for (int c = 0; c < 7; c++) {
                        p.setSlot(c, cards[c]);
                    }
                    resultFlags[row] = p.getSlotFlags();
                    p.setTimestamp(room.startStacks[s] + net[k]);
                }
                row++;
            }
        }
        resultCount = n;
    }

    /** The name of the local player's best hand with the board so far (paintStatusAt). */
    private void updateHandName() {
        handName = null;
        byte[] h = getUserPlayer().getHoleCards();
        if (h != null && h[0] > 0 && h[1] > 0) {
            try {
                int category = PokerTable.handCategory(PokerTable.evaluateHand(h, room.board));
                handName = category > 0 ? PokerTable.handCategoryName(category) : null;
            } catch (Throwable t) {
                handName = null;
            }
        }
    }
    // ==== END TABLE PART

    // ==== ONLINE PART
    public static final int[] TABLE_TYPES = {0, 1, 2};
    public static final long[] SMALL_BLINDS = {5, 10, 25, 50, 100};
    public static final int[] BLIND_INCREASES = {0, 5, 10};
    public String[] getConnectionSettings() { return null; }
    public PokerRoom getTable() { return room; }
    public BuddyList getRoster() { return null; }
    public void setLobbyEntries(java.util.Hashtable[] l, boolean a, boolean b, boolean c) { }
    public void hideLobbies() { }
    public void showScreen(int a, int b) { }
    public void showPopup(int p) { }
    public void setGameState(int s) { }
    public void onChatUpdated() { }
    public void onPurchaseResponse(long id, String text, boolean a, boolean ok) { }
    public int getTableTypeIndex() { return 0; }
    public int getSmallBlindIndex() { return 0; }
    public int getBlindIncreaseIndex() { return 0; }
    public boolean isLobbyOpen() { return false; }
    public int getRoomTab() { return 0; }
    public void setRoomTab(int t) { }
    public void selectRoom(int id) { }
    // ==== END ONLINE PART
}
