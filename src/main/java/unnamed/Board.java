package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;


/**
 * The game's session: the team and player tables, the career (profile) and the saved games.
 */
public final class Board {

	/** A team: its names, its players by slot and their mean ratings (texts 43..48 in order). */
	public static final class CellInfo {
		public Text name;
		public Text shortText;
		public Text longText;
		/**
		 * Player ids, rows of /r/players, by slot 0..2.
		 */
		public int[] players = new int[3];
		public int valueA;
		public int valueB;
		public int valueC;
		public int valueD;
		public int valueE;
		public int valueF;
		public int level;
	}

	/** Shot meter percent from which a shot is perfect. */
	public static final int threshold = 90;
	/** Shot meter percent up to which the shot is left to automatic play. */
	public static final int weakShotValue = 20;

	private static final String PROGRESS = "nbacareer";
	/**
	 * readProgress ignores a record of any other VERSION and keeps the defaults. Raise it when the
	 * format changes.
	 */
	private static final int VERSION = 1;
	/** Goal of each match type (MatchScreen 0..4) in round 0; half a point more each round. */
	private static final int[] GOALS = { 11, 6, 11, 6, 4 };

	public ChoiceSet profile = new ChoiceSet();

	private Text[] teamNames;
	private int[][] teamPlayers;
	private Text[] firstNames;
	private Text[] lastNames;
	/** Per player: code, skill, precision, pace, agility, aggression, handling, inches, weight,
	 * skin, reach cm, jump cm, rating percent. */
	private int[][] playerValues;

	/** Reads the tables /r/teams and /r/players, then the saved career. */
	public Board() throws IOException {
		// Team rows are name;id;id;id. A bad number throws NumberFormatException, which is not an
		// IOException.
		String[] rows = readRows("/r/teams");
		teamNames = new Text[rows.length];
		teamPlayers = new int[rows.length][3];
		for (int t = 0; t < rows.length; t++) {
			String[] f = split(rows[t]);
			teamNames[t] = new Text(f[0]);
			for (int i = 0; i < 3; i++) {
				teamPlayers[t][i] = Integer.parseInt(f[1 + i]);
			}
		}
		rows = readRows("/r/players");
		firstNames = new Text[rows.length];
		lastNames = new Text[rows.length];
		// Player rows are first;last; then the 13 values in the order of playerValues.
		playerValues = new int[rows.length][13];
		for (int p = 0; p < rows.length; p++) {
			String[] f = split(rows[p]);
			firstNames[p] = new Text(f[0]);
			lastNames[p] = new Text(f[1]);
			for (int k = 0; k < 13; k++) {
				playerValues[p][k] = Integer.parseInt(f[2 + k]);
			}
		}
		// reset first fills the squads of teams 30..33 from the table, so they are set even when
		// no career is saved or its version differs.
		reset(false);
		readProgress();
	}

	/** Lines of a table, comment lines (#) and blank lines left out. */
	private static String[] readRows(String name) throws IOException {
		// Decoded with the platform's default encoding, unlike the UTF-8 string tables.
		String text = new String(MathUtil.read(name));
		Vector rows = new Vector();
		for (int start = 0; start < text.length();) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			// trim also drops the '\r' of CRLF lines.
			String line = text.substring(start, end).trim();
			if (line.length() > 0 && line.charAt(0) != '#') {
				rows.addElement(line);
			}
			start = end + 1;
		}
		String[] result = new String[rows.size()];
		rows.copyInto(result);
		return result;
	}

	private static String[] split(String line) {
		Vector fields = new Vector();
		int start = 0;
		// Empty fields are kept: "a;;b" gives three fields, and a line without ';' gives one.
		for (int end; (end = line.indexOf(';', start)) >= 0; start = end + 1) {
			fields.addElement(line.substring(start, end));
		}
		fields.addElement(line.substring(start));
		String[] result = new String[fields.size()];
		fields.copyInto(result);
		return result;
	}

	// ---- tables ----

	/** A copy of team id's entry with its default players. */
	public CellInfo getCell(int id) {
		CellInfo cell = new CellInfo();
		cell.name = teamNames[id];
		cell.shortText = teamNames[id];
		cell.longText = teamNames[id];
		for (int i = 0; i < 3; i++) {
			cell.players[i] = teamPlayers[id][i];
		}
		refresh(cell, true);
		return cell;
	}

	/** Recomputes the six mean ratings of cell's players, and with withLevel its level. */
	public void refresh(CellInfo cell, boolean withLevel) {
		int[] sum = new int[6];
		for (int i = 0; i < 3; i++) {
			for (int k = 0; k < 6; k++) {
				// Columns 1..6 are skill, precision, pace, agility, aggression and handling.
				sum[k] += playerValues[cell.players[i]][1 + k];
			}
		}
		cell.valueA = sum[0] / 3;
		cell.valueB = sum[1] / 3;
		cell.valueC = sum[2] / 3;
		cell.valueD = sum[3] / 3;
		cell.valueE = sum[4] / 3;
		cell.valueF = sum[5] / 3;
		if (withLevel) {
			// This is the mean of all 18 values, not of the six truncated means: sums totalling
			// 1081 give 60.
			cell.level = (sum[0] + sum[1] + sum[2] + sum[3] + sum[4] + sum[5]) / 18;
		}
	}

	/** A new record of player id placed at slot 0..2 of its team. */
	public TrackInfo getPlayer(int id, int slot) {
		int[] v = playerValues[id];
		TrackInfo p = new TrackInfo();
		p.firstName = firstNames[id];
		p.lastName = lastNames[id];
		p.lane = id;
		p.slot = slot;
		p.code = v[0];
		p.skill = v[1];
		p.precision = v[2];
		p.pace = v[3];
		p.agility = v[4];
		p.aggression = v[5];
		p.handling = v[6];
		p.level = (v[1] + v[2] + v[3] + v[4] + v[5] + v[6]) / 6;
		p.length = v[7];
		p.speed = v[8];
		p.skin = v[9];
		// 2.54 cm to the inch
		p.height = v[7] * 1665;
		// Centimetres to 16.16 metres: 210 gives 137625, about 2.1. The rating percent becomes
		// 16.16 the same way, so 100 gives 65536.
		p.reach = v[10] * 65536 / 100;
		p.maxSpeed = v[11] * 65536 / 100;
		p.rating = v[12] * 65536 / 100;
		// Walking 2 to 3 m/s and running 4 to 6 m/s with pace.
		p.cruiseSpeed = 131072 + p.pace * 655;
		p.topSpeed = 262144 + p.pace * 1311;
		// (match) Squared steal range: twice the reach, since two players keep 1.25 reaches apart.
		p.contactRange = MathUtil.mulFix(p.reach << 1, p.reach << 1);
		// 45 and 30 degrees
		p.startX = 46341;
		p.startY = 46341;
		p.endX = 32768;
		p.endY = 56756;
		// 65536 is 1.0 in 16.16.
		p.s = 65536;
		p.t = 65536;
		return p;
	}

	/** Team 30 + i of the selector list gets a marker once a career was completed with it. */
	public boolean hasMarker(int index) {
		// Indexes outside 30..33 never have a marker.
		return index >= 30 && index < 34 && profile.beatenTeams[index - 30];
	}

	// ---- career ----

	/**
	 * Clears the season: round 0, no rivals, no result. Unless keepTeams, also the team, the squads
	 * of teams 30..33 (back to the table's players) and the completed careers.
	 */
	public void reset(boolean keepTeams) {
		ChoiceSet p = profile;
		p.round = 0;
		// -1 is no round, so the rivals of round 0 are still to be drawn.
		p.lastRound = -1;
		p.finished = false;
		p.won = false;
		p.result = -1;
		p.currentMatch = 0;
		p.hadLoss = false;
		p.usedContinue = false;
		for (int i = 0; i < 3; i++) {
			p.rivals[i].teamId = -1;
		}
		if (!keepTeams) {
			p.teamId = -1;
			for (int k = 0; k < 4; k++) {
				p.beatenTeams[k] = false;
				for (int i = 0; i < 3; i++) {
					// The career teams' squads come from table rows 30..33, so the table needs at
					// least 34 teams.
					p.teamSquads[k][i] = teamPlayers[30 + k][i];
				}
			}
		}
	}

	/** Starts a new season with teamId (30..33) and its squad. */
	public void setTeam(int teamId) {
		// reset(true) keeps the squads and the completed careers.
		reset(true);
		profile.teamId = teamId;
		// With -1 the squad stays as it was. A career team takes its stored squad with its earlier
		// pick-ups; other teams take the table's players.
		for (int i = 0; i < 3 && teamId >= 0; i++) {
			profile.squad[i] = teamId >= 30 ? profile.teamSquads[teamId - 30][i] : teamPlayers[teamId][i];
		}
	}

	/** Starts and saves a new season with teamId; with restore its squad is the table's again first. */
	public void load(int teamId, boolean restore) {
		if (restore && teamId >= 30) {
			for (int i = 0; i < 3; i++) {
				profile.teamSquads[teamId - 30][i] = teamPlayers[teamId][i];
			}
		}
		setTeam(teamId);
		// Saved at once, so the new season replaces the saved one.
		save();
	}

	/** A career has been started. */
	public boolean hasSave() {
		return profile.teamId >= 0;
	}

	/**
	 * Draws the rivals of a new round: three teams of 0..29, match types round..round+2 (mod 5) and
	 * their goals. Saved, so that a suspended match finds its rival again.
	 */
	public void refresh() {
		ChoiceSet p = profile;
		for (int i = 0; i < 3; i++) {
			int team;
			// Redrawn until the three teams differ.
			do {
				team = MathUtil.randomInt(30);
			} while ((i > 0 && team == p.rivals[0].teamId) || (i > 1 && team == p.rivals[1].teamId));
			// Round 3 gives types 3, 4 and 0.
			int kind = (p.round + i) % 5;
			p.rivals[i].teamId = team;
			p.rivals[i].kind = kind;
			// In round 3, type 0 gets the goal 11 + 1 = 12.
			p.rivals[i].value = GOALS[kind] + p.round / 2;
		}
		p.lastRound = p.round;
		p.currentMatch = 0;
		save();
	}

	/** Picks the rival with that team for the next match; other ids keep the last pick. */
	public void setSelection(int teamId) {
		for (int i = 0; i < 3; i++) {
			// The three teams differ, so at most one rival matches.
			if (profile.rivals[i].teamId == teamId) {
				profile.currentMatch = i;
			}
		}
	}

	/** The player beat the picked rival: next round, a pick-up from its team; 10 wins complete the career. */
	public void onHomeWin() {
		ChoiceSet p = profile;
		p.result = p.rivals[p.currentMatch].teamId;
		// Raised before the check, so the tenth win makes round 10.
		p.round++;
		p.finished = true;
		p.won = true;
		// Only career teams 30..33 have a marker, and only reset(false) clears it.
		if (p.round >= 10 && p.teamId >= 30) {
			p.beatenTeams[p.teamId - 30] = true;
		}
		save();
	}

	/** A loss (or tie) ends the run of wins: the round stays, to be tried again. */
	public void onHomeLoss() {
		ChoiceSet p = profile;
		// result is kept after a loss, but won is false, so canContinue stays false.
		p.result = p.rivals[p.currentMatch].teamId;
		p.finished = true;
		p.won = false;
		p.hadLoss = true;
		save();
	}

	/** The result has been shown; going on after a loss counts as a continue. */
	public void clearNotice() {
		if (profile.finished && !profile.won) {
			profile.usedContinue = true;
		}
		profile.finished = false;
	}

	/** The last win's pick-up is still to be made. */
	public boolean canContinue() {
		return profile.won && profile.result >= 0;
	}

	/** Goes back to the pending pick-up of a saved career; with notice the win is shown again first. */
	public void begin(boolean notice) {
		profile.finished = notice;
	}

	/** The player offered after a win: the best of the beaten team not yet in the squad. */
	public int currentItem() {
		// Needs result >= 0. If all three players are in the squad already, slot 0's player is
		// answered.
		int best = teamPlayers[profile.result][0];
		int bestLevel = -1;
		for (int i = 0; i < 3; i++) {
			int id = teamPlayers[profile.result][i];
			int[] v = playerValues[id];
			int level = v[1] + v[2] + v[3] + v[4] + v[5] + v[6];
			// Strictly greater, so on a tie the lower slot wins.
			if (level > bestLevel && id != profile.squad[0] && id != profile.squad[1] && id != profile.squad[2]) {
				best = id;
				bestLevel = level;
			}
		}
		return best;
	}

	/** The pick-up: inId takes outId's place in the squad; the pick-up is done. */
	public void applyChoice(int outId, int inId) {
		ChoiceSet p = profile;
		for (int i = 0; i < 3; i++) {
			if (p.squad[i] == outId) {
				p.squad[i] = inId;
				if (p.teamId >= 30) {
					// Kept in teamSquads so later seasons with this team start with the pick-up.
					p.teamSquads[p.teamId - 30][i] = inId;
				}
			}
		}
		// result -1 makes canContinue false.
		skip();
	}

	/** Passes on the pick-up. */
	public void skip() {
		profile.result = -1;
		profile.finished = false;
	}

	// ---- record stores ----

	/** Writes the career to its record store (GameCanvas.saveProgress). */
	public void save() {
		ChoiceSet p = profile;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// readProgress reads the same fields in the same order; change both, and VERSION,
			// together.
			out.writeInt(VERSION);
			out.writeInt(p.teamId);
			out.writeInt(p.round);
			out.writeInt(p.lastRound);
			out.writeBoolean(p.finished);
			out.writeBoolean(p.won);
			out.writeInt(p.result);
			out.writeInt(p.currentMatch);
			out.writeBoolean(p.hadLoss);
			out.writeBoolean(p.usedContinue);
			for (int i = 0; i < 3; i++) {
				out.writeInt(p.rivals[i].teamId);
				out.writeInt(p.rivals[i].kind);
				out.writeInt(p.rivals[i].value);
				out.writeInt(p.squad[i]);
			}
			for (int k = 0; k < 4; k++) {
				out.writeBoolean(p.beatenTeams[k]);
				for (int i = 0; i < 3; i++) {
					out.writeInt(p.teamSquads[k][i]);
				}
			}
			MathUtil.writeData(PROGRESS, bytes.toByteArray());
		} catch (Exception e) {
			// no storage: the career lasts until the MIDlet ends
		}
	}

	/** Reads what save wrote; without a record the profile stays as it is. */
	private void readProgress() {
		ChoiceSet p = profile;
		try {
			// readData fails when there is no record. A record that ends early leaves the fields
			// read so far in place.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(MathUtil.readData(PROGRESS)));
			if (in.readInt() != VERSION) {
				return;
			}
			p.teamId = in.readInt();
			p.round = in.readInt();
			p.lastRound = in.readInt();
			p.finished = in.readBoolean();
			p.won = in.readBoolean();
			p.result = in.readInt();
			p.currentMatch = in.readInt();
			p.hadLoss = in.readBoolean();
			p.usedContinue = in.readBoolean();
			for (int i = 0; i < 3; i++) {
				p.rivals[i].teamId = in.readInt();
				p.rivals[i].kind = in.readInt();
				p.rivals[i].value = in.readInt();
				p.squad[i] = in.readInt();
			}
			for (int k = 0; k < 4; k++) {
				p.beatenTeams[k] = in.readBoolean();
				for (int i = 0; i < 3; i++) {
					p.teamSquads[k][i] = in.readInt();
				}
			}
		} catch (Exception e) {
			// nothing saved yet
		}
	}

	/** Record store of the suspended match of slot 0 (friendly) or 1 (career). */
	public static String recordName(int slot) {
		return "nbamatch" + slot;
	}

	/** A match is kept in slot. */
	public static boolean hasData(int slot) {
		try {
			// Any failure to read counts as no match.
			MathUtil.readData(recordName(slot));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Result jingle of a game type: GameCanvas track 2 + mode. */
	public static int getResultTrack(int mode) {
		return 2 + mode;
	}

	// ---- court geometry (Driver, Car) ----

	/**
	 * Sets out to the point of the line origin + t * dir nearest p and answers t, 16.16; t < 0 lies
	 * behind origin.
	 */
	public static int intercept(Vec3 p, Vec3 origin, Vec3 dir, Vec3 out) {
		int t = 0;
		// A zero-length dir gives t 0 and out = origin. With origin 0, dir (2, 0, 0) and p (3, 1,
		// 0), t is 1.5 and out is (3, 0, 0).
		int lengthSq = MathUtil.dot(dir, dir);
		if (lengthSq != 0) {
			Vec3 d = MathUtil.obtain();
			d.subtract(p, origin);
			t = MathUtil.div(MathUtil.dot(d, dir), lengthSq);
			MathUtil.release(d);
		}
		out.setScaled(dir, t);
		out.add(origin);
		return t;
	}

	/**
	 * A ball thrown from origin at speed meeting a runner at start moving at vel: the times t with
	 * |start + vel * t - origin| = speed * t, hits[0] their count, hits[1] <= hits[2], 16.16
	 * seconds. False when there is none, or none ahead.
	 */
	public static boolean trySweep(Vec3 start, Vec3 vel, Vec3 origin, int speed, int[] hits) {
		// The squared terms would overflow 16.16 ints, so the quadratic is solved in doubles.
		double dx = (start.x - origin.x) / 65536.0;
		double dy = (start.y - origin.y) / 65536.0;
		double dz = (start.z - origin.z) / 65536.0;
		double vx = vel.x / 65536.0;
		double vy = vel.y / 65536.0;
		double vz = vel.z / 65536.0;
		double s = speed / 65536.0;
		// |d + v t|^2 = s^2 t^2 gives (v.v - s^2) t^2 + 2 (d.v) t + d.d = 0.
		double a = vx * vx + vy * vy + vz * vz - s * s;
		double b = 2 * (dx * vx + dy * vy + dz * vz);
		double c = dx * dx + dy * dy + dz * dz;
		double first;
		double second;
		// a 0 means the runner is as fast as the ball. There is then one linear root, -c / b, and
		// none when b is 0 too.
		if (a == 0) {
			if (b == 0) {
				return false;
			}
			first = second = -c / b;
			hits[0] = 1;
		} else {
			double disc = b * b - 4 * a * c;
			if (disc < 0) {
				return false;
			}
			double root = Math.sqrt(disc);
			// Sorted with min and max, since a negative a swaps the roots.
			first = Math.min((-b - root) / (2 * a), (-b + root) / (2 * a));
			second = Math.max((-b - root) / (2 * a), (-b + root) / (2 * a));
			hits[0] = disc == 0 ? 1 : 2;
		}
		hits[1] = (int) (first * 65536);
		hits[2] = (int) (second * 65536);
		// True when the later time is not past; hits[1] may still be negative. hits is written
		// only when a root exists.
		return second >= 0;
	}

	/**
	 * Court sector 0..4 of a unit direction (x, z) pointing away from a basket, counted across the
	 * half circle in front of it; reversed is the basket at +x.
	 */
	public static int wallDistance(Point2 dir, boolean reversed) {
		int angle = MathUtil.atan2(dir.y, reversed ? -dir.x : dir.x);
		// pi / 2 = 102944, pi = 205887 in 16.16
		return MathUtil.clamp((angle + 102944) * 5 / 205887, 0, 4);
	}
}
