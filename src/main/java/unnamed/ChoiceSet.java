package unnamed;

/**
 * The career: team, squads, the round's three rivals and the results so far.
 */
public final class ChoiceSet {

	/** One of the round's rivals: its team, its match type (MatchScreen 0..4) and goal. */
	public static final class Rival {
		public int teamId;
		public int kind;
		public int value;
	}

	/** The career team 30..33, -1 none. */
	public int teamId = -1;
	/**
	 * Always three, made in the constructor; teamId is -1 until refresh draws them.
	 */
	public Rival[] rivals = new Rival[3];
	/** Wins so far; the career is complete at 10. */
	public int round;
	/** The round the rivals were drawn for. */
	public int lastRound = -1;
	/** A result waits to be shown; won tells which. */
	public boolean finished;
	/**
	 * Kept after the notice, since canContinue reads it with result.
	 */
	public boolean won;
	/** Team met in the last match, -1 none; after a win one of its players is offered. */
	public int result = -1;
	/** Player ids of the career team. */
	public int[] squad = new int[3];
	/** Player ids of teams 30..33. */
	public int[][] teamSquads = new int[4][3];
	/** Index of the rival picked in rivals. */
	public int currentMatch;
	/**
	 * Set by any loss; only reset clears it.
	 */
	public boolean hadLoss;
	/** Carried on after a loss. */
	public boolean usedContinue;
	/** The career was completed with team 30 + i. */
	public boolean[] beatenTeams = new boolean[4];

	public ChoiceSet() {
		for (int i = 0; i < 3; i++) {
			rivals[i] = new Rival();
		}
	}
}
