package unnamed;

/**
 * A player record: names, position, ratings and body, and the values the match plays with.
 */
public final class TrackInfo {

	/**
	 * Plain fields with no checks; whoever fills a record keeps the ranges and units noted here.
	 */
	public Text firstName;
	public Text lastName;
	/** Position 0..2 (texts 56 + code). */
	public int code;
	/** The player id. */
	public int lane;
	/** Place 0..2 in the team it was looked up for. */
	public int slot;
	/** The team it plays for in a match. */
	public int stateIndex;

	// The six ratings 0..100 (shown as rating / 2 + 50, texts 43..48 in this order).
	public int skill;
	/**
	 * The five ratings below share the 0..100 range and the display formula above, in the order of
	 * texts 44..48.
	 */
	public int precision;
	public int pace;
	public int agility;
	public int aggression;
	public int handling;
	/** Their mean. */
	public int level;

	/** Height in inches. */
	public int length;
	/** Weight (text 61). */
	public int speed;
	/** Height in metres, 16.16. */
	public int height;
	/** Palette 3072 + skin * 2. */
	public int skin;

	// 16.16 values of the match
	/** Arm's reach across the floor. */
	public int reach;
	/** Jump height. */
	public int maxSpeed;
	/** Body scale: the reach above the floor is 2.1 * rating. */
	public int rating;
	public int cruiseSpeed;
	public int topSpeed;
	/** Squared. */
	public int contactRange;
	/** Sine and cosine of two half angles. */
	public int startX;
	public int startY;
	public int endX;
	public int endY;
	/** Scaled by Frame.setup; nothing else reads them. */
	public int s;
	public int t;
}
