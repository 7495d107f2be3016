/*
 * Holds one car's state in a match (position, heading, a numeric mode, a surface index into the
 * match's offset and animation tables, several speeds and targets) and moves it forward in time.
 * advance first runs handleEvents, which fires the timed events listed in the current surface's
 * RingTable since the last tick. It then runs the update for the current mode and ends with
 * updateForces, which turns the heading toward desiredVelocity. changeMode is where the mode
 * changes: it clears accel, zeroes speed except for mode 13, sets per-mode targets and usually
 * picks a new surface through setSurface. Pairwise checks such as resolveContact, checkAttack,
 * tryStrike and resolveBump read two cars' profiles and positions and may push them, make them
 * fall or hand the vehicle on, while save and load stream the state in one shared field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Car {
    /**
     * Receives the offset that computeBaseMode asks computeTargetOffset for, so that call
     * allocates no vector.
     */
    private Vec3 scratchVec = new Vec3();
    /**
     * Steering helper for this car; while its state is 3, setPosition, applyAcceleration and the
     * event handler skip clampPosition, and canBeHit and canBePushed return false.
     */
    public Driver steering = new Driver();
    public MatchScreen race;
    public TrackInfo profile;
    public VehicleController session;
    /**
     * Picks which end of the x axis is this car's target: computeLength and resetTarget use
     * wallRef when true and wallRefInv when false, and computeTargetOffset combines it with its
     * right argument.
     */
    public boolean reversed;
    /**
     * Team index 0 or 1; changeMode uses 1 - side for the other team and the score event uses side
     * * 3 + lane as a stat cell.
     */
    public int side;
    public Car leader;
    public int lane;
    /**
     * Index into the MatchScreen KICKS tables and into race.getAnimInfo; it is -1 until the first
     * setSurface, and changeMode never passes -1 on to setSurface.
     */
    public int surfaceIndex;
    public Vec3 position = new Vec3();
    public Vec3 velocity = new Vec3();
    /**
     * Direction updateForces turns the heading toward; callers store an unnormalized vector here
     * and updateForces normalizes it each tick.
     */
    public Vec3 desiredVelocity = new Vec3();
    /**
     * Per-tick movement vector: applyAcceleration and mode 12 write it, changeMode clears it,
     * resolveBump projects another car along its accel, and advance compares accel.x with the side
     * to tell pushing from pulling.
     */
    public Vec3 accel = new Vec3();
    /**
     * Loaded from KICKS_A and KICKS_B by setSurface; one event adds z times velocity and x times
     * the perpendicular (velocity.z, -velocity.x) to position.
     */
    public Vec3 targetOffset;
    /**
     * Used as the point applyAcceleration drives toward rather than as a past position;
     * steerToward and setTargetVectors set it with y 0.
     */
    public Vec3 prevPosition;
    /**
     * Travel direction toward prevPosition; applyAcceleration zeroes a component once that axis
     * reaches the target and renormalizes the rest.
     */
    public Vec3 lateralVelocity = new Vec3();
    /**
     * startPos and startOffset are the two ends of the straight move scheduleMove interpolates
     * along; resetTarget sets both.
     */
    public Vec3 startPos;
    public Vec3 startOffset;
    /**
     * Cached unit vector from position toward the x-axis end point, valid only while
     * displacementDirty is false; cachedLength keeps the value normalize returned for it.
     */
    public Vec3 displacement;
    /**
     * Passed to handOff when applyMovement sees boostRequested; attach and reset clear it.
     */
    public Vec3 pushVec;
    /**
     * lastUpdate is how far into the current surface's event table handleEvents has already read,
     * measured from lastSync, the time setSurface last ran.
     */
    public int lastUpdate;
    public int lastSync;
    /**
     * Also serves as height: writePosition stores it as y, updateSpeed and the mode 7 and 13
     * branches write the arc height into it, and isNear compares it with target.y.
     */
    public int speed;
    public int prevSpeed;
    /**
     * In mode 13 holds the speed at the moment of the fall and the arc starts from it; some events
     * set it to -1, and while clampedX is true updateSpeed adds it to the height.
     */
    public int brakeTarget;
    /**
     * Scalar speed along lateralVelocity, capped in applyAcceleration by the profile limit.
     */
    public int forwardSpeed;
    /**
     * Angle in the units of the turn code in updateForces, brought back into 0 to 411775 after
     * each turn step.
     */
    public int heading;
    public int targetSpeed;
    public boolean slowed;
    public boolean drifting;
    /**
     * Numeric state, -1 after attach and reset and 0 to 15 once changeMode has run; most methods
     * branch on it, so a new value needs cases in both changeMode and advance.
     */
    public int mode;
    /**
     * Time the current mode began; advance measures elapsed from it and computeArc subtracts it
     * from time.
     */
    public int stateStartTime;
    public boolean stuck;
    public boolean pending;
    public Car pursuitTarget;
    public Car blockedBy;
    public Car attacker;
    /**
     * Bit 0x20 marks the accelerate input as held and makes applyAcceleration add speed; bit
     * 0x1000 selects mode 3 instead of 2 when accelerating and 1 instead of 0 when standing.
     */
    public int flags;
    public int maxLookahead;
    public int targetAccel;
    public int gripLimit;
    public int bankAngle;
    public int decel;
    /**
     * Holds the start time of the arc in computeTimeOffset in most modes, but advance also adds or
     * subtracts dt from it; 0 means the arc has not begun.
     */
    public int waitTicks;
    public boolean clampedX;
    public boolean boosting;
    public boolean canSteer;
    public boolean braking;
    public boolean onApex;
    public boolean displacementDirty;
    public boolean scoreDirty;
    public int cachedLength;
    public int cachedScore;
    public boolean followingLeader;
    public boolean boostRequested;
    public boolean overtaking;
    /**
     * Time of the last hit or action; the initial -500 lets the time - tHit < 500 checks in isNear
     * and checkAttack pass at time 0, since 0 - (-500) is exactly 500.
     */
    public int tHit;
    /**
     * Set to 750 while the current car pushes forward and counted down by dt otherwise;
     * computeBaseMode reads a positive value as still moving.
     */
    public int turnTimer;
    /**
     * Reset to 65536 by computeWeight and passed with it to launchVehicle.
     */
    public int sideWeight;
    /**
     * edgeX and edgeY are the half extents used by clampPosition and by the edge clipping in
     * resolveBump.
     */
    private static int edgeX = 838965;
    private static int edgeY = 499384;
    private static int clampX = Car.edgeX;
    private static int clampY = Car.edgeY;
    /**
     * Tolerance added to reach in isNear and checkAttack.
     */
    private static int search = 7990;
    /**
     * laneOffset and wallRef both equal edgeX - 104975, that is 733990, and wallRefInv is its
     * negation; margin is edgeX - 499489, that is 339476.
     */
    private static int laneOffset = Car.edgeX - 104975;
    private static int margin = Car.edgeX - 499489;
    /**
     * Minimum |z| for the far-side positions that isOnRoad counts as on the road.
     */
    private static int secondary = 394514;
    private static int wallRef = Car.edgeX - 104975;
    private static int wallRefInv = -Car.edgeX + 104975;
    /**
     * Added to 59930 to form the limit in canCollide.
     */
    private static int radius = 539372;
    
    /**
     * Allocates the vectors that are not created at their declarations, so every Vec3 field is
     * non-null after construction.
     */
    public Car() {
        targetOffset = new Vec3();
        prevPosition = new Vec3();
        startPos = new Vec3();
        startOffset = new Vec3();
        displacement = new Vec3();
        pushVec = new Vec3();
    }
    
    /**
     * Binds the car to a match and vehicle controller and puts it into mode -1, which no branch of
     * step or advance matches, so nothing moves until changeMode runs. Velocity starts as the +x
     * unit and desiredVelocity copies it; steering is attached last, after race and session are
     * set.
     */
    public final void attach(MatchScreen race, VehicleController session) {
        surfaceIndex = -1;
        this.race = race;
        this.session = session;
        mode = -1;
        tHit = -500;
        maxLookahead = 500;
        velocity.set(65536, 0, 0);
        desiredVelocity.set(velocity);
        canSteer = true;
        displacement.set(0, 0, 0);
        displacementDirty = true;
        scoreDirty = true;
        pushVec.set(0, 0, 0);
        steering.attach(race, this);
    }
    
    /**
     * Stores lane, profile and side only; profile must be set before any method that reads profile
     * fields, such as changeMode for modes 4, 6 and 7.
     */
    public final void assign(int lane, TrackInfo profile, int side) {
        this.profile = profile;
        this.side = side;
        this.lane = lane;
    }
    
    /**
     * canSteer and braking are reset first, so re-entering mode 0 as the current car picks action
     * 15, not 17. Modes 0 and 2 restart themselves with a fresh time and surface, 1 falls back to
     * 0 and 3 to 2; any other mode is left as it is.
     */
    public final void step(int time) throws IOException {
        canSteer = true;
        braking = false;
        if (mode == 0 || mode == 2) {
            changeMode(mode, time);
            return;
        }
        if (mode == 1) {
            changeMode(0, time);
            return;
        }
        if (mode == 3) {
            changeMode(2, time);
            return;
        }
    }
    
    /**
     * Turns the flags that events and collisions left on this car into calls on the vehicle
     * controller; each branch that acts returns at once, so at most one launch, return, bounce,
     * bump or hand-off happens per call.
     */
    public final void applyMovement(VehicleController vehicle, Vec3 outVec, int now, int time) throws IOException {
        // Queues a tip once the active unit is at 339476 or beyond on the positive side when
        // reversed, or at -339476 or beyond on the negative side otherwise.
        if (this == race.activeUnit && (reversed ? position.x >= margin : position.x <= -margin)) {
            race.queueTip(0);
        }
        // A falling car holding the vehicle hands it to itself with only the horizontal part of
        // its velocity.
        if ((mode == 12) || (mode == 13)) {
            if (vehicle.currentVehicle == this) {
                vehicle.handOff(this, this, new Vec3(velocity.x, 0, velocity.z), now, time);
            }
        } else {
            if (blockedBy != null) {
                Car blocker = blockedBy;
                // Cleared before tryIntercept so a block recorded by an event is acted on once,
                // whatever the result.
                blockedBy = null;
                if (vehicle.tryIntercept(this, blocker, now, time)) {
                    pending = false;
                    pursuitTarget = null;
                    return;
                }
            }
            // outVec becomes the car's ground position with y set 1.5 units above its speed value.
            outVec.set(position.x, speed + 65536 + 32768, position.z);
            // pending is set by events and by updateSpeed; it is consumed here before the mode
            // branches decide what to launch.
            if (pending) {
                pending = false;
                if (mode == 4) {
                    // Only cars other than the active unit are weighed against nearby team mates;
                    // tHit records the launch time so isNear and checkAttack pause for 500.
                    vehicle.launchVehicle(0, computeWeight(this != race.activeUnit), sideWeight, overtaking ? 1 : 0, now, time);
                    this.tHit = now;
                    return;
                }
                if ((mode == 6) || (mode == 8)) {
                    // stuck is set together with pending by one event and cleared by others, and
                    // chooses a bounce over a launch or return.
                    if (!stuck) {
                        // Surface 19 launches with fixed arguments 262144 (four units) and 65536
                        // around the computed weight.
                        if (surfaceIndex == 19) {
                            vehicle.launchVehicle(262144, computeWeight(true), 65536, 5, now, time);
                        } else {
                            vehicle.beginReturn(now, time);
                        }
                        this.tHit = now;
                        return;
                    }
                    // The bounce path leaves tHit unchanged.
                    vehicle.beginBounce(now, time);
                    return;
                }
            } else {
                // pursuitTarget is set to leader by an event; resolveBump then passes to it.
                if (pursuitTarget != null) {
                    resolveBump(vehicle, now, time);
                    this.tHit = now;
                    return;
                }
                // A requested hand-off is consumed once, then the controller is advanced to now.
                if (boostRequested) {
                    boostRequested = false;
                    this.tHit = now;
                    vehicle.handOff(this, this, pushVec, now, time);
                    vehicle.advance(now);
                    return;
                }
                if (!vehicle.detachable) {
                    // On a vehicle that is not detachable, steering state 3 with accelerate held
                    // restarts the controller's startTime at each call.
                    if ((steering.state == 3) && ((flags & 0x20) != 0)) {
                        vehicle.startTime = now;
                    }
                }
            }
        }
    }
    
    /**
     * y is always written as 0 here because height lives in speed; both caches are marked stale
     * since they depend on position.
     */
    public final void setPosition(int x, int z) {
        position.set(x, 0, z);
        if (steering.state != 3) {
            clampPosition();
        }
        displacementDirty = true;
        scoreDirty = true;
    }
    
    /**
     * Restarts the event cursor: lastSync becomes the new zero time and lastUpdate 0, so
     * handleEvents reads the new surface's table from its start. surface must be a valid index
     * into both KICKS tables.
     */
    public final void setSurface(int surface, int time) {
        surfaceIndex = surface;
        lastSync = time;
        lastUpdate = 0;
        targetOffset.set(MatchScreen.KICKS_A[surfaceIndex], 0, MatchScreen.KICKS_B[surfaceIndex]);
    }
    
    /**
     * Switches to newMode and sets up its targets; the local nextAction names the surface to
     * start, and -1 keeps the current one. Callers rely on the side effects: accel is cleared,
     * drifting reset, stateStartTime set to time and speed zeroed unless the new mode is 13.
     */
    public final void changeMode(int newMode, int time) throws IOException {
        // A non-active car under the basket refuses mode 7 and keeps its whole state.
        if (MatchScreen.isUnderBasket(position) && this != race.activeUnit && newMode == 7) {
            return;
        }
        int nextAction = -1;
        // accel is cleared before any mode code runs so a new mode never moves with the previous
        // mode's step.
        accel.clear();
        // Leaving mode 6 for a fall (12 or 13) cancels the shot.
        if (((newMode == 13) || (newMode == 12)) && (mode == 6)) {
            race.cancelShot();
        }
        // Any mode change of the session's current car ends slow motion.
        if ((session.currentVehicle == this) && race.slowMotion) {
            race.endSlowMotion();
        }
        int oldMode = mode;
        mode = newMode;
        stateStartTime = time;
        drifting = false;
        // Mode 13 keeps speed so its case can copy it into brakeTarget as the starting height.
        if (newMode != 13) {
            speed = 0;
        }
        switch (mode) {
        case 0:
            forwardSpeed = 0;
            if (session.currentVehicle == this) {
                // The current car picks action 17 only when it can steer, is braking and steering
                // is not in state 3; step clears braking first, so from there it gets 15.
                if ((canSteer) && (braking) && (steering.state != 3)) nextAction = 17;
                else nextAction = 15;
            } else {
                nextAction = 7;
            }
            break;
        case 1:
            forwardSpeed = 0;
            nextAction = 5;
            break;
        case 2:
            drifting = true;
            speed = 0;
            if (session.currentVehicle == this) {
                braking = true;
                nextAction = 16;
            } else {
                nextAction = 9;
            }
            break;
        case 3:
            nextAction = getGearMode();
            break;
        case 4:
            // targetSpeed is the square root of 1284504 times a quarter of maxSpeed, in fixed
            // point.
            targetSpeed = MathUtil.sqrt(MathUtil.mulFix(1284504, profile.maxSpeed >> 2));
            nextAction = 21;
            waitTicks = 0;
            // braking is whatever it was at entry; a braking car cannot steer in mode 4.
            canSteer = !braking;
            updateTargetLine(false);
            break;
        case 5:
            nextAction = 20;
            break;
        case 6:
            // Case 6 falls through into 14 after clearing the other side's steering; mode is then
            // stored as 6 in both cases.
            race.getTeam(1 - side).clearSteering();
        // Case 6 falls through here with mode still 6, so the check below tells them apart: 14
        // takes action 19 and 6 takes the shot frame.
        case 14:
            if (mode == 14) {
                nextAction = 19;
            } else {
                race.onShotRelease(this);
                nextAction = race.getShotFrame(false);
            }
            // Both 6 and 14 run as mode 6 from here on.
            mode = 6;
            waitTicks = 0;
            boosting = false;
            canSteer = false;
            switch (nextAction) {
            case 19:
                // Action 19 uses fixed gripLimit, bankAngle and decel instead of a computed arc.
                gripLimit = 45055;
                bankAngle = -642252;
                decel = 43909;
                targetSpeed = MathUtil.sqrt(MathUtil.mulFix(1284504, profile.maxSpeed >> 2));
                break;
            default:
                // decel scales the shot duration by 66, the same factor scheduleMove and
                // computeArc apply to elapsed ticks.
                decel = race.getShotDuration() * 66;
                // Actions from race.getShotFrame are 28 or higher, so nextAction - 28 indexes the
                // speed table.
                setTargetGear(nextAction - 28);
                break;
            }
            // resetTarget sets the straight path that scheduleMove follows during the shot.
            resetTarget(nextAction);
            break;
        case 7: {
            int runSpeed;
            // In session state 0 the launch speed comes from the steering apex height, otherwise
            // from the profile.
            if (session.state == 0) {
                runSpeed = steering.apexHeight;
            } else {
                runSpeed = profile.maxSpeed;
            }
            Vec3 spareVec = MathUtil.obtain();
            waitTicks = 0;
            Vec3 normal = MathUtil.obtain();
            // Target point on the lane of the team that last had possession, raised to y 199753.
            Vec3 laneTarget = new Vec3(race.lastPossessionTeam == 0 ? laneOffset : -laneOffset, 199753, 0);
            Vec3 origin = session.position;
            Vec3 above = new Vec3(origin.x, origin.y + 65536, origin.z);
            Vec3 toLane = MathUtil.obtain();
            Vec3 up = MathUtil.obtain();
            // toLane runs from the session position to the lane target and up is the vertical
            // unit, so their cross product is a horizontal normal to the line between them.
            toLane.subtract(laneTarget, origin);
            up.subtract(above, origin);
            normal.setCross(toLane, up);
            int dotA = MathUtil.dot(normal, laneTarget);
            int dotB;
            // The normal is flipped when this car's projection on it exceeds the target's in size,
            // and zeroed when both projections are equal.
            if (Math.abs(dotB = MathUtil.dot(normal, position)) > Math.abs(dotA)) {
                normal.scale(-65536);
            } else if (dotB == dotA) {
                normal.set(0, 0, 0);
            }
            normal.normalize();
            MathUtil.release(toLane);
            MathUtil.release(up);
            // The unit normal is blended into the travel direction and the sum renormalized.
            lateralVelocity.add(normal);
            lateralVelocity.normalize();
            targetSpeed = MathUtil.sqrt(MathUtil.mulFix(1284504, runSpeed));
            // Keeps a quarter of the current forward speed and adds one unit, so 131072 becomes
            // 32768 + 65536 = 98304.
            forwardSpeed = MathUtil.mulFix(16384, forwardSpeed);
            forwardSpeed += 65536;
            // desiredVelocity points from this car to the session position.
            setTrackPoint(session);
            nextAction = 2;
            MathUtil.release(spareVec);
            MathUtil.release(normal);
            break;
        }
        case 8:
            brakeTarget = 0;
            waitTicks = 0;
            forwardSpeed = 0;
            boosting = false;
            // Fixed decel of 2.0 and gear index 15; resetTarget(0) below maps action 0 to the same
            // index 15.
            decel = 131072;
            setTargetGear(15);
            nextAction = 0;
            resetTarget(nextAction);
            // desiredVelocity points from the car to the origin.
            stopMotion();
            break;
        case 9:
            if (session.currentVehicle != null) {
                aimAt(session.currentVehicle);
            }
            nextAction = 13;
            break;
        case 10:
            forwardSpeed = 0;
            nextAction = 10;
            break;
        case 11:
            // Coming from mode 15 the shot frame is used, but a frame equal to the current surface
            // becomes -1 so that surface is not restarted.
            if (oldMode == 15) {
                nextAction = race.getShotFrame(false);
                if (nextAction == surfaceIndex) {
                    nextAction = -1;
                }
            } else {
                nextAction = 0;
            }
            break;
        case 12:
            nextAction = 8;
            speed = 0;
            break;
        case 13:
            nextAction = 6;
            // brakeTarget takes the speed kept from before the change, and waitTicks set to time
            // starts the fall arc at this tick.
            brakeTarget = speed;
            waitTicks = time;
            break;
        case 15:
            forwardSpeed = 0;
            nextAction = race.getShotFrame(false);
            break;
        default:
            break;
        }
        // setSurface runs last so it sees the index chosen by the mode case.
        if (nextAction != -1) {
            setSurface(nextAction, time);
        }
    }
    
    /**
     * Full 3D distance from position to other, y included, as Vec3.length returns it.
     */
    public final int distanceTo(Vec3 other) {
        Vec3 diff;
        (diff = new Vec3()).subtract(other, position);
        return diff.length();
    }
    
    /**
     * Fills out with the horizontal offset from position to a point on the x axis, at wallRef or
     * wallRefInv as right and reversed select, and returns its squared length in fixed point. With
     * reversed false and right true the point is at -733990, so a car at x 0 gets out.x -733990.
     */
    public final int computeTargetOffset(boolean right, Vec3 out) {
        if (reversed) {
            out.x = right ? wallRef : wallRefInv;
        } else {
            out.x = !right ? wallRef : wallRefInv;
        }
        out.x -= position.x;
        out.y = 0;
        out.z = -position.z;
        return MathUtil.mulFix(out.x, out.x) + MathUtil.mulFix(out.z, out.z);
    }
    
    /**
     * Handles each bit of mask in a fixed order within one call; several bits can each call
     * changeMode, and later checks see the mode the earlier ones set. active means the input is
     * pressed, and attacker is stored only for bit 0x10000. Most bits clear the accelerate flag
     * 0x20 before switching.
     */
    public final void applyEvents(int mask, int time, boolean active, Car attacker) throws IOException {
        // Bit 1 starts an action from mode 0 or 2 with the mode computeBaseMode returns;
        // overtaking is stored first because applyMovement passes it to launchVehicle.
        if (((mask & 0x1)) != 0) {
            if ((active) && ((mode == 0) || (mode == 2)) && (session.currentVehicle == this)) {
                overtaking = isOnRoad();
                changeMode(computeBaseMode(), time);
                flags &= ~0x20;
            }
        }
        if (((mask & 0x4)) != 0) {
            if ((active) && (mode != 5) && (mode != 6)) {
                flags &= ~0x20;
                changeMode(5, time);
            }
        }
        if (((mask & 0x8)) != 0) {
            if ((active) && (mode >= 0) && (mode <= 3)) {
                flags &= ~0x20;
                // Bit 8 goes to mode 7 only when the race mode is not 2.
                if (race.getMode() != 2) {
                    changeMode(7, time);
                }
            }
        }
        if (((mask & 0x80000)) != 0) {
            if ((active) && (mode >= 0) && (mode <= 3)) {
                flags &= ~0x20;
                changeMode(8, time);
            }
        }
        if (((mask & 0x10)) != 0) {
            if ((active) && (mode >= 0) && (mode <= 3)) {
                flags &= ~0x20;
                changeMode(9, time);
            }
        }
        // Bit 0x10000 applies only to cars other than the session's current one.
        if (((mask & 0x10000)) != 0) {
            if ((active) && (mode >= 0) && (mode <= 3) && (session.currentVehicle != this)) {
                flags &= ~0x20;
                this.attacker = attacker;
                changeMode(10, time);
            }
        }
        // Bit 0x20 is accelerate: pressed with canSteer it sets the flag and moves to mode 2
        // without 0x1000 or 3 with it; released, or without canSteer, it only clears the flag.
        // applyAcceleration sends this bit as released when no axis moved.
        if (((mask & 0x20)) != 0) {
            if ((mode >= 0) && (mode <= 3)) {
                if (active) {
                    if (canSteer) {
                        flags |= 0x20;
                        if ((mode != 2) && ((flags & 0x1000) == 0)) {
                            changeMode(2, time);
                        } else if ((mode != 3) && ((flags & 0x1000) != 0)) {
                            changeMode(3, time);
                        }
                    } else {
                        flags &= ~0x20;
                    }
                } else {
                    flags &= ~0x20;
                }
            }
        }
        // Bit 0x1000 sets or clears its flag and swaps 0 with 1 and 2 with 3 in either direction.
        if (((mask & 0x1000)) != 0) {
            if (active) {
                flags |= 0x1000;
                if (mode == 0) {
                    changeMode(1, time);
                } else if (mode == 2) {
                    changeMode(3, time);
                }
                if (this == race.activeUnit) {
                    race.queueTip(3);
                }
            } else {
                flags &= ~0x1000;
                if (mode == 1) {
                    changeMode(0, time);
                } else if (mode == 3) {
                    changeMode(2, time);
                }
            }
        }
        if (((mask & 0x20000)) != 0 && active) {
            if ((mode == 0) || (mode == 2)) {
                flags &= ~0x20;
                // desiredVelocity points along x, positive for side 0 and negative for side 1, at
                // twice 1677931.
                desiredVelocity.x = (side == 0 ? 1677931 : -1677931) << 1;
                desiredVelocity.z = 0;
                changeMode(15, time);
            }
        }
        if (((mask & 0x400000)) != 0) {
            if (active) {
                // scheduleStop moves to mode 11 only from 0, 2 or 15, but surface 18 is set in any
                // mode.
                scheduleStop(time, 10000);
                setSurface(18, time);
            }
        }
    }
    
    /**
     * Sets speed to the height of an arc that started at waitTicks: with t the square root of
     * computeTimeOffset, height is pos * t + weightLimit / 2 * t * t and rate, its slope, is pos +
     * weightLimit * t. weightLimit is bankAngle in modes 6 and 8, where computeArc sets it, and
     * -642252 otherwise.
     */
    public final void updateSpeed(int pos, int time) throws IOException {
        int timeOff = computeTimeOffset(time);
        int weightLimit;
        if ((mode == 6) || (mode == 8)) {
            weightLimit = bankAngle;
        } else {
            weightLimit = -642252;
        }
        int rate = pos + MathUtil.mulFix(weightLimit, MathUtil.sqrt(timeOff));
        int height = MathUtil.mulFix(pos, MathUtil.sqrt(timeOff)) + MathUtil.mulFix(weightLimit >> 1, timeOff);
        // A descending current car below 5000 outside modes 6 and 8 sets pending, which
        // applyMovement consumes.
        if ((mode != 6) && (mode != 8) && (rate < 0) && (height < 5000) && (session.currentVehicle == this)) {
            pending = true;
            if (height < 0) {
                height = 0;
            }
        } else {
            // clampedX raises the whole arc by brakeTarget.
            if (clampedX) {
                height += brakeTarget;
            }
            if (height < 0) {
                height = 0;
                // Mode 4 ends when its arc reaches the ground.
                if (mode == 4) {
                    changeMode(0, time);
                }
            }
        }
        speed = height;
    }
    
    /**
     * Fires the events of the current surface's RingTable that fall between the last read offset
     * and time - lastSync: table.rangeLength gives the count, and values are read from index 0 up
     * to it. lastUpdate moves on before the loop, so events cut off by an early return are not
     * seen again. A null table means the surface has no events.
     */
    private void handleEvents(int time) throws IOException {
        RingTable table;
        if ((table = race.getAnimInfo(surfaceIndex)) != null) {
            int delta = time - lastSync;
            int count = table.rangeLength(lastUpdate, delta);
            lastUpdate = delta;
            if (count > 0) {
                for (int index = 0; index < count; index++) {
                    int event;
                    switch (event = table.valueAt(index)) {
                    // Chance in percent is 33 plus the rating difference divided by 655, clamped
                    // to 10..75, so a difference of 6550 gives 43; only an attacker within
                    // isCloserThan range whose steering is not in state 3 is sent into pursue.
                    case -2022614817: {
                        int chance;
                        if ((attacker != null) && (isCloserThan(attacker)) && (attacker.steering.state != 3)
                                && MathUtil.randomInt(100) < MathUtil.clamp(chance = (33 + (profile.rating - attacker.profile.rating) / 655), 10, 75)) {
                            attacker.pursue(time, this);
                        }
                        break;
                    }
                    case -1760683980:
                        boosting = false;
                        break;
                    case -1062034221: {
                        // The first two lines move along velocity by targetOffset.z, the next two
                        // sideways along (velocity.z, -velocity.x) by targetOffset.x.
                        position.x += MathUtil.mulFix(velocity.x, targetOffset.z);
                        position.z += MathUtil.mulFix(velocity.z, targetOffset.z);
                        position.x += MathUtil.mulFix(velocity.z, targetOffset.x);
                        position.z += MathUtil.mulFix(-velocity.x, targetOffset.x);
                        if (steering.state != 3) {
                            clampPosition();
                        }
                        int idx;
                        // Surfaces 25 to 27 return to moving mode 2 at cruise speed, others to
                        // standing mode 0.
                        if (isCornerState(idx = surfaceIndex)) {
                            changeMode(2, time);
                            forwardSpeed = profile.cruiseSpeed;
                            break;
                        }
                        changeMode(0, time);
                        break;
                    }
                    case -880051475:
                    case 434796043:
                    case 1369337572:
                    case 1610468052: {
                        // Starts a shot at the current frame: the surface and straight path are
                        // reset, the car is placed at startOffset and lifted to targetAccel, and
                        // boosting holds the arc in advance until another event clears it.
                        int action = race.getShotFrame(false);
                        setSurface(action, time);
                        resetTarget(action);
                        // ANGLES_Y is indexed by action - 28, so action must be 28 or above here.
                        targetAccel = 199753 - MatchScreen.ANGLES_Y[action - 28];
                        setPosition(startOffset.x, startOffset.z);
                        speed = targetAccel;
                        velocity.set(reversed ? 65536 : -65536, 0, 0);
                        desiredVelocity.set(velocity);
                        boosting = true;
                        break;
                    }
                    case -262417088:
                    case 2001343022:
                        // In mode 11 the return skips the rest of this batch.
                        if (mode == 11) {
                            return;
                        }
                        // The first code uses gear index 15, the second surfaceIndex - 28;
                        // computeArc fills targetSpeed and bankAngle, then the fall-through clears
                        // clampedX, sets brakeTarget to -1 and starts the arc at this tick.
                        computeArc(time, event == -262417088 ? 15 : surfaceIndex - 28);
                        // fall through
                    case -852150587:
                        clampedX = false;
                        brakeTarget = -1;
                        // fall through
                    case 1440277441:
                    // These codes only start the arc timer.
                    case 1838503717:
                        waitTicks = time;
                        break;
                    case -611784316:
                    case -427705110:
                    case -391890263:
                    case 275776977:
                    case 1613502741: {
                        int action;
                        // The first code always uses action 37, the others take the shot frame
                        // with true; clampedX then makes advance pass 0 to updateSpeed, which adds
                        // brakeTarget.
                        if (event != -611784316) {
                            action = race.getShotFrame(true);
                        } else {
                            action = 37;
                        }
                        setSurface(action, time);
                        waitTicks = time;
                        boosting = false;
                        clampedX = true;
                        break;
                    }
                    case 296876602: {
                        Car other;
                        if ((other = session.currentVehicle) != null) {
                            // Records this car on the current vehicle holder; the holder's
                            // applyMovement consumes it and calls tryIntercept.
                            other.blockedBy = this;
                        }
                        break;
                    }
                    case 557322702:
                        pending = true;
                        break;
                    // These two also clear stuck, so applyMovement launches or returns instead of
                    // bouncing.
                    case 574021816:
                    case 1365257524:
                        pending = true;
                        stuck = false;
                        break;
                    case 971810940: {
                        // Points are only scored while matchType is 0, 1 or 4, or 3 when this side
                        // is active.
                        if ((race.matchType != 0) && (race.matchType != 1) && (race.matchType != 4)
                                && ((race.matchType != 3) || (!race.isOnFire(side)))) {
                            break;
                        }
                        race.getTeam(side).addEnergy(1);
                        // One stat cell per car: side 1 and lane 2 give cell 5.
                        int cell = side * 3 + lane;
                        race.addStat(cell, 2, 1);
                        race.resetNet(time);
                        break;
                    }
                    case 1457405809:
                        pending = true;
                        boosting = true;
                        // With stuck set, applyMovement in mode 6 or 8 takes the bounce path.
                        stuck = true;
                        tHit = time;
                        if (race != null) {
                            race.turnover = true;
                        }
                        break;
                    // Makes the leader the bump target for applyMovement.
                    case 1677192755:
                        pursuitTarget = leader;
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Advances the car by one tick: time is now, dt the tick length and extra a scaled step used
     * for movement. other is compared with this for leader-following and for braking in
     * applyAcceleration. updateForces runs at the end in every mode; only the slow-motion return
     * skips it.
     */
    public final void advance(Car other, int time, int dt, int extra) throws IOException {
        // During slow motion other cars are frozen: lastSync moves with time, so time - lastSync
        // stays the same and no event is skipped or fired.
        if (race.slowMotion && (this != session.currentVehicle)) {
            lastSync += dt;
            return;
        }
        handleEvents(time);
        if ((followingLeader) && (other != this)) {
            followingLeader = false;
        }
        // elapsed is measured from the mode start, not from waitTicks.
        int elapsed = time - stateStartTime;
        if (this == session.currentVehicle) {
            // pushing means accel.x points away from the car's own side, toward +x for side 0 and
            // -x for side 1; pulling is the opposite.
            int pushing = ((accel.x > 0) && (side == 0)) || ((accel.x < 0) && (side == 1)) ? 1 : 0;
            int pulling;
            if ((pulling = ((accel.x > 0) && (side == 1)) || ((accel.x < 0) && (side == 0)) ? 1 : 0) != 0) {
                turnTimer = 0;
            } else if (pushing != 0) {
                turnTimer = 750;
            } else if (turnTimer > 0) {
                if (mode != 6) {
                    turnTimer -= dt;
                }
            }
        } else {
            // A non-current car leaves mode 6 once 5000 have passed since tHit.
            if ((mode == 6) && (time - tHit > 5000)) {
                changeMode(0, time);
            }
        }
        switch (mode) {
        case 2:
        case 3:
            applyAcceleration(other, time, extra);
            break;
        case 4:
            if (waitTicks > 0) {
                updateSpeed(targetSpeed, time);
            }
            break;
        case 5:
            if (leader != null) {
                aimAt(leader);
            }
            break;
        case 6: {
            if (pursuitTarget != null) {
                changeMode(0, time);
                break;
            }
            // Adding dt while boosting moves the arc's start time with the clock, so time -
            // waitTicks and the arc height stay fixed until boosting clears.
            if (boosting) {
                waitTicks += dt;
            }
            int speedLimit;
            if ((waitTicks > 0) && (!boosting)) {
                if (!clampedX) {
                    speedLimit = targetSpeed;
                } else {
                    speedLimit = 0;
                }
                updateSpeed(speedLimit, time);
            }
            // Only the current car follows the straight shot path; positions of others are left
            // alone.
            if ((session.currentVehicle == this) && (!boosting)) {
                scheduleMove(elapsed);
                displacementDirty = true;
                scoreDirty = true;
            }
            break;
        }
        case 7:
        case 13: {
            int timeOff = computeTimeOffset(time);
            // Mode 7 rises from 0 at targetSpeed and mode 13 falls from brakeTarget; both use
            // -321126 * t * t, half of the -642252 that updateSpeed uses, so the curves match.
            int height = (mode == 13 ? brakeTarget : MathUtil.mulFix(targetSpeed, MathUtil.sqrt(timeOff))) + MathUtil.mulFix(-321126, timeOff);
            if (mode == 13) {
                if (height < 0) {
                    height = 0;
                }
                speed = height;
                break;
            }
            if (waitTicks > 0) {
                // While descending, waitTicks also drops by dt, so the arc time grows by 2 dt per
                // tick.
                if (height < speed) {
                    waitTicks -= dt;
                }
                // Surface 2 switches to 3 once the descent drops below half a unit.
                if ((surfaceIndex == 2) && (height < speed) && (height < 32768)) {
                    setSurface(3, time);
                }
                if (height < 0) {
                    height = 0;
                    // getAnimInfo for the current surface must be non-null here, and the mode ends
                    // only after the surface's event count has elapsed.
                    if (elapsed >= race.getAnimInfo(surfaceIndex).count) {
                        // After landing, and once the surface's event count has passed, a car
                        // still carrying forward speed resumes mode 2 heading one lateralVelocity
                        // step ahead; otherwise it stands.
                        if (forwardSpeed > 0) {
                            changeMode(2, time);
                            Vec3 target;
                            (target = MathUtil.obtain()).set(position);
                            target.add(lateralVelocity);
                            steerToward(target);
                            MathUtil.release(target);
                        } else {
                            changeMode(0, time);
                        }
                    }
                }
                speed = height;
            }
            Vec3 move;
            (move = MathUtil.obtain()).set(steering.moveVec);
            // moveVec is scaled by extra and added on x and z; a step that lands under the basket
            // is undone.
            move.scale(MathUtil.div(extra, 65536));
            position.x += move.x;
            position.z += move.z;
            if (MatchScreen.isUnderBasket(position)) {
                position.x -= move.x;
                position.z -= move.z;
            }
            MathUtil.release(move);
            displacementDirty = true;
            scoreDirty = true;
            // Stall: once the timer is 0 or less and speed repeats a nonzero value, the car
            // returns to mode 0.
            if ((waitTicks <= 0) && (prevSpeed == speed) && (prevSpeed != 0)) {
                changeMode(0, time);
                prevSpeed = -1;
            }
            prevSpeed = speed;
            break;
        }
        case 8:
            if (waitTicks > 0) {
                if (boosting) {
                    waitTicks += dt;
                }
                // oldSpeed is compared after updateSpeed to tell rising from falling; onApex is
                // true only on ticks where speed did not drop.
                int oldSpeed = speed;
                if (!boosting) {
                    int speedLimit;
                    if (!clampedX) {
                        speedLimit = targetSpeed;
                    } else {
                        speedLimit = 0;
                    }
                    updateSpeed(speedLimit, time);
                }
                if (speed < oldSpeed) {
                    if (surfaceIndex == 0) {
                        if (targetSpeed > 0) {
                            onApex = false;
                        }
                        if (this == session.currentVehicle) {
                            // For the current car falling on surface 0, crossing 134217 downward
                            // marks the shot as blocked and moves to surface 1.
                            int threshold = 134217;
                            if ((speed <= threshold) && (oldSpeed > threshold)) {
                                setSurface(1, time);
                                stuck = false;
                                race.onShotBlocked(this);
                            }
                        }
                        if (speed < 32768)
                            setSurface(3, time);
                    } else {
                        if ((surfaceIndex == 1) && (!boosting)) {
                            // On surface 1 without boosting, crossing 52297 downward pins speed
                            // there and sets boosting, which holds the arc until an event clears
                            // it.
                            int threshold = 52297;
                            if ((speed <= threshold) && (oldSpeed > threshold)) {
                                speed = threshold;
                                boosting = true;
                            }
                        }
                    }
                } else {
                    onApex = true;
                }
                if (!boosting) {
                    scheduleMove(elapsed);
                }
                
                // Landing ends the mode only after the surface's event count has passed, then
                // steering enters state 0.
                if (speed <= 0) {
                    speed = 0;
                    if (elapsed >= race.getAnimInfo(surfaceIndex).count) {
                        changeMode(0, time);
                        notifyLapped(0, time);
                    }
                }
            }
            break;
        case 10:
            if (session.currentVehicle == this) {
                stop(time);
            } else if (attacker != null) {
                aimAt(attacker);
            }
            break;
        case 11:
            // maxLookahead is the duration scheduleStop set.
            if (elapsed >= maxLookahead) {
                changeMode(0, time);
            }
            break;
        case 12:
            // Slide: the step is lateralVelocity scaled by forwardSpeed * extra, and forwardSpeed
            // loses 10 * extra each tick; with extra 6554, about 0.1, the loss is about 65540, one
            // unit.
            accel.set(lateralVelocity);
            accel.scale(MathUtil.mulFix(forwardSpeed, extra));
            forwardSpeed -= MathUtil.mulFix(extra, 655360);
            if (forwardSpeed < 0) {
                forwardSpeed = 0;
            }
            position.add(accel);
            displacementDirty = true;
            scoreDirty = true;
            break;
        case 15:
            // Mode 15 belongs only to the current car; any other car cancels the shot and stands.
            if (this != session.currentVehicle) {
                race.cancelShot();
                changeMode(0, time);
            }
            break;
        default:
            break;
        }
        updateForces(time, extra);
    }
    
    /**
     * Moves the car toward prevPosition along lateralVelocity in modes 2 and 3; dt here is the
     * extra step from advance. It first adjusts forwardSpeed from the accelerate flag, the profile
     * limit and slowed, then steps each axis separately. A speed that reaches 0 without the flag
     * drops the car to its standing mode and returns.
     */
    private void applyAcceleration(Car other, int time, int dt) throws IOException {
        int maxSpeed = 655360;
        int limit;
        if (mode == 2) {
            limit = profile.cruiseSpeed;
        } else {
            limit = profile.topSpeed;
        }
        if (this == session.currentVehicle) {
            if (steering.state != 3) {
                // Moving back toward its own side, negative x for side 0 and positive for side 1,
                // costs the current car an eighth of its limit.
                if (side == 0) {
                    if (lateralVelocity.x < 0) {
                        limit -= (limit >> 3);
                    }
                } else if (lateralVelocity.x > 0) {
                    limit -= (limit >> 3);
                }
            }
        }
        if (session.currentVehicle == this) {
            // Then seven eighths (57344) for the current car; slowed is cleared so the 1.5 factor
            // below does not apply to it.
            limit = MathUtil.mulFix(limit, 57344);
            slowed = false;
        }
        if ((flags & 0x20) != 0) {
            // Accelerate adds ten units per unit of dt.
            forwardSpeed += MathUtil.mulFix(maxSpeed, dt);
        } else if (((this == session.currentVehicle) || (this == other)) && (steering.state != 3) && (!race.tutorialDialog)) {
            // The current car, or the one given as other, brakes at ten units per unit of dt when
            // steering is not in state 3 and no tutorial dialog shows; every other car not
            // accelerating stops at once.
            forwardSpeed -= MathUtil.mulFix(655360, dt);
        } else {
            forwardSpeed = 0;
        }
        // slowed multiplies both speed and limit by 1.5 (98304).
        if (slowed) {
            forwardSpeed = MathUtil.mulFix(forwardSpeed, 98304);
            limit = MathUtil.mulFix(limit, 98304);
        }
        if (forwardSpeed > limit) {
            forwardSpeed = limit;
        } else if ((forwardSpeed <= 0) && ((flags & 0x20) == 0)) {
            forwardSpeed = 0;
            if (mode == 2) {
                changeMode(0, time);
            } else if (mode == 3) {
                changeMode(1, time);
            }
            return;
        }
        int gear;
        // In mode 3 the surface follows getGearMode as the direction changes.
        if ((mode == 3) && ((gear = getGearMode()) != surfaceIndex)) {
            setSurface(gear, time);
        }
        int step = MathUtil.mulFix(forwardSpeed, dt);
        if (position.x != prevPosition.x) {
            accel.x = MathUtil.mulFix(lateralVelocity.x, forwardSpeed);
            int corr;
            // A step that rounds to 0 becomes ±1 so the car cannot stall short of the target;
            // passing the target snaps that axis onto it and drops the axis from lateralVelocity.
            if ((corr = MathUtil.mulFix(lateralVelocity.x, step)) == 0) {
                if (lateralVelocity.x > 0) {
                    corr = 1;
                } else {
                    corr = -1;
                }
            }
            position.x += corr;
            if (lateralVelocity.x > 0) {
                if (position.x > prevPosition.x) {
                    prevPosition.x = position.x;
                    lateralVelocity.x = 0;
                    lateralVelocity.normalize();
                }
            } else if (position.x < prevPosition.x) {
                prevPosition.x = position.x;
                lateralVelocity.x = 0;
                lateralVelocity.normalize();
            }
        } else {
            accel.x = 0;
        }
        if (position.z != prevPosition.z) {
            accel.z = MathUtil.mulFix(lateralVelocity.z, forwardSpeed);
            int corr;
            if ((corr = MathUtil.mulFix(lateralVelocity.z, step)) == 0) {
                if (lateralVelocity.z > 0) {
                    corr = 1;
                } else {
                    corr = -1;
                }
            }
            position.z += corr;
            if (lateralVelocity.z > 0) {
                if (position.z > prevPosition.z) {
                    prevPosition.z = position.z;
                    lateralVelocity.z = 0;
                    lateralVelocity.normalize();
                }
            } else if (position.z < prevPosition.z) {
                prevPosition.z = position.z;
                lateralVelocity.z = 0;
                lateralVelocity.normalize();
            }
        } else {
            accel.z = 0;
        }
        if (steering.state != 3) {
            clampPosition();
        }
        // When neither axis produced an accel component, as after arrival on both, this is
        // reported as a released accelerate input, which clears flag 0x20 in applyEvents.
        if ((accel.x == 0) && (accel.z == 0) && (dt != 0)) {
            applyEvents(32, time, false, null);
        }
        displacementDirty = true;
        scoreDirty = true;
    }
    
    /**
     * Points lateralVelocity from position toward target's x and z and stores target as the point
     * applyAcceleration drives to. Each nonzero component is at least 1024 in size, so (300,
     * -5000) becomes (1024, -5000) before scaling. Modes 4, 6, 7 and 12 ignore the call.
     */
    public final void steerToward(Vec3 target) {
        switch (mode) {
        case 12:
        case 7:
        case 4:
        case 6:
            return;
        }
        Vec3 delta = new Vec3();
        prevPosition.set(target.x, 0, target.z);
        delta.subtract(prevPosition, position);
        if (delta.x > 0) {
            delta.x = Math.max(delta.x, 1024);
        } else if (delta.x < 0) {
            delta.x = Math.min(delta.x, -1024);
        }
        if (delta.z > 0) {
            delta.z = Math.max(delta.z, 1024);
        } else if (delta.z < 0) {
            delta.z = Math.min(delta.z, -1024);
        }
        // Both components are quadrupled before normalize, which keeps their ratio.
        delta.x <<= 2;
        delta.z <<= 2;
        lateralVelocity.set(delta);
        lateralVelocity.normalize();
    }
    
    /**
     * Sets the drive target and direction directly; direction is stored as given, without
     * normalizing, and the same modes as in steerToward ignore the call.
     */
    public final void setTargetVectors(Vec3 target, Vec3 direction) {
        switch (mode) {
        case 6:
        case 12:
        case 7:
        case 4:
            return;
        }
        prevPosition.set(target.x, 0, target.z);
        lateralVelocity.set(direction);
    }
    
    /**
     * Zeroes speed and sets the direction flag, then re-enters mode 0 at time 0.
     */
    public final void setReversed(boolean reversed) throws IOException {
        speed = 0;
        this.reversed = reversed;
        changeMode(0, 0);
        changeMode(0, 0);
    }
    
    /**
     * Tells whether target is in reach; it is off for 500 after tHit and while falling. The
     * horizontal squared distance must be within (reach + tolerance) squared, and target.y must
     * lie between speed - tolerance and speed + range + tolerance, where range is rating times 2.1
     * in mode 7 and times 2 otherwise.
     */
    public final boolean isNear(Vec3 target, int reach, int tolerance, int time) {
        Vec3 delta = new Vec3();
        Vec3 flat = new Vec3();
        if (time - tHit < 500) {
            return false;
        }
        if ((mode == 12) || (mode == 13)) {
            return false;
        }
        int range;
        if (mode == 7) {
            range = MathUtil.mulFix(137625, profile.rating);
        } else {
            range = MathUtil.mulFix(131072, profile.rating);
        }
        flat.set(position.x, 0, position.z);
        delta.subtract(target, flat);
        int total;
        if (MathUtil.mulFix(delta.x, delta.x) + MathUtil.mulFix(delta.z, delta.z) <= MathUtil.mulFix(total = tolerance + reach, total)) {
            if (speed - tolerance > target.y) {
                return false;
            }
            if (speed + range + tolerance < target.y) {
                return false;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Only the active unit can be off track, and only when speed plus twice its rating reaches
     * 179778 and it is under the basket.
     */
    public final boolean isOffTrack() {
        if (this == race.activeUnit) {
            int range = MathUtil.mulFix(131072, profile.rating);
            if (speed + range < 179778) {
                return false;
            }
            return MatchScreen.isUnderBasket(position);
        }
        return false;
    }
    
    /**
     * desiredVelocity becomes the offset from position to (±733990, 0, 0): the positive point when
     * fromPosition and x ≥ 0, or when not fromPosition and reversed.
     */
    public final void updateTargetLine(boolean fromPosition) {
        boolean positiveSide;
        if (fromPosition) {
            positiveSide = position.x >= 0;
        } else {
            positiveSide = reversed;
        }
        Vec3 target;
        (target = new Vec3()).x = (positiveSide ? laneOffset : -laneOffset);
        target.y = 0;
        target.z = 0;
        desiredVelocity.subtract(target, position);
    }
    
    /**
     * True when the squared horizontal distance from the origin, in fixed point, is at most
     * 219185.
     */
    public final boolean isNearCenter() {
        int dist;
        if ((dist = MathUtil.mulFix(position.x, position.x) + MathUtil.mulFix(position.z, position.z)) <= 219185) {
            return true;
        }
        return false;
    }
    
    /**
     * True on the half of x that matches reversed (x ≥ 0 when not reversed, x < 0 when reversed).
     * On the other half it is true for |x| under 339476; from there to 734094 it needs |z| of at
     * least 394514 or a magnitude of at least 2374893 from (±733990, 0); beyond 734094 only the
     * |z| test counts.
     */
    public final boolean isOnRoad() {
        if (position.x >= 0) {
            if (!reversed) {
                return true;
            }
        } else if (reversed) {
            return true;
        }
        int abs;
        if ((abs = Math.abs(position.x)) >= edgeX - 104871) {
            if (Math.abs(position.z) >= secondary)
                return true;
            return false;
        }
        if (abs >= margin) {
            if (Math.abs(position.z) >= secondary) {
                return true;
            }
            Point2 point = MathUtil.obtainPoint();
            int center = position.x >= 0 ? laneOffset : -laneOffset;
            point.x = position.x - center;
            point.y = position.z;
            int dist = point.magnitude();
            MathUtil.releasePoint(point);
            if (dist >= 2374893) {
                return true;
            }
            return false;
        }
        return true;
    }
    
    /**
     * Gives the vehicle to this car. For units other than the active one, steering.applyDesired
     * decides whether the catch counts; commentary plays only when it counts and hitVehicle is set
     * and on the other side. pending and pursuitTarget are cleared before attachTo.
     */
    public final void tryYield(VehicleController vehicle, int time, int extra) throws IOException {
        boolean counts = true;
        if (this != race.activeUnit) {
            counts = steering.applyDesired();
        }
        if ((counts) && (vehicle.hitVehicle != null) && (vehicle.hitVehicle.side != side)) {
            if (vehicle.state == 3) {
                race.showCommentary(3, time);
            } else if (vehicle.state == 0) {
                race.showCommentary(2, time);
            }
        }
        pending = false;
        pursuitTarget = null;
        vehicle.attachTo(this, counts, time, extra);
    }
    
    /**
     * Recomputes the cached vector only while displacementDirty is set.
     */
    public final Vec3 getDisplacement() {
        if (displacementDirty) {
            computeLength();
        }
        return displacement;
    }
    
    public final int getLength() {
        if (displacementDirty) {
            return computeLength();
        }
        return cachedLength;
    }
    
    /**
     * Rebuilds displacement as the horizontal unit vector from position to the x-axis end point
     * that reversed selects, and keeps the value normalize returns as cachedLength.
     */
    public final int computeLength() {
        displacement.set(reversed ? wallRef : wallRefInv, 0, 0);
        displacement.subtract(position);
        displacement.y = 0;
        cachedLength = displacement.normalize();
        displacementDirty = false;
        return cachedLength;
    }
    
    /**
     * Cached result of Board.wallDistance at the point opposite the displacement direction;
     * rebuilt only after scoreDirty is set.
     */
    public final int getScore() {
        if (scoreDirty) {
            Vec3 toWall;
            (toWall = MathUtil.obtain()).set(getDisplacement());
            Point2 point = MathUtil.acquirePointAt(-toWall.x, -toWall.z);
            cachedScore = Board.wallDistance(point, reversed);
            MathUtil.releasePoint(point);
            MathUtil.release(toWall);
            scoreDirty = false;
        }
        return cachedScore;
    }
    
    public final boolean isWithinRange(Vec3 target) {
        Vec3 delta;
        (delta = new Vec3()).subtract(target, position);
        delta.y = 0;
        // Within contactRange horizontally and facing it: the dot of the unit direction with
        // velocity, a unit vector, must be at least 0.5, about 60 degrees either side.
        if (delta.length() <= profile.contactRange) {
            delta.normalize();
            int facing;
            if ((facing = MathUtil.dot(delta, velocity)) >= 32768) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns a launch weight: computeBase, scaled down when checkMates finds a team mate ahead,
     * by 0.5 + opponentSkill/100 for opposing cars and by 1.25 while the side is on fire. A mate
     * counts when its projection on velocity is at or ahead of this car's, and the nearest such is
     * kept. Example: a mate 1.5 ahead with equal length gives 65536 - 0.5 * 39321, about 45876.
     */
    public final int computeWeight(boolean checkMates) {
        int weight = 65536;
        sideWeight = 65536;
        int base = computeBase();
        if (checkMates) {
            Frame frame = race.getTeamOf(this);
            Car nearest = null;
            int best = Integer.MAX_VALUE;
            int selfDot = -MathUtil.dot(position, velocity);
            for (int slot = 0; slot < 3; slot++) {
                Car mate;
                int ahead;
                // frame.laneFor must return a car for each slot 0 to 2.
                if ((mate = frame.laneFor(slot)) != this && (ahead = MathUtil.dot(mate.position, velocity) + selfDot) >= 0 && ((nearest == null) || (ahead < best))) {
                    nearest = mate;
                    best = ahead;
                }
            }
            if (nearest != null) {
                int laneGap;
                int factor;
                // A mate within 2 units reduces the weight by up to 0.6 plus 0.15 per unit of height
                // difference scaled by 1/12, clamped to -1..1.
                weight = 65536 - MathUtil.mulFix(MathUtil.clamp(131072 - best, 0, 65536), 39321 + MathUtil.mulFix(factor = MathUtil.clamp(MathUtil.mulFix((laneGap = nearest.profile.length - profile.length) << 16, 5461), -65536, 65536), 9830));
            } else {
                weight = 65536;
            }
        }
        int result = MathUtil.mulFix(base, weight);
        // race.activeUnit must be set, since its side is read here.
        if (side != race.activeUnit.side) {
            // Opposing cars scale by 0.5 plus opponentSkill/100.
            result = MathUtil.mulFix(result, 32768 + race.opponentSkill * 655);
        }
        if (race.isOnFire(side)) {
            result = MathUtil.mulFix(result, 81920);
        }
        return result;
    }
    
    /**
     * Scales with handling as 0.5 + 0.5 * handling / 100, so handling 50 gives about 49143. Up to
     * 399507 from the target it returns that scale; beyond, the falloff 0.9 * (1 - (dist - 399507)
     * * 7167 / 65536) + 0.1 multiplies it, and past 599261 the result is a quarter of the falloff,
     * without the handling scale.
     */
    public final int computeBase() {
        int distSq;
        int dist = MathUtil.sqrt(distSq = computeTargetOffset(true, new Vec3()));
        int scale = 32768 + MathUtil.mulFix(32768, MathUtil.mulFix(profile.handling << 16, 655));
        int result;
        if (dist <= 399507) {
            result = scale;
        } else {
            int falloff;
            result = MathUtil.mulFix(falloff = MathUtil.mulFix(58982, 65536 - MathUtil.mulFix(dist - 399507, 7167)) + 6554, scale);
            if (dist > 599261) {
                result = MathUtil.mulFix(falloff, 16384);
            }
        }
        return result;
    }
    
    /**
     * reach times 40864 / 65536, about 0.62; resolveContact and checkAttack use it as a radius.
     */
    public final int getRank() {
        return MathUtil.mulFix(profile.reach, 40864);
    }
    
    /**
     * Consumed by applyMovement, which hands off using pushVec.
     */
    public final void requestHandOff() {
        boostRequested = true;
    }
    
    /**
     * True within 222603 in 3D distance.
     */
    public final boolean isCloserThan(Car other) {
        int dist;
        if ((dist = distanceTo(other.position)) <= 222603) {
            return true;
        }
        return false;
    }
    
    /**
     * Enters mode 11 for duration ticks from modes 0, 2 and 15 only; advance leaves it once
     * elapsed reaches maxLookahead.
     */
    public final void scheduleStop(int time, int duration) throws IOException {
        if ((mode == 2) || (mode == 0) || (mode == 15)) {
            maxLookahead = duration;
            changeMode(11, time);
        }
    }
    
    public final void stop(int time) throws IOException {
        changeMode(0, time);
    }
    
    /**
     * Never applied to the session's current car; applyAcceleration scales speed and limit by 1.5
     * while set.
     */
    public final void setSlowed() {
        if (this != session.currentVehicle) {
            slowed = true;
        }
    }
    
    public final void clearSlowed() {
        slowed = false;
    }
    
    /**
     * Clears the dynamic state back to mode -1 but keeps position, surface, side, lane and
     * profile.
     */
    public final void reset() {
        mode = -1;
        forwardSpeed = 0;
        targetSpeed = 0;
        tHit = -500;
        flags = 0;
        pending = false;
        pursuitTarget = null;
        leader = null;
        blockedBy = null;
        heading = 0;
        velocity.set(65536, 0, 0);
        desiredVelocity.set(velocity);
        canSteer = true;
        braking = false;
        cachedLength = 0;
        displacement.set(0, 0, 0);
        displacementDirty = true;
        scoreDirty = true;
        followingLeader = false;
        boostRequested = false;
        pushVec.set(0, 0, 0);
        boosting = false;
    }
    
    /**
     * True when other lies ahead along velocity; otherwise compares the length of the offset with
     * the square of 59930 + radius.
     */
    public final boolean canCollide(Car other) {
        Vec3 delta;
        (delta = new Vec3()).subtract(other.position, position);
        if (MathUtil.dot(delta, velocity) > 0) {
            return true;
        }
        int limit = 59930 + radius;
        if (delta.length() > MathUtil.mulFix(limit, limit)) {
            return false;
        }
        return true;
    }
    
    /**
     * Only a mode 7 car that isOffTrack falls; the result says whether it did.
     */
    public final boolean tryBrake(int time) throws IOException {
        if ((mode == 7) && (isOffTrack())) {
            fall(time);
            return true;
        }
        return false;
    }
    
    /**
     * Separates two overlapping cars and applies the results of the contact, returning true when
     * they touched. Each radius comes from getRank and is quartered when neither car is the
     * session's current one. When the current car is involved, the cars are on opposite sides,
     * this car moves toward other and race mode is not 2, the current car is set just outside
     * reach from the opponent if it can be pushed; otherwise both are pushed apart.
     */
    public final boolean resolveContact(Car other, int time) throws IOException {
        Car focus = session.currentVehicle;
        Vec3 offset = new Vec3();
        int myReach = getRank();
        int otherReach = other.getRank();
        if ((this != focus) && (other != focus)) {
            myReach >>= 2;
            otherReach >>= 2;
        }
        int reach;
        int reachSq = MathUtil.mulFix(reach = otherReach + myReach, reach);
        offset.subtract(other.position, position);
        offset.y = 0;
        int dist;
        // dist > 0 skips coincident cars, whose offset has no direction.
        if (((dist = offset.length()) <= reachSq) && (dist > 0)) {
            int aligned = MathUtil.dot(lateralVelocity, offset);
            int otherAligned = MathUtil.dot(other.lateralVelocity, offset);
            int relAlign = MathUtil.dot(other.lateralVelocity, lateralVelocity);
            int root;
            if ((root = MathUtil.sqrt(dist)) > 0) {
                if (((focus == this) || (focus == other)) && (focus.mode != 15) && (other.side != side) && (MathUtil.dot(velocity, offset) > 0) && (this.race.getMode() != 2)) {
                    Car opponent = focus == this ? other : this;
                    // back is the reverse of the current car's facing and away points from the
                    // opponent to it; their normalized sum, times reach, is added to the
                    // opponent's position.
                    Vec3 back;
                    (back = new Vec3()).set(focus.velocity);
                    back.x *= -1;
                    back.y = 0;
                    back.z *= -1;
                    back.normalize();
                    Vec3 away;
                    (away = new Vec3()).subtract(focus.position, opponent.position);
                    away.y = 0;
                    away.normalize();
                    Vec3 push;
                    (push = new Vec3()).setSum(away, back);
                    push.normalize();
                    push.scale(reach);
                    if (focus.canBePushed()) {
                        push.add(opponent.position);
                        focus.setPositionFrom(push);
                    }
                } else {
                    Vec3 moved = new Vec3();
                    // offset is rescaled by fixedScale(root) and then by half of reach - root, and
                    // the two cars move by it in opposite directions; when one of them cannot be
                    // pushed, the other takes both shares.
                    offset.scale(MathUtil.fixedScale(root));
                    offset.scale(reach - root >> 1);
                    if (other.canBePushed()) {
                        moved.setSum(other.position, offset);
                        if (!canBePushed()) {
                            moved.add(offset);
                        }
                        other.setPositionFrom(moved);
                    }
                    if (canBePushed()) {
                        moved.subtract(position, offset);
                        if (!other.canBePushed()) {
                            moved.subtract(offset);
                        }
                        setPositionFrom(moved);
                    }
                }
                // Team mates only separate, with no fall or speed change.
                if (other.side == side) {
                    return true;
                }
                // Tackle check: the current car in mode 6 or 8 against a car in mode 7, whichever
                // of the pair is current.
                if ((((focus == other) && ((other.mode == 6) || (other.mode == 8)) && (mode == 7))) || (((focus == this) && ((mode == 6) || (mode == 8)) && (other.mode == 7)))) {
                    Car defender = focus == this ? other : this;
                    int defenderScore = 0;
                    int focusScore;
                    if ((!race.isOnFire(focus.side)) && (!focus.boosting)) {
                        TrackInfo defenderInfo = defender.profile;
                        TrackInfo focusInfo = focus.profile;
                        // Lift is speed * 25 with the fraction dropped; the defender's score adds
                        // 5 percent, or 15 percent when the defender is the active unit.
                        int defenderLift = MathUtil.mulFix(defender.speed, 1638400) >> 16;
                        int focusLift = MathUtil.mulFix(focus.speed, 1638400) >> 16;
                        int defenderBase = 2 * defenderInfo.pace + 5 * defenderInfo.aggression + 1 * defenderLift;
                        focusScore = 2 * focusInfo.pace + 5 * focusInfo.agility + 1 * focusLift;
                        int bonus = 5;
                        if (defender == race.activeUnit) {
                            bonus += 10;
                        }
                        defenderScore = defenderBase + (defenderBase * bonus / 100);
                    } else {
                        // When the current car's side is on fire or it is boosting, focusScore 100
                        // against defenderScore 0 gives a diff of 100, so the defender falls.
                        focusScore = 100;
                    }
                    int diff;
                    if ((diff = focusScore - defenderScore) >= 100) {
                        defender.fall(time);
                    } else if (diff <= -100) {
                        focus.fall(time);
                    } else {
                        // For diff 40 the threshold is 70: a roll up to 70 drops the lower scorer
                        // (the current car on a tie), 71 to 100 the higher one, and above 100 both
                        // fall.
                        int threshold = 50 + (50 * Math.abs(diff) / 100);
                        int roll;
                        if ((roll = MathUtil.randomInt(150)) <= threshold) {
                            if (defenderScore >= focusScore) {
                                focus.fall(time);
                            } else {
                                defender.fall(time);
                            }
                        } else if (roll <= 100) {
                            if (defenderScore >= focusScore) {
                                defender.fall(time);
                            } else {
                                focus.fall(time);
                            }
                        } else {
                            focus.fall(time);
                            defender.fall(time);
                        }
                    }
                    MathUtil.randomInt(100);
                }
                // A dot below -56756, about -0.87, means the two are heading nearly opposite ways.
                if (relAlign < -56756) {
                    int roll = MathUtil.randomInt(1000);
                    // When this car's cachedLength is above 219744 the roll rises by 250, making
                    // the knock-back below less likely.
                    if (cachedLength > 219744) {
                        roll += 250;
                    }
                    // Head-on against a current car at full cruise speed, a roll under 500 sends
                    // the non-current car into a mode 12 slide along offset scaled by half the
                    // current car's forward speed, and the current car keeps 0.75 of its speed.
                    if ((other == focus) && (other.mode == 2) && (other.forwardSpeed == other.profile.cruiseSpeed) && (roll < 500)) {
                        offset.scale(-other.forwardSpeed >> 1);
                        setVelocityTarget(time, offset);
                        other.forwardSpeed = MathUtil.mulFix(other.forwardSpeed, 49152);
                    } else if ((focus == this) && (mode == 2) && (forwardSpeed == profile.cruiseSpeed) && (roll < 500)) {
                        offset.scale(forwardSpeed >> 1);
                        other.setVelocityTarget(time, offset);
                        forwardSpeed = MathUtil.mulFix(forwardSpeed, 49152);
                    } else {
                        // Otherwise both keep 0.75 (49152) of their speed.
                        other.forwardSpeed = MathUtil.mulFix(other.forwardSpeed, 49152);
                        forwardSpeed = MathUtil.mulFix(forwardSpeed, 49152);
                    }
                } else {
                    // Without a head-on, a car loses a quarter of its speed only when the dot of
                    // its travel direction with offset reaches 32768 toward the other car.
                    if (aligned >= 32768) {
                        forwardSpeed = MathUtil.mulFix(forwardSpeed, 49152);
                    }
                    if (otherAligned <= -32768) {
                        other.forwardSpeed = MathUtil.mulFix(other.forwardSpeed, 49152);
                    }
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Modes 6 and 8 can always be hit; other modes can be hit unless they are 4, 12, 13 or 15, the
     * current car cannot steer, or steering is in state 3 or phase 6.
     */
    public final boolean canBeHit() {
        if ((mode != 6) && (mode != 8)) {
            if ((mode != 4) && (mode != 12) && (mode != 13) && (mode != 15) && ((this != session.currentVehicle) || canSteer) && (steering.state != 3) && (steering.phase != 6)) {
                return true;
            }
            return false;
        }
        return true;
    }
    
    /**
     * Same tests as canBeHit, except that modes 6 and 8 are excluded too.
     */
    public final boolean canBePushed() {
        if ((mode != 6) && (mode != 4) && (mode != 12) && (mode != 13) && (mode != 15) && (mode != 8) && ((this != session.currentVehicle) || canSteer)
                && (steering.state != 3) && (steering.phase != 6)) {
            return true;
        }
        return false;
    }
    
    public final boolean isFalling() {
        if ((mode != 12) && (mode != 13)) {
            return false;
        }
        return true;
    }
    
    /**
     * Aims at other and slides in mode 12; a car in mode 6 ignores it.
     */
    public final void pursue(int time, Car other) throws IOException {
        if (mode == 6) {
            return;
        }
        aimAt(other);
        changeMode(12, time);
    }
    
    /**
     * Starts a mode 12 slide along push's horizontal direction at the speed normalize returns;
     * desiredVelocity points against push, so updateForces turns the car to face where the push
     * came from. Mode 6 ignores it.
     */
    public final void setVelocityTarget(int time, Vec3 push) throws IOException {
        if (mode == 6) {
            return;
        }
        Vec3 flat;
        (flat = new Vec3()).set(push);
        flat.y = 0;
        forwardSpeed = flat.normalize();
        lateralVelocity.set(flat);
        desiredVelocity.set(push);
        desiredVelocity.scale(-65536);
        changeMode(12, time);
    }
    
    /**
     * Mode 13 starts its arc at the current speed.
     */
    public final void fall(int time) throws IOException {
        changeMode(13, time);
    }
    
    /**
     * With no holder it uses isNear at the vehicle position, and a hit sets tHit 500 ahead, so the
     * cooldown lasts 1000. With a holder the horizontal offset must be within (rank + search)
     * squared and speed plus 2.1 times rating must reach 199753 - search; tHit then moves 750
     * ahead whether or not the roll succeeds. With opponentSkill 50 the limit is 950, so
     * aggression 95 wins about one roll in ten.
     */
    public final boolean checkAttack(VehicleController vehicle, int time) {
        if (time - tHit < 500) {
            return false;
        }
        if (vehicle.currentVehicle == null) {
            boolean hit;
            if (hit = isNear(vehicle.position, profile.reach, search, time)) {
                tHit = time + 500;
            }
            return hit;
        }
        int range = getRank() + search;
        Vec3 toTarget;
        (toTarget = new Vec3()).subtract(vehicle.position, position);
        toTarget.y = 0;
        if ((toTarget.length() <= MathUtil.mulFix(range, range)) && (speed + MathUtil.mulFix(137625, profile.rating) >= 199753 - search)) {
            tHit = time + 750;
            int limit;
            // The chance grows with aggression and falls with the 1100 - 3*opponentSkill limit.
            if (MathUtil.randomInt(limit = 1100 - race.opponentSkill * 3) < profile.aggression) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Needs isNear at target and then sets tHit. It rolls only when direction points against this
     * car's facing or the target is at least 20 units from other. Chance in percent is 0.8 per
     * whole unit of that distance plus precision/10 minus other's skill/10, each rounded up: 25
     * units, precision 80 and skill 45 give 20 + 8 - 5 = 23.
     */
    public final boolean tryStrike(Vec3 target, Vec3 direction, Car other, int now) {
        if (isNear(target, profile.reach, search, now)) {
            tHit = now;
            Vec3 toTarget = new Vec3();
            toTarget.subtract(target, other.position);
            int far;
            int distance;
            far = (distance = toTarget.magnitude()) >= 1310720 ? 1 : 0;
            if ((MathUtil.dot(direction, velocity) < 0) || (far != 0)) {
                int chance = (distance >> 16) * 20 / 25 + (profile.precision + 9) / 10 - (other.profile.skill + 9) / 10;
                if (MathUtil.randomInt(100) < chance) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Passes the vehicle from this car to pursuitTarget: finds a landing point along the target's
     * accel with Board.trySweep, clips it to the field, sends the target's steering there, adds
     * jitter for low skill and starts the pass. When this car does not hold the vehicle, or
     * targets itself, it only clears pursuitTarget.
     */
    public final void resolveBump(VehicleController vehicle, int time, int extra) throws IOException {
        Car target = pursuitTarget;
        Vec3 landing = new Vec3();
        Vec3 origin = new Vec3();
        Vec3 start = new Vec3();
        Vec3 clipped = new Vec3();
        if ((vehicle.currentVehicle != this) || (pursuitTarget == this)) {
            pursuitTarget = null;
            return;
        }
        int wasActive = steering.state == 3 ? 1 : 0;
        // onCatch runs before pursuitTarget is cleared and before any positions are read.
        race.onCatch(vehicle, this, time);
        origin.set(vehicle.position);
        origin.y = 0;
        start.set(target.position);
        start.y = 0;
        pursuitTarget = null;
        // Sweep range of 12 units, or 18 in mode 8.
        int sweepRange = 786432;
        if (target.mode == 8) {
            sweepRange += (sweepRange >> 1);
        }
        int[] hits = new int[3];
        if (Board.trySweep(start, target.accel, origin, sweepRange, hits)) {
            // When more than one hit is reported and the second is negative, the third is used as
            // the travel parameter.
            if ((hits[0] > 1) && (hits[1] < 0)) {
                hits[1] = hits[2];
            }
            landing.set(target.accel);
            landing.scale(hits[1]);
            landing.add(target.position);
            landing.y = 0;
        } else {
            // Without a sweep hit the pass lands on the target's position with parameter 2.0.
            hits[1] = 131072;
            landing.set(target.position);
        }
        if (target.mode == 8) {
            landing.y = target.speed + 32768;
        } else {
            landing.y = 0;
        }
        int edge;
        // Crossing an edge moves the landing point back onto a line half a unit inside it and
        // scales the other component in proportion: start x 700000 and landing x 900000 clip x to
        // 806197 and keep 106197 / 200000 of the z change.
        if ((landing.x <= -edgeX) && (start.x > -edgeX)) {
            edge = -edgeX + 32768;
            clipped.subtract(landing, start);
            clipped.z = MathUtil.mulFix(MathUtil.div(edge - start.x, clipped.x), clipped.z);
            clipped.x = edge - start.x;
            landing.setSum(clipped, start);
        } else if ((landing.x >= edgeX) && (start.x < edgeX)) {
            edge = edgeX - 32768;
            clipped.subtract(landing, start);
            clipped.z = MathUtil.mulFix(MathUtil.div(edge - start.x, clipped.x), clipped.z);
            clipped.x = edge - start.x;
            landing.setSum(clipped, start);
        }
        if ((landing.z <= -edgeY) && (start.z > -edgeY)) {
            edge = -edgeY + 32768;
            clipped.subtract(landing, start);
            clipped.x = MathUtil.mulFix(MathUtil.div(edge - start.z, clipped.z), clipped.x);
            clipped.z = edge - start.z;
            landing.setSum(clipped, start);
        } else if ((landing.z >= edgeY) && (start.z < edgeY)) {
            edge = edgeY - 32768;
            clipped.subtract(landing, start);
            clipped.x = MathUtil.mulFix(MathUtil.div(edge - start.z, clipped.z), clipped.x);
            clipped.z = edge - start.z;
            landing.setSum(clipped, start);
        }
        // The target runs to the exact landing point; only the pass aims at the jittered one.
        target.steering.moveTo(landing, time);
        // Skill under 75 jitters when a random fraction exceeds skill / 75, so higher skill
        // jitters less often; x and z move by the same amount, with z mirrored on odd times.
        if ((profile.skill < 75) && (MathUtil.randomInt(65536) > MathUtil.div(profile.skill, 75))) {
            int jitter = MathUtil.randomInt(65536) - 32768;
            landing.x += jitter;
            landing.z += ((time & 1) == 0 ? jitter : -jitter);
        }
        vehicle.beginPassTo(target, landing, hits[1], time, extra);
        // Steering that was in state 3 at entry is set back to 0 after the pass.
        if (wasActive != 0) {
            steering.setState(0, time);
        }
    }
    
    /**
     * Picks a surface from the travel direction relative to facing: 4 within 45 degrees ahead (dot
     * of at least 46341, about 0.707), 11 within 45 degrees behind or toward one side, 12 toward
     * the other side.
     */
    public final int getGearMode() {
        int facing;
        if ((facing = MathUtil.dot(velocity, lateralVelocity)) >= 46341) {
            return 4;
        }
        if (facing <= -46341) {
            return 11;
        }
        Vec3 side;
        int sideways;
        if ((sideways = MathUtil.dot(side = new Vec3(velocity.z, 0, -velocity.x), lateralVelocity)) < 0) {
            return 11;
        }
        return 12;
    }
    
    /**
     * Chooses the mode for starting an action from the distance to the target end: beyond range it
     * returns 4; under the basket, or beyond half the range for agility under 35, it returns 14;
     * otherwise 6. range is 3 + 3.5 * bonus: agility 60 gives 19620, moving toward the target adds
     * 32768, and the range comes to 379966, near 5.8.
     */
    public final int computeBaseMode() {
        int distSq = computeTargetOffset(true, scratchVec);
        int bonus = profile.agility * 327;
        int facing = MathUtil.dot(scratchVec, velocity);
        if (((forwardSpeed > 0) || (turnTimer > 0)) && (facing > 0)) {
            bonus += 32768;
        }
        int half;
        int range;
        if (distSq > MathUtil.mulFix(range = 196608 + MathUtil.mulFix(229376, bonus), range)) {
            return 4;
        }
        if (MatchScreen.isUnderBasket(position)) {
            return 14;
        }
        if ((profile.agility < 35) && (distSq > MathUtil.mulFix(half = range >> 1, half))) {
            return 14;
        }
        return 6;
    }
    
    /**
     * Turns heading toward desiredVelocity and rebuilds velocity as the unit vector for the new
     * heading; dt sets how far it may turn in one tick. For the current car it also picks surface
     * 14 or 16 from side-mirrored x components.
     */
    public final void updateForces(int time, int dt) {
        if (drifting) {
            // While drifting and moving outside modes 6 and 7, the car turns toward its travel
            // direction.
            if ((forwardSpeed > 0) && (mode != 7) && (mode != 6) && (lateralVelocity.length() > 0)) {
                desiredVelocity.set(lateralVelocity);
            }
        }
        desiredVelocity.normalize();
        int facing = MathUtil.dot(velocity, desiredVelocity);
        // cross is the sideways part of desiredVelocity relative to velocity; with facing it tells
        // whether any turn is needed.
        int cross = MathUtil.mulFix(-velocity.z, desiredVelocity.x) + MathUtil.mulFix(velocity.x, desiredVelocity.z);
        if ((session.currentVehicle == this) && (steering.state != 3) && (mode != 12) && (mode != 15)) {
            int desiredX;
            int accelX;
            int lateralX;
            // x components are negated for side 0 so that positive means the same direction for
            // both sides.
            if (side == 0) {
                lateralX = -lateralVelocity.x;
                accelX = -accel.x;
                desiredX = -desiredVelocity.x;
            } else {
                lateralX = lateralVelocity.x;
                accelX = accel.x;
                desiredX = desiredVelocity.x;
            }
            // Moving one way with accel also that way flips a desired direction that points the
            // same way and sets surface 14; movement with negative mirrored accel x or any accel z
            // sets 16.
            if ((lateralX > 16384) && (accelX > 0)) {
                if (desiredX > 0) {
                    desiredVelocity.x *= -1;
                    desiredVelocity.z *= -1;
                }
                if (surfaceIndex != 14) {
                    setSurface(14, time);
                }
            } else if (((accelX < 0) || (accel.z != 0)) && (surfaceIndex != 16)) {
                setSurface(16, time);
            }
        }
        // Already aligned within 256: desiredVelocity copies velocity and the heading stays.
        if ((Math.abs(cross) < 256) && (facing > 0)) {
            desiredVelocity.set(velocity);
            return;
        }
        Vec3 zero = new Vec3(0, 0, 0);
        Vec3 spare = null;
        // The turn fraction is dt * 4, capped at one, so the heading covers that share of the
        // remaining angle each tick.
        int turnRate = dt << 2;
        int stepX = 0;
        int stepY = 0;
        int stepZ = 0;
        int min = Math.min(65536, turnRate);
        int targetAngle;
        // angles are fixed point with a full turn of 411775
        if (Math.abs(desiredVelocity.z) < 256) {
            // Near-axis directions get exact angles instead of an atan2 of tiny components.
            if (desiredVelocity.x >= 0) {
                targetAngle = 0;
            } else {
                targetAngle = 205887;
            }
        } else {
            if (Math.abs(desiredVelocity.x) < 256) {
                if (desiredVelocity.z >= 0) {
                    targetAngle = 102944;
                } else {
                    targetAngle = 308831;
                }
            } else {
                int atan2 = MathUtil.atan2(desiredVelocity.z, desiredVelocity.x);
                targetAngle = atan2;
            }
        }
        int turn;
        // The difference is wrapped into ±205887, half a turn, so the car turns the short way.
        // Example: heading 0 and target 308831 give -102944; with dt 8192 the step is half,
        // -51472, and heading wraps to 360303.
        if ((turn = targetAngle - heading) > 205887) {
            turn -= 411775;
        } else if (turn < -205887) {
            turn += 411775;
        }
        int turnStep = MathUtil.mulFix(turn, min);
        int wrapped;
        heading += turnStep;
        if (heading > 411775) {
            wrapped = heading - 411775;
            
            heading = wrapped;
        } else if (heading < 0) {
            wrapped = heading + 411775;
            
            heading = wrapped;
        }
        int angle;
        int cosValue = MathUtil.cos(-(angle = heading));
        int sinValue = MathUtil.sin(-angle);
        
        // velocity is the unit vector for the new heading, with z negated.
        velocity.x = cosValue;
        velocity.y = 0;
        velocity.z = -sinValue;
    }
    
    /**
     * Reads the state in exactly the order save writes it; the first two ints are the tag and
     * version that save writes and are read without checks. Both caches are marked stale at the
     * end so they are rebuilt from the loaded position.
     */
    public final void load(DataInputStream stream) throws IOException {
        stream.readInt();
        stream.readInt();
        steering.readState(stream);
        reversed = stream.readBoolean();
        side = stream.readInt();
        leader = race.readPlayerRef(stream);
        lane = stream.readInt();
        surfaceIndex = stream.readInt();
        lastUpdate = stream.readInt();
        lastSync = stream.readInt();
        speed = stream.readInt();
        brakeTarget = stream.readInt();
        position.read(stream);
        velocity.read(stream);
        desiredVelocity.read(stream);
        accel.read(stream);
        drifting = stream.readBoolean();
        forwardSpeed = stream.readInt();
        heading = stream.readInt();
        targetSpeed = stream.readInt();
        tHit = stream.readInt();
        mode = stream.readInt();
        stateStartTime = stream.readInt();
        slowed = stream.readBoolean();
        clampedX = stream.readBoolean();
        stuck = stream.readBoolean();
        pending = stream.readBoolean();
        pursuitTarget = race.readPlayerRef(stream);
        blockedBy = race.readPlayerRef(stream);
        attacker = race.readPlayerRef(stream);
        prevPosition.read(stream);
        lateralVelocity.read(stream);
        flags = stream.readInt();
        maxLookahead = stream.readInt();
        startPos.read(stream);
        startOffset.read(stream);
        targetAccel = stream.readInt();
        gripLimit = stream.readInt();
        bankAngle = stream.readInt();
        decel = stream.readInt();
        waitTicks = stream.readInt();
        boosting = stream.readBoolean();
        canSteer = stream.readBoolean();
        braking = stream.readBoolean();
        cachedLength = stream.readInt();
        displacement.read(stream);
        cachedScore = stream.readInt();
        followingLeader = stream.readBoolean();
        boostRequested = stream.readBoolean();
        pushVec.read(stream);
        displacementDirty = true;
        scoreDirty = true;
    }
    
    /**
     * Writes the state; any field added here must be read at the same place in load. Player
     * references go through MatchScreen.writePlayerRef and come back through race.readPlayerRef.
     */
    public final void save(DataOutputStream stream) throws IOException {
        // record tag and version
        stream.writeInt(296358452);
        stream.writeInt(16);
        steering.writeState(stream);
        stream.writeBoolean(reversed);
        stream.writeInt(side);
        MatchScreen.writePlayerRef(leader, stream);
        stream.writeInt(lane);
        stream.writeInt(surfaceIndex);
        stream.writeInt(lastUpdate);
        stream.writeInt(lastSync);
        stream.writeInt(speed);
        stream.writeInt(brakeTarget);
        position.write(stream);
        velocity.write(stream);
        desiredVelocity.write(stream);
        accel.write(stream);
        stream.writeBoolean(drifting);
        stream.writeInt(forwardSpeed);
        stream.writeInt(heading);
        stream.writeInt(targetSpeed);
        stream.writeInt(tHit);
        stream.writeInt(mode);
        stream.writeInt(stateStartTime);
        stream.writeBoolean(slowed);
        stream.writeBoolean(clampedX);
        stream.writeBoolean(stuck);
        stream.writeBoolean(pending);
        MatchScreen.writePlayerRef(pursuitTarget, stream);
        MatchScreen.writePlayerRef(blockedBy, stream);
        MatchScreen.writePlayerRef(attacker, stream);
        prevPosition.write(stream);
        lateralVelocity.write(stream);
        stream.writeInt(flags);
        stream.writeInt(maxLookahead);
        startPos.write(stream);
        startOffset.write(stream);
        stream.writeInt(targetAccel);
        stream.writeInt(gripLimit);
        stream.writeInt(bankAngle);
        stream.writeInt(decel);
        stream.writeInt(waitTicks);
        stream.writeBoolean(boosting);
        stream.writeBoolean(canSteer);
        stream.writeBoolean(braking);
        stream.writeInt(cachedLength);
        displacement.write(stream);
        stream.writeInt(cachedScore);
        stream.writeBoolean(followingLeader);
        stream.writeBoolean(boostRequested);
        pushVec.write(stream);
    }
    
    /**
     * Copies position with speed as the height in y.
     */
    public final void writePosition(Vec3 out) {
        out.set(position);
        out.y = speed;
    }
    
    /**
     * gripLimit is 199753 times 1.8 (117965) less the table angle times rating.
     */
    public final void setTargetGear(int index) {
        int scaled = MathUtil.mulFix(MatchScreen.ANGLES_Y[index], profile.rating);
        gripLimit = MathUtil.mulFix(199753, 117965) - scaled;
    }
    
    /**
     * Fits the shot arc to the time left: remaining is decel less 66 per elapsed tick, and coeff
     * is remaining squared over 4 * gripLimit. The two roots of the quadratic with coefficients
     * coeff, -remaining and targetAccel are formed as (remaining ± root) times fixedScale(2 *
     * coeff), and the larger becomes targetSpeed. bankAngle is -targetSpeed squared over 2 *
     * gripLimit, which updateSpeed uses as the arc's pull in modes 6 and 8.
     */
    public final void computeArc(int time, int index) {
        int remaining = decel - (time - stateStartTime) * 66;
        int drop = MatchScreen.ANGLES_Y[index];
        targetAccel = 199753 - drop + 12484;
        targetAccel = 199753 - drop;
        int coeff = MathUtil.div(MathUtil.mulFix(remaining, remaining), gripLimit << 2);
        int negRemaining = -remaining;
        int accelValue = targetAccel;
        int root = MathUtil.sqrt(MathUtil.mulFix(negRemaining, negRemaining) - (MathUtil.mulFix(coeff, accelValue) << 2));
        int inverse = MathUtil.fixedScale(coeff << 1);
        int solution = MathUtil.mulFix(-negRemaining + root, inverse);
        int other;
        if ((other = MathUtil.mulFix(-negRemaining - root, inverse)) > solution) {
            solution = other;
        }
        targetSpeed = solution;
        bankAngle = -MathUtil.div(MathUtil.mulFix(solution, solution), gripLimit << 1);
    }
    
    /**
     * Places the car on the straight line from startPos to startOffset at the fraction progress /
     * decel, with progress equal to elapsed * 66 in fixed point. Once progress reaches decel the
     * position is no longer set; with decel 131072 that happens at 1986 elapsed ticks.
     */
    public final void scheduleMove(int elapsed) {
        Vec3 move = new Vec3();
        int progress;
        if ((progress = MathUtil.mulFix(elapsed << 16, 66)) < decel) {
            move.subtract(startOffset, startPos);
            move.scale(MathUtil.div(progress, decel));
            position.setSum(startPos, move);
        }
    }
    
    /**
     * startPos becomes the current position and startOffset the x-axis end point moved toward the
     * centre by distance, which for action 19 is three times reach plus 14981. updateTargetLine
     * and the displacement flag follow because both depend on these points.
     */
    public final void resetTarget(int action) {
        startPos.set(position);
        startOffset.set(reversed ? wallRef : wallRefInv, 0, 0);
        int distance;
        if (action == 19) {
            distance = 3 * (profile.reach + 14981);
        } else {
            // Actions at or above 28 index ANGLES_Y and ANGLES_X by action - 28; action 0
            // maps to index 15, the same index changeMode case 8 passes to setTargetGear.
            int index = action - 28;
            if (action == 0) {
                index = 15;
            }
            distance = MatchScreen.ANGLES_X[index] + 14981;
        }
        startOffset.x += (reversed ? -distance : distance);
        updateTargetLine(false);
        displacementDirty = true;
    }
    
    /**
     * Only x and z of point are used, and clamping follows setPosition's rule.
     */
    public final void setPositionFrom(Vec3 point) {
        setPosition(point.x, point.z);
    }
    
    /**
     * A car is never made its own leader.
     */
    public final void setLeader(Car leader) {
        if (leader != this) {
            this.leader = leader;
        }
    }
    
    public final void notifyContact(int first, int second) throws IOException {
        steering.setState(first, second);
    }
    
    public final void notifyLapped(int state, int time) throws IOException {
        steering.enterState(state, time);
    }
    
    /**
     * Left unnormalized; updateForces normalizes it.
     */
    public final void aimAt(Car other) {
        desiredVelocity.subtract(other.position, position);
    }
    
    /**
     * Sets desiredVelocity to -position, pointing at the origin, y included.
     */
    public final void stopMotion() {
        desiredVelocity.set(-position.x, -position.y, -position.z);
    }
    
    /**
     * desiredVelocity points from this car to the vehicle controller's position.
     */
    public final void setTrackPoint(VehicleController vehicle) {
        desiredVelocity.subtract(vehicle.position, position);
    }
    
    /**
     * True for surfaces 25 to 27.
     */
    public static boolean isCornerState(int state) {
        if ((state >= 25) && (state <= 27)) {
            return true;
        }
        return false;
    }
    
    /**
     * Keeps x within ±838965 and z within ±499384.
     */
    public final void clampPosition() {
        position.x = MathUtil.clamp(position.x, -clampX, clampX);
        position.z = MathUtil.clamp(position.z, -clampY, clampY);
    }
    
    /**
     * Squared arc time: (time - waitTicks) * 66 in fixed point, then squared; 500 ticks give 33000
     * and then 33000 * 33000 / 65536, about 16617.
     */
    private int computeTimeOffset(int time) {
        int scaled;
        int squared;
        return squared = MathUtil.mulFix(scaled = MathUtil.mulFix(time - waitTicks << 16, 66), scaled);
    }
}
