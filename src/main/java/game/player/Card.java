/*
 * Packs a {suit, rank} pair into the one-byte card format described below.
 */
package game.player;

/**
 * A card is one byte: suit (0 hearts, 1 spades, 2 diamonds, 3 clubs) in the high nibble and rank
 * (1 ace .. 13 king) in the low one. 0 means no card and -2 a face-down card.
 */
public final class Card {
    /** The inverse of PokerGame.decodeCard: {suit, rank} to the card byte. */
    public static byte encode(int[] card) {
        // Suit 1 and rank 13 give 0x1D; suits 0..3 keep the value inside the byte range.
        return (byte) (card[0] << 4 | card[1]);
    }
}
