/*
 * Runs the poker client on top of MenuScreen. It routes every menu command through handleCommand,
 * applies table events to the shared PokerRoom and Player objects, and drives the online screens.
 * Each tick, onUpdate lets the GameController deliver events, which reach handleEvent, then calls
 * the subclass's update, the soft-key check and MenuScreen's input handling; while the loading
 * screen is up, only updateLoading runs. performAction feeds back into handleCommand, which first
 * offers a command to the tournament handler and then to the online and community handlers, so
 * MenuScreen's own handler is reached only through super.performAction. The connection thread
 * never changes screens itself: it queues requests that onlineTick carries out on the game thread.
 */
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
    // ---- the menus: screens, keys, commands
    /** Screens of the menu layout (rows of its screens table). */
    protected static final int SCREEN_LOADING = 0, SCREEN_LANGUAGE = 1, SCREEN_MAIN = 2,
            SCREEN_TABLE = 43, SCREEN_AVATAR = 44, SCREEN_TEXT = 48, SCREEN_INFO = 51, SCREEN_LEVEL = 52;

    /** Game states: see getState. */
    protected static final int STATE_LOADING = 2, STATE_MENU = 13, STATE_FORM = 11, STATE_TABLE = 14;

    /** Commands of the game; MenuScreen's own end at 23 and GameScreen's are 44, 45 and 55 to 62. */
    protected static final int CMD_BACK = 18, CMD_RELAYOUT = 22, CMD_LANGUAGE = 24, CMD_PLAY = 25,
            CMD_TOURNAMENT = 26, CMD_AVATAR = 27, CMD_LINK = 28, CMD_EXIT = 29, CMD_STAND_UP = 43,
            CMD_NAME_DONE = 50, CMD_NO_PARENT = 63;

    /** Type of the items that take a screen's soft keys. */
    private static final int TYPE_SOFTKEY = 2;

    /**
     * Set by the constructor, so it holds the last PokerGame built; getInstance2 returns null
     * before any is built.
     */
    private static PokerGame instance;

    protected GameController connection;
    protected boolean messageShown, inputActive;
    /**
     * getValue(itemLayout, k) gives the tables the code below reads: 3 the item types, 0 the
     * screens' soft-key navigation, and 2 the command of each navigation entry. state holds one of
     * the STATE_ values.
     */
    protected int itemLayout, state;

    /**
     * The carousel's active entry; changeSelection wraps it and copies it into location.
     */
    private int selection;
    private int location;
    /**
     * transition is true only in the tick the screen index changed. carriedKey stays true from a
     * screen change until no key is held at all.
     */
    private boolean transition, carriedKey;
    /**
     * -1 means no title line; paintWrappedText draws a title only for an id >= 0.
     */
    private int messageTitle = -1;
    private String messageText;
    /**
     * Filled by addCommand and emptied all at once by updateCommands.
     */
    private final java.util.Vector commands = new java.util.Vector();
    private int[] shownCommands = new int[0];

    /**
     * Registers this object as the one that getInstance2 returns.
     */
    protected PokerGame() {
        instance = this;
        itemLayout = 181;
    }

    /** Creates the game; Tinlet starts it. */
    public static GameEngine createStartScreen() {
        return new app.game.GameScreen();
    }

    public static PokerGame getInstance2() {
        return instance;
    }

    /**
     * The options record name and the resource, language and visual tables are set before
     * super.onStart runs MenuScreen's start-up. String 597 is joined from the first two titles
     * only after that.
     */
    protected void onStart() {
        ResourceManager.setRmsNames(new String[] {"poker_options"});
        resetResource(181);
        resetLanguageOption(173);
        resetVisualOption(176);
        super.onStart();
        Strings.setString(597, titles[0] + " " + titles[1]);
        // The local player is created only once; a later start keeps the existing one, with his
        // name and avatar.
        if (Player.getLocalPlayer() == null) {
            Player.createLocalPlayer();
        }
        connection = GameController.getInstance();
        // The game begins in the loading state on the loading screen, and updateLoading moves it
        // on from there.
        state = STATE_LOADING;
        setSelectedIndex(SCREEN_LOADING);
    }

    /** One tick: events, the game's own update, keys, then MenuScreen's first-tick setup. */
    protected void onUpdate() {
        // Cleared at the start of every tick, so it is true only in the tick in which
        // onIndexChanged set it.
        transition = false;
        // Once no key is held the carried flag drops, and it stays down until the next screen
        // change.
        carriedKey &= isAnyKeyHeld();
        // The loading screen skips events, update and input, since none of them can run before
        // updateLoading leaves that screen.
        if (getFocusedId() == SCREEN_LOADING) {
            updateLoading();
        } else {
            if (connection != null) {
                // Events are applied before update, so the subclass sees the room as the newest
                // event left it.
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
        // While condition 4 is false, action 8 loads another batch and the tick ends there;
        // condition 2 then holds back the rest until it is met.
        if (!evaluateCondition(4)) {
            performAction(8);
            return;
        }
        if (!evaluateCondition(2)) {
            return;
        }
        // Reached only once both conditions hold: table 167 and the sounds of table 183 are
        // loaded, and the menu state begins.
        ResourceManager.loadTable(167);
        resetSound(183);
        // A saved language (>= 0) is applied with the same command encoding as CMD_LANGUAGE: 11
        // with the language in the bits above the low 10, so language 2 gives 2059, followed by
        // 15.
        if (getLanguage() >= 0) {
            performAction(11 | 5 << 10);
            performAction(15);
        }
        state = STATE_MENU;
        setSelectedIndex(evaluateCondition(5) ? SCREEN_LANGUAGE : SCREEN_MAIN);
    }

    /** Menu keys of the current screen (MenuScreen's focus handling and soft keys). */
    public void processInput() {
        // Runs MenuScreen's onUpdate. PokerGame's own onUpdate never calls super, so this is the
        // only path into MenuScreen's tick.
        super.onUpdate();
    }

    /**
     * True when the current screen's soft-key bar exists and holds items; a screen without one
     * gets PokerGame's own back handling.
     */
    private boolean hasSoftKeys() {
        MenuItem bar = layoutRoot(getContainer());
        return bar != null && bar.getChildCount() > 0;
    }

    /** The soft keys of screens without soft-key items: the left one goes back. */
    protected void handleSoftKeys() {
        // The mask here is the same one onlineKeys reads as the left soft key.
        if (!hasSoftKeys() && wasKeyPressed(0x20000)) {
            onBack();
        }
    }

    /** Back from a screen that has no soft keys of its own. */
    public void onBack() {
        // Checked again because onBack is public: a screen that has its own soft keys handles back
        // itself, and nothing happens here.
        if (!hasSoftKeys()) {
            handleCommand(CMD_BACK);
        }
    }

    protected void paint(Canvas2 g) {
        Rect r = getScreenRect();
        // The whole viewport is cleared to opaque black first, so neither branch needs to paint a
        // full background.
        g.setColor(0xFF000000);
        g.fillRect(0, 0, r.getWidth(), r.getHeight());
        int id = getFocusedId();
        // The table screen is drawn only through the subclass hooks, never through MenuScreen's
        // item painting.
        if (id == SCREEN_TABLE) {
            render(g);
            paintStatus(g);
            paintTimer(g);
        } else {
            super.paint(g);
            MenuItem carousel = getContainer() == null ? null : getContainer().findGroup(MenuItem.LAYOUT_CAROUSEL);
            if (carousel != null) {
                paintRoomCarousel(g, carousel);
            }
            if (id == SCREEN_LEVEL && getContainer() != null) {
                paintRoomPreview(g, getContainer().findByFlags(MenuItem.FLAG_GROUP));
            }
        }
        // The text cursor is drawn on the text entry and chat screens, whichever branch ran.
        if (id == SCREEN_TEXT || id == SCREEN_CHAT) {
            paintCursor(g);
        }
        // The hint box is painted last so that it covers everything else.
        if (messageShown && getContainer() != null) {
            paintHintBox(g);
        }
    }

    /** The loading bar while the packs load. */
    protected void paintOverlay(Canvas2 g) {
        Rect r = getScreenRect();
        // The bar is three quarters of the screen wide, centred, at three quarters of the height.
        int w = r.getWidth() * 3 / 4;
        int x = (r.getWidth() - w) / 2, y = r.getHeight() * 3 / 4;
        g.setColor(0xFF404040);
        g.fillRect(x, y, w, 8);
        g.setColor(0xFF20C040);
        // The green part grows with the loaded count out of 185: on a screen 240 px wide, w = 180,
        // and 37 loaded fills 180 * 37 / 185 = 36 px.
        g.fillRect(x, y, w * ResourceManager.getLoadedCount() / 185, 8);
    }

    /** GameScreen's paintItem draws the highlight of avatars; other items paint their own focus. */
    protected void paintItem(Canvas2 g, MenuItem item) {
    }

    /**
     * Places a 1 px caret inside the centred text of field 53. Its x is the centre, minus half the
     * text width, plus the width of the characters before the cursor; the cursor position is
     * clamped to the text length. Nothing is drawn without the field, or when the cursor is hidden
     * and the user is not typing.
     */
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
        // The title and text go into strings 598 and 599 so that paintWrappedText can draw them by
        // id; messageText only marks that a message exists.
        Strings.setString(598, title);
        Strings.setString(599, text);
        messageTitle = 598;
        messageText = text;
        messageShown = true;
    }

    public void closeMessage() {
        // Clearing messageText also makes paintWrappedText draw nothing.
        messageShown = false;
        messageText = null;
    }

    /**
     * Draws the message title and its text word-wrapped inside the box less the margins; the
     * colours are those of the title and the text, flags the font of the text.
     */
    public void paintWrappedText(Canvas2 g, int x, int y, int w, int h, int mx, int my, int titleColor, int textColor, int flags) {
        if (messageText == null) {
            return;
        }
        // The caller's paint flags are saved here and restored at the end, so the flags set below
        // do not leak into later drawing.
        int saved = g.getPaintFlags();
        int tx = x + mx, ty = y + my;
        if (messageTitle >= 0) {
            // The title is drawn with flags | 6 and the body with flags | 4; the body starts below
            // the title line plus 4 px.
            g.setPaintFlags(flags | 6);
            g.drawSprite(messageTitle, x + w / 2, ty, 17);
            ty += Strings.lineHeight(flags | 6) + 4;
        }
        g.setPaintFlags(flags | 4);
        // Wraps string 599 to the box width minus both margins.
        short[] lines = Strings.loadArray(599, flags | 4, w - 2 * mx);
        g.pushClip();
        // The clip stops lines that reach past the bottom margin from spilling out of the box.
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
        // If the target is the screen the current one was opened from, a back is done instead of
        // stacking that screen a second time.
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
        // A screen's item state holds the screen it was opened from. A negative id or a negative
        // state both give -1.
        return id >= 0 && getItemState(id) >= 0 ? getItemState(id) : -1;
    }

    /** True in the tick a screen changed, so the key that changed it acts only once. */
    public boolean isTransitioning() {
        return transition;
    }

    protected void onIndexChanged(int index) {
        transition = true;
        // A key held at the moment of the change is remembered as carried, so the new screen does
        // not react to the press that opened it.
        carriedKey = isAnyKeyHeld();
        setSlot(index);
    }

    protected void onItemOptionSet(MenuItem root, int index, int option) {
        setFocusedItem(root, option);
    }

    /** What a screen does once it is built. */
    protected void setSlot(int screen) {
        // Going from the table to the text entry, or to a screen opened from the table, keeps
        // STATE_TABLE; any other screen ends it.
        if (screen == SCREEN_TABLE) {
            state = STATE_TABLE;
        } else if (state == STATE_TABLE && screen != SCREEN_TEXT && findParentScreen(screen) != SCREEN_TABLE) {
            state = STATE_MENU;
        }
    }

    /** Fills the screens whose entries are built at run time (the screen's option column). */
    protected void setFocusedItem(MenuItem root, int option) {
        // option is the screen's option column, not its id, and several options share one filler
        // (37 and 56 both list locations). fillOnlineScreen always runs afterwards and acts only
        // on the options it knows.
        if (option == SCREEN_AVATAR) {
            // The avatar screen edits the local player's nodes in the working buffer.
            Player.getLocalPlayer().beginCustomize();
            fillAvatars(root);
        } else if (option == 37 || option == 56) {
            fillLocations(root);
        } else if (option == SCREEN_INFO) {
            // Table info (online a table opens the stake level's screen 52): location, blinds, players.
            int seated = 0;
            for (int s = 0; s < 8; s++) {
                seated += Player.getPlayerBySeat(s) != null ? 1 : 0;
            }
            // The big blind is always shown as the small blind << 1: a small blind of 25 shows 25
            // and 50.
            Strings.setString(590, Strings.get(ResourceManager.getValueAt(159, room.getLocationId(), 0))
                    + "\n" + Strings.get(371) + ": " + formatAmount(room.smallBlind) + "\n" + Strings.get(372) + ": "
                    + formatAmount(room.smallBlind << 1) + "\n" + Strings.get(875) + ": " + seated);
        }
        fillOnlineScreen(root, option);
    }

    /** Fields the current text entry reads: the local player's name. */
    protected void onItemAdded(MenuItem root, int index) {
        // Field 54 shows the local player's name, or text 352 when there is no local player yet.
        MenuItem name = root.findChildById(54);
        if (name instanceof TextWidget) {
            ((TextWidget) name).setValue(Player.getLocalPlayer() == null ? Strings.get(352) : Player.getLocalPlayer().getName());
        }
    }

    /** The avatars of table 184 as a grid of cells (type 44) holding the image (type 47). */
    private void fillAvatars(MenuItem root) {
        // Each row of table 184 becomes one cell. Column 0 is both the image drawn and the value
        // that CMD_AVATAR later stores as the player's image id.
        MenuItem grid = root.findChildById(45);
        if (grid == null) {
            return;
        }
        int types = ResourceManager.getValue(itemLayout, 3);
        int templates = ResourceManager.getValue(itemLayout, 4);
        for (int i = 0; i < ResourceManager.getHeight(184); i++) {
            MenuItem cell = createItem();
            cell.initItem(types, templates, 44);
            cell.getChild(0).setImage(ResourceManager.getValueAt(184, i, 0));
            cell.getChild(0).setIntValue(ResourceManager.getValueAt(184, i, 0));
            cell.setClickAction(CMD_AVATAR);
            // Each cell is appended after those already in the grid, which keeps the order of
            // table 184.
            addRow(grid, cell, grid.getChildCount());
        }
    }

    /** The locations of table 159, one carousel entry each. */
    private void fillLocations(MenuItem root) {
        MenuItem carousel = root.findGroup(MenuItem.LAYOUT_CAROUSEL);
        if (carousel == null) {
            return;
        }
        int types = ResourceManager.getValue(itemLayout, 3);
        for (int i = 0; i < ResourceManager.getHeight(159); i++) {
            TextWidget entry = (TextWidget) createItem();
            entry.init(types, 37);
            entry.setValue(Strings.get(ResourceManager.getValueAt(159, i, 0)));
            entry.setIntValue(i);
            carousel.addChild(entry);
        }
        // The remembered location is clamped to the last entry, so a shorter table cannot leave
        // the selection past the end; with no entries it becomes -1.
        selection = Math.min(location, carousel.getChildCount() - 1);
        carousel.setActive(selection);
    }

    public int addRow(MenuItem container, MenuItem entry, int row) {
        // Entries go into the container's group child when it has one, otherwise straight into the
        // container; the row index is returned unchanged.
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
            // Wraps in both directions because count is added before the remainder: selection 0,
            // delta -1 and count 5 give 4. This needs delta > -count.
            selection = (selection + delta + count) % count;
            // location follows the carousel, so the next fillLocations and startOffline use this
            // entry.
            location = selection;
            MenuItem carousel = getContainer().findGroup(MenuItem.LAYOUT_CAROUSEL);
            if (carousel != null) {
                carousel.setActive(selection);
            }
        }
    }

    protected MenuItem createItem() {
        // Every item PokerGame builds is a TextWidget, and fillLocations and the online fillers
        // cast to that class.
        return new TextWidget();
    }

    /** The item that takes the nav items: the screen's soft-key bar. */
    protected MenuItem layoutRoot(MenuItem container) {
        return container == null ? null : container.findByFlags(MenuItem.FLAG_SOFTKEYS);
    }

    /** An item goes into the child of the screen its type names (column 10), else the screen. */
    protected MenuItem createSlot(MenuItem root, MenuItem content) {
        // Column 10 of the item-type table names the child of the screen that takes items of this
        // type; 0, a negative value or a missing child leaves the item in the screen itself.
        int slotType = ResourceManager.getValueAt(ResourceManager.getValue(itemLayout, 3), content.getType(), 10);
        MenuItem slot = slotType > 0 ? root.findChildById(slotType) : null;
        return slot != null ? slot : root;
    }

    protected int typeForId(int itemId) {
        // Every nav item gets the soft-key type, whatever its id.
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
        // The old item is unfocused only when focus really moves to another, enabled item, and
        // MenuScreen gets the call either way. item must not be null here, since isEnabled is
        // read; focusItem checks for that.
        if (old != null && old != item && item.isEnabled()) {
            unfocusItem(old);
        }
        super.setFocusedItem(item);
    }

    /** Activates the focused item. */
    public void confirmSelection() {
        // Action 9 is none of the game's commands, so it passes through handleCommand's default
        // branch to MenuScreen.
        performAction(9);
    }

    /** Fire on a text entry sends it (the number keys type, so only the fire key counts). */
    public void confirmForm() {
        // 0x10 is also the key communityTick takes as fire. Command 57 lies in the range the
        // command comment gives to GameScreen.
        if (consumeHeldKey(0x10)) {
            handleCommand(57);
        }
    }

    /** Text typed on screen 48 for a local field: the player's name. */
    public void submitText(int field, String text) {
        // The text first goes to the server form, which accepts it only in STATE_FORM, and then
        // becomes the local player's name if it is not empty. Both steps run, so in the form state
        // the typed name is also the player's name.
        submitFormText(text);
        if (Player.getLocalPlayer() != null && text != null && text.length() > 0) {
            Player.getLocalPlayer().setName(text);
        }
    }

    public void invalidate() {
        // CMD_RELAYOUT goes through performAction, and so through handleCommand, and reaches
        // MenuScreen through the default branch.
        performAction(CMD_RELAYOUT);
    }

    /** The per-tick menu work outside a table: nothing moves in the menus. */
    public void updateMenu() {
        // The layout is rebuilt every tick only on the main menu and only while the connection is
        // loading.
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
        // Replaces the shown list rather than adding to it: the commands queued since the last
        // call become the whole list, and an empty queue shows none. mode is not read.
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
    public boolean isUpPressed() { return consumeUpKey(); }
    public boolean isDownPressed() { return consumeDownKey(); }
    public boolean isLeftPressed() { return consumeLeftKey(); }
    public boolean isRightPressed() { return consumeRightKey(); }

    /**
     * A soft key (queued) or another key mask pressed this tick; both are taken. In the tick a
     * screen changed the held part is the press that changed it, so only a queued press counts.
     */
    public boolean wasKeyPressed(int mask) {
        // The queued press is always taken first, so a soft-key press is consumed even in a
        // transition tick. Held keys are taken only outside a transition, because && skips
        // consumeHeldKey then.
        boolean queued = consumeQueuedKey(mask);
        return !transition && consumeHeldKey(mask) || queued;
    }

    public boolean isKeyDown(int mask) {
        return consumeHeldKey(mask);
    }

    public boolean hasKeyInput() {
        // The mask covers every key bit, so any held key counts and is consumed.
        return consumeHeldKey(0x7FFFFFFF);
    }

    /** A key still held down from the screen before: the new screen ignores it until released. */
    public boolean hasPendingKey() {
        return carriedKey;
    }

    public void consumeKeys() {
        clearKeys();
    }

    public void releaseKey(int mask) {
        // Drops queued presses of the mask only; the held state is left as it is.
        consumeQueuedKey(mask);
    }

    public void playKeySound() {
        playSound(0);
    }

    /** The user's choices in the menus. */
    public void handleCommand(int command) {
        // A command carries a parameter in the bits above the low 10: CMD_LANGUAGE for language 3
        // is 24 | 3 << 10 = 3096, which gives case 24 and param 3. The tournament and online
        // handlers see every command first and end the call when they take it.
        if (handleTableCommand(command) || handleOnlineCommand(command)) {
            return;
        }
        int param = command >> 10;
        switch (command & 0x3FF) {
            case CMD_LANGUAGE:
                // The language is applied with the same action pair that updateLoading uses, then
                // action 21 runs and the main menu opens.
                super.performAction(11 | param << 10);
                super.performAction(15);
                super.performAction(21);
                setSelectedIndex(SCREEN_MAIN);
                break;
            case CMD_PLAY:
                // The offline game starts at the location remembered from the carousel.
                connection.startOffline(location, false);
                break;
            case CMD_TOURNAMENT:
                connection.startOffline(location, true);
                break;
            case CMD_AVATAR:
                // The picked avatar's nodes are saved; online the server keeps them.
                if (getFocusedItem() != null && Player.getLocalPlayer() != null) {
                    // The focused cell's first child holds the avatar value that fillAvatars
                    // stored; endCustomize(true) keeps the edit.
                    Player.getLocalPlayer().setImageId(getFocusedItem().getChild(0).getIntValue());
                    Player.getLocalPlayer().endCustomize(true);
                    if (connection.isLive()) {
                        sendAvatar();
                    }
                }
                // Goes straight to MenuScreen, skipping the CMD_BACK case below.
                super.performAction(CMD_BACK);
                break;
            case CMD_BACK:
                // Leaving the avatar screen without picking throws away the edits begun in
                // setFocusedItem.
                if (getFocusedId() == SCREEN_AVATAR && Player.getLocalPlayer().hasUnsavedChanges()) {
                    Player.getLocalPlayer().resetCustomizeMenu();
                }
                super.performAction(command);
                break;
            case CMD_LINK:
                // The JAD key of the info URL is passed on to MenuScreen.stopMidlet.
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
                // Reads the typed line from string 163; a blank or all-space entry keeps the user
                // on the entry screen. While a buddy is being added, handleCommunityCommand takes
                // this command before it can get here.
                String text = Strings.get(163);
                if (text != null && text.trim().length() > 0) {
                    submitText(0, text.trim());
                    handleCommand(CMD_BACK);
                }
                break;
            }
            case CMD_NO_PARENT:
                // Jumps straight to the main menu, dropping the screens in between; exitTable uses
                // this to leave an offline table.
                setSelectedIndex(SCREEN_MAIN);
                break;
            default:
                super.performAction(command);
        }
    }

    /** Every action of the menus goes through the game's commands. */
    public void performAction(int action) {
        // Because this goes back into handleCommand, code inside handleCommand must call
        // super.performAction to reach MenuScreen; calling performAction there would loop.
        handleCommand(action);
    }

    /** Draws a text of the table at x, y fitted into width; mode is the caller's text effect. */
    public static void drawTextAligned(int mode, Canvas2 g, int textId, int flags, int x, int y, int anchor, int width, boolean fit) {
        int saved = g.getPaintFlags();
        g.setPaintFlags(flags);
        // With fit set, the id that Strings.fitText returns for the given width is drawn in place
        // of textId. mode is not read, and the caller's paint flags are restored afterwards.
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
    protected abstract void paintTimer(Canvas2 canvas);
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

    // ---- the table
    /*
     * The client's table. handleEvent applies the game events (GameEvents) to `room` and the
     * Player objects and calls GameScreen's hooks. Player states: 0 out of the hand, 1 in the hand
     * (no action yet this round), 2 to act, 3 checked, 4 called, 5 raised, 6 all-in, 8 folded,
     * 9 showing cards, 10 small blind, 11 big blind. Animation types (the event types of
     * Player.onPlayerAction): 1 small blind, 2 big blind, 5 call, 6 raise, 7 all-in (chips fly to
     * the pot), 3 fold (the cards fly out), 4 check (a pause), 8 the deal.
     */
    public static int[] phaseStarts = new int[8];
    /**
     * The client's single PokerRoom: events write to it, and the subclass reads it through this
     * field or getTable.
     */
    protected PokerRoom room = new PokerRoom();
    /**
     * Set when a PLAYER_NAME event carries the local player's name; -1 until then.
     */
    protected int localId = -1;
    /**
     * animType 0 means no animation is running. revealIndex walks through revealCount seats, and
     * revealIndex >= revealCount means the reveal is over.
     */
    protected int animType, animSeat, progressMax, resultCount, revealCount, revealIndex;
    protected int bannerPhase = -1, bannerTextId;
    protected long animAmount;
    /** The result table, one row per player, rows with a gain first. */
    protected long[] resultAmounts = new long[0];
    /**
     * revealSeats below has nine slots: eight seats plus the -1 end mark.
     */
    protected int[] resultIds = new int[0];
    protected String[] resultNames = new String[0];
    /** Seats whose cards the showdown reveals, in order; -1 after the last. */
    protected int[] revealSeats = new int[9];
    /** 0 none; 1 the result table, the user closes it (isPlayerTurn); 2 shown to an online watcher (isWatchTurn). */
    private int resultMode;
    /**
     * Per-row arrays filled in display order by readResult; only the first resultCount rows are
     * valid, and every row accessor checks that.
     */
    private int[] resultSeats = new int[0], resultFlags;
    private boolean[] resultFolded;
    private byte[][] resultCards;
    /**
     * Recomputed by updateHandName after each deal step; null when no hand name applies.
     */
    private String handName;
    private long lastAmount;
    private int points;

    /** Card byte to {suit, rank}: suit in the high nibble, rank 1 (ace) .. 13 in the low one. */
    public static void decodeCard(byte card, int[] out) {
        // The inverse of Card.encode: 0x1D gives {1, 13}.
        out[0] = cardSuit(card);
        out[1] = cardRank(card);
    }

    public static int cardRank(byte card) { return card & 0xf; }
    /**
     * The mask after the shift keeps the sign of a negative byte out of the suit: the face-down -2
     * gives suit 15 and rank 14.
     */
    public static int cardSuit(byte card) { return card >> 4 & 0xf; }

    public static Player getUserPlayer() {
        Player p = Player.getLocalPlayer();
        // Never returns null: a missing local player is created on demand.
        return p != null ? p : Player.createLocalPlayer();
    }

    /** Amounts as shown: 12500, 150K, 12M. */
    public static String formatAmount(long v) {
        long a = Math.abs(v);
        // Below 100000 the full number is shown, below 100000000 whole thousands, otherwise whole
        // millions, always rounded down; -150500 gives -150K.
        String s = a < 100000 ? String.valueOf(a) : a < 100000000 ? a / 1000 + "K" : a / 1000000 + "M";
        return v < 0 ? "-" + s : s;
    }

    /** One frame of a move from `from` toward `to`: speed/1024 of the distance, at least 1. */
    public static int ease(int from, int to, int speed) {
        // The shift divides by 1024, rounding down. When the step rounds to 0, one unit toward to
        // is moved instead, so for speeds up to 1024 the value always arrives: 0 to 100 at speed
        // 256 moves 25, and 0 to 3 at speed 256 moves 1.
        int step = (to - from) * speed >> 10;
        return from + (step != 0 ? step : to > from ? 1 : to < from ? -1 : 0);
    }

    /** Result cards 5 and 6 are not part of the best five: they are shaded. */
    public static boolean isHighlightSlot(int i) { return i >= 5; }

    /** Player's hook for each action it records: the seat's chips or cards start moving. */
    public void onPlayerAction(int seat, int type, long amount, long chips) {
        // Seats outside 0..7 are ignored.
        if (seat < 0 || seat > 7) {
            return;
        }
        // Except for fold (3) and check (4), amount is the seat's total bet this round, and only
        // its growth over the stored bet flies to the pot: a seat with 20 in that raises to 60
        // animates 40.
        long flight = 0;
        if (type != 3 && type != 4) {
            flight = Math.max(0, amount - room.roundBets[seat]);
            room.roundBets[seat] = amount;
        }
        // An action from the seat being waited on sets the same flag that sendAction sets, so no
        // second action goes out for this turn.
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
        // During preflop only animType counts; in the later phases the subclass's isAnimationDone
        // must also report true.
        return hasSelection() || room.phase != PokerRoom.PHASE_PREFLOP && !isAnimationDone()
                || connection != null && connection.isOffline() && connection.isAtTable() && getFocusedId() != SCREEN_TABLE;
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
        // Clamps the amount to the offered limits: with 40..200, a request of 500 sends 200 and a
        // request of 10 sends 40.
        sendAction(21, Math.max(room.getMinRaise(), Math.min(amount, room.getMaxRaise())));
    }
    public void doFold() { sendAction(31, 0); }
    public void doAllIn() {
        long amount = room.getAllInAmount();
        Player me = getUserPlayer();
        // When the room offers no all-in amount and the user is seated, the amount is his chips
        // plus what he has already bet this round: 300 left and 50 in gives 350.
        sendAction(22, amount > 0 || !me.isSeated() ? amount : me.getTimestamp() + room.roundBets[me.getSeat()]);
    }

    /** Sends one of the offered actions for the local seat, once per turn. */
    private void sendAction(int action, long amount) {
        Player me = getUserPlayer();
        // Four conditions must all hold: nothing sent yet this turn, it is the user's seat that
        // acts, the code is among those offered by the last ACTIONS event, and a connection
        // exists. The flag is set before sending, so a second press in the same turn does nothing.
        if (!room.isActionSent() && room.activeSeat == me.getSeat() && room.hasAction(action) && connection != null) {
            room.sent = true;
            connection.sendPlayerAction(me.getSeat(), action, amount);
        }
    }

    /** Seat picking: fire takes the cursor seat. True once the local player is seated. */
    public boolean isMenuVisible() {
        Player me = getUserPlayer();
        // While picking with a cursor seat, every call requests that seat. Offline, the controller
        // seats the player at once and picking ends here. Online, only a request goes out, and it
        // is sent again on each call until a SEAT_MASK or SEAT_LIST event leads to seated.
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
        // The call goes to a subclass override when there is one; PokerGame's own version, once
        // picking is off, only reports the seated state.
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
        // The room and results are cleared, every player is reset and the controller is marked as
        // away from the table before the next screen is chosen.
        clearTable();
        Player.resetAllPlayers(-1);
        if (connection != null) {
            connection.setAtTable(false);
        }
        // Offline, from the table or screen 13, the main menu opens. Online, only the table screen
        // gives way to screen 13; on any other screen the user stays where he is.
        if (!isGameOver() && (getFocusedId() == SCREEN_TABLE || getFocusedId() == 13)) {
            // Offline the table (or its leave question) gives way to the main menu; online the
            // online screens open the lobby (onlineTick).
            handleCommand(CMD_NO_PARENT);
        } else if (getFocusedId() == SCREEN_TABLE) {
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
        // Empty cells (0) become -1 so that a card back is drawn; rows past resultCount read as 0
        // and so also become -1.
        byte c = row < resultCount ? resultCards[row][cell] : 0;
        return c == 0 ? (byte) -1 : c;
    }
    public String formatName(boolean b) { return getUserPlayer().getName(); }

    /** Fills the screen with a colour (0xRRGGBB): the background of the result table. */
    public void drawChipsPanel(Canvas2 g, int color) {
        Rect r = getScreenRect();
        int saved = g.getColor();
        // OR-ing in the alpha byte makes the colour opaque. The clip is widened to the whole
        // screen, and both the clip and the colour are restored afterwards.
        g.setColor(0xFF000000 | color);
        g.pushClip();
        g.setClip(0, 0, r.getWidth(), r.getHeight());
        g.fillRect(0, 0, r.getWidth(), r.getHeight());
        g.popClip();
        g.setColor(saved);
    }

    /** Animation `type` of `seat`; `from` is the amount moving to the pot, `to` the chips left. */
    public void startAnimation(int seat, int type, long from, long to) {
        // to is not stored: only the seat, type and moving amount are kept for the subclass, which
        // onAnimationStart then informs.
        animSeat = seat;
        animType = type;
        animAmount = from;
        onAnimationStart(seat, type);
    }

    public void completeAnimation(int seat, int type) {
        // animType is cleared before the hook runs, so hasSelection is already false inside
        // onAnimationEnd.
        animType = 0;
        onAnimationEnd(seat, type);
    }

    /** The sound of an animation. */
    public void setupAnimation(int type, int seat) {
        if (type != 4) {
            // Sound 5 for a fold, 1 for the deal and 2 for every chip move; a check (4) plays no
            // sound.
            playSound(type == 3 ? 5 : type == 8 ? 1 : 2);
        }
    }

    /** A board card landed. */
    public void finishDeal() { playSound(1); }

    /** The hand's result arrived: the showdown reveal, then the result table. */
    public void finishRound() {
        Player me = getUserPlayer();
        // Mode 1, where the user closes the table, applies offline or when the user is seated and
        // not picking; otherwise mode 2, the watcher's view.
        resultMode = connection.isOffline() || me.isSeated() && !room.picking ? 1 : 2;
        revealIndex = 0;
        // With seats to reveal, the reveal starts at the first one; otherwise the countdown starts
        // at once.
        if (revealCount > 0) {
            startRevealTimer(0);
        } else {
            startCountdown();
        }
        // Sound 3 plays for each row that is the user's and shows a gain.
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
        // Two presses are needed: the first jumps to the end of the reveal and starts the
        // countdown, and the second closes the results and asks for the next hand.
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
        // Online no timer starts here.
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
        // Outside the table screen, a running timer is handed to startCountdown on every tick.
        if (getFocusedId() != SCREEN_TABLE && room.getProgress() > 0) {
            startCountdown();
        }
        if (revealIndex < revealCount) {
            // The next seat is revealed once the subclass stops highlighting the current one;
            // after the last seat, the countdown starts.
            if (!isHighlighted()) {
                if (++revealIndex < revealCount) {
                    startRevealTimer(revealIndex);
                } else {
                    startCountdown();
                }
            }
        } else if (room.isCountdownOver()) {
            // After the reveal, the end of the countdown counts as the user's press.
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
        // Drawn only during play: the local player is seated, in the hand and in player phase 0,
        // and no result is on screen.
        if (handName != null && me != null && me.isSeated() && me.isInHand() && me.getPhase() == 0 && resultMode == 0) {
            // Centres on two cards, the second 20 px to the right and each as wide as image 5:
            // with 40 px cards at x = 100 the centre is 130.
            drawText(g, handName, x + (20 + ResourceManager.getWidth(5)) / 2, getScreenHeight() - 34, 33);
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
        // The room's phase is written first; the frame each phase began is then recorded, and
        // phases 8 and above get no slot.
        room.phase = p;
        if (p < phaseStarts.length) {
            phaseStarts[p] = getFrameCount();
        }
    }

    private void setPhase(int p) {
        // Only a real change reaches the hook, so a repeated phase keeps its original start frame.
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
        // The stage is stored from 0: a small blind of 25 in the second stage reads "2: 25/50".
        String text = formatAmount(room.smallBlind) + "/" + formatAmount(room.smallBlind << 1);
        if (connection != null && connection.isTournament()) {
            text = (GameController.getTournamentStage() + 1) + ": " + text;
        }
        Strings.setString(164, text);
        // Centred under the middle of image 138 and fitted to getRightX() - 6 px.
        drawTextAligned(3, g, 164, flags, x + (ResourceManager.getWidth(138) >> 1), y + dy, 17, getRightX() - 6, true);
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
        // A won stage counts up. A loss or the last win resets the stage to 0 before the message,
        // so the next tournament starts from stage 0.
        GameController.setTournamentStage(c == 82 ? GameController.getTournamentStage() + 1 : 0);
        connection.showMessage(3, 1, Strings.get(c == 81 ? 295 : 294), Strings.get(135));
        // 82 starts the next stage at once, while 81 and 85 leave the table.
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
        // p is the player on the event's seat when that seat is 0..7; events that carry their seat
        // in the long array set p themselves.
        Player p = seat >= 0 && seat < 8 ? Player.getPlayerBySeat(seat) : null;
        switch (type) {
            case GameEvents.TABLE_INFO: {
                // A new table starts with clean room, result and animation state before the
                // payload is read.
                resetRoom();
                resetState();
                int i = readTable(d);
                // readTable returns the index after the board: dealer, phase, seat, 1 pot, the
                // pot, 3 cards and the cards give index 9, so the blind is d[9] and the location
                // d[10].
                room.setBlinds(d[i]);
                room.locationId = (byte) d[i + 1];
                setPhase((int) d[1]);
                connection.setAtTable(true);
                if (getFocusedId() != SCREEN_TABLE) {
                    openScreen(SCREEN_TABLE);
                }
                break;
            }
            case GameEvents.SEAT_MASK:
                if (!connection.isAtTable()) {
                    break; // the seats of a table left (the server's answer to the exit)
                }
                room.freeMask = e.getMask();
                // A non-negative seat means the server placed the user there. Otherwise, unless
                // watching, seat picking starts: the user is unseated once, and the cursor moves
                // on when his seat is none or taken.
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
                // The id, carried in seat, is mapped to the name for later events that carry ids
                // only. A name that matches the local player's after JciProxy.fromNetworkName
                // makes that id his.
                room.names.put(new Integer(seat), e.getText());
                if (e.getText() != null && jci.net.JciProxy.fromNetworkName(e.getText()).equals(me.getName())) {
                    me.setPlayerId((byte) seat);
                    localId = seat;
                }
                break;
            case GameEvents.PLAYER_SEATED:
                // d holds id, seat, stack, card count and cards. A player with cards, or one who
                // sits down between hands (idle, showdown or later), is in the coming hand (state
                // 1); one who joins mid-hand sits out (state 0).
                p = findPlayer((byte) d[0], (int) d[1], e.getText());
                p.resetToValue(d[2]);
                p.setState(d[3] > 0 || room.phase == PokerRoom.PHASE_IDLE || room.phase >= PokerRoom.PHASE_SHOWDOWN ? 1 : 0);
                // At most two hole cards are read, whatever the count says.
                for (int k = 0; k < d[3] && k < 2; k++) {
                    p.setHoleCard(k, (byte) d[4 + k]);
                }
                break;
            case GameEvents.SEAT_INFO:
                // A negative seat means the local player's own avatar.
                p = seat < 0 ? me : findPlayer((byte) -1, seat, e.getText());
                if (e.getValue() >= 0) {
                    p.setImageId(e.getValue());
                } else {
                    p.applyNodes(e.getInts(), false);
                }
                break;
            case GameEvents.SEAT_LIST: {
                // Triples (id, seat, stack) start at index 1, and each player found gets the bit
                // of his seat in listed, so seats 0 and 3 give 9. Seated players missing from the
                // list are removed.
                int listed = 0;
                for (int k = 0; k < d[0]; k++) {
                    p = findPlayer((byte) d[1 + 3 * k], (int) d[2 + 3 * k], null);
                    p.setTimestamp(d[3 + 3 * k]);
                    listed |= 1 << p.getSeat();
                }
                dropUnlisted(listed, true);
                // Finding the user in the list ends picking.
                if (me.isSeated() && (listed >> me.getSeat() & 1) != 0) {
                    seated();
                }
                break;
            }
            case GameEvents.GAME_START: {
                // The last hand's results close first. After the table block come (seat, stack)
                // pairs; each seat is masked to 0..7, and startStacks keeps the stack so that
                // readResult can add the net result to it.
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
                // The small blind follows the pairs: with n pairs starting at index i, it sits at
                // i + 1 + 2n.
                room.setBlinds(d[i + 1 + 2 * (int) d[i]]);
                // Offline the busted players left; online the unlisted ones wait for the next hand.
                dropUnlisted(listed, connection.isOffline());
                for (int s = 0; s < 8; s++) {
                    room.roundBets[s] = 0;
                }
                room.clearTurn();
                // Fast-forward stops at every new hand.
                room.autoMode = 0;
                // A phase below PHASE_BLINDS in the payload is raised to it.
                setPhase(Math.max(PokerRoom.PHASE_BLINDS, (int) d[1]));
                updateHandName();
                break;
            }
            case GameEvents.BLINDS: {
                // Triples (seat, blind, chips left) start at index 1. The first row posts the
                // small blind and every later row the big blind, and the Player methods take
                // (chips left, blind).
                int n = (int) d[0];
                for (int k = 0; k < n; k++) {
                    p = Player.getPlayerBySeat((int) d[1 + 3 * k]);
                    if (p != null && k == 0) {
                        p.sendSmallBlind(d[3 + 3 * k], d[2 + 3 * k]);
                    } else if (p != null) {
                        p.sendBigBlind(d[3 + 3 * k], d[2 + 3 * k]);
                    }
                }
                // The increase flag at 1 + 3n is skipped; the pot count is at 2 + 3n.
                room.pots = readPots(d, 2 + 3 * n);
                break;
            }
            case GameEvents.HOLE_CARDS: {
                // Rows are (seat, card, card), and face-down cards arrive as -2. Players not dealt
                // in are put out of the hand, not removed; then the view turns to the dealer and
                // the subclass deals b[0] hands.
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
                // The offered actions and limits reach the room before the seat is marked to act.
                // On the user's seat, sound 4 plays and, when a raise (21) is offered, the
                // subclass gets the raise range.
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
                    p.sendFold();
                }
                break;
            case GameEvents.CALL:
            case GameEvents.RAISE:
            case GameEvents.ALL_IN:
                // These events carry the seat in d[0] and the pots from index 3. The Player
                // methods take (chips left, bet this round) and report back through
                // onPlayerAction, which animates the growth of the bet.
                p = Player.getPlayerBySeat((int) d[0]);
                room.pots = readPots(d, 3);
                if (p != null && type == GameEvents.CALL) {
                    p.sendCall(d[2], d[1]);
                } else if (p != null && type == GameEvents.RAISE) {
                    p.sendRaise(d[2], d[1]);
                } else if (p != null) {
                    p.sendAllIn(d[2], d[1]);
                }
                break;
            case GameEvents.FLOP:
            case GameEvents.TURN:
            case GameEvents.RIVER: {
                // The board slot of the first new card: 0 for the flop, 3 for the turn and 4 for
                // the river. Writing stops at the fifth slot.
                int at = type == GameEvents.FLOP ? 0 : type == GameEvents.TURN ? 3 : 4;
                for (int k = 0; k < b[0] && at + k < 5; k++) {
                    room.board[at + k] = b[1 + k];
                }
                // Here d is already the pot list itself, not a counted block, and it may be null.
                room.pots = d;
                room.clearTurn();
                // A new betting round: every bet goes back to 0, and every player still in the
                // hand except those all-in (6) goes back to state 1.
                for (int s = 0; s < 8; s++) {
                    room.roundBets[s] = 0;
                    Player q = Player.getPlayerBySeat(s);
                    if (q != null && q.isInHand() && q.getState() != 6) {
                        q.setState(1);
                    }
                }
                // The phase is derived from the event type, so FLOP, TURN and RIVER must stay
                // consecutive codes, and so must the three PokerRoom phases from PHASE_FLOP.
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
                // Rows are (seat, card count, card, card); the count is skipped and two cards are
                // always read. At most eight seats are collected, in payload order.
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
                // The end mark follows the last revealed seat, and the walk starts again from 0.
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
                // seat holds a player id here. The local player is never unseated by this event,
                // but the id's name mapping is dropped in every case.
                p = seat != -1 ? Player.getPlayerById(seat) : null;
                if (p != null && !p.isLocal()) {
                    unseat(p);
                }
                room.names.remove(new Integer(seat));
                break;
            case GameEvents.LEAVE_TABLE:
                // The offline game is stopped before leaving; exitTable then picks the next
                // screen.
                connection.stopOffline();
                exitTable();
                break;
            case GameEvents.SESSION:
                // Only an online table is left on a session change.
                if (!connection.isOffline() && connection.isAtTable()) {
                    exitTable();
                }
                break;
            default:
                // Lobby, buddy, score, profile and invitation notices are the online screens'.
                onOnlineEvent(e);
                break;
        }
    }

    /** Dealer, pots and board of TABLE_INFO and GAME_START; returns the index after the cards. */
    private int readTable(long[] d) {
        // d[2], the seat to act, is not read here. Board slots beyond the card count are cleared
        // to 0.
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
        // A count of zero or less gives null rather than an empty array, so room.pots is null when
        // there are no pots.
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
        // Matching goes by id first, then by name (the local player when it is his name), then to
        // the id-less player on that seat, then to a new player. Whatever is known (id, name,
        // seat) is then written onto the match.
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
        // Anyone else on the seat is unseated first, so the seat ends up with p alone.
        Player other = Player.getPlayerBySeat(seat);
        if (other != null && other != p) {
            unseat(other);
        }
        p.setSeat(seat);
    }

    /** The local player stands up; any other player is removed. */
    private void unseat(Player p) {
        // The local player only stands up and keeps his Player object.
        if (p.isLocal()) {
            p.setSeat(-1);
            p.clearAll();
            return;
        }
        if (p.getPlayerId() < 0) {
            // A player without an id gets -100 - seat (seat 2 gives -102) as the id under which
            // Player.removePlayer drops him.
            p.setPlayerId((byte) (-100 - p.getSeat()));
        }
        Player.removePlayer(p.getPlayerId());
    }

    /** Seated players outside `listed` (a seat mask) are removed, or just put out of the hand. */
    private void dropUnlisted(int listed, boolean remove) {
        for (int s = 0; s < 8; s++) {
            Player q = Player.getPlayerBySeat(s);
            // While picking, the local player is skipped so that his pending seat survives.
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
        // Rows are 8 bytes (seat, 7 cards), or 11 with an auto-fold's action and two hole cards;
        // b[0] is the row count and net[k] is row k's result.
        int n = b[0], width = autoFold ? 11 : 8, row = 0;
        resultSeats = new int[n];
        resultFlags = new int[n];
        resultFolded = new boolean[n];
        resultCards = new byte[n][7];
        resultAmounts = new long[n];
        resultIds = new int[n];
        resultNames = new String[n];
        // In an auto-fold hand no board events arrived, so the board is rebuilt from the first
        // shown player's cards.
        boolean boardKnown = !autoFold;
        // Pass 0 copies the rows with a gain and pass 1 the rest, so winners come first and each
        // group keeps payload order.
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
                    // Board cards are the row's non-zero cards that are not its hole cards, in
                    // order and up to five. boardKnown turns true only when the seventh card was
                    // one of them; otherwise a later row writes the board again from slot 0.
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
                    // The new stack is the start stack plus the net result: 500 at the start and
                    // -120 gives 380.
                    p.setTimestamp(room.startStacks[s] + net[k]);
                }
                row++;
            }
        }
        resultCount = n;
    }

    /** The name of the local player's best hand with the board so far (paintStatusAt). */
    private void updateHandName() {
        // Any exception from the evaluator leaves no name.
        handName = null;
        byte[] h = getUserPlayer().getHoleCards();
        // Both hole cards must be positive bytes, so 0 and the face-down -2 give no name; category
        // 0 gives none either.
        if (h != null && h[0] > 0 && h[1] > 0) {
            try {
                int category = PokerTable.handCategory(PokerTable.evaluateHand(h, room.board));
                handName = category > 0 ? PokerTable.handCategoryName(category) : null;
            } catch (Throwable t) {
                handName = null;
            }
        }
    }

    // ---- the online session
    /*
     * The online session's screens: 6 connecting (a failed connect returns to the main menu under
     * the error), 10 no connection (a session lost once signed in), 34 online home, 36 private
     * table settings (three tabs: game type, stakes, blind rises), 45 lobby list of locations, 46
     * of tables, 47 the server form, popups 53 (create the private table?) and 60 (server error,
     * closes after 6 s on engine timer 1). JciProxy calls showScreen, showPopup and setGameState
     * on its connection thread: they are queued and done by onlineTick on the game thread. Its
     * lobby lists arrive as LOBBIES events (onOnlineEvent -> applyLobbies -> setLobbyEntries).
     */
    /** Private tables: game type (no limit, pot limit, fixed limit), small blind, hands between blind rises. */
    public static final int[] TABLE_TYPES = {0, 1, 2};
    /**
     * Index k is shown as SMALL_BLINDS[k] and twice that: index 2 reads "25/50".
     */
    public static final long[] SMALL_BLINDS = {5, 10, 25, 50, 100};
    public static final int[] BLIND_INCREASES = {0, 5, 10};

    private static final int SCREEN_CONNECTING = 6, SCREEN_HOME = 34, SCREEN_PRIVATE = 36, SCREEN_LOCATIONS = 45,
            SCREEN_TABLES = 46, SCREEN_FORM = 47, SCREEN_CREATE = 53, SCREEN_ERROR = 60;
    private static final int CMD_CONNECT = 64, CMD_SIGN_OUT = 65, CMD_LOBBIES = 66, CMD_WATCH = 67, CMD_QUICK = 68,
            CMD_PRIVATE = 69, CMD_ENTER = 70, CMD_LOBBY_BACK = 71, CMD_CREATE = 72, CMD_HOME = 73;
    /** Run-time texts: the form's name, title, header and footer, the focused lobby's description,
     * the signed-in line, the private table's settings, the settings tab. */
    private static final int TEXT_NAME = 860, TEXT_TITLE = 861, TEXT_HEADER = 862, TEXT_FOOTER = 863,
            TEXT_LOBBY = 865, TEXT_USER = 866, TEXT_SETTINGS = 867, TEXT_TAB = 868;
    /** The waiting bar JciProxy raises while a room (the private table) is being set up. */
    private static final int WAIT_ROOM = 29761;

    /** Requests of the connection thread, {kind, argument}: 0 a screen, 1 a popup command, 2 a game state. */
    private final java.util.Vector onlineOps = new java.util.Vector();
    /**
     * The last lobby list shown. List rows carry k as their value, and entry k's table has the
     * keys $name, $num_players, $description and, for tables, $max_players.
     */
    private java.util.Hashtable[] lobbyEntries;
    /**
     * wasAtTable is the previous tick's isAtTable, which lets onlineTick see the tick in which a
     * table was left.
     */
    private boolean signedIn, wasAtTable;
    /**
     * volatile because onChatUpdated writes it on the connection thread and communityTick reads it
     * on the game thread.
     */
    private volatile boolean chatChanged;
    /**
     * The settings tab 0..2 of screen 36.
     */
    private int roomTab;
    /** The private table's picks: indexes into TABLE_TYPES, SMALL_BLINDS and BLIND_INCREASES. */
    private final int[] privateSettings = new int[3];

    /** The server's address: the JAD keys Server-Host and Server-Port. */
    public String[] getConnectionSettings() {
        return new String[] {readAppProperty("Server-Host"), readAppProperty("Server-Port")};
    }

    public PokerRoom getTable() { return room; }
    public BuddyList getRoster() { return connection.getBuddyList(); }

    /** The online commands (64..73); false for any other. */
    protected boolean handleOnlineCommand(int command) {
        int c = command & 0x3ff;
        // Commands outside 64..73 are handed to the community handler and its answer is returned,
        // so one call covers both ranges.
        if (c < CMD_CONNECT || c > CMD_HOME) {
            return handleCommunityCommand(command);
        }
        jci.net.JciProxy m = connection.getMessenger();
        switch (c) {
            case CMD_CONNECT:
                // The connecting screen opens before connect is called; onlineTick later notices
                // the sign-in.
                setSelectedIndex(SCREEN_CONNECTING);
                m.connect();
                m.sendIsRegistered();
                break;
            case CMD_SIGN_OUT:
                if (connection.isAtTable()) {
                    leaveTable();
                }
                m.disconnect();
                signedIn = false;
                state = STATE_MENU;
                setSelectedIndex(SCREEN_MAIN);
                break;
            case CMD_LOBBIES:
                m.enterPublicLobby();
                break;
            case CMD_WATCH:
                m.enterWatchMode();
                break;
            case CMD_QUICK:
                // Quick play always sits down, so watch mode is cleared first.
                room.setWatchMode(false);
                m.quickPlay();
                break;
            case CMD_PRIVATE:
                m.enterPrivateLobby();
                break;
            case CMD_ENTER:
                // Private: the location picked is the table's location; requestLobby then asks (popup 53).
                int picked = getFocusedItem() != null ? getFocusedItem().getIntValue() : -1;
                if (m.isPrivateLobby() && jci.net.JciProxy.isRootLobby(lobbyEntries, picked)) {
                    room.setLocationId((byte) picked);
                }
                m.requestLobby(lobbyEntries, picked);
                break;
            case CMD_LOBBY_BACK:
                // From the table list, back goes one lobby level up; from the locations list, it
                // goes home.
                if (getFocusedId() == SCREEN_TABLES) {
                    m.requestPreviousLobby();
                } else {
                    openHome();
                }
                break;
            case CMD_CREATE:
                m.requestPrivateLobby();
                break;
            default:
                // CMD_HOME. From a table: onlineTick sees it left and asks for the lobby.
                if (connection.isAtTable()) {
                    leaveTable();
                } else {
                    openHome();
                }
        }
        return true;
    }

    /**
     * Online notices the table part leaves to the online screens: the lobby lists, then those of
     * chat, buddies, scores and items.
     */
    protected void onOnlineEvent(GameEvents e) {
        if (e.getType() == GameEvents.LOBBIES) {
            connection.getMessenger().applyLobbies(e.getFlag(), e.getFlag2(), e.getFlag3(), e.getSeat());
        } else {
            onCommunityEvent(e);
        }
    }

    /**
     * Once a frame after the events (GameController.update): the connection thread's requests, then
     * sign-in done, a refused form, the user left a table (the lobby is asked for again), the server
     * error popup's time.
     */
    public void onlineTick() {
        // Each request is removed from the front before it runs, oldest first, so requests queued
        // while one runs are handled in the same loop.
        while (!onlineOps.isEmpty()) {
            int[] op = (int[]) onlineOps.elementAt(0);
            onlineOps.removeElementAt(0);
            runOnlineOp(op[0], op[1]);
        }
        // left is true only in the first tick after a table was left; it is worked out before the
        // online check so that wasAtTable stays current offline too.
        boolean at = connection.isAtTable(), left = wasAtTable && !at;
        wasAtTable = at;
        if (!connection.isOnline()) {
            return;
        }
        jci.net.JciProxy m = connection.getMessenger();
        int focused = getFocusedId();
        if (at) {
            // The private table arrived: its waiting bar ends.
            m.clearWaitingBar(WAIT_ROOM);
        }
        // Runs once per sign-in, because signedIn stays true until sign-out or a lost session.
        if (connection.isLive() && !signedIn) {
            signedIn = true;
            // Signed in: no longer idle for JciProxy's error handling.
            connection.setState(7);
            onSignedIn(m);
            openHome();
        } else if (connection.getState() == 4) {
            // The server refused the form (its error is shown): the form again.
            connection.setState(10);
            runOnlineOp(2, STATE_FORM);
        } else if (left && signedIn) {
            // Only one branch runs per tick. After a table, the user goes back to watch mode or
            // the public lobby, depending on how he came.
            if (room.isWatchMode()) {
                m.enterWatchMode();
            } else {
                m.enterPublicLobby();
            }
            openHome();
        } else if (focused == SCREEN_ERROR && isTimerExpired(1)) {
            // Screen 60 closes itself as a home command once engine timer 1 has run out.
            handleOnlineCommand(CMD_HOME);
        } else if ((focused == SCREEN_PRIVATE || focused == SCREEN_CREATE || focused == SCREEN_ERROR) && !messageShown) {
            onlineKeys(focused);
        } else if ((focused == SCREEN_LOCATIONS || focused == SCREEN_TABLES) && getFocusedItem() != null) {
            // Each tick the focused lobby row's description is copied; selectRoom rebuilds the
            // layout only when it changed.
            selectRoom(getFocusedItem().getIntValue());
        }
        communityTick(focused);
    }

    /**
     * Keys of 36, 53 and 60, screens whose keys GameScreen's processInput drops while they are held
     * (and GameScreen.update leaves online screens alone): fire and the soft keys run the screen's
     * soft-key actions (left, right); on 36 left and right pick the tab, up and down its setting.
     */
    private void onlineKeys(int focused) {
        // side is 1 for the left soft key or fire, 2 for the right and 0 for none. nav is the
        // screen's entry in the navigation table (row = screen, column = side), and a non-negative
        // entry's command comes from column 3 of the command table. Keys are cleared once a soft
        // key is taken.
        int side = consumeQueuedKey(0x20000) || isFirePressed() ? 1 : consumeQueuedKey(0x40000) ? 2 : 0;
        int tab = isRightPressed() ? 1 : isLeftPressed() ? 2 : 0, step = isDownPressed() ? 1 : isUpPressed() ? -1 : 0;
        int nav = side == 0 ? -1 : ResourceManager.getValueAt(ResourceManager.getValue(itemLayout, 0), focused, side);
        if (side != 0) {
            consumeKeys();
        }
        if (nav >= 0) {
            handleCommand(ResourceManager.getValueAt(ResourceManager.getValue(itemLayout, 2), nav, 3));
        } else if (focused == SCREEN_PRIVATE && tab != 0) {
            // Right moves one tab forward; left adds 2, which is one tab back modulo 3.
            setRoomTab((roomTab + tab) % 3);
        } else if (focused == SCREEN_PRIVATE && step != 0) {
            // Up and down wrap within the tab: with five blinds, up from index 0 gives 4. The
            // screen is then rebuilt to show the pick.
            int n = settingCount(roomTab);
            privateSettings[roomTab] = (privateSettings[roomTab] + step + n) % n;
            setSelectedIndex(SCREEN_PRIVATE);
        }
    }

    private void runOnlineOp(int kind, int arg) {
        // Kind 1 runs a command, kind 2 sets a game state (STATE_FORM also opens the form), and
        // any other kind shows a screen.
        if (kind == 1) {
            handleCommand(arg);
        } else if (kind == 2) {
            state = arg;
            if (arg == STATE_FORM) {
                setSelectedIndex(SCREEN_FORM);
            }
        } else {
            // Screen 10: the session is gone; the table is left and the controller idle. Not
            // signed in yet (the connection failed): back to the main menu, under the error.
            if (connection.isAtTable()) {
                leaveTable();
            }
            // The session is over: the controller goes back to state 0 before the screen is
            // chosen.
            connection.setState(0);
            state = STATE_MENU;
            // Before sign-in, the requested screen is replaced by the main menu; signedIn is
            // cleared only after that choice.
            setSelectedIndex(signedIn ? arg : SCREEN_MAIN);
            signedIn = false;
        }
    }

    private void post(int kind, int arg) {
        // Vector's methods are synchronized, so an add on the connection thread and a removal in
        // onlineTick never interleave inside one call.
        onlineOps.addElement(new int[] {kind, arg});
    }

    /**
     * parent is not passed on.
     */
    public void showScreen(int id, int parent) { post(0, id); }
    public void showPopup(int command) { post(1, command); }
    public void setGameState(int s) { post(2, s); }

    /** The popup JciProxy shows next (53) covers the list; it stays for the way back. */
    public void hideLobbies() { }

    private void openHome() {
        state = STATE_MENU;
        setSelectedIndex(SCREEN_HOME);
    }

    /** A list of locations (roots) or tables is shown; a room information (no list) means a table follows. */
    public void setLobbyEntries(java.util.Hashtable[] l, boolean roots, boolean leaves, boolean list) {
        // A list (list true, l not null) replaces the entries, ends the waiting bar and shows the
        // locations for roots, otherwise the tables. leaves is not read, and without a list
        // nothing changes here.
        if (list && l != null) {
            lobbyEntries = l;
            connection.getMessenger().clearWaitingBar(WAIT_ROOM);
            state = STATE_MENU;
            setSelectedIndex(roots ? SCREEN_LOCATIONS : SCREEN_TABLES);
        }
    }

    public boolean isLobbyOpen() { return getFocusedId() == SCREEN_LOCATIONS || getFocusedId() == SCREEN_TABLES; }

    /** The focused lobby: its description below the list. */
    public void selectRoom(int i) {
        java.util.Hashtable[] l = lobbyEntries;
        // An index outside the list gives no description. The string is set and the layout rebuilt
        // only when the text differs from the one shown.
        String d = l != null && i >= 0 && i < l.length ? (String) l[i].get("$description") : null;
        if (d != null && !d.equals(Strings.get(TEXT_LOBBY))) {
            Strings.setString(TEXT_LOBBY, d);
            invalidate();
        }
    }

    public int getRoomTab() { return roomTab; }

    public void setRoomTab(int t) {
        roomTab = t;
        setSelectedIndex(SCREEN_PRIVATE);
    }

    public int getTableTypeIndex() { return privateSettings[0]; }
    public int getSmallBlindIndex() { return privateSettings[1]; }
    public int getBlindIncreaseIndex() { return privateSettings[2]; }

    private static int settingCount(int tab) {
        // The blinds tab has SMALL_BLINDS.length entries; the game type and rise tabs have three
        // each.
        return tab == 1 ? SMALL_BLINDS.length : 3;
    }

    /** Setting k of the private table's tab: a game type, the blinds, or how often they rise. */
    private static String settingText(int tab, int k) {
        // Tabs 0 and 2 read texts 817 + k and 820 + k.
        return tab == 1 ? SMALL_BLINDS[k] + "/" + SMALL_BLINDS[k] * 2 : Strings.get((tab == 0 ? 817 : 820) + k);
    }

    /** The server form's only field: the name to register. */
    private java.util.Hashtable formField() {
        java.util.Hashtable form = connection.getMessenger().getFormData();
        // The first entry of the form's "form_fields" Vector, or null when there is no form.
        return form == null ? null : (java.util.Hashtable) ((java.util.Vector) form.get("form_fields")).elementAt(0);
    }

    /** Text typed for the server form (submitText): the name it sends. */
    protected void submitFormText(String text) {
        // Typed text reaches the form only in STATE_FORM, where the $default value is what gets
        // sent; if the form is on screen it is rebuilt to show the name.
        java.util.Hashtable field = state == STATE_FORM ? formField() : null;
        if (field != null) {
            field.put("$default", text == null ? "" : text.trim());
            if (getFocusedId() == SCREEN_FORM) {
                setSelectedIndex(SCREEN_FORM);
            }
        }
    }

    /** Fills the online screens (option column of the screen row). */
    protected void fillOnlineScreen(MenuItem root, int option) {
        // The community filler takes its options first. Otherwise the screen's texts are set and,
        // for the private table and the lobby lists, rows are built: type 33 entries open a lobby
        // with CMD_ENTER, and type 36 entries are settings.
        if (fillCommunityScreen(root, option)) {
            return;
        }
        String[] rows = null;
        int type = 33;
        int[] s = privateSettings;
        if (option == SCREEN_HOME) {
            Strings.setString(TEXT_USER, Strings.get(826) + " " + getUserPlayer().getName());
        } else if (option == SCREEN_FORM) {
            java.util.Hashtable form = connection.getMessenger().getFormData();
            Strings.setString(TEXT_TITLE, (String) form.get("form_title"));
            Strings.setString(TEXT_HEADER, (String) form.get("form_header"));
            Strings.setString(TEXT_FOOTER, (String) form.get("form_footer"));
            String name = (String) formField().get("$default");
            if (name != null && name.length() > 0) {
                // GameScreen sends the form only when this item no longer shows text 353.
                Strings.setString(TEXT_NAME, name);
                root.getChild(1).getChild(0).setText(TEXT_NAME);
            }
        } else if (option == SCREEN_CREATE) {
            int at = room.getLocationId();
            // The location name comes from the lobby entry at the room's location index, or is
            // empty when there is none; the game type, blinds and blind rises follow.
            Strings.setString(TEXT_SETTINGS, (lobbyEntries != null && at < lobbyEntries.length ? lobbyEntries[at].get("$name") : "")
                    + "\n" + settingText(0, s[0]) + ", " + settingText(1, s[1]) + "\n" + Strings.get(816) + ": " + settingText(2, s[2]));
        } else if (option == SCREEN_PRIVATE) {
            Strings.setString(TEXT_TAB, "< " + Strings.get(814 + roomTab) + " >");
            rows = new String[settingCount(roomTab)];
            for (int k = 0; k < rows.length; k++) {
                rows[k] = settingText(roomTab, k);
            }
            type = 36;
        } else if ((option == SCREEN_LOCATIONS || option == SCREEN_TABLES) && lobbyEntries != null) {
            jci.net.JciProxy m = connection.getMessenger();
            // Header 812 for tables; otherwise 811 in the private lobby, 810 while watching and
            // 809 in the public lobby.
            root.findChildById(19).setText(option == SCREEN_TABLES ? 812 : m.isPrivateLobby() ? 811 : room.isWatchMode() ? 810 : 809);
            rows = new String[lobbyEntries.length];
            for (int k = 0; k < rows.length; k++) {
                // players, and the seats of a table
                Object seats = lobbyEntries[k].get("$max_players");
                // A lobby "Main" with 3 players reads "Main (3/8)" when it has eight seats, and
                // "Main (3)" without $max_players.
                rows[k] = lobbyEntries[k].get("$name") + " (" + lobbyEntries[k].get("$num_players") + (seats != null ? "/" + seats : "") + ")";
            }
            // The description is cleared and then set from entry 0.
            Strings.setString(TEXT_LOBBY, "");
            selectRoom(0);
        }
        int types = ResourceManager.getValue(itemLayout, 3);
        for (int k = 0; rows != null && k < rows.length; k++) {
            TextWidget entry = (TextWidget) createItem();
            entry.init(types, type);
            entry.setValue(rows[k]);
            entry.setIntValue(k);
            // A lobby opens; of the private table's settings only the chosen one takes the focus.
            entry.setClickAction(type == 33 ? CMD_ENTER : 0);
            entry.setFocusable(type == 33 || k == s[roomTab]);
            // Row k goes in at index k of the screen's group, before any items already there.
            addRow(root, entry, k);
        }
    }

    /** Chat lines arrive on the connection thread: the log is built again on the game thread. */
    public void onChatUpdated() { chatChanged = true; }

    /** A message box is open (GameController shows the next queued one once it is closed). */
    public boolean isMessageOpen() { return messageShown; }

    /**
     * The server's answer to a purchase (JciProxy, connection thread). Only the server's "paid"
     * counts as bought; anything else is told to the user as refused and nothing changes here.
     */
    public void onPurchaseResponse(long id, String text, boolean a, boolean ok) {
        // id and a are not read. The server's text is trimmed and shown under title 873, or, when
        // refused, after text 872 under title 871.
        String said = text == null ? "" : text.trim();
        if (ok) {
            connection.showMessage(3, 1, said, Strings.get(873));
        } else {
            connection.showMessage(3, 1, Strings.get(872) + (said.length() > 0 ? "\n" + said : ""), Strings.get(871));
        }
    }

    /*
     * Chat, buddies, invitations, scores, profile and items. Screens: 22 buddies (option 31, so
     * GameScreen's chat entry sends private messages from there), 23 one buddy, 24 leaderboard, 25
     * profile figures, 26 items, 27 an invitation (popup), 28 the table's players (ignore, invite),
     * 29 invite a buddy to this table, 49 chat (GameScreen: the line typed, text 163; here the log,
     * text 891; at a table fire opens 28), 50 whisper to a player (GameScreen fills it; here fire
     * whispers and the left key ignores). Commands 47 (GameScreen's buddy command: the invite
     * list), 74..80, 86..92; texts 830..889, run-time texts 890..896.
     */
    private static final int SCREEN_BUDDIES = 22, SCREEN_BUDDY = 23, SCREEN_SCORES = 24, SCREEN_STATS = 25,
            SCREEN_ITEMS = 26, SCREEN_INVITED = 27, SCREEN_PLAYERS = 28, SCREEN_INVITE = 29, SCREEN_CHAT = 49,
            SCREEN_WHISPER = 50;
    /** The option of the buddies screen: GameScreen resets its chat kind there (private messages). */
    private static final int OPTION_BUDDIES = 31;
    private static final int CMD_INVITE_LIST = 47, CMD_ADD_BUDDY = 74, CMD_OPEN_BUDDY = 75, CMD_MESSAGE = 76,
            CMD_INVITE = 77, CMD_GO_TO = 78, CMD_REMOVE = 79, CMD_ACCEPT = 80, CMD_DECLINE = 86, CMD_IGNORE = 87,
            CMD_SCORES = 88, CMD_STATS = 89, CMD_ITEMS = 90, CMD_BUY = 91, CMD_BUDDIES = 92;
    private static final int TEXT_BUDDY = 890, TEXT_CHAT = 891, TEXT_STATE = 892, TEXT_RANK = 893,
            TEXT_FIGURES = 894, TEXT_PRICES = 895, TEXT_INVITED = 896;
    private static final int TYPE_PARAGRAPH = 7, TYPE_ROW = 8, TYPE_ENTRY = 33, TYPE_PLAYER = 37,
            TYPE_CHAT_LOG = 56;
    /** Profile figures the stand-in fills (PLAYER_PROFILE longs 0..5) and their labels. */
    private static final int[] FIGURE_LABELS = {851, 852, 853, 854, 855, 856};

    /**
     * Set by CMD_ADD_BUDDY until the name entry ends, so CMD_NAME_DONE is read as a buddy's name
     * and not the player's.
     */
    private boolean addingBuddy;
    /**
     * The buddy opened on screen 23, whom the buddy commands act on.
     */
    private String buddyName;
    /**
     * The roster text of the last fill; communityTick compares it each tick to rebuild the buddy
     * screens when the roster changes.
     */
    private String buddyRows = "";
    /**
     * The last PROFILE payload; null until one arrives.
     */
    private long[] profile;
    /**
     * The previous tick's screen, so that communityTick knows when a screen was entered.
     */
    private int shownScreen = -1;

    private boolean handleCommunityCommand(int command) {
        // arg is the row index or player id carried in the bits above the low 10.
        int c = command & 0x3ff, arg = command >> 10;
        // Checked before the range test because CMD_NAME_DONE lies outside the ranges; when no
        // buddy is being added it returns false below and handleCommand's own case runs.
        if (c == CMD_NAME_DONE && addingBuddy) {
            // The name typed on screen 48 (GameScreen's entry for screen 22) is a buddy's.
            addingBuddy = false;
            String name = Strings.get(163).trim();
            if (name.length() > 0) {
                connection.getMessenger().sendAddBuddy(name, 0);
            }
            handleCommand(CMD_BACK);
            return true;
        }
        if (c != CMD_INVITE_LIST && (c < CMD_ADD_BUDDY || c > CMD_ACCEPT) && (c < CMD_DECLINE || c > CMD_BUDDIES)) {
            return false;
        }
        jci.net.JciProxy m = connection.getMessenger();
        BuddyList roster = m.getBuddyList();
        // The roster index of the opened buddy's name, or -1 when there is none.
        int buddy = roster.indexOf(buddyName);
        switch (c) {
            case CMD_BUDDIES:
            case CMD_INVITE_LIST:
                m.sendGetBuddies(0);
                openScreen(c == CMD_BUDDIES ? SCREEN_BUDDIES : SCREEN_INVITE);
                break;
            case CMD_ADD_BUDDY:
                addingBuddy = true;
                // Command 55 with the buddies screen as its parameter, then the prompt string 162
                // is set to text 832.
                handleCommand(55 | SCREEN_BUDDIES << 10);
                Strings.setString(162, Strings.get(832));
                break;
            case CMD_OPEN_BUDDY:
                buddyName = roster.getEntry(arg);
                openScreen(SCREEN_BUDDY);
                break;
            case CMD_MESSAGE:
                if (buddy >= 0) {
                    // Command 56 carries the buddy's roster index as its parameter.
                    handleCommand(56 | buddy << 10);
                }
                break;
            case CMD_GO_TO:
                // Only a buddy at a table can be joined; otherwise a box with text 880 is shown.
                if (roster.isAtTable(buddy)) {
                    m.sendJoinBuddy(roster.getId(buddy), true, true);
                } else {
                    showMessageBox(buddyName, buddyName + " " + Strings.get(880));
                }
                break;
            case CMD_REMOVE:
                m.sendDeleteBuddy(buddyName, 0);
                handleCommand(CMD_BACK);
                break;
            case CMD_INVITE: {
                String name = roster.getEntry(arg);
                if (name != null) {
                    m.invitePlayer(name);
                    showMessageBox(Strings.get(841), Strings.get(887) + " " + name + ".");
                }
                handleCommand(CMD_BACK);
                break;
            }
            case CMD_ACCEPT:
            case CMD_DECLINE:
                // Accepted: the server seats the user at the inviter's table (TABLE_INFO opens it).
                m.sendInvitationAnswer(c == CMD_ACCEPT);
                handleCommand(CMD_BACK);
                break;
            case CMD_IGNORE:
                // The player id comes from the command's parameter, otherwise from the parameter
                // of the focused item's command id, and is -1 when neither exists.
                toggleIgnore(arg > 0 ? arg : getFocusedItem() != null ? getFocusedItem().getCommandId() >> 10 : -1);
                break;
            case CMD_SCORES:
                m.requestRank();
                // The rank is asked for every time; parameter 1 asks for the four scores on each
                // side of the user, and anything else for the top ten.
                if (arg == 1) {
                    m.requestScoresAround(4, 4, false);
                } else {
                    m.requestHighestScore(10, false);
                }
                if (getFocusedId() != SCREEN_SCORES) {
                    openScreen(SCREEN_SCORES);
                }
                break;
            case CMD_STATS:
                m.requestPlayerProfile();
                openScreen(SCREEN_STATS);
                break;
            case CMD_ITEMS:
                m.getProviderIDs();
                m.getItemTierPrices();
                openScreen(SCREEN_ITEMS);
                break;
            default:
                // CMD_BUY: the one purchase the client can ask for, the provider's product (a chip
                // reset). Whether it is paid is the server's answer alone (onPurchaseResponse).
                m.resetPlayerCash();
        }
        return true;
    }

    /** Signed in: the server gets the avatar, the buddies are asked for, the locale is compared. */
    private void onSignedIn(jci.net.JciProxy m) {
        sendAvatar();
        m.sendGetBuddies(0);
        m.getLocale();
    }

    /** The avatar the local player picked (its nodes) to the server. */
    private void sendAvatar() {
        // Sent only after the local player has customised his avatar.
        if (Player.getLocalPlayer() != null && Player.getLocalPlayer().isCustomized()) {
            connection.getMessenger().sendPlayerCustomization();
        }
    }

    /** A player at the table is ignored (his chat lines are taken out of the log), or no longer. */
    private void toggleIgnore(int playerId) {
        // Ids of 0 and below, and the local player, are passed over.
        Player p = playerId > 0 ? Player.getPlayerById(playerId) : null;
        if (p == null || p.isLocal()) {
            return;
        }
        p.setIgnored(!p.isIgnored());
        // Ignoring removes the player's lines from the chat log; un-ignoring does not bring them
        // back.
        if (p.isIgnored()) {
            connection.getMessenger().removeChatLines(p.getName());
        }
        // Every row naming the player on the current screen is relabelled: player entries (type
        // 37) matched by command id, plain entries (type 33) by click action.
        MenuItem list = getContainer() == null ? null : getContainer().findByFlags(MenuItem.FLAG_GROUP);
        for (int k = 0; list != null && k < list.getChildCount(); k++) {
            MenuItem entry = list.getChild(k);
            if (entry.getType() == TYPE_PLAYER && entry.getCommandId() >> 10 == playerId) {
                ((TextWidget) entry.getChild(0)).setValue(playerText(p));
            } else if (entry.getType() == TYPE_ENTRY && entry.getClickAction() >> 10 == playerId) {
                ((TextWidget) entry).setValue(playerText(p));
            }
        }
        invalidate();
    }

    private static String playerText(Player p) {
        return p.isIgnored() ? p.getName() + " (" + Strings.get(877) + ")" : p.getName();
    }

    /** Chat line i of the ring (0 the newest) as shown: null for an empty or a removed (ignored) one. */
    public static String chatLine(jci.net.JciProxy m, int i) {
        String name = m.getChatPlayer(i), text = m.getChatText(i);
        return name == null || text == null ? null : name + ": " + text;
    }

    /** The newest chat lines that fit the log of screen 49, oldest first. */
    private void showChatLog() {
        // Walks from the newest line (0) toward older ones and puts each in front of the text.
        // Each attempt is wrapped to the log's width and measured, and the first one taller than
        // the log stops the walk, so the newest lines that fit are shown, oldest on top.
        MenuItem log = getContainer() == null ? null : getContainer().findChildById(TYPE_CHAT_LOG);
        if (log == null) {
            return;
        }
        Rect r = log.getContentRect();
        int font = log.getFontStyle();
        String text = "";
        // Up to 30 ring slots are read, and empty or removed slots are skipped.
        for (int i = 0; i < 30; i++) {
            String line = chatLine(connection.getMessenger(), i);
            if (line != null) {
                String more = text.length() == 0 ? line : line + "\n" + text;
                Strings.setString(TEXT_CHAT, more);
                if (Strings.totalSize(Strings.loadArray(TEXT_CHAT, font, r.getWidth()), font) > r.getHeight()) {
                    break;
                }
                text = more;
            }
        }
        // String 891 ends up holding the last text that fit, not the attempt that overflowed.
        Strings.setString(TEXT_CHAT, text);
        invalidate();
    }

    /** A buddy's row: name, online or offline, and where (a table's id or the lobby). */
    private static String buddyText(BuddyList roster, int k) {
        return roster.getEntry(k) + ", " + (!roster.isOnline(k) ? Strings.get(834)
                : Strings.get(833) + ", " + (roster.isAtTable(k) ? Strings.get(835) + " " + roster.getId(k) : Strings.get(836)));
    }

    private String buddyRows(BuddyList roster) {
        // All rows joined by newlines; used only to fill buddyRows and to compare with it.
        StringBuffer b = new StringBuffer();
        for (int k = 0; k < roster.getCount(); k++) {
            b.append(buddyText(roster, k)).append('\n');
        }
        return b.toString();
    }

    /** Fills the buddy, invitation, score, profile, item and player screens (the option column); false for the others. */
    private boolean fillCommunityScreen(MenuItem root, int option) {
        // Options 22 to 29 and 31; any other option returns false so that fillOnlineScreen fills
        // it.
        if (option != OPTION_BUDDIES && (option < SCREEN_BUDDIES || option > SCREEN_INVITE)) {
            return false;
        }
        jci.net.JciProxy m = connection.getMessenger();
        BuddyList roster = m.getBuddyList();
        // rows holds Strings or Integer text ids; clicks lines up with the first rows, and a row
        // with a click becomes a focusable entry.
        java.util.Vector rows = new java.util.Vector(), clicks = new java.util.Vector();
        switch (option) {
            case OPTION_BUDDIES:
            case SCREEN_INVITE:
                // The name entry of screen 48 was left (sent or cancelled).
                addingBuddy = false;
                buddyRows = buddyRows(roster);
                for (int k = 0; k < roster.getCount(); k++) {
                    rows.addElement(buddyText(roster, k));
                    clicks.addElement(new Integer((option == SCREEN_INVITE ? CMD_INVITE : CMD_OPEN_BUDDY) | k << 10));
                }
                // An empty roster shows note 884 instead.
                if (rows.isEmpty()) {
                    rows.addElement(new Integer(884));
                }
                break;
            case SCREEN_BUDDY: {
                buddyRows = buddyRows(roster);
                int k = roster.indexOf(buddyName);
                Strings.setString(TEXT_BUDDY, buddyName == null ? "" : buddyName);
                Strings.setString(TEXT_STATE, k < 0 ? "" : buddyText(roster, k));
                break;
            }
            case SCREEN_PLAYERS:
                for (int seat = 0; seat < 8; seat++) {
                    Player p = Player.getPlayerBySeat(seat);
                    // Players other than the user who have an id above 0 are listed, and each
                    // row's command toggles ignoring that player by id.
                    if (p != null && !p.isLocal() && p.getPlayerId() > 0) {
                        rows.addElement(playerText(p));
                        clicks.addElement(new Integer(CMD_IGNORE | p.getPlayerId() << 10));
                    }
                }
                break;
            case SCREEN_SCORES:
                fillScores(m, rows);
                break;
            case SCREEN_STATS: {
                StringBuffer b = new StringBuffer();
                // Up to six figures are shown, fewer if the payload is shorter; before any profile
                // arrives, text 885 is shown.
                for (int k = 0; profile != null && k < FIGURE_LABELS.length && k < profile.length; k++) {
                    b.append(Strings.get(FIGURE_LABELS[k])).append(": ").append(profile[k]).append('\n');
                }
                Strings.setString(TEXT_FIGURES, profile == null ? Strings.get(885) : b.toString().trim());
                break;
            }
            case SCREEN_ITEMS:
                fillItems(m, rows, clicks);
                break;
            default:
                // SCREEN_INVITED: its text is set when the invitation arrives.
                break;
        }
        int types = ResourceManager.getValue(itemLayout, 3);
        // The rows follow the screen's own items (a rank, prices), except the players' button.
        MenuItem group = root.findByFlags(MenuItem.FLAG_GROUP);
        // Rows follow the group's existing children, except on the players screen, where they come
        // first.
        int at = group == null || option == SCREEN_PLAYERS ? 0 : group.getChildCount();
        for (int k = 0; k < rows.size(); k++) {
            boolean entry = k < clicks.size();
            TextWidget row = (TextWidget) createItem();
            Object text = rows.elementAt(k);
            // A text id is a note (a paragraph), a string a row.
            row.init(types, text instanceof Integer ? TYPE_PARAGRAPH : entry ? TYPE_ENTRY : TYPE_ROW);
            if (text instanceof Integer) {
                row.setText(((Integer) text).intValue());
            } else {
                row.setValue((String) text);
            }
            row.setClickAction(entry ? ((Integer) clicks.elementAt(k)).intValue() : 0);
            row.setFocusable(entry);
            addRow(root, row, at + k);
        }
        return true;
    }

    /** Own rank, then the board: the top players (name, chips) or those around the user (with places). */
    private void fillScores(jci.net.JciProxy m, java.util.Vector rows) {
        // A rank of 0 or below shows text 885.
        Strings.setString(TEXT_RANK, m.getRank() <= 0 ? Strings.get(885)
                : Strings.get(846) + " " + m.getRank() + " " + Strings.get(847) + " " + m.getTotalPlayers());
        java.util.Vector board = m.getScoreboard();
        // Three elements an entry (name, chips, place) for the board around the user, else two.
        int width = board.size() >= 3 && board.elementAt(2) instanceof Integer ? 3 : 2;
        for (int k = 0; k + width <= board.size(); k += width) {
            // In the top list the place is the pair index plus one: elements 4 and 5 are place 3.
            Object place = width == 3 ? board.elementAt(k + 2) : new Integer(k / 2 + 1);
            rows.addElement(place + ". " + jci.net.JciProxy.fromNetworkName((String) board.elementAt(k)) + "  "
                    + board.elementAt(k + 1) + " " + Strings.get(848));
        }
    }

    /** Experience and the tier prices; the provider's products (fire buys); the items with their prices. */
    private void fillItems(jci.net.JciProxy m, java.util.Vector rows, java.util.Vector clicks) {
        // A missing price list shows text 885 in place of the experience and prices text.
        long[] prices = m.getTierPrices();
        StringBuffer b = new StringBuffer(Strings.get(855)).append(": ").append(m.getExperience()).append(' ')
                .append(Strings.get(859)).append('\n').append(Strings.get(870)).append(':');
        for (int k = 0; prices != null && k < prices.length; k++) {
            b.append(k > 0 ? ", " : " ").append(prices[k]);
        }
        Strings.setString(TEXT_PRICES, prices == null ? Strings.get(885) : b.append(' ').append(Strings.get(859)).toString());
        String[] products = m.getProductNames();
        for (int k = 0; products != null && k < products.length; k++) {
            rows.addElement(Strings.get(858) + ": " + products[k]);
            clicks.addElement(new Integer(CMD_BUY | k << 10));
        }
        // Each purchasable item: id, price tier, kind.
        byte[] items = m.getPurchasableItems();
        // Triples (id, tier, kind): the price is looked up by tier, a tier outside the price list
        // shows "-", and ids are shown plus one, so id 0 reads as 1.
        for (int k = 0; items != null && k + 2 < items.length; k += 3) {
            int tier = items[k + 1];
            rows.addElement(Strings.get(889) + " " + (items[k] + 1) + ": "
                    + (prices != null && tier >= 0 && tier < prices.length ? prices[tier] + " " + Strings.get(859) : "-"));
        }
    }

    private void onCommunityEvent(GameEvents e) {
        switch (e.getType()) {
            case GameEvents.INVITATION:
                // The inviter is stored for the answer; the invitation screen is rebuilt if it is
                // already open and opened otherwise.
                connection.getMessenger().setPendingInviter(e.getText());
                Strings.setString(TEXT_INVITED, e.getText() + " " + Strings.get(842));
                if (getFocusedId() == SCREEN_INVITED) {
                    invalidate();
                } else {
                    openScreen(SCREEN_INVITED);
                }
                break;
            case GameEvents.INVITATION_ANSWER:
                // seat 1 means accepted (text 881); any other value gives text 882.
                connection.showMessage(3, 1, e.getText(), Strings.get(e.getSeat() == 1 ? 881 : 882));
                break;
            case GameEvents.BUDDIES:
                // A buddy update refreshes the three screens that show the roster; only the one on
                // screen is rebuilt.
                refresh(SCREEN_BUDDIES);
                refresh(SCREEN_BUDDY);
                refresh(SCREEN_INVITE);
                break;
            case GameEvents.BOARD:
            case GameEvents.RANK:
                refresh(SCREEN_SCORES);
                break;
            case GameEvents.PROFILE:
                // Kept so that the stats screen can be filled again later.
                profile = e.getLongs();
                refresh(SCREEN_STATS);
                break;
            case GameEvents.PURCHASABLE:
                refresh(SCREEN_ITEMS);
                break;
            default:
                break;
        }
    }

    /** Builds the screen again when it is the one shown. */
    private void refresh(int screen) {
        if (getFocusedId() == screen) {
            // setSelectedIndex on the screen already shown rebuilds it in place.
            setSelectedIndex(screen);
        }
    }

    /**
     * Once a frame online: the chat log on screen 49 (and its note shown at a table only), fire
     * there at a table opens the players, fire on 50 whispers, the buddies' rows follow their
     * changes (a buddy's single change, 1295, comes without an event).
     */
    private void communityTick(int focused) {
        // entered is true in the first tick on a screen, including the first tick after coming
        // back to it.
        boolean entered = focused != shownScreen;
        shownScreen = focused;
        MenuItem root = getContainer();
        if (focused == SCREEN_CHAT && root != null) {
            // Opened from the table (also when back from the players): the table's chat.
            boolean atTable = connection.isAtTable() && findParentScreen(SCREEN_CHAT) == SCREEN_TABLE;
            if (entered && atTable) {
                state = STATE_TABLE;
            }
            if (entered) {
                // Away from a table, the note gets condition 0 and is updated, so it is not shown.
                MenuItem note = root.findChildById(TYPE_PARAGRAPH);
                if (note != null && !atTable) {
                    note.setCondition(0);
                    note.update(this);
                    invalidate();
                }
            }
            // The log is rebuilt on entering and whenever the connection thread flagged new lines;
            // the flag is cleared first, so lines arriving during the rebuild flag it again.
            if (entered || chatChanged) {
                chatChanged = false;
                showChatLog();
            }
            // Fire in the table's chat opens the players screen, and the keys are cleared so that
            // the press does nothing there.
            if (atTable && !messageShown && consumeHeldKey(0x10)) {
                consumeKeys();
                openScreen(SCREEN_PLAYERS);
            }
        } else if (chatChanged) {
            // Off the chat screen the flag is simply dropped, since the log is rebuilt on the next
            // entry anyway.
            chatChanged = false;
        }
        // On entering screen 50, each player row gets click action 62 and its label with the
        // ignored mark.
        if (entered && focused == SCREEN_WHISPER && root != null) {
            MenuItem list = root.findByFlags(MenuItem.FLAG_GROUP);
            for (int k = 0; list != null && k < list.getChildCount(); k++) {
                MenuItem entry = list.getChild(k);
                Player p = entry.getType() == TYPE_PLAYER ? Player.getPlayerById(entry.getCommandId() >> 10) : null;
                if (p != null) {
                    // Fire runs the entry's command (GameScreen's 62: whisper to him).
                    entry.setClickAction(62);
                    ((TextWidget) entry.getChild(0)).setValue(playerText(p));
                }
            }
            invalidate();
        }
        // The buddy screens are rebuilt whenever the roster text differs from the last fill, which
        // also catches changes that come without a BUDDIES event.
        if ((focused == SCREEN_BUDDIES || focused == SCREEN_BUDDY || focused == SCREEN_INVITE)
                && !buddyRows.equals(buddyRows(connection.getBuddyList()))) {
            setSelectedIndex(focused);
        }
    }
}
