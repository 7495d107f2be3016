/*
 * Drives one car as an AI controller. `attach` binds the match and car, and must run before
 * anything else, since nearly every method reads `race` and `car`. Each `updateControl` call first
 * lets `updateAnchor` refresh `pullVec` from `desired`, then dispatches on `state`: `decideAction`
 * steps the `phase` machine, `planRoute` steps the `stage` machine, and state 2 and state 3 have
 * their own steering. `enterState` and `setPhase` are the only transition points; they stamp
 * `stateTime` and fire car events through `applyEvents`. Movement targets go through `setDesired`
 * and `checkObstacle`. `stateAdvance` and `planIntercept` fill `basePos`, `moveVec`, `waitTime`
 * and `needsReroute`, which `updateControl` and `planRoute` later consume.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Driver {
	/**
	 * Reusable vector for `canSwapWith`, so that check allocates nothing; it is never serialized.
	 */
	private Vec3 scratchVec = new Vec3();
	// Cached MatchScreen back-reference (set in attach).
	public MatchScreen race;
	public Car car;
	/**
	 * Top-level mode set by `setState`. States 0 and 2 use `phase` with `decideAction`, state 1
	 * uses `stage` with `planRoute`/`followTarget`, and state 3 has its own branch in
	 * `updateControl`.
	 */
	public int state = 0;
	/**
	 * Lane passed to `setState`; it is stored and serialized but not read by any logic in this
	 * class.
	 */
	public int slot;
	/**
	 * Sub-state stepped by `decideAction`; it changes only through `enterState` or `readState`.
	 */
	public int phase = 0;
	/**
	 * Sub-state stepped by `planRoute`; `setPhase` turns a request for 0 into 1, so after any
	 * `setPhase` call it is never 0.
	 */
	public int stage = 1;
	/**
	 * Time of the last `enterState` or `setPhase` transition; phase 8 measures its timer against
	 * it.
	 */
	public int stateTime;
	/**
	 * Default car `planRoute` chases, and `findBlocker` checks other drivers' values of it.
	 * `planRoute` dereferences it without a null check, so it must be set before state 1 runs.
	 */
	public Car target;
	/**
	 * Car to chase in preference to `target` while it is the session's current vehicle. Other
	 * drivers write it through `setRivalOf`.
	 */
	public Car rival;
	// Steering waypoint, derived from desired every update.
	public Vec3 pullVec = new Vec3(0, 0, 0);
	// Point the driver wants to reach.
	public Vec3 desired = new Vec3(0, 0, 0);
	/**
	 * Offset within spot list `lastIndex`, recorded by `nudge`; `enterState(7)` and `snapToPath`
	 * use the pair to look the spot up again.
	 */
	public int lastDist;
	public int lastIndex;
	/**
	 * Minimum gap between throttled decisions: 500 after `setPhase(1)`, 200 or skill-scaled after
	 * `enterState(7)`. A decision runs only when `time - lastTick >= cooldown`.
	 */
	public int cooldown;
	public int lastTick;
	/**
	 * Derived from `targetSpeed` on entering phase 9; otherwise it is only serialized.
	 */
	public int boost;
	/**
	 * Phase-8 delay in the same units as time, set to 1000 plus 100 times a random step
	 * (1000..2000 if `randomInt(11)` yields 0..10).
	 */
	public int timer;
	/**
	 * Time at which `checkStuck` first saw the blocking condition; 0 means it is not currently
	 * seen.
	 */
	public int pending;
	/**
	 * Accumulator advanced in `updateControl` and reduced by 250 at its end. `tryAssist` only acts
	 * during an update where it has reached 250 before that wrap.
	 */
	public int tick;
	/**
	 * Height figure computed in `planIntercept`: the predicted ball height, or the profile's
	 * `maxSpeed` when the session is not in state 0.
	 */
	public int apexHeight;
	// Snapshot of the session position taken each update, except while a landing point from
	// planIntercept is waited out.
	public Vec3 basePos = new Vec3(0, 0, 0);
	/**
	 * Horizontal step toward `basePos`, sized by distance over flight time and capped at 262144 in
	 * `planIntercept`.
	 */
	public Vec3 moveVec = new Vec3(0, 0, 0);
	/**
	 * Set by a non-forced `planIntercept`. While true, `updateControl` stops refreshing `basePos`,
	 * and `planRoute` holds the car at `basePos` until `tickWait` expires or a pass becomes
	 * interceptable.
	 */
	public boolean needsReroute;
	/**
	 * Time left before a planned intercept should start, counted down by `tickWait`.
	 */
	public int waitTime;
	private static int ACTION_RECOVER = 4919357;
	private static int MAX_STAGE = 3;
	private static int TICKS_PER_STEP = 6;
	private static int ROAD_WIDTH = 838965;
	private static int CURB_LIMIT = 499384;
	private static int LATERAL_LIMIT = 7990;
	/**
	 * `EDGE_LIMIT` = 838965 - 104975 = 733990, the |x| beyond which phase 8 and `shouldOvertake`
	 * treat the car as at the outer edge.
	 */
	private static int EDGE_LIMIT = ROAD_WIDTH - 104975;
	/**
	 * `SIDE_OFFSET` = 838965 - 499489 = 339476, the |x| of the state-2 lane-2 steering point.
	 */
	private static int SIDE_OFFSET = ROAD_WIDTH - 499489;

	/**
	 * Resetting `tick` here means the first `tryAssist` attempt waits a full 250 of accumulated
	 * time after binding.
	 */
	public final void attach(MatchScreen race, Car car) {
		this.race = race;
		this.car = car;
		this.tick = 0;
	}

	/**
	 * The 4097 event fires before the new state is stored. The lane is also forwarded as the time
	 * argument of the entry calls, so `stateTime` takes that value. States 0, 2 and 3 reset
	 * `phase` to 0, state 1 resets `stage` to 1 through `setPhase(0)`, and states 2 and 4 also
	 * send a stop. `enterState(0)` does nothing if `phase` is already 0, so `stateTime` is then
	 * left unchanged.
	 */
	public final void setState(int state, int lane) throws IOException {
		this.car.applyEvents(4097, lane, false, null);
		this.state = state;
		this.slot = lane;
		switch (this.state) {
			case 0:
				enterState(0, lane);
				break;
			case 1:
				setPhase(0, lane, null);
				break;
			case 2:
				signalStop(lane);
				enterState(0, lane);
				break;
			case 3:
				enterState(0, lane);
				break;
			case 4:
				signalStop(lane);
				break;
		}

	}

	/**
	 * Only state 3 is affected: `desired` is filled by `getBasketPosition` and copied to
	 * `pullVec`, and the method returns false. Other states return true and change nothing.
	 */
	public final boolean applyDesired() {
		if (this.state == 3) {
			MatchScreen.getBasketPosition(this.car, this.desired);
			this.pullVec.set(this.desired);
			return false;
		}
		return true;
	}

	/**
	 * Linear scan over every spot of the default section for the one closest to either the car or
	 * `pullVec`. The scan uses the same x-mirroring as `nudge`. The strict `<` keeps the earliest
	 * index on ties. An empty section returns 0.
	 */
	public final int findBestPoint(boolean fromCar) {
		Codec track = this.race.courtSpots;
		Vec3 point = MathUtil.obtain();
		Vec3 offset = MathUtil.obtain();
		int section = Frame.defaultValue();
		int count = track.countOf(section);
		int bestValue = 9999999;
		int bestIndex = 0;
		for (int i = 0; i < count; i++) {
			track.pointAt(section, i, point);
			// Spot x coordinates are stored for the reversed side, so non-reversed cars mirror
			// them.
			if (!this.car.reversed) {
				point.x = -point.x;
			}
			if (fromCar) {
				offset.subtract(point, this.car.position);
			} else {
				offset.subtract(point, this.pullVec);
			}
			int len;
			if ((len = offset.length()) < bestValue) {
				bestValue = len;
				bestIndex = i;
			}
		}
		MathUtil.release(point);
		MathUtil.release(offset);
		return bestIndex;
	}

	/**
	 * Records the chosen spot only in states 0 and 2, and only when `offsetValue` is within the
	 * list. For example, with count 5, an offset of 5 returns with nothing changed. `desired`
	 * moves only in phases 0 and 7; other phases just remember the spot for later use by
	 * `enterState(7)` and `snapToPath`.
	 */
	public final void nudge(int index, int offsetValue) {
		int count;
		Codec track;
		if (this.state == 0 || this.state == 2) {
			track = this.race.courtSpots;
			if ((count = track.countOf(index)) <= offsetValue) {
				return;
			}
			this.lastDist = offsetValue;
			this.lastIndex = index;
			if (this.phase == 0 || this.phase == 7) {
				Vec3 point = MathUtil.obtain();
				track.pointAt(index, offsetValue, point);
				if (!this.car.reversed) {
					setDesired(-point.x, point.z);
				} else {
					setDesired(point.x, point.z);
				}

				MathUtil.release(point);
			}
		}

	}

	public final void updateControl(Car c, int ticks, int dt) throws IOException {
		// With `mulFix` as a 16.16 multiply, this adds dt*1000/65536, so a dt of 65536 adds 1000.
		this.tick += MathUtil.mulFix(dt, 65536000) >> 16;
		// `updateAnchor` runs before any branch, so every handler below steers toward a `pullVec`
		// already adjusted around cars near `desired`.
		this.updateAnchor();
		if (!this.needsReroute) {
			this.basePos.set(this.car.session.position);
		}

		// When `c` is this driver's own car and no restart is running, only state 1 does work.
		// Every state other than 0 and 1 returns here, which also skips the tick wrap at the end.
		if (c == this.car && !this.race.restarting) {
			switch (this.state) {
				case 0:
					break;
				case 1:
					followTarget(ticks);
					break;
				default:
					return;
			}
		} else if (this.state == 0) {
			decideAction(ticks);
		} else if (this.state == 1) {
			planRoute(ticks, dt);
		} else {
			// State 2 sends lane-0 and lane-2 cars to fixed side points; lane 1 does nothing.
			// `commitSteer` moves `phase` to 2, so the next update goes through `decideAction`
			// until phase 2 exits.
			VehicleController session = this.car.session;
			switch (this.state) {
				case 2:
					if (this.phase == 2) {
						decideAction(ticks);
					} else if (this.car.lane == 0) {
						Vec3 steer = MathUtil.obtain();
						// Lane 0 goes to x = ±(838965 - 131072) = ±707893, on the side matching
						// `reversed`, and to z ±327680 with the sign opposite `pullVec.z`.
						int sideX = this.car.reversed ? -ROAD_WIDTH + 131072 : ROAD_WIDTH - 131072;
						if (this.pullVec.z > 0) {
							steer.set(sideX, 0, -327680);
						} else {
							steer.set(sideX, 0, 327680);
						}
						commitSteer(steer, ticks);
						MathUtil.release(steer);
					} else if (this.car.lane == 2) {
						Vec3 steer = MathUtil.obtain();
						steer.set(this.car.reversed ? SIDE_OFFSET : -SIDE_OFFSET, 0, 0);
						commitSteer(steer, ticks);
						MathUtil.release(steer);
					}
					break;
				// State 3: while the tutorial dialog is shown, it only sends `ACTION_RECOVER`.
				// Otherwise it chases a loose ball through `checkContact`, or it drives the held
				// ball while staying inside the x bound.
				case 3:
					if (!this.race.tutorialDialog) {
						if (session.currentVehicle == null) {
							checkContact(session, ticks);
						} else if (session.currentVehicle == this.car) {
							boolean hit = false;
							int limit = ROAD_WIDTH + 8192;
							// The car keeps steering while |x| is within `ROAD_WIDTH` + 8192 =
							// 847157, unless it sits exactly at (-32768, -507576). Either
							// exception sends a stop and takes the `hit` path.
							if (Math.abs(this.car.position.x) <= limit && (this.car.position.x != -32768 || this.car.position.z != -CURB_LIMIT - 8192)) {
								this.checkObstacle(this.pullVec, ticks);
							} else {
								this.signalStop(ticks);
								hit = true;
							}
							if (hit) {
								this.car.updateTargetLine(false);
								if (this.car.side != c.side) {
									int wait;
									// Once more than 1500 has elapsed, and passing is allowed, the
									// car hands off to its nearest teammate with event 4.
									if ((wait = session.elapsedSince(ticks)) > 1500 && !this.race.restarting) {
										Car leader = this.race.findNearestTeammate(this.car);
										if (this.race.isPassAllowed() != false) {
											this.car.setLeader(leader);
											this.car.applyEvents(4, ticks, true, null);
										}
									}
								} else {
									this.race.queueTip(1);
								}
							}
						}
					} else {
						this.car.applyEvents(ACTION_RECOVER, ticks, false, null);
					}
					break;
			}
		}
		// Keeps `tick` below 250 as long as one update adds less than 250.
		if (this.tick >= 250) {
			this.tick -= 250;
		}
	}

	/**
	 * `phase` is first forced from car mode and possession: mode 12 means phase 4, leaving mode 12
	 * returns from 4 to 0, holding the ball lifts the phase to at least 7, and losing it drops
	 * phases 7 and above to 0. Only after that does the per-phase handler run, possibly on the
	 * phase just entered.
	 */
	public final void decideAction(int time) throws IOException {
		int elapsed;
		VehicleController session = this.car.session;
		elapsed = time - this.stateTime;
		int speed = race.shotClock;
		int speedCopy = speed;
		if (this.car.mode == 12) {
			if (this.phase != 4) {
				enterState(4, time);
			}
		} else if (this.phase == 4) {
			enterState(0, time);
		} else if (session.currentVehicle == this.car) {
			if (this.phase < 7) {
				enterState(7, time);
			}
		} else if (this.phase >= 7) {
			enterState(0, time);
		}

		switch (this.phase) {
			// Phase 1 waits while nobody holds the ball, tracking it; as soon as someone holds it,
			// it falls back to phase 0.
			case 1:
				if (session.currentVehicle != null) {
					enterState(0, time);
					return;
				}
				this.car.setTrackPoint(this.car.session);
				return;
			case 2: {
				int dist;
				// Under restarting the exit is reaching the left road edge, not stopping. Only the
				// player car clears the lock.
				if ((dist = this.checkObstacle(this.pullVec, time)) < 0 && !this.race.restarting || this.race.restarting && this.car.position.x <= -ROAD_WIDTH + 131072 + 32768) {
					this.enterState(1, time);
					if (this.race.restarting && this.car == this.race.activeUnit) {
						this.race.restarting = false;
						break;
					}
				}
				break;
			}
			// After contact, as soon as any car holds the ball, `desired` is parked on the car's
			// own position, so it stops chasing.
			case 3:
				checkContact(this.car.session, time);
				if (this.car.session.currentVehicle != null) {
					enterState(0, time);
					setTrackPoint(this.car.position);
					return;
				}
				break;
			// Leaves phase 5 as soon as `reversed` equals (ball x > 0); until then it drives to
			// `pullVec` and stops on arrival.
			case 5:
				if (this.car.reversed == this.car.session.position.x > 0) {
					this.enterState(0, time);
					break;
				}
				if (this.checkObstacle(this.pullVec, time) < 0) {
					this.signalStop(time);
				}
				break;
			case 6:
				// Event 524288 fires only when `checkObstacle` reports arrival with flag 32 clear
				// (return 0), and never while the car is in mode 8.
				if (this.car.mode != 8) {
					int dist = this.checkObstacle(this.pullVec, time);
					if (dist == 0) {
						this.car.applyEvents(524288, time, true, null);
					}
				}
				break;
			case 7:
				// A team whose fire is ready but not active takes it first through phase 14.
				// Otherwise a teammate that has been in mode 8 for at least 500 becomes leader
				// through phase 12. The `break` inside the loop only leaves the loop, so the
				// `phase == 7` test below skips the rest when that happened.
				if (!this.race.isOnFire(this.car.side) && this.race.isFireReady(this.car.side)) {
					this.enterState(14, time);
					break;
				} else {
					Frame frame = this.race.getTeamOf(this.car);
					for (int i = 0; i < 3; ++i) {
						Car other;
						if ((other = frame.laneFor(i)) == this.car || other.mode != 8 || time - other.stateStartTime < 500) {
							continue;
						}
						this.car.setLeader(other);
						this.enterState(12, time);
						break;
					}
					int gap = this.race.shotClock;
					if (this.phase == 7) {
						if (this.car.mode == 0) {
							this.snapToPath();
						}
						int dist = this.checkObstacle(this.pullVec, time);
						if (dist < 0) {
							this.signalStop(time);
						}
						// At a shot clock of 2000 or less there is no time for the throttled
						// choices, so the catch action runs immediately.
						if (gap <= 2000) {
							this.chooseCatchAction(time, gap);
							break;
						}
						// Decisions run at most once per `cooldown`. `shouldPass` gates the slow,
						// overtake and pass choices; when no pass is found, the car just refreshes
						// its target line.
						if (time - this.lastTick >= this.cooldown) {
							boolean fast = this.isMovingFast() || gap <= 12000;
							boolean nearby = frame.distanceOf(this.car.lane) == 0;
							if (this.shouldPass(gap)) {
								if (this.shouldWait(fast, nearby)) {
									this.enterState(13, time);
								} else if (this.shouldSlow(gap, fast, nearby)) {
									this.enterState(8, time);
								} else if (this.shouldOvertake(gap, fast, nearby)) {
									this.chooseCatchAction(time, gap);
								} else {
									Car pass;
									if ((pass = this.findPassCandidate()) != null) {
										this.car.setLeader(pass);
										this.enterState(12, time);
										break;
									}
									this.car.updateTargetLine(false);
								}
							} else if (this.shouldWait(fast, nearby)) {
								this.enterState(13, time);
							}
							this.lastTick = time;
						}
					}
					break;
				}

			// Phase 8 holds near the outer edge. Within 131072 of the point, and not past
			// `EDGE_LIMIT`, it catches. Past the edge it passes or resets. Once `timer` has
			// elapsed, a car with lane distance 0 resets `timer` to 0, so the check repeats next
			// update; any other lane distance passes or resets.
			case 8: {
				boolean edge;
				Frame frame = this.race.getTeamOf(this.car);
				int laneDist = frame.distanceOf(this.car.lane);
				if (!this.car.reversed) {
					edge = this.car.position.x < -EDGE_LIMIT;
				} else {
					edge = this.car.position.x > EDGE_LIMIT;
				}
				int dist = this.checkObstacle(this.pullVec, time);
				// `speedCopy` is the shot clock read at entry, before any transition above could
				// run.
				if (dist <= 131072 && !edge) {
					this.chooseCatchAction(time, speedCopy);
				} else if (edge) {
					Car pass;
					if ((pass = this.findPassCandidate()) != null) {
						this.car.setLeader(pass);
						this.enterState(12, time);
					} else {
						this.enterState(0, time);
					}
				} else if (this.timer < 0) {
					if (laneDist > 2) {
						Car pass;
						if ((pass = this.findPassCandidate()) == null) {
							this.enterState(0, time);
						} else {
							this.car.setLeader(pass);
							this.enterState(12, time);
						}
					}
				} else if (this.timer <= elapsed) {
					if (laneDist == 0) {
						this.timer = 0;
					} else {
						Car pass;
						if ((pass = this.findPassCandidate()) != null) {
							this.car.setLeader(pass);
							this.enterState(12, time);
						} else {
							this.enterState(0, time);
						}
					}
				}
				break;
			}
			case 9:
				if (session.currentVehicle != this.car || this.car.mode != 4) {
					this.enterState(0, time);
				}
				break;
			case 10:
				if (this.car.mode == 0) {
					this.enterState(0, time);
				}
				break;
			case 11:
				if (this.car.forwardSpeed == 0) {
					this.enterState(9, time);
				}
				break;
			case 12:
				if (this.car.mode == 0) {
					this.enterState(0, time);
				}
				break;
			// Phase 13 stays only while this car holds the ball in mode 15; losing the ball gives
			// 0, and any other mode returns to 7.
			case 13:
				if (this.car.session.currentVehicle != this.car) {
					this.enterState(0, time);
				} else if (this.car.mode != 15) {
					this.enterState(7, time);
				}
				break;
			case 14: {
				// The shot is taken only when `checkObstacle` reports arrival with flag 32 set.
				int dist = this.checkObstacle(this.pullVec, time);
				if (dist < 0) {
					this.race.shoot(this.car, false);
					this.enterState(7, time);
				}
				break;
			}
			default:
				// Reads as (not fast and shot clock outside 15000..20000) or not attackable.
				// `canAttackTarget` rolls a random number, but only when the first part is false.
				// Patrol means snapping to the stored spot, stopping on arrival and possibly
				// assisting; otherwise a car in mode 0 enters phase 6.
				if (!this.isMovingFast() && (speed > 20000 || speed < 15000) || !this.canAttackTarget()) {
					this.snapToPath();
					int dist;
					if ((dist = this.checkObstacle(this.pullVec, time)) < 0) {
						this.signalStop(time);
					}
					this.tryAssist(time);
				} else if (this.car.mode == 0) {
					this.enterState(6, time);
					// The tip is queued at most once, because `spareFlag` stays set, and only for
					// cars on the active unit's side.
					if (MathUtil.randomInt(3) != 0 && this.car.side == this.race.activeUnit.side && !this.race.spareFlag) {
						this.race.queueTip(7);
						this.race.spareFlag = true;
					}
				}
		}

	}

	/**
	 * Both outcomes end in phase 9. A target offset above 1193345 first goes through phase 11,
	 * which stops the car and waits for zero forward speed. The active unit never changes phase
	 * here.
	 */
	public final void chooseCatchAction(int time, int gap) throws IOException {
		if (this.race.activeUnit == this.car) {
			return;
		}
		if (gap <= 1500) {
			this.enterState(9, time);
		} else {
			Vec3 offset = new Vec3();
			int dist;
			if ((dist = this.car.computeTargetOffset(true, offset)) > 1193345) {
				this.enterState(11, time);
			} else {
				this.enterState(9, time);
			}

		}
	}

	/**
	 * First chooses `stage` from car mode and ball state; a ball within 159814 while the session
	 * is in state 0 moves to stage 2. It then skips the update when the target is in steering
	 * state 3 but is not the holder, or when the holder is boosting. Otherwise it runs the current
	 * stage's handler.
	 */
	public final void planRoute(int time, int dt) throws IOException {
		int length;
		VehicleController session = this.car.session;
		Car ahead = session.currentVehicle;
		Vec3 offset = MathUtil.obtain();
		if (this.car.mode == 12) {
			if (this.stage != 6) {
				this.setPhase(6, time, null);
			}
		} else if (this.stage == 6) {
			this.setPhase(0, time, null);
		} else if (this.stage != 2 && ahead != null && this.car.session.state == 0 && this.car.computeTargetOffset(false, offset) < 159814) {
			this.setPhase(2, time, null);
		}

		MathUtil.release(offset);
		if (this.target.steering.state == 3 && ahead != this.target) {
			return;
		}
		if (ahead != null && ahead.boosting) {
			return;
		}
		switch (this.stage) {
			case 1:
				Vec3 out = MathUtil.obtain();
				Vec3 tmp = MathUtil.obtain();
				boolean progress = true;
				Car chase = this.rival;
				// A rival that no longer holds the ball is dropped. A rival farther than 119852 is
				// also dropped when another teammate already targets it from within 193720 ahead
				// of it along its displacement.
				if (this.car.session.currentVehicle != this.rival) {
					this.rival = null;
					chase = null;
				} else if (chase != null && chase.getLength() > 119852) {
					Vec3 probe = MathUtil.obtain();
					Car near;
					if ((near = this.findBlocker(chase)) != null) {
						probe.subtract(near.position, chase.position);
						if (probe.length() <= 193720 && MathUtil.dot(probe, chase.getDisplacement()) > 0) {
							this.rival = null;
							chase = null;
						}
					}
					MathUtil.release(probe);
				}
				if (chase == null) {
					chase = this.target;
				}
				
				if (chase != null) {
					if (this.canSwapWith(chase)) {
						this.setRivalOf(chase);
					}
					
					this.checkStuck(chase, time);
					
					Vec3 probe;
					(probe = MathUtil.obtain()).set(chase.getDisplacement());
					probe.scale(32768);
					out.setSum(chase.position, probe);
					MathUtil.release(probe);
					out.y = 0;
					// Lead distance: 112675 normally, double that (225350) when the chase car is
					// in steering state 3, or both cars' ranks plus 6553 when it is in mode 4.
					int target2 = 112675;
					if (chase.steering.state == 3) {
						target2 = 225350;
					} else if (chase.mode == 4) {
						target2 = this.car.getRank() + chase.getRank() + 6553;
					}
					
					tmp.set(chase.getDisplacement());
					// When the chase car holds the ball with `reversed` equal to (x > 0), the same
					// test phase 5 uses, a close driver heading more than 135° away from its
					// velocity re-aims at the intercept point on its own heading line, measured
					// from the chase position.
					if (ahead == chase && chase.reversed == (chase.position.x > 0)) {
						Vec3 side;
						(side = MathUtil.obtain()).subtract(chase.position, this.car.position);
						if (side.length() <= 193720) {
							Vec3 probe2 = MathUtil.obtain();
							int d;
							if ((d = this.car.computeTargetOffset(false, probe2)) > 0 && MathUtil.dot(probe2, side) <= 0) {
								probe2.normalize();
								// -46341 is about -cos 45°, i.e. the heading is more than 135°
								// from velocity.
								if (MathUtil.dot(probe2, this.car.velocity) <= -46341) {
									Vec3 fix = MathUtil.obtain();
									Board.intercept(chase.position, this.car.position, probe2, fix);
									fix.subtract(chase.position);
									out.subtract(this.car.position, fix);
									MathUtil.release(fix);
									out.y = 0;
								}
							}
							MathUtil.release(probe2);
						}
						MathUtil.release(side);
					} else {
						int extra = 0;
						Vec3 side;
						(side = MathUtil.obtain()).set(out);
						
						if (ahead != null) {
							extra = Math.abs(ahead.getScore() - chase.getScore());
						}
						
						// A score gap below 2 leads by `target2`, otherwise by a third of the
						// chase car's length. A lead that lands within 131072 of the holding
						// team's origin is replaced by a lead from the base point toward the
						// holder.
						if (extra < 2) {
							out.addScaled(tmp, target2);
						} else if (extra >= 2) {
							out.addScaled(tmp, chase.getLength() / 3);
						}
						
						if (ahead != null) {
							Vec3 gap;
							(gap = MathUtil.obtain()).subtract(this.race.getTeam(ahead.side).origin, out);
							if (gap.length() <= 131072) {
								Vec3 toAhead;
								(toAhead = MathUtil.obtain()).subtract(ahead.position, chase.position);
								toAhead.normalize();
								side.addScaled(toAhead, target2);
								out.set(side);
								MathUtil.release(toAhead);
							}
							MathUtil.release(gap);
						}
						MathUtil.release(side);
					}
					
					
					this.tryAssist(time);
					// A pending intercept keeps `out` pinned to `basePos` until `tickWait`
					// expires. In a non-zero session state, it also resolves when a holder in mode
					// 6 with wait ticks lies within 262144 and `Board.intercept` succeeds. Either
					// way it moves to stage 2.
					if (this.needsReroute && this.stage != 2) {
						if (this.car.session.state == 0) {
							if (this.tickWait(dt)) {
								this.needsReroute = false;
								this.setPhase(2, time, null);
							} else {
								out.set(this.basePos);
							}
						} else if (ahead != null && ahead.mode == 6 && ahead.waitTicks > 0) {
							Vec3 span;
							(span = MathUtil.obtain()).subtract(ahead.position, this.car.position);
							if (span.length() <= 262144) {
								Vec3 probe2 = MathUtil.obtain();
								int d;
								if ((d = Board.intercept(this.car.position, ahead.position, ahead.getDisplacement(), probe2)) >= 0) {
									this.needsReroute = false;
									this.setPhase(2, time, null);
								}
								MathUtil.release(probe2);
							}
							MathUtil.release(span);
						}
					}
					
					
					// Steal is tried before shove, both throttled by `cooldown`, and never against
					// a holder in mode 4 or 6. Taking either one clears `progress`, so this update
					// does not steer.
					if (ahead == chase) {
						switch (chase.mode) {
							case 4:
							case 6:
								break;
							default:
								if (time - this.lastTick >= this.cooldown) {
									if (this.canTrySteal(chase)) {
										progress = false;
										this.setPhase(3, time, null);
									} else if (this.canTryShove(chase)) {
										progress = false;
										this.setPhase(4, time, chase);
									}
									this.lastTick = time;
								}
						}
					}
				} else {
					out.set(0, 0, 0);
				}
				// The holder's lead point is applied exactly. Other targets go through
				// `setTrackPoint`, whose 6089 dead band avoids resetting `pullVec` on small moves.
				// With no chase and no holder, both are null, so `desired` becomes (0, 0).
				if (chase == ahead) {
					this.setDesired(out.x, out.z);
				} else {
					this.setTrackPoint(out);
				}
				
				if (progress != false) {
					this.checkObstacle(this.pullVec, time);
				}
				// `length` is reused here to hold the car's mode.
				if ((length = this.car.mode) == 0 || length == 1) {
					this.car.setTrackPoint(this.car.session);
				} else if (length == 3 && chase != null) {
					this.car.aimAt(chase);
				}
				MathUtil.release(out);
				MathUtil.release(tmp);

				break;
			case 2:
				// Stages 2, 3 and 4 each wait for the car to leave the mode its action put it in,
				// then return to stage 1.
				if (this.car.mode >= 0 && this.car.mode <= 3) {
					this.setPhase(1, time, null);
				}
				break;
			case 3:
				if (this.car.mode != 9) {
					this.setPhase(1, time, null);
				}
				break;
			case 4:
				if (this.car.mode != 10) {
					this.setPhase(1, time, null);
				}
				break;
			case 5:
				this.checkContact(this.car.session, time);
				if (this.car.session.currentVehicle != null) {
					this.setPhase(0, time, null);
					this.setTrackPoint(this.car.position);
				}
				break;
			// Stage 7 shadows the last holder's leader, standing 112675 from the leader toward the
			// ball, and falls back to stage 1 when there is no loose ball, no last holder or no
			// leader.
			case 7:
				if (session.currentVehicle != null) {
					this.setPhase(1, time, null);
					break;
				}
				if (session.lastVehicle == null) {
					this.setPhase(1, time, null);
					break;
				}
				Car leader;
				if ((leader = session.lastVehicle.leader) == null) {
					this.setPhase(1, time, null);
					break;
				}
				Vec3 aim;
				(aim = MathUtil.obtain()).subtract(session.position, leader.position);
				aim.y = 0;
				aim.normalize();
				aim.scale(112675);
				aim.add(leader.position);
				this.setDesired(aim.x, aim.z);
				MathUtil.release(aim);
				if (this.checkObstacle(this.pullVec, time) < 0) {
					this.signalStop(time);
				}
				this.car.setTrackPoint(session);
				break;
		}

	}

	/**
	 * Event 4096 is sent with false whenever nobody holds the ball or the holder is beyond 262144;
	 * otherwise `checkStuck` decides its flag. Cars in modes 1 and 3 also aim at the holder.
	 */
	public final void followTarget(int time) throws IOException {
		Car ahead;
		if ((ahead = this.car.session.currentVehicle) == null) {
			this.car.applyEvents(4096, time, false, null);
		} else {
			Vec3 gap;
			(gap = MathUtil.obtain()).subtract(ahead.position, this.car.position);
			if (gap.length() <= 262144) {
				this.checkStuck(ahead, time);
			} else {
				this.car.applyEvents(4096, time, false, null);
			}

			MathUtil.release(gap);
			if (this.car.mode == 1 || this.car.mode == 3) {
				this.car.aimAt(ahead);
			}
			if (this.target != null && this.canSwapWith(this.target)) {
				this.setRivalOf(this.target);
			}
		}

	}

	public final void checkContact(VehicleController session, int time) throws IOException {
		Point2 diff;
		// Skill plus half opponentSkill is the percent chance to react. At opponentSkill 0 it always
		// proceeds.
		if (MathUtil.randomInt(100) > (this.race.opponentSkill >> 1) + this.car.profile.skill) {
			if (this.race.opponentSkill > 0) {
				return;
			}
		}

		Vec3 pos;
		(pos = MathUtil.obtain()).set(session.getVelocity());
		pos.normalize();
		Vec3 target2 = MathUtil.obtain();
		// Moves toward the point on the ball's horizontal travel line given by `Board.intercept`,
		// before deciding whether to jump.
		Board.intercept(this.car.position, session.position, pos, target2);
		this.checkObstacle(target2, time);
		MathUtil.release(target2);
		// In phase 3, a ball that last hit a teammate stops the reaction after the approach step.
		if (session.hitVehicle != null && session.hitVehicle.side == this.car.side && this.phase == 3) {
			MathUtil.release(pos);
			return;
		}

		Vec3 diff2;
		(diff2 = MathUtil.obtain()).set(this.car.position);
		diff2.subtract(session.position);

		// `diff2` points from the ball to the car, so a negative dot means the ball is travelling
		// away from the car and no jump is tried.
		if (MathUtil.dot(pos, diff2) < 0) {
			MathUtil.release(pos);
			MathUtil.release(diff2);
			return;
		}
		MathUtil.release(pos);


		if (session.isSideAvailable(this.car)) {
			diff = MathUtil.acquirePointAt(diff2.x, diff2.z);
			// The jump needs the ball within 262144 horizontally and higher than 1914 times the
			// profile length, plus 65536. Then it plans an intercept through `car.steering` and
			// fires event 8.
			int limit = MathUtil.mulFix(1914, this.car.profile.length << 16);
			if (diff.length() <= 262144 && session.position.y > limit + 65536) {
				this.car.steering.planIntercept(false);
				this.car.applyEvents(8, time, true, null);
			}
			MathUtil.releasePoint(diff);
		}

		MathUtil.release(diff2);
	}

	public final void signalStop(int time) throws IOException {
		this.car.applyEvents(32, time, false, null);
	}

	/**
	 * Returns -1 on arrival with flag 32 set (clearing it with event 32), 0 on arrival otherwise,
	 * and a positive squared distance while still travelling. Arrival means either `isCloseTrack`
	 * holds or the horizontal distance is at most 6089. While travelling it steers by evasion when
	 * the car can be pushed, and directly otherwise.
	 */
	public final int checkObstacle(Vec3 target, int time) throws IOException {
		Vec3 offset;
		(offset = MathUtil.obtain()).subtract(target, this.car.position);
		offset.y = 0;
		if (this.isCloseTrack()) {
			MathUtil.release(offset);
			if ((this.car.flags & 32) != 0) {
				this.car.applyEvents(32, time, false, null);
				return -1;
			}
			return 0;
		}
		if (offset.length() > 6089) {
			Vec3 fix = new Vec3();
			if (!this.car.canBePushed() || !this.computeEvasion(target, fix)) {
				this.car.steerToward(target);
			}
			this.car.applyEvents(32, time, true, null);
			// Squared with fixed-point mulFix, so very small offsets can square to 0. This is why 0
			// is remapped to 256 below.
			int dist = MathUtil.mulFix(offset.x, offset.x) + MathUtil.mulFix(offset.z, offset.z);
			MathUtil.release(offset);
			if (dist == 0) {
				return 256;
			}
			return dist;
		}
		MathUtil.release(offset);
		if ((this.car.flags & 32) != 0) {
			this.car.applyEvents(32, time, false, null);
			return -1;
		}
		return 0;
	}

	/**
	 * In state 1 a car counts when it is the rival, or when it is the target and no rival is set;
	 * every other state gives false.
	 */
	public final boolean isTarget(Car c) {
		if (this.state != 1) {
			return false;
		}
		if (this.rival != c && (this.target != c || this.rival != null)) {
			return false;
		}
		return true;
	}

	/**
	 * Example: an `opponentSkill` of 80 gives a threshold of 10, or 2 while the car is
	 * accelerating; a skill below 64 on a moving car gives a negative threshold. Mode-2 matches,
	 * far cars and target modes other than 0 and 2 never shove.
	 */
	public final boolean canTryShove(Car c) {
		int mode;
		if (this.race.getMode() == 2) {
			return false;
		}
		if ((mode = c.mode) == 0 || mode == 2) {
			if (!this.car.isCloserThan(c)) {
				return false;
			}
			int threshold = this.race.opponentSkill >> 3;
			if (this.car.accel.length() > 0) {
				threshold -= 8;
			}
			// opponentSkill/8 percent, minus 8 when the car is moving.
			if (MathUtil.randomInt(100) <= threshold) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Fixed odds against a target in modes 0, 2 or 15: threshold 3 normally and 6 for mode 15, on
	 * a 0..99 roll when closer than the target.
	 */
	public final boolean canTrySteal(Car c) {
		int mode;
		if (this.race.getMode() == 2) {
			return false;
		}
		if (((mode = c.mode) == 0 || mode == 2) || mode == 15) {
			int threshold = 3;
			if (!this.car.isCloserThan(c)) {
				return false;
			}
			if (mode == 15) {
				threshold = 6;
			}
			if (MathUtil.randomInt(100) <= threshold) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Repeating the current stage is a no-op, but a request for 0 while at 1 still runs stage-1
	 * entry, which resets `lastTick` and sets `cooldown` to 500. `stateTime` is shared with
	 * `enterState`, so it is stamped here too.
	 */
	public final void setPhase(int newPhase, int time, Car c) throws IOException {
		if (newPhase == this.stage) {
			return;
		}
		this.stage = newPhase;
		this.stateTime = time;
		if (newPhase == 0) {
			this.stage = 1;
			newPhase = 1;
		}

		switch (newPhase) {
			case 1:
				this.lastTick = time;
				this.cooldown = 500;
				break;
			case 2:
				if (this.race.getMode() != 2) {
					this.car.applyEvents(8, time, true, null);
				}
				break;
			case 3:
				this.car.applyEvents(16, time, true, null);
				break;
			case 4:
				this.car.applyEvents(65536, time, true, c);
				break;
			case 5:
				this.car.applyEvents(4096, time, false, null);
		}

	}

	/**
	 * Repeating the current phase is a no-op. Entry actions either move `desired` or fire car
	 * events. Phase 7 entry can immediately chain into 8 or 9, so after `enterState(7)` the phase
	 * may not be 7.
	 */
	public final void enterState(int newState, int time) throws IOException {
		Vec3 v;
		int i;
		Vec3 point;
		if (newState == this.phase) {
			return;
		}
		this.phase = newState;
		this.stateTime = time;
		switch (newState) {
			case 0:
			default:
				break;
			case 1:
				this.signalStop(time);
				break;
			case 6:
				// Phase 6 aims at x = ±633990 (`EDGE_LIMIT` - 100000), with z 0; the sign is
				// positive for reversed cars.
				this.setDesired((EDGE_LIMIT - 100000) * (this.car.reversed ? 1 : -1), 0);
				break;
			case 7:
				v = new Vec3();
				this.car.computeTargetOffset(true, v);
				this.cooldown = 200;
				// The multiplier is 131072 - 655 * `opponentSkill` in 16.16, so a skill of 100
				// gives about 65572, roughly 1.0, and a cooldown of about 200.
				if (this.car.side != this.race.activeUnit.side) {
					// Other-side cars scale the cooldown by (2 - 0.01*opponentSkill). Example:
					// opponentSkill 50 gives 200*1.5 = 300 ticks.
					this.cooldown = MathUtil.mulFix(this.cooldown << 16, 131072 - 655 * this.race.opponentSkill) >> 16;
				}
				int gap = this.race.shotClock;
				boolean fast;
				this.lastTick = time;
				Frame frame = this.race.getTeamOf(this.car);
				fast = this.isMovingFast() || gap <= 12000;
				boolean nearby = frame.distanceOf(this.car.lane) == 0;
				if (this.shouldSlow(gap, fast, nearby)) {
					this.enterState(8, time);
				} else if (this.shouldOvertake(gap, fast, nearby)) {
					this.enterState(9, time);
				} else {
					// With no slow or overtake chosen, it returns to the spot last recorded by
					// `nudge`, mirrored for non-reversed cars.
					Codec track = this.race.courtSpots;
					point = new Vec3();
					track.pointAt(this.lastIndex, this.lastDist, point);
					if (!this.car.reversed) {
						this.setDesired(-point.x, point.z);
					} else {
						this.setDesired(point.x, point.z);
					}
				}
				break;
			case 8:
				// Phase 8 aims at x = ±654083 (`EDGE_LIMIT` - 79907), inside the 733990 edge line
				// that phase 8 checks.
				int i2 = EDGE_LIMIT - 79907;
				Object o = null;
				if (!this.car.reversed) {
					i2 = -i2;
				}
				this.setDesired(i2, 0);
				this.timer = 1000 + MathUtil.randomInt(11) * 100;
				break;
			case 9:
				if (this.race.getMode() != 2) {
					gap = this.car.targetSpeed;
					// `boost` comes from `targetSpeed` scaled by 6687 and then by 1000 through
					// `mulFix`; the events restore control and fire event 1, unless the match is
					// mode 2.
					this.boost = MathUtil.mulFix(MathUtil.mulFix(gap, 6687), 65536000) >> 16;
					this.car.applyEvents(ACTION_RECOVER, time, false, null);
					this.car.applyEvents(1, time, true, null);
				}
				break;
			case 11:
				this.car.applyEvents(32, time, false, null);
				break;
			case 12:
				this.car.applyEvents(4, time, true, null);
				break;
			case 13:
				i = MathUtil.randomInt(100);
				this.race.shoot(this.car, i < 50);
				break;
			case 14:
				this.setDesired(0, 0);
				break;
		}

	}

	/**
	 * `desired` is written before entering phase 2, and the move event 32 fires last, so the car
	 * starts toward the new point.
	 */
	public final void commitSteer(Vec3 steer, int time) throws IOException {
		this.setDesired(steer.x, steer.z);
		this.enterState(2, time);
		this.car.applyEvents(32, time, true, null);
	}

	/**
	 * State 0 enters phase 3 and state 1 enters stage 5 (only when the session's side is available
	 * to this car); other states ignore the request.
	 */
	public final void moveTo(Vec3 v, int time) throws IOException {
		if (this.state == 0) {
			this.enterState(3, time);
			this.setDesired(v.x, v.z);
		} else if (this.state == 1 && this.car.session.isSideAvailable(this.car)) {
			this.setPhase(5, time, null);
			this.setDesired(v.x, v.z);
		}
	}

	/**
	 * Compute an evasion desired-vector when the driver wants to steer
	 * around nearby cars.
	 * 
	 * Tries 7 blends of the lateral velocity and its perpendicular,
	 * each with a penalty score. The blend with the lowest score wins
	 * and is written to to.
	 */
	public final boolean computeEvasion(Vec3 from, Vec3 to) {
		int[] shifts = {
				0, 45945, -45945, 65536, -65536, 45945, -45945
		};
		int[] turns = {
				0, -19195, -19195, -65536, -65536, -111877, -111877
		};
		// Holds at most 5, since the two frames have 6 lanes and the own car is skipped.
		Car[] blockers = new Car[5];
		Object o = null;
		int count = 0;
		Frame[] frames = new Frame[2];
		// Blocker radius: the distance to `from`, capped at 219186 and floored at 65536.
		int bestDist = 219186;
		int scale = this.car.getRank();
		int[] costs = {
				0, 0, 0, 5, 5, 10, 10
		};
		Vec3 delta = new Vec3();
		Vec3 rel = new Vec3();
		Vec3 dir = new Vec3();
		Vec3 result = new Vec3(from);
		frames[0] = this.race.getTeam(0);
		frames[1] = this.race.getTeam(1);
		delta.subtract(from, this.car.position);
		if (delta.length() < bestDist) {
			bestDist = delta.length();
		}
		if (bestDist < 65536) {
			bestDist = 65536;
		}
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 3; j++) {
				Car other;
				if ((other = frames[i].laneFor(j)) == this.car || !other.canBePushed()) {
					continue;
				}
				delta.subtract(this.car.position, other.position);
				delta.y = 0;
				int len;
				if ((len = delta.length()) < bestDist) {
					blockers[count++] = other;
				}
			}
		}

		rel.set(this.car.lateralVelocity);
		dir.set(rel.z, 0, -rel.x);
		delta.subtract(from, this.car.position);
		delta.y = 0;
		// A zero lateral velocity gives no direction to blend, so it returns false and
		// `checkObstacle` steers straight at the target.
		if (rel.length() == 0) {
			return false;
		}
		// When the target is off the current line of motion (|dot| > 256), the blends are based on
		// the direction to the target instead.
		if (Math.abs(MathUtil.dot(delta, dir)) > 256) {
			rel.set(delta);
			rel.normalize();
			dir.set(rel.z, 0, -rel.x);
		}
		if (count > 0) {
			Vec3 trial = new Vec3();
			Vec3 perp = new Vec3();
			Vec3 hit = new Vec3();
			// Each trial is `rel` * (1 + turn) + `dir` * shift, so trial 0 keeps `rel` and trials
			// 3 and 4 give a pure perpendicular. Starting costs favour small deviations, and each
			// blocker the trial passes too close to adds 10.
			for (int i = 0; i < 7; i++) {
				trial.set(rel);
				trial.scale(turns[i]);
				perp.set(dir);
				perp.scale(shifts[i]);
				trial.add(perp);
				trial.add(rel);
				perp.set(trial.z, 0, -trial.x);
				for (int j = 0; j < count; j++) {
					if (Board.intercept(blockers[j].position, this.car.position, trial, hit) >= 0) {
						delta.subtract(hit, blockers[j].position);
						delta.y = 0;
						// The need is the sum of both cars' ranks, compared after squaring with
						// mulFix against delta.length().
						int need = scale + blockers[j].getRank();
						if (delta.length() < MathUtil.mulFix(need, need)) {
							costs[i] += 10;
						}
					}
				}
			}
			
			// The strict `>` keeps the earliest blend on ties, so the straight trial 0 wins when
			// nothing blocks it. The chosen point is 119852 along the chosen direction from the
			// car.
			int best = 0;
			for (int j = 1; j < 7; j++) {
				if (costs[best] > costs[j]) {
					best = j;
				}
			}
			trial.set(rel);
			trial.scale(turns[best]);
			perp.set(dir);
			perp.scale(shifts[best]);
			trial.add(perp);
			trial.add(rel);
			rel.set(trial);
			result.set(rel);
			result.scale(119852);
			result.add(this.car.position);
			result.y = 0;
		}
		// With no blockers, `result` stays at `from` and `rel` is the unblended direction.
		to.set(rel);
		this.car.setTargetVectors(result, rel);
		return true;
	}

	/**
	 * False in mode-2 matches, with a loose ball, for the holder itself, in match type 2, or when
	 * a teammate is in mode 8 or phase 6. Otherwise it is true on 15 of 1000 rolls, and only while
	 * the holder's length lies in 379531..838965.
	 */
	public final boolean canAttackTarget() {
		Car ahead;
		if (this.race.getMode() == 2) {
			return false;
		}
		ahead = this.car.session.currentVehicle;
		Frame frame = this.race.getTeamOf(this.car);
		if (ahead == null) {
			return false;
		}
		if (this.car == ahead) {
			return false;
		}
		if (this.race.matchType == 2) {
			return false;
		}
		for (int i = 0; i < 3; i++) {
			Car other;
			if ((other = frame.laneFor(i)).mode == 8 || other.steering.phase == 6) {
				return false;
			}
		}
		int dist;
		if ((dist = ahead.getLength()) >= 379531 && dist <= ROAD_WIDTH) {
			int roll;
			if ((roll = MathUtil.randomInt(1000)) < 15) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Requires the car to be away from the outer edge, within `ROAD_WIDTH` squared of its target,
	 * and not more than 3995 past it on its own side. A gap of 2000 or less then always overtakes;
	 * otherwise the chance is `computeWeight` as a percent, plus 20 when not nearby.
	 */
	public final boolean shouldOvertake(int gap, boolean fast, boolean nearby) {
		if (this.race.getMode() == 2) {
			return false;
		}
		if (this.race.activeUnit == this.car) {
			return false;
		}
		if (this.race.matchType == 1) {
			return false;
		}
		if (!fast && !nearby) {
			return false;
		}
		Vec3 offset = new Vec3();
		Frame frame;
		(frame = this.race.getTeamOf(this.car)).rankOf(this.car.lane);
		int zero = 0;
		boolean wallCheckFlag = false;
		if (!this.car.reversed) {
			wallCheckFlag = this.car.position.x < -EDGE_LIMIT;
		} else {
			wallCheckFlag = this.car.position.x > EDGE_LIMIT;
		}
		int dist = this.car.computeTargetOffset(true, offset);
		// Only while away from the outer edge and within ROAD_WIDTH squared of the target.
		if (!wallCheckFlag && dist < MathUtil.mulFix(ROAD_WIDTH, ROAD_WIDTH)) {
			if (this.car.reversed && offset.x < -(LATERAL_LIMIT >> 1) || !this.car.reversed && offset.x > LATERAL_LIMIT >> 1) {
				return false;
			}
			if (gap <= 2000) {
				return true;
			}
			int weight;
			int chance = (weight = this.car.computeWeight(true)) * 100 >> 16;
			if (!nearby) {
				chance += 20;
			}
			if (chance <= 0) {
				return false;
			}
			int roll;
			if ((roll = MathUtil.randomInt(100)) < chance) {
				return true;
			}
			return false;
		}

		return false;
	}

	/**
	 * A nearby car with length at most 119852 always slows. Otherwise the probability in 16.16 is
	 * aggression/100 * (gap - 2000)/22000 * (3 - distance)/5. For example, aggression 100, gap
	 * 13000 and distance 1 give about 1.0 * 0.5 * 0.4 = 0.2. A gap of 2000 or less, or a distance
	 * of 3 or more, never slows.
	 */
	public final boolean shouldSlow(int gap, boolean fast, boolean nearby) {
		if (this.race.getMode() == 2) {
			return false;
		}
		if (this.race.activeUnit == this.car) {
			return false;
		}
		if (this.race.matchType == 2) {
			return false;
		}
		if (!fast && !nearby) {
			return false;
		}
		Frame frame;
		int distance = (frame = this.race.getTeamOf(this.car)).distanceOf(this.car.lane);
		int speed = this.car.getLength();
		if (nearby && speed <= 119852) {
			return true;
		}
		int scoreLo;
		int scoreHi;
		int score;
		if ((scoreLo = MathUtil.mulFix(scoreHi = MathUtil.mulFix(score = MathUtil.mulFix(MathUtil.mulFix(this.car.profile.aggression << 16, 655), 65536), MathUtil.div(gap - 2000, 22000)), MathUtil.mulFix(3 - distance << 16, 13107))) <= 0) {
			return false;
		}
		if (scoreLo >= MathUtil.randomInt(65536)) {
			return true;
		}
		return false;
	}

	/**
	 * Waiting happens only when the car is neither fast nor nearby, on a roll below 30 out of 100;
	 * mode-2 matches and the active unit never wait.
	 */
	public final boolean shouldWait(boolean fast, boolean nearby) {
		if (this.race.getMode() == 2) {
			return false;
		}
		if (this.race.activeUnit == this.car) {
			return false;
		}
		if (!fast && !nearby) {
			int roll;
			if ((roll = MathUtil.randomInt(100)) < 30) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * A gap of 2000 or less always passes. Otherwise, unless the team has ended, the chance is 25,
	 * plus 25 below 15000 and 25 below 10000, minus 50 when `reversed` matches x < 0. For example,
	 * a gap of 9000 on that side gives 75 - 50 = 25.
	 */
	public final boolean shouldPass(int gap) {
		if (this.race.getMode() == 2) {
			return false;
		}
		if (this.race.activeUnit == this.car) {
			return false;
		}
		if (gap <= 2000) {
			return true;
		}
		if (!this.race.getTeamOf(this.car).ended) {
			int chance = 25;
			if (gap < 15000) {
				chance += 25;
			}
			if (gap < 10000) {
				chance += 25;
			}
			if ((this.car.reversed ? 1 : 0) == (this.car.position.x < 0 ? 1 : 0)) {
				chance -= 50;
			}
			if (MathUtil.randomInt(100) < chance) {
				return true;
			}
		}

		return false;
	}

	public final boolean isMovingFast() {
		// gameTime above opponentSkill*50 counts as "fast". At opponentSkill 0 this is true for any
		// positive time.
		int limit = this.race.opponentSkill * 50;
		if (this.race.gameTime > limit) {
			return true;
		}
		return false;
	}

	/**
	 * Moves `desired` only when the new point is at least 6089 away, because `setDesired` also
	 * resets `pullVec`, which would undo `updateAnchor`'s adjustment.
	 */
	public final void setTrackPoint(Vec3 point) {
		Vec3 delta;
		(delta = new Vec3()).subtract(point, this.desired);
		if (delta.length() >= 6089) {
			this.setDesired(point.x, point.z);
		}

	}

	/**
	 * Among lanes other than its own, keeps the opponent lane with the largest positive `offsetOf`
	 * that also passes a random roll, weighted (3 - `rivalDistanceOf`)/5, and `canCollide`. It
	 * returns this team's car in that lane, or null.
	 */
	public final Car findPassCandidate() {
		if (this.race.activeUnit == this.car) {
			return null;
		}
		Frame frame = this.race.getTeamOf(this.car);
		Frame frame1 = this.race.getOpponentTeam(this.car);
		int best = 0;
		int bestScore = 0;
		int bestIndex = 0;
		Car result = null;
		Object o = null;
		int none = 0;
		for (int i = 0; i < 3; i++) {
			int dist;
			if (i == this.car.lane || (dist = frame1.offsetOf(i)) <= bestScore) {
				continue;
			}
			int weight = MathUtil.mulFix(3 - frame.rivalDistanceOf(i) << 16, 13107);
			if (MathUtil.randomInt(65536) < weight) {
				Car candidate = frame.laneFor(i);
				if (this.car.canCollide(candidate)) {
					bestScore = dist;
					result = candidate;
				}
			}
		}

		return result;
	}

	/**
	 * In mode 0, the car goes back to its stored spot when farther from it than `distanceBetween`
	 * allows; otherwise a car not holding the ball tracks the ball.
	 */
	public final void snapToPath() {
		if (this.car.mode == 0) {
			Codec track = this.race.courtSpots;
			Vec3 point = new Vec3();
			Vec3 offset = new Vec3();
			track.pointAt(this.lastIndex, this.lastDist, offset);
			if (!this.car.reversed) {
				offset.x = -offset.x;
			}
			point.subtract(offset, this.car.position);
			if (point.length() > track.distanceBetween(this.lastIndex, this.lastDist)) {
				this.setDesired(offset.x, offset.z);
			} else if (this.car != this.car.session.currentVehicle) {
				this.car.setTrackPoint(this.car.session);
			}
		}

	}

	/**
	 * True only for the target while it holds the ball and is not in steering state 3, when this
	 * car is behind it (dot with its displacement at most 0) and more than 387440 away.
	 */
	public final boolean canSwapWith(Car c) {
		if (c != this.target) {
			return false;
		}
		if (c != this.car.session.currentVehicle) {
			return false;
		}
		if (c.steering.state == 3) {
			return false;
		}
		this.scratchVec.subtract(this.car.position, c.position);
		int dist;
		if ((dist = MathUtil.dot(c.getDisplacement(), this.scratchVec)) <= 0 && this.scratchVec.length() > 387440) {
			return true;
		}

		return false;
	}

	/**
	 * Does nothing if a teammate already has `c` as rival. Otherwise it gives `c` to the nearest
	 * teammate other than this car and the active unit; distance counts double for teammates
	 * behind `c`'s displacement. `i` is reused as the best cost.
	 */
	public final void setRivalOf(Car c) {
		Frame frame = this.race.getTeamOf(this.car);
		for (int i = 0; i < 3; i++) {
			Car other;
			if ((other = frame.laneFor(i)) != this.car && other != this.race.activeUnit && other.steering.rival == c) {
				return;
			}
		}
		int i = 0;
		Object o = null;
		Vec3 diff = new Vec3();
		Car best = null;
		for (int j = 0; j < 3; j++) {
			Car other;
			if ((other = frame.laneFor(j)) != this.car && other != this.race.activeUnit) {
				int cost;
				diff.subtract(other.position, c.position);
				if (MathUtil.dot(diff, c.getDisplacement()) > 0) {
					cost = diff.length();
				} else {
					cost = diff.length() << 1;
				}
				if (best == null || cost < i) {
					i = cost;
					best = other;
				}
			}
		}

		if (best != null) {
			best.steering.rival = c;
		}

	}

	/**
	 * Reads fields in exactly the order `writeState` writes them; the two leading ints are read
	 * and discarded. Fields not listed keep their current values.
	 */
	public final void readState(DataInputStream stream) throws IOException {
		stream.readInt(); // 0xFF001234
		stream.readInt();
		this.state = stream.readInt();
		this.slot = stream.readInt();
		this.phase = stream.readInt();
		this.stage = stream.readInt();
		this.stateTime = stream.readInt();
		this.target = this.race.readPlayerRef(stream);
		this.rival = this.race.readPlayerRef(stream);
		this.desired.read(stream);
		this.pullVec.read(stream);
		this.lastDist = stream.readInt();
		this.lastIndex = stream.readInt();
		this.cooldown = stream.readInt();
		this.lastTick = stream.readInt();
		this.boost = stream.readInt();
		this.timer = stream.readInt();
		this.pending = stream.readInt();
	}

	public final void writeState(DataOutputStream stream) throws IOException {
		stream.writeInt(-16772556); // 0xFF001234
		// Field count or format number, written after the marker and skipped by `readState`.
		stream.writeInt(4);
		stream.writeInt(this.state);
		stream.writeInt(this.slot);
		stream.writeInt(this.phase);
		stream.writeInt(this.stage);
		stream.writeInt(this.stateTime);
		MatchScreen.writePlayerRef(this.target, stream);
		MatchScreen.writePlayerRef(this.rival, stream);
		this.desired.write(stream);
		this.pullVec.write(stream);
		stream.writeInt(this.lastDist);
		stream.writeInt(this.lastIndex);
		stream.writeInt(this.cooldown);
		stream.writeInt(this.lastTick);
		stream.writeInt(this.boost);
		stream.writeInt(this.timer);
		stream.writeInt(this.pending);
	}

	/**
	 * Sees a block when the holder is within 262144 of this car and its displacement points toward
	 * this car, within 45°. After 200 time units of continuous blocking it fires event 4096 with
	 * true; any update without a block resets `pending` and sends 4096 with false.
	 */
	public final void checkStuck(Car c, int time) throws IOException {
		Vec3 offset;
		boolean flag = false;
		(offset = new Vec3()).subtract(c.position, this.car.position);
		if (c == this.car.session.currentVehicle && offset.length() <= 262144) {
			int d;
			offset.normalize();
			if ((d = MathUtil.dot(offset, c.getDisplacement())) < -46341) {
				flag = true;
			}
		}

		if (flag) {
			if (this.pending > 0 && time - this.pending >= 200) {
				this.car.applyEvents(4096, time, true, null);
			} else if (this.pending == 0) {
				this.pending = time;
			}
		} else {
			this.pending = 0;
			this.car.applyEvents(4096, time, false, null);
		}

	}

	/**
	 * Check whether the controlled car, at its current forward speed,
	 * already covers the distance to pullVec along its lateral velocity.
	 */
	public final boolean isCloseTrack() {
		// Only the ball holder outside state 3 can qualify, and it must have non-zero forward
		// speed.
		if (this.car == this.car.session.currentVehicle && this.state != 3) {
			int speed;
			if ((speed = this.car.forwardSpeed) == 0) {
				return false;
			}
			Vec3 offset = new Vec3();
			offset.subtract(this.pullVec, this.car.position);
			int d;
			// First test: the squared projection of the offset onto lateral velocity must not be
			// smaller than the offset length.
			if (MathUtil.mulFix(d = MathUtil.dot(offset, this.car.lateralVelocity), d) < offset.length()) {
				return false;
			}
			// `scaled` is 0.1 of the speed; `a` is speed * `scaled` - 5 * `scaled`², and its
			// square `b` is compared against the offset length.
			int scaled = MathUtil.mulFix(speed, 6554);
			int a;
			int b;
			if ((b = MathUtil.mulFix(a = MathUtil.mulFix(speed, scaled) + MathUtil.mulFix(-327680, MathUtil.mulFix(scaled, scaled)), a)) >= offset.length()) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Find another car in this driver's frame whose steering target
	 * is the given car.
	 */
	public final Car findBlocker(Car c) {
		Object o = null;
		Frame frame = this.race.getTeamOf(this.car);
		for (int i = 0; i < 3; i++) {
			Car other;
			// Returns the first match in lane order, excluding this car.
			if ((other = frame.laneFor(i)) != this.car && other.steering.target == c) {
				return other;
			}
		}

		return null;
	}

	/**
	 * Update the anchor point used as the steering waypoint for this
	 * tick. Scans the 6 cars of both frames; if a considered car is
	 * within 65536 of the desired point, pullVec is moved aside around
	 * it. Otherwise pullVec copies desired.
	 */
	public final void updateAnchor() {
		Frame frame = this.race.getTeamOf(this.car);
		Frame adjacent = this.race.getOpponentTeam(this.car);
		Object o = null;
		Vec3 diff = new Vec3();
		if (this.car.canBePushed()) {
			for (int i = 0; i < 6; i++) {
				Car other;
				if (i < 3) {
					other = frame.laneFor(i);
				} else {
					other = adjacent.laneFor(i - 3);
				}
				// Only the first qualifying car, in own-then-opposing lane order, within 65536 of
				// `desired` changes `pullVec`. The early return skips the plain copy at the end.
				if (!this.isObstacle(other)) {
					continue;
				}
				diff.subtract(this.desired, other.position);
				if (diff.length() < 65536) {
					Vec3 probe = new Vec3();
					diff.subtract(this.desired, this.car.position);
					diff.normalize();
					int ignore = 0;
					// `probe` is the point on the line from the car toward `desired` given by
					// `Board.intercept` for that car. `pullVec` ends up backed off from `probe`
					// along the travel direction by sqrt(gap + 65536), where gap is the probe's
					// distance to the car.
					Board.intercept(other.position, this.car.position, diff, probe);
					this.pullVec.subtract(probe, other.position);
					diff.scale(MathUtil.sqrt(this.pullVec.length() + 65536));
					this.pullVec.subtract(probe, diff);
					return;
				}
			}
		}
		this.pullVec.set(this.desired);
	}

	/** Helper for updateAnchor -- checks whether a car c should even
	 *  be considered. */
	public final boolean isObstacle(Car c) {
		if (c == this.car) {
			return false;
		}
		if (!c.canBePushed()) {
			return false;
		}
		// Cars with forward speed above 65536 are ignored, as are the current target and rival in
		// state 1; in state 0 phase 2 no car counts.
		if (c.forwardSpeed > 65536) {
			return false;
		}
		if (this.state == 1) {
			if (c == this.target || c == this.rival) {
				return false;
			}
		} else if (this.state == 0 && this.phase == 2) {
			return false;
		}
		return true;
	}

	/**
	 * Every 250 ticks, with a 2% chance, fires event 65536 at the first
	 * car of the adjacent frame that passes isCloserThan.
	 */
	public final void tryAssist(int time) throws IOException {
		if (this.tick < 250) {
			return;
		}
		if (this.race.getMode() != 2) {
			Frame frame;
			// Skipped entirely when the opposing lane-1 driver is in state 3; the pick is the
			// first opposing car, in lane order, this car is closer than.
			if ((frame = this.race.getOpponentTeam(this.car)).laneAt(1).steering.state == 3) {
				return;
			}
			int roll;
			if ((roll = MathUtil.randomInt(100)) <= 1) {
				Car pick = null;
				for (int i = 0; i < 3; i++) {
					if (this.car.isCloserThan(frame.laneFor(i))) {
						pick = frame.laneFor(i);
						break;
					}
				}
				if (pick != null) {
					this.car.applyEvents(65536, time, true, pick);
				}

			}
		}

	}

	/**
	 * Inner raw-field desired setter. Assigns to this.desired and
	 * mirrors to this.pullVec.
	 */
	public final void setDesired(int x, int z) {
		// Only x and z change; `pullVec` copies the whole vector, so any `updateAnchor` offset is
		// discarded until the next update.
		this.desired.x = x;
		this.desired.z = z;
		this.pullVec.set(this.desired);
	}

	/**
	 * Randomly decides, from the profile skill and the track speed,
	 * whether to plan an intercept this update.
	 */
	public final void stateAdvance() {
		if (this.car == this.race.activeUnit) {
			return;
		}
		// Chance percent = 45% of skill plus opponentSkill/3.
		int limit = this.car.profile.skill * 45 / 100 + this.race.opponentSkill / 3;
		int roll = MathUtil.randomInt(100);
		// Cleared before the roll, so a failed roll also cancels any earlier pending intercept.
		this.needsReroute = false;
		if (roll <= limit) {
			this.planIntercept(false);
		}
	}
	
	public final void planIntercept(boolean force) {
		VehicleController session = this.car.session;
		Vec3 pos;
		int found = 0;
		int flightTime = 0;
		(pos = MathUtil.obtain()).set(this.car.position);
		pos.y = 0;
		// Session state 0 with a moving ball predicts where the ball's horizontal path reaches the
		// car. Any other state targets the ball's current position.
		if (session.state == 0) {
			if (session.getVelocity().x == 0 && session.getVelocity().z == 0) {
					MathUtil.release(pos);
					return;
			}
			Vec3 vel = MathUtil.obtain();
			Vec3 dir = MathUtil.obtain();
			Vec3 start;
			(start = MathUtil.obtain()).set(session.position);
			start.y = 0;
			vel.set(session.getVelocity());
			vel.y = 0;
			dir.set(session.getVelocity());
			dir.y = 0;
			dir.normalize();
			int hit = Board.intercept(pos, start, dir, this.basePos);
			// Under the basket, the landing point is pulled back 131072 against the ball's
			// direction.
			if (MatchScreen.isUnderBasket(this.basePos)) {
				Vec3 adj;
				(adj = MathUtil.obtain()).set(dir);
				adj.scale(-131072);
				this.basePos.add(adj);
				MathUtil.release(adj);
			}
			Vec3 delta;
			(delta = MathUtil.obtain()).subtract(this.basePos, pos);
			int dist = delta.length();
			MathUtil.release(delta);
			// A plan needs the point within 589824 and a valid intercept, unless `force` is set.
			// `step` is the travel time along the dominant velocity axis, which avoids dividing by
			// the smaller component.
			if((dist <= 589824 && hit >= 0) || force) {
				int step;
				if (Math.abs(vel.x) >= Math.abs(vel.z)) {
					step = MathUtil.div(this.basePos.x - start.x, vel.x);
				} else {
					step = MathUtil.div(this.basePos.z - start.z, vel.z);
				}
				if (step > 0 || force) {
					// `rise` is vertical velocity times `step`, plus half of -642252 times `step`
					// squared. `apexHeight` subtracts 137625 times the profile rating and is
					// floored at 65536.
					int rise = MathUtil.mulFix(session.getVelocity().y, step) + MathUtil.mulFix(32768, MathUtil.mulFix(-642252, MathUtil.mulFix(step, step)));
					this.apexHeight = Math.max(session.position.y + rise - MathUtil.mulFix(137625, this.car.profile.rating), 65536);
					flightTime = MathUtil.sqrt(MathUtil.mulFix(this.apexHeight << 1, 6687));
					if(!force) {
						// Wait time is the ball's travel time minus the car's own flight time,
						// never negative.
						this.waitTime = Math.max(0, step - flightTime);
						this.needsReroute = true;	
					}
					found = 1;
				}
			}
			MathUtil.release(vel);
			MathUtil.release(dir);
			MathUtil.release(start);
		} else {
			this.basePos.set(session.position);
			this.apexHeight = this.car.profile.maxSpeed;
			flightTime = MathUtil.sqrt(MathUtil.mulFix(this.apexHeight << 1, 6687));
			if(!force) {
			this.needsReroute = true;
			}
			found = 1;
		}
		this.moveVec.set(0, 0, 0);
		if (found != 0) {
			this.moveVec.subtract(this.basePos, pos);
			int limit;
			// `normalize` returns the length before normalizing. Speed is that length divided by
			// flight time, capped at 262144.
			if ((limit = MathUtil.div(this.moveVec.normalize(), flightTime)) > 262144) {
				limit = 0x40000; //262144
			}
			this.moveVec.scale(limit);
		}
		MathUtil.release(pos);
	}
	
	/**
	 * Counts down only while the session is in state 0, and reports true once the remaining wait
	 * drops below zero. `planRoute` passes its frame dt here.
	 */
	public final boolean tickWait(int time) {
		if (this.car.session.state == 0) {
			this.waitTime -= time;
			if (this.waitTime < 0) {
				return true;
			}
		}
		return false;		
	}
}
