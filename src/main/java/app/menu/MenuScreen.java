/*
 * Drives menu screens defined by data on top of GameCanvas: setSelectedIndex reads screen, item
 * and soft-key rows from ResourceManager tables under one resource id and builds a MenuItem tree
 * from them. Each behaviour is an int action whose low 10 bits pick a command and whose upper bits
 * carry a parameter; performAction runs it and evaluateCondition tests conditions, and commands
 * not handled here go to the superclass. Each tick, onUpdate turns keys into focus moves or
 * actions through updateFocus and updateNavigation, and paint draws the tree with a focus
 * highlight behind it. The first onTickEnd runs initialize, which loads five persisted option ints
 * from RMS record 0 and applies language and sound. Action 21 and destroy write the options back,
 * and subclasses supply the layout root, item slots and nav item types.
 */
package app.menu;

import core.GameCanvas;
import core.GameEngine;
import core.Rect;
import core.ResourceManager;
import core.graphics.Canvas2;
import core.platform.launch.AppLauncher;
import app.log.Log;
import text.LocaleSelector;
import text.Strings;
import ui.MenuItem;

import javax.microedition.midlet.MIDlet;

public abstract class MenuScreen extends GameCanvas {
    protected String[] titles;
    /**
     * Per screen index, the screen that action 18 returns to; moveToIndex writes it and -1 means
     * none is recorded.
     */
    private byte[] itemStates;
    /**
     * Per screen index, the select index of the item that last had focus, restored on re-entry
     * when the screen has flag 1; -1 means none.
     */
    private byte[] itemFlags;
    /**
     * Set by the first action 8 and afterwards holds the last ResourceManager.loadNextStep result;
     * paint draws the overlay only while it is true, and condition 4 needs it false.
     */
    private boolean loaded;
    /**
     * Shared by all instances; initialize sets it to the result of isLocaleAware.
     */
    private static boolean initDone;
    /**
     * getValue(resourceId, n) yields table n: table 0 is indexed by screen, table 1 lists items,
     * table 2 holds soft-key navigation rows, tables 3 and 4 feed MenuItem.setup, and 6 and 7 feed
     * MenuItem.setDefaults.
     */
    protected int resourceId;
    private int visualResId;
    private int previousIndex;
    /**
     * Current screen row, -1 until the first setSelectedIndex; paint and onUpdate do nothing while
     * it is negative.
     */
    private int selectedIndex;
    private MenuItem container;
    private MenuItem focusedItem;
    /**
     * Rows in navigation table 2 for the current screen's two soft-key items, -1 when the screen
     * defines none.
     */
    private int navPrevIndex;
    private int navNextIndex;
    private MenuItem navPrevItem;
    private MenuItem navNextItem;
    private int contentHeight;
    private int langSetting;
    protected Rect viewport;
    private Rect clipRect;
    /**
     * Five persisted ints from RMS record 0: index 1 drives sound, 3 the language and 4 the
     * orientation used by action 13; null until initialize runs.
     */
    private int[] options;
    private boolean initialized;
    /**
     * Chosen language index, -1 until one is chosen; condition 5 tests for that.
     */
    private int locale;
    /**
     * True while setSelectedIndex builds a screen, so that action 22 does not lay out a half-built
     * container.
     */
    private boolean rebuilding;

    /**
     * Returns the item that receives the two navigation items and whose height becomes the content
     * height, or null; it is called several times per rebuild and on resize.
     */
    protected abstract MenuItem layoutRoot(MenuItem container);

    /**
     * Returns the parent each placed item is added to; called once per item, with the container as
     * the first argument.
     */
    protected abstract MenuItem createSlot(MenuItem slot, MenuItem content);

    /**
     * Maps a navigation side, 0 for previous and 1 for next, to the type passed to MenuItem.init.
     */
    protected abstract int typeForId(int itemId);

    protected MenuScreen() {
        this.locale = -1;
        this.resourceId = -1;
        this.visualResId = -1;
        this.previousIndex = -1;
        this.selectedIndex = -1;
        this.navPrevIndex = -1;
        this.navNextIndex = -1;
        this.viewport = new Rect();
        this.clipRect = new Rect();
    }

    protected void onStart() {
        ResourceManager.loadBasePack(0);
        this.titles = new String[2];
        // Appending "" turns a missing property into the text "null" rather than a null reference,
        // so the toUpperCase below cannot throw.
        this.titles[0] = this.readAppProperty("MIDlet-Name") + "";
        this.titles[1] = this.readAppProperty("MIDlet-Version") + "";
        this.titles[0] = this.titles[0].toUpperCase();
        Strings.load(166);
    }

    protected final void onTickEnd() {
        // Runs initialize once, on the first tick end; initialize also sets the flag itself.
        if (!this.initialized) {
            this.initialize();
            this.initialized = true;
        }
    }

    protected final void onScreenSizeChanged(final int w, final int h) {
    	Log.info( "Menu: setViewport: " + 0 + " " + 0 + " " + w + " " + h );
    	
        // The whole screen becomes the viewport, and the container is laid out in a copy of it;
        // nav items are aligned again before that layout so it sees their values.
        this.viewport.set(0, 0, w, h);
        this.clipRect.copyFrom(this.viewport);
        this.clipRect.left += 0;
        this.clipRect.top += 0;
        this.clipRect.right -= 0;
        this.clipRect.bottom -= 0;
        if (this.container != null) {
            this.layoutNavItems(this.container);
            this.container.layout(this.clipRect, this);
        }
    }

    protected void refresh() {
        // Visual option texts are rewritten only once initialize has loaded the options; action 22
        // then lays out the container again.
        if (this.initialized) {
            this.updateVisualOptions();
        }
        this.performAction(22);
    }

    protected final void resetResource(final int appResId) {
        // Points resourceId at resource 181, whose tables setSelectedIndex, testItemFlag and the
        // navigation code read.
        this.resourceId = 181;
    }

    protected final void resetLanguageOption(final int appResId) {
        // Language resource passed to Strings.loadLanguage by action 11.
        this.langSetting = 173;
    }

    protected final void resetVisualOption(final int visualResId) {
        // Visual option table read by action 23 and updateVisualOptions.
        this.visualResId = 176;
    }

    protected void paint(final Canvas2 canvas) {
        // Draws nothing until a screen is selected.
        if (this.selectedIndex >= 0) {
            canvas.save();
            if (this.container != null) {
                // update returning true means the tree changed and needs a new layout before
                // drawing.
                if (this.container.update(this)) {
                    this.container.layout(this.clipRect, this);
                }
                // The group is scrolled so the focused item is in view, and the highlight is drawn
                // before the container so that items paint over it.
                if (this.focusedItem != null) {
                    final MenuItem item = this.container.findByFlags(MenuItem.FLAG_GROUP);
                    if (item != null) {
                        item.scrollTo(this.focusedItem);
                    }
                    this.paintItem(canvas, this.focusedItem);
                }
                this.container.paint(canvas);
            }
            canvas.restore();
            // The overlay is drawn outside the save/restore pair, and only while loaded is set.
            if (this.loaded) {
                this.paintOverlay(canvas);
            }
        }
    }

    public final MenuItem getFocusedItem() {
        return this.focusedItem;
    }

    protected void paintItem(final Canvas2 g, final MenuItem item) {
        // Default focus highlight: fills the item's bounds with a single solid colour; subclasses
        // may override it.
        final Rect bounds = item.getBounds();
        g.setColor(-65536);
        g.fillRect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
    }

    protected void paintOverlay(final Canvas2 g) {
    }

    protected void onUpdate() {
        if (this.selectedIndex >= 0) {
            this.updateFocus();
        }
    }

    protected void runItemExit(final MenuItem item) {
        this.performAction(item.getExitAction());
    }

    protected void setFocusedItem(final MenuItem item) {
        // Disabled items and the already focused item are ignored, so exit and enter actions run
        // once per real focus change: the old item's exit action first, then the new item's enter
        // action.
        if (item.isEnabled() && item != this.focusedItem) {
            if (this.focusedItem != null) {
                this.runItemExit(this.focusedItem);
            }
            this.performAction(item.getEnterAction());
            this.focusedItem = item;
            // The static MenuItem.currentFocus mirrors the focused item.
            MenuItem.currentFocus = this.focusedItem;
        }
    }

    private void tryActivate(final MenuItem item) {
        if (item != null && item.isEnabled()) {
            this.dispatchItemAction(item);
        }
    }

    protected void dispatchItemAction(final MenuItem item) {
        // Severity 0 makes Log throw, so a selectable item whose click action is command 9 fails
        // here; command 9 activates the focused item again, which would dispatch this same click.
        final int action = item.getClickAction();
        final int command = action & 0x3FF;
        if (command == 9 && item.isSelectable()) {
            Log.log("ACTION_SELECT can't be used as click action for selectable menu items!", 0);
        }
        this.performAction(item.getClickAction());
    }

    /**
     * With a FLAG_GROUP item that holds no selectable item, up and down scroll the group; with
     * selectable items, focus moves between them; without a group only the action key works.
     * Navigation soft keys are handled last in every case.
     */
    protected final void updateFocus() {
        if (this.container != null) {
            final MenuItem menuFocusGroup = this.container.findByFlags(MenuItem.FLAG_GROUP);
            if (menuFocusGroup != null) {
                // Screen flag 2 makes focus follow the group's active child.
                if (this.testItemFlag(this.selectedIndex, 2)) {
                    final MenuItem item = menuFocusGroup.getActiveChild();
                    if (item != null && item != this.focusedItem) {
                        this.setFocusedItem(item);
                    }
                }
                if (menuFocusGroup.findByFlags(MenuItem.FLAG_SELECTABLE) == null) {
                    if (consumeUpKey()) {
                        menuFocusGroup.scrollBack();
                    }
                    else if (consumeDownKey()) {
                        menuFocusGroup.scrollForward();
                    }
                    else if (!consumeLeftKey() && !consumeRightKey() && consumeActionKey()) {
                        this.tryActivate(this.focusedItem);
                    }
                }
                else if (this.focusedItem != null) {
                    // A parent whose low 8 layout bits equal LAYOUT_GRID takes up and down as
                    // vertical moves and left and right as previous and next; in other layouts up
                    // and down step to previous and next, and left and right are consumed with no
                    // effect.
                    Boolean layout = false;
                    if (this.focusedItem.getParent() != null) {
                        layout = (0xFF & this.focusedItem.getParent().getLayout()) == MenuItem.LAYOUT_GRID;
                    }
                    if (consumeUpKey()) {
                        final MenuItem item = layout ? this.focusedItem.findAbove(40) : this.focusedItem.findPrevious(40);
                        if (item != null) {
                            this.setFocusedItem(item);
                        }
                    }
                    else if (consumeDownKey()) {
                        final MenuItem item = layout ? this.focusedItem.findBelow(40) : this.focusedItem.findNext(40);
                        if (item != null) {
                            this.setFocusedItem(item);
                        }
                    }
                    else if (consumeLeftKey()) {
                        if (layout) {
                            final MenuItem item = this.focusedItem.findPrevious(40);
                            if (item != null) {
                                this.setFocusedItem(item);
                            }
                        }
                    }
                    else if (consumeRightKey()) {
                        if (layout) {
                            final MenuItem item = this.focusedItem.findNext(40);
                            if (item != null) {
                                this.setFocusedItem(item);
                            }
                        }
                    }
                    else if (consumeActionKey()) {
                        this.tryActivate(this.focusedItem);
                    }
                }
            }
            else if (this.focusedItem != null) {
                if (consumeActionKey()) {
                    this.tryActivate(this.focusedItem);
                }
            }
            this.updateNavigation();
        }
    }

    /**
     * Fires the click action of the previous or next navigation row when its key is queued and the
     * row's condition column passes. A queued previous key is checked first and excludes the next
     * key in that tick, and all queued keys are taken afterwards.
     */
    protected void updateNavigation() {
        final int rid = ResourceManager.getValue(this.resourceId, 2);
        if (this.consumeQueuedKey(131072)) {
            if (this.navPrevIndex >= 0 && this.evaluateCondition(ResourceManager.getValueAt(rid, this.navPrevIndex, 4))) {
                this.performAction(ResourceManager.getValueAt(rid, this.navPrevIndex, 3));
            }
        }
        else if (this.consumeQueuedKey(1310720) && this.navNextIndex >= 0 && this.evaluateCondition(ResourceManager.getValueAt(rid, this.navNextIndex, 4))) {
            this.performAction(ResourceManager.getValueAt(rid, this.navNextIndex, 3));
        }
        this.takeQueuedKeys();
    }

    public boolean evaluateCondition(final int action) {
        // Only the low 10 bits select the condition; commands other than 4 and 5 go to the
        // superclass.
        switch (action & 0x3FF) {
            case 4: {
                return !this.loaded && ResourceManager.isLoadReady();
            }
            case 5: {
                // True while no language has been chosen.
                return this.locale < 0;
            }
            default: {
                return super.evaluateCondition(action);
            }
        }
    }

    public void performAction(final int action) {
        // The command is in bits 0 to 9 and the parameter above them: for example (3 << 10) | 16 =
        // 3088 gives command 16 with param 3, which switches to screen 3.
        int param = action >> 10;
        int followUpAction = action;
        switch (action & 0x3FF) {
            case 1: {
                // Timer 0 gets 2000 and timer 1 gets 6000; any other param is passed with a delay
                // of 0.
                int delay = 0;
                switch (param) {
                    case 0: {
                        delay = 2000;
                        break;
                    }
                    case 1: {
                        delay = 6000;
                        break;
                    }
                }
                this.setTimer(param, delay);
                break;
            }
            case 8: {
                // The first action 8 only sets loaded; later ones run load steps unless the
                // current screen has flag 4.
                if (!this.loaded) {
                    this.loaded = true;
                    break;
                }
                if (!this.testItemFlag(this.selectedIndex, 4)) {
                    final long t = System.currentTimeMillis();
                    // Runs at most 20 loadNextStep calls and stops as soon as one returns false;
                    // --l is evaluated before loaded, so 20 - l is the number of calls made, e.g.
                    // a first call returning false leaves l at 19 and logs 1.
                    int l = 20;
                    do {
                        this.loaded = ResourceManager.loadNextStep();
                    } while (--l > 0 && this.loaded);
                    Log.info("loaded " + (20 - l) + " took " + (System.currentTimeMillis() - t));
                    break;
                }
                break;
            }
            case 9: {
                this.tryActivate(this.focusedItem);
                break;
            }
            case 10: {
                this.stop();
                break;
            }
            case 11: {
                // Param 5 stands for the current language, clamped to 0 when none is set.
                if (param == 5) {
                    param = Math.max(0, this.locale);
                }
                this.setLanguage(param);
                Strings.loadLanguage(0, param, this.langSetting);
                break;
            }
            case 12: {
                this.setSoundEnabled(param != 0);
                break;
            }
            case 13: {
                // Orientation comes from option 4, not from the action's param.
                this.setOrientation(this.getOption(4));
                break;
            }
            case 14: {
                this.setOption(1, param);
                this.setSoundEnabled(param != 0);
                break;
            }
            case 15: {
                Strings.applyLanguage(this.locale);
                this.refresh();
                break;
            }
            case 16: {
                this.setSelectedIndex(param);
                break;
            }
            case 17: {
                this.moveToIndex(param);
                break;
            }
            case 18: {
                // Back action: with screen flag 1 the focused item's select index is saved for
                // re-entry, otherwise this screen's saved focus is cleared; the screen recorded by
                // moveToIndex is then shown through setSelectedIndex, so no new return entry is
                // written.
                if (this.testItemFlag(this.selectedIndex, 1)) {
                    this.saveFocusedFlag();
                }
                else {
                    this.itemFlags[this.selectedIndex] = -1;
                }
                this.setSelectedIndex(this.itemStates[this.selectedIndex]);
                break;
            }
            case 19: {
                ResourceManager.preload(param);
                break;
            }
            case 20: {
                ResourceManager.unload(param);
                break;
            }
            case 21: {
                applyOptions(0, this.options);
                break;
            }
            case 22: {
                // Skipped while setSelectedIndex is rebuilding, since that method lays out the
                // container itself at the end.
                if (!this.rebuilding && this.container != null) {
                    this.container.layout(this.clipRect, this);
                    break;
                }
                break;
            }
            case 23: {
                // Toggles option param between its off and on values: 0 and 1 by default, or
                // columns 6 and 5 of the visual option row whose column 0 equals the key, with
                // column 7 as a follow-up command.
                int off = 0;
                final int key = param;
                final int value = this.getOption(key);
                int on = 1;
                int followUpCommand = 0;
                if (this.visualResId >= 0) {
                    final int i = ResourceManager.findValue(this.visualResId, 0, key);
                    if (i >= 0) {
                        if (ResourceManager.getValueAt(this.visualResId, i, 2) != 0) {
                            Log.info("Only boolean visual options are implemented for now!");
                        }
                        on = ResourceManager.getValueAt(this.visualResId, i, 5);
                        off = ResourceManager.getValueAt(this.visualResId, i, 6);
                        followUpCommand = ResourceManager.getValueAt(this.visualResId, i, 7);
                    }
                }
                // Any value other than off becomes off, so a value outside the pair resets to off.
                final int newVal = (value == off) ? on : off;
                this.setOption(key, newVal);
                if (value != newVal) {
                    // The follow-up gets the new value as its param: newVal 1 with follow-up
                    // command 12 gives (1 << 10) | 12 = 1036, which turns sound on through command
                    // 12.
                    followUpAction = (newVal << 10 | followUpCommand);
                    this.performAction(followUpAction);
                }
                // Texts are rewritten even when the value did not change.
                this.updateVisualOptions();
                break;
            }
            default: {
                super.performAction(action);
                break;
            }
        }
    }

    protected final void setItemFlag(final int id, final int flag) {
        // Stored as a byte, like the select indices saveFocusedFlag writes.
        this.itemFlags[id] = (byte)flag;
    }

    private void saveFocusedFlag() {
        // Only items that have a select index are remembered.
        if (this.focusedItem != null && this.focusedItem.hasSelectIndex()) {
            this.itemFlags[this.selectedIndex] = (byte)this.focusedItem.getSelectIndex();
        }
    }

    /**
     * Forward navigation: records the current screen as the new screen's return target, e.g. going
     * from screen 2 to 5 sets itemStates[5] = 2, so action 18 on screen 5 returns to 2. itemStates
     * must already exist, so a screen must have been selected before.
     */
    protected final void moveToIndex(final int newIndex) {
        if (newIndex != this.selectedIndex) {
            this.itemStates[newIndex] = (byte)this.selectedIndex;
            this.saveFocusedFlag();
            this.setSelectedIndex(newIndex);
        }
    }

    private boolean testItemFlag(final int index, final int flag) {
        // Reads column 6 of the screen row as bits: 1 remembers focus, 2 makes focus follow the
        // group's active child, 4 skips load steps in action 8.
        final int ri = ResourceManager.getValue(this.resourceId, 0);
        return (ResourceManager.getValueAt(ri, index, 6) & flag) != 0x0;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final int getPreviousIndex() {
        return this.previousIndex;
    }

    protected final MenuItem getContainer() {
        return this.container;
    }

    public final void setItemState(final int index, final int itemState) {
        this.itemStates[index] = (byte)itemState;
    }

    public final int getItemState(final int index) {
        return this.itemStates[index];
    }

    /**
     * Called at the start of each screen switch, before anything is torn down, with oldIndex -1
     * the first time.
     */
    protected void onSelectionChanged(final int oldIndex, final int newIndex) {
    }

    /**
     * Called after the new screen is built, focused and laid out.
     */
    protected void onIndexChanged(final int index) {
    }

    /**
     * Rebuilds the whole item tree for screen index: runs the old screen's exit action (column 4),
     * destroys the old tree, runs the new screen's enter action (column 3), creates one item for
     * each row of table 1 whose column 8 equals index, then adds navigation items, restores focus
     * and lays out.
     */
    protected final void setSelectedIndex(final int index) {
        this.rebuilding = true;
        this.onSelectionChanged(this.selectedIndex, index);
        int ri = ResourceManager.getValue(this.resourceId, 0);
        // Created once, sized to the height of the screen table and filled with -1, then kept
        // across switches so that return targets and saved focus survive.
        if (this.itemStates == null) {
            MenuItem.setDefaults(ResourceManager.getValue(this.resourceId, 6), ResourceManager.getValue(this.resourceId, 7));
            final int n = ResourceManager.getHeight(ri);
            this.itemStates = new byte[n];
            this.itemFlags = new byte[n];
            ResourceManager.fill(this.itemStates, (byte)(-1));
            ResourceManager.fill(this.itemFlags, (byte)(-1));
        }
        // There is no exit action on the first switch, when selectedIndex is still -1.
        if (this.selectedIndex >= 0) {
            ri = ResourceManager.getValue(this.resourceId, 0);
            this.performAction(ResourceManager.getValueAt(ri, this.selectedIndex, 4));
        }
        if (this.container != null && null != this.container) {
            this.container.destroy();
        }
        this.container = null;
        this.focusedItem = null;
        this.navNextItem = null;
        this.navPrevItem = (this.navNextItem = null);
        this.navPrevIndex = (this.navNextIndex = -1);
        // selectedIndex changes only after the exit action, so that action still runs with the old
        // screen current.
        this.previousIndex = this.selectedIndex;
        this.selectedIndex = index;
        ri = ResourceManager.getValue(this.resourceId, 0);
        final int types = ResourceManager.getValue(this.resourceId, 3);
        final int templates = ResourceManager.getValue(this.resourceId, 4);
        // The enter action runs while container and focusedItem are null.
        this.performAction(ResourceManager.getValueAt(ri, this.selectedIndex, 3));
        final int flags = ResourceManager.getValueAt(ri, this.selectedIndex, 0);
        this.container = this.createItem();
        this.container.setup(types, templates, flags);
        final MenuItem root = this.container;
        int selectIndex = 0;
        final int listId = ResourceManager.getValue(this.resourceId, 1);
        final int height = ResourceManager.getHeight(listId);
        for (int i = 0; i < height; ++i) {
            int screen = -1;
            screen = ResourceManager.getValueAt(listId, i, 8);
            // Items are placed in table order, and placeItem numbers the selectable ones 0, 1, 2
            // and so on.
            if (screen == this.selectedIndex) {
                final MenuItem item = this.createItem();
                item.setup(types, templates, ResourceManager.getValueAt(listId, i, 0));
                item.setClickAction(ResourceManager.getValueAt(listId, i, 5));
                item.setEnterAction(ResourceManager.getValueAt(listId, i, 3));
                item.setExitAction(ResourceManager.getValueAt(listId, i, 4));
                item.setStyle(ResourceManager.getValueAt(listId, i, 6));
                item.setCondition(ResourceManager.getValueAt(listId, i, 7));
                final int imageId = ResourceManager.getValueAt(listId, i, 2);
                final int textId = ResourceManager.getValueAt(listId, i, 1);
                // A negative image id means no image; a text id of -1 means no text.
                if (imageId >= 0) {
                    item.setImage(imageId);
                }
                if (textId != -1) {
                    item.setText(textId);
                }
                selectIndex = this.placeItem(root, item, selectIndex);
            }
        }
        final int option = ResourceManager.getValueAt(ri, this.selectedIndex, 5);
        this.onItemAdded(root, this.selectedIndex);
        // Column 5 of the screen row, when not negative, is handed to onItemOptionSet.
        if (option >= 0) {
            this.onItemOptionSet(root, this.selectedIndex, option);
        }
        root.update(this);
        this.navPrevIndex = ResourceManager.getValueAt(ri, this.selectedIndex, 1);
        this.navNextIndex = ResourceManager.getValueAt(ri, this.selectedIndex, 2);
        this.navPrevItem = this.buildNavItem(types, this.navPrevIndex, 0);
        this.navNextItem = this.buildNavItem(types, this.navNextIndex, 1);
        MenuItem menuRoot;
        // Nav items join the tree only when the subclass returns a layout root.
        if ((menuRoot = this.layoutRoot(this.container)) != null) {
            menuRoot.addChild(this.navPrevItem);
            menuRoot.addChild(this.navNextItem);
        }
        this.layoutNavItems(this.container);
        MenuItem focus = null;
        // With screen flag 1 the item whose select index was saved for this screen is looked up; a
        // missing, disabled or unselectable result falls back to findByFlags(40).
        if (this.testItemFlag(this.selectedIndex, 1)) {
            final int flag = this.itemFlags[this.selectedIndex];
            if (flag >= 0) {
                focus = this.container.findBySelectIndex(flag);
            }
        }
        if (focus == null || !focus.isEnabled() || !focus.isSelectable()) {
            focus = this.container.findByFlags(40);
        }
        if (focus != null) {
            // setFocusedItem runs the focus target's enter action here, after the screen's enter
            // action.
            this.setFocusedItem(focus);
        }
        this.container.layout(this.clipRect, this);
        // rebuilding is cleared only after the final layout, so an action 22 fired by enter
        // actions during the build did nothing.
        this.rebuilding = false;
        this.contentHeight = 0;
        MenuItem menuRoot2;
        if ((menuRoot2 = this.layoutRoot(this.container)) != null) {
            this.contentHeight = menuRoot2.getBounds().getHeight();
        }
        this.onIndexChanged(this.selectedIndex);
        this.takeQueuedKeys();
        this.pollAnyKey();
    }

    protected final int getContentHeight() {
        return this.contentHeight;
    }

    protected final int placeItem(final MenuItem root, final MenuItem item, final int index) {
        // Gives the running select index to selectable items only: with index 2, a selectable item
        // gets 2 and 3 is returned, while a non-selectable item leaves 2 for the next item.
        int prevIndex = index;
        if (item.isSelectable()) {
            item.setSelectIndex(prevIndex++);
        }
        final MenuItem slot = this.createSlot(root, item);
        slot.addChild(item);
        item.update(this);
        return prevIndex;
    }

    protected void onItemAdded(final MenuItem container, final int index) {
    }

    protected void onItemOptionSet(final MenuItem root, final int index, final int option) {
    }

    protected MenuItem createItem() {
        return new MenuItem();
    }

    /**
     * Builds a soft-key item from row index of navigation table 2 (column 2 icon, 1 label, 3 click
     * action, 4 condition) using the type typeForId gives for side; a negative index returns null.
     */
    private MenuItem buildNavItem(final int types, final int index, final int side) {
        final int rid = ResourceManager.getValue(this.resourceId, 2);
        if (index >= 0) {
            final MenuItem item = new MenuItem();
            item.init(types, this.typeForId(side));
            item.setIcon(ResourceManager.getValueAt(rid, index, 2));
            item.setLabel(ResourceManager.getValueAt(rid, index, 1));
            item.setClickAction(ResourceManager.getValueAt(rid, index, 3));
            item.setCondition(ResourceManager.getValueAt(rid, index, 4));
            return item;
        }
        return null;
    }

    /**
     * Aligns the previous item with 36 and the next item with 40, and gives the layout root 36 &
     * 40 = 32, unless only one nav item exists, in which case the root takes that item's value.
     */
    private void layoutNavItems(final MenuItem root) {
        if (this.navPrevItem != null) {
            this.navPrevItem.setAlignment(getNavMargin(0));
            this.navPrevItem.setAnchor(getNavMargin(0));
        }
        if (this.navNextItem != null) {
            this.navNextItem.setAlignment(getNavMargin(1));
            this.navNextItem.setAnchor(getNavMargin(1));
        }
        MenuItem menuRoot;
        if ((menuRoot = this.layoutRoot(root)) != null) {
            int prevMax = getNavMargin(0);
            int nextMax = getNavMargin(1);
            int margin = prevMax & nextMax;
            if (this.navNextItem == null && this.navPrevItem != null) {
                margin = this.navPrevItem.getAlignment();
            }
            if (this.navPrevItem == null && this.navNextItem != null) {
                margin = this.navNextItem.getAlignment();
            }
            menuRoot.setAlignment(margin);
            menuRoot.setAnchor(margin);
        }
    }

    private static int getNavMargin(final int side) {
        return (side == 1) ? 40 : 36;
    }

    /**
     * Defaults are zeros with language -1, meaning none chosen; an existing array keeps its other
     * values.
     */
    private void initOptions(final boolean apply) {
        if (this.options == null) {
            this.options = new int[5];
        }
        this.options[3] = -1;
    }

    public final int getOption(final int id) {
        // Needs options loaded by initialize; reading index 3 directly only logs a warning
        // pointing to getLanguage and setLanguage.
        if (3 == id) {
            Log.info("WARNING: language option accessed directly! Use get/setLanguage instead!");
        }
        return this.options[id];
    }

    /**
     * Marks RMS record 0 dirty only when the value changes; applyOptions does the actual write.
     */
    private void setOption(final int id, final int value) {
        if (this.options[id] != value) {
            ResourceManager.markRmsDirty(0);
            this.options[id] = value;
        }
    }

    /**
     * For each row of the visual option table (column 0 option id, 1 target text id, 3 and 4 on
     * and off text ids, 5 and 6 on and off values), replaces the target text with the text for the
     * current value; a value matching neither is only logged.
     */
    protected final void updateVisualOptions() {
        if (this.visualResId >= 0 && ResourceManager.isPresent(this.visualResId)) {
            final int n = ResourceManager.getHeight(this.visualResId);
            for (int i = 0; i < n; ++i) {
                if (ResourceManager.getValueAt(this.visualResId, i, 2) != 0) {
                    Log.info("Only boolean visual options are implemented for now!");
                }
                final int id = ResourceManager.getValueAt(this.visualResId, i, 0);
                final int on = ResourceManager.getValueAt(this.visualResId, i, 5);
                final int off = ResourceManager.getValueAt(this.visualResId, i, 6);
                final int target = ResourceManager.getValueAt(this.visualResId, i, 1);
                final int onText = ResourceManager.getValueAt(this.visualResId, i, 3);
                final int offText = ResourceManager.getValueAt(this.visualResId, i, 4);
                final int value = this.getOption(id);
                // A target of -1 is reported and skipped; other negative targets are skipped
                // without a message.
                if (target == -1) {
                    Log.info("E> No base text ID for visual option!");
                }
                if (target >= 0) {
                    if (value == on) {
                        Strings.replaceText(target, onText);
                    }
                    else if (value == off) {
                        Strings.replaceText(target, offText);
                    }
                    else {
                        Log.info("Illegal value for option: " + Strings.getText(target));
                    }
                }
            }
        }
    }

    protected void onBeforeInit() {
    }

    protected boolean isLocaleAware() {
        return true;
    }

    /**
     * Order matters: the hook runs first, options are loaded before locale and sound are read, and
     * initialized stays false until the end, so setLanguage here changes locale without writing
     * option 3 and refresh only lays out.
     */
    protected final void initialize() {
        this.onBeforeInit();
        MenuScreen.initDone = true;
        // ResourceManager is disabled when the subclass is not locale aware, and initDone ends up
        // equal to isLocaleAware().
        ResourceManager.setDisabled(!(MenuScreen.initDone = this.isLocaleAware()));
        this.options = ResourceManager.getRmsInts(0);
        // Missing data or an RMS status of 1 gives defaults; a record of the wrong length is
        // cleared, rebuilt and marked dirty so that it is written back.
        if (this.options == null || ResourceManager.takeRmsStatus() == 1) {
            this.initOptions(true);
        }
        else if (this.options.length != 5) {
            ResourceManager.clearRms(0);
            this.options = null;
            this.initOptions(true);
            ResourceManager.markRmsDirty(0);
        }
        this.locale = this.options[3];
        final int language = new LocaleSelector().select(this.getMidlet(), Strings.getLanguages(), this.locale, true);
        // The selector's result is applied only when the descriptor has a Force-Locale property;
        // otherwise the saved locale, possibly -1, stays.
        if (language >= 0 && ((MIDlet)this.getMidlet()).getAppProperty("Force-Locale") != null) {
            this.setLanguage(language);
            Strings.applyLanguage(language);
            this.refresh();
        }
        // Sound is on for any nonzero option 1.
        this.setSoundEnabled(this.getOption(1) != 0);
        this.initialized = true;
    }

    protected final int getLanguage() {
        return this.locale;
    }

    protected final void setLanguage(final int locale) {
        this.locale = locale;
        // Before initialize finishes only the field changes; afterwards the value is also stored
        // as option 3.
        if (this.initialized) {
            this.setOption(3, locale);
        }
    }

    /**
     * Launches the named integration through AppLauncher and stops the engine only if the launch
     * returns true; any exception is swallowed and the app keeps running.
     */
    public static final void stopMidlet(final String integrationName) {
        try {
            if (!AppLauncher.launch(GameEngine.getInstance().getMidlet(), integrationName)) {
                return;
            }
            GameEngine.getInstance().stop();
        }
        catch (Exception ex) {}
    }

    /**
     * Returns the descriptor property with surrounding whitespace trimmed, or null when there is
     * no MIDlet or no such property.
     */
    public final String readAppProperty(final String propKey) {
        String value = null;
        MIDlet mid;
        if ((mid = this.getMidlet()) != null) {
            value = mid.getAppProperty(propKey);
            if (value != null) {
                value = value.trim();
            }
        }
        return value;
    }

    /**
     * Stores the ints in RMS record opti and flushes that record at once.
     */
    protected static void applyOptions(final int opti, final int[] olist) {
        ResourceManager.setRmsInts(opti, olist);
        ResourceManager.flushRms(opti);
    }

    protected void destroy() {
        // Saves options before the superclass tears down, once initialize has created them.
        if (this.options != null) {
            applyOptions(0, this.options);
        }
        super.destroy();
    }

    protected static boolean isInitDone() {
        return MenuScreen.initDone;
    }

    static {
        MenuScreen.initDone = false;
    }
}
