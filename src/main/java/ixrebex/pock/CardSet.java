package ixrebex.pock;

/**
 * Pattern of a group of cards as the card game classifies it: type is the hand code ("1", "2",
 * "2W", "3+n", "1*N"... or the numeric "51".."55" of the five-card hands), null when the cards
 * make no pattern; rank and suit are those of the card that decides a comparison.
 */
public final class CardSet
{
	/**
	 * Stays null until the parser sets it, and a null type means the cards form no pattern.
	 */
	public String type = null;
	public int rank = 0;
	public int suit = 0;
	/**
	 * Counts cards, where chainLength counts units: three consecutive pairs give 6 here and 3
	 * there.
	 */
	public int cardCount = 0;
	// consecutive units of a chain: cards of a straight, pairs, or triples
	public int chainLength = 0;
	// kickers: 0 none, 1 singles, 2 pairs
	public int attachType = 0;

	/**
	 * Readies a play received from the server to be kept as the one to beat. The parser has
	 * already set every value the beat checks read, so they are kept as they are.
	 */
	public final void prepare()
	{
	}
}
