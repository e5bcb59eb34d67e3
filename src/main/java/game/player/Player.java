/*
 * Keeps up to nine player records in a static slot table, with slot 0 as the local player, and
 * tracks each record's seat, id, name, cards, bet state and appearance. Betting methods update
 * state, betAmount and timestamp, then forward an event code to the PokerGame instance when one
 * exists. Appearance is seven nodes scored against 18 rows of resource table 184 to choose an
 * image id plus gender and custom bits. Customizing must open with beginCustomize, which points
 * nodes at a shared static gender buffer, and close with endCustomize, which points nodes back at
 * savedNodes; resetCustomizeMenu is only valid between the two.
 */
package game.player;

import app.log.Log;
import core.ResourceManager;
import text.Strings;
import game.poker.PokerGame;
import jci.net.GameController;

public final class Player {
  /**
   * A null entry is a free slot. Lookups scan all nine entries in index order, and createPlayer
   * fills the lowest free index.
   */
  private static Player[] players = new Player[9];

  private String name;
  private byte[] holeCards;
  /**
   * Seven card values; bit idx of slotFlags is set by setSlot when slots[idx] equals one of this
   * player's hole cards.
   */
  private byte[] slots;
  private byte slotFlags;
  private byte playerId;
  private long timestamp;
  private long value;
  private long betAmount;
  /**
   * Codes as set here: 1 after reset, 3 check, 4 call, 5 raise, 6 all-in, 8 fold, 10 and 11
   * blinds; 0 and 8 count as out of the hand.
   */
  private int state;
  private int previousState;
  private boolean ignored;
  private int seat;
  private int playerIndex;
  /**
   * Bits 0 and 1 hold the gender (must sum to 1 or 2), bits 2 to 4 (mask 28) hold the custom bits;
   * the constructor's 5 means gender 1 with custom bits 4.
   */
  private int genderBits;

  /**
   * Points at savedNodes, or at the static buffer for the current gender while customizing;
   * endCustomize and resetCustomizeMenu test that by reference.
   */
  private int[] nodes;
  private int[] savedNodes;
  /**
   * Shared by every player and created once, by the first constructor call.
   */
  private static int[] maleNodes;
  private static int[] femaleNodes;
  private int savedGender;
  private int imageId;
  private boolean customized;
  private int phase = 0;

  /**
   * Seven entries of -1 except the first two: 6 and 50 when female is true, 0 and 2 otherwise.
   */
  private static int[] defaultNodes(boolean female) {
    int[] nodes = new int[7];
    ResourceManager.fill(nodes, -1);
    nodes[0] = female ? 6 : 0;
    nodes[1] = female ? 50 : 2;
    return nodes;
  }

  private static void copyNodes(int[] src, int[] dst) {
    System.arraycopy(src, 0, dst, 0, 7);
  }

  /**
   * Gender 1 selects maleNodes; any other value selects femaleNodes.
   */
  private int[] getCustomizeNodes() {
    if (getGender() == 1) return maleNodes;
    return femaleNodes;
  }
   public final int getNode(int i) { return nodes[i]; }
   public final int[] getSavedNodes() { return savedNodes; }
   public final int[] getNodes() { return nodes; }

  /**
   * reset must run first because it builds the card arrays; its setState(1) also moves the default
   * 0 into previousState. nodes and savedNodes start as the same array.
   */
  private Player(int i) {
    reset();
    playerIndex = i;
    ignored = false;
    customized = false;
    genderBits = 5;
    savedGender = getGender();
    savedNodes = defaultNodes(false);
    nodes = savedNodes;
    if (maleNodes == null) {
      maleNodes = defaultNodes(false);
      femaleNodes = defaultNodes(true);
    }
    imageId = 135;
  }

  public final boolean isLocal() { return playerIndex == 0; }

  private int getGender() {
    // Adds the two low bits, so genderBits 5 gives 0 + 1 = 1.
    int i = genderBits & 2;
    i += genderBits & 1;
    Log.checkAssertion(i == 2 || i == 1, "E> Invalid gender!");
    return i;
  }

  private void setCustomBits(int i) {
    // Clears bits 2 to 4 and copies only those from i, keeping the gender: genderBits 5 with i =
    // 10 gives 1 | 8 = 9.
    genderBits &= ~28;
    genderBits |= i & 28;
  }

  public final void setGender(int i) {
    int gender = getGender();
    // Only the low two bits of i are used, so a full flags value such as 9 sets gender 1.
    i &= 3;
    if (i != gender) {
      genderBits &= ~3;
      genderBits |= i;
    }
  }

  public final void beginCustomize() {
    // Copies the current look into the gender buffer before switching to it, so the menu starts
    // from it while savedNodes stays untouched for hasUnsavedChanges.
    int[] cur = getCustomizeNodes();
    copyNodes(nodes, cur);
    nodes = cur;
    savedGender = getGender();
  }

  public static int findNodeIndex(int imageId) {
    int result = -1;
    // Compares column 0 of each of the 18 rows and stops at the first match; returns -1 when none
    // matches.
    for (int i = 0; i < 18 && result == -1; i++) {
      int id = ResourceManager.getValueAt(184, i, 0);
      if (id == imageId) result = i;
    }
    return result;
  }

  /**
   * Copies columns 1 to 7 of row idx into nodeArray[0] to nodeArray[6]; idx must be a valid row.
   */
  public static void loadNodeValues(int idx, int[] nodeArray) {
    nodeArray[0] = ResourceManager.getValueAt(184, idx, 1);
    nodeArray[1] = ResourceManager.getValueAt(184, idx, 2);
    nodeArray[2] = ResourceManager.getValueAt(184, idx, 3);
    nodeArray[3] = ResourceManager.getValueAt(184, idx, 4);
    nodeArray[4] = ResourceManager.getValueAt(184, idx, 5);
    nodeArray[5] = ResourceManager.getValueAt(184, idx, 6);
    nodeArray[6] = ResourceManager.getValueAt(184, idx, 7);
  }

  // Scores each entry with matching gender and custom bits; the second node weighs most.
  private static int findBestMatch(int[] nodes) {
    int bestIdx = -1;
    int bestScore = 0;
    for (int i = 0; i < 18; i++) {
      int score = 1;
      int ref = nodes[0];
      // A negative first node is read as row 0, so it can index table 171.
      if (ref < 0) ref = 0;
      int targetFlags = ResourceManager.getValueAt(171, ref, 1);
      int curFlags = ResourceManager.getValueAt(184, i, 8);
      // Rows are skipped unless their gender and custom bits equal those in table 171's row for
      // the first node.
      if ((targetFlags & 1) + (targetFlags & 2) != (curFlags & 1) + (curFlags & 2) ||
          customBits(targetFlags) != customBits(curFlags))
        continue;
      // A match on nodes[1] adds 8, more than the other six checks can add together, so it decides
      // the result unless every row fails it.
      if (nodes[1] == ResourceManager.getValueAt(184, i, 2)) score += 8;
      if (nodes[5] == ResourceManager.getValueAt(184, i, 1)) score++;
      if (nodes[3] == ResourceManager.getValueAt(184, i, 4)) score++;
      if (nodes[2] == ResourceManager.getValueAt(184, i, 3)) score++;
      if (nodes[6] == ResourceManager.getValueAt(184, i, 7)) score++;
      if (ref == ResourceManager.getValueAt(184, i, 1)) score++;
      if (nodes[4] == ResourceManager.getValueAt(184, i, 5)) score++;
      // Strict comparison keeps the earliest row on ties; every row kept scores at least 1, so it
      // beats the starting 0.
      if (score > bestScore) {
        bestScore = score;
        bestIdx = i;
      }
    }
    Log.info("getBestMatchNodes : img=" + bestIdx + " -> "
        + nodes[0] + " " + nodes[1] + " " + nodes[2] + " "
        + nodes[3] + " " + nodes[4] + " " + nodes[5] + " " + nodes[6]);
    return bestIdx;
  }

  public final boolean hasUnsavedChanges() {
    return differsFromSaved(nodes);
  }

  /**
   * Compares the first seven entries and returns true at the first difference.
   */
  public final boolean differsFromSaved(int[] nodes) {
    int i = 0;
    while (i < 7) {
      if (nodes[i] != savedNodes[i]) return true;
      i++;
    }
    return false;
  }

  public final void endCustomize(boolean committed) {
    Log.checkAssertion(nodes == getCustomizeNodes(),
        "E> customizeOnMenuEnd should only be called from within the customization menu!");
    // Copies the menu buffer back, then overwrites savedNodes with the table row of the current
    // imageId, so the saved look follows imageId; the row's column 8 supplies the custom and
    // gender bits.
    copyNodes(nodes, savedNodes);
    nodes = savedNodes;
    int idx = findNodeIndex(imageId);
    loadNodeValues(idx, this.nodes);
    Log.info("setCostomizationNodes : img=" + imageId + " -> "
        + this.nodes[0] + " " + this.nodes[1] + " " + this.nodes[2] + " "
        + this.nodes[3] + " " + this.nodes[4] + " "
        + this.nodes[5] + " " + this.nodes[6]);
    int customBitsVal = ResourceManager.getValueAt(184, idx, 8);
    setCustomBits(customBitsVal);
    setGender(customBitsVal);
    // When committed, reruns matching on the reloaded nodes, which also sets customized to true.
    if (committed) applyNodes(nodes, true);
  }

  public final void applyNodes(int[] nodeArray, boolean flag) {
    Log.info("customizeApply : seat:" + seat + " name:" + name);
    // nodeArray may be the same array as nodes, as when endCustomize passes nodes; the copy below
    // then rewrites values in place.
    Log.checkAssertion(nodeArray != null && nodeArray.length == 7, "wrong array");
    Log.info(" Nodes: " + nodeArray[0] + " " + nodeArray[1] + " " + nodeArray[2] + " " +
             nodeArray[3] + " " + nodeArray[4] + " " + nodeArray[5] + " " + nodeArray[6]);
    // Stays true only while every entry is -1.
    boolean allMinusOne = true;
    for (int i = 0; allMinusOne && i < 7; i++) {
      allMinusOne = (nodeArray[i] == -1);
    }
    if (allMinusOne) {
      // An all -1 array falls back to the current gender's customize buffer.
      applyNodes(getCustomizeNodes(), flag);
    } else {
      for (int i = 0; i < 7; i++) {
        if (i >= nodeArray.length) nodes[i] = -1;
        else nodes[i] = nodeArray[i];
      }
      // The best row then sets imageId and the custom and gender bits from its column 8.
      int matchIdx = findBestMatch(nodes);
      int newImg = ResourceManager.getValueAt(184, matchIdx, 0);
      int newFlags = ResourceManager.getValueAt(184, matchIdx, 8);
      imageId = newImg;
      setCustomBits(newFlags);
      setGender(newFlags);
      customized = flag;
    }
  }

  public final boolean isCustomized() { return customized; }
  public final void markCustomized(boolean flag) { customized = flag; }

  public final void resetCustomizeMenu() {
    Log.checkAssertion(nodes == getCustomizeNodes(),
        "E> customizeMenuReset should only be called from within the customization menu!");
    // savedGender comes from this player's last beginCustomize or its constructor. It must be
    // restored before getCustomizeNodes so the right gender buffer is picked.
    setGender(savedGender);
    nodes = getCustomizeNodes();
    applyNodes(savedNodes, true);
  }

  private static int customBits(int flags) {
    // Same as flags & 28, so only bits 2 to 4 are compared.
    return (flags & 4) + (flags & 8) + (flags & 16);
  }

  public final void setImageId(int imgId) { imageId = imgId; }
  public final int getImageId() { return imageId; }

  private void reset() {
    name = null;
    // Arrays are created before clearSlots writes into them; appearance fields and playerIndex are
    // left alone.
    holeCards = new byte[2];
    slots = new byte[7];
    slotFlags = 0;
    clearSlots();
    phase = 0;
    playerId = -1;
    timestamp = -1L;
    seat = -1;
    setState(1);
  }

  public final boolean isBot() { return false; }

  public final void setState(int i) {
    previousState = state;
    state = i;
  }

  public final int getState() { return state; }
  public final int getPreviousState() { return previousState; }

  public final void setHoleCard(int idx, byte card) {
    holeCards[idx] = card;
  }

  public final byte[] getHoleCards() { return holeCards; }

  public final void setSlot(int idx, byte value) {
    slots[idx] = value;
    boolean eligible = false;
    if (holeCards != null) {
      // Matching only applies when a first hole card is dealt and the player is in the hand (state
      // not 0 or 8).
      if (holeCards[0] != 0 && state != 0 && state != 8) {
        eligible = true;
      }
    }
    boolean flag = false;
    if (eligible) {
      int k = 0;
      while (k < holeCards.length && !flag) {
        flag = holeCards[k] == value;
        k++;
      }
    }
    if (flag) {
      // Bits are only added here and cleared only by clearSlots; idx 3 matching a hole card sets
      // bit value 8.
      slotFlags |= (1 << idx);
    }
  }

  public final byte[] getSlots() { return slots; }
  public final byte getSlotFlags() { return slotFlags; }

  private void clearSlots() {
    for (int i = 0; i < 2; i++) holeCards[i] = 0;
    for (int i = 0; i < 7; i++) slots[i] = 0;
    slotFlags = 0;
  }

  public final void clearAll() {
    clearSlots();
    setState(1);
  }

  public final void resetToValue(long val) {
    clearSlots();
    // The same val is stored as both timestamp and value.
    setTimestamp(val);
    value = val;
    setState(1);
  }

  public final void sendSmallBlind(long ts, long val) {
    setState(10);
    notifyEvent(ts, val, 1);
  }

  public final void sendBigBlind(long ts, long val) {
    setState(11);
    notifyEvent(ts, val, 2);
  }

  private void notifyEvent(long ts, long val, int eventType) {
    // Blinds share this path; event 1 is the small blind and 2 the big blind.
    betAmount = val;
    setTimestamp(ts);
    PokerGame game = PokerGame.getInstance2();
    if (game != null) {
      game.onPlayerAction(seat, eventType, val, ts);
    }
  }

  public final void sendFold() {
    // The guard makes a repeated fold send the fold event (3) only once.
    if (state != 8) {
      setState(8);
      PokerGame game = PokerGame.getInstance2();
      if (game != null) {
        game.onPlayerAction(seat, 3, 0L, timestamp);
      }
    }
  }

  public final void sendCheck() {
    // A check sends event 4 with amount 0 and the stored timestamp, leaving betAmount unchanged.
    setState(3);
    PokerGame game = PokerGame.getInstance2();
    if (game != null) {
      game.onPlayerAction(seat, 4, 0L, timestamp);
    }
  }

  public final void sendCall(long ts, long val) {
    betAmount = val;
    setTimestamp(ts);
    setState(4);
    PokerGame game = PokerGame.getInstance2();
    if (game != null) {
      game.onPlayerAction(seat, 5, val, ts);
    }
  }

  public final void sendRaise(long ts, long val) {
    betAmount = val;
    setTimestamp(ts);
    setState(5);
    PokerGame game = PokerGame.getInstance2();
    if (game != null) {
      game.onPlayerAction(seat, 6, val, ts);
    }
  }

  public final void sendAllIn(long ts, long val) {
    betAmount = val;
    setTimestamp(ts);
    setState(6);
    PokerGame game = PokerGame.getInstance2();
    if (game != null) {
      game.onPlayerAction(seat, 7, val, ts);
    }
  }

  public final long getBetAmount() { return betAmount; }

  public final void setTimestamp(long ts) {
    timestamp = ts;
    // Only a non-negative ts for the local player is forwarded, and only when a controller exists
    // and is not suspended and a game exists.
    if (ts > -1L && isLocal()) {
      if (GameController.getInstance() != null &&
          !GameController.getInstance().isSuspended() && PokerGame.getInstance2() != null) {
        PokerGame.getInstance2().setLastAmount(ts);
      }
    }
  }

  public final long getTimestamp() { return timestamp; }
  public final long getValue() { return value; }

  public final void setPlayerId(byte id) {
    Log.info("I>9928 Player " + playerIndex + " setPlayerID: " + id);
    playerId = id;
  }

  public final byte getPlayerId() { return playerId; }

  public final void setName(String s) {
    Log.info("I>9928 Player " + playerIndex + " setName: " + s);
    name = s;
  }

  public final String getName() {
    if (name == null && isLocal()) {
      // A local player without a name gets text 352 from Strings, which getPlayerByName also
      // compares against.
      return Strings.get(352);
    }
    return name;
  }

  public final void setSeat(int s) {
    if (seat == s) return;
    Log.checkAssertion(s < 8, "E>Invalid seat");
    Log.info("I>9928 Player " + playerIndex + " setSeat: " + s);
    // Negative seats skip the occupancy scan; -1 means unseated, as isSeated reads it.
    if (s >= 0) {
      for (int i = 0; i < players.length; i++) {
        if (players[i] != null && players[i].seat == s) {
          Log.info("E>Seat " + s + " is already taken");
          break;
        }
      }
    }
    seat = s;
  }

  public final int getSeat() { return seat; }

  private static final Player newPlayer(int i) { return new Player(i); }

  public static Player createPlayer() {
    int slot = -1;
    // Picks the lowest null index.
    for (int i = 0; i < players.length && slot == -1; i++) {
      if (players[i] == null) slot = i;
    }
    if (slot >= 0)
      Log.info("I> 9928 Creating player with index " + slot);
    Log.checkAssertion(slot >= 0, "E>No free player slot left");
    Log.info("I> 9928 Created player with index " + slot);
    players[slot] = newPlayer(slot);
    return players[slot];
  }

  public static Player createLocalPlayer() {
    Log.info("I> 9928 Creating local player with index 0");
    // An existing local player is kept and returned as is.
    if (players[0] == null) {
      players[0] = newPlayer(0);
    } else {
      Log.info("E>Local player index occupied!");
    }
    return players[0];
  }

  public static Player getPlayerBySeat(int seat) {
    int idx = -1;
    // Returns the first slot in index order whose seat matches, so -1 finds the first unseated
    // player.
    for (int i = 0; i < 9 && idx == -1; i++) {
      if (players[i] != null && players[i].seat == seat) idx = i;
    }
    if (idx >= 0) return players[idx];
    return null;
  }

  public static Player getPlayerById(int id) {
    int idx = indexOfPlayerId(id);
    if (idx >= 0) return players[idx];
    return null;
  }

  public static Player getPlayerByName(String name) {
    int idx = -1;
    for (int i = 0; i < 9 && idx == -1; i++) {
      if (players[i] == null) continue;
      if (players[i].getName() != null && players[i].getName().equals(name)) {
        String n = players[i].getName();
        if (n == null) {
          Log.info("ERROR> Player ID " + players[i].playerId +
              " seat " + players[i].seat + " has no name");
        }
        if (n != null && n.equals(name)) idx = i;
      }
    }
    if (idx >= 0) return players[idx];
    return null;
  }

  public static boolean allSeatedAreLocal() {
    boolean flag = true;
    // True when no non-local player has a seat, including when only the local player or nobody
    // exists.
    for (int i = 0; i < 9 && flag; i++) {
      if (players[i] != null && players[i].seat != -1 && !players[i].isLocal())
        flag = false;
    }
    return flag;
  }

  private static int indexOfPlayerId(int id) {
    int idx = -1;
    for (int i = 0; i < 9 && idx == -1; i++) {
      if (players[i] == null) continue;
      // The first slot in index order with this id wins; ids start as -1 after reset.
      if (players[i].playerId == id) idx = i;
    }
    return idx;
  }

  public static void removePlayer(int id) {
    int idx = indexOfPlayerId(id);
    if (idx >= 0) {
      players[idx] = null;
    } else {
      Log.info("E>Player ID not found!");
    }
  }

  public static void resetAllPlayers(int keepSeat) {
    Log.info("I> 9928 Removing all players");
    if (players == null) return;
    for (int i = 0; i < players.length; i++) {
      if (i == 0) {
        if (players[0] != null) {
          // The name is saved before reset clears it, and keepSeat is applied after reset sets the
          // seat to -1; all other slots are emptied.
          String name = players[0].name;
          players[0].reset();
          players[0].setName(name);
          players[0].setSeat(keepSeat);
        }
      } else {
        players[i] = null;
      }
    }
  }

  /**
   * Sets phase 2; reset puts phase back to 0.
   */
  public final void markWaiting() { phase = 2; }
  public final void setPhase(int p) { phase = p; }
  public final int getPhase() { return phase; }

  public static Player getLocalPlayer() {
    Player p = players[0];
    if (p != null) {
      // Returns null when no local player was created.
      Log.checkAssertion(p.isLocal(), "E>Local Player is not marked as local player.");
    }
    return p;
  }

  // In the current hand: dealt in (state 0 is out of the hand) and not folded (8).
  public final boolean isInHand() { return state != 0 && state != 8; }
  public final boolean isIgnored() { return ignored; }
  public final void setIgnored(boolean ignored) { this.ignored = ignored; }

  public final boolean isSeated() {
    Player p = this;
    // Any seat of 0 or more counts as seated.
    if (p.seat >= 0) return true;
    return false;
  }
}
