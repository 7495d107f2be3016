/*
 * Drives one animated action through a table of fourteen state entries read from a binary
 * resource. setState picks a state for a request type, but only while nothing is running, and then
 * starts it. update adds elapsed time, and once the state's duration is passed it does one of
 * three things: chains into a fallback or alternate state, reports the exit action to MatchScreen,
 * or parks on a final frame. getFrame and the getters read the current entry, so loadStates must
 * have filled the table before setState or any of them is called. save and load carry only the
 * running position, not the table.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ActionStateMachine
{

    /**
     * Filled by loadStates and indexed by state; fallbackState and alternateState values are used
     * directly as indices into this array.
     */
    public StateEntry[] states;
    public int state = stateIdle;   //ordinal index of the state
    /**
     * Set to 0 when a type 2 state starts, and to 1 after type 3, after a chain step, or when a
     * final state ends.
     */
    public int phase;

    /**
     * True from setState until the state ends or stop is called; while it is true, setState
     * ignores every request.
     */
    public boolean active;

    private int currentFrame;
    private int frameTime;
    /**
     * Only reset, saved and restored in the code shown.
     */
    private int pending;
    /**
     * setState redraws until the pick differs from this value; the initial -1 means the first draw
     * is always accepted.
     */
    private int lastIdle = -1;
    /**
     * Holds the last walk offset, so two walk requests in a row pick different walk states.
     */
    private int game = -1;
    private GameCanvas localizer;
    private MatchScreen matchScreen;

    private static int stateIdle = 0;
    private static int stateWalk = 3;
    /**
     * Three walk variants (3 to 5); randomRangeB gives four run candidates (6 to 9) before
     * remapping.
     */
    private static int randomRangeA = 6 - stateWalk;
    private static int stateRun = 6;
    private static int stateSpecialA = stateRun;
    private static int randomRangeB = 10 - stateRun;

    private static int checksumA = 838965;
    private static int checksumB = 499384;
    private static int checksumC = 7990;

    public ActionStateMachine( GameCanvas localizer, MatchScreen matchScreen ) {
        this.matchScreen = matchScreen;
        this.localizer = localizer;
        states = new StateEntry[ 14 ];
    }

    /**
     * Reads fourteen fixed-size records in file order; a resource that is too short makes readInt
     * throw EOFException partway through the table.
     */
    public final void loadStates() throws IOException {
        byte[] tmpBuffer = MathUtil.readResource( 258 );
        ByteArrayInputStream i = new ByteArrayInputStream( tmpBuffer );
        DataInputStream di = new DataInputStream( i );

        for( int j = 0; j < 14; j++ )
        // each entry is twelve ints; MatchScreen.onBasket scores the second, times longShotMultiplier, for shot kind 4
        {
            states[ j ] = new StateEntry();
            states[ j ].duration = di.readInt();
            states[ j ].shotValue = di.readInt();
            // Offset by 171 so that getStateName can pass nameId straight to GameCanvas.text.
            states[ j ].nameId = 171 + di.readInt();
            int animationRaw = di.readInt();
            int headRaw = di.readInt();
            int bodyRaw = di.readInt();
            int legRaw = di.readInt();

            // Both branches give 22 + raw, e.g. raw 2 gives 24 and raw 7 gives 29.
            if( animationRaw < 6 )
            {
                states[ j ].animationIndex = 22 + animationRaw;
            }
            else
            {
                states[ j ].animationIndex = 28 + ( animationRaw - 6 );
            }

            // -1 means no frame and is kept as-is, which lets update fall back to bodyFrame;
            // otherwise the value is offset, e.g. raw 3 gives 38.
            if( headRaw == -1 )
            {
                states[ j ].headFrame = -1;
            }
            else
            {
                states[ j ].headFrame = 35 + headRaw;
            }

            if( bodyRaw == -1 )
            {
                states[ j ].bodyFrame = -1;
            }
            else
            {
                states[ j ].bodyFrame = 36 + bodyRaw;
            }

            if( legRaw == -1 )
            {
                states[ j ].legFrame = -1;
            }
            else
            {
                states[ j ].legFrame = 42 + legRaw;
            }

            states[ j ].fallbackState = di.readInt();
            states[ j ].alternateState = di.readInt();
            states[ j ].exitAction = di.readInt();
            // Any nonzero int reads as true.
            states[ j ].isSticky = di.readInt() != 0;
            states[ j ].isFinal = di.readInt() != 0;
        }
    }

    /**
     * Maps a request type to a concrete state index: 0 is idle, 1 is walk, 2 is the run group and
     * 3 is state 13. It then starts that state's animation from frame zero.
     */
    public final void setState( int nextStateType )
    {
        if( !active ) {
            switch( nextStateType ) {
                case 0:
                    int h;

                    while( ( h = MathUtil.randomInt( 3 ) ) == lastIdle )
                    //idle can be 0, 1 or 2
                    {
                        ;
                    }

                    state = stateIdle + h;
                    break;

                case 1:

                    // Stores the pick in game so the next walk request is forced to differ.
                    while( ( h = MathUtil.randomInt( randomRangeA ) ) == game )
                    // walk can be 3, 4 or 5
                    {
                        ;
                    }

                    state = stateWalk + h;
                    game = h;
                    break;

                case 2:
                    phase = 0;

                    h = MathUtil.randomInt( randomRangeB );
                    state = stateRun + h;

                    // h in 0..3 gives 6..9, and 8 is folded to 6. The on-fire rule below then
                    // leaves 6 or 9 when on fire and 6 or 7 otherwise.
                    if( state == 8 ) {
                        state = stateSpecialA;
                    }

                    // an active side may use 9 but not 7, otherwise the reverse
                    if( matchScreen.isOnFire( matchScreen.possessionTeam ) ) {
                        if( state == 7 ) {
                            state = 9;
                        }
                    } else {
                        if( state == 9 ) {
                            state = 7;
                        }
                    }
                    break;

                case 3:
                    phase = 1;
                    state = 13;
                    break;
            }
            // Runs for every type, including unknown values, which keep the previous state but
            // restart it.
            currentFrame = states[ state ].animationIndex;
            frameTime = 0;
            pending = 0;
            active = true;
        }
    }

    public final void stop()
    {
        active = false;
    }

    // advances the running state by the elapsed time
    public final void update( int i ) {
        if( active ) {
            // Time adds up across calls until the entry's duration is exceeded.
            frameTime += i;

            // The test is strictly greater: with duration 500, two updates of 300 reach 600 and
            // end the state, while reaching exactly 500 does not.
            if( frameTime > states[ state ].duration ) {
                // A non-final state always takes this branch; a final state takes it only when
                // isAutoShot is true.
                if( !states[ state ].isFinal || states[ state ].isFinal
                        && matchScreen.isAutoShot() ) {
                    boolean onFire;
                    // When the side is not on fire, a fallback exists and powerPercent reaches the
                    // threshold, the chain continues into fallbackState instead of ending.
                    if( ( onFire = matchScreen.isOnFire( matchScreen.possessionTeam ) ) || states[ state ].fallbackState == -1
                            || matchScreen.powerPercent < Board.threshold ) {
                        // Likewise a side on fire with an alternate state and enough powerPercent
                        // continues into alternateState.
                        if( !onFire || states[ state ].alternateState == -1
                                || matchScreen.powerPercent < Board.threshold ) {
                            // The sound plays only for idle and walk states (below 6), and only
                            // when the possessing team is the player's side.
                            if( state < 6
                                    && matchScreen.possessionTeam == matchScreen.playerSide ) {
                                localizer.playSound( GameCanvas.getSoundId(), 0, 1, true );
                            }
                            // active is cleared before onShotResult so the action can start a new
                            // state through setState.
                            active = false;
                            matchScreen.onShotResult( states[ state ].exitAction, -1 );

                            // Reads states[state] after onShotResult, so if that call started a
                            // new state through setState, these lines use the new entry.
                            if( states[ state ].isFinal ) {
                                phase = 1;

                                if( states[ state ].headFrame != -1 ) {
                                    currentFrame = states[ state ].headFrame;
                                } else {
                                    currentFrame = states[ state ].bodyFrame;
                                }
                            }
                        } else {
                            // A chain step restarts the timer but leaves active true. The shot
                            // message gets the new state's duration.
                            state = states[ state ].alternateState;
                            currentFrame = states[ state ].animationIndex;
                            frameTime = 0;
                            phase = 1;
                            matchScreen.showShotMessage( states[ state ].duration );
                        }
                    } else {
                        state = states[ state ].fallbackState;
                        currentFrame = states[ state ].animationIndex;
                        frameTime = 0;
                        phase = 1;
                        matchScreen.showShotMessage( states[ state ].duration );
                    }
                }
                else{
                    // A final state without an auto shot holds its legFrame and stops.
                    currentFrame = states[ state ].legFrame;
                    stop();
                }
            }
        }
    }

    public final boolean isLooping()
    {
        return states[ state ].isFinal;
    }

    public final int getFrame( boolean isForPhase ) {
        // A sticky state that is no longer running always shows legFrame.
        if( states[ state ].isSticky && !active ) {
            return states[ state ].legFrame;
        }

        if( states[ state ].isSticky ) {
            if( active ) {
                // Returns the frame set by setState once, then switches to headFrame. So the first
                // call after a start gives animationIndex and later calls give headFrame.
                int i = currentFrame;
                currentFrame = states[ state ].headFrame;
                return i;
            } else {
                return( states[ state ].legFrame );
            }
        }
        // For non-sticky states, the flag chooses between the running frame and the entry's
        // bodyFrame.
        if( !isForPhase ) {
            return currentFrame;
        } else {
            return states[ state ].bodyFrame;
        }
    }

    public final Text getStateName()
    {
        return GameCanvas.text( states[ state ].nameId );
    }

    public final int getStateDuration()
    {
        return states[ state ].duration;
    }

    public final int getNextState()
    {
        return states[ state ].exitAction;
    }

    public final int getStateNameId()
    {
        return states[ state ].nameId;
    }

    /**
     * Reads the eight fields in the same order save writes them. The states table is not part of
     * the stream, so loadStates must already have run.
     */
    public final void load( DataInputStream di )
            throws IOException
    {
        state = di.readInt();
        currentFrame = di.readInt();
        lastIdle = di.readInt();
        game = di.readInt();
        frameTime = di.readInt();
        phase = di.readInt();
        pending = di.readInt();
        active = di.readBoolean();
    }

    public final void save( DataOutputStream dos )
            throws IOException
    {
        dos.writeInt( state );
        dos.writeInt( currentFrame );
        dos.writeInt( lastIdle );
        dos.writeInt( game );
        dos.writeInt( frameTime );
        dos.writeInt( phase );
        dos.writeInt( pending );
        dos.writeBoolean( active );
    }

    /**
     * One decoded record per state. In the frame fields and the chain fields, -1 means none.
     */
    public static class StateEntry
    {

        public int duration;
        public int animationIndex;
        public int headFrame;
        public int bodyFrame;
        public int legFrame;
        public int fallbackState;
        public int alternateState;
        public int nameId;
        public int exitAction;
        public int shotValue;
        public boolean isSticky;
        public boolean isFinal;
    }

}
