/*
 * Moves one object that is either held by a Car or flying on its own. While held (currentVehicle
 * set, state -1), the Car places it through applyMovement. While free, update splits the frame
 * into substeps for simulateStep. Each substep adds gravity, resolves floor, rim and box-face
 * contacts through tryAlign and nudgeToward, keeps the object in bounds, and scans both sides'
 * lane cars for a pickup. The launch methods (beginPassTo, startManeuver, launchVehicle,
 * beginReturn, beginBounce, shootTo, handOff) detach the holder, set velocity and state, and
 * usually call alertNeighbors so that one car per side runs toward the predicted landing point.
 * readState and writeState save and restore the same fields in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class VehicleController {

    /**
     * Used only by startManeuver: the released object is placed lateralOffset to the side of the
     * car in the direction of its x velocity, and heightOffset above car.speed.
     */
    private static int lateralOffset = 53871;
    private static int heightOffset = 169279;

    /**
     * Receives the scoring, possession, shot-clock and commentary callbacks; initialize must set
     * it before any other method runs.
     */
    public MatchScreen race;
    /**
     * One Frame per side, indexed by Car.side; each Frame supplies three lane cars through
     * laneFor(0..2).
     */
    public Frame[] sides = new Frame[2];

    /**
     * Non-null while a car holds the object; simulateStep then skips integration and the pickup
     * scan.
     */
    public Car currentVehicle;
    /**
     * Car excluded from the pickup scan, usually the one that just released the object, so it
     * cannot grab it again at once.
     */
    public Car lockedVehicle;
    /**
     * While a side is inactive, only this car from that side may pick the object up (see
     * isSideAvailable and the last branch of simulateStep).
     */
    public Car[] sideCandidates = new Car[2];
    /**
     * Values copied into sideCandidates when stunTimer runs out.
     */
    public Car[] sideTargets;

    public Car lastVehicle;
    public Car targetVehicle;
    public Car hitVehicle;
    /**
     * Pass receiver: simulateStep attaches the object to it when it flies past this car.
     */
    public Car chaseVehicle;

    public Vec3 position;
    public Vec3 velocity;
    public Vec3 startPosition;

    /**
     * Despite the name, each entry holds full extents, and tryAlign halves them; a zero component
     * means the face is unbounded on that axis. Offsets are relative to startPosition, and axes
     * are outward normals of length 65536. All three tables are mirrored in x for the leftSide
     * test.
     */
    public Vec3[] boxHalfSizes;
    public Vec3[] boxOffsets;
    public Vec3[] boxAxes;

    /**
     * -1 while held, 0 after startManeuver, 1 after beginPassTo, 2 idle, 3 after handOff, 4 after
     * a deflection; simulateStep integrates only states 0 to 4.
     */
    public int state;
    /**
     * In state 1, once tick - stateStartTime reaches stateDelay, lockedVehicle is cleared so the
     * passer can pick up again.
     */
    public int stateStartTime;
    public int stateDelay;
    public int releaseTime;
    public int startTime;
    /**
     * Written by tryAlign at most once per 1000 time units, and not saved by writeState.
     */
    public int lastCommitTime;
    /**
     * handOff sets this; for 500 time units afterwards, simulateStep in state 3 skips the pickup
     * scan.
     */
    public int lastAttemptTime;
    public int maneuverType;

    /**
     * Counts down in thousandths inside update; while it is positive, stun has made both sides
     * inactive.
     */
    public int stunTimer;
    public boolean[] sideActive = new boolean[2];
    /**
     * Values copied into sideActive when the stun ends.
     */
    public boolean[] sideLocked;
    public boolean detachable;
    /**
     * False while a startManeuver or beginReturn flight has not yet dropped below the rim height;
     * simulateStep decides the outcome when it flips to true.
     */
    public boolean settled;
    /**
     * Set once a rim or box contact has occurred during the current flight.
     */
    public boolean steeringLocked;
    /**
     * Set when the flight passed within nearDistance of the rim centre while descending below it;
     * a score also needs the final drop within 3424.
     */
    public boolean hadNearMiss;

    private static int slotCount = 3;
    private static int slotCountMax = 6;
    /**
     * Playfield half-extents; isOutOfBounds and simulateStep keep the object inside them,
     * boundMargin in from each edge.
     */
    private static int boundX = 838965;
    private static int boundZ = 499384;
    private static int boundMargin = 31960;
    private static int nearDistance = 7990;
    private static int farDistance = 15980;
    /**
     * 25074 - 7990 = 17084, used as the sideways drift in startManeuver.
     */
    private static int steerBias = 25074 - nearDistance;
    /**
     * Equals 838965 - 104975 = 733990. leftSideX is the positive rim x and rightSideX the negative
     * one.
     */
    private static int trackLimit = boundX - 104975;
    private static int leftSideX = boundX - 104975;
    private static int rightSideX = -boundX + 104975;

    /**
     * Allocates only the vectors and arrays; initialize must follow before update, because race
     * and sides are still null.
     */
    public VehicleController() {
        sideTargets = new Car[2];
        sideLocked = new boolean[2];
        position = new Vec3();
        velocity = new Vec3();
        startPosition = new Vec3();
        boxHalfSizes = new Vec3[6];
        boxOffsets = new Vec3[6];
        boxAxes = new Vec3[6];
        for (int i = 0; i < 6; i++) {
            boxHalfSizes[i] = new Vec3();
            boxOffsets[i] = new Vec3();
            boxAxes[i] = new Vec3();
        }
    }

    /**
     * Resets to idle state 2, with both sides active and nothing held. Position is set to
     * startPosition at x = -838965 + 79901 = -759064. The box tables define six faces: two planes
     * across x at offsets 0 and 3278 with opposite normals, and four thin faces that cap them in y
     * and z.
     */
    public final void initialize(MatchScreen race, Frame frame0, Frame frame1) {
        this.race = race;
        sides[0] = frame0;
        sides[1] = frame1;
        currentVehicle = null;
        lockedVehicle = null;
        state = 2;
        targetVehicle = null;
        lastVehicle = null;
        hitVehicle = null;
        detachable = false;
        lastAttemptTime = 0;
        lastCommitTime = 0;
        settled = true;
        steeringLocked = false;
        hadNearMiss = false;
        stunTimer = 0;
        for (int i = 0; i < 2; i++) {
            sideActive[i] = true;
            sideCandidates[i] = null;
            // True here means that after a stun ends, each side becomes active again.
            sideLocked[i] = true;
            sideTargets[i] = null;
        }
        startPosition.x = -boundX + 79901;
        startPosition.y = 219728;
        startPosition.z = 0;
        position.x = startPosition.x;
        position.y = startPosition.y;
        position.z = startPosition.z;
        velocity.x = 0;
        velocity.y = 0;
        velocity.z = 0;
        boxHalfSizes[0].set(0, 79901, 119852);
        boxOffsets[0].set(0, 0, 0);
        boxAxes[0].set(-65536, 0, 0);
        boxHalfSizes[1].set(0, 79901, 119852);
        boxOffsets[1].set(3278, 0, 0);
        boxAxes[1].set(65536, 0, 0);
        boxHalfSizes[2].set(3278, 0, 119852);
        boxOffsets[2].set(1639, 39950, 0);
        boxAxes[2].set(0, 65536, 0);
        boxHalfSizes[3].set(3278, 0, 119852);
        boxOffsets[3].set(1639, -39951, 0);
        boxAxes[3].set(0, -65536, 0);
        boxHalfSizes[4].set(3278, 79901, 0);
        boxOffsets[4].set(1639, 0, -59926);
        boxAxes[4].set(0, 0, -65536);
        boxHalfSizes[5].set(3278, 79901, 0);
        boxOffsets[5].set(1639, 0, 59926);
        boxAxes[5].set(0, 0, 65536);
    }

    /**
     * Sets which sides may pick up freely and which single car per side may pick up when that side
     * is inactive.
     */
    public final void setSideState(boolean active0, boolean active1, Car car0, Car car1) {
        sideActive[0] = active0;
        sideActive[1] = active1;
        sideCandidates[0] = car0;
        sideCandidates[1] = car1;
    }

    /**
     * A new stun is ignored while the current timer is longer; an equal or longer one replaces it.
     * Both sides are disabled for the duration, and the flags and cars to restore when the timer
     * expires are stored.
     */
    public final void stun(int time, boolean locked0, boolean locked1, Car target0, Car target1) {
        if (stunTimer > time) {
            return;
        }
        stunTimer = time;
        setSideState(false, false, null, null);
        sideLocked[0] = locked0;
        sideLocked[1] = locked1;
        sideTargets[0] = target0;
        sideTargets[1] = target1;
    }

    /**
     * A car's side may take the object if that side is active, or if this car is that side's
     * candidate.
     */
    public final boolean isSideAvailable(Car car) {
        int side = car.side;
        if (!sideActive[side] && car != sideCandidates[side]) {
            return false;
        }
        return true;
    }

    /**
     * While held, returns the holder's accel vector itself rather than velocity, so callers that
     * write to the result change that car's state.
     */
    public final Vec3 getVelocity() {
        if (currentVehicle == null) {
            return velocity;
        }
        return currentVehicle.accel;
    }

    public final void zeroVelocity() {
        velocity.clear();
    }

    /**
     * The stun timer loses 1000 * dt >> 16 per call, so dt = 65536 removes 1000. When it reaches
     * zero the stored side state is restored and the neighbours are alerted again. A held object
     * just follows its car; a free one is integrated in substeps.
     */
    public final void update(int tick, int dt) throws IOException {
        if (stunTimer > 0) {
            stunTimer -= 1000 * dt >> 16;
            if (stunTimer <= 0) {
                setSideState(sideLocked[0], sideLocked[1], sideTargets[0], sideTargets[1]);
                alertNeighbors(velocity, position, tick);
            }
        }
        if (currentVehicle != null) {
            currentVehicle.applyMovement(this, position, tick, dt);
            return;
        }
        int stepSize = 1310;
        int stepsPerTick = 20;
        int limitGap;
        // The squared xz distance from the point (±trackLimit, 0) on the object's side is compared
        // with 389663; above it, substeps shrink from 1310 to 327 and tick advance from 20 to 5.
        if ((limitGap = trackLimit - Math.abs(position.x)) * limitGap + position.z * position.z > 389663) {
            stepSize = 327;
            stepsPerTick = 5;
        }
        if (dt > stepSize) {
            int count;
            int total;
            // Spreads the substeps backwards in time so that the last one lands on the caller's
            // tick. With dt = 6550 and stepSize 1310: count 5, total 100, base tick - 100. The
            // loop runs four substeps at base+20, 40, 60 and 80, then the remaining 1310 runs at
            // the original tick.
            int inc = ((total = (count = dt / stepSize) * stepsPerTick) << 16) / count;
            int accum = 0;
            int base = tick - total;
            for (; dt > stepSize; dt -= stepSize) {
                accum += inc;
                simulateStep(base + (accum >> 16), stepSize);
            }
            tick = base + total;
        }
        // The loop stops while dt is still above zero, so a remainder in (0, stepSize] always gets
        // its own step.
        if (dt > 0) {
            simulateStep(tick, dt);
        }
        // A pickup during the substeps may have attached a car, so the object is moved to it
        // within this same call.
        if (currentVehicle != null) {
            currentVehicle.applyMovement(this, position, tick, dt);
        }
    }

    /**
     * One fixed step with three stages: free-flight integration and contacts, the bounds clamp,
     * and the pickup scan. The labelled break skips only the first stage for states outside 0 to
     * 4, such as -1 while held.
     */
    public final void simulateStep(int tick, int dt) throws IOException {
        l1: {
            switch (state) {
                case 0:
                case 2:
                case 3:
                case 4:
                    break;

                case 1:
                    // Once the delay has passed, this runs on every step; it releases the passer's
                    // lock and re-alerts the neighbours while the object is free.
                    if (tick - stateStartTime >= stateDelay) {
                        lockedVehicle = null;
                        if (currentVehicle == null) {
                            alertNeighbors(velocity, position, tick);
                        }
                    }
                    break;

                default:
                    // any other state skips free flight
                    break l1;
            }
            Vec3 previousPosition = new Vec3(position);
            // Position advances with the velocity from before this step's gravity, then the
            // vertical velocity loses 642252 * dt.
            position.addScaled(velocity, dt);
            velocity.y += MathUtil.mulFix(-642252, dt);
            Vec3 vel = new Vec3(velocity);
            Vec3 pos = new Vec3(position);
            // Contacts are resolved on copies. The right-side test runs only if the left-side one
            // reports no contact. After a contact out of bounds, the target is cleared if a team
            // has possession or a pass is under way.
            if ((tryAlign(pos, vel, true, tick) || tryAlign(pos, vel, false, tick))
                    && targetVehicle != null
                    && (race.possessionTeam != -1 || state == 1) && isOutOfBounds()) {
                targetVehicle = null;
            }
            if (!settled) {
                // Rim centre on the same half of the field as the object; rel is the horizontal
                // offset from it.
                Vec3 bound = new Vec3(pos.x > 0 ? leftSideX : rightSideX, 199753, 0);
                Vec3 rel = new Vec3();
                rel.subtract(pos, bound);
                rel.y = 0;
                // The shot resolves when the object falls below 199753 - 7990 = 191763. It scores
                // through onBasket if it passed close (hadNearMiss) and ends within 3424 of the
                // centre, or always in mode 2. Otherwise the state becomes 4 and the neighbours
                // are alerted once.
                if (vel.y < 0 && pos.y < 199753 - nearDistance) {
                    settled = true;
                    int dist;
                    if ((dist = rel.length()) < 3424 && hadNearMiss || race.getMode() == 2) {
                        vel.scale(49152);
                        vel.x = MathUtil.clamp(vel.x, -32768, 32768);
                        vel.y = MathUtil.clamp(vel.y, -32768, -262144);
                        vel.z = MathUtil.clamp(vel.z, -32768, 32768);
                        race.onBasket(this, lockedVehicle, maneuverType, tick);
                        state = 2;
                    } else if (state != 4) {
                        state = 4;
                        alertNeighbors(vel, pos, tick);
                    }
                    lockedVehicle = null;
                } else if (steeringLocked && MathUtil.dot(vel, rel) >= 0) {
                    int steer = 1;
                    int dist;
                    if ((dist = rel.length()) < 3424) {
                        int scaledVel = MathUtil.mulFix(vel.y, 6687);
                        int pad = 0;
                        int baseY;
                        int targetY = (baseY = pos.y) + (MathUtil.mulFix(vel.y, scaledVel)
                                + MathUtil.mulFix(-321126, MathUtil.mulFix(scaledVel, scaledVel)));
                        int dy;
                        int ratio;
                        if ((ratio = MathUtil.mulFix((dy = bound.y - targetY) << 1, -6687)) > 0) {
                            int root;
                            if ((root = MathUtil.sqrt(ratio)) + scaledVel >= 0) {
                                Vec3 probe;
                                (probe = new Vec3(vel)).scale(scaledVel + root);
                                probe.add(pos);
                                probe.y = 0;
                                if (probe.length() < 3424) {
                                    steer = 0;
                                }
                            }
                        } else {
                            steer = 0;
                        }
                    }
                    if (steer != 0) {
                        state = 4;
                        alertNeighbors(vel, pos, tick);
                    }
                }
            }
            position.set(pos);
            // Vertical speed is capped at -32768 once the object is at or above 393216, except
            // during a state 0 flight.
            if (state != 0 && pos.y >= 393216) {
                vel.y = -32768;
            }
            velocity.set(vel);
        }
        // Axes are clamped only when the object is past a bound and still moving out. For example,
        // x < -838965 with vx <= 0 stops vx and moves x to -838965 + 31960 = -807005.
        if (currentVehicle == null && isOutOfBounds()) {
            if (velocity.x <= 0 && position.x < -boundX) {
                velocity.x = 0;
                position.x = -boundX + boundMargin;
            } else if (velocity.x >= 0 && position.x > boundX) {
                velocity.x = 0;
                position.x = boundX - boundMargin;
            }
            if (velocity.z <= 0 && position.z < -boundZ) {
                velocity.z = 0;
                position.z = -boundZ + boundMargin;
            } else if (velocity.z >= 0 && position.z > boundZ) {
                velocity.z = 0;
                position.z = boundZ - boundMargin;
            }
        }
        // Right after a handOff, pickups are suppressed for 500 time units so that the cars
        // involved cannot grab the object at once.
        if (state == 3 && tick - lastAttemptTime < 500) {
            return;
        }
        // Each active side checks its three lanes in order. Which test counts as a hit depends on
        // whether the lane car is on the targetVehicle side and on the current state.
        if (currentVehicle == null) {
            for (int side = 0; side < 2; side++) {
                if (sideActive[side]) {
                    for (int slot = 0; slot < 3; slot++) {
                        Car car;
                        if ((car = sides[side].laneFor(slot)) != lockedVehicle) {
                            boolean hit = false;
                            if (targetVehicle != null && targetVehicle.side != side) {
                                // On the side opposite the target, a car in mode 7 during a state
                                // 0 flight may block it. shootTo redirects the object and the lane
                                // loop ends.
                                if (state == 0 && car.mode == 7) {
                                    if (car.checkAttack(this, tick)) {
                                        shootTo(car, car.velocity, tick);
                                        break;
                                    }
                                } else if (state == 1) {
                                    // During a pass, an opposing car intercepts only through
                                    // tryStrike, and never in mode 2.
                                    if (race.getMode() != 2 && (hit = car.tryStrike(position, velocity, lastVehicle, tick))) {
                                        race.showCommentary(3, tick);
                                    }
                                } else if (isActive() && car.isNear(position, car.profile.reach, nearDistance, tick)) {
                                    hit = true;
                                }
                            } else if (state == 1 && car.isNear(position, car.profile.reach, farDistance, tick)) {
                                if (car == chaseVehicle) {
                                    hit = true;
                                }
                            } else if (state != 0 || targetVehicle.side != side) {
                                if (car.isNear(position, car.profile.reach, nearDistance, tick)) {
                                    hit = true;
                                } else if (chaseVehicle != null && car == chaseVehicle) {
                                    Vec3 tmp = new Vec3();
                                    int unused = 0;
                                    tmp.set(car.position);
                                    tmp.subtract(position);
                                    tmp.normalize();
                                    int dotv;
                                    if ((dotv = MathUtil.dot(tmp, velocity)) < 0) {
                                        if (chaseVehicle != null) {
                                            attachTo(chaseVehicle, true, tick, dt);
                                        }
                                        chaseVehicle = null;
                                    }
                                }
                            }
                            // The break ends only this side's lane loop; the other side is still
                            // scanned in the same step.
                            if (hit) {
                                lockedVehicle = null;
                                car.tryYield(this, tick, dt);
                                if (state == 1) {
                                }
                                break;
                            }
                        }
                    }
                } else if (sideCandidates[side] != null && sideCandidates[side] != lockedVehicle
                        && sideCandidates[side].isNear(position, sideCandidates[side].profile.reach, nearDistance, tick)) {
                    lockedVehicle = null;
                    sideCandidates[side].tryYield(this, tick, dt);
                }
            }
        }
    }

    /**
     * Resolves contacts for one end of the field on pos and vel in place, and returns true when a
     * contact was handled. The floor is tested only in the leftSide call, so it runs once per
     * step. The rim and box faces are tested for the chosen side.
     */
    public final boolean tryAlign(Vec3 pos, Vec3 vel, boolean leftSide, int time) throws IOException {
        if (leftSide && pos.y <= nearDistance) {
            Vec3 scaled = new Vec3(vel);
            // dir is the same object as scaled, so all three components are quadrupled and the
            // normalised direction is unchanged.
            Vec3 dir = scaled;
            scaled.x <<= 2;
            dir.y <<= 2;
            dir.z <<= 2;
            dir.normalize();
            int gap = nearDistance - pos.y;
            int steps = 5;
            // Backs the object out along its own direction until it is above nearDistance. After
            // five tries its height is forced to nearDistance + 1.
            do {
                pos.addScaled(dir, -gap);
                if (--steps == 0) {
                    pos.y = nearDistance + 1;
                }
            } while (pos.y <= nearDistance);
            // Floor bounce with restitution about 48496/65536, roughly 0.74 of the vertical
            // component. Horizontal speed is also scaled by 50000/65536.
            nudgeToward(vel, new Vec3(0, 65536, 0), 48496);
            vel.x = MathUtil.mulFix(vel.x, 50000);
            vel.z = MathUtil.mulFix(vel.z, 50000);
            return true;
        }
        // limit is 838965 - 79901 - 29963 - 15980 = 713121. The leftSide test needs x >= 713121
        // and the other side needs x <= -713121.
        int limit = boundX - 79901 - 29963 - 15980;
        if (leftSide) {
            if (pos.x < limit) {
                return false;
            }
        } else if (pos.x > -limit) {
            return false;
        }
        // Within nearDistance of rim height, the closest point on a circle of radius 15502 around
        // the rim centre is found. The contact surface sits 521 further along the normal. A hit
        // needs the object within 974 of it and moving inward, and reflects with restitution
        // 16384.
        if (Math.abs(pos.y - 199753) <= nearDistance) {
            Vec3 bound = new Vec3(leftSide ? leftSideX : rightSideX, 199753, 0);
            Vec3 rel = new Vec3();
            int dist = 0;
            rel.subtract(pos, bound);
            rel.y = 0;
            if (rel.x != 0 || rel.z != 0) {
                // dist stays 0 when the object is exactly above the centre, and that still counts
                // as a near miss below.
                dist = rel.normalize();
                Vec3 postPoint;
                (postPoint = new Vec3()).setScaled(rel, 15502);
                postPoint.add(bound);
                Vec3 normal;
                (normal = new Vec3()).subtract(pos, postPoint);
                normal.normalize();
                Vec3 surfacePoint;
                (surfacePoint = new Vec3()).setScaled(normal, 521);
                surfacePoint.add(postPoint);
                Vec3 toSurface;
                (toSurface = new Vec3()).subtract(pos, surfacePoint);
                int len;
                int dotv;
                if ((len = toSurface.length()) < 974 && (dotv = MathUtil.dot(vel, normal)) < 0) {
                    nudgeToward(vel, normal, 16384);
                    if (lockedVehicle != null && (hitVehicle.side == 0 && leftSide || hitVehicle.side == 1 && !leftSide)) {
                        race.resetShotClock(false);
                    }
                    steeringLocked = true;
                }
            }
            if (dist < nearDistance && pos.y < 199753 && vel.y < 0) {
                hadNearMiss = true;
            }
            // Once locked by any rim contact in this flight, every later call near rim height
            // clears possession and reports a contact without checking the boxes.
            if (steeringLocked) {
                if (vel.length() >= 524288 && lastCommitTime + 1000 < time && (vel.y > 0 || pos.y < 199753)) {
                    lastCommitTime = time;
                }
                race.setPossession(-1);
                return true;
            }
        }
        Vec3 scaledVel = new Vec3(vel);
        Vec3 dirVec = scaledVel;
        scaledVel.x <<= 2;
        dirVec.y <<= 2;
        dirVec.z <<= 2;
        dirVec.normalize();
        // Each face is first rejected by a coarse test: on every non-zero extent axis, the
        // position must lie within half the extent plus nearDistance of the face centre.
        for (int i = 0; i < 6; i++) {
            Vec3 boxCenter;
            (boxCenter = new Vec3()).set(startPosition);
            boxCenter.add(boxOffsets[i]);
            if (leftSide) {
                boxCenter.x = -boxCenter.x;
            }
            int ok = 1;
            for (int j = 0; j < 3; j++) {
                if (boxHalfSizes[i].component(j) != 0) {
                    int half = boxHalfSizes[i].component(j) >> 1;
                    if (pos.component(j) < boxCenter.component(j) - half - nearDistance
                            || pos.component(j) > boxCenter.component(j) + half + nearDistance) {
                        ok = 0;
                        break;
                    }
                }
            }
            if (ok != 0) {
                Vec3 axis;
                (axis = new Vec3()).set(boxAxes[i]);
                if (leftSide) {
                    axis.x = -axis.x;
                }
                // dist2 is the signed distance from the face plane; only faces within nearDistance
                // of it are resolved.
                int offset = -MathUtil.dot(axis, boxCenter);
                int dist2;
                if (Math.abs(dist2 = MathUtil.dot(pos, axis) + offset) <= nearDistance) {
                    int approach;
                    // If the direction crosses the plane steeply, the object steps back along its
                    // path in units of 128 until it leaves the face extent or the plane band. If
                    // it moves nearly parallel, an outward-moving object skips the face and an
                    // inward one is pushed out to nearDistance.
                    if (Math.abs(approach = MathUtil.dot(dirVec, axis)) > 512) {
                        int inside;
                        do {
                            pos.addScaled(dirVec, -128);
                            inside = 1;
                            for (int k = 0; k < 3; k++) {
                                if (boxHalfSizes[i].component(k) != 0) {
                                    int half2 = boxHalfSizes[i].component(k) >> 1;
                                    if (pos.component(k) < boxCenter.component(k) - half2
                                            || pos.component(k) > boxCenter.component(k) + half2) {
                                        inside = 0;
                                        break;
                                    }
                                }
                            }
                        } while (inside != 0 && Math.abs(MathUtil.dot(pos, axis) + offset) <= nearDistance);
                    } else {
                        if (approach > 0) {
                            continue;
                        }
                        pos.addScaled(axis, nearDistance - dist2);
                    }
                    // Half-restitution reflection. A face contact during a shot marks it missed
                    // (state 4) and re-alerts the neighbours. Only the first face that matches is
                    // handled.
                    nudgeToward(vel, axis, 32768);
                    if (!settled) {
                        state = 4;
                        alertNeighbors(vel, pos, time);
                    }
                    steeringLocked = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Subtracts (1 + bounce/65536) times v1's component along v2 from v1, so v2 should be a unit
     * normal. bounce 0 removes that component, giving a slide; 65536 mirrors it fully. It acts
     * whatever the sign of the dot product, so callers check the approach direction themselves.
     */
    public static void nudgeToward(Vec3 v1, Vec3 v2, int bounce) {
        int dot = MathUtil.dot(v1, v2);
        int factor = 65536 + bounce;
        Vec3 delta = new Vec3();
        int scale = MathUtil.mulFix(-factor, dot);
        delta.set(v2);
        delta.scale(scale);
        v1.add(delta);
    }

    /**
     * Re-sends the current landing prediction to the nearest cars.
     */
    public final void advance(int time) throws IOException {
        alertNeighbors(velocity, position, time);
    }

    /**
     * Ignored if something already holds the object. Taking it from a car of the other side resets
     * the shot clock. State -1 stops integration. currentVehicle is set before applyMovement, so
     * the object snaps to the car at once. Only detachable catches notify onCatch.
     */
    public final void attachTo(Car vehicle, boolean detachable, int time, int dt) throws IOException {
        if (currentVehicle != null) {
            return;
        }
        if (hitVehicle != null && hitVehicle.side != vehicle.side) {
            race.resetShotClock(true);
        }
        hitVehicle = null;
        currentVehicle = vehicle;
        state = -1;
        targetVehicle = vehicle;
        settled = true;
        vehicle.step(time);
        currentVehicle.applyMovement(this, position, time, dt);
        this.detachable = detachable;
        startTime = time;
        if (detachable) {
            race.onCatch(this, vehicle, time);
        }
        chaseVehicle = null;
        race.highlightPlayer(vehicle);
    }

    /**
     * Only the current holder can release. This leaves state 2 with no velocity change, so each
     * launch method sets its own velocity and state afterwards.
     */
    public final void detachFrom(Car vehicle, int time) throws IOException {
        if (currentVehicle != vehicle) {
            return;
        }
        currentVehicle.step(time);
        currentVehicle = null;
        detachable = false;
        lockedVehicle = null;
        state = 2;
    }

    /**
     * Decides whether target takes or knocks loose the object from hitCar. Holder modes 4, 6, 8
     * and 14, same-side cars, inactive sides and (outside mode 2) targets out of range all fail.
     * Outside mode 2 a percentage roll follows; true means one of the two outcomes happened.
     */
    public final boolean tryIntercept(Car hitCar, Car target, int time, int dt) throws IOException {
        if (currentVehicle == null) {
            return false;
        }
        switch (hitCar.mode) {
            case 4:
            case 6:
            case 8:
            case 14:
                return false;
        }
        int side;
        if ((side = target.side) == hitCar.side) {
            return false;
        }
        if (!sideActive[side]) {
            return false;
        }
        if (!target.isWithinRange(position) && race.getMode() != 2) {
            return false;
        }
        if (race.getMode() != 2) {
            // Example: pace 80 and skill 60 give 10 + 8 - 6 = 12. A negative cross product adds 5,
            // making 17. A holder on the player's side halves it to 8, and a roll above 8 fails.
            int chance = 10 + target.profile.pace / 10 - hitCar.profile.skill / 10;
            if (hitCar.mode == 15) {
                chance += 10;
            }
            // The four pooled points are all released before the cross product result is used.
            Point2 toTarget = MathUtil.obtainPoint();
            Point2 hitVel = MathUtil.obtainPoint();
            Point2 hitPos = MathUtil.obtainPoint();
            Point2 targetPos = MathUtil.obtainPoint();
            int pad = 0;
            targetPos.x = target.position.x;
            targetPos.y = target.position.z;
            hitPos.x = hitCar.position.x;
            hitPos.y = hitCar.position.z;
            toTarget.setSegment(targetPos, hitPos);
            hitVel.x = hitCar.velocity.x;
            hitVel.y = hitCar.velocity.z;
            int cross = MathUtil.cross2d(toTarget, hitVel);
            MathUtil.releasePoint(toTarget);
            MathUtil.releasePoint(hitVel);
            MathUtil.releasePoint(hitPos);
            MathUtil.releasePoint(targetPos);
            if (cross < 0) {
                chance += 5;
            }
            if (chance < 0) {
                return false;
            }
            if (hitCar.side == race.playerSide) {
                chance >>= 1;
            }
            int roll;
            if ((roll = MathUtil.randomInt(100)) > chance) {
                return false;
            }
        }
        // A second roll of 75 or more, never in mode 2, knocks the object loose. It gets speed
        // 131072 away from the target with a small upward component. Otherwise the target steals
        // it outright. Both outcomes make the holder stop for 500.
        if (MathUtil.randomInt(100) >= 75 && race.getMode() != 2) {
            Vec3 bounce;
            (bounce = new Vec3()).subtract(position, target.position);
            bounce.normalize();
            bounce.scale(131072);
            bounce.y = 32768;
            handOff(currentVehicle, target, bounce, time, dt);
            alertNeighbors(bounce, position, time);
            hitCar.scheduleStop(time, 500);
        } else {
            detachFrom(hitCar, time);
            hitVehicle = hitCar;
            target.tryYield(this, time, dt);
            race.recordSteal(target);
            race.showCommentary(3, time);
            if (target.side == race.playerSide) {
                race.startPassCooldown();
            }
            hitCar.scheduleStop(time, 500);
        }
        return true;
    }

    /**
     * Works only for the current holder, or for hitVehicle while nothing holds the object. State 3
     * with lastAttemptTime starts the 500-unit pickup pause in simulateStep.
     */
    public final void handOff(Car car, Car target, Vec3 velocityIn, int time, int dt) throws IOException {
        if (car != currentVehicle && (car != hitVehicle || currentVehicle != null)) {
            return;
        }
        hitVehicle = car;
        targetVehicle = target;
        lockedVehicle = null;
        if (car != null) {
            detachFrom(car, time);
        }
        state = 3;
        lastAttemptTime = time;
        velocity.set(velocityIn);
        alertNeighbors(velocity, position, time);
    }

    /**
     * The holder is captured before detachFrom clears currentVehicle. The passer stays locked out
     * for power * 1000 >> 16 time units, so power 65536 gives 1000. impulse supplies absolute x
     * and z, and a y offset relative to the current height.
     */
    public final void beginPassTo(Car passTarget, Vec3 impulse, int power, int stateTime, int dt) throws IOException {
        Car car = currentVehicle;
        chaseVehicle = passTarget;
        detachFrom(currentVehicle, stateTime);
        setSideState(true, true, null, null);
        lockedVehicle = car;
        lastVehicle = car;
        stateStartTime = stateTime;
        stateDelay = power * 1000 >> 16;
        hitVehicle = car;
        targetVehicle = car;
        Vec3 delta = new Vec3();
        Vec3 aim;
        (aim = new Vec3()).set(impulse);
        aim.y += position.y;
        delta.subtract(aim, position);
        int yOff = delta.y;
        delta.y = 0;
        int horiz = delta.horizontalLength();
        // Base speed 786432 becomes 1.5 times as fast for a mode-8 receiver, and a further
        // 81920/65536 (1.25) for passes of 655360 or more. Speed is used only when power does not
        // already give the flight time.
        int speed = 786432;
        int flightTime = power;
        if (passTarget.mode == 8) {
            speed += speed >> 1;
        }
        int gravityScale = 131072;
        if (horiz >= 655360) {
            speed = MathUtil.mulFix(speed, 81920);
        }
        if (flightTime <= 0) {
            flightTime = MathUtil.div(horiz, speed);
        }
        int invTime = MathUtil.fixedScale(flightTime);
        velocity.x = MathUtil.mulFix(delta.x, invTime);
        // The vertical term adds 642252 * flightTime / 2, half of the gravity that simulateStep
        // applies over the flight, so the arc ends at the aim height.
        velocity.y = MathUtil.div(MathUtil.mulFix(642252, flightTime), gravityScale) + MathUtil.mulFix(yOff, invTime);
        velocity.z = MathUtil.mulFix(delta.z, invTime);
        state = 1;
        // On long passes, each opposing lane car marking the receiver has a 1-in-4 chance to
        // switch to phase 7; at most one car switches.
        if (horiz >= 655360) {
            Frame frame = race.getOpponentTeam(passTarget);
            for (int slot = 0; slot < 3; slot++) {
                Car laneCar;
                if ((laneCar = frame.laneFor(slot)) != null && laneCar.steering.isTarget(passTarget) && MathUtil.randomInt(4) == 0) {
                    laneCar.steering.setPhase(7, stateTime, null);
                    return;
                }
            }
        }
    }

    /**
     * Releases the object from the holder's hand position into a state 0 shot toward target. With
     * power 0, the flight time is the rise time to the height from speedForDistance plus the fall
     * time from there to target.y; otherwise it is distance over power, with the distance floored
     * at 196608.
     */
    public final void startManeuver(Vec3 target, int power, int unused1, int type, int time, int unused2) throws IOException {
        Car car = currentVehicle;
        releaseTime = time;
        maneuverType = type;
        detachFrom(car, time);
        position.x = car.position.x;
        if (car.velocity.x > 0) {
            position.x += lateralOffset;
        } else {
            position.x -= lateralOffset;
        }
        position.y = car.speed + heightOffset;
        position.z = car.position.z;
        lockedVehicle = car;
        targetVehicle = car;
        settled = false;
        steeringLocked = false;
        hadNearMiss = false;
        // The three flight flags are reset so simulateStep judges this shot from a clean state.
        MatchScreen.refreshTarget(car);
        Vec3 delta = new Vec3();
        delta.subtract(target, position);
        int max = Math.max(delta.horizontalLength(), 196608);
        int flightTime;
        if (power == 0) {
            int dist;
            int speed;
            int rise = (speed = speedForDistance(dist = MathUtil.sqrt(MathUtil.mulFix(delta.x, delta.x) + MathUtil.mulFix(delta.z, delta.z)))) - position.y;
            int unusedFlag = 0;
            int root;
            int scaledHeight;
            // 1284504 is twice the gravity constant 642252.
            flightTime = MathUtil.mulFix(root = MathUtil.sqrt(scaledHeight = MathUtil.mulFix(rise, 1284504)), 6687)
                    + MathUtil.sqrt(MathUtil.mulFix(-(target.y - speed), 3343));
        } else {
            flightTime = MathUtil.div(max, power);
        }
        int speedSq = MathUtil.mulFix(flightTime, flightTime);
        int invTime = MathUtil.fixedScale(flightTime);
        int drift = 0;
        // Type 0 drifts when randomInt(4) returns 0; type 5 drifts unless it does. The drift
        // pushes the aim away from centre on the target's x side.
        if (type == 0) {
            if (MathUtil.randomInt(4) == 0) {
                drift = 1;
            }
        } else if (type == 5 && MathUtil.randomInt(4) != 0) {
            drift = 1;
        }
        if (drift != 0) {
            int kick = steerBias + MathUtil.div(steerBias, 32768);
            if (target.x > 0) {
                delta.x += kick;
            } else {
                delta.x -= kick;
            }
        }
        velocity.x = MathUtil.mulFix(delta.x, invTime);
        // 321126 is half of 642252, so this adds the g·t²/2 rise that gravity removes during the
        // flight.
        velocity.y = MathUtil.mulFix(delta.y + MathUtil.mulFix(321126, speedSq), invTime);
        velocity.z = MathUtil.mulFix(delta.z, invTime);
        state = 0;
    }

    /**
     * Aims at the rim for the holder's direction, with a random scatter that grows as ratio falls
     * short of 65536. For example, miss 20000 falls in the 32768 band: radius 6656 plus up to
     * 8192, at a random angle. Mode 2 and full ratio aim exactly. Afterwards the team without
     * possession loses its steering.
     */
    public final void launchVehicle(int power, int ratio, int unused1, int type, int time, int unused2) throws IOException {
        hitVehicle = currentVehicle;
        Vec3 aim = new Vec3();
        aim.x = currentVehicle.reversed ? leftSideX : rightSideX;
        aim.y = 199753;
        aim.z = 0;
        int full = 65536;
        int miss;
        int spreadRange;
        int spreadBase;
        if ((miss = 65536 - ratio) <= 0) {
            spreadRange = 1;
            spreadBase = 0;
        } else if (miss <= 13107) {
            spreadRange = 8192;
            spreadBase = 4352;
        } else if (miss <= 32768) {
            spreadRange = 8192;
            spreadBase = 6656;
        } else if (miss <= 52429) {
            spreadRange = 8192;
            spreadBase = 9216;
        } else {
            spreadRange = 8192;
            spreadBase = 14981;
        }
        if (race.getMode() == 2) {
            spreadRange = 1;
            spreadBase = 0;
        }
        int spread = MathUtil.randomInt(spreadRange) + spreadBase;
        int angle;
        int xAdd = MathUtil.mulFix(MathUtil.cos(angle = MathUtil.randomInt(411775)), spread);
        int zAdd = MathUtil.mulFix(MathUtil.sin(angle), spread);
        aim.x += xAdd;
        aim.z += zAdd;
        startManeuver(aim, power, unused1, type, time, unused2);
        race.getTeam(1 - race.possessionTeam).clearSteering();
    }

    /**
     * Puts the object just under the rim centre, moving straight down, and scores it as maneuver
     * type 4 immediately. onBasket runs while state is 0, and state becomes 2 after it returns.
     */
    public final void beginReturn(int time, int unused) throws IOException {
        Car car = currentVehicle;
        releaseTime = time;
        maneuverType = 4;
        detachFrom(car, time);
        lockedVehicle = car;
        settled = false;
        steeringLocked = false;
        hadNearMiss = false;
        MatchScreen.refreshTarget(car);
        Vec3 spot = new Vec3();
        spot.x = car.reversed ? leftSideX : rightSideX;
        spot.y = 199753;
        spot.z = 0;
        position.set(spot);
        position.y -= nearDistance;
        velocity.set(0, -131072, 0);
        state = 0;
        race.onBasket(this, car, 4, time);
        state = 2;
    }

    /**
     * Places the object nearDistance above the rim centre and throws it up and away, toward +x or
     * -x by the holder's reversed flag. It becomes a free state 2 object and the shot clock is
     * reset without a side change.
     */
    public final void beginBounce(int time, int unused) throws IOException {
        Car car = currentVehicle;
        hitVehicle = currentVehicle;
        detachFrom(car, time);
        lockedVehicle = car;
        Vec3 spot = new Vec3();
        spot.x = car.reversed ? leftSideX : rightSideX;
        spot.y = 199753;
        spot.z = 0;
        position.set(spot);
        position.y += nearDistance;
        velocity.set(car.reversed ? -131072 : 131072, 262144, 0);
        state = 2;
        alertNeighbors(velocity, position, time);
        race.resetShotClock(false);
    }

    /**
     * Predicts the ground contact point of the flight and sends, for each side, the nearest
     * eligible lane car there.
     */
    public final void alertNeighbors(Vec3 vel, Vec3 pos, int time) throws IOException {
        Vec3 diff = new Vec3();
        Vec3 landing = new Vec3();
        int disc;
        // predicted ground contact point when the flight reaches the floor
        if ((disc = MathUtil.mulFix(vel.y, vel.y) + MathUtil.mulFix(642252, pos.y << 1)) >= 0) {
            int root = MathUtil.sqrt(disc);
            int t1 = MathUtil.mulFix(-vel.y + root, -6687);
            int t2 = MathUtil.mulFix(-vel.y - root, -6687);
            int flight;
            if (t1 > t2) {
                flight = t1;
            } else {
                flight = t2;
            }
            landing.x = pos.x + MathUtil.mulFix(flight, vel.x);
            landing.z = pos.z + MathUtil.mulFix(flight, vel.z);
            landing.y = 0;
        } else {
            landing.set(pos);
            landing.y = 0;
        }
        int[] distances = new int[6];
        Car[] cars = new Car[6];
        for (int idx = 0; idx < 6; idx++) {
            Car laneCar;
            if (idx < 3) {
                laneCar = sides[0].laneFor(idx);
            } else {
                laneCar = sides[1].laneFor(idx - 3);
            }
            diff.subtract(laneCar.position, landing);
            distances[idx] = diff.length();
            cars[idx] = laneCar;
        }
        // Selection sort of all six lane cars by distance to the landing point, nearest first.
        for (int first = 0; first < 5; first++) {
            for (int second = first + 1; second < 6; second++) {
                if (distances[first] > distances[second]) {
                    int tmpDist = distances[first];
                    Car tmpCar = cars[first];
                    distances[first] = distances[second];
                    cars[first] = cars[second];
                    distances[second] = tmpDist;
                    cars[second] = tmpCar;
                }
            }
        }
        int leftDone = 0, rightDone = 0;
        for (int idx = 0; idx < 6; idx++) {
            Car car;
            int side = (car = cars[idx]).side;
            int mode = car.mode;
            // The active unit and cars in modes 11, 12 or 13 are passed over. The first remaining
            // car of each side moves, and the loop stops once both sides have sent one. A side
            // with no eligible car sends none.
            if (car == race.activeUnit || mode == 12 || mode == 11 || mode == 13
                    || (leftDone != 0 && side == 0) || (rightDone != 0 && side == 1)) {
                continue;
            }
            car.steering.moveTo(landing, time);
            if (side == 0) {
                leftDone = 1;
            } else {
                rightDone = 1;
            }
            if (leftDone != 0 && rightDone != 0) {
                break;
            }
        }
    }

    /**
     * Being past a bound counts only while the object is not moving back inside. For example, x =
     * -900000 with vx > 0 is not out.
     */
    public final boolean isOutOfBounds() {
        if (velocity.x <= 0 && position.x < -boundX
                || velocity.x >= 0 && position.x > boundX
                || velocity.z <= 0 && position.z < -boundZ
                || velocity.z >= 0 && position.z > boundZ) {
            return true;
        }
        return false;
    }

    /**
     * Redirects the object along the blocker's impulse, scaled by 56756, then forced downward and
     * scaled by 262144. It ends as a free, settled state 4 object, and the neighbours and the
     * block stats are notified.
     */
    public final void shootTo(Car target, Vec3 impulse, int time) throws IOException {
        lockedVehicle = null;
        state = 2;
        settled = true;
        Vec3 shot;
        (shot = MathUtil.obtain()).set(impulse);
        shot.scale(56756);
        shot.y = -32768;
        shot.scale(262144);
        velocity.set(shot);
        MathUtil.release(shot);
        targetVehicle = target;
        state = 4;
        alertNeighbors(velocity, position, time);
        race.recordBlock(target);
        race.showCommentary(2, time);
    }

    /**
     * Piecewise-linear table from horizontal distance to a height, used by startManeuver. Band
     * ends join, for example 319628 at 199754 and 379529 at 296681. The last band runs to
     * trackLimit + boundX = 1572955, and distances beyond it extrapolate. Example: 149815, halfway
     * through band two, gives about 289653.
     */
    public static int speedForDistance(int distance) {
        int pad1 = 0;
        int pad2 = 0;
        int pad3 = 0;
        int pad4 = 0;
        int speedTop;
        int speedBottom;
        int distFrom;
        int distTo;
        if (distance < 99877) {
            speedTop = 259679;
            speedBottom = 259679;
            distFrom = 0;
            distTo = 99877;
        } else if (distance < 199754) {
            speedBottom = 259679;
            speedTop = 319628;
            distFrom = 99877;
            distTo = 199754;
        } else if (distance < 296681) {
            speedTop = 399506;
            speedTop -= 19977;
            speedBottom = 319628;
            distFrom = 199754;
            distTo = 296681;
        } else if (distance < 499384) {
            int unused = 465042;
            speedTop = 465042 - 39954;
            speedBottom = 379529;
            distFrom = 296681;
            distTo = 499384;
        } else {
            speedTop = 519351;
            speedBottom = 425088;
            distFrom = 499384;
            distTo = trackLimit + boundX;
        }
        int frac = MathUtil.div(distance - distFrom, distTo - distFrom);
        int result;
        return result = MathUtil.mulFix(speedTop, frac) + MathUtil.mulFix(speedBottom, 65536 - frac);
    }

    /**
     * Field order must match writeState exactly. The two leading ints are read and not checked.
     * lastCommitTime, startPosition and the box tables are not in the record and keep their
     * current values.
     */
    public final void readState(DataInputStream stream) throws IOException {
        stream.readInt();
        stream.readInt();
        currentVehicle = race.readPlayerRef(stream);
        lockedVehicle = race.readPlayerRef(stream);
        sideCandidates[0] = race.readPlayerRef(stream);
        sideCandidates[1] = race.readPlayerRef(stream);
        sideTargets[0] = race.readPlayerRef(stream);
        sideTargets[1] = race.readPlayerRef(stream);
        targetVehicle = race.readPlayerRef(stream);
        lastVehicle = race.readPlayerRef(stream);
        hitVehicle = race.readPlayerRef(stream);
        chaseVehicle = race.readPlayerRef(stream);
        position.read(stream);
        velocity.read(stream);
        state = stream.readInt();
        stateStartTime = stream.readInt();
        stateDelay = stream.readInt();
        releaseTime = stream.readInt();
        startTime = stream.readInt();
        lastAttemptTime = stream.readInt();
        maneuverType = stream.readInt();
        stunTimer = stream.readInt();
        sideActive[0] = stream.readBoolean();
        sideActive[1] = stream.readBoolean();
        sideLocked[0] = stream.readBoolean();
        sideLocked[1] = stream.readBoolean();
        detachable = stream.readBoolean();
        settled = stream.readBoolean();
        steeringLocked = stream.readBoolean();
        hadNearMiss = stream.readBoolean();
    }

    /**
     * Writes the same fields in the order readState expects, after two fixed leading ints.
     */
    public final void writeState(DataOutputStream stream) throws IOException {
        stream.writeInt(-290844108);
        stream.writeInt(12);
        MatchScreen.writePlayerRef(currentVehicle, stream);
        MatchScreen.writePlayerRef(lockedVehicle, stream);
        MatchScreen.writePlayerRef(sideCandidates[0], stream);
        MatchScreen.writePlayerRef(sideCandidates[1], stream);
        MatchScreen.writePlayerRef(sideTargets[0], stream);
        MatchScreen.writePlayerRef(sideTargets[1], stream);
        MatchScreen.writePlayerRef(targetVehicle, stream);
        MatchScreen.writePlayerRef(lastVehicle, stream);
        MatchScreen.writePlayerRef(hitVehicle, stream);
        MatchScreen.writePlayerRef(chaseVehicle, stream);
        position.write(stream);
        velocity.write(stream);
        stream.writeInt(state);
        stream.writeInt(stateStartTime);
        stream.writeInt(stateDelay);
        stream.writeInt(releaseTime);
        stream.writeInt(startTime);
        stream.writeInt(lastAttemptTime);
        stream.writeInt(maneuverType);
        stream.writeInt(stunTimer);
        stream.writeBoolean(sideActive[0]);
        stream.writeBoolean(sideActive[1]);
        stream.writeBoolean(sideLocked[0]);
        stream.writeBoolean(sideLocked[1]);
        stream.writeBoolean(detachable);
        stream.writeBoolean(settled);
        stream.writeBoolean(steeringLocked);
        stream.writeBoolean(hadNearMiss);
    }

    /**
     * True for idle, handed-off and deflected objects (state 2 and above). It is false while held
     * or during a shot or pass.
     */
    public final boolean isActive() {
        if (state >= 2) {
            return true;
        }
        return false;
    }

    /**
     * Time since the last attachTo.
     */
    public final int elapsedSince(int time) {
        return time - startTime;
    }
}
