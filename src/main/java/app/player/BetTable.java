package app.player;

/**
 * The steps the raise picker offers, ascending. GameScreen.computePicks chooses three of them
 * between the minimum raise and the maximum bet; each up or down press adds or removes one step.
 */
public final class BetTable {
    public static final int[] amounts = {1, 2, 5, 10, 25, 50, 100, 250, 500, 1000, 2500, 5000,
            10000, 25000, 50000, 100000, 250000, 500000, 1000000};
}
