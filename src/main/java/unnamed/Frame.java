/*
 * Runs one side's group of three cars in a match. setup builds the lane records from the board
 * cell, and assignLanes hands them to the cars by slot. The phase methods (begin, prepare,
 * selectPhase, advance, halt) send contact codes to every car, and some of them re-seed steering
 * from the court spot codes. While active, each applyLink step goes through applyTrack, which
 * picks a packed pair of spot codes and nudges the two non-current cars toward them; otherwise it
 * goes through computeOffsets, which scores the peer group's cars. Ranks are cached behind the
 * dirty flag, and writeState and readState move the same fields in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Frame {
	/**
	 * Time accumulated in applyTrack since the last transition pick; a new pick or resetChannels
	 * sets it back to 0.
	 */
	public int lastPos;
	/**
	 * How many leading entries of each transitions row randomInt may draw from, so trailing zeros
	 * beyond that count are never picked.
	 */
	public int[] counts;
	/**
	 * Row of transitions used for the last pick, or -1 when none was picked or the side was
	 * behind.
	 */
	public int lastPair;
	public int lastValue;
	/**
	 * Compared with Car.side to decide which cars belong to this group; 0 also selects the
	 * positive origin and leftSide in prepare.
	 */
	public int mode;
	/**
	 * The opposing Frame; its cars are the ones counted, ranked against and scored.
	 */
	public Frame peer;
	public Car[] lanes;
	public TrackInfo[] laneInfos;
	public Board grid;
	public int energy;
	public int stateIndex;
	public boolean active;
	public boolean leftSide;
	/**
	 * When true, rankOf rebuilds ranks before reading them; set by updateDistances and readState,
	 * cleared by computeRanks.
	 */
	public boolean dirty;
	public boolean finished;
	public boolean ended;
	public Board.CellInfo cell;
	/**
	 * One score per peer lane, written by computeOffsets as a whole number after shifting down 16
	 * bits, and read by offsetOf.
	 */
	public int[] cellScores;
	/**
	 * distances[i][j] is the length from own car i to peer car j, filled by computeRanks.
	 */
	public int[][] distances;
	public int[] ranks;
	public int[] leaderDistances;
	public int[] rivalDistances;
	public int[] order;
	public MatchScreen owner;
	public int[][] transitions;
	public Vec3 origin;
	private static int LANES_SHIFT = 3;
	private static int TABLE_SIZE = 6;
	private static int BASE_VALUE = 838965;
	private static int OFFSET_A = 499384;
	private static int OFFSET_B = 7990;
	/**
	 * Both spans equal 838965 - 104975 = 733990, and SPAN_NEG is -733990.
	 */
	private static int SPAN_POS = BASE_VALUE - 104975;
	private static int SPAN_PLUS = BASE_VALUE - 104975;
	private static int SPAN_NEG = -BASE_VALUE + 104975;
	/**
	 * Scratch buffers for applyTrack; being static, every Frame shares them and each constructor
	 * replaces them.
	 */
	private static Vec3[] cells;
	private static int[] pairBytes;
	private static int[] bestScore;
	private static int[] bestIndex;
	private static Car[] neighbors;

	/**
	 * Cars and lane records start empty: attach creates the cars and setup fills the records.
	 */
	public Frame() {
		transitions = new int[10][6];
		counts = new int[10];
		dirty = true;
		lanes = new Car[3];
		laneInfos = new TrackInfo[3];
		cellScores = new int[3];
		distances = new int[3][3];
		ranks = new int[3];
		leaderDistances = new int[3];
		rivalDistances = new int[3];
		order = new int[3];
		cells = new Vec3[2];
		cells[0] = new Vec3();
		cells[1] = new Vec3();
		pairBytes = new int[2];
		bestScore = new int[2];
		bestIndex = new int[2];
		neighbors = new Car[2];
	}

	/**
	 * With laneIndex -1 only the owning screen is bound; any other index creates and attaches the
	 * car for that lane. A Frame therefore needs the -1 call and one call per lane 0 to 2 before
	 * setup or begin.
	 */
	public final void attach(MatchScreen screen, Board board, VehicleController controller, int laneIndex, int extra) {
		// extra is unused
		grid = board;
		if (laneIndex == -1) {
			owner = screen;
		} else {
			lanes[laneIndex] = new Car();
			lanes[laneIndex].attach(screen, controller);
		}
	}

	/**
	 * Needs grid from attach and all three cars created, because it reads the board cell and ends
	 * with assignLanes.
	 */
	public final void setup(int stateIndex, int mode, Frame peer, int[] choices) throws IOException {

		this.stateIndex = stateIndex;
		cell = grid.getCell(stateIndex);
		this.mode = mode;
		this.peer = peer;
		this.finished = false;
		int scale = 64880;
		if (this.mode == 0) {
			origin = new Vec3(SPAN_PLUS, 0, 0);
		} else {
			origin = new Vec3(SPAN_NEG, 0, 0);
		}

		// number of usable entries in each transitions row
		counts[0] = 2;
		counts[1] = 2;
		counts[2] = 3;
		counts[3] = 2;
		counts[4] = 2;
		counts[5] = 6;
		counts[6] = 2;
		counts[7] = 2;
		counts[8] = 2;
		counts[9] = 2;

		// each entry packs two byte codes: low byte and high byte
		transitions[0][0] = 1031;
		transitions[0][1] = 2306;
		transitions[0][2] = 0;
		transitions[0][3] = 0;
		transitions[0][4] = 0;
		transitions[0][5] = 0;
		transitions[1][0] = 1033;
		transitions[1][1] = 777;
		transitions[1][2] = 0;
		transitions[1][3] = 0;
		transitions[1][4] = 0;
		transitions[1][5] = 0;
		transitions[2][0] = 9;
		transitions[2][1] = 777;
		transitions[2][2] = 1033;
		transitions[2][3] = 0;
		transitions[2][4] = 0;
		transitions[2][5] = 0;
		transitions[3][0] = 519;
		transitions[3][1] = 263;
		transitions[3][2] = 0;
		transitions[3][3] = 0;
		transitions[3][4] = 0;
		transitions[3][5] = 0;
		transitions[4][0] = 7;
		transitions[4][1] = 263;
		transitions[4][2] = 0;
		transitions[4][3] = 0;
		transitions[4][4] = 0;
		transitions[4][5] = 0;
		transitions[5][0] = 1026;
		transitions[5][1] = 770;
		transitions[5][2] = 2;
		transitions[5][3] = 769;
		transitions[5][4] = 1025;
		transitions[5][5] = 1024;
		transitions[6][0] = 1027;
		transitions[6][1] = 777;
		transitions[6][2] = 0;
		transitions[6][3] = 0;
		transitions[6][4] = 0;
		transitions[6][5] = 0;
		transitions[7][0] = 4;
		transitions[7][1] = 264;
		transitions[7][2] = 0;
		transitions[7][3] = 0;
		transitions[7][4] = 0;
		transitions[7][5] = 0;
		transitions[8][0] = 513;
		transitions[8][1] = 263;
		transitions[8][2] = 0;
		transitions[8][3] = 0;
		transitions[8][4] = 0;
		transitions[8][5] = 0;
		transitions[9][0] = 2;
		transitions[9][1] = 774;
		transitions[9][2] = 0;
		transitions[9][3] = 0;
		transitions[9][4] = 0;
		transitions[9][5] = 0;
		// -1 marks that nothing has been picked yet, so applyTrack's repeat check cannot match an
		// old value.
		lastPair = -1;
		lastValue = -1;
		// The career profile only overrides the players when it is for this same state index.
		if (GameCanvas.gameMode() == 1 && grid.profile.teamId == stateIndex) {
			for (int i = 0; i < 3; i++) {
				cell.players[i] = grid.profile.squad[i];
			}
		} else if (GameCanvas.gameMode() == 0 && stateIndex >= 30) {
			for (int i = 0; i < 3; i++) {
				if (choices[i] < 0) {
					cell.players[i] = grid.profile.teamSquads[stateIndex - 30][i];
				} else {
					cell.players[i] = choices[i];
				}
			}
		}
		// laneInfos follows the order of cell.players here; assignLanes then maps the records to
		// cars by slot.
		for (int i = 0; i < 3; i++) {
			laneInfos[i] = grid.getPlayer(cell.players[i], i);
			laneInfos[i].stateIndex = stateIndex;
			laneInfos[i].s = MathUtil.mulFix(laneInfos[i].s, scale);
			laneInfos[i].t = MathUtil.mulFix(laneInfos[i].t, scale);
		}
		assignLanes();
	}

	/**
	 * Reads owner, so attach must have been called with -1. Queues tip 1 when the active unit is
	 * on this side, else tip 4, then clears the pick memory, builds the order and re-seeds the
	 * steering channels.
	 */
	public final void begin(VehicleController controller, Car starter, int tick) throws IOException {
		active = true;
		if (owner.activeUnit.side == mode) {
			owner.queueTip(1);
		} else {
			owner.queueTip(4);
		}

		for (int i = 0; i < 3; i++) {
			lanes[i].notifyContact(0, tick);
		}
		lastPair = -1;
		lastValue = -1;
		lastPos = 0;
		buildOrder();
		resetChannels(tick);
	}

	/**
	 * Clearing active makes applyLink use applyOffsets from now on.
	 */
	public final void advance(int tick) throws IOException {
		active = false;
		for (int i = 0; i < 3; i++) {
			lanes[i].notifyContact(1, tick);
		}
	}

	/**
	 * Whichever branch runs, every car is then advanced with the same arguments.
	 */
	public final void applyLink(Car car, VehicleController controller, int tick, int step, int elapsed) throws IOException {
		if (active) {
			applyTrack(car, controller, tick, elapsed);
		} else {
			applyOffsets(car, controller, tick, elapsed);
		}
		for (int i = 0; i < 3; i++) {
			lanes[i].advance(car, tick, step, elapsed);
		}
	}

	/**
	 * Zeroes energy, sets leftSide from mode and points each car's steering at the peer car of the
	 * same index, so peer must be set. Mode 0 sends code 3 to the middle car and 2 to the outer
	 * ones; other modes send 1 to all three. Car 0 is returned either way.
	 */
	public final Car prepare(VehicleController controller, int tick) throws IOException {
		energy = 0;
		active = false;
		leftSide = mode == 0;
		for (int i = 0; i < 3; i++) {
			lanes[i].setReversed(leftSide);
			lanes[i].notifyContact(1, tick);
			lanes[i].steering.target = peer.laneFor(i);
		}
		Car car1 = laneAt(0);
		Car car2 = laneAt(1);
		Car car3 = laneAt(2);
		if (mode == 0) {
			car2.notifyContact(3, tick);
			car1.notifyContact(2, tick);
			car3.notifyContact(2, tick);
			resetChannels(tick);
			resetChannels(tick);
			return car1;
		}
		car1.notifyContact(1, tick);
		car2.notifyContact(1, tick);
		car3.notifyContact(1, tick);
		return car1;
	}

	public final void halt(int tick) throws IOException {
		for (int i = 0; i < 3; i++) {
			lanes[i].notifyContact(4, tick);
		}
	}

	/**
	 * With flag set it repeats prepare's mode-0 contact pattern but returns the middle car;
	 * otherwise it returns null.
	 */
	public final Car selectPhase(boolean flag, int tick) throws IOException {
		Car car1 = laneAt(0);
		Car car2 = laneAt(1);
		Car car3 = laneAt(2);
		if (flag) {
			car2.notifyContact(3, tick);
			car1.notifyContact(2, tick);
			car3.notifyContact(2, tick);
			resetChannels(tick);
			resetChannels(tick);
			return car2;
		} else {
			car1.notifyContact(1, tick);
			car2.notifyContact(1, tick);
			car3.notifyContact(1, tick);
			return null;
		}
	}

	public final Car laneAt(int index) {
		int tmp = index;
		return lanes[tmp];
	}

	/**
	 * Only the top is clamped: 95 + 10 gives 99.
	 */
	public final void addEnergy(int delta) {
		energy += delta;
		if (energy > 99) {
			energy = 99;
		}
	}

	/**
	 * Floors at zero: 3 - 5 gives 0.
	 */
	public final void spendEnergy(int delta) {
		energy = Math.max(energy - delta, 0);
	}

	public final int rankOf(int index) {
		if (dirty) {
			computeRanks();
		}
		return ranks[index];
	}

	public final int distanceOf(int index) {
		return leaderDistances[index];
	}

	public final int rivalDistanceOf(int index) {
		return rivalDistances[index];
	}

	/**
	 * The reference point sits at +SPAN_POS or -SPAN_POS on x, depending on leftSide. A lane's
	 * rival distance is refreshed only while the session's current car is another car on this
	 * side; otherwise it keeps its old value.
	 */
	public final void updateDistances() {
		Vec3 point1 = new Vec3();
		int tmp = leftSide ? SPAN_POS : -SPAN_POS;
		point1.set(tmp, 0, 0);
		for (int i = 0; i < 3; i++) {
			leaderDistances[i] = countOverlaps(i, lanes[i].profile.endX, lanes[i].profile.endY, point1);
			Car rival;
			if ((rival = lanes[i].session.currentVehicle) != null && rival != lanes[i] && rival.side == mode) {
				rivalDistances[i] = countOverlaps(rival.lane, rival.profile.startY, rival.profile.startX, lanes[i].position);
			}
		}
		dirty = true;
	}

	public final void updateSteering(int tick, int delta) throws IOException {
		for (int i = 0; i < 3; i++) {
			lanes[i].steering.updateControl(owner.activeUnit, tick, delta);
		}
	}

	// Counts the peer's lanes that lie inside the rotated wedge around the given lane and within range of the target.
	public final int countOverlaps(int laneIndex, int sin, int cos, Vec3 target) {
		// Five pooled points are taken here, and all five are released before returning.
		Point2 point2 = MathUtil.obtainPoint();
		Point2 point3 = MathUtil.obtainPoint();
		Vec3 vec1 = new Vec3();
		vec1.subtract(target, lanes[laneIndex].position);
		vec1.y = 0;
		// The flat distance from the lane's car to target is the range limit that candidate points
		// are compared against.
		int rangeSq = vec1.length();
		Point2 point1 = MathUtil.obtainPoint();
		point1.set(lanes[laneIndex].position.x, lanes[laneIndex].position.z);
		int value = vec1.x;
		int xCos = MathUtil.mulFix(value, cos);
		value = vec1.x;
		int xSin = MathUtil.mulFix(value, sin);
		value = vec1.z;
		int zCos = MathUtil.mulFix(value, cos);
		value = vec1.z;
		int zSin = MathUtil.mulFix(value, sin);
		// Rotating the offset by +angle and -angle gives the two edges of the wedge, point2 and
		// point3.
		point2.x = xCos - zSin;
		point2.y = xSin + zCos;
		point3.x = xCos + zSin;
		point3.y = zCos - xSin;
		int count = 0;
		Point2 point = MathUtil.obtainPoint();
		Point2 anode = MathUtil.obtainPoint();
		// The perpendicular of each edge tells which side of that edge the other edge lies on; a
		// peer car counts only if it lies on that same side of both edges or on an edge line.
		anode.x = -point2.y;
		anode.y = point2.x;
		int sideOfFirst = MathUtil.cross2d(anode, point3);
		anode.x = -point3.y;
		anode.y = point3.x;
		int sideOfSecond = MathUtil.cross2d(anode, point2);
		for (int i = 0; i < 3; i++) {
			Car car1 = peer.laneFor(i);
			point.x = car1.position.x - point1.x;
			point.y = car1.position.z - point1.y;
			anode.x = -point2.y;
			anode.y = point2.x;
			int cross = MathUtil.cross2d(anode, point);
			if ((cross <= 0 || sideOfFirst >= 0) && (cross >= 0 || sideOfFirst <= 0)) {
				anode.x = -point3.y;
				anode.y = point3.x;
				cross = MathUtil.cross2d(anode, point);
				if ((cross <= 0 || sideOfSecond >= 0) && (cross >= 0 || sideOfSecond <= 0) && point.length() <= rangeSq) {
					count++;
				}
			}
		}
		MathUtil.releasePoint(point);
		MathUtil.releasePoint(anode);
		MathUtil.releasePoint(point3);
		MathUtil.releasePoint(point2);
		MathUtil.releasePoint(point1);
		return count;
	}

	public final void applyOffsets(Car car, VehicleController controller, int tick, int elapsed) {
		computeOffsets(controller);
	}

	public final void applyTrack(Car car, VehicleController controller, int tick, int elapsed) throws IOException {
		Car car1;
		if ((car1 = controller.currentVehicle) == null) {
			return;
		}
		if (car1.side != mode) {
			return;
		}
		// Repicks when the pair changes or the accumulated time reaches the threshold.
		int newPos = lastPos + elapsed;
		boolean changed = false;
		// When leftSide matches a negative controller x, the side is behind and no pair is
		// searched.
		boolean behind = leftSide == controller.position.x < 0;
		int pair = behind ? -1 : car1.steering.findBestPoint(car.side == mode);
		if (pair != lastPair || newPos >= 327680) {
			changed = true;
			// The previous code is avoided only when the pair is unchanged, so a timed repick
			// never repeats the last code while a new pair may choose any.
			int previous = -1;
			if (lastPair == pair) {
				previous = lastValue;
			}
			lastPair = pair;
			if (pair != -1) {
				// pick a new transition that differs from the previous one
				do {
					lastValue = transitions[lastPair][MathUtil.randomInt(counts[lastPair])];
				} while (lastValue == previous);
			} else {
				// With no pair, a fixed code is used.
				lastValue = 769;
			}
			// Splits the packed code, for example 0x0A03 into 3 and 10, and looks up the spot
			// point for each.
			pairBytes[0] = lastValue & 0xFF;
			pairBytes[1] = lastValue >> 8;
			Codec spots = this.owner.courtSpots;
			spots.pointAt(0, pairBytes[0], cells[0]);
			spots.pointAt(0, pairBytes[1], cells[1]);
			// neighbors holds the two cars other than the current one, the higher lane first; an
			// unexpected lane leaves the previous neighbors in place.
			switch (car1.lane) {
				case 0:
					neighbors[0] = lanes[2];
					neighbors[1] = lanes[1];
					break;
				case 1:
					neighbors[0] = lanes[2];
					neighbors[1] = lanes[0];
					break;
				case 2:
					neighbors[0] = lanes[1];
					neighbors[1] = lanes[0];
					break;
				default:
					break;
			}
			// For each neighbor, score each cell by the dot product of (cell - neighbor) with
			// (current car - neighbor). The higher score is kept; a tie keeps cell 0, since later
			// cells must be strictly greater.
			for (int j = 0; j < 2; j++) {
				Vec3 vec1;
				(vec1 = MathUtil.obtain()).subtract(car1.position, neighbors[j].position);
				for (int k = 0; k < 2; k++) {
					Vec3 vec = MathUtil.obtain();
					vec.subtract(cells[k], neighbors[j].position);
					int score = MathUtil.dot(vec, vec1);
					MathUtil.release(vec);
					if (k == 0 || score > bestScore[j]) {
						bestScore[j] = score;
						bestIndex[j] = k;
					}
				}
				MathUtil.release(vec1);
			}
			int best;
			// The neighbor with the larger best score wins, and a tie goes to neighbor 1.
			if (bestScore[0] > bestScore[1]) {
				best = 0;
			} else {
				best = 1;
			}
			int other;
			if (best == 0) {
				other = 1;
			} else {
				other = 0;
			}
			// The winning neighbor is nudged to the code of the cell it did not pick; the other
			// neighbor gets the cell the winner picked.
			neighbors[best].steering.nudge(0, pairBytes[1 - bestIndex[best]]);
			neighbors[other].steering.nudge(0, pairBytes[bestIndex[best]]);
			lastPos = 0;
		}
		// Without a change the time keeps accumulating; after a change it stays at 0.
		if (!changed) {
			lastPos = newPos;
		}
	}

	/**
	 * Each car is nudged to spot code decode(0, i) for its own index, and the timer restarts.
	 */
	public final void resetChannels(int tick) {
		Codec spots = owner.courtSpots;
		for (int i = 0; i < 3; i++) {
			lanes[i].steering.nudge(0, spots.decode(0, i));
		}
		lastPos = 0;
	}

	/**
	 * Mirrors positions when the peer is not on the left side, so only one half needs handling. If
	 * the controller is at negative x, it clears every rival and returns, leaving cellScores as
	 * they were. Each peer car on the positive half gets a base score when 499418 minus its length
	 * is positive, plus extra if it is the current vehicle. With a zero level term and rank 2:
	 * 196608 + 327680 + 65536 = 589824, and 589824 >> 16 = 9.
	 */
	public final void computeOffsets(VehicleController controller) {
		int scaledLimit;
		int i;
		int score;
		Vec3 v1 = new Vec3();
		v1.set(controller.position);
		v1.y = 0;
		boolean reversed = false;
		if (!peer.leftSide) {
			reversed = true;
			v1.x = -v1.x;
			v1.z = -v1.z;
		}

		if (v1.x < 0) {
			for (i = 0; i < 3; i++) {
				lanes[i].steering.rival = null;
			}
			return;
		}

		Car leader = null;
		Vec3 peerPos = new Vec3();
		new Vec3();
		Vec3 displacement = new Vec3();
		new Vec3();
		new Vec3();
		new Vec3();

		int sense0 = 0;
		int sense1 = 0;
		int sense2 = 0;
		int[][] senseOffsets = {{0, 0}, {0, 0}, {0, 0}};

		peerPos.y = 0;
		for (i = 0; i < 3; i++) {
			cellScores[i] = 0;
			score = 0;
			Car car1 = peer.laneFor(i);

			if (reversed) {
				peerPos.x = -car1.position.x;
				peerPos.z = -car1.position.z;
			} else {
				peerPos.x = car1.position.x;
				peerPos.z = car1.position.z;
			}
			if (peerPos.x >= 0) {
				int profileOffset = car1.getLength();
				displacement.set(car1.getDisplacement());
				if (reversed) {
					displacement.x = -displacement.x;
					displacement.z = -displacement.z;
				}

				scaledLimit = 499418 - profileOffset;
				if (scaledLimit > 0) {
					score = 196608 + 7 * MathUtil.mulFix(655, car1.profile.level << 16);
				}
				if (controller.currentVehicle == car1) {
					score += 327680 + (peer.rankOf(i) << 15);
				}
			}
			cellScores[i] = score >> 16;
		}
	}

	/**
	 * Each rank starts at 10, loses the lane's leader count, and loses one more per peer car
	 * within 219216. For example, 10 - 1 - 2 = 7 when the leader count is 1 and two peer cars are
	 * close.
	 */
	public final void computeRanks() {
		Vec3 point1 = new Vec3();
		for (int i = 0; i < 3; i++) {
			ranks[i] = 10;
			Car car1 = laneFor(i);
			ranks[i] -= leaderDistances[i];
			for (int j = 0; j < 3; j++) {
				Car car2 = peer.laneFor(j);
				point1.subtract(car1.position, car2.position);
				distances[i][j] = point1.length();
				if (distances[i][j] <= 219216) {
					ranks[i]--;
				}
			}
		}
		dirty = false;
	}

	/**
	 * bySlot maps slot to record index, so car i gets the record whose slot is i; slots {2,0,1}
	 * give bySlot {1,2,0}. Slots must be 0 to 2 and distinct, or a duplicate overwrites an entry
	 * and an unfilled slot keeps record 0.
	 */
	public final void assignLanes() {
		int[] bySlot = new int[3];
		int[] identity = new int[3];
		for (int next = 0, i = 0; i < 3; i++) {
			identity[next] = i;
			next++;
		}
		for (int i = 0; i < 3; i++) {
			bySlot[laneInfos[identity[i]].slot] = identity[i];
		}
		for (int i = 0; i < 3; i++) {
			int infoIndex = bySlot[i];
			lanes[i].assign(i, laneInfos[infoIndex], mode);
		}
	}

	/**
	 * Identity order unless the current car is on this side; then its lane comes first, for
	 * example lane 1 gives {1, 0, 2}.
	 */
	public final void buildOrder() {
		Car car;
		VehicleController session;
		for (int i = 0; i < 3; i++) {
			order[i] = i;
		}
		if ((session = lanes[0].session).currentVehicle != null &&
				(car = session.currentVehicle).side == mode) {
			// the current vehicle's lane comes first, the others follow in ascending order
			int lane = car.lane;
			int next = 0;
			order[0] = lane;
			for (int i = 1; i < 3; i++) {
				while (next == lane) {
					next++;
				}
				order[i] = next;
				next++;
			}
		}
	}

	/**
	 * Must mirror writeState field for field; the two header ints are read and dropped. It needs
	 * cell from setup. A car whose saved profile lane differs is rebound to the laneInfos record
	 * with that lane, so such a record must exist.
	 */
	public final void readState(DataInputStream stream) throws IOException {
		stream.readInt();
		stream.readInt();
		for (int i = 0; i < 3; i++) {
			lanes[i].load(stream);
		}
		energy = stream.readInt();
		stateIndex = stream.readInt();
		lastPos = stream.readInt();
		mode = stream.readInt();
		lastPair = stream.readInt();
		lastValue = stream.readInt();
		active = stream.readBoolean();
		leftSide = stream.readBoolean();
		finished = stream.readBoolean();
		ended = stream.readBoolean();
		for (int i = 0; i < 3; i++) {
			order[i] = stream.readInt();
		}
		for (int i = 0; i < 3; i++) {
			int tmp = stream.readInt();
			if (GameCanvas.gameMode() == 0 && stateIndex >= 30) {
				cell.players[i] = tmp;
				laneInfos[i] = grid.getPlayer(tmp, i);
			}
			if (lanes[i].profile.lane != tmp) {
				int found = -1;
				for (int j = 0; j < 3; j++) {
					if (laneInfos[j].lane == tmp) {
						found = j;
						break;
					}
				}
				lanes[i].assign(lanes[i].lane, laneInfos[found], mode);
			}
		}
		dirty = true;
	}

	/**
	 * The last block stores each car's profile lane, which readState uses to rebind records.
	 */
	public final void writeState(DataOutputStream stream) throws IOException {
		stream.writeInt(-1430580684);
		stream.writeInt(10);
		for (int i = 0; i < 3; i++) {
			lanes[i].save(stream);
		}
		stream.writeInt(energy);
		stream.writeInt(stateIndex);
		stream.writeInt(lastPos);
		stream.writeInt(mode);
		stream.writeInt(lastPair);
		stream.writeInt(lastValue);
		stream.writeBoolean(active);
		stream.writeBoolean(leftSide);
		stream.writeBoolean(finished);
		stream.writeBoolean(ended);
		for (int i = 0; i < 3; i++) {
			stream.writeInt(order[i]);
		}
		for (int i = 0; i < 3; i++) {
			stream.writeInt(lanes[i].profile.lane);
		}
	}

	/**
	 * Cars are reset before the slot mapping is reapplied.
	 */
	public final void resetLanes() {
		for (int i = 0; i < 3; i++) {
			lanes[i].reset();
		}
		assignLanes();
	}

	public final Car laneFor(int index) {
		int tmp = index;
		return lanes[tmp];
	}

	public static int defaultValue() {
		return 0;
	}

	/**
	 * The score computeOffsets gave to the peer car at this index.
	 */
	public final int offsetOf(int index) {
		int tmp = index;
		return cellScores[tmp];
	}

	public final void clearSteering() {
		for (int i = 0; i < 3; i++) {
			lanes[i].steering.stateAdvance();
		}
	}
}
