/*
 * Runs an offline hold'em table of eight seats where one local player (id 18) plays against AI
 * opponents. It deals the cards, posts the blinds, splits bets into side pots, ranks the hands and
 * pays out, and it reports every step to GameController as GameEvents. Calls go in this order:
 * startGame, then seatPlayer, which deals the first hand; after that, tryStartHand deals each next
 * hand once gameState is 6. updateTable is meant to be called repeatedly, and its timers count
 * those calls. On each call it samples random deals to rate an AI hand, picks and delays the AI
 * move, carries out any pending move (AI or queued by applyPlayerAction), advances turns and
 * streets, and runs the board out to showdown. Chips flow into pots through commitBet and out
 * again in showdown, while hands travel as packed ints with the category in bits 28-31 and seven
 * 4-bit card slots below.
 */
package game.poker;

import app.log.Log;
import core.ResourceManager;
import core.math.MathUtil;
import game.player.Card;
import game.player.GameEvents;
import game.player.Player;
import jci.net.GameController;
import text.Strings;

/**
 * All per-seat arrays are indexed by seat 0-7, and seatPlayerIds decides which of their entries
 * mean anything: an entry is only read while its seat holds a player.
 */
public final class PokerTable {
	private int tableId;
	private int gameType;

	private int[] seatPlayerIds; // 8 playerIDs for 8 seats; -1 if empty
	/**
	 * Row of resource table 157 that supplies an AI seat's play-style values in updateTable;
	 * seatRandomPlayer sets it when the seat is filled.
	 */
	private int[] seatPictureIndex;
	private long[] seatStacks; // stack of each seat at the start of the hand
	private long[] seatChips; // chips left during the hand, used for side pot calculations

	private int playerCount;

	/**
	 * Seat indexes ordered best hand first, built by showdown's insertion sort; the payout and the
	 * result event both walk the seats in this order.
	 */
	private byte[] seatRankOrder;
	/**
	 * Packed evaluateHand value for each seat: the category on top, then seven card-index nibbles;
	 * -1 for an empty seat and 0 for a seat folded at showdown.
	 */
	private int[] seatHandType;
	private byte[] seatAction; // last action made by each seat
	private long[] seatTotalBet; // amount of the last action of each seat
	/**
	 * Chips the seat has put in during the current betting round, blinds included. commitBet takes
	 * bets as round totals and subtracts this to find the new chips; startBettingRound clears it.
	 */
	private long[] seatRoundBet;
	/**
	 * Name string id chosen for each AI player id (18 slots), -1 until pickSeatName picks one.
	 */
	private int seatCardIds[];

	public static int usedCardMaskB; // name slots already given to regular AI players
	public static int usedCardMaskC; // name slots already given to VIP AI players

	private byte[] boardCards;
	private byte[][] holeCards;

	/**
	 * -1 until the first hand; nextOccupiedSeat(-1) then starts the search at seat 0.
	 */
	private int dealerSeat;
	/**
	 * Seat whose turn it is; canCheck, canCall, canRaise, getAllInAmount and the do* methods all
	 * act on it implicitly.
	 */
	private int actionSeat;
	private long[] potAmounts; // amount in each pot
	private long[] sidePotLevels; // amount each player contributes to a pot, as differences between the sorted stack levels

	/**
	 * 0 idle, 1 after startGame, 2 preflop, 3 flop, 4 turn, 5 river, 6 hand finished and paid;
	 * dealHand accepts only 1 or 6.
	 */
	private int gameState;
	/**
	 * Round total every seat must match in this betting round: bigBlind at the deal, 0 at the
	 * start of each later street.
	 */
	private long currentBet;
	private long smallBlind;
	private long bigBlind;
	/**
	 * Hands left until the blinds double. tryStartHand decrements it and sendBlindInfo restores it
	 * once it has run out; an interval of 0 turns doubling off.
	 */
	private int blindCountdown;
	private int blindIncreaseInterval;

	/**
	 * Number of entries of potAmounts in use; commitBet raises it when a bet spills into a higher
	 * side pot.
	 */
	private int potCount;

	/**
	 * Calls of updateTable left before showdown is re-entered while the board is run out street by
	 * street.
	 */
	private int delayCounter;

	/**
	 * Betting rounds started since startGame; it is stored with each action in lastActionRounds so
	 * chooseAiAction can tell whether a seat already raised in the current round.
	 */
	private int bettingRounds = 0;

	/**
	 * Raises still allowed in this round: 3 preflop in gameType 2 and 4 otherwise. Outside
	 * gameType 2 the local player ignores it and does not use it up.
	 */
	private int raisesLeft;
	/**
	 * Size of the last raise above the previous bet; outside gameType 2 it is added to the minimum
	 * raise, so a re-raise must be at least as large.
	 */
	private long lastRaiseDelta;

	/**
	 * Last action code and the bettingRounds value when it was made, per seat; -1 until the seat
	 * acts.
	 */
	private int[] lastActions;
	private int[] lastActionRounds;

	/**
	 * When set, startGame and seating take stakes, opponents, buy-ins and portraits from resource
	 * tables, and the end of the game goes to PokerGame.performAction instead of a message.
	 */
	private boolean simulated = false;
	/**
	 * Selects the portrait row in seatRandomPlayer and, when it is 6, the end action in
	 * tryStartHand.
	 */
	private int simState = 0;
	/**
	 * Scratch board, hands and ranks for updateTable's random deals; the sampling only uses slots
	 * 0 and 1 of the hands and ranks.
	 */
	private byte[] simBoardCards;
	private byte[][] simHoleCards;
	private int[] simHandRank;

	/**
	 * Next action code (19, 20, 21, 22 or 31, as in applyPlayerAction), or 1024 while the acting
	 * AI is still sampling.
	 */
	private int pendingAction = 0;
	/**
	 * Round total for a raise or all-in stored in pendingAction.
	 */
	private long raiseAmount = 0;
	/**
	 * Set once pendingAction is final; updateTable carries it out when actionTimer has counted
	 * down to zero.
	 */
	private boolean actionPending = false;

	private String localPlayerName;
	/**
	 * Random deals sampled so far for the acting AI, and their score: 2 per win and 1 per tie
	 * against one random opponent hand.
	 */
	private int aiSamples = 0;
	private int aiStrengthScore = 0;
	/**
	 * AI opponent count from startGame; seatPlayer splits it between the two kinds of AI player.
	 */
	private int maxPlayers;
	/**
	 * encodeHandValue result per seat: the category on top and the ranks of the best five cards
	 * below; -1 for an empty seat, 0 for a folded one.
	 */
	private int[] seatHandRank;
	/**
	 * Street on which the hand ended, set by showdown (2 preflop, 5 flop, 6 turn, 7 river); it
	 * decides how many cards the result reveals.
	 */
	private int handStage;
	/**
	 * Whether the seat has acted since the last blind, raise or higher all-in. A round ends once
	 * every seated player has it set, and fold or all-in sets it for good.
	 */
	private boolean[] seatActed;
	/**
	 * Calls of updateTable left before the pending action is carried out, giving the AI a visible
	 * thinking delay.
	 */
	private int actionTimer = 0;
	/**
	 * Fast mode set by markLocalAutoFold after the local player folds. It skips per-action events
	 * and delays, samples far fewer deals, and reports the result as an auto-fold result.
	 */
	private boolean autoFold = false;

	/**
	 * Per-suit card counts used as scratch by findFlush; like the two arrays below it is static
	 * and shared by every table, so evaluateHand calls must not overlap.
	 */
	private static int[] rankCounts = new int[4];
	/**
	 * Allocated on first use by evaluateHand, seven pairs of suit and rank.
	 */
	private static int[][] sortedCards; // decoded hole cards and board cards
	private static int[][] sortedCardsOfHand = new int[7][]; // the decoded cards of the hand, sorted by rank

	// string ids of the hand category names
	private static int[] handCategoryNames = { 278, 279, 75, 77, 79, 81, 83, 85, 87, 89, 91 };

	/**
	 * Allocates every array once: eight seats, seven pots, five board cards and two hole cards per
	 * seat; reset then fills them with empty values.
	 */
	public PokerTable() {
		seatPlayerIds = new int[8];
		seatStacks = new long[8];
		seatChips = new long[8];
		seatRankOrder = new byte[8];
		seatHandType = new int[8];
		seatHandRank = new int[8];
		simHandRank = new int[8];
		seatPictureIndex = new int[8];
		seatAction = new byte[8];
		seatTotalBet = new long[8];
		seatRoundBet = new long[8];
		seatActed = new boolean[8];
		potAmounts = new long[7];
		sidePotLevels = new long[8];

		boardCards = new byte[5];
		simBoardCards = new byte[5];

		holeCards = new byte[8][];
		for (int i = 0; i < 8; ++i) {
			holeCards[i] = new byte[2];
		}

		simHoleCards = new byte[8][];
		for (int i = 0; i < 8; ++i) {
			simHoleCards[i] = new byte[2];
		}

		lastActions = new int[8];
		lastActionRounds = new int[8];

		reset();
		simulated = false;
		simState = 0;
	}

	/**
	 * Clears all seat and hand state and leaves gameState at 0; the constructor and startGame call
	 * it. The random seed is taken from the clock.
	 */
	private void reset() {
		MathUtil.setSeed(java.lang.System.currentTimeMillis());
		handStage = 0;
		playerCount = 0;
		gameState = 0;
		dealerSeat = -1;
		currentBet = 0;
		smallBlind = 0;
		bigBlind = 0;
		bettingRounds = 0;
		lastRaiseDelta = 0;
		delayCounter = 0;
		actionPending = false;
		autoFold = false;
		pendingAction = 0;
		raiseAmount = 0;
		actionTimer = 0;
		raisesLeft = 0;
		for (int i = 0; i < 5; ++i) {
			boardCards[i] = 0;
		}

		// Allocated once and refilled with -1 on every reset, so names are picked anew for each
		// game.
		if (this.seatCardIds == null) {
			this.seatCardIds = new int[18];
		}

		ResourceManager.fill(this.seatCardIds, -1);
		for (int i = 0; i < 8; ++i) {
			for (int j = 0; j < 2; ++j) {
				holeCards[i][j] = 0;
			}
			seatStacks[i] = 0;
			seatChips[i] = 0;
			seatPlayerIds[i] = -1; // -1: empty seat, 18: local player, other values: AI player ids
			seatAction[i] = 0;
			seatTotalBet[i] = 0;
			seatRoundBet[i] = 0;

			seatRankOrder[i] = -1;
			seatHandType[i] = 0;
			seatHandRank[i] = -1;
			seatActed[i] = false;

			lastActionRounds[i] = -1;
			lastActions[i] = -1;
		}
		resetPots();
	}

	/**
	 * The masks are static, so names handed out stay taken across tables until they are replaced
	 * here; pickSeatName sets a bit for each name it assigns.
	 */
	public static void setUsedCardMasks(int maskB, int maskC) {
		usedCardMaskC = maskC;
		usedCardMaskB = maskB;
	}

	public static int getUsedCardMaskC() {
		return usedCardMaskC;
	}

	public static int getUsedCardMaskB() {
		return usedCardMaskB;
	}

	/**
	 * Zeroes every pot and the pot count; dealHand calls it before the blinds.
	 */
	private void resetPots() {
		potCount = 0;
		for (int i = 0; i < potAmounts.length; ++i) {
			potAmounts[i] = 0;
		}
	}

	public final boolean isSimulated() {
		return simulated;
	}

	public final void setSimulated(boolean simulated) {
		this.simulated = simulated;
	}

	public final int getSimState() {
		return simState;
	}

	public final void setSimState(int simState) {
		this.simState = simState;
	}

	/**
	 * Opens an empty table. It stores the stakes, resets all state, enters gameState 1, and sends
	 * the table info and the vacant-seat mask; seatPlayer must follow to seat everyone and deal.
	 * In simulated mode the betting mode, blind interval, AI count and blind are replaced by
	 * values from PokerGame and resource table 159.
	 */
	public final void startGame(String playerName, int locationIndex, int bettingMode, int blindOrAnte, int blindIncreaseIntervalRounds, int numAI) {
		if (simulated) {
			bettingMode = 0;
			blindIncreaseIntervalRounds = 0;
			numAI = PokerGame.getInstance2().getTournamentAiCount();
			blindOrAnte = ResourceManager.getValueAt(159, locationIndex, 4);
		}

		Log.info(new StringBuffer().append("GameOffline initGame  called: \n").append("locationIndex=").append(locationIndex)
				.append("  gameType=").append(bettingMode).append("  smallBlind=").append(blindOrAnte).append("  bigBlind=")
				.append(blindOrAnte << 1).append("  blindIncrease=").append(blindIncreaseIntervalRounds).append("  numPlayers=")
				.append(numAI).toString());

		maxPlayers = numAI;

		reset();

		gameState = 1;
		gameType = bettingMode;
		smallBlind = blindOrAnte;
		// The big blind is always twice the small blind, e.g. blindOrAnte 10 gives blinds of 10
		// and 20.
		bigBlind = blindOrAnte << 1;
		blindIncreaseInterval = blindIncreaseIntervalRounds;
		blindCountdown = blindIncreaseInterval;

		localPlayerName = playerName;

		actionSeat = 0;

		tableId = locationIndex;

		actionPending = false;
		autoFold = false;
		pendingAction = 0;
		raiseAmount = 0;
		actionTimer = 0;

		// dealerSeat is still -1 here because reset cleared it.
		GameController.sendEvent(GameEvents.createTableInfo(new long[] { dealerSeat, 0, actionSeat, 0, 0, smallBlind, tableId }));
		sendSeatMask();
	}

	/**
	 * Queues the local player's move without carrying it out; the next updateTable call that finds
	 * actionPending set and actionTimer at zero performs it. The seat must hold the local player
	 * and be on turn. A call or raise that would need all remaining chips is turned into an all-in
	 * for getAllInAmount.
	 */
	public final void applyPlayerAction(byte playerSeatID, int optionSelected, long actionMoney) {
		Log.info(new StringBuffer().append(">>>>>>>> sendPlayerAction(playerSeat=").append(playerSeatID).append("   optionSelected=")
				.append(optionSelected).append("  actionMoney=").append(actionMoney).append(")").toString());

		Log.checkAssertion(seatPlayerIds[playerSeatID] == 18, "localplayer not on seatID");
		Log.checkAssertion(playerSeatID == actionSeat, "seatID not on turn");
		Log.checkAssertion(
				optionSelected == 19 || optionSelected == 20
						|| optionSelected == 21 || optionSelected == 22
						|| optionSelected == 31, new StringBuffer().append("wrong optionSelected ").append(optionSelected)
						.toString());

		// 19: check, 20: call, 21: raise, 22: all-in, 31: fold
		if (optionSelected == 19) {
			pendingAction = 19;
			actionPending = true;
		} else if (optionSelected == 31) {
			pendingAction = 31;
			actionPending = true;
		} else if (optionSelected == 22) {
			pendingAction = 22;
			Log.checkAssertion(actionMoney == getAllInAmount(), "wrong allin amount");
			raiseAmount = actionMoney;
			actionPending = true;
		} else if (optionSelected == 20) {
			pendingAction = 20;
			actionPending = true;
			// A call costs currentBet minus the round bet, e.g. currentBet 200 and round bet 50
			// with 120 chips left: 150 >= 120, so it becomes an all-in.
			if (currentBet - seatRoundBet[playerSeatID] >= seatChips[playerSeatID]) {
				pendingAction = 22;
				raiseAmount = getAllInAmount();
			}
		} else if (optionSelected == 21) {
			pendingAction = 21;
			raiseAmount = actionMoney;
			actionPending = true;
			// raiseAmount is a round total, so the new chips it needs are raiseAmount minus the
			// chips already in this round.
			if (raiseAmount - seatRoundBet[playerSeatID] >= seatChips[playerSeatID]) {
				raiseAmount = getAllInAmount();
				pendingAction = 22;
			}
		}
	}

	/**
	 * Deals the next hand after a showdown (gameState 6), and does nothing while PokerGame exists
	 * and checkBonusReward returns true. Busted seats are emptied first. If the local player is
	 * gone or fewer than two players remain, the game ends instead of dealing.
	 */
	public final void tryStartHand(byte playerSeatID) {
		Log.checkAssertion(seatPlayerIds[playerSeatID] == 18, "localplayer not on seatID");
		Log.checkAssertion(gameState == 6, "Wrong game state");

		if ((PokerGame.getInstance2() == null) || (!PokerGame.getInstance2().checkBonusReward())) {

			// Empties each seat whose stack fell to 0 in the last payout, keeping playerCount in
			// step so countPlayers' check holds.
			for (int i = 0; i < 8; i++) {
				if (seatPlayerIds[i] == -1 || seatStacks[i] > 0) {
					continue;
				}
				Log.checkAssertion(seatPlayerIds[i] != -1, "seat not taken");
				seatPlayerIds[i] = -1;
				seatStacks[i] = 0;
				playerCount--;
			}

			boolean noplayers = !isLocalSeated();
			if (!noplayers) {
				noplayers = countPlayers() < 2;
			}

			if (noplayers) {
				if (!simulated) {
					String text = isLocalSeated() ? Strings.get(294) : Strings.get(295);

					GameController gameController = GameController.getInstance();
					if (gameController != null) {
						gameController.showMessage(3, 1, text, Strings.get(135));
					}
					GameController.sendEvent(GameEvents.createLeaveTable(false));
					if (PokerGame.getInstance2() != null) {
						PokerGame.getInstance2().addPoints(5);
					}
				} else {
					// Simulated games report the outcome through performAction: 81 when the local
					// player busted, otherwise 85 or 82 depending on simState.
					if (!isLocalSeated()) {
						PokerGame.getInstance2().performAction(81);
						return;
					}
					if (simState == 6) {
						PokerGame.getInstance2().performAction(85);
					} else {
						PokerGame.getInstance2().performAction(82);
					}

				}
				return;
			}

			// E.g. with interval 5 the countdown reaches 0 after five hands and the blinds go from
			// 10/20 to 20/40; sendBlindInfo during the deal then resets the countdown and flags
			// the raise.
			if (blindIncreaseInterval != 0) {
				blindCountdown--;
				if (blindCountdown <= 0) {
					smallBlind <<= 1;
					bigBlind = smallBlind << 1;
				}
			}

			// The button moves to the next occupied seat, wrapping from 7 to 0.
			dealerSeat = nextOccupiedSeat(dealerSeat);

			dealHand();

		}
	}

	/**
	 * Seats the local player on the chosen seat, fills other seats with random AI players,
	 * announces everyone and deals the first hand. It needs gameState 1 from startGame, since
	 * dealHand accepts only 1 or 6.
	 */
	public final void seatPlayer(byte playerSeatID) {
		Log.checkAssertion(playerSeatID >= 0 && playerSeatID < 8, "Seatid out of range");
		Log.checkAssertion(seatPlayerIds[playerSeatID] == -1, "Seat allready taken");

		// Marking the chosen seat 18 while the AI seats are picked stops seatRandomPlayer from
		// taking it; the mark is cleared again before addPlayer seats the local player properly.
		for (int i = 0; i < 8; i++) {
			if (i == playerSeatID) {
				seatPlayerIds[i] = 18;
			} else {
				seatPlayerIds[i] = -1;
			}
		}

		// AI seats are split into two halves, e.g. maxPlayers 5 gives 2 and 3. The first loop
		// seats players for whom isSeatVip is false and the second those for whom it is true. The
		// larger half goes to the kind whose name mask has fewer bits set, and to the VIP kind on
		// a tie.
		int npiratesC = maxPlayers >> 1;
		int npiratesB = maxPlayers - npiratesC;
		int playersC = 0;
		int playersB = 0;
		int nameCount = ResourceManager.getPackedSize(69);
		// count the name slots already used by VIP and by regular AI players
		for (int bit = 0; bit < nameCount; bit++) {
			if ((usedCardMaskC >> bit & 1) != 0) {
				++playersC;
			}
			if ((usedCardMaskB >> bit & 1) != 0) {
				++playersB;
			}
		}
		int nPlayersC = 0;
		int nPlayersB = 0;

		if (playersC > playersB) {
			nPlayersC = npiratesB;
			nPlayersB = npiratesC;
		} else {
			nPlayersC = npiratesC;
			nPlayersB = npiratesB;
		}

		for (int p = 0; p < nPlayersC; ++p) {
			seatRandomPlayer(false, p);
		}

		// Offsetting by nPlayersC gives every AI a distinct occupySeat index, which picks its
		// portrait in simulated mode.
		for (int p = 0; p < nPlayersB; ++p) {
			seatRandomPlayer(true, p + nPlayersC);
		}

		seatPlayerIds[playerSeatID] = -1;

		boolean playerAlreadySeated = false;

		// AI ids come from randomInt() % 18, so none equals 18 and the local name is sent at this
		// point.
		for (int i = 0; i < 8; ++i) {
			if (seatPlayerIds[i] == 18) {
				playerAlreadySeated = true;
				break;
			}
		}
		if (!playerAlreadySeated) {
			GameController.sendEvent(GameEvents.createPlayerName((byte) 18, pickSeatName(18)));
		}

		for (int p = 0; p < 8; ++p) {
			if (seatPlayerIds[p] != -1) {
				sendSeatInfo(p);

				GameController.sendEvent(GameEvents.createPlayerSeated(new long[] { seatPlayerIds[p], p, seatStacks[p], 0 },
						pickSeatName(seatPlayerIds[p])));
			}
		}

		// The local player joins with the same buy-in as the AI players.
		addPlayer(18, playerSeatID, getBuyInAmount());

		int numPlayers = countPlayers();
		// Seat list layout: the player count, then the player id, seat index and stack of each
		// occupied seat in seat order.
		long[] data = new long[1 + numPlayers * 3];
		int count = 0;
		data[count++] = numPlayers;

		for (int p = 0; p < 8; ++p) {
			if (seatPlayerIds[p] != -1) {
				data[count++] = seatPlayerIds[p];
				data[count++] = p;
				data[count++] = seatStacks[p];
			}
		}

		GameController.sendEvent(GameEvents.createSeatList(data));

		// The first dealer is the lowest occupied seat.
		dealerSeat = nextOccupiedSeat(-1);

		dealHand();
	}

	/**
	 * Leaves the seat occupied; for an AI seat it only re-sends that seat's info.
	 */
	public final boolean unseatPlayer(byte playerSeatID) {
		Log.checkAssertion(playerSeatID >= 0 && playerSeatID < 8, "Seatid out of range");
		Log.checkAssertion(seatPlayerIds[playerSeatID] != -1, "Seat empty");

		if (seatPlayerIds[playerSeatID] != 18) {
			sendSeatInfo(playerSeatID);
		}
		return true;

	}

	/**
	 * Starts a hand. It clears the bets, deals all five board cards and two hole cards per seat up
	 * front, and evaluates each seat's final seven-card hand at once. It then sets the raise
	 * limits, posts the blinds, sends the opening events and gives the first turn to the local
	 * player or the AI. The board is revealed street by street later, but the hand values already
	 * use all five cards.
	 */
	private void dealHand() {
		Log.checkAssertion(gameState == 1 || gameState == 6,
				"Wrong game state");
		Log.checkAssertion(countPlayers() > 1, "To less players for game in the room");

		MathUtil.setSeed(System.currentTimeMillis());

		resetPots();

		for (int i = 0; i < 8; ++i) {

			seatAction[i] = 0;
			seatTotalBet[i] = 0;
			seatRoundBet[i] = 0;
			seatActed[i] = false;

		}

		potCount = 1;

		// Starting at bigBlind means that preflop only the big blind seat can check, through
		// canCheck's special case.
		currentBet = bigBlind;
		lastRaiseDelta = 0;

		handStage = 0;
		delayCounter = 0;

		for (int i = 0; i < 5; ++i) {

			boardCards[i] = dealUniqueCard();

			Log.info(new StringBuffer().append(">>>>>  tableCard[").append(i).append("]= ").append(cardToString(boardCards[i]))
					.toString());

		}

		for (int i = 0; i < 8; ++i) {

			if (seatPlayerIds[i] != -1) {
				holeCards[i][0] = dealUniqueCard();
				holeCards[i][1] = dealUniqueCard();

				setSeatHandType(i, evaluateHand(holeCards[i], boardCards));

				Log.info(new StringBuffer().append(">>>>>  playerCard[").append(i).append("]=  ")
						.append(cardToString(holeCards[i][0])).append(", ").append(cardToString(holeCards[i][1])).toString());

			} else {
				setSeatHandType(i, -1);
			}
		}

		gameState = 2;

		if (gameType == 2) {
			raisesLeft = 3;
		} else {
			raisesLeft = 4;
		}

		// Must run before any commitBet: it sets seatChips from seatStacks and builds the levels
		// the blinds are split by.
		computeSidePotLevels();

		// Preflop the first seat to act is the one after the big blind.
		actionSeat = nextOccupiedSeat(getBigBlindSeat());

		sendGameStart();

		int smallBlindSeat = getSmallBlindSeat();
		int bigBlindSeat = getBigBlindSeat();

		// A seat with no more than the blind goes all-in for its whole stack and counts as acted;
		// otherwise it posts the blind and must still act.
		if (seatStacks[smallBlindSeat] > smallBlind) {
			commitBet(smallBlindSeat, smallBlind);
			seatRoundBet[smallBlindSeat] = smallBlind;
			seatTotalBet[smallBlindSeat] = smallBlind;
			seatAction[smallBlindSeat] = 21;
			seatActed[smallBlindSeat] = false;
		} else {
			commitBet(smallBlindSeat, seatStacks[smallBlindSeat]);
			seatTotalBet[smallBlindSeat] = seatStacks[smallBlindSeat];
			seatAction[smallBlindSeat] = 22;
			seatActed[smallBlindSeat] = true;
		}
		clearActedFlags(smallBlindSeat);

		if (seatStacks[bigBlindSeat] > bigBlind) {
			commitBet(bigBlindSeat, bigBlind);
			seatTotalBet[bigBlindSeat] = bigBlind;
			seatAction[bigBlindSeat] = 21;
			seatActed[bigBlindSeat] = false;
		} else {
			commitBet(bigBlindSeat, seatStacks[bigBlindSeat]);
			seatTotalBet[bigBlindSeat] = seatStacks[bigBlindSeat];
			seatAction[bigBlindSeat] = 22;
			seatActed[bigBlindSeat] = true;
		}
		clearActedFlags(bigBlindSeat);

		sendBlindInfo();

		sendHoleCards();

		// After the blinds, the minimum re-raise step is one big blind.
		lastRaiseDelta = bigBlind;

		sendActions();

		// The local player's turn waits for applyPlayerAction; any other seat starts AI sampling.
		if (seatPlayerIds[actionSeat] == 18) {
			return;
		}

		prepareAiDecision();
	}

	/**
	 * Builds the side-pot widths from the seated stacks. E.g. stacks 100, 300, 300 and 500 give
	 * the unique levels 100, 300 and 500, sorted ascending, then turned into widths 100, 200 and
	 * 200. Pot 0 then takes up to 100 from each seat, pot 1 the next 200 from the seats that had
	 * more, and pot 2 the rest.
	 */
	private void computeSidePotLevels() {
		int uniquePlayerLevels = 0;
		for (int i = 0; i < 8; ++i) {
			if (seatPlayerIds[i] == -1) {
				continue;
			}

			// seatChips starts each hand equal to the stack, and commitBet draws it down.
			seatChips[i] = seatStacks[i];

			boolean foundLevel = false;
			for (int lvl = 0; lvl < uniquePlayerLevels && !foundLevel; ++lvl) {
				if (sidePotLevels[lvl] == seatStacks[i]) {
					foundLevel = true;
				}
			}
			if (!foundLevel) {
				sidePotLevels[uniquePlayerLevels++] = seatStacks[i];
			}
		}
		// Insertion sort, ascending.
		for (int lvl = 1; lvl < uniquePlayerLevels; ++lvl) {
			for (int insert = lvl - 1; insert >= 0 && sidePotLevels[insert + 1] < sidePotLevels[insert]; --insert) {
				long temp = sidePotLevels[insert];
				sidePotLevels[insert] = sidePotLevels[insert + 1];
				sidePotLevels[insert + 1] = temp;
			}
		}
		// Walking down from the top means each subtraction still sees the lower level unchanged.
		for (int lvl = uniquePlayerLevels - 1; lvl > 0; --lvl) {
			sidePotLevels[lvl] -= sidePotLevels[lvl - 1];

			Log.checkAssertion(sidePotLevels[lvl] > 0, "error on sorting max raise");
		}
	}

	/**
	 * Returns the lowest seat holding the local player (18), or -1 when it is not seated.
	 */
	private int findLocalSeat() {
		int localSeat = -1;
		for (int seat = 0; seat < 8 && localSeat < 0; ++seat) {
			if (seatPlayerIds[seat] != -1 && seatPlayerIds[seat] == 18) {
				localSeat = seat;
			}
		}
		return localSeat;
	}

	private boolean isLocalSeated() {
		int localSeat = findLocalSeat();
		return localSeat >= 0;
	}

	/**
	 * Per-call driver with three parts. While pendingAction is 1024 it samples deals for the
	 * acting AI and, once enough are done, picks the AI move and its delay. Otherwise it counts
	 * actionTimer down and carries out the pending move, then advances the turn. Finally it counts
	 * delayCounter down and re-enters showdown during a run-out.
	 */
	public final void updateTable() {

		// Fast forward stopped by PokerGame ends auto-fold mode, so normal events and delays
		// resume.
		if (PokerGame.getInstance2() != null && PokerGame.getInstance2().isFastForwardStopped()) {
			autoFold = false;
		}

		if (pendingAction == 1024 && PokerGame.getInstance2() != null
				&& PokerGame.getInstance2().isAnimating() && autoFold) {

			PokerGame.getInstance2().skipAnimation();

		}

		// 1024: the AI on the action seat is still deciding
		if ((pendingAction == 1024 && (PokerGame.getInstance2() == null
				|| !PokerGame.getInstance2().isAnimating() || autoFold))) {
			// The sample target is ruleOfThumb scaled by the seat's column 0 of table 157 out of
			// 256, or by 255 when the row is missing.
			int ruleOfThumb = isAutoFold() ? 62 : 1000;
			int percentageOfCardsToProbe = actionSeat > -1 && seatPictureIndex[actionSeat] < ResourceManager.getHeight(157) ?
							ResourceManager.getValueAt(157, seatPictureIndex[actionSeat], 0) : 255;

			// Sampling runs in batches of 100 per call until aiSamples reaches the target, e.g.
			// 1000*255>>8 = 996 takes ten calls, while in auto-fold mode 62*255>>8 = 61 takes one.
			if (aiSamples >= (((ruleOfThumb * percentageOfCardsToProbe) >> 8))) {

				// Scales the score to 0-1024, where 1024 means every sample won, e.g. a score of
				// 1200 over 1000 samples gives 1200*1024/2000 = 614.
				int playerRank = (aiStrengthScore << 10) / (aiSamples << 1);

				long maxRaiseAmount = Math.max(getMinRaiseAmount() - seatTotalBet[actionSeat], bigBlind);

				int probability = MathUtil.randomRange(0, 100);

				int aiName = seatPictureIndex[actionSeat];

				int aleaNoob = ResourceManager.getValueAt(157, aiName, 0);

				int shrewdedness = ResourceManager.getValueAt(157, aiName, 1);

				int aiAggressiveness = ResourceManager.getValueAt(157, aiName, 2);

				int playerSureness = ResourceManager.getValueAt(157, aiName, 3);

				int fastness = ResourceManager.getValueAt(157, aiName, 4);

				// gameState 2 is preflop; 3 to 5 are flop, turn and river.
				boolean earlyRound = gameState < 3;

				boolean somebodyRaised = getCurrentBet() > 0;

				// Shrewdness adds up to a quarter more rank, e.g. 614 with shrewdness 128 gains
				// (153*128)>>8 = 76 and becomes 690.
				playerRank += ((playerRank >> 2) * shrewdedness) >> 8;

				if (earlyRound) { // preflop

					// Neither check nor call is possible but all-in is, so the bet is at or above
					// this seat's all-in amount. The AI folds when the all-in costs at least two
					// big blinds and either its rank is below 307 or a roll from
					// playerSureness*100>>9 to 100 exceeds 65; otherwise it goes all-in.
					if (!canCheck() && !canCall() && canAllIn()) {
						if (getAllInAmount() >= bigBlind << 1
								&& (playerRank < 307 || MathUtil.randomRange(playerSureness * 100 >> 9, 100) > 65)) {
							pendingAction = 31;
						} else {
							pendingAction = 22;
							raiseAmount = getAllInAmount();
						}
					} else {
						chooseAiAction(false);
					}

				} else { // flop, turn or river

					// A roll above fastness makes the player slow, which spares it the automatic
					// fold below.
					boolean playerSlow = MathUtil.randomRange(0, 255) > fastness;

					if (!canCheck() && !canCall() && canAllIn()) {
						if (getAllInAmount() >= bigBlind << 1
								&& (playerRank < 307 || MathUtil.randomRange(playerSureness * 100 >> 9, 100) > 82)) {
							pendingAction = 31;
						} else {
							pendingAction = 22;
							raiseAmount = getAllInAmount();
						}
					} else if (!playerSlow && getCurrentBet() > bigBlind << 2) {
						pendingAction = 31;
					} else {

						// Rank bands set three thresholds against a 0-100 roll. Below 307 all stay
						// at 255: with no bet the AI plays passively, and facing a bet it raises
						// only on the aggression roll and otherwise folds. 307-511 keeps those two
						// tests and folds on a roll up to 40. 512-715 and 716-900 play passively
						// on low rolls without a bet, try to raise above 50 or 30, and fold on a
						// roll up to 9 or 4.
						int foldAgainstRaiseNumerator = 255;
						int foldAgainstRaiseDenominator = 255;
						int raiseNumerator = 255;

						if (playerRank >= 307) {
							if (playerRank < 512) {
								raiseNumerator = 40;
							} else if (playerRank < 716) {
								foldAgainstRaiseNumerator = 40;
								foldAgainstRaiseDenominator = 50;
								raiseNumerator = 9;
							} else if (playerRank < 901) {
								foldAgainstRaiseNumerator = 20;
								foldAgainstRaiseDenominator = 30;
								raiseNumerator = 4;
							}
						}
						if (playerRank < 901) {
							if (!somebodyRaised && probability < foldAgainstRaiseNumerator) {
								chooseAiAction(false);
							} else if (probability > foldAgainstRaiseDenominator
									|| MathUtil.randomRange(0, 255) < aiAggressiveness) {
								chooseAiAction(true);
							} else if (probability <= raiseNumerator) {
								pendingAction = 31;
							} else {
								chooseAiAction(false);
							}
						} else {
							// From rank 901 the AI tries to raise on a roll above 30, or above 45
							// on the river, and otherwise plays passively.
							chooseAiAction(probability > (gameState < 5 ? 30 : 45));
						}
					}
				}

				// The delay shrinks with table size, e.g. 6 players give 60-30 = 30 calls preflop
				// and 30-50 on later streets.
				int delay = playerCount * 5;

				if (gameState == 2) {
					actionTimer = 60 - delay;
				} else {
					actionTimer = MathUtil.randomRange(60, 80) - delay;
				}

				actionPending = true;
			} else {
				// simulate 100 more deals to estimate the hand strength against one opponent
				int redrawnCards;
				// redrawnCards is how many board cards are redrawn per sample, the ones not yet shown:
				// none in state 5 (river), one in state 4 (turn), two in state 3 (flop), all five
				// preflop. The cards shown stay as dealt.
				if (gameState == 5) {
					redrawnCards = 0;
				} else {
					if (gameState == 4) {
						redrawnCards = 1;
					} else {
						redrawnCards = gameState == 3 ? 2 : 5;
					}
				}

				for (int s = 0; s < 100; ++s) {

					++aiSamples;

					// Only board slots not yet shown are redrawn, and the shown ones keep the
					// dealt cards copied by prepareAiDecision.
					for (int c = 5 - redrawnCards; c < 5; ++c) {
						simBoardCards[c] = drawNewCardFor(2);
					}

					// Slot 0 keeps the acting seat's real hole cards, while slot 1 gets a fresh
					// random opponent hand on every sample.
					for (int player = 0; player < 2; ++player) {
						for (int ii = 0; ii < 2; ++ii) {
							simHoleCards[player][ii] = player == 0 ? (holeCards[actionSeat][ii])
									: drawNewCardFor(2);
						}

						int r = evaluateHand(simHoleCards[player], simBoardCards);

						simHandRank[player] = encodeHandValue(r, simHoleCards[player], simBoardCards);
						// as at the showdown, an ace (rank nibble 1) counts as 14 when comparing
						for (int w = 0; w < 5; w++) {
							if ((simHandRank[player] >> (w << 2) & 0xf) == 1) {
								simHandRank[player] += 13 << (w << 2);
							}
						}
					}

					// Different categories compare by category alone; equal categories compare the
					// five rank nibbles, with aces already lifted to 14. Only slot 1 is compared,
					// since the loop skips slot 0.
					int category = handCategory(simHandRank[0]);
					boolean isHi = true;
					boolean isTie = false;
					for (int i = 0; i < 2; ++i) {
						if (i == 0) {
							continue;
						}
						int oppCategory = handCategory(simHandRank[i]);
						if (category == oppCategory) {
							if ((simHandRank[0] & 0xfffffff) < (simHandRank[i] & 0xfffffff)) {
								isHi = false;
								isTie = false;
								break;
							}
							if ((simHandRank[0] & 0xfffffff) == (simHandRank[i] & 0xfffffff)) {
								isTie = true;
								continue;
							}
						} else {
							if (category >= oppCategory) {
								continue;
							}
							isHi = false;
							isTie = false;
							break;
						}
					}

					if (isHi && !isTie) {
						aiStrengthScore += (2);
					} else if (isTie) {
						aiStrengthScore++;
					}
				}

			}
		} else {
			if (actionPending) {

				// Auto-fold mode carries out the action on the same call, without any delay.
				if (autoFold) {
					actionTimer = -1;
				} else if (actionTimer > 0) {
					--actionTimer;
				}

				if (actionTimer <= 0) {
					String action = pendingAction == 19 ? "CHECK"
							: ((pendingAction == 20) ? "CALL"
									: ((pendingAction == 21) ? new StringBuffer().append("RAISE :").append(
											raiseAmount).toString()
											: ((pendingAction == 22) ? new StringBuffer().append("ALLIN :")
													.append(raiseAmount).toString() : "FOLD")));

					Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>><");
					Log.info(new StringBuffer().append(">>     actionSeat=").append(actionSeat).append("   mAIAction= ")
							.append(action).toString());
					Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>><");

					actionPending = false;

					// Recorded before the action runs, so chooseAiAction and markLocalAutoFold see
					// this move.
					lastActions[actionSeat] = pendingAction;
					lastActionRounds[actionSeat] = bettingRounds;

					if (pendingAction == 19) {
						Log.info("#### doPlayerCheck()");
						Log.checkAssertion(canCheck(), "wrong player Action");

						// Checking keeps an all-in marker, so an all-in seat stays out of later
						// action.
						if (seatAction[actionSeat] != 22) {
							seatAction[actionSeat] = 19;
							seatTotalBet[actionSeat] = 0;
						}
						seatActed[actionSeat] = true;

						if (!isAutoFold()) {
							GameController.sendEvent(GameEvents.createCheck((byte) actionSeat));
						}
					} else if (pendingAction == 20) {
						// The call passes currentBet as the round total; commitBet subtracts the
						// chips already in this round.
						long callAmount = getCurrentBet();

						Log.info(new StringBuffer().append("#### doPlayerCall():      ActionSeat=").append(actionSeat)
								.append("   CallAmount=").append(callAmount).toString());

						Log.checkAssertion(canCall(), "wrong player Action");

						commitBet(actionSeat, callAmount);
						seatTotalBet[actionSeat] = callAmount;
						seatAction[actionSeat] = 20;
						seatActed[actionSeat] = true;

						if (!isAutoFold()) {
							GameController.sendEvent(GameEvents.createCall(getPlayerState()));
						}
					} else if (pendingAction == 21) {
						doPlayerRaise(raiseAmount);
					} else if (pendingAction == 22) {
						long AllinAmount = raiseAmount;

						Log.info(new StringBuffer().append("#### doPlayerAllin():      ActionSeat=").append(actionSeat)
								.append("   AllinAmount=").append(AllinAmount).append("   getMaxBetAmount()=")
								.append(getMaxRaiseAmount()).append("  playerBalance=").append(seatChips[actionSeat]).toString());

						Log.checkAssertion(canAllIn(), "wrong player Action");
						Log.checkAssertion(
								AllinAmount == getMaxRaiseAmount() && AllinAmount <= seatChips[actionSeat] + seatRoundBet[actionSeat],
								"wrong player ActionAmount");

						// raiseDelta is only stored when the all-in exceeds the bet, in which case
						// it becomes the new minimum re-raise step.
						long raiseDelta = AllinAmount - getCurrentBet();

						commitBet(actionSeat, AllinAmount);
						seatTotalBet[actionSeat] = AllinAmount;
						seatAction[actionSeat] = 22;
						seatActed[actionSeat] = true;

						// An all-in above the current bet counts as a raise and reopens the action
						// for everyone else still in the hand.
						if (AllinAmount > currentBet) {
							currentBet = AllinAmount;
							lastRaiseDelta = raiseDelta;
							clearActedFlags(actionSeat);
						}

						if (!isAutoFold()) {
							GameController.sendEvent(GameEvents.createAllIn(getPlayerState()));
						}

					} else {
						doPlayerFold();
					}

					// advanceTurn returns false once it has run showdown, after which no further
					// actions are offered.
					boolean gameRunning = advanceTurn();

					if (gameRunning) {
						sendActions();

						Log.checkAssertion(seatPlayerIds[actionSeat] != -1, "no Player seated on ActionSeat");

						// Once gameState is 6 the hand is over and no AI decision is started.
						if (seatPlayerIds[actionSeat] != 18 && gameState != 6) {
							prepareAiDecision();
						}
					}
				}
			}
		}

		// A non-zero delayCounter means a run-out is in progress; every 80 calls showdown deals
		// the next street or finishes the hand.
		if (delayCounter > 0) {
			--delayCounter;

			if (delayCounter == 0) {

				showdown();

			}
		}

	}

	/**
	 * Moves the turn to the next seat still in the hand and ends the street or the hand when
	 * betting is done. It returns false when showdown was called.
	 */
	private boolean advanceTurn() {

		boolean gameRunning = true;

		actionSeat = nextActiveSeat(actionSeat, true);

		boolean showdownNow;
		if (hasFewerThanTwoActive()) {
			// a single player still able to act must first match the current bet
			if (countActivePlayers() == 1 && currentBet > 0 && !allPlayersActed()) {
				// E.g. one player left to act faces an all-in of 300 with only 100 in this round,
				// so showdown waits for that player's call or fold.
				showdownNow = seatRoundBet[actionSeat] >= currentBet;
			} else {
				showdownNow = true;
			}
		} else {
			showdownNow = false;
		}

		if (!showdownNow) {
			// On the river, a completed betting round goes straight to showdown.
			showdownNow = gameState == 5 && allPlayersActed();
		}

		if (showdownNow) {

			showdown();

			gameRunning = false;
		} else if (allPlayersActed()) {
			startBettingRound(false);
		}

		return gameRunning;
	}

	/**
	 * True when every seated player has its acted flag set; folded and all-in seats keep theirs,
	 * so they never hold a round open.
	 */
	private boolean allPlayersActed() {
		Log.checkAssertion(gameState != 0, "wrong roomstate");
		Log.checkAssertion(gameState != 1, "wrong roomstate");
		Log.checkAssertion(gameState != 6, "wrong roomstate");

		for (int i = 0; i < 8; ++i) {
			if (seatPlayerIds[i] > -1 && !seatActed[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * After a blind, raise or all-in above the bet, every other seat still in the hand must act
	 * again. Seats that folded or are all-in keep their flag.
	 */
	private void clearActedFlags(int lastActedSeat) {
		for (int i = 1; i < 8; ++i) {
			int seat = (lastActedSeat + i) % 8;
			if (seatPlayerIds[seat] > -1 && isSeatInHand(seat) && seat != lastActedSeat) {
				seatActed[seat] = false;
			}
		}
	}

	/**
	 * With showdownWithRunout false this starts a normal street: it clears the bets, flags and
	 * raise count and moves the turn. With true, only the next board card or cards are dealt, for
	 * a run-out with no betting.
	 */
	private void startBettingRound(boolean showdownWithRunout) {
		if (!showdownWithRunout) bettingRounds++;

		Log.info(new StringBuffer().append(">>>>>>>>   new betting round started           mBettingRounds=")
				.append(bettingRounds).toString());

		if (!showdownWithRunout) {

			for (int i = 0; i < 8; ++i) {
				seatTotalBet[i] = 0;
				seatRoundBet[i] = 0;
				if (seatPlayerIds[i] > -1 && isSeatInHand(i)) {
					seatActed[i] = false;
				}
			}

			currentBet = 0;

			// After the flop the first to act is the first seat still in hand from getSmallBlindSeat;
			// heads-up it is the seat after it.
			actionSeat = nextActiveSeat(getSmallBlindSeat(), playerCount < 3);

			lastRaiseDelta = 0;
		}

		// Each call moves one street ahead and sends the board cards for that street; from
		// gameState 5 it does nothing more.
		if (gameState == 2) {
			gameState = 3;

			sendFlop();

		} else if (gameState == 3) {
			gameState = 4;

			if (!autoFold) {
				GameController.sendEvent(GameEvents.createTurn(new byte[] {1, boardCards[3]}, getPotArray()));
			}

		} else if (gameState == 4) {
			gameState = 5;

			if (!autoFold) {
				GameController.sendEvent(GameEvents.createRiver(new byte[] {1, boardCards[4]}, getPotArray()));
			}

		}

		if (!showdownWithRunout) {
			raisesLeft = 4;
		}
	}

	private boolean hasFewerThanTwoActive() {
		if (countActivePlayers() < 2) {
			return true;
		}
		return false;
	}

	/**
	 * Active players are seated ones that have neither folded nor gone all-in, i.e. those who can
	 * still bet.
	 */
	private int countActivePlayers() {
		int activePlayers = 0;
		for (int i = 0; i < 8; ++i) {
			if (seatPlayerIds[i] == -1 || seatAction[i] == 31 || seatAction[i] == 22) {
				continue;
			}
			++activePlayers;
		}
		return activePlayers;
	}

	/**
	 * Live players are seated ones that have not folded, all-in seats included.
	 */
	private int countLivePlayers() {
		int livePlayers = 0;
		for (int i = 0; i < 8; ++i) {
			if (seatPlayerIds[i] == -1 || seatAction[i] == 31) {
				continue;
			}
			++livePlayers;
		}
		return livePlayers;
	}

	/**
	 * Ends the hand or runs out the board. It ranks every seat's hand and pays each pot to the
	 * best hand that covered it, splitting ties. It then turns seatChips into net winnings,
	 * reveals the live hands and sends the result event. It leaves gameState at 6, which
	 * tryStartHand needs.
	 */
	private void showdown() {

		// Before the river with two or more live players, for example when all but one are all-in,
		// the next street is dealt without betting. updateTable re-enters showdown 80 calls later,
		// until gameState reaches 5.
		boolean safetyCall = gameState != 5 && (!hasFewerThanTwoActive()
				|| countLivePlayers() > 1);

		if (safetyCall) {

			delayCounter = 80;
			startBettingRound(true);

			return;
		}

		delayCounter = 0;

		// handStage records the street the hand ended on, so the result reveals only the cards
		// that had been dealt.
		if (gameState == 2) {
			handStage = 2;
		} else if (gameState == 3) {
			handStage = 5;
		} else if (gameState == 4) {
			handStage = 6;
		} else {
			handStage = 7;
		}

		gameState = 6;

		Log.checkAssertion(gameState == 6, "wrong roomstate");

		// Folded seats get rank 0 so they sort last; empty seats keep -1.
		for (int i = 0; i < 8; ++i) {

			if (seatPlayerIds[i] == -1) {
				seatHandType[i] = -1;
				seatHandRank[i] = -1;

			} else {
				if (seatAction[i] == 31) {
					seatHandType[i] = 0;
					seatHandRank[i] = 0;
				}
			}
			seatRankOrder[i] = (byte) i;
		}

		// Insertion sort of seat indexes, best hand first. An empty seat's -1 reads as category 15
		// and sorts first, but its zero stack stops it from taking any pot below.
		for (int i = 1; i < 8; ++i) {

			for (int j = i - 1; j >= 0; --j) {

				int r1 = seatHandRank[seatRankOrder[j + 1]];
				int r2 = seatHandRank[seatRankOrder[j]];

				boolean firstLess;

				if (handCategory(r1) == handCategory(r2)) {
					// a nibble of 1 counts as 14 when comparing
					for (int w = 0; w < 7; w++) {
						if (((r1 & 0xfffffff) >> (w << 2) & 0xf) == 1) {
							// XOR with 15 turns the nibble 1 into 14, and the OR keeps it at 14.
							r1 = r1 ^ 15 << (w << 2) | 14 << (w << 2);
						}
						if (((r2 & 0xfffffff) >> (w << 2) & 0xf) == 1) {
							r2 = r2 ^ 15 << (w << 2) | 14 << (w << 2);
						}
					}

					// firstLess is true when the later entry holds the better hand, which moves
					// that hand forward.
					firstLess = (r1 & 0xfffffff) > (r2 & 0xfffffff);

				} else {
					firstLess = handCategory(r1) > handCategory(r2);
				}

				if (firstLess) {
					byte temp = seatRankOrder[j];
					seatRankOrder[j] = seatRankOrder[j + 1];
					seatRankOrder[j + 1] = temp;
				} else {
					break;
				}
			}
		}

		int pot;
		int seat;

		// Seats are paid in rank order until every pot is empty.
		for (seat = 0; countPotTotal() > 0 && seat < seatRankOrder.length; ++seat) {

			long chips = seatStacks[seatRankOrder[seat]];

			for (pot = 0; pot < potCount; ++pot) {
				// A seat only wins the pots its starting stack fully covered, e.g. stack 300 with
				// widths 100, 200 and 200 reaches pots 0 and 1 but not 2.
				if (chips < sidePotLevels[pot]) break;

				chips -= sidePotLevels[pot];
				int potID = pot;
				int playerID = seat;

				// number of players sharing this pot
				int sharers = 0;
				long levelSum = 0;

				for (int potIndex = 0; potIndex <= potID; ++potIndex) {
					levelSum += sidePotLevels[potIndex];
				}

				// Sharers are this seat and later seats with an identical rank whose stacks reach
				// this pot's cumulative level.
				for (int p = playerID; p < 8; ++p) {
					if (seatHandRank[seatRankOrder[p]] == seatHandRank[seatRankOrder[playerID]]
							&& seatStacks[seatRankOrder[p]] >= levelSum) {
						sharers++;
					}
				}

				// E.g. pot 100 split three ways: the first winner gets 33 plus 100 % 33 = 34, the
				// next sees 66 over 2 sharers and gets 33, and the last gets the remaining 33.
				long potPerWinner = potAmounts[pot] / sharers;
				if (potPerWinner > 0 && sharers > 1) {
					potPerWinner += potAmounts[pot] % potPerWinner;
				}

				seatChips[seatRankOrder[seat]] += potPerWinner;
				potAmounts[pot] -= potPerWinner;
			}
		}

		// seatStacks becomes the final chip count, and seatChips becomes the net change for this
		// hand, which the result event reports.
		for (int i = 0; i < 8; ++i) {
			if (seatPlayerIds[i] == -1) {
				continue;
			}
			long stStartChips = seatStacks[i];

			seatStacks[i] = seatChips[i];

			seatChips[i] = seatChips[i] - stStartChips;

		}

		// With two or more live hands, the hole cards of every live seat are revealed before the
		// result.
		boolean autoMuckWinners = countLivePlayers() > 1 && !autoFold;

		if (autoMuckWinners) {

			int numActive = countLivePlayers();

			int activeBytes = 1 + (numActive << 2);
			byte[] data = new byte[activeBytes];
			int count = 0;
			data[count++] = (byte) numActive;

			// The reveal starts at the last seat to raise or to go all-in for more, scanning from
			// the first seat to act after the flop.
			int lastActiveSeat = nextActiveSeat(getSmallBlindSeat(), playerCount < 3);
			long lastActive = seatTotalBet[lastActiveSeat];
			int firstActionSeat = lastActiveSeat;

			for (int i = 0; i < 8; ++i) {

				int s = (lastActiveSeat + i) % 8;

				if (seatPlayerIds[s] == -1 || seatAction[s] == 31) {
					continue;
				}

				if (seatAction[s] == 21) {
					firstActionSeat = s;
					lastActive = seatTotalBet[s];

				} else if (seatAction[s] == 22) {
					long payed = seatTotalBet[s];
					if (payed > lastActive) {
						firstActionSeat = s;
						lastActive = seatTotalBet[s];
					}
				}
			}

			int showdownActionSeat = firstActionSeat;

			for (int i = 0; i < 8; ++i) {

				int s = (i + showdownActionSeat) % 8;

				if (seatPlayerIds[s] == -1 || seatAction[s] == 31) {
					continue;
				}

				// Four bytes per seat: seat, card count 2 and both hole cards, after a leading
				// seat count.
				data[count++] = (byte) s;
				data[count++] = 2;

				for (int j = 0; j < 2; ++j) {
					data[count++] = holeCards[s][j];
				}
			}

			GameController.sendEvent(GameEvents.createShowCards(data, getPotArray()));
		}

		// Result layout: the player count, then per seat in rank order the seat and seven card
		// bytes, plus its action and two hole cards in auto-fold mode.
		int winnerCount = countPlayers();

		byte data[] = new byte[1 + winnerCount * (7 + (autoFold ? 4 : 1))];
		long sidePots[] = new long[winnerCount];

		String handTexts[] = new String[winnerCount << 1];
		int textIndex = 0;
		int playerIndex = 0;
		int count = 0;
		data[count++] = (byte) winnerCount;
		for (int i = 0; i < 8; ++i) {
			int rankSeatID = seatRankOrder[i];

			if (seatPlayerIds[rankSeatID] == -1) {
				continue;
			}

			data[count++] = (byte) rankSeatID;
			handTexts[textIndex++] = pickSeatName(seatPlayerIds[rankSeatID]);
			sidePots[playerIndex] = seatChips[rankSeatID];

			if (seatHandRank[rankSeatID] == -1 || seatHandRank[rankSeatID] == 0) {
				for (int p = 0; p < 7; ++p) {
					data[count++] = (byte) 0;
				}
				handTexts[textIndex++] = "";
			} else {
				// Before the river the visible cards are shown without a hand name, e.g. handStage
				// 5 gives board cards 0-2, both hole cards and two zeros.
				if (handStage < 7) {
					int start = handStage - 2;
					for (int p = 0; p < 7; ++p) {
						data[count++] = p < start ? boardCards[p] : (p < handStage ? holeCards[rankSeatID][p
								- start] : (byte) 0);
					}
					handTexts[textIndex++] = "";
				} else {
					// After the river the seven cards are listed in the order of the packed hand
					// value, with 0 for an empty slot.
					for (int p = 0; p < 7; ++p) {

						data[count++] = (byte) cardAt(seatHandType[rankSeatID], p, holeCards[rankSeatID],
								boardCards);
					}
					handTexts[textIndex++] = handCategoryName(handCategory(seatHandRank[rankSeatID]));
				}
			}

			if (autoFold) {
				data[count++] = seatAction[rankSeatID];
				data[count++] = holeCards[rankSeatID][0];
				data[count++] = holeCards[rankSeatID][1];
			}
			playerIndex++;
		}

		if (autoFold) {
			GameController.sendEvent(GameEvents.createAutoFoldResult(data, sidePots, handTexts));
		} else {
			GameController.sendEvent(GameEvents.createResult(data, sidePots, handTexts));
		}

		lastRaiseDelta = 0;
		autoFold = false;
	}

	/**
	 * Returns the local player's name for id 18. For an AI id it returns a name picked once at
	 * random from the slots not yet set in the matching used mask, then cached in seatCardIds for
	 * later calls.
	 */
	private String pickSeatName(int playerCheckID) {

		if (playerCheckID == 18) {
			return localPlayerName;
		}

		int nameStringID = -1;

		if (seatCardIds[playerCheckID] == -1) {
			while (nameStringID == -1) {

				int cardsInCategory = ResourceManager.getPackedSize(69);
				int cardIndex = MathUtil.randomInt() % cardsInCategory;

				boolean isVip = isSeatVip(playerCheckID);

				if (!isVip && (usedCardMaskB & (1 << cardIndex)) == 0) {
					nameStringID = ResourceManager.getValueAt(64, 0, cardIndex);

					usedCardMaskB |= (1 << cardIndex);
				} else if (isVip && (usedCardMaskC & (1 << cardIndex)) == 0) {
					nameStringID = ResourceManager.getValueAt(69, 0, cardIndex);

					usedCardMaskC |= (1 << cardIndex);
				}
			}

			seatCardIds[playerCheckID] = nameStringID;
		} else {
			nameStringID = seatCardIds[playerCheckID];
		}

		return Strings.get(nameStringID);
	}

	/**
	 * Simulated tables take the buy-in from table 159; otherwise it is 100 big blinds.
	 */
	private long getBuyInAmount() {
		long buyIn = 0;
		if (simulated) {
			buyIn = ResourceManager.getValueAt(159, tableId, 1);
		} else {
			buyIn = bigBlind * 100L;
		}
		return buyIn;
	}

	/**
	 * True when the low two bits of column 8 of the player's row in table 184 equal 1.
	 */
	private static boolean isSeatVip(int aiPlayerID) {

		int rankedPlayerID = ResourceManager.getValueAt(184, aiPlayerID, 8);

		return (rankedPlayerID & 0x3) == 1;
	}

	/**
	 * Seats one random AI player of the requested kind on a random empty seat, with a portrait and
	 * the standard buy-in.
	 */
	private void seatRandomPlayer(boolean isPirateBoss, int occupySeat) {

		// Caps the AI at seven players, leaving a seat for the local player.
		if (playerCount >= 7) {
			return;
		}

		int aiPlayerID = -1;

		// Draws player ids until one is not yet seated and matches the requested kind.
		while (true) {
			if (aiPlayerID != -1) {
				boolean alreadySeated = false;
				for (int i = 0; i < 8 && !alreadySeated; ++i) {
					if (seatPlayerIds[i] == aiPlayerID) {
						alreadySeated = true;
					}
				}

				if (!alreadySeated && isSeatVip(aiPlayerID) == isPirateBoss) {
					break;
				}
			}
			aiPlayerID = MathUtil.randomInt() % 18;
		}

		int seatID = -1;
		// Draws random seats until it finds an empty one.
		for (; seatID == -1 || seatPlayerIds[seatID] != -1; seatID = MathUtil.randomInt() % 8) {
		}

		int maxAiPictures = ResourceManager.getHeight(157);
		// Simulated tables take the portrait row from table 73 by simState and occupySeat; others
		// pick one at random.
		seatPictureIndex[seatID] = simulated ? ResourceManager.getValueAt(73, simState,
				occupySeat % maxAiPictures) : (MathUtil.randomInt() % maxAiPictures);

		addPlayer(aiPlayerID, seatID, getBuyInAmount());
	}

	/**
	 * Fills an empty seat with a positive stack and counts it in playerCount, which countPlayers
	 * checks against the seats.
	 */
	private void addPlayer(int aiPlayerID, int seatID, long chips) {
		Log.checkAssertion(seatPlayerIds[seatID] == -1, "seat allready taken");
		Log.checkAssertion(chips > 0, "player must have a balance");
		Log.checkAssertion(playerCount < 8, "no player left");

		seatPlayerIds[seatID] = aiPlayerID;
		seatStacks[seatID] = chips;

		++playerCount;
	}

	/**
	 * Recounts the occupied seats only to check that playerCount has stayed in sync, then returns
	 * playerCount.
	 */
	private int countPlayers() {
		int count = 0;
		for (int i = 0; i < 8; ++i) {
			if (seatPlayerIds[i] != -1) {
				++count;
			}
		}
		Log.checkAssertion(count == playerCount, "mNumPlayers out of sync");
		return playerCount;
	}

	/**
	 * Returns the first occupied seat after startSeat, wrapping from 7 to 0; with -1 the scan
	 * starts at seat 0.
	 */
	private int nextOccupiedSeat(int startSeat) {
		int seat = startSeat;
		while (seat == startSeat || seatPlayerIds[seat] == -1) {
			++seat;
			if (seat >= 8) {
				seat = 0;
			}
		}
		return seat;
	}

	/**
	 * With skipOne the search starts after startSeat, otherwise at startSeat itself. The loop
	 * bound stops it after nine steps when no seat is in the hand.
	 */
	private int nextActiveSeat(int startSeat, boolean skipOne) {
		int nextSeat = skipOne ? nextOccupiedSeat(startSeat) : startSeat;
		for (int loops = 0; !isSeatInHand(nextSeat) && loops <= 8; ++loops) {
			nextSeat = nextOccupiedSeat(nextSeat);
		}
		return nextSeat;
	}

	/**
	 * Sum of the pots in use; showdown pays out until it reaches zero.
	 */
	private long countPotTotal() {
		long sum = 0;
		for (int i = 0; i < potCount; ++i) {
			sum += potAmounts[i];
		}
		return sum;
	}

	/**
	 * Stores the packed hand and its rank: -1 marks an empty seat and 0 a missing hand.
	 */
	private void setSeatHandType(int seatID, int handCode) {

		seatHandType[seatID] = handCode;

		if (handCode == -1) {
			seatHandRank[seatID] = -1;
		} else if (handCode == 0) {
			seatHandRank[seatID] = 0;
		} else {
			seatHandRank[seatID] = encodeHandValue(handCode, holeCards[seatID], boardCards);
		}

	}

	/**
	 * Log text for a card code: rank in the low nibble and suit in the high nibble.
	 */
	private static String cardToString(int cardCode) {
		int cardRank = cardCode & 0x0f;
		int cardSuit = (cardCode >> 4) & 0x0f;
		String suitText = (cardSuit == 0) ? "Heart" : ((cardSuit == 1) ? "Spade" : ((cardSuit == 2) ? "Diamond" : "Club"));
		return new StringBuffer().append(suitText).append("_").append(cardRank).toString();
	}

	/**
	 * Draws random card codes until one is on neither the board nor any seated player's hole
	 * cards.
	 */
	private byte dealUniqueCard() {
		byte cardCode = -1;
		while (true) {
			if (cardCode != -1) {
				boolean unique = true;
				for (int k = 0; k < 5 && unique == true; ++k) {
					unique &= boardCards[k] != cardCode;
				}
				for (int k = 0; k < 8 && unique == true; ++k) {

					if (seatPlayerIds[k] != -1) {
						unique &= (holeCards[k][0] != cardCode && holeCards[k][1] != cardCode);
					}
				}

				if (unique) {
					return cardCode;
				}
			}
			cardCode = randomCardCode();
		}
	}

	/**
	 * Packs the suit into the high nibble and the rank into the low nibble, the layout
	 * cardToString reads.
	 */
	private static byte randomCardCode() {
		int cardRank = MathUtil.randomBelow(13) + 1;

		int cardSuit = MathUtil.randomBelow(4);

		byte cardCode = (byte) (cardSuit << 4 | cardRank);
		return cardCode;
	}

	/**
	 * Heads-up this is dealerSeat itself; with three or more players it is the next occupied seat.
	 * This seat posts smallBlind and the next one (getBigBlindSeat) posts bigBlind.
	 */
	private int getSmallBlindSeat() {
		Log.checkAssertion(dealerSeat >= 0, "no dealerseat set");
		int dealerPuckSeat = dealerSeat;
		if (countPlayers() > 2) {
			dealerPuckSeat = nextOccupiedSeat(dealerSeat);
		}
		return dealerPuckSeat;
	}

	/**
	 * The big blind is the next occupied seat after the small blind.
	 */
	private int getBigBlindSeat() {
		int seat = nextOccupiedSeat(getSmallBlindSeat());
		return seat;
	}

	/**
	 * A seat stays in the hand for betting until it folds or goes all-in.
	 */
	private boolean isSeatInHand(int seatID) {
		if (seatAction[seatID] == 31 || seatAction[seatID] == 22) {
			return false;
		}

		return true;
	}

	/**
	 * Checking is allowed for an all-in seat, when nothing has been bet, or preflop for the big
	 * blind while the bet is still just bigBlind.
	 */
	private boolean canCheck() {
		boolean check = false;

		check = seatAction[actionSeat] == 22 || currentBet == 0;

		if (!check && gameState == 2) {

			if (currentBet == bigBlind && actionSeat == getBigBlindSeat()) {

				check = true;
			} else {
				check = false;
			}
		}

		return check;
	}

	/**
	 * Calling needs a bet below this seat's all-in amount, the seat not to be all-in, and the seat
	 * to be unable to check.
	 */
	private boolean canCall() {
		boolean call = currentBet < getAllInAmount() && seatAction[actionSeat] != 22;
		call = call && !canCheck();
		return call;
	}

	/**
	 * The chips a minimum raise needs are getMinRaiseAmount minus the round bet, plus
	 * lastRaiseDelta outside gameType 2, e.g. 40 - 20 + 20 = 40 with currentBet 40 and delta 20.
	 * The seat must also have raises left and be neither folded nor all-in.
	 */
	private boolean canRaise() {

		long minRaise = getMinRaiseAmount() - seatRoundBet[actionSeat]
				+ (gameType == 2 ? 0 : lastRaiseDelta);

		boolean hasRaisesLeft;

		if (gameType == 2) {
			hasRaisesLeft = raisesLeft > 0;
		} else if (Player.getLocalPlayer() != null && actionSeat == Player.getLocalPlayer().getSeat()) {
			hasRaisesLeft = true;
		} else {
			hasRaisesLeft = raisesLeft > 0;
		}

		boolean raise = minRaise <= seatChips[actionSeat] && minRaise <= getMaxRaiseAmount() && hasRaisesLeft
				&& seatAction[actionSeat] != 22 && seatAction[actionSeat] != 31;
		return raise;
	}

	/**
	 * All-in is offered only when the raise cap reaches the seat's all-in amount, i.e. when the
	 * game type's maximum does not stop below it.
	 */
	private boolean canAllIn() {
		boolean allin = seatAction[actionSeat] != 31 && seatAction[actionSeat] != 22
				&& getMaxRaiseAmount() == getAllInAmount();
		return allin;
	}

	/**
	 * A seat can commit at most as much as the largest stack of any other seated player, folded
	 * ones included. The loop tracks the two largest stacks, and the acting seat is capped at the
	 * second. E.g. stacks 500, 300 and 200: the 500 seat is capped at 300, while the 200 seat
	 * keeps 200.
	 */
	private long getAllInAmount() {

		long allinAmount = seatChips[actionSeat] + seatRoundBet[actionSeat];
		long secondBiggestStack = 0;
		long biggestStack = 0;
		for (int i = 0; i < 8; ++i) {
			if (seatPlayerIds[i] == -1) {
				continue;
			}
			long opponentStack = seatChips[i] + seatRoundBet[i];
			if (opponentStack >= biggestStack) {
				secondBiggestStack = biggestStack;
				biggestStack = opponentStack;

			} else if (opponentStack >= secondBiggestStack) {
				secondBiggestStack = opponentStack;
			}
		}

		if (allinAmount > secondBiggestStack) {
			allinAmount = secondBiggestStack;

		}
		return allinAmount;
	}

	/**
	 * gameType 2 raises by one big blind on preflop and flop and by two afterwards. Other types
	 * require at least one big blind, or the current bet once there is one.
	 */
	private long getMinRaiseAmount() {
		int seatID = actionSeat;
		long minBetAmount = 0;

		if (gameType == 2) {
			if (gameState == 2 || gameState == 3) {
				minBetAmount = currentBet + bigBlind;
			} else {
				minBetAmount = currentBet + (bigBlind << 1);
			}
		} else {
			if (currentBet == 0) {
				minBetAmount = bigBlind;
			} else {
				minBetAmount = currentBet;
			}
		}

		if (minBetAmount <= 0) {
			Log.checkAssertion(minBetAmount >= 0, new StringBuffer().append("wrong MinBetAmount for seat=").append(seatID)
					.append("  MinBetAmount=").append(minBetAmount).toString());
		}
		return minBetAmount;
	}

	/**
	 * gameType 1 allows up to the pot after calling, e.g. pots 300, a bet of 100 and a round bet
	 * of 0 give 300+100+100 = 500. gameType 2 uses the fixed step; every case is capped at the
	 * all-in amount.
	 */
	private long getMaxRaiseAmount() {
		long maxAmount = getAllInAmount();

		if (gameType == 1) {
			long potTotal = countPotTotal();

			potTotal += (currentBet - seatRoundBet[actionSeat]);

			potTotal += currentBet;

			maxAmount = potTotal;
		} else if (gameType == 2) {
			if (gameState == 2 || gameState == 3) {
				maxAmount = currentBet + bigBlind;
			} else {
				maxAmount = currentBet + (bigBlind << 1);
			}
		}

		if (maxAmount > getAllInAmount()) {
			maxAmount = getAllInAmount();
		}

		return maxAmount;
	}

	private long getCurrentBet() {
		return currentBet;
	}

	/**
	 * Performs a raise to a round total. It becomes the new bet, its size above the old bet
	 * becomes lastRaiseDelta, and everyone else must act again.
	 */
	private void doPlayerRaise(long RaiseAmount) {

		Log.info(new StringBuffer().append("#### doPlayerRaise():     ActionSeat=").append(actionSeat).append("   RaiseAmount=")
				.append(RaiseAmount).toString());

		Log.checkAssertion(canRaise(), "wrong player Action");
		Log.checkAssertion(RaiseAmount >= getMinRaiseAmount() && RaiseAmount <= getMaxRaiseAmount(),
				new StringBuffer().append("wrong player ActionAmount: ").append(RaiseAmount).append("  allowed range:   ")
						.append(getMinRaiseAmount()).append(" to ").append(getMaxRaiseAmount()).toString());

		Log.checkAssertion(RaiseAmount - currentBet >= 0, "wrong player raising amount");

		lastRaiseDelta = RaiseAmount - currentBet;

		commitBet(actionSeat, RaiseAmount);
		seatTotalBet[actionSeat] = RaiseAmount;
		seatAction[actionSeat] = 21;

		currentBet = RaiseAmount;

		// The local player's raises outside gameType 2 do not use up raisesLeft.
		if (gameType == 2 || Player.getLocalPlayer() == null || actionSeat != Player
				.getLocalPlayer().getSeat()) {
			raisesLeft--;
		}

		seatActed[actionSeat] = true;
		clearActedFlags(actionSeat);

		if (!isAutoFold()) {
			GameController.sendEvent(GameEvents.createRaise(getPlayerState()));
		}

	}

	/**
	 * Chips the seat has already bet stay in the pots.
	 */
	private void doPlayerFold() {

		Log.info("#### doPlayerFold()");

		seatTotalBet[actionSeat] = 0;
		seatAction[actionSeat] = 31;
		seatActed[actionSeat] = true;

		if (!isAutoFold()) {
			GameController.sendEvent(GameEvents.createFold((byte) actionSeat));
		}
	}

	/**
	 * Adds the difference between betAmount and the round bet to the pots. It fills each pot only
	 * up to the seat's remaining room under that pot's width, then spills into the next. E.g.
	 * widths 100, 200 and 200, with a seat that has put 50 into the hand raising its round total
	 * from 50 to 250: pot 0 takes 50 and pot 1 takes 150, and potCount grows to at least 2.
	 */
	private void commitBet(int seatID, long betAmount) {
		Log.checkAssertion(potCount >= 0, "pot not initialized");

		long playerStartAmount = seatStacks[seatID] - seatChips[seatID];
		long actionAmount = betAmount - seatRoundBet[seatID];
		seatRoundBet[seatID] += actionAmount;

		long maxWin = 0;
		int firstPot = 0;
		long firstPotMax = 0;
		for (int potID = 0; potID < sidePotLevels.length; ++potID) {
			maxWin += sidePotLevels[potID];
			if (playerStartAmount < maxWin) {

				firstPot = potID;
				firstPotMax = maxWin - playerStartAmount;

				break;
			}
		}

		int potID = firstPot;

		while (potID < sidePotLevels.length) {

			if (potID > firstPot) {
				firstPotMax = sidePotLevels[potID];
			}

			long potMaxSharePerPlayer = firstPotMax;

			long x = actionAmount > potMaxSharePerPlayer ? potMaxSharePerPlayer : actionAmount;
			potAmounts[potID] += x;

			seatChips[seatID] -= x;

			actionAmount -= x;

			if (actionAmount == 0) {

				if (potID + 1 > potCount) {
					potCount = potID + 1;
				}
				break;
			} else {
				++potID;
			}
		}

		Log.checkAssertion(seatChips[seatID] >= 0, "player cannot pay more than he has");

		Log.checkAssertion(seatPlayerIds[seatID] != -1, "empty seat cannot pay");

	}

	/**
	 * Sort key with the ace above the king.
	 */
	private static int rankOrder(int cardRank) {
		if (cardRank == 1) {
			return 14; // ace ranks above king
		}
		return cardRank;
	}

	/**
	 * Scans the rank-sorted cards for the first two pairs and packs them as (first << 4) + second,
	 * or returns -1. Three equal ranks count as one pair, e.g. K K K 5 5 gives (13 << 4) + 5.
	 */
	private static int findTwoPairs(int[][] cards) {

		int lastRank = -1;
		int pairs = 0;
		int twoPairRank = 0;
		for (int i = 0; i < cards.length && pairs < 2; ++i) {
			if (cards[i] == null) {
				continue;
			}

			if (cards[i][1] == lastRank) {
				twoPairRank = (twoPairRank << 4) + lastRank;
				++pairs;
				lastRank = -1;
			} else {
				lastRank = cards[i][1];
			}
		}

		if (pairs == 2) {
			return twoPairRank;
		}
		return -1;
	}

	/**
	 * Returns the highest rank held three times in the sorted cards, or -1.
	 */
	private static int findTrips(int[][] cards) {

		int tripsRank = -1;
		for (int i = 2; i < cards.length && tripsRank == -1; ++i) {
			if (cards[i] == null) {
				continue;
			}

			if (cards[i][1] == cards[i - 1][1] && cards[i - 1][1] == cards[i - 2][1]) {
				tripsRank = cards[i][1];
			}
		}

		return tripsRank;
	}

	/**
	 * Returns the top rank of the highest straight, in one suit or in any suit with -1, as 1 for
	 * ace high, or -1 if there is none. It walks the sorted cards counting one-rank steps; equal
	 * ranks neither count nor break the run. A gap restarts the run at the new rank. E.g. A 5 4 3
	 * 2: the ace starts a run, 5 restarts it, and the three steps down to 2 plus the low-ace step
	 * make four, so it returns 5.
	 */
	private static int findStraight(int[][] cards, int mustHaveSuit) {

		int straightCount = 0;
		boolean found = false;
		int highCard = -1;
		boolean aceLow = false;
		for (int i = 0; i < cards.length && highCard == -1; ++i) {
			if (mustHaveSuit == -1 || cards[i][0] == mustHaveSuit) {
				highCard = cards[i][1];
			}
		}

		for (int i = 0; i < cards.length; ++i) {
			if (cards[i] == null) {
				continue;
			}
			if (cards[i][1] == 1 && (mustHaveSuit == -1 || cards[i][0] == mustHaveSuit)) {

				highCard = 1;
				aceLow = true;
			}
		}

		int highestStraightRank = highCard;

		for (int i = 0; i < cards.length; ++i) {
			if (cards[i] == null) {
				continue;
			}

			if (mustHaveSuit == -1 || cards[i][0] == mustHaveSuit) {
				int nextRank = cards[i][1];

				int diff = rankOrder(highCard) - rankOrder(nextRank);
				if (highCard == 1 && nextRank == 13) {
					diff = 1;
				}

				if (diff == 1) {
					++straightCount;

				} else if (Math.abs(diff) > 1) {
					straightCount = 0;
					highestStraightRank = nextRank;

				}

				if (straightCount >= 4) {
					found = true;
					break;
				}

				highCard = nextRank;
			}
		}

		if (highCard == 2 && aceLow) {
			++straightCount;
			if (straightCount >= 4) {
				found = true;
			}

		}
		if (found) {
			return highestStraightRank;
		}

		return -1;
	}

	/**
	 * Returns the suit that reaches five cards, or -1.
	 */
	private static int findFlush(int[][] cards) {
		rankCounts[0] = 0;
		rankCounts[1] = 0;
		rankCounts[2] = 0;
		rankCounts[3] = 0;

		for (int i = 0; i < cards.length; ++i) {
			if (cards[i] == null) {
				continue;
			}

			if (++rankCounts[cards[i][0]] >= 5) {
				return cards[i][0];
			}
		}
		return -1;
	}

	/**
	 * Packs the card indexes of a straight from rank jump downward, one card per rank and only of
	 * suit when suit is not -1. A king follows an ace.
	 */
	private static int encodeRankGroup(int jump, int suit, int[][] cardsUnderTest, byte[] playerCards, byte[] tableCards) {

		int rank = jump;
		int count = 0;
		int result = 0;

		int i = 0;
		while (i < cardsUnderTest.length && count < 5) {
			if (cardsUnderTest[i] != null && cardsUnderTest[i][1] == rank && (suit == -1 || cardsUnderTest[i][0] == suit)) {

				result = (result << 4) + cardIndexOf(Card.encode(cardsUnderTest[i]), playerCards, tableCards);
				++count;

				if (rank == 1) {
					rank = 13;
				} else {
					--rank;
				}
			}

			++i;
			// the ace also counts as the lowest card of a straight
			if (i >= cardsUnderTest.length && count == 4 && rank == 1) {
				i = 0;
			}
		}

		return result;
	}

	/**
	 * Packs the indexes of all cards whose field (0 suit, 1 rank) equals value, in sorted order,
	 * with their count in bits 28-31. Returns -1 when no card matches.
	 */
	private static int encodeGroupByColor(int value, int field, int[][] cardsUnderTest, byte[] playerCards, byte[] tableCards) {
		int result = -1;
		int count = 0;
		boolean firstFound = false;

		for (int i = 0; i < cardsUnderTest.length; ++i) {
			if (cardsUnderTest[i] == null) {
				continue;
			}

			if (cardsUnderTest[i][field] == value) {

				if (!firstFound) {
					result = 0;
					firstFound = true;
					count = 0;
				}

				result = (result << 4) + cardIndexOf(Card.encode(cardsUnderTest[i]), playerCards, tableCards);

				++count;
			}
		}

		result = (result | (count << 28));
		return result;
	}

	/**
	 * Index of a card within the hand: 8 or 9 for the hole cards (bit 3 set), 0-4 for the board,
	 * -1 if it is absent. cardAt reverses this mapping.
	 */
	private static int cardIndexOf(byte card, byte[] playerCards, byte[] tableCards) {
		int index = -1;
		for (int i = 0; i < 2 && index == -1; ++i) {
			if (playerCards[i] == card) {
				index = i + (1 << 3);

			}
		}
		for (int i = 0; i < 5 && index == -1; ++i) {
			if (tableCards[i] == card) {
				index = i;

			}
		}
		return index;
	}

	/**
	 * Finds the best hand among two hole cards and up to five board cards. It returns (category <<
	 * 28) with seven 4-bit card indexes below, the hand's own cards first, then kickers by rank,
	 * then 15 for each missing card. Categories run from 10 (ace-high straight flush) and 9
	 * (straight flush) down through 8 quads, 7 full house, 6 flush, 5 straight, 4 trips, 3 two
	 * pair and 2 pair to 1 high card.
	 */
	public static int evaluateHand(byte[] playerCards, byte[] mBoardCards) {
		// A 0 card means no card; the result is then 0, the value used for no hand.
		if (playerCards[0] == 0 || playerCards[1] == 0) {
			Log.info("E> Invalid hand cards");
			return 0;
		}

		// -2 is the hidden card code that sendHoleCards uses for other seats.
		if (playerCards[0] == -2 || playerCards[1] == -2) {
			return 0;
		}

		if (sortedCards == null) {
			sortedCards = new int[7][];
			for (int i = 0; i < 7; ++i) {
				sortedCards[i] = new int[2];
			}
		}

		for (int i = 0; i < 2; ++i) {
			PokerGame.decodeCard(playerCards[i], sortedCards[i]);
			sortedCardsOfHand[i] = sortedCards[i];
		}

		for (int i = 0; i < 5; ++i) {
			PokerGame.decodeCard(mBoardCards[i], sortedCards[i + 2]);
			// An undealt board card (0) becomes null, and every search below skips nulls.
			sortedCardsOfHand[i + 2] = mBoardCards[i] == 0 ? null : sortedCards[i + 2];
		}

		int[][] cards = sortedCardsOfHand;

		// Insertion sort, highest rank first, with the ace on top.
		for (int i = 1; i < cards.length; ++i) {
			if (cards[i] == null) {
				continue;
			}

			for (int j = i - 1; j >= 0; --j) {

				int rank1 = rankOrder(cards[j + 1][1]);
				int rank2 = rankOrder(cards[j][1]);

				if (rank1 > rank2) {
					int[] temp = cards[j];
					cards[j] = cards[j + 1];
					cards[j + 1] = temp;
				} else {

					break;
				}
			}
		}

		cards = sortedCardsOfHand;
		int hand = 1;
		int result = 0;
		int reservedForHand = 5;

		int handPoints = -1;
		// A straight within the flush suit gives a straight flush; an ace-high one gets its own
		// category.
		int flushFirstCard = findFlush(cards);
		if (flushFirstCard >= 0) {
			int straightRank = findStraight(cards, flushFirstCard);
			if (straightRank != -1) {
				handPoints = (flushFirstCard << 4) + straightRank;
			}
		}

		if (handPoints != -1) {
			if ((handPoints & 0xf) == 1) {
				hand = 10;
			} else {
				hand = 9;
			}

			result = encodeRankGroup(handPoints & 0xf, handPoints >> 4, cards, playerCards, mBoardCards);

		} else {

			int foursomeRank = -1;
			for (int i = 3; i < cards.length && foursomeRank == -1; ++i) {
				if (cards[i] != null && cards[i - 1] != null && cards[i - 2] != null && cards[i - 3] != null
						&& cards[i][1] == cards[i - 1][1] && cards[i - 1][1] == cards[i - 2][1]
						&& cards[i - 2][1] == cards[i - 3][1]) {
					foursomeRank = cards[i][1];
				}
			}

			if (foursomeRank != -1) {
				hand = 8;
				reservedForHand = 4;

				result = encodeGroupByColor(foursomeRank, 1, cards, playerCards, mBoardCards);

			} else {
				int tripsRank = findTrips(cards);
				int sameCardRanks = -1;
				if (tripsRank != -1) {
					int pairRanks = findTwoPairs(cards);
					if (pairRanks != -1) {
						// If the first pair found is the trips rank itself, the second pair fills
						// the house, e.g. K K K 5 5 gives (13 << 4) + 5.
						if ((pairRanks >> 4) == tripsRank) {
							sameCardRanks = (tripsRank << 4) + (pairRanks & 0xf);
						} else {
							sameCardRanks = (tripsRank << 4) + (pairRanks >> 4);
						}
					}
				}

				if (sameCardRanks != -1) {
					hand = 7;

					int tripsFirst = encodeGroupByColor(sameCardRanks >> 4, 1, cards, playerCards, mBoardCards) & 0xfff;
					int tripsSecond = encodeGroupByColor(sameCardRanks & 0xf, 1, cards, playerCards, mBoardCards) & 0xff;

					result = (tripsFirst << 8) + tripsSecond;

				} else {
					int flushSuit = findFlush(cards);
					if (flushSuit != -1) {
						hand = 6;

						result = encodeGroupByColor(flushSuit, 0, cards, playerCards, mBoardCards);

					} else {
						int firstRank = findStraight(cards, -1);

						if (firstRank != -1) {
							hand = 5;

							result = encodeRankGroup(firstRank, -1, cards, playerCards, mBoardCards);
						} else {
							int triplesRank = findTrips(cards);
							if (triplesRank != -1) {
								hand = 4;
								reservedForHand = 3;

								result = encodeGroupByColor(triplesRank, 1, cards, playerCards, mBoardCards);
							} else {
								int twoPairRanks = findTwoPairs(cards);
								if (twoPairRanks == -1) {
									int pairRank = -1;
									for (int i = 1; i < cards.length; ++i) {
										if (cards[i] != null && cards[i][1] == cards[i - 1][1]) {
											pairRank = cards[i][1];
											break;
										}
									}

									if (pairRank != -1) {
										hand = 2;
										reservedForHand = 2;
										result = encodeGroupByColor(pairRank, 1, cards, playerCards, mBoardCards);
									} else {
										reservedForHand = 0;
									}
								} else {
									hand = 3;
									reservedForHand = 4;
									result = ((encodeGroupByColor(twoPairRanks >> 4, 1, cards, playerCards, mBoardCards) & 0xff) << 8)
											+ (encodeGroupByColor(twoPairRanks & 0xf, 1, cards, playerCards, mBoardCards) & 0xff);
								}
							}
						}
					}
				}
			}
		}

		// append the remaining cards as kickers, 15 marks a missing card
		int reservedCards = reservedForHand;
		int usedCount = result >> 28;
		int usedIndices = result & 0xfffffff;
		int myCards = usedIndices;
		int addedCount = 0;
		// Hands with more matching cards than reserved slots drop the lowest ones, e.g. six hearts
		// give count 6, so one nibble is shifted off and that heart becomes a kicker.
		if (usedCount > reservedCards) {
			usedIndices >>= (usedCount - reservedCards) << 2;
			usedCount = reservedCards;
			myCards = usedIndices;
		}

		for (int i = 0; i < cards.length; ++i) {
			if (cards[i] != null) {
				int code = cardIndexOf(Card.encode(cards[i]), playerCards, mBoardCards);

				boolean used = false;
				// Packs with a count in bits 28-31 hold their nibbles most significant first;
				// straights, two pair and full house carry no count and are matched from the low
				// nibbles.
				if (usedCount > 0) {
					for (int j = 0; j < reservedCards; ++j) {
						if (code == ((usedIndices & 0xfffffff) >> ((usedCount - 1 - j) << 2) & 0xf)) {
							used = true;
							break;
						}
					}
				} else {
					for (int j = 0; j < reservedCards; ++j) {
						if (code == ((usedIndices & 0xfffffff) >> (j << 2) & 0xf)) {
							used = true;
							break;
						}
					}
				}

				if (!used) {
					myCards = (myCards << 4) + cardIndexOf(Card.encode(cards[i]), playerCards, mBoardCards);
					++addedCount;
				}
			} else {
				myCards = (myCards << 4) + 15;

				++addedCount;
			}
		}

		// Reserved and appended cards together must fill all seven slots.
		if (addedCount != (7 - reservedCards)) {
			Log.checkAssertion(false, new StringBuffer().append("wrong number of added indices:   numAddedIndices=")
					.append(addedCount).append("  numIndices=").append(reservedCards).append("   usedIndices=").append(usedIndices)
					.toString());
		}

		return (hand << 28) | myCards;
	}

	/**
	 * Returns the card in slot cardIndex (0 is the most significant of the seven nibbles) of a
	 * packed hand, or 0 for an empty slot.
	 */
	private static int cardAt(int handValue, int cardIndex, byte[] playerCards, byte[] mBoardCards) {
		int index = (handValue & 0xfffffff) >> ((6 - cardIndex) << 2) & 0xf;

		if (index == 15) {

			return 0;
		}

		if ((index & (1 << 3)) == 0) {

			return mBoardCards[index];
		}

		index = index & 0x03;

		return playerCards[index];
	}

	/**
	 * Replaces the first five card indexes with their ranks so two hands of one category compare
	 * as plain ints. E.g. a pair of kings with A 9 7 becomes category 2 over 0xDD197, and the ace
	 * nibble 1 is lifted to 14 only when compared.
	 */
	private static int encodeHandValue(int handValue, byte[] playerCards, byte[] tableCards) {
		int index;

		int rank = 0;
		for (int i = 0; i < 5; ++i) {
			rank = (rank << 4) + (cardAt(handValue, i, playerCards, tableCards) & 0xf);
		}

		index = (handValue >> 28) & 0xf;

		return rank | (index << 28);
	}

	/**
	 * Top four bits of a packed hand; -1 yields 15.
	 */
	public static int handCategory(int handValue) {
		return (handValue >> 28) & 0xf;
	}

	/**
	 * typeIndex is a hand category 0-10.
	 */
	public static String handCategoryName(int typeIndex) {
		return Strings.get(handCategoryNames[typeIndex]);
	}

	/**
	 * Sends the seat's seven attributes (columns 1-7 of table 184), its column 0 offset and its
	 * name.
	 */
	private void sendSeatInfo(int occupySeatID) {
		int[] attribs = new int[7];
		ResourceManager.fill(attribs, -1);

		for (int i = 0; i < 7; ++i) {
			attribs[i] = ResourceManager.getValueAt(184, seatPlayerIds[occupySeatID], i + 1);
		}

		int offset = ResourceManager.getValueAt(184, seatPlayerIds[occupySeatID], 0);

		GameController.sendEvent(GameEvents.createSeatInfo(attribs, (byte) occupySeatID, pickSeatName(seatPlayerIds[occupySeatID]), offset));
	}

	/**
	 * Bit i is set for each vacant seat i, e.g. seats 0 and 3 taken give 246.
	 */
	private void sendSeatMask() {
		short vacancyMask = 0;
		for (int i = 0; i < 8; ++i) {
			if (seatPlayerIds[i] != -1) {
				continue;
			}
			vacancyMask |= (1 << i);
		}

		GameController.sendEvent(GameEvents.createSeatMask((byte) -1, vacancyMask));
	}

	/**
	 * Offers the acting seat its legal moves. possibleActions[0] holds their count and the codes
	 * follow from index 1. actionAmounts holds the call cost in slot 0, the all-in amount in 1,
	 * and the raise minimum and maximum in 2 and 3.
	 */
	private void sendActions() {

		if (isAutoFold()) return;

		int[] possibleActions = new int[5];
		int possibleActionNum = 0;
		long[] actionAmounts = new long[4];

		if (canCheck()) {
			possibleActions[++possibleActionNum] = 19;

		}

		if (seatAction[actionSeat] != 31 && seatAction[actionSeat] != 22) {
			possibleActions[++possibleActionNum] = 31;

		}
		if (canRaise()) {
			possibleActions[++possibleActionNum] = 21;
			long additionalBet = canRaise() && gameType != 2 ? lastRaiseDelta : 0;
			actionAmounts[2] = getMinRaiseAmount() + additionalBet;
			actionAmounts[3] = getMaxRaiseAmount();
		}
		if (canCall()) {
			possibleActions[++possibleActionNum] = 20;
			actionAmounts[0] = currentBet - seatRoundBet[actionSeat];
		}
		if (canAllIn()) {
			possibleActions[++possibleActionNum] = 22;
			actionAmounts[1] = getAllInAmount();
		}
		possibleActions[0] = possibleActionNum;

		if(!autoFold) GameController.sendEvent(GameEvents.createActions((byte) actionSeat, possibleActions, actionAmounts));
	}

	/**
	 * Layout for check, call, raise and all-in events: seat, amount of the action, chips left, pot
	 * count, then each pot.
	 */
	private long[] getPlayerState() {
		long[] pData;
		pData = new long[4 + potCount];
		int i = 0;
		pData[i++] = actionSeat;
		pData[i++] = seatTotalBet[actionSeat];
		pData[i++] = seatChips[actionSeat];
		pData[i++] = potCount;
		for (int p = 0; p < potCount; ++p) {
			pData[i++] = potAmounts[p];
		}

		return pData;
	}

	/**
	 * Layout: dealer, two zeros, the first seat to act, two zeros, the player count, a seat and
	 * stack pair per player, then smallBlind.
	 */
	private void sendGameStart() {
		int playerCount = countPlayers();

		long[] data = new long[6 + playerCount * 2 + 1];
		int i = 0;
		data[i++] = dealerSeat;
		data[i++] = 0;
		data[i++] = actionSeat;
		data[i++] = 0;
		data[i++] = 0;
		data[i++] = playerCount;
		for (int p = 0; p < 8; ++p) {
			if (seatPlayerIds[p] != -1) {
				data[i++] = p;
				data[i++] = seatStacks[p];
			}
		}
		data[i] = smallBlind;
		GameController.sendEvent(GameEvents.createGameStart(data));
	}

	/**
	 * Layout: 2, then seat, blind and chips left for the small and big blinds, then the
	 * blinds-raised flag, the pot count and each pot.
	 */
	private void sendBlindInfo() {
		long[] blindInfo = new long[7 + (1 + potCount + 1)];
		int i = 0;
		blindInfo[i++] = 2;
		for (int p = 0; p < 2; ++p) {
			int seat = p == 0 ? getSmallBlindSeat() : getBigBlindSeat();

			blindInfo[i++] = seat;
			if (p == 0) {
				blindInfo[i++] = smallBlind;
			} else {
				blindInfo[i++] = bigBlind;
			}
			blindInfo[i++] = seatChips[seat];
		}
		// The countdown is reset here, after tryStartHand has doubled the blinds, so the flag
		// reports the doubling once.
		boolean blindsRaised = blindIncreaseInterval > 0 && blindCountdown <= 0;
		if (blindsRaised) {
			blindCountdown = blindIncreaseInterval;
		}
		blindInfo[i++] = blindsRaised ? 1 : 0;
		blindInfo[i++] = potCount;
		for (int p = 0; p < potCount; ++p) {
			blindInfo[i++] = potAmounts[p];
		}
		GameController.sendEvent(GameEvents.createBlinds(blindInfo));
	}

	/**
	 * Layout: the player count, then a seat and two cards per seated player.
	 */
	private void sendHoleCards() {

		if (autoFold) return;

		int numPlayers = countPlayers();
		int myHandDataSize = 1 + numPlayers * 3;
		byte[] myHandData = new byte[myHandDataSize];
		int myHandIndex = 0;
		myHandData[myHandIndex++] = (byte) numPlayers;

		for (int i = 0; i < 8; ++i) {

			if (seatPlayerIds[i] == -1) continue;

			myHandData[myHandIndex++] = (byte) i;

			if (seatPlayerIds[i] == 18) {
				for (int j = 0; j < 2; ++j) {
					myHandData[myHandIndex++] = holeCards[i][j];
				}
			} else {
				// other players' cards stay hidden
				for (int j = 0; j < 2; ++j) {
					myHandData[myHandIndex++] = -2;
				}
			}
		}

		GameController.sendEvent(GameEvents.createHoleCards(myHandData));
	}

	/**
	 * The flop event carries the card count 3 and board cards 0-2, with the pots.
	 */
	private void sendFlop() {

		if (autoFold) return;

		int flopDataSize = 4;
		byte[] flopData = new byte[flopDataSize];
		int flopDataIndex = 0;
		flopData[flopDataIndex++] = 3;

		for (int i = 0; i < 3; ++i) {
			flopData[flopDataIndex++] = boardCards[i];
		}
		GameController.sendEvent(GameEvents.createFlop(flopData, getPotArray()));
	}

	/**
	 * Returns a copy of the pots in use, or null when there are none.
	 */
	private long[] getPotArray() {
		long[] pData = null;
		if (potCount > 0) {
			pData = new long[potCount];
			for (int p = 0; p < potCount; ++p) {
				pData[p] = potAmounts[p];
			}
		}
		return pData;
	}

	/**
	 * Sets pendingAction to 1024 so the next updateTable calls sample deals for actionSeat. It
	 * copies the real board into the scratch board and puts the seat's hole cards into slot 0.
	 */
	private void prepareAiDecision() {
		pendingAction = 1024;

		System.arraycopy(boardCards, 0, simBoardCards, 0, boardCards.length);
		aiStrengthScore = 0;
		aiSamples = 0;
		for (int player = 0; player < 8; ++player) {
			for (int ii = 0; ii < 2; ++ii) {
				simHoleCards[player][ii] = (player == 0 ? holeCards[actionSeat][ii] : (byte) -1);
			}
		}
	}

	/**
	 * Picks the AI move. With raise set, it tries to raise when canRaise allows; otherwise, or if
	 * the raise roll fails, it calls, then checks, then folds, in that order of preference.
	 */
	private void chooseAiAction(boolean raise) {

		if (raise && canRaise()) {
			boolean sameRound = bettingRounds == lastActionRounds[actionSeat];
			// With no bet the AI raises unless it already raised in this round; facing a bet it
			// needs a roll above 75 plus 5 per player beyond two, e.g. above 85 with four players.
			boolean doRaise = currentBet <= 0 ? !(sameRound && lastActions[actionSeat] == 21)
					: MathUtil.randomRange(0, 100) > 75 + ((playerCount - 2) * 5);

			if (doRaise) {
				pendingAction = 21;

				if (gameType == 2) {
					raiseAmount = getMaxRaiseAmount();

				} else {

					long newMax = getMaxRaiseAmount();

					long newMin = getMinRaiseAmount() + lastRaiseDelta;

					// Raise sizes are whole big blinds from the minimum up to four more, capped by
					// the maximum, e.g. big blind 20, minimum 60 and maximum 300 give 3-7 blinds,
					// so 5 raises to 100.
					int potBBet = (int) (newMax / bigBlind);
					int minBet = (int) (newMin / bigBlind);
					minBet = Math.max(minBet, 1);

					int chipValue = minBet + 4;
					int maxBet = Math.min(chipValue, potBBet);

					int rnd = MathUtil.randomRange(minBet, maxBet);

					raiseAmount = rnd * bigBlind;
					raiseAmount = Math.max(raiseAmount, newMin);
				}

				return;
			}
		}

		if (canCall()) {
			pendingAction = 20;

		} else if (canCheck()) {
			pendingAction = 19;

		} else {
			pendingAction = 31;
		}
	}

	/**
	 * Draws random card codes until one is on neither the scratch board nor scratch hands 0 and 1.
	 */
	private byte drawNewCardFor(int player) {
		byte newCard = -1;
		while (true) {
			if (newCard != -1) {
				boolean unique = true;
				for (int k = 0; k < 5 && unique == true; ++k) {
					unique &= simBoardCards[k] != newCard;
				}
				for (int k = 0; k < 2 && unique == true; ++k) {
					unique &= !(simHoleCards[k][0] == newCard || simHoleCards[k][1] == newCard);
				}
				if (unique) {
					return newCard;
				}
			}
			newCard = randomCardCode();
		}
	}

	/**
	 * Turns on auto-fold mode only when the local player is seated and its last action was a fold.
	 */
	public final void markLocalAutoFold() {
		int localSeat = findLocalSeat();
		if (localSeat >= 0 && lastActions[localSeat] == 31) {
			autoFold = true;
		}
	}

	public final boolean isAutoFold() {
		return autoFold;
	}

}
