/*
 * Models one game object that moves, animates, collides and interacts with one other Actor through
 * a small phase machine per interaction kind. update advances it each tick. It snapshots position
 * into lastPosition and counts down the timers and the state played on top. Then it runs the hunt,
 * action, physics, move, door, weapon, frame, effect and pendulum steps, each enabled by an
 * ability bit copied from its SpriteType. render mirrors this per draw layer, and the visible
 * state is a base stateId optionally covered by a timed nextStateId, whose SpriteType.stateFlags
 * bits are merged into flags. Once a target is attached, updateTarget picks the update, tick and
 * draw routines from the target's type and abilities, and phase 1000 makes it detach.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Every scratch vector declared below (tmpVecF through boxB) is a static shared by all Actors. No
 * method here may run for two Actors at once, and none may call back into code that uses the same
 * buffer. The patrol fields (flipped, roundCount, orbitSpeed, hitCount, pressAngle, flashLeft,
 * prevOrbitAngle), inputSequence, trapTimer, savedMode and savedHuntAbility are also statics, so
 * only one such sequence can be in progress at a time.
 */
public final class Actor
{

    /**
     * Kind description read for abilities, states, animations, attacks and body shape; setup must
     * set it before any other call, and command 12 may replace it at run time.
     */
    public SpriteType definition;
    /**
     * Identifier used as the sender or receiver index of posted events and stored as lastHitBy on
     * victims; -1 until setup assigns one.
     */
    public int index = -1;
    /**
     * Raised values are clamped to definition.maxHealth(); a drop to 0 or below through addHealth
     * calls die.
     */
    public short health;
    /**
     * Runtime state bits: hasStateFlag also reports bits the definition has, and
     * setStateId/setNextState add and remove the stateFlags bits of the states they enter and
     * leave. die sets 0x8, which most checks treat as inactive.
     */
    public int flags;

    /**
     * Mode 2 lets updateHunt run and isActive report true; a door command with a positive mode
     * takes the player's mode and gives it back when the door stops.
     */
    public byte mode;
    /**
     * draw renders the main frames only when the requested layer equals this value; layer 2 is
     * handled separately for the ground copy.
     */
    public byte layer; // draw-order layer

    // data for state-switching
    private boolean locked = false;
    /**
     * Base state, shown when nothing is played on top; it indexes SpriteType.stateFlags, and 0
     * carries no flag bits.
     */
    private int stateId = 1;
    /**
     * State seen at the end of the previous update; updateFrame reloads the animation whenever the
     * current state differs, so writing 0 forces a reload even for the same state.
     */
    private int lastState = 0;
    /**
     * State played on top of stateId until nextStateTimer runs out; 0 means none, and currentState
     * returns this one first.
     */
    private int nextStateId = 0;
    /**
     * Set by setNextState to the pushed state's animation length, at least 1 ms.
     */
    private int nextStateTimer = 0; // time left for the next state

    /**
     * releaseSpawnSlot hands the slot back to GameScreen and resets this to -1, so a second
     * release does nothing.
     */
    public byte spawnSlot = -1; // external slot number of this Actor (when spawned)

    /**
     * Length in ms of one hidden or shown half of a blink; while non-zero, render skips drawing
     * whenever flashTimer / flashDuration is even, so a flash starts hidden.
     */
    protected int flashDuration = 0;
    /**
     * Elapsed ms of the current flash; commands 2 and 16 reset it.
     */
    protected int flashTimer = 0;
    /**
     * Counts down to 0 in update; phases wait on it, such as the patrol cooldown (1000), the
     * strike wait (2000), leaper recovery (1500) and the contact attack delay (700).
     */
    protected int waitTimer = 0;

    // shooting cycle
    protected int shotTimer = 0;
    /**
     * Position within the current burst, wrapping modulo burstSize; when it sits on the last shot,
     * the next wait is cooldown instead of 250 ms.
     */
    protected int shotIndex = 0;

    // references to specific capabilities
    public int abilities;

    // temporary vectors
    protected static int tmpVecF[] = new int[3];
    /**
     * tmpVecG holds the other circle in circle tests (x, y, radius in element 2).
     */
    protected static int tmpVecG[] = new int[3];
    protected static int tmpVecH[] = new int[3];
    protected static int tmpVecB[] = new int[3];
    protected static int tmpVecC[] = new int[3];
    protected static int tmpVecI[] = new int[3];
    protected static int tmpVecD[] = new int[3];
    protected static int tmpVecJ[] = new int[3];
    protected static int tmpVecE[] = new int[3];
    protected static int tmpVecA[] = new int[3];
    /**
     * Box buffers hold min x, min y, max x, max y in elements 0 to 3; they also serve as saved
     * clip rectangles and door clip bounds, and overlaps fills boxB just before hitsBox fills
     * boxA.
     */
    protected static int boxA[] = new int[5];
    protected static int boxB[] = new int[5];

    // animation data
    public int angle; // viewing angle (fixed-point)
    /**
     * Angle at the end of the previous update; starting at Integer.MIN_VALUE makes the first
     * updateFrame choose a frame direction.
     */
    protected int lastAngle = Integer.MIN_VALUE;
    public int position[] = new int[3];     // x,y,z-coordinates
    /**
     * Position at the start of the tick: tryMove sweeps from it to position, updateThrow compares
     * distances to it to see the target move away, and teleports copy position into it so no sweep
     * crosses the jump.
     */
    protected int lastPosition[] = new int[3];
    /**
     * Frame lists per viewing direction: frames[frameIndex] is one direction's sequence, and the
     * entry shown is chosen from frameTimer within frameDuration.
     */
    protected short frames[][]; // Actor frames to cycle
    /**
     * Drawn at ground height when draw is called with layer 2; null when the state's animation row
     * has a negative second set.
     */
    protected short altFrames[][]; // second set of animation frames
    protected byte frameIndex; // current index in Actor frames array
    /**
     * Elapsed ms within the animation, kept below frameDuration by the loop modes; draw maps it
     * proportionally onto the sequence.
     */
    protected int frameTimer; // keeps track of total animation time
    /**
     * Total ms of the current animation from the state's stateAnims row; draw and loop modes 0 and
     * 1 divide by it, so a drawn or looping animation needs a non-zero length.
     */
    protected int frameDuration;
    /**
     * Optional remap from state to animation state, created lazily by setFrameMapping as the
     * identity over 34 states; null means states are used as they are.
     */
    protected int frameMap[];

    // diagonal directions used for sliding along obstacles
    protected final static int corners[][] =
    {
        { 46340, 46340, 0 },
        { 46340, -46340, 0 },
        { -46340, 46340, 0 },
        { -46340, -46340, 0 },
    };

    // references to other Actors in this event
    protected Actor target;
    /**
     * Chosen by updateHunt as the first interesting Actor in list order; updateTarget adopts it as
     * target once wantsTarget agrees or it has state flag 16, and drawInteraction prompts for it.
     */
    public Actor targetCandidate;

    // information about current action
    protected int phase;
    /**
     * Value whose meaning depends on the interaction: opening progress 0 to 1000 for doors and
     * flights, orbit angle for patrols, swing amplitude for pendulums, or the sub-step of a charge
     * jump.
     */
    protected int phaseTime;
    /**
     * Second value per interaction: patrol rounds left, half a jump's duration with its sign
     * giving the direction, door speed, pendulum clock, spawner counter or tether limit.
     */
    protected int phaseCounter = 0;
    /**
     * Five-int store owned by this Actor: throw start point, pendulum swing point, closed-door
     * clip box, or pickNode's straight-ahead aim point, depending on the kind.
     */
    protected int offset[] = new int[5];
    /**
     * Set by checkFlip once half the rounds are used; it inverts the windows isVulnerable accepts
     * and swaps the centre icon in drawOverlay.
     */
    public static boolean flipped = false;
    /**
     * Rounds of the patrol, read from the mode field of the target's second path point.
     */
    public static int roundCount = 0;
    /**
     * Speed of the orbit marker per second, fixed-point; each press window adds 6553.
     */
    public static int orbitSpeed = 0;
    /**
     * Number of damaging windows counted so far toward the two that countHit needs.
     */
    public static int hitCount = 0;
    /**
     * Orbit angle at the last press, drawn as a second icon while flashLeft is positive.
     */
    public static int pressAngle = 0;
    /**
     * ms left to show the press icon; presses set it to 500, and updateCooldown counts it down to
     * 0.
     */
    public static int flashLeft = 0;
    /**
     * Orbit angle before the latest advance; isVulnerable and the moving icon read this one rather
     * than phaseTime.
     */
    public static int prevOrbitAngle = 0;
    /**
     * Animation state from GameScreen used as the absorb prompt; null while no prompt runs, which
     * also lets updateAbsorb create a new one.
     */
    protected static int inputSequence[];
    /**
     * Timer array returned by GameScreen.startTimer; element 0 is read as progress in thousandths,
     * with 500 as the midpoint in drawTrap.
     */
    protected static int trapTimer[];

    // information about path actually walked
    public int path[][]; // list of all way points in order of movement including absolute position
    /**
     * Distance travelled along path, kept within 0 to pathLength by followPath; pendulums reuse it
     * as the signed swing offset from the middle.
     */
    public int pathProgress; // current distance travelled
    /**
     * Sum of the segment lengths; recomputePathLength also stores each point's running total in
     * its element 4.
     */
    protected int pathLength; // complete length of path
    /**
     * Set by a stop waypoint (mode 4) or command 19; while true, isStopped makes followPath do
     * nothing.
     */
    protected boolean arrived;
    /**
     * Signed progress rate per second: negative walks the path backwards, and 0 stops it.
     */
    public int speed; // points per second
    /**
     * Local box as min x, min y, max x, max y around position; when present, overlaps tests it
     * instead of the body shape.
     */
    public int hitBox[] = null; // local bounding box
    /**
     * One row per point: world x, y, an unused element, and element 3 whose bit 0 marks a contact
     * held by a leaper.
     */
    public int contacts[][] = null; // possible contact points around this Actor

    /**
     * Bits read by updateActions: 2 walk a path, 4 leaper, 8 shooting, 32 contact attack, and 2
     * together with 16 runs the tether.
     */
    protected int actionFlags = 0; // bitmask of currently active actions
    /**
     * Sub-step of the leaper (0 to 3), of the contact attack (0 to 3, then -1), and reset to 0 by
     * setShooting.
     */
    protected int stateExtra; // extra state-info for non-waiting actions
    /**
     * When set, updateWalkPath reverses the path at its end and walks it again instead of dropping
     * it.
     */
    protected boolean reverseAtEnd = false;
    /**
     * Tether owner given to attachTo, or for a shooter the anchor whose contacts it aims at,
     * chosen by scanNodes.
     */
    protected Actor owner;
    /**
     * Contact this leaper has reserved; bit 0 of its element 3 is cleared when a different contact
     * is taken.
     */
    protected int heldContact[] = null;
    /**
     * Contact being walked to; null while none is chosen, which makes updateLeaper search again.
     */
    protected int leapPoint[] = null;
    /**
     * Repeat interval of shooting bursts in ms; for leapers canStrike requires it to be 0.
     */
    protected int cooldown = 0;

    // information needed for special behavior
    protected int visibleMask;
    /**
     * Shots per burst, set by setShooting and used as the modulus for shotIndex.
     */
    protected byte burstSize;
    /**
     * Player mode taken by a door command with positive mode, given back by updateDoor when the
     * door stops.
     */
    protected static byte savedMode;
    /**
     * Player's ability 3 at the time the door command ran, given back with savedMode.
     */
    protected static boolean savedHuntAbility;
    /**
     * Index of the last weapon that hit this Actor; while flag 0x80000 is also set, updateWeapon
     * skips this Actor for that weapon.
     */
    public int lastHitBy;
    // index of the looping effect slot owned by this Actor
    int slotIndex = -1;

    // values owned by the screen code; Actor itself never changes them
    public int tag; // free value
    public int timer; // countdown run by the screen code
    public int cell[] = new int[2]; // board column and row
    public byte cameraWeight; // 0 = ignored by the camera
    public int attachIndex; // which attach point of the parent is followed

    // vector variables
    public int velocity[] = new int[3];

    /**
     * Moves to t and sets lastPosition to match, so the next tryMove sweeps nothing across the
     * jump.
     */
    public final void setPosition(int t[])
    {
        setPosition2(t);
        GameCanvas.copyVector(lastPosition, position);
    }

    /**
     * Mode 0 copies world coordinates; modes 1 and 2 write only screen x and y into d[0] and d[1],
     * leaving d[2] unchanged; any other mode writes nothing.
     */
    protected final void getPosition(int d[], int whatCoord)
    {
        switch (whatCoord)
        {
            case 0:
                d[0] = position[0];
                d[1] = position[1];
                d[2] = position[2];
                return;
            case 1:
            case 2:
                d[0] = GameScreen.entityScreenX(position);
                d[1] = GameScreen.entityScreenY(position);
                break;
            default:
                break;
        }
    }

    /**
     * Moves without touching lastPosition, so a later tryMove still checks the whole step from the
     * start of the tick.
     */
    public final void setPosition2(int p[])
    {
        setPosition(p[0], p[1], p[2]);
    }

    public final void setPosition(int x, int y, int z)
    {
        position[0] = x;
        position[1] = y;
        position[2] = z;
    }

    public final void faceTo(int t[])
    {
        faceTo(t[0], t[1]);
    }

    /**
     * Only the horizontal offset to the point is used; height is ignored.
     */
    public final void faceTo(int x, int y)
    {
        setAngle(GameCanvas.orientation(x - position[0], y - position[1]));
    }

    /**
     * Every angle set goes through wrapAngle, so angle stays in the range that function returns.
     */
    public final void setAngle(int a)
    {
        angle = GameCanvas.wrapAngle(a);
    }

    /**
     * Largest of the x and y gaps, ignoring height: from (0, 0) to (3, -5) gives 5.
     */
    public final int chebyshevDistance(Actor other)
    {
        return Math.max(Math.abs(other.position[0] - position[0]), Math.abs(other.position[1] - position[1]));
    }

    /**
     * Horizontal distance only; height differences are ignored.
     */
    public final int distanceTo(Actor other)
    {
        return GameCanvas.distance(other.position[0] - position[0], other.position[1] - position[1]);
    }

    /**
     * In setup lastState is 0 and stateId 1, so this call loads the first animation instead of
     * only advancing the timer.
     */
    public final void resetFrames()
    {
        frameMap = null;
        updateFrame(0);
    }

    /**
     * On a state change the row [state, frames, altFrames, duration] for the mapped state is
     * loaded; otherwise the timer advances by loop mode: 0 wraps, 1 only keeps it in range, 2
     * stops on the last ms. Duration 400, timer 350 and ms 100 give 50 in mode 0 and 399 in mode
     * 2.
     */
    public final void updateFrame(int ms)
    {
        // Kinds without animation rows keep whatever frames they have and skip the frame choice.
        if (0 == definition.stateAnims.length)
        {
            return;
        }
        int s,i,ps;
        int a[];

        s = currentState();
        // The animation row is found with the mapped state, while change detection compares the
        // unmapped state with lastState.
        ps = mapFrame(s);
        if (s != lastState)
        {
            // The first row matching the mapped state wins; with no match, frames and timers keep
            // their previous values.
            for (i = 0; i < definition.stateAnims.length; i++)
            {
                a = definition.stateAnims[i];
                if (ps == a[0])
                {
                    frames = GameCanvas.loadFrames(a[1]);
                    if (a[2] < 0)
                    {
                        altFrames = null;
                    }
                    else
                    {
                        altFrames = GameCanvas.loadFrames(a[2]);
                    }
                    frameTimer = 0;
                    frameDuration = a[3];
                    // Option 64 starts a looping animation at a random point, so Actors of one
                    // kind that enter the state together do not show the same frame.
                    if (0 == SpriteType.loopModes[ps] && definition.hasOption(64))
                    {
                        // pick random offset into this looping animation
                        frameTimer = GameCanvas.random(frameDuration);
                    }
                    break;
                }
            }
        }
        else
        {
            // we have processed this frame before but need to continue animating
            switch (SpriteType.loopModes[ps])
            {
                case 0:
                    frameTimer += ms;
                    frameTimer %= frameDuration;
                    break;
                case 1:
                    // Mode 1 never advances the timer; it only keeps a value carried over from
                    // earlier below the new duration.
                    frameTimer %= frameDuration;
                    break;
                case 2:
                    frameTimer = Math.min(frameTimer + ms, frameDuration - 1);
                    break;
            }
        }
        // Without frames there is nothing to point frameIndex at, so the direction choice is
        // skipped.
        if (null == frames || 0 == frames.length)
        {
            return;
        }
        // The direction is chosen again only when angle or state changed since the last update, so
        // frameIndex can lag behind a faceTo made earlier in the same tick.
        if (angle != lastAngle || s != lastState)
        {
            // select best available angle
            frameIndex = (byte)GameCanvas.angleToIndex(angle, frames.length, hasStateFlag(0x1000000));
        }
    }

    /**
     * On layer 2 the ground set altFrames is drawn if it exists; on other layers frames are drawn
     * only when the layer matches this Actor's own layer.
     */
    protected final void draw(Painter g, byte layer)
    {
        // early returns
        if (2 == layer && null == altFrames)
        {
            return;
        }
        if (layer != this.layer && layer != 2)
        {
            return;
        }
        if (null == frames)
        {
            return;
        }

        // The same frameIndex picks the direction in both sets, so altFrames needs at least as
        // many directions as frames.
        short f[] = (2 != layer) ? frames[frameIndex] : altFrames[frameIndex];
        if (0 == f.length)
        {
            return;
        }

        // frameTimer is mapped proportionally onto the sequence: 4 frames, duration 400 and timer
        // 250 give entry 250 * 4 / 400 = 2.
        short frame = f[frameTimer * f.length / frameDuration];
        boolean belowGround;

        // position is changed for the ground copy, so it is saved in tmpVecI and put back at the
        // end. The restore must stay after every use of position in this method.
        GameCanvas.copyVector(tmpVecI, position);
        if (layer == 2)
        {
            // the second frame set is drawn on the ground
            position[2] = 0;
        }
        // calculate the screen position of this frame
        getPosition(tmpVecC, 1);

        // Height below zero means the Actor is sunk below ground level.
        belowGround = (position[2] < 0);

        if (belowGround)
        {
            // temporarily restrict the clipping-area
            GameCanvas.saveClip(g, boxA);
            // The clip is this frame's bounds moved by position[2] >> 12 screen pixels, so the
            // part of the sunken frame outside it is cut off.
            GameCanvas.frameBounds(frame, tmpVecC[0], tmpVecC[1] + (position[2] >> 12), boxB, 0);
            GameCanvas.setClip(g, boxB);
        }

        // draw this frame
        GameScreen.drawFrame(g, frame, tmpVecC[0], tmpVecC[1]);

        if (belowGround)
        {
            // restore regular clipping again
            GameCanvas.restoreClip(g, boxA);

        }
        GameCanvas.copyVector(position, tmpVecI); // restore original position
    }

    /**
     * Linear search of stateAnims by unmapped state; 0 if the kind has no animation for it.
     * Deaths, pushed states and posted events are timed with it.
     */
    public final int frameDuration(int spriteState)
    {
        for (int i = 0; i < definition.stateAnims.length; i++)
        {
            if (spriteState == definition.stateAnims[i][0])
            {
                return definition.stateAnims[i][3];
            }
        }
        return 0;
    }

    /**
     * Creating the map as the identity keeps all other states unchanged; clearing lastState forces
     * updateFrame to reload even though the state id did not change. origState must be below 34.
     */
    public final void setFrameMapping(int origState, int newState)
    {
        if (null == frameMap)
        {
            frameMap = new int[34];
            for (int i = 0; i < frameMap.length; i++)
            {
                frameMap[i] = i;
            }
        }
        frameMap[origState] = newState;
        lastState = 0;
        updateFrame(0);
    }

    /**
     * Without a map every state shows its own animation.
     */
    public final int mapFrame(int spriteState)
    {
        if (null == frameMap)
        {
            return spriteState;
        }
        return frameMap[spriteState];
    }

    // MOVEMENT-FUNCTIONS (affecting actor's position)

    public final boolean tryMove(int ms)
    {
        // check for obstacles between last and current position
        if (sweepMove(lastPosition, position, tmpVecI, -1, 0) <= 0)
        {
            // A free sweep keeps the move as made; update runs this after hunting and physics, so
            // any of their steps that crosses an obstacle is cut back here.
            return true; // no obstacle
        }

        // remember the part of the move that was blocked
        GameCanvas.sub(tmpVecA, position, tmpVecI);
        // alter our current position to where we actually reached
        setPosition2(tmpVecI);

        // At this point position holds the last free point and tmpVecA the blocked rest of the
        // move. stopped stays true unless a diagonal covers its whole share, and only then is
        // onMoveEnd (velocity reset and state change) skipped.
        boolean stopped = true;
        // try to slide along one of the diagonal directions
        if (definition.slidesAlongWalls)
        {
            // Each diagonal pointing partly along the blocked rest is tried by projecting that
            // rest onto it and sweeping from the last free point; the slide that leaves the least
            // distance wins.
            int i, range, left;

            int min = Integer.MAX_VALUE;
            for (i = 0; i < corners.length; i++)
            {
                // range is the blocked rest projected on this diagonal; only a positive
                // projection, a diagonal pointing partly the same way, is tried.
                range = GameCanvas.dot(corners[i], tmpVecA);
                if (range > 0)
                {
                    // tmpVecJ first holds the slide offset; sweepMove then overwrites it with the
                    // point actually reached from tmpVecI.
                    GameCanvas.scale(tmpVecJ, corners[i], range);
                    GameCanvas.add(tmpVecE, tmpVecI, tmpVecJ);
                    left = sweepMove(tmpVecI, tmpVecE, tmpVecJ, -1, 0);

                    // A slide is kept only if it got somewhere (less left than its own length) and
                    // beats earlier slides; one that covers its full length ends the search.
                    if (left < range && left < min)
                    {
                        setPosition2(tmpVecJ);
                        min = left;
                        if (0 == left)
                        {
                            stopped = false;
                            break;
                        }
                    }
                }
            }
        }
        // A blocked move with no complete slide ends the walk through onMoveEnd.
        if (stopped)
        {
            onMoveEnd();
        }
        // False is returned whenever an obstacle was met, even when a slide moved the Actor on.
        return false;
    }

    /**
     * Samples the straight move from a to b in steps no longer than the smaller tile side. Returns
     * the distance still left when the first sample collides, or 0 if none does. When given,
     * finalLocation ends on the last free sample, or on a itself if the first sample is blocked.
     * extraMask is ORed into the collision mask.
     */
    public final int sweepMove(int a[], int b[], int finalLocation[], int bodyType, int extraMask)
    {
        // don't bother with moves of no length
        if (a[0] == b[0] && a[1] == b[1])
        {
            // Equal x and y mean no samples at all; height differences alone never collide.
            return 0;
        }

        // calculate total distance
        int distX = a[0] - b[0], distY = a[1] - b[1];
        int dist = GameCanvas.distance(distX, distY);
        // use the smallest square-size for collision detection
        int squareSize = Math.min(GameScreen.current.cellWidth, GameScreen.current.cellHeight);
        // calculate how many iterations we need to perform for the entire length
        int iterations = (dist + squareSize - 1) / squareSize;

        Object hit;

        if (null != finalLocation)
        {
            GameCanvas.copyVector(finalLocation, a);
        }
        for (int i = 1; i <= iterations; i++)
        {
            GameCanvas.interpolate(tmpVecC, a, b, 0, iterations, i);
            // Collision mode 1 is set only around this query and put back to 0 right after, so
            // other lookups use mode 0.
            GameScreen.setCollisionMode(definition.slidesAlongWalls ? 1 : 0);
            hit = GameScreen.current.findAt(tmpVecC[0], tmpVecC[1], definition.radius, true, true, this, bodyType, definition.collisionMask | extraMask);
            GameScreen.setCollisionMode(0);
            if (null != hit)
            {
                if (hit instanceof GameScreen)
                {
                    // A wall hit is ignored when the wall's hit type has its bit set in passMask.
                    if (0 != (definition.passMask & (1 << GameScreen.hitType)))
                    {
                        // walls may be passed
                        hit = null;
                    }
                }
            }
            if (null != hit)
            {
                // we have encountered something, return remaining distance
                return dist - (i - 1) * dist / iterations;
            }
            // save this position for later use (if necessary)
            if (null != finalLocation)
            {
                GameCanvas.copyVector(finalLocation, tmpVecC);
            }
        }

        // no hit
        return 0;
    }

    /**
     * The velocity is stopped first; Actors without abilities 7, 8 and 10 go idle, the others go
     * through setDefaultState, which idles a path walker and puts a leaper into its strike step.
     */
    protected final void onMoveEnd()
    {
        resetVelocity();
        if (!hasAbility(7) && !hasAbility(8) && !hasAbility(10))
        {
            // reset to standing-position
            setStateId(definition.idleState());
            return;
        }
        setDefaultState();
    }

    // DEPLOY-FUNCTIONS

    protected final void tickSpawn(int ms)
    {
        // Runs once per attach: after the spawn request, phase 1000 makes updateTarget detach.
        if (1 != phase)
        {
            return;
        }

        // The spawner's own counter cycles the slot number: with spawnInfo[0] = 3, successive
        // calls give 1, 2, 0, 1 and so on.
        int s = ++target.phaseCounter % target.definition.spawnInfo[0];

        // spawn new minion
        GameScreen.current.postEvent(0, -1, 17, target.index, s);
        // check if we should spawn an effect too
        int ef;

        // A negative spawnInfo[1] means no effect; otherwise the spawner waits for the length of
        // the effect's current animation.
        if ((ef = target.definition.spawnInfo[1]) >= 0)
        {
            Actor e = GameScreen.current.spawnActor(ef, false, 0, target.position);
            target.waitTimer = e.frameDuration(e.currentState());
        }

        phase = 1000;
    }

    /**
     * Phase 1 copies the spawner's path and starts walking it with ability 2 off; phase 2 walks
     * until the end, then restores ability 2 and state 1 and ends the attach with phase 1000.
     */
    protected final void updateDeploy(int ms)
    {
        switch (phase)
        {
            case 1:
                // Without a spawner path the phase stays 1 and is retried every tick.
                if (null == target.path)
                {
                    return;
                }
                // copy the spawner's path
                path = new int[target.path.length][5];
                // The spawner's waypoint rows are copied into this path. Type 9 shifts them so the
                // path starts here; other types replace the first point with our own position.
                for (int i = 0; i < path.length; i++)
                {
                    System.arraycopy(target.path[i], 0, path[i], 0, 5);
                }

                if (target.definition.type == 9)
                {
                    // move the whole path to our position
                    GameCanvas.sub(tmpVecF, position, path[0]);
                    for (int i = 0; i < path.length; i++)
                    {
                        GameCanvas.add(path[i], path[i], tmpVecF);
                    }
                }
                else
                {
                    // start the path at our own position
                    final int p[] = new int[5];
                    p[3] = 1;
                    p[0] = position[0];
                    p[1] = position[1];
                    p[2] = position[2];
                    path[0] = p;
                }

                // Recomputes running lengths because the first point changed, and restarts
                // progress at 0.
                recomputePathLength();

                setAngle(pathHeading());
                // With ability 2 off, update skips tryMove, so the walk along the copied path is
                // not swept for obstacles.
                setAbility(2, false);
                setStateId(definition.mapState(target.definition.actionState));
                speed = definition.speed;

                phaseCounter = 0;

                phase++;
                return;
            case 2:
                // continue walking until we've reached the end of the path
                if (0 != phaseTime || 0 != getNextState())
                {
                    return;
                }
                if (followPath(ms))
                {
                    setAbility(2, true);
                    setStateId(1);
                    phase = 1000;
                    return;
                }
                // Type 10 spawners make the Actor face the current segment; other kinds keep the
                // heading of the whole path set in phase 1.
                if (10 == target.definition.type)
                {
                    setAngle(segmentHeading(pathProgress));
                }
                break;
        }
    }

    /**
     * Jump for type 10 targets: phaseTime 0 waits for key 8 while the screen is idle at stage 3,
     * and phaseTime 1 raises height to 65536 and brings it back to 0.
     */
    protected final void updateCharge(int ms)
    {
        if (10 != target.definition.type)
        {
            return;
        }
        switch (phaseTime)
        {
            case 0:
                if (GameScreen.current.isBusy() || 3 != GameScreen.current.stage)
                {
                    return;
                }
                if (!isKeyDown(8))
                {
                    return;
                }
                // rise for half of the jump animation
                phaseTime++;
                // phaseCounter is the time for one half of the jump, and its sign gives the
                // direction: a 600 ms jump animation gives 300, so a 30 ms tick lifts by 65536 *
                // 30 / 300 = 6553.
                phaseCounter = frameDuration(13) / 2;
                setNextState(13);
                return;
            case 1:
                // A tick longer than phaseCounter can jump past either end in one step; the clamps
                // below catch that.
                position[2] += 65536 * ms / phaseCounter;
                if (position[2] >= 65536)
                {
                    position[2] = 65536;
                    // reverse
                    phaseCounter = -phaseCounter;
                }
                else if (position[2] <= 0)
                {
                    position[2] = 0;
                    // Back on the ground the jump is ready to start again on the next press.
                    phaseTime = 0;
                }
                break;
        }
    }

    /**
     * Draws marker frame 452 at the target's position projected onto the straight line from its
     * first to its last path point, only on layer 2 and only for types 9 and 39.
     */
    protected final void drawTrail(Painter g, byte layer)
    {
        if (2 != layer || null == target)
        {
            return;
        }
        if (9 != definition.type && 39 != definition.type)
        {
            return;
        }

        // only the 2D direction of the path is needed
        tmpVecF[2] = 0;
        GameCanvas.sub(tmpVecF, target.path[target.path.length - 1], target.path[0]);
        final int len = GameCanvas.length(tmpVecF);

        // Direction is made unit-length, so the target's first and last path points must differ.
        GameCanvas.divide(tmpVecF, tmpVecF, len);

        GameCanvas.sub(tmpVecG, target.position, target.path[0]);
        // dist is how far along that line the target has come, so points off the line are pulled
        // onto it.
        int dist = GameCanvas.dot(tmpVecG, tmpVecF);

        // project the target's position onto the path
        GameCanvas.interpolate(tmpVecH, target.path[0], target.path[target.path.length - 1], 0, len, dist);

        GameCanvas.drawFrame(g, 452, GameScreen.entityScreenX(tmpVecH), GameScreen.entityScreenY(tmpVecH));
    }

    // ORBIT-FUNCTIONS
    protected final void beginPatrol()
    {
        // The target's second path point gives the start position in x and y and the number of
        // rounds in its mode field.
        final int phaseInfo[] = target.path[1];

        // Both orbit angles start at 360304, the upper edge of the second window isVulnerable
        // accepts, so the first window still lies ahead.
        prevOrbitAngle = phaseTime = 360304;
        target.phaseTime = 0;
        roundCount = phaseInfo[3];
        phaseCounter = roundCount;
        flipped = false;

        orbitSpeed = 205783;
        flashLeft = 0;
        // Action bit 2 makes updateWalkPath walk to the start point; phase 1 of updateScript waits
        // until that bit is cleared again.
        actionFlags = 2;
        walkTo(phaseInfo[0], phaseInfo[1]);
    }

    /**
     * Press game against the target: 1 walks into place; 2 waits for the marker to enter a window;
     * 3 moves both Actors along short paths until they finish; 4 is a timed pause; 5 to 7 play a
     * strike in which this Actor walks away and the target then walks back.
     */
    protected final void updateScript(int ms)
    {
        switch (phase)
        {
            case 1:
                if (0 != actionFlags)
                {
                    // still walking to the start position
                    break;
                }
                faceTo(target.position);
                target.faceTo(position);
                // Clears bit 1, which a key 8 press in phase 2 sets and which makes addHealth
                // ignore damage.
                flags &= ~1;
                setStateId(2);
                target.setStateId(1);
                phase = 2;
                break;
            case 2:
                // Each time the marker is inside a window, both Actors get a short path along the
                // line from the target to this Actor, and one round is used up.
                if (isVulnerable())
                {
                    placeAround(this, 65536);
                    placeAround(target, 65536);

                    phaseCounter--;
                    checkFlip();

                    // When exactly half the rounds are left, a cooldown pause replaces the usual
                    // step into phase 3.
                    if (phaseCounter == roundCount / 2)
                    {
                        beginCooldown();
                        phase = 4;
                    }
                    else
                    {
                        target.setStateId(9);
                        phase = 3;
                    }

                    // The marker speeds up by 6553 every round.
                    orbitSpeed += 6553;

                    // Without flag 1, that is without an earlier key 8 press, the window costs 8
                    // health; every second such hit starts the strike.
                    if (!hasStateFlag(0x01))
                    {
                        addHealth(-8, true);
                        if (countHit())
                        {
                            phase = 5;
                            return;
                        }
                    }
                    break;
                }
                // A key 8 press outside a window sets flag 1, which makes addHealth ignore damage,
                // and records the marker angle for the press icon.
                if (isKeyDown(8))
                {
                    flags |= 1;
                    setStateId(7);
                    flashLeft = 500;
                    pressAngle = prevOrbitAngle;
                    spawnHitEffect();
                }
                break;
            case 3:
                // In phase 3 a key 8 press inside a window clears flag 1 first, so the 8 damage
                // counts, and every second such hit starts the strike.
                if (isVulnerable())
                {
                    if (isKeyDown(8))
                    {
                        flags &= ~1;
                        setStateId(2);
                        addHealth(-8, true);
                        flashLeft = 500;
                        pressAngle = prevOrbitAngle;
                        if (countHit())
                        {
                            phase = 5;
                        }
                    }
                    break;
                }
                // The round ends when both short paths are done: with no rounds left the patrol
                // ends with flag 0x100 on the target and trigger 12; otherwise phase 2 waits for
                // the next window.
                if (atPathEnd() && target.atPathEnd())
                {
                    flags &= ~1;
                    setStateId(2);
                    target.setStateId(1);
                    if (phaseCounter <= 0)
                    {
                        phase = 1000;
                        target.flags |= 0x100;
                        GameScreen.current.checkTriggerAt(-1, 12, 0, 0);
                    }
                    else
                    {
                        phase = 2;
                    }
                }
                break;
            case 4:
                // The pause from beginCooldown lasts as long as waitTimer runs.
                if (waitTimer > 0)
                {
                    break;
                }
                phase = 3;
                break;
            case 5:
                beginStrike();
                phase = 6;
                break;
            case 6:
                // This Actor walks its strike path while the target's 2000 ms waitTimer from
                // beginStrike runs.
                followPath(ms);
                if (0 == target.waitTimer)
                {
                    endStrike();
                    phase = 7;
                    return;
                }
                break;
            case 7:
                // The target walks its own path back; then the rounds continue in phase 3.
                if (target.followPath(ms))
                {
                    target.setStateId(1);
                    phase = 3;
                }
                break;
        }
    }

    /**
     * Moves the orbit marker while the patrol is past phase 1 and below phase 4, and in phase 3
     * moves both Actors along their paths; in phases 4 and up the marker stands still.
     */
    protected final void updateCooldown(int ms)
    {
        if (phase <= 1 || isFinished())
        {
            return;
        }
        flashLeft = Math.max(flashLeft - ms, 0);

        // prevOrbitAngle keeps the angle from before this tick's advance, so isVulnerable and the HUD
        // use the previous angle. The angle grows by orbitSpeed scaled by the elapsed time.
        int dt = GameCanvas.toFixed(0, ms, 1000);
        prevOrbitAngle = phaseTime;
        phaseTime += GameCanvas.fixedMul(dt, orbitSpeed);
        // restart if necessary
        phaseTime %= 411776;
        switch (phase)
        {
            case 3:
                followPath(ms);
                target.followPath(ms);
                break;
        }
    }

    /**
     * Pauses the patrol for 1000 ms in state 7 with the target idle; updateScript phase 4 then
     * moves on to phase 3.
     */
    protected final void beginCooldown()
    {
        waitTimer = 1000;
        phase = 4;
        setStateId(7);
        target.setStateId(1);
    }

    /**
     * Phases 4 and up (pause, strike, end) freeze the marker in updateCooldown.
     */
    protected final boolean isFinished()
    {
        if (phase >= 4)
        {
            return true;
        }
        return false;
    }

    // returns true on every second hit
    protected final boolean countHit()
    {
        // The hitCount is static, so hits from every patrol sequence count together.
        hitCount++;
        // Only the second call in a row returns true and starts over from 0.
        if (2 == hitCount)
        {
            hitCount = 0;
            return true;
        }
        return false;
    }

    /**
     * switchState drops any state on top before state 30; the target gets a 2000 ms wait that
     * phase 6 watches, and this Actor a path three times the round step (196608 against 65536).
     */
    protected final void beginStrike()
    {
        switchState(30, true);
        target.setStateId(1);
        target.setNextState(19);
        target.waitTimer = 2000;
        placeAround(this, 196608);
    }

    /**
     * The target walks a path as long as this Actor's strike path, and the rounds left shrink by
     * fromFixed(196608).
     */
    protected final void endStrike()
    {
        setStateId(2);
        target.switchState(3, true);
        placeAround(target, 196608);

        phaseCounter -= GameCanvas.fromFixed(196608);
    }

    /**
     * The effect needs a positive phaseTime on the target, a positive random(2) and an effect id
     * on the target's kind.
     */
    protected final void spawnHitEffect()
    {
        if (target.phaseTime > 0 && GameCanvas.random(2) > 0 && target.definition.effectId > -1)
        {
            GameScreen.spawnEffect(target.definition.effectId, target.position, null);
        }
    }

    /**
     * Drawn in screen coordinates between restoreViewport and applyViewport: the centre icon (443,
     * or 444 once flipped) at (208, 32), the press icon while flashLeft runs, and the marker at
     * the previous orbit angle.
     */
    protected final void drawOverlay(Painter g)
    {
        if (0 == phase)
        {
            return;
        }

        GameScreen.current.restoreViewport(g);
        GameCanvas.drawFrame(g, flipped ? 444 : 443, 208, 32);
        if (flashLeft > 0)
        {
            drawOrbitIcon(g, pressAngle, 440);
        }
        drawOrbitIcon(g, prevOrbitAngle, 445);
        GameScreen.current.applyViewport(g);
    }

    /**
     * The icon sits on a 24-pixel circle around (208, 32); sine is subtracted from y, so a
     * positive sine moves the icon to smaller y.
     */
    protected final void drawOrbitIcon(Painter g, int iconAngle, int baseIcon)
    {
        // place the icon on a circle around the center icon
        int radius = GameCanvas.toFixed(24);
        int dx = GameCanvas.fixedMul(radius, GameCanvas.cos(iconAngle));
        int dy = GameCanvas.fixedMul(radius, GameCanvas.sin(iconAngle));

        GameCanvas.drawFrame(g, baseIcon, 208 + GameCanvas.fromFixed(dx), 32 - GameCanvas.fromFixed(dy));
    }

    /**
     * With 411776 per turn, the windows lie strictly between 51472 and 154416 and between 257360
     * and 360304, one eighth to three eighths and five eighths to seven eighths of a turn; flipped
     * swaps open and closed.
     */
    protected final boolean isVulnerable()
    {
        boolean enabled = (prevOrbitAngle > 51472 && prevOrbitAngle < 154416)
                || (prevOrbitAngle > 257360 && prevOrbitAngle < 360304);

        // invert if we're currently flipped
        return flipped ? !enabled : enabled;
    }

    /**
     * Once at most half the rounds are left, the orbit restarts at 0 and the windows invert;
     * flipped stays set until beginPatrol clears it.
     */
    protected final void checkFlip()
    {
        if (!flipped && phaseCounter <= roundCount / 2)
        {
            phaseTime = prevOrbitAngle = 0;
            flipped = true;
        }
    }

    protected final void placeAround(Actor mover, int scale)
    {
        // The direction runs from this.target to this
        // Actor, scaled to length scale, and mover gets a two-point path that far from
        // its own position. The two centres must differ in x or y, or the division is by a zero
        // length.
        GameCanvas.sub(tmpVecB, position, this.target.position);
        GameCanvas.scale(tmpVecB, tmpVecB, GameCanvas.fixedDiv(scale, GameCanvas.distance(tmpVecB[0], tmpVecB[1])));
        mover.setRelativePath(tmpVecB[0], tmpVecB[1]);
        // The mover's speed is reset to its kind's speed so it walks the new path.
        mover.speed = mover.definition.speed;
    }

    /**
     * Command 26 sets the orbit angle directly; other codes return false so the next handler in
     * handleCommand can try them.
     */
    protected final boolean handlePatrolCommand(int code, int param, int lastParamValue)
    {
        switch (code)
        {
            case 26:
                phaseTime = param;
                return true;

        }
        return false;
    }

    /**
     * The target starts walking its own path at its kind's speed, and the prompt is cleared so
     * updateAbsorb can create a new one near the target.
     */
    protected final void beginAbsorb()
    {
        target.speed = target.definition.speed;
        target.recomputePathLength();
        inputSequence = null;
        faceTo(target.position);
    }

    protected final void updateAbsorb(int ms)
    {
        if (phase < 1)
        {
            return;
        }
        // If the target finishes its path first, it is removed through finishAbsorb without any
        // health change here.
        if (target.atPathEnd())
        {
            finishAbsorb();
            return;
        }
        switch (phase)
        {
            case 1:
                // The overlay is created once per approach, within 458752 of the target. On
                // contact, overlay state 1 counts as success and any other state costs this Actor
                // its full max health. inputSequence is cleared either way.
                if (null == inputSequence && GameCanvas.distance(position, target.position) < 458752)
                {
                    if (-1 == target.definition.overlaySlot)
                    {
                        inputSequence = GameScreen.newAnimState(1350, 2, 0);
                    }
                    else
                    {
                        inputSequence = GameScreen.newAnimStateFull(1350, 1, target.definition.overlaySlot, 0);
                    }
                }
                // The prompt's outcome is read only on contact with the target's body.
                if (collides(target))
                {
                    if (1 == GameScreen.animStateOutcome(inputSequence))
                    {
                        setNextState(target.definition.actionState);
                        if (target.definition.finishAtOnce)
                        {
                            finishAbsorb();
                        }
                        else
                        {
                            phase = 2;
                        }
                    }
                    else
                    {
                        // The damage equals the target kind's maximum health, not this Actor's.
                        addHealth(-target.definition.maxHealth(), true);
                        finishAbsorb();
                    }
                    inputSequence = null;
                }
                break;
        }
    }

    /**
     * Steps the prompt animation and moves the target every tick until the absorb ends with phase
     * 1000.
     */
    protected final void tickAbsorb(int ms)
    {
        if (phase < 1 || 1000 == phase)
        {
            return;
        }
        if (null != inputSequence)
        {
            GameScreen.stepAnimState(ms, inputSequence);
        }
        target.followPath(ms);
    }

    /**
     * Nothing is drawn once the prompt's outcome is 2.
     */
    protected final void drawAbsorb(Painter g)
    {
        if (null != inputSequence && 2 != GameScreen.animStateOutcome(inputSequence))
        {
            GameScreen.drawAnimation(g, inputSequence, (GameScreen.entityScreenX(position) + 20), GameScreen.entityScreenY(position), 4);
        }
    }

    /**
     * Neither kill nor die moves the target, so the effect appears where it died.
     */
    protected final void finishAbsorb()
    {
        target.kill();
        phase = 1000;
        GameScreen.spawnEffect(target.definition.effectId, target.position, null);
    }

    /**
     * The target's ability 0 is switched off, so update stops running updateFrame for it and draw
     * no longer renders it; trapTimer runs for a time scaled from screen setting 5.
     */
    protected final void beginTrap()
    {
        setStateId(target.definition.actionState);
        target.setAbility(0, false);
        trapTimer = GameScreen.current.startTimer(450, 14, GameCanvas.fixedMul(GameScreen.current.setting(5), 10000));
    }

    /**
     * Outcome 2 plays state 17, posts event 13 for the target after that animation and counts
     * counters[2]; outcome 1 runs trigger 13 on the target instead. Phase 3 has no case, so the
     * Actor stays attached until the target disappears or gains flag 8.
     */
    protected final void updateTrap(int ms)
    {
        // Checked before the switch, so a vanished target ends the trap in the same tick.
        if (target.hasStateFlag(8) || !GameScreen.current.actors.contains(target))
        {
            // target has disappeared
            phase = 1000;
        }
        switch (phase)
        {
            case 1:
                final int outcome = GameScreen.current.timerState(trapTimer);
                if (2 == outcome)
                {
                    setStateId(17);
                    GameScreen.current.postEvent(frameDuration(17), -1, 13, target.index, 0);
                    ++GameScreen.current.counters[2];
                    phase = 3;
                    break;
                }
                if (1 == outcome)
                {
                    GameScreen.current.checkTriggerAt(-1, 13, target.index, 1);
                    phase = 3;
                }
                break;
        }
    }

    protected final void tickTrap(int ms)
    {

        switch (phase)
        {
            case 1:
                // The timer advances, and this Actor's frame time then follows the timer's
                // progress.
                GameScreen.current.tickTimer(ms, trapTimer);
                // trapTimer[0] is read as thousandths of the animation: 250 with an 800 ms
                // animation gives frame time 200.
                frameTimer = trapTimer[0] * frameDuration / 1000;
                break;
        }
    }

    /**
     * Glyphs for keys 5 and 2: below the midpoint the key 5 glyph blinks, above it the key 2 glyph
     * blinks, and at exactly 500 neither is drawn. A held key draws its glyph in style 2.
     */
    protected final void drawTrap(Painter g)
    {
        if (GameScreen.current.isHudHidden())
        {
            return;
        }
        switch (phase)
        {
            case 1:
                GameScreen.current.restoreViewport(g);
                if (trapTimer[0] < 500)
                {
                    if (GameScreen.isBlinkOn())
                    {
                        GameScreen.drawGlyph(g, 155, 150, 3, isKeyDown(5) ? 2 : 0);
                    }
                    GameScreen.drawGlyph(g, 95, 150, 2, isKeyDown(2) ? 2 : 0);
                }
                else if (trapTimer[0] > 500)
                {
                    GameScreen.drawGlyph(g, 155, 150, 3, isKeyDown(5) ? 2 : 0);
                    if (GameScreen.isBlinkOn())
                    {
                        GameScreen.drawGlyph(g, 95, 150, 2, isKeyDown(2) ? 2 : 0);
                    }
                }
                GameScreen.current.applyViewport(g);
                break;
        }
    }

    /**
     * Without key 8 at attach time, only waitTimer is set to 200, which keeps drawGrabPrompt
     * drawing while it runs.
     */
    protected final void beginGrab()
    {
        if (isKeyDown(8))
        {

            if (null != target.contacts && 0 != target.contacts.length)
            {
                // If grabbed is still null after startGrab, the code falls through and ends the
                // grab with phase 1000.
                GameScreen.current.startGrab();
                target.setAbility(15, false);
                setAbility(2, false);

                if (null != GameScreen.current.grabbed)
                {
                    // walk to the first contact-point
                    walkTo(target.contacts[0][0], target.contacts[0][1]);
                    return;
                }
            }
            // no contacts defined: end the grab
            phase = 1000;
            return;
        }
        waitTimer = 200;
    }

    /**
     * Gives back the abilities taken in beginGrab and clears the screen's grabbed Actor.
     */
    protected final void endGrab()
    {
        setAbility(2, true);
        target.setAbility(15, true);
        GameScreen.current.grabbed = null;
    }

    /**
     * Walks to the first contact, plays state 24 facing the grabbed Actor, fires the default
     * attack at it, waits for that attack's state to end, then walks to the target and finishes.
     */
    protected final void updateGrab(int ms)
    {
        switch (phase)
        {
            case 1:
                if (0 != getNextState())
                {
                    return;
                }
                if (followPath(ms))
                {
                    phase++;
                    if (null != GameScreen.current.grabbed)
                    {
                        faceTo(GameScreen.current.grabbed.position);
                    }
                    setNextState(24);
                    return;
                }
                break;
            case 2:
                if (24 != currentState())
                {
                    phase++;
                    if (null != GameScreen.current.grabbed)
                    {
                        shootAt(GameScreen.current.grabbed.position, 0);
                        return;
                    }
                }
                break;
            case 3:
                // defaultAttack()[8] is the state shoot plays on top, so this waits for that
                // animation to end.
                if (defaultAttack()[8] != currentState())
                {
                    phase++;
                    walkTo(target.position[0], target.position[1]);
                    return;
                }
                break;
            case 4:
                if (0 != getNextState())
                {
                    return;
                }
                if (followPath(ms))
                {
                    phase = 1000;
                }
                break;
        }
    }

    protected final void drawGrabPrompt(Painter g)
    {
        // targetCandidate is non-null here, because drawInteraction checks it before calling.
        if (null != GameScreen.current.grabbed || false == GameScreen.current.promptsEnabled || targetCandidate.hasStateFlag(1048576) || (0 != phase && 0 == waitTimer))
        {
            return;
        }

        int x = GameScreen.entityScreenX(position), y = GameScreen.entityScreenY(position) - 15;

        // Button 2 places the glyph 20 pixels left of the Actor, other buttons 20 pixels right.
        if (2 == targetCandidate.definition.promptButton)
        {
            x -= 20;
        }
        else
        {
            x += 20;
        }
        // Style 2 while a grab runs, otherwise blinking between 1 and 0.
        GameScreen.drawGlyph(g, x, y, targetCandidate.definition.promptButton, (0 != phase ? 2 : GameScreen.isBlinkOn() ? 1 : 0));
    }

    /**
     * Phase 0 marks the target with flag 0x100 as soon as it moves away; phase 1 starts a hop
     * toward the target's first path point; phase 2 moves forward at 262144 per second and up then
     * down like updateCharge, ending on landing.
     */
    protected final void updateThrow(int ms)
    {
        switch (phase)
        {
            case 0:
                if (GameCanvas.distance(position, target.position) > GameCanvas.distance(position, target.lastPosition))
                {
                    // target is moving away from us
                    target.flags |= 0x100;
                    return;
                }
                break;
            case 1:
                // The hop lasts one full jump animation: half up, half down.
                phaseCounter = frameDuration(13) / 2;
                setNextState(12);
                faceTo(target.path[0]);
                phase = 2;
                return;
            case 2:
                // move forward in the direction we are facing
                GameCanvas.fromAngle(tmpVecC, angle, 262144 * ms / 1000);
                GameCanvas.add(position, position, tmpVecC);
                position[2] += 65536 * ms / phaseCounter;

                if (position[2] >= 65536)
                {
                    position[2] = 65536;
                    // reverse motion
                    phaseCounter = -phaseCounter;
                    return;
                }
                if (position[2] <= 0)
                {
                    position[2] = 0;
                    target.flags |= 0x100;
                    phase = 1000;
                    phaseTime = 0;
                }
                break;
        }
    }

    /**
     * Each tick places this Actor on the line from offset to a point raised above the target, at
     * the fraction (phaseTime/1000) squared: phaseTime 500 gives 250 thousandths, so the motion
     * starts slowly and speeds up.
     */
    protected final void tickThrow(int ms)
    {
        if (phase <= 0)
        {
            return;
        }
        // fly on an arc from the start offset to the target
        target.position[2] = -196608;
        GameCanvas.interpolate(position, offset, target.position, 0, 1000, phaseTime * phaseTime / 1000);
        target.position[2] = 0;
        setStateId(33);
    }

    /**
     * phaseTime rises 1.5 per ms up to 1000, which takes about 667 ms; while rising, waitTimer is
     * held at 2000, so after arriving the Actor waits 2000 ms before phase 1000.
     */
    protected final void updateFlight(int ms)
    {
        if (phase <= 0)
        {
            return;
        }

        phaseTime += ms * 1500 / 1000;
        phaseTime = Math.min(phaseTime, 1000);
        if (1000 == phaseTime)
        {
            if (0 == waitTimer)
            {
                phase = 1000;
            }
        }
        else
        {
            waitTimer = 2000;
        }
    }

    public final void updateHunt(int ms)
    {
        // Only Actors without flag 8 and in mode 2 hunt.
        if (hasStateFlag(8) || 2 != mode)
        {
            return;
        }

        boolean isTargetDecoy = (hasStateFlag(8192));
        boolean hasDecoy = false;
        if (null != target)
        {
            hasDecoy = (target.hasStateFlag(8388608));
        }

        // A new candidate is sought when there is no target, or when this Actor has flag 8192 and
        // its target lacks flag 8388608.
        if (null == target || (isTargetDecoy && !hasDecoy))
        {
            targetCandidate = null;

            int i;

            final Vector v = GameScreen.current.actors;
            final int size = v.size();
            // targetCandidate becomes the first interesting Actor in list order, not the closest one.
            for (i = 0; i < size; i++)
            {
                final Actor candidate = (Actor) v.elementAt(i);
                if (candidate == this)
                {
                    continue;
                }
                if (isInteresting(candidate))
                {
                    targetCandidate = candidate;
                    break;
                }
            }
        }
        final Actor prevTarget = target;
        updateTarget(ms);
        // Free walking from input happens only when there was no target before this tick and none
        // after it.
        if (null == target && null == prevTarget)
        {
            // no target yet? walk around!
            updateWalk(ms);
        }
    }

    /**
     * Moves by the input direction at the kind's speed; nothing here checks the step, and tryMove,
     * when ability 2 is on, sweeps it later in update.
     */
    protected final void updateWalk(int ms)
    {
        if (0 == definition.speed || GameScreen.current.inputLocked || hasStateFlag(16384))
        {
            return;
        }
        int a = GameScreen.current.inputAngle();
        // Integer.MIN_VALUE from inputAngle means no direction is pressed.
        if (Integer.MIN_VALUE == a || hasStateFlag(128) || GameScreen.current.isBusy())
        {
            setStateId(definition.idleState());
            return;
        }

        setAngle(a);
        // Speed 200 per second and a 50 ms tick give a step of length 10 in the input direction,
        // left in GameCanvas.velocityX and velocityY.
        GameCanvas.computeVelocity(a, definition.speed * ms / 1000);
        setPosition(position[0] + GameCanvas.velocityX, position[1] + GameCanvas.velocityY, position[2]);
        setStateId(definition.walkState());
    }

    protected final boolean isInteresting(Actor candidate)
    {
        if (GameScreen.current.isCutscene())
        {
            return false;
        }
        if (candidate.hasStateFlag(8))
        {
            // inactive candidate
            return false;
        }
        // Flag 256 excludes the candidate unless flag 1024 is also set.
        if (candidate.hasStateFlag(256) && !candidate.hasStateFlag(1024))
        {
            return false;
        }
        switch (candidate.definition.type)
        {
            // Types 43 and 75 count only while their hit box or body overlaps this Actor.
            case 43:
                return candidate.overlaps(this);
            case 75:
                return candidate.overlaps(this);
        }

        // Candidates without abilities 11, 5 and 15 count only for absorb (16) or trap (18), or
        // for throw (22) when this Actor is within the candidate's radius.
        if (!candidate.hasAbility(11)
                && !candidate.hasAbility(5)
                && !candidate.hasAbility(15))
        {
            if (candidate.hasAbility(16)
                    || candidate.hasAbility(18))
            {
                return true;
            }
            if (candidate.hasAbility(22))
            {
                if (chebyshevDistance(candidate) < candidate.definition.radius)
                {
                    return true;
                }
            }
            return false;
        }
        // Others need a zero waitTimer and must be close: a Chebyshev gap below twice this radius
        // plus theirs (radii 10 and 6 give 26), or an overlap.
        if (0 == candidate.waitTimer && (chebyshevDistance(candidate)
                < 2 * definition.radius + candidate.definition.radius
                || candidate.overlaps(this)))
        {
            return true;
        }
        return false;

    }

    /**
     * Links both ways, clears the action bits so walking and leaping stop, then runs the begin
     * step chosen by the target's type or by the first of abilities 16, 18, 19 and 23 it has.
     */
    protected final void attachTarget()
    {
        phase = 1;
        phaseTime = 0;
        target.target = this;
        actionFlags = 0;

        switch (target.definition.type)
        {
            case 75:
                // The flight's start point is saved for tickThrow, and the flight costs 10 health
                // without the pain state.
                GameCanvas.copyVector(offset, position);
                addHealth(-10, false);
                break;
            default:
                {
                    if (target.hasAbility(16))
                    {
                        beginAbsorb();
                    }
                    else if (target.hasAbility(18))
                    {
                        beginTrap();
                    }
                    else if (target.hasAbility(19))
                    {
                        beginGrab();
                    }
                    else if (target.hasAbility(23))
                    {
                        beginPatrol();
                    }
                    break;
                }
        }
    }

    /**
     * Undoes what attachTarget set up, then clears both links, phase and phaseTime, so the next
     * attach starts fresh.
     */
    protected final void detachTarget()
    {
        switch (target.definition.type)
        {
            case 75:
                GameScreen.current.scrollMode = 2;

                // Type 75 moves this Actor to its own second-to-last path point, so the path needs
                // at least two points; lastPosition follows so no sweep crosses the jump.
                pointAt(path[path.length - 2][4], position, 0);
                GameCanvas.copyVector(lastPosition, position);
                setStateId(1);
                break;
            default:
                {
                    if (target.hasAbility(19))
                    {
                        endGrab();
                    }
                    break;
                }
        }

        target.target = null;
        phase = 0;
        phaseTime = 0;

        // remove targetCandidate target reference if it points to the old target
        if (targetCandidate == target)
        {
            targetCandidate = null;
        }
        target = null;
    }

    /**
     * targetCandidate must be non-null. Ability 5 candidates need key 1; key 8 accepts any other;
     * grab candidates without flag 1048576 also accept their prompt button's key (button 0 key 1,
     * 1 key 6, 2 key 2, 3 key 5).
     */
    protected final boolean wantsTarget()
    {
        if (GameScreen.current.isBusy())
        {
            return false;
        }
        if (targetCandidate.hasAbility(5))
        {
            return isKeyDown(1);
        }
        if (isKeyDown(8))
        {
            return true;
        }
        if (targetCandidate.hasAbility(19) && !targetCandidate.hasStateFlag(1048576))
        {
            switch (targetCandidate.definition.promptButton)
            {
                case 0:
                    return isKeyDown(1);
                case 1:
                    return isKeyDown(6);
                case 2:
                    return isKeyDown(2);
                case 3:
                    return isKeyDown(5);
            }
        }
        return false;
    }

    protected final void updateTarget(int ms)
    {
        final int prevPhase = phase;

        // A new candidate replaces the current target only when wanted or when it has flag 16; the
        // old target is detached first.
        if (null != targetCandidate && target != targetCandidate && (wantsTarget() || targetCandidate.hasStateFlag(16)))
        {
            if (null != target)
            {
                detachTarget();
            }
            target = targetCandidate;
            attachTarget();
            GameScreen.current.onTargetChanged();
        }
        if (null == target)
        {
            return;
        }

        // The interaction update runs only while the phase is below 1000, and the phase is kept
        // within 0 to 1000 afterwards.
        if (1000 != phase)
        {
            updateInteraction(ms);
            // insist on having valid phase
            phase = Math.max(0, Math.min(1000, phase));
        }

        switch (target.definition.type)
        {
            case 75:
                tickThrow(ms);
                break;
            case 76:

                // For type 76, once finished, this Actor is placed at the far end of the target's
                // path and the target lets go of it.
                if (phase == 1000)
                {
                    target.pointAt(target.pathLength, position);
                    GameCanvas.copyVector(lastPosition, position);
                    target.target = null;
                    setStateId(1);
                }
                break;
            default:
                {
                    if (target.hasAbility(15))
                    {
                        updateCharge(ms);
                    }
                    else if (target.hasAbility(16))
                    {
                        tickAbsorb(ms);
                    }
                    else if (target.hasAbility(18))
                    {
                        tickTrap(ms);
                    }
                    else if (target.hasAbility(23))
                    {
                        updateCooldown(ms);
                    }
                    break;
                }
        }

        // Detaches when the phase reached 1000, or when it fell to 0 this tick after being
        // positive.
        if (phase == 1000 || (phase == 0 && prevPhase > 0))
        {
            detachTarget();
            return;
        }
    }

    /**
     * Types 43, 75 and 76 have fixed handlers; other targets use the first matching ability in the
     * order 11, 15, 16, 18, 22, 19, 23, so that order decides for targets with several.
     */
    protected final void updateInteraction(int ms)
    {
        switch (target.definition.type)
        {
            case 43:
                updateScript(ms);
                break;
            case 75:
                updateFlight(ms);
                break;
            case 76:

                updateReel(ms);
                break;
            default:
                {
                    if (target.hasAbility(11))
                    {
                        tickSpawn(ms);
                    }
                    else if (target.hasAbility(15))
                    {
                        updateDeploy(ms);
                    }
                    else if (target.hasAbility(16))
                    {
                        updateAbsorb(ms);
                    }
                    else if (target.hasAbility(18))
                    {
                        updateTrap(ms);
                    }
                    else if (target.hasAbility(22))
                    {
                        updateThrow(ms);
                    }
                    else if (target.hasAbility(19))
                    {
                        updateGrab(ms);
                    }
                    else if (target.hasAbility(23))
                    {
                        updateScript(ms);
                    }
                    break;
                }
        }
    }

    protected final void drawInteraction(Painter g, byte layer)
    {
        // All interaction prompts and overlays are drawn on layer 4 only.
        if (layer != 4)
        {
            return;
        }
        if (null != target)
        {
            switch (target.definition.type)
            {
                case 76:

                    drawReelPrompt(g);
                    break;
                default:
                    {
                        if (target.hasAbility(16))
                        {
                            drawAbsorb(g);
                        }
                        else if (target.hasAbility(18))
                        {
                            drawTrap(g);
                        }
                        else if (target.hasAbility(22))
                        {
                            // A throw in progress returns here, which also skips the candidate
                            // prompt below.
                            if (0 != phase)
                            {
                                return;
                            }
                        }
                        else if (target.hasAbility(5))
                        {
                            drawReelPrompt(g);
                        }
                        else if (target.hasAbility(23))
                        {
                            drawOverlay(g);
                        }
                        break;
                    }
            }
        }
        // Candidates with flag 16 are attached without input by updateTarget, so no prompt is
        // shown for them.
        if (null == targetCandidate || targetCandidate.hasStateFlag(16))
        {
            return;
        }
        if (targetCandidate.hasAbility(19))
        {
            drawGrabPrompt(g);
        }
        else if (targetCandidate.hasAbility(5))
        {
            drawReelPrompt(g);
        }
        else if (target != targetCandidate)
        {
            // display prompt above head if we're not currently busy with it
            drawPrompt(g, 4, true);
        }
    }

    protected final void drawPrompt(Painter g, int type, boolean green)
    {
        getPosition(tmpVecJ, 1);
        // Style 1 when green and blink is on, 0 when green otherwise, 2 when not green.
        GameScreen.drawGlyph(g,
                tmpVecJ[0] + 20,
                tmpVecJ[1],
                type,
                (green ? GameScreen.isBlinkOn() : false) ? 1 : green ? 0 : 2);
    }

    public final boolean hasTarget()
    {
        if (null != target)
        {
            return true;
        }
        return false;
    }

    // general behavior
    public final boolean handleCommand(int code, int param, int lastParamValue)
    {

        // Generic codes are handled first; codes that break out or are not listed go on to the
        // ability handlers, and the method returns true in every case, including unknown codes.
        switch (code)
        {
            case 2:
                flashDuration = param;
                flashTimer = 0;
                return true;
            case 4:
                // Percent of max health: 25 with a max of 80 gives +20. A non-zero lastParamValue
                // interrupts with the pain state.
                addHealth(param * definition.maxHealth() / 100, 0 != lastParamValue);
                return true;
            case 5:
                flags |= param;
                return true;
            case 6:
                flags &= ~param;
                return true;
            case 7:
                if (hasStateFlag(8))
                {
                    return true;
                }
                // lastParamValue 0 replaces the base state; any other value plays the state on top.
                if (0 == lastParamValue)
                {
                    setStateId(param);
                }
                else
                {
                    setNextState(param);
                }
                updateFrame(0);
                return true;
            case 8:
                // Walks to the cell given by param and lastParamValue, converted by
                // offsetXFor/offsetYFor.
                startActionAt(2, param, lastParamValue);
                return true;
            case 9:
                setAngle(param);
                return true;
            case 12:
                {
                    final SpriteType d = GameScreen.current.spriteType(param);
                    if (null != d)
                    {
                        definition = d;
                        lastState = 0;
                    }
                    updateFrame(0);
                    return true;
                }
            case 13:
                // lastParamValue above 0 also makes the screen rebuild its actor lists.
                mode = (byte) param;
                if (lastParamValue > 0)
                {
                    GameScreen.current.refreshActors();
                }
                return true;
            case 14:
                // Teleports to a cell: triggers 5 and then 4 run at the new place, and
                // lastPosition is synced so tryMove does not sweep the jump.
                position[0] = GameScreen.offsetXFor(param, lastParamValue);
                position[1] = GameScreen.offsetYFor(param, lastParamValue);
                position[2] = 0;
                GameScreen.current.runTriggers((byte) 5);
                GameScreen.current.runTriggers((byte) 4);
                GameCanvas.copyVector(lastPosition, position);
                GameScreen.current.refreshActors();
                return true;
            case 16:
                // Starts or stops a 100 ms blink; flag 0x200 keeps update from ending it.
                if (0 != param)
                {
                    flags |= 0x200;
                    flashDuration = 100;
                }
                else
                {
                    flags &= ~0x200;
                    flashDuration = 0;
                }
                flashTimer = 0;
                return true;
            case 18:
                {
                    if (0 != param)
                    {
                        // Flag 0x80 stops walking and actions for Actors that read flag 128, so a
                        // live Actor is set idle at once.
                        flags |= 0x80;
                        if (!hasStateFlag(8))
                        {
                            setStateId(definition.idleState());
                            updateFrame(0);
                        }
                    }
                    else
                    {
                        flags &= ~0x80;
                    }
                    return true;
                }
            case 19:
                // Event 19 posted by a stop waypoint arrives here with param 0 and clears arrived,
                // so walking resumes.
                setArrived(param != 0);
                break;
            case 20:
                {
                    tmpVecH[0] = GameScreen.offsetXFor(param, lastParamValue);
                    tmpVecH[1] = GameScreen.offsetYFor(param, lastParamValue);
                    tmpVecH[2] = 0;
                    shootAt(tmpVecH, 0);
                    break;
                }
            case 21:
                GameScreen.spawnEffect(param, position, null);
                break;
            case 22:
                // Clears a plain walk, such as the one from beginPatrol, only when no other action
                // bit is set.
                if (2 == actionFlags)
                {
                    actionFlags = 0;
                }
                break;
            case 23:
                setFrameMapping(param, lastParamValue);
                return true;
            case 24:
                setShooting(param, lastParamValue);
                return true;
            case 25:
                // While locked, setStateId and setNextState change nothing.
                locked = param != 0;
                return true;
        }
        if (hasAbility(9) && handleDoorCommand(code, param, lastParamValue))
        {
            return true;
        }
        if (hasAbility(6) && handleShootCommand(code, param, lastParamValue))
        {
            return true;
        }
        if (hasAbility(23) && handlePatrolCommand(code, param, lastParamValue))
        {
            return true;
        }
        if (hasAbility(5) && handleLineCommand(code, param, lastParamValue))
        {
            return true;
        }
        return true;
    }

    /**
     * Stream format: a signed byte count, then per point a mode byte, two shorts converted to
     * world x and y, and an int that is skipped. Point 0 is the current position, so the Actor
     * must be placed before reading; later points keep height 0.
     */
    public final void readPath(DataInputStream in) throws IOException
    {
        short x, y;
        int i;

        // read number of points
        int pointCount = in.readByte();
        path = new int[pointCount+1][5];

        // initial entry in list is always own position
        final int p[] = path[0];

        p[3] = 1;
        p[0] = position[0];
        p[1] = position[1];
        p[2] = position[2];

        for (i = 1; i < path.length; i++)
        {
            final int q[] = path[i];

            // waypoint mode
            q[3] = in.readByte();

            x = in.readShort();
            y = in.readShort();

            q[0] = GameScreen.offsetXFor(x, y);
            q[1] = GameScreen.offsetYFor(x, y);
            in.readInt(); // not used
        }
        recomputePathLength();
    }

    public final boolean isStopped()
    {

        // Speed 0 or a stop waypoint both halt followPath.
        if (0 == speed || arrived)
        {
            return true;
        }
        return false;
    }

    public final void setArrived(boolean value)
    {
        arrived = value;
    }

    /**
     * Also resets progress and arrived. With Euclidean segment lengths, points (0, 0), (30, 40)
     * and (30, 100) give running totals 50 and 110 and pathLength 110; point 0's element 4 is not
     * written here.
     */
    public final void recomputePathLength()
    {
        pathLength = 0;
        pathProgress = 0;
        arrived = false;

        for (int i = 1; i < path.length; i++)
        {
            GameCanvas.sub(tmpVecE, path[i], path[i - 1]);
            final int dist = GameCanvas.length(tmpVecE);
            pathLength += dist;
            path[i][4] = pathLength;
        }
    }

    protected final boolean atPathEnd()
    {
        // Speed 0 never counts as having reached the end.
        if ((speed < 0 && pathProgress == 0) || (speed > 0 && pathProgress == pathLength))
        {
            return true;
        }
        return false;
    }

    /**
     * Mode of the first point whose running total is at least pp, or 0 when pp lies beyond the
     * end.
     */
    public final int waypointModeAt(int pp)
    {

        int wp = 0;
        for (int i = 1; i < path.length; i++)
        {
            if (pp <= path[i][4])
            {
                wp = path[i][3];
                break;
            }
        }
        return wp;
    }

    /**
     * Returns the first point whose running total lies in (min, max]: totals 50 and 110 with the
     * range (40, 60] give the point at 50, and (60, 100] gives null.
     */
    public final int[] waypointBetween(int min, int max)
    {
        if (null == path)
        {
            return null;
        }

        // ensure within bounds of this path
        min = Math.max(min, 0);
        max = Math.min(max, pathLength);

        int i;

        for (i = 1; i < path.length; i++)
        {
            // waypoint lies inside the progress-range?
            if (min < path[i][4] && max >= path[i][4])
            {
                return path[i];
            }
            // abort if the end of the range has been reached
            if (max < path[i][4])
            {
                return null;
            }
        }
        return null;
    }

    public final void pointAt(int pp, int r[])
    {
        pointAt(pp, r, 0);
    }

    public final void pointAt(int pp, int r[], int sideOffset)
    {
        int prev[], next[];

        // A pp beyond pathLength matches no segment and leaves r unchanged. A non-zero sideOffset
        // shifts r sideways from the segment by sideOffset.
        for (int i = 1; i < path.length; i++)
        {
            // The segment is the one ending at the first point whose running total is at least pp:
            // pp 80 with totals 50 and 110 lands 30 of 60 along the second segment.
            if (pp <= path[i][4])
            {
                prev = path[i - 1];
                next = path[i];
                // translate progress into position on current segment
                GameCanvas.interpolate(r, prev, next, path[i - 1][4], path[i][4], Math.min(pp, pathLength));

                // shift sideways to the segment
                if (0 != sideOffset)
                {
                    // The shift is perpendicular to the segment and has length sideOffset.
                    GameCanvas.sub(tmpVecC, prev, next);
                    GameCanvas.perpendicular(tmpVecI, tmpVecC);
                    GameCanvas.scale(tmpVecI, tmpVecI, GameCanvas.fixedDiv(sideOffset, GameCanvas.sqrt(GameCanvas.lengthSq(tmpVecI))));
                    GameCanvas.add(r, r, tmpVecI);
                }
                break;
            }
        }
    }

    /**
     * Direction from the first to the last point, ignoring any points between them.
     */
    public final int pathHeading()
    {
        GameCanvas.sub(tmpVecJ, path[path.length - 1], path[0]);
        return GameCanvas.orientation(tmpVecJ);
    }

    /**
     * Direction of the segment holding pp, or Integer.MIN_VALUE when pp lies beyond pathLength.
     */
    public final int segmentHeading(int pp)
    {
        for (int i = 1; i < path.length; i++)
        {
            if (pp <= path[i][4])
            {
                GameCanvas.sub(tmpVecJ, path[i], path[i - 1]);
                return GameCanvas.orientation(tmpVecJ);
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Returns true when the end in the walking direction is reached; a stopped Actor returns false
     * without moving.
     */
    protected final boolean followPath(int ms)
    {
        if (isStopped())
        {
            return false;
        }

        // limit new progress to [0..pathLength]
        int pp = Math.min(pathLength, Math.max(0, pathProgress + speed * ms / 1000));

        // Every waypoint passed this tick is handled in order: mode 2 wraps progress modulo
        // pathLength (length 100 with pp capped at 100 gives 0); mode 4 stops on the point, sets
        // arrived and posts event 19 to this Actor after 333 ms.
        for (int[] cur = waypointBetween(pathProgress, pp); null != cur && !arrived; cur = waypointBetween(cur[4], pp))
        {
            switch (cur[3])
            {
                case 2: // loop back to the start of the path
                    pp %= pathLength;
                    break;

                case 4: // stop at this waypoint
                    pp = pathProgress = cur[4];
                    arrived = true;
                    GameScreen.current.postEvent(333, index, 19, 0, 0);
                    break;
            }
        }

        // The old position is kept in tmpVecH, so a body collision at the new point puts the Actor
        // back and leaves pathProgress unchanged.
        GameCanvas.copyVector(tmpVecH, position);
        pointAt(pp, position);

        Object hit = null;

        // A pathCollisionMask of 0 skips the body check.
        if (0 != definition.pathCollisionMask)
        {
            hit = GameScreen.current.findOverlapping(this, definition.pathCollisionMask, 0);
        }

        if (null == hit)
        {
            // move possible, store advance on path
            pathProgress = Math.max(0, Math.min(pathLength, pp));
        }
        else
        {
            // abort this move here
            GameCanvas.copyVector(position, tmpVecH);
        }
        return atPathEnd();
    }

    protected final void setRelativePath(int dx, int dy)
    {
        // Height is 0 at both ends, so only horizontal distance counts toward the length.
        path = new int[2][5];

        path[0][0] = position[0];
        path[0][1] = position[1];
        path[0][2] = 0;
        path[0][3] = 1;

        // wait at the end of the path
        path[1][0] = position[0] + dx;
        path[1][1] = position[1] + dy;
        path[1][2] = 0;
        path[1][3] = 4;

        recomputePathLength();
    }

    /**
     * Swaps points end to end, sets the new start's running total to 0 because recomputePathLength
     * never writes it, and recomputes; progress restarts at 0, so walking resumes from the new
     * start.
     */
    protected final void reversePath()
    {
        if (null == path)
        {
            return;
        }
        if (1 == path.length)
        {
            // no need to alter a single entry
            return;
        }

        int x;

        for (int i = 0; i < path.length / 2; i++)
        {
            final int k = (path.length - 1 - i);

            for (x = 0; x < 5; x++)
            {
                final int tmp = path[i][x];
                path[i][x] = path[k][x];
                path[k][x] = tmp;
            }
        }
        path[0][4] = 0;
        recomputePathLength();
    }

    /**
     * Four ints in the order min x, min y, max x, max y relative to position.
     */
    public final void readHitBox(DataInputStream in) throws IOException
    {
        hitBox = new int[4];
        hitBox[0] = in.readInt();
        hitBox[1] = in.readInt();
        hitBox[2] = in.readInt();
        hitBox[3] = in.readInt();
    }

    /**
     * Uses hitBox when present and otherwise the body test; in both cases a needs ability 1 to be
     * hit.
     */
    public final boolean overlaps(Actor a)
    {
        if (null != hitBox)
        {
            // convert from local to global bounding box and test for intersection with a
            boxB[0] = position[0] + hitBox[0];
            boxB[2] = position[0] + hitBox[2];
            boxB[1] = position[1] + hitBox[1];
            boxB[3] = position[1] + hitBox[3];
            return a.hitsBox(boxB);
        }
        return collides(a);
    }

    /**
     * A count byte, then two shorts per contact converted to world x and y; elements 2 and 3 start
     * at 0.
     */
    public final void readContacts(DataInputStream in) throws IOException
    {
        contacts = new int[in.readByte()][4];
        short x, y;
        for (int i = 0; i < contacts.length; i++)
        {
            x = in.readShort();
            y = in.readShort();

            contacts[i][0] = GameScreen.offsetXFor(x, y);
            contacts[i][1] = GameScreen.offsetYFor(x, y);
        }
    }

    // AI actions

    protected final void startAction(int type)
    {
        actionFlags |= type;
        // Types 1 and 32 only set their bit; 2 starts walking the current path, 4 clears leaper
        // state, and 8 sets up shooting with the kind's fire interval.
        switch (type)
        {
            case 2:
                startWalking();
                break;
            case 4:
                resetLeap();
                break;
            case 8:
                setShooting(1, definition.fireInterval);
                break;
        }
    }

    protected final void startActionAt(int type, int sx, int sy)
    {
        // Type 2 walks to the given cell; all other types go through startAction, which sets the
        // same bit again.
        actionFlags |= type;
        switch (type)
        {
            case 2:
                walkTo(GameScreen.offsetXFor(sx, sy), GameScreen.offsetYFor(sx, sy));
                break;
            default:
                startAction(type);
                break;
        }
    }

    protected final void updateActions(int ms)
    {
        // Dead Actors (flag 8) and Actors with flag 128 run no actions.
        if (!hasStateFlag(8) && !hasStateFlag(128))
        {
            if (18 == (actionFlags & 18)) // bits 1 and 4
            {
                updateTether(ms);
            }
            if (2 == (actionFlags & 2)) // bit 1
            {
                updateWalkPath(ms);
            }
            if (4 == (actionFlags & 4)) // bit 2
            {
                updateLeaper(ms);
            }
            if (8 == (actionFlags & 8)) // bit 3
            {
                updateShooting(ms);
            }
            if (32 == (actionFlags & 32)) // bit 5
            {
                updateFlash(ms);
            }
        }
    }

    /**
     * Puts a path walker into its idle state and moves a leaper to its strike step.
     */
    protected final void setDefaultState()
    {
        if (0 != (actionFlags & 2))
        {
            setStateId(definition.idleState());
        }
        if (0 != (actionFlags & 4))
        {
            resetLeaper();
        }
    }

    /**
     * True only for mode 2 Actors without flags 8 and 512, and only while the screen is not busy.
     */
    public static final boolean isActive(Actor a)
    {
        if (null == a || GameScreen.current.isBusy())
        {
            return false;
        }
        if (2 == a.mode && !a.hasStateFlag(8) && !a.hasStateFlag(512))
        {
            return true;
        }
        return false;
    }

    protected final void startWalking()
    {
        startWalking(false);
    }

    protected final void startWalking(boolean reverse)
    {
        // Reads speed from the kind each time, so a speed changed elsewhere is replaced.
        speed = definition.speed;
        reverseAtEnd = reverse;
        setStateId(definition.walkState());
    }

    protected final void walkTo(int destX, int destY)
    {
        walkTo(destX, destY, false);
    }

    /**
     * roundTrip adds a return to the start and makes the destination a stop point (mode 4), so the
     * way back begins only once arrived is cleared.
     */
    protected final void walkTo(int destX, int destY, boolean roundTrip)
    {
        int point[] = null;

        path = new int[roundTrip ? 3 : 2][];

        // start with our own position
        point = new int[5];
        point[0] = position[0];
        point[1] = position[1];
        point[2] = 0;
        point[3] = 1;
        path[0] = point;

        // then walk towards the destination
        point = new int[5];
        point[0] = destX;
        point[1] = destY;
        point[2] = 0;
        point[3] = (roundTrip ? 4 : 1);
        path[1] = point;

        // and back if need be
        if (roundTrip)
        {
            System.arraycopy(path[0], 0, point = new int[5], 0, (path[0].length));
            path[2] = point;
        }
        recomputePathLength();
        setAngle(segmentHeading(0));
        startWalking();
    }

    /**
     * Stops at (tx, ty) through mode 4; followPath continues to (fx, fy) only after arrived is
     * cleared.
     */
    protected final void walkVia(int tx, int ty, int fx, int fy)
    {
        int point[] = null;

        path = new int[3][];

        // start with our own position
        point = new int[5];
        point[0] = position[0];
        point[1] = position[1];
        point[2] = 0;
        point[3] = 1;
        path[0] = point;

        // then walk to the first point and wait there
        point = new int[5];
        point[0] = tx;
        point[1] = ty;
        point[2] = 0;
        point[3] = 4;
        path[1] = point;

        // then to the second point
        point = new int[5];
        point[0] = fx;
        point[1] = fy;
        point[2] = 0;
        point[3] = 1;
        path[2] = point;

        recomputePathLength();
        setAngle(segmentHeading(0));
        startWalking();
    }

    protected final void updateWalkPath(int ms)
    {
        if (null == path)
        {
            setStateId(definition.idleState());
            actionFlags &= ~2;
            return;
        }
        // With reverseAtEnd set, the path is reversed and walked again. Otherwise path becomes null, and
        // the next tick idles and clears walk bit 2.
        if (followPath(ms))
        {
            if (reverseAtEnd)
            {
                // walk the path back again
                reversePath();
            }
            else
            {
                path = null;
            }
            return;
        }
        // keep angle of travel
        setAngle(segmentHeading(pathProgress));
        // The state follows isStopped, so a stop waypoint shows the idle state while the path is
        // kept.
        setStateId(isStopped() ? definition.idleState() : definition.walkState());
    }

    /**
     * The path points are filled every tick by updateTether; speed becomes cycleTime and
     * phaseCounter the limit sent with event 33 on return. The action bits 2 and 16 that run the
     * tether are not set here.
     */
    protected final void attachTo(Actor owner, int cycleTime, int limit)
    {
        // create path to connect ourself to owner
        path = new int[2][5];

        this.owner = owner;
        path[0][3] = 1;
        path[1][3] = 1;

        path[0][2] = 0;
        path[1][2] = 0;

        startWalking();
        this.speed = cycleTime;
        this.phaseCounter = limit;
    }

    /**
     * Each tick rebuilds the path from here to the owner, moved by its attach offset when the
     * owner has ability 14, and restarts progress at 0; updateWalkPath, also enabled by bit 2,
     * moves along it and drops it at the end.
     */
    protected final void updateTether(int ms)
    {
        if (null == path)
        {
            // returned to the owner
            setStateId(definition.idleState());
            actionFlags &= ~0x12;
            // position now refers to the owner's array, so later moves of either Actor change
            // both.
            position = owner.position;
            GameScreen.current.postEvent(0, -1, 33, phaseCounter, 0);
            if (null != owner.target)
            {
                GameScreen.current.postEvent(0, owner.target.index, 27, 0, 0);
            }
            return;
        }
        path[0][0] = position[0];
        path[0][1] = position[1];

        // check if owner has an attach point
        path[1][0] = owner.position[0];
        path[1][1] = owner.position[1];
        if (owner.hasAbility(14))
        {
            path[1][0] += GameScreen.offsetXFor(owner.definition.attachX, owner.definition.attachY);
            path[1][1] += GameScreen.offsetYFor(owner.definition.attachX, owner.definition.attachY);
        }
        recomputePathLength();
    }

    /**
     * Chooses the anchor nearest the midpoint between player and this Actor, then that anchor's
     * free contact closest to the player which is farther from the player than a share of minLeap,
     * within 327680 of this Actor and with a clear sweep to the player. Each round without a match
     * uses a smaller share, passing 65536, 32768, 16384 and 8192 to fixedMul.
     */
    protected final int[] findLeapPoint()
    {
        final GameScreen screen = GameScreen.current;
        int s, d, contact = -1;
        int dist = Integer.MAX_VALUE, anchorIndex = 0;
        int minLeap;

        Actor player = screen.player, anchor;

        // screen.anchors must hold at least one Actor with contacts, and the player must exist.
        final int size = screen.anchors.size();
        // aim at the middle between player and ourself
        GameCanvas.add(tmpVecH, player.position, position);
        GameCanvas.divide(tmpVecH, tmpVecH, GameCanvas.toFixed(2));

        // find closest anchor in list
        for (int i = 0; i < size; i++)
        {
            final Actor o = (Actor) screen.anchors.elementAt(i);
            if ((d = GameCanvas.distance(tmpVecH, o.position)) < dist)
            {
                dist = d;
                anchorIndex = i;
            }
        }

        anchor = (Actor) screen.anchors.elementAt(anchorIndex);
        for (s = 65536; contact < 0 && s > 4096; s >>= 1)
        {
            // accept contacts closer to the player in each round
            dist = Integer.MAX_VALUE;
            minLeap = GameCanvas.fixedMul(s, definition.minLeap);
            for (int i = 0; i < anchor.contacts.length; i++)
            {
                d = GameCanvas.distance(player.position, anchor.contacts[i]);
                int ld = GameCanvas.distance(position, anchor.contacts[i]);
                if (d < dist && d > minLeap && ld < 327680 && 0 == (anchor.contacts[i][3] & 1) && 0 == sweepMove(anchor.contacts[i], player.position, null, -1, 2048))
                {
                    dist = d;
                    contact = i;
                }
            }
        }

        if (contact >= 0)
        {
            return anchor.contacts[contact];
        }
        return null;
    }

    protected final void updateLeap(int ms)
    {
        // walkTo rebuilds the path from the current position every tick, so followPath always
        // heads straight for leapPoint.
        walkTo(leapPoint[0], leapPoint[1]);
        if (followPath(ms))
        {
            endLeap();
        }
        else
        {
            // calculate angle from current direction
            setAngle(segmentHeading(pathProgress));
        }
    }

    protected final void resetLeap()
    {
        leapPoint = null;
        heldContact = null;
        stateExtra = 0;
        cooldown = 0;
    }

    /**
     * stateExtra 0 walks the current path if there is one, otherwise skips to 2; 1 follows it; 2
     * waits for the player within attackRange, reserves a contact and leaps toward it; 3 strikes
     * when allowed and returns to 2 when the line to the player is blocked.
     */
    protected final void updateLeaper(int ms)
    {
        // don't do anything until enemy has returned to a "normal" state
        if (7 == currentState() || 9 == currentState() || waitTimer > 0)
        {
            return;
        }

        Actor player;

        if (0 == stateExtra)
        {
            if (null == path)
            {
                stateExtra = 2;
                return;
            }
            stateExtra++;
            startWalking();
        }
        else if (1 == stateExtra)
        {
            if (followPath(ms))
            {
                setStateId(1);
                stateExtra++;
            }
            else
            {
                // calculate direction of travel
                setAngle(segmentHeading(pathProgress));
            }
        }
        else if (2 == stateExtra)
        {
            // wait until the player is in range
            if (distanceTo(GameScreen.current.player) > GameScreen.attackRange)
            {
                return;
            }
            if (null == leapPoint)
            {
                leapPoint = findLeapPoint();
            }
            if (null != leapPoint)
            {
                // The old contact is released before the new one is marked, so other leapers can
                // take it again; leapPoint is kept across ticks, so the same contact is marked
                // again each tick.
                if (null != heldContact)
                {
                    // release the previous contact
                    heldContact[3] &= ~1;
                }
                heldContact = leapPoint;
                // mark this contact as used
                leapPoint[3] |= 1;
                // An inactive or distant player stops the leap in state 1 while the contact stays
                // reserved.
                if (!isActive(player = GameScreen.current.player) || distanceTo(player) > GameScreen.attackRange)
                {
                    setStateId(1);
                    return;
                }
                updateLeap(ms);
            }
        }
        else if (3 == stateExtra)
        {
            if (canStrike())
            {
                strike();
                stateExtra = 2;
            }
            else if (0 != sweepMove(position, GameScreen.current.player.position, null, -1, 2048))
            {
                // A blocked line from here to the player sends the leaper back to find a new
                // point.
                stateExtra = 2;
            }
        }
    }

    /**
     * Needs cooldown 0, part of this Actor on screen, and the player within attackRange.
     */
    protected final boolean canStrike()
    {
        if (0 == cooldown && GameScreen.current.isPartlyOnScreen(this))
        {
            if (GameCanvas.distance(position, GameScreen.current.player.position) < GameScreen.attackRange)
            {
                return true;
            }
        }
        return false;

    }

    /**
     * Clearing leapPoint makes the next leap search again; stateExtra 3 is the strike step.
     */
    protected final void endLeap()
    {
        leapPoint = null;
        setStateId(1);
        stateExtra = 3;
    }

    /**
     * The 1500 ms waitTimer pauses updateLeaper after the shot.
     */
    protected final void strike()
    {
        faceTo(GameScreen.current.player.position);
        shootAt(GameScreen.current.player.position, 0);
        waitTimer = 1500;
        GameScreen.current.onStrike(this);
    }

    /**
     * Reached from setDefaultState after a blocked move.
     */
    protected final void resetLeaper()
    {
        endLeap();
    }

    /**
     * The hit runs through addHealth with the pain state; the push points away from the player,
     * with horizontal length set by 5242880 and upward part 5898240, and only Actors with ability
     * 20 take it.
     */
    protected final void launchUp(int damage)
    {
        addHealth(-damage, true);
        faceTo(GameScreen.current.player.position);

        GameCanvas.sub(tmpVecH, position, GameScreen.current.player.position);
        GameCanvas.scale(tmpVecH, tmpVecH, GameCanvas.fixedDiv(5242880, GameCanvas.distance(tmpVecH[0], tmpVecH[1])));
        tmpVecH[2] = 5898240;
        applyForce(tmpVecH);
    }

    protected final void setShooting(int shotsPerBurst, int timeRepeat)
    {
        // shotsPerBurst shots per burst, 250 ms apart, then timeRepeat ms before the next burst.
        // shotIndex starts on the last shot, so the first burst comes after a full timeRepeat:
        // with 3 and 2000, shots fall at 2000, 2250, 2500 and 4500. shotsPerBurst must be 1 to 127,
        // since it is stored in a byte and used as a modulus.
        burstSize = (byte)shotsPerBurst;
        cooldown = timeRepeat;
        shotIndex = burstSize - 1;
        shotTimer = 0;
        stateExtra = 0;
        offset[0] = 0;
    }

    protected final void updateShooting(int ms)
    {
        // The time left over past the interval carries into the next wait.
        shotTimer += ms;
        // The leftover time past interval carries over to the next wait.
        final int interval = (shotIndex + 1 < burstSize) ? 250 : cooldown;
        boolean shotDue;

        // The interval is subtracted by modulo: interval 250 with shotTimer 260 leaves 10.
        if ((shotDue = shotTimer >= interval))
        {
            shotTimer %= interval;
            shotIndex = (shotIndex + 1) % burstSize;
        }
        if (shotDue && 0 == (actionFlags & 2)) // no shooting while walking
        {
            // Nodes are scanned only while there is no owner; scanNodes sets one when an anchor
            // has flag 1024.
            if (null == owner)
            {
                scanNodes();
            }
            final int aim[] = pickNode();
            // With no visible node there is no shot, though the burst still advanced.
            if (null == aim)
            {
                return;
            }
            // shoot with a random spread
            shoot(0, aim, -1, GameCanvas.random(2 * definition.aimSpread) - definition.aimSpread);
        }
    }

    /**
     * owner becomes the first anchor with flag 1024, and bit i of visibleMask is set for each of
     * its contacts to which traceLine reports false.
     */
    protected final void scanNodes()
    {
        final GameScreen screen = GameScreen.current;
        int i;
        int contact[];

        owner = null;
        for (i = 0; i < screen.anchors.size(); i++)
        {
            Actor o = (Actor) screen.anchors.elementAt(i);
            if (o.hasStateFlag(1024))
            {
                owner = o;
                break;
            }
        }
        if (null == owner)
        {
            return;
        }
        // Actors with flag 16 aim straight ahead in pickNode and skip the scan.
        if (hasStateFlag(16))
        {
            return;
        }

        visibleMask = 0;
        for (i = 0; i < owner.contacts.length; i++)
        {
            contact = owner.contacts[i];
            // check if we can "see" this node
            if (!screen.traceLine(position, contact, null, null, 1))
            {
                visibleMask |= (1 << i);
            }
        }
    }

    protected final int[] pickNode()
    {
        if (hasStateFlag(16))
        {
            // offset[0] of 0 marks the straight-ahead point as unset; setShooting clears it, so
            // the point is fixed once per setShooting call.
            if (0 == offset[0])
            {
                // aim straight ahead
                GameCanvas.computeVelocity(angle, 65536);
                offset[0] = position[0] + GameCanvas.velocityX;
                offset[1] = position[1] + GameCanvas.velocityY;
                offset[2] = 0;
            }
            return offset;
        }

        final Actor player = GameScreen.current.player;
        if (null == player || null == owner)
        {
            return null;
        }

        int[] best = null;
        for (int i = 0; i < owner.contacts.length; i++)
        {
            int contact[] = owner.contacts[i];
            // only visible nodes
            if (0 == (visibleMask & (1 << i)))
            {
                continue;
            }
            // Picks the visible contact nearest the player.
            if (null == best || GameCanvas.distance(player.position, contact) < GameCanvas.distance(player.position, best))
            {
                best = contact;
            }
        }
        return best;
    }

    /**
     * Contact attack: once the player overlaps, it waits up to 700 ms or until the player is
     * within half the radius, then strikes if still overlapping and waits out state 9's animation.
     * stateExtra ends at -1, which no case handles.
     */
    protected final void updateFlash(int ms)
    {
        if (null == GameScreen.current.player)
        {
            return;
        }

        if (this == GameScreen.current.player.target)
        {
            return;
        }
        // Step 0 needs an overlap to start; later steps run whether or not the player overlaps.
        if (!overlaps(GameScreen.current.player) && 0 == stateExtra)
        {
            return;
        }

        Actor player = GameScreen.current.player;

        switch (stateExtra)
        {
            case 0:
                waitTimer = 700;
                stateExtra = 1;
                break;
            case 1:
                if (0 != waitTimer && chebyshevDistance(player) >= (definition.radius / 2))
                {
                    break;
                }
                stateExtra = 2;
                break;
            case 2:
                if (overlaps(GameScreen.current.player))
                {
                    // The strike sets flag 0x100, stops this Actor's path, plays state 9, and the
                    // player loses the kind's damage and plays state 8.
                    flags |= 0x100;
                    setArrived(true);
                    waitTimer = frameDuration(9);
                    setNextState(9);

                    player.addHealth(-definition.damage, false);
                    player.setNextState(8);
                }
                stateExtra = 3;
                break;
            case 3:
                if (0 == waitTimer)
                {
                    setArrived(false);
                    stateExtra = -1;
                }
                break;
        }
    }

    /**
     * phaseCounter is the speed in thousandths per second, +500 opening and -500 closing;
     * phaseTime 0 to 1000 is how far open, so 500 with a 40 ms tick adds 20, and a full move takes
     * 2000 ms.
     */
    protected final void updateDoor(int ms)
    {
        if (0 == phaseCounter || 0 == ms)
        {
            return;
        }

        if (phaseCounter < 0)
        {
            // don't close while something is in the way
            if (0 != (flags & 0x2) && hasAbility(1) && null != GameScreen.current.findOverlapping(this, -1, 0))
            {
                return;
            }
            flags &= ~(0x2);
        }
        else if (phaseCounter > 0)
        {
            flags |= (0x2);
        }
        phaseTime += phaseCounter * ms / 1000;
        Actor player = GameScreen.current.player;
        if (phaseTime <= 0 || phaseTime >= 1000)
        {
            // end reached
            phaseTime = Math.min(1000, Math.max(0, phaseTime));
            phaseCounter = 0;
            // When the command took the player's mode and ability 3, they are given back here and
            // event 200 is posted.
            if (mode > 0)
            {
                player.mode = savedMode;
                player.setAbility(3, savedHuntAbility);
                GameScreen.current.postEvent(0, -1, 200, index, index);
            }
            mode = 0;
        }
    }

    /**
     * Two halves from doorInfo[2] are drawn moved apart by doorInfo[0] and doorInfo[1] scaled by
     * phaseTime/1000 and clipped to the closed door's bounds, so they slide out of view; fully
     * open (1000) draws nothing.
     */
    protected final void drawDoor(Painter g, byte layer)
    {
        if (layer != definition.doorInfo[3])
        {
            return;
        }
        if (1000 == phaseTime)
        {
            return;
        }

        int x, y;

        final int doorInfo[] = definition.doorInfo;

        final short doorFrames[][] = GameCanvas.loadFrames(doorInfo[2]);
        x = y = 0;

        getPosition(tmpVecC, 1);
        if (0 != phaseTime)
        {
            tmpVecI[0] = doorInfo[0] * phaseTime / 1000;
            tmpVecI[1] = doorInfo[1] * phaseTime / 1000;
            tmpVecI[2] = 0;
            x = GameScreen.entityScreenX(tmpVecI);
            y = GameScreen.entityScreenY(tmpVecI);
            // calculate clipping area of the closed door once
            if (offset[0] == 0)
            {
                GameCanvas.frameBounds(doorFrames[0][0], tmpVecC[0], tmpVecC[1], offset, 0);
                GameCanvas.frameBounds(doorFrames[0][1], tmpVecC[0], tmpVecC[1], boxA, 0);
                GameCanvas.union(offset, boxA);
            }
            // boxA first held the second frame's bounds and now stores the clip being replaced.
            GameCanvas.saveClip(g, boxA);
            GameCanvas.setClip(g, offset);
        }
        final int baseX = tmpVecC[0];
        final int baseY = tmpVecC[1];
        GameScreen.drawFrame(g, doorFrames[0][0], baseX + x, baseY + y);
        GameScreen.drawFrame(g, doorFrames[0][1], baseX - x, baseY - y);
        if (0 != phaseTime)
        {
            GameCanvas.restoreClip(g, boxA);
        }
    }

    /**
     * Command 1 with param 0 opens and with any other param closes; lastParamValue becomes the
     * door's mode.
     */
    protected final boolean handleDoorCommand(int code, int param, int lastParamValue)
    {
        switch (code)
        {
            case 1:
                phaseCounter = (0 == param) ? 500 : -500;
                mode = (byte)lastParamValue;
                if (mode > 0)
                {
                    Actor player = GameScreen.current.player;
                    // remember the player's mode and ability 3 until the door stops
                    savedMode = player.mode;
                    player.mode = 0;
                    savedHuntAbility = player.hasAbility(3);
                    player.setAbility(3, false);
                }
                return true;
        }
        return false;
    }

    /**
     * Weapons with option 16 are not driven by the state check.
     */
    public final void resetWeapon()
    {
        if (!this.definition.hasOption(16))
        {
            checkWeaponState(true);
        }
    }

    /**
     * Without option 16 the weapon hurts only while its current state is 10; with it, in any live
     * state. Each overlapping Actor whose kind has flag 262144 takes the damage and the action
     * state, and is marked with flag 0x80000 and lastHitBy.
     */
    public final void updateWeapon(int ms)
    {
        if (hasStateFlag(8))
        {
            return;
        }

        if (!this.definition.hasOption(16))
        {
            checkWeaponState(false);
            if (currentState() != 10)
            {
                return;
            }
        }

        if (-1 != this.definition.effectId)
        {
            keepEffect(ms);
        }
        // check if we hit a target
        final Vector v = GameScreen.current.actors;
        final int size = v.size();
        for (int i = 0; i < size; i++)
        {
            Actor other = (Actor) v.elementAt(i);
            if (!other.definition.hasFlag(262144)
                    || other.hasStateFlag(8)
                    || (other.hasStateFlag(524288) && other.lastHitBy == index)
                    || !overlaps(other))
            {
                continue;
            }
            if (0 != definition.damage)
            {
                other.addHealth(-definition.damage, false);
                if (!other.hasStateFlag(8))
                {
                    if (0 != definition.actionState)
                    {
                        other.setNextState(definition.actionState);
                    }
                }
            }
            other.lastHitBy = index;
            other.flags |= 0x80000;
            // Event 6 with 524288, which is 0x80000, reaches command 6 after state 10's animation
            // and clears the mark, so the same weapon can hit again.
            GameScreen.current.postEvent(frameDuration(10), other.index, 6, 524288, 0);
        }
    }

    public final void checkWeaponState(boolean reset)
    {
        final int state = currentState();
        // Without reset only a state change is acted on.
        if (!reset && lastState == state)
        {
            return;
        }

        switch (state)
        {
            case 1:
                if (!hasStateFlag(1024))
                {
                    // Entering state 1 posts command 7 with 10 and 1 after state 1's animation,
                    // which plays state 10 on top; flag 1024 skips this.
                    GameScreen.current.postEvent(frameDuration(1), index, 7, 10, 1);
                }
                break;
        }
    }

    protected final void keepEffect(int ms)
    {
        // Flag 0x10000 stops the effect from being kept alive.
        if (0 != (flags & 0x10000))
        {
            return;
        }
        playLoopedEffect(ms, this.definition.effectId);
    }

    protected final void playLoopedEffect(int ms, int effectId)
    {
        Slot slot;

        slot = GameScreen.getSlot(slotIndex);
        if (null != slot && this == slot.owner)
        {
            // The slot time is pulled back by whole durations: duration 500, time 480 and ms 40
            // give 480 - 500 = -20, so the slot keeps running while the owner calls.
            if (slot.time + ms >= slot.effect.duration)
            {
                // rewind so the Slot does not expire
                slot.time -= (1 + (ms / slot.effect.duration)) * slot.effect.duration;
            }
            return;
        }
        // no animation in progress
        slotIndex = GameScreen.spawnEffect(effectId, position, this);
    }

    public final void push(int force[])
    {
        GameCanvas.add(velocity, velocity, force);
    }

    /**
     * On the ground and not rising, friction takes a share of velocity set by p[0] * p[1] per
     * second; otherwise gravity reduces velocity[2] at a rate scaled by p[0].
     */
    public final void updatePhysics(int ms)
    {
        if (0 == ms)
        {
            // no time has passed!
            return;
        }

        int seconds = GameCanvas.toFixed(0, ms, 1000);
        final int p[] = this.definition.physics;

        if (0 == position[2] && velocity[2] <= 0)
        {
            // friction on the ground
            GameCanvas.scale(tmpVecJ, velocity, -GameCanvas.fixedMul(GameCanvas.fixedMul(p[0], p[1]), seconds));
            GameCanvas.add(velocity, velocity, tmpVecJ);
        }
        else
        {
            // gravity while airborne
            velocity[2] += GameCanvas.fixedMul(GameCanvas.fixedMul(p[0], -642252), seconds);
        }

        // The integer quotient p[0] / ms is taken before multiplying by 1000.
        GameCanvas.divide(tmpVecJ, velocity, p[0] / ms * 1000);
        GameCanvas.add(position, position, tmpVecJ);

        // stop at the ground
        if (position[2] < 0)
        {
            position[2] = 0;
            velocity[2] = 0;
        }
    }

    public final void resetVelocity()
    {
        velocity[0] = 0;
        velocity[1] = 0;
        velocity[2] = 0;
    }

    public final boolean shootAt(int aimPoint[], int spread)
    {
        return shoot(0, aimPoint, -1, spread);
    }

    /**
     * Used by shootAt with attack 0; returns false without shooting while flag 0x20000 is set.
     */
    public final boolean shoot(int attackIndex, int aimPoint[], int targetIndex, int spread)
    {
        // wait until the previous shot has completed
        if (0 != (flags & 0x20000))
        {
            return false;
        }

        // While flag 0x20000
        // is set no shot starts; the event posted with the same bit value, 131072, is delayed by
        // attack[6].
        final int attack[] = definition.attacks[attackIndex];

        // Facing changes at once, but frameIndex and so the muzzle offset keep the direction from
        // the last updateFrame.
        faceTo(aimPoint);

        s_state:
        {
            setNextState(attack[8]);
        }

        GameCanvas.copyVector(tmpVecC, position);
        // attack[3] is the height the shot starts at.
        tmpVecC[2] = attack[3];

        // add the muzzle offset for the current direction
        if (definition.attackOffsets[attackIndex].length > 0)
        {
            // frameIndex comes from the last updateFrame, not from the angle just set by faceTo.
            final int muzzle[] = definition.attackOffsets[attackIndex][frameIndex];
            tmpVecC[0] += GameScreen.offsetXFor(muzzle[0], muzzle[1]);
            tmpVecC[1] += GameScreen.offsetYFor(muzzle[0], muzzle[1]);
        }

        GameCanvas.sub(tmpVecI, aimPoint, tmpVecC);

        int r = GameCanvas.orientation(tmpVecI);

        // spread is scaled by attack[9] / 65536, so a spread of 65536 turns the shot by attack[9].
        GameScreen.current.addSprite(attack[1], tmpVecC,
                GameCanvas.wrapAngle(r + spread * attack[9] / 65536),
                GameCanvas.distance(tmpVecC, aimPoint),
                attack[4],
                index, targetIndex, 0, attack[2], attack[10], 0);
        // attack[6] of 0 or below leaves shooting unblocked; otherwise command 6 clears the block
        // after attack[6] ms.
        if (attack[6] > 0)
        {
            flags |= 0x20000;
            GameScreen.current.postEvent(attack[6], index, 6, 131072, 0);
        }
        return true;
    }

    /**
     * Command 3 shoots at the Actor numbered param, and lastParamValue 1 also makes it play state
     * 7; an unknown Actor leaves the code unhandled.
     */
    protected final boolean handleShootCommand(int code, int param, int lastParamValue)
    {
        Actor victim;

        switch (code)
        {
            case 3:
                victim = GameScreen.current.findActor(param);
                if (null != victim)
                {
                    if (1 == lastParamValue)
                    {
                        victim.setNextState(7);
                    }
                    shootAt(victim.position, 0);
                    return true;
                }
                break;
        }
        return false;
    }

    public final int[] defaultAttack()
    {
        return this.definition.attacks[0];
    }

    /**
     * Swings pathProgress around the middle of the path: phase is the target amplitude, phaseTime
     * the current amplitude, and phaseCounter runs through the period 2 * phaseTime, giving
     * pathProgress = sin(205888 * phaseCounter / phaseTime) * phaseTime / 2.
     */
    protected final void updatePendulum(int ms)
    {
        if (0 == phase)
        {
            // set maximum amplitude
            phase = 0x10000;
        }

        int speedScale = 0x10000, a = swingAngle();

        if (null == target)
        {
            // move the amplitude towards its limit
            if (phaseTime < phase)
            {
                // The amplitude moves by 65536 * 8 / 10 per second toward phase: a 100 ms tick
                // adds 5242.
                phaseTime = Math.min(phase, phaseTime + 65536 * 8 / 10 * ms / 1000);
            }
            else
            {
                if (phaseTime > phase)
                {
                    phaseTime = Math.max(phase, phaseTime - 65536 * 8 / 10 * ms / 1000);
                }
                // Once the amplitude has reached its limit, the clock runs at two thirds speed.
                speedScale = 0x10000 * 2 / 3;
            }
        }
        // An amplitude of 0 leaves clock and offset as they are, avoiding a division by zero.
        if (0 != phaseTime)
        {
            phaseCounter += GameCanvas.fixedMul(phaseTime, speedScale) * ms / 1000;
            phaseCounter %= (phaseTime * 2);
            pathProgress = GameCanvas.fixedMul(GameCanvas.sin(GameCanvas.fixedMul(205888, GameCanvas.fixedDiv(phaseCounter, phaseTime))), phaseTime / 2);
        }

        swingPoint(offset);
        // An attached Actor past phase 2 rides on the swing point and, whenever the swing
        // direction flips, is turned and restarted in state 14.
        if (null != target && target.phase > 2)
        {
            // carry the attached Actor along
            target.setPosition2(offset);

            int prevA;
            prevA = a;
            a = swingAngle();
            if (a != prevA)
            {
                target.setAngle(a);
                target.lastState = 0;
                target.setStateId(14);
            }
        }
    }

    /**
     * Phase 1 waits one tick; 2 links the line to this Actor, posts event 32 and sets its
     * amplitude to the full path length; 3 waits for a back swing with key 6, posts event 32 again
     * and goes to 4; 4 ends the attach.
     */
    protected final void updateReel(int ms)
    {
        switch (phase)
        {
            case 1:
                phase++;
                break;
            case 2:
                target.target = this;
                GameScreen.current.postEvent(0, -1, 32, index, definition.speed);
                setStateId(14);
                setAngle(target.segmentHeading(0));

                phase++;
                target.phaseTime = target.pathLength;
                target.phaseCounter = target.phaseTime;
                // Running the target's update with no elapsed time applies the new amplitude at
                // once; updatePhysics and the door step do nothing for 0 ms.
                target.update(0);
                break;
            case 3:
                target.phase = 0x10000;
                if (target.isSwingingBack())
                {
                    if (isKeyDown(6))
                    {
                        GameScreen.current.postEvent(0, -1, 32, index, definition.speed);
                        phase = 4;
                    }
                }
                break;
            case 4:
                phase = 1000;
                break;
        }

    }

    /**
     * Command 27 posts event 34; other codes return false.
     */
    protected final boolean handleLineCommand(int code, int param, int lastParamValue)
    {

        switch (code)
        {
            case 27:
                GameScreen.current.postEvent(0, -1, 34, 0, 0);
                return true;
        }

        return false;
    }

    /**
     * Draws a line from the anchor, mid-path and raised by lineInfo[1], to the swing point in
     * offset, in colour lineInfo[2], with icon lineInfo[3] at the end unless it is -1. An offset
     * of (0, 0) means the swing point is not computed yet.
     */
    protected final void drawTether(Painter g, byte layer)
    {
        if (layer != 4)
        {
            return;
        }
        if (0 == offset[0] && 0 == offset[1])
        {
            return;
        }

        lineAnchor(tmpVecC);
        tmpVecJ[0] = GameScreen.entityScreenX(tmpVecC);
        tmpVecJ[1] = GameScreen.entityScreenY(tmpVecC);
        tmpVecE[0] = GameScreen.entityScreenX(offset);
        tmpVecE[1] = GameScreen.entityScreenY(offset);

        g.color = this.definition.lineInfo[2];
        g.drawLine(tmpVecJ[0], tmpVecJ[1], tmpVecE[0], tmpVecE[1]);
        // draw icon at end of connecting line
        if (-1 != this.definition.lineInfo[3])
        {
            GameScreen.drawFrame(g, this.definition.lineInfo[3], tmpVecE[0], tmpVecE[1]);
        }
    }

    /**
     * Attached and past phase 2: prompt 1 during a back swing, green only up to phase 3. Otherwise
     * prompt 0, green unless phase is 2.
     */
    protected final void drawReelPrompt(Painter g)
    {
        if (null != target && phase > 2)
        {
            if (target.isSwingingBack())
            {
                drawPrompt(g, 1, phase <= 3);
                return;
            }
        }
        else
        {
            drawPrompt(g, 0, 2 != phase);
        }
    }

    // anchor of the line in the middle of the path
    protected final void lineAnchor(int v[])
    {
        // Height is added on top of the mid-path point.
        pointAt(pathLength / 2, v);
        v[2] += this.definition.lineInfo[1];
    }

    /**
     * Point at distance lineInfo[0] from the anchor toward the path point pathProgress away from
     * the middle; tmpVecH and tmpVecB are overwritten.
     */
    protected final void swingPoint(int v[])
    {
        lineAnchor(tmpVecH);
        pointAt(pathLength / 2 + pathProgress, tmpVecB);
        GameCanvas.sub(v, tmpVecB, tmpVecH);
        GameCanvas.interpolate(v, tmpVecH, tmpVecB, 0, GameCanvas.length(v), this.definition.lineInfo[0]);
    }

    /**
     * Adds a half turn when exactly one of these holds: the swing is in the second half of its
     * period, or the path runs toward larger x.
     */
    protected final int swingAngle()
    {
        int a = 0;

        // turn around depending on swing direction and path direction
        if ((phaseCounter > phaseTime) ^ (path[0][0] < path[1][0]))
        {
            a = 205888; // half a circle
        }

        a += pathHeading();

        return a;
    }

    protected final boolean isSwingingBack()
    {
        // A back swing means being more than a quarter of the path out while coming back from the
        // far end (the second quarter of the period).
        if (pathProgress > pathLength / 4 && phaseCounter > phaseTime / 2)
        {
            return true;
        }
        return false;
    }

    /**
     * Leaves the Actor unset; setup must run before update or render.
     */
    Actor()
    {
    }

    /**
     * Builds a ready Actor in one step.
     */
    Actor(SpriteType def, int idx)
    {
        setup(def, idx);
    }

    /**
     * Resets health, flags, layer and abilities from def and starts what the abilities ask for: 7
     * action 1, 10 the leaper, 8 with startsWalking a walk, 21 shooting, 22 the contact attack.
     * Position, path, velocity and timers keep their values.
     */
    final void setup(SpriteType def, int idx)
    {
        // The definition must be set first, because hasAbility reads the abilities copied from it.
        definition = def;
        index = idx;
        health = this.definition.maxHealth();
        flags = this.definition.initialFlags;
        layer = this.definition.layer;
        abilities = this.definition.abilities;
        if (hasAbility(0))
        {
            resetFrames();
        }
        if (hasAbility(13))
        {
            resetWeapon();
        }
        if (hasAbility(7))
        {
            startAction(1);
        }
        if (hasAbility(10))
        {
            startAction(4);
        }
        if (hasAbility(8) && this.definition.startsWalking)
        {
            startAction(2);
        }
        if (hasAbility(21))
        {
            startAction(8);
        }
        if (hasAbility(22))
        {
            startAction(32);
        }
    }

    // general helper code

    protected final boolean isKeyDown(int what)
    {
        return GameScreen.current.isKeyDown(what);
    }

    /**
     * Tests only the runtime copy, which setAbility can change.
     */
    protected final boolean hasAbility(int bitIndex)
    {
        if (0 != (abilities & (1 << bitIndex)))
        {
            return true;
        }
        return false;

    }

    public final void setAbility(int abilityNumber, boolean enable)
    {
        if (enable)
        {
            // only abilities of the prototype can be enabled
            abilities |= this.definition.abilities & (1 << abilityNumber);

            // Turning ability 2 back on runs triggers 4 and syncs lastPosition, so the first sweep
            // afterwards starts at the current position.
            if (abilityNumber == 2)
            {
                GameScreen.current.runTriggers((byte) 4);
                GameCanvas.copyVector(lastPosition, position);
            }

        }
        else
        {
            abilities &= ~(1 << abilityNumber);
        }
    }

    final boolean hasStateFlag(int flag)
    {
        // -1 matches every Actor; any other value is true if any of its bits is set in flags or
        // definition.hasFlag reports it.
        if (-1 == flag)
            return true;

        if (0 == (flags & flag))
        {
            if (!definition.hasFlag(flag))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Healing clamps at maxHealth. Damage applies only while health is positive, without flags 1
     * and 512, and not for damage-counting kinds while the screen is busy. Returns whether health
     * changed: health 10 and adjust -25 give -15 and call die.
     */
    final boolean addHealth(int adjust, boolean interrupt)
    {
        short oldHealth = health;

        if (adjust >= 0)
        {
            health = (short) Math.min(health + adjust, this.definition.maxHealth());
        }
        else if (health > 0
                && !hasStateFlag(1)
                && !hasStateFlag(512)
                && !(this.definition.countsDamage() && GameScreen.current.isBusy()))
        {
            health += adjust;
            // The pain state is played only on a living Actor that is not already in it.
            if (interrupt && this.definition.painState() != currentState() && health > 0)
            {
                // switch over to pain-state if we are still alive
                setNextState(this.definition.painState());
            }
            if (this.definition.countsDamage())
            {
                GameScreen.current.counters[4] += -adjust;
            }
            if (health <= 0)
            {
                final int deathTime = frameDuration(5);
                // With flag 4096 the Actor goes after one death animation with no flash; otherwise
                // after two, with a 100 ms flash after the first.
                die((hasStateFlag(4096)) ? (deathTime) : (deathTime * 2), (hasStateFlag(4096)) ? (-1) : (deathTime));
            }
        }

        if (oldHealth != health)
        {
            return true;
        }
        return false;

    }

    //-------------------------------------------------------------------------------------------------------------------------------
    // Frees the spawn slot of this Actor
    //-------------------------------------------------------------------------------------------------------------------------------
    final void releaseSpawnSlot()
    {
        if (-1 != spawnSlot)
        {
            // Releasing first and then clearing the slot means a second call does nothing.
            GameScreen.current.releaseSpawn(spawnSlot, false, 0, this);
            spawnSlot = -1;
        }
    }

    //-------------------------------------------------------------------------------------------------------------------------------
    // Permanently shifts the event by (dx,dy) units
    //-------------------------------------------------------------------------------------------------------------------------------
    final void shift(int dx, int dy)
    {
        // Flag 4194304 keeps the Actor in place; its path moves along only when actionFlags is
        // exactly 2, a plain walk.
        if (hasStateFlag(4194304))
        {
            return;
        }

        position[0] += dx;
        position[1] += dy;

        // also shift the path while walking
        if (2 == actionFlags && null != path)
        {
            for (int i = 0; i < path.length; i++)
            {
                path[i][0] += dx;
                path[i][1] += dy;
            }
        }
    }

    /**
     * Type 12 is collected, 1 commits the screen state, 16 unlocks the stage, and 21 runs command
     * 18 the first time only.
     */
    final void onTouched()
    {
        if (12 == definition.type)
        {
            GameScreen.current.collectActor(this);
            return;
        }

        if (1 == definition.type)
        {
            GameScreen.current.commitState(true);
            return;
        }

        if (16 == definition.type)
        {
            GameScreen.current.unlockStage();
            return;
        }
        // only the first time
        if (21 == definition.type)
        {
            // Bit 0 of counters[9] makes the script run only on the first touch.
            if (0 == (GameScreen.current.counters[9] & 1))
            {
                GameScreen.current.counters[9] |= 1;
                GameScreen.current.runCommand(0, new Object[]
                        {
                            new Integer(18),
                            new Integer(0)
                        });
            }
        }
    }

    /**
     * Removed after one death animation, with no flash.
     */
    final void kill()
    {
        die(frameDuration(5), -1);
    }

    // A hit flashes the Actor once for 100 ms, as command 2 does.
    final void onHit()
    {
        // Event 2 with 100 reaches command 2, which sets the flash length.
        GameScreen.current.postEvent(0, index, 2, 100, 0);
    }

    /**
     * Health, flags 0x8 and 0x2 and the cleared actions are set before state 5, so the death state
     * shows and no action runs again.
     */
    final void die(int removeDelay, int flashDelay)
    {
        health = 0;
        flags |= 0x0008;
        flags |= 0x02;
        actionFlags = 0;

        releaseSpawnSlot();
        setStateId(5);
        if (flashDelay >= 0)
        {
            GameScreen.current.postEvent(flashDelay, index, 2, 100, 0);
        }
        // level event 0 takes the Actor out once its death animation has played
        GameScreen.current.postEvent(removeDelay, -1, 0, index, 0);
    }

    //-------------------------------------------------------------------------------------------------------------------------------
    // Adds a force when this Actor has physics.
    //-------------------------------------------------------------------------------------------------------------------------------
    public final void applyForce(int v[])
    {
        // Actors without ability 20 ignore forces.
        if (hasAbility(20))
        {
            push(v);
        }
    }

    //-------------------------------------------------------------------------------------------------------------------------------
    // Advances this Actor by ms milliseconds.
    //-------------------------------------------------------------------------------------------------------------------------------
    public final void update(int ms)
    {
        // lastPosition is taken first, so tryMove later sweeps all movement made during this tick.
        GameCanvas.copyVector(lastPosition, position);

        waitTimer = Math.max(0, waitTimer - ms);
        // return from the next state once its time is over
        if (nextStateTimer > 0)
        {
            // nextStateTimer counts down the pushed state. When it reaches 0, the pushed state is dropped
            // and the base state shows again.
            nextStateTimer = Math.max(0, nextStateTimer - ms);
            if (0 == nextStateTimer)
            {
                setNextState(0);
            }
        }

        if (0 != flashDuration)
        {
            flashTimer += ms;
            // a flash of command 2 hides the Actor once; only command 16 (flag 0x200) blinks on
            if (0 == (flags & 0x200) && flashTimer >= flashDuration)
            {
                flashDuration = 0;
            }
        }

        // Order matters: hunting and actions move the Actor, physics adds velocity, tryMove then
        // cuts the move at obstacles, and updateFrame sees the states set this tick.
        if (hasAbility(3))
        {
            updateHunt(ms);
        }
        if (hasAbility(7) || hasAbility(8) || hasAbility(10) || hasAbility(22) || hasAbility(21))
        {
            updateActions(ms);
        }
        if (hasAbility(20))
        {
            updatePhysics(ms);
        }
        if (hasAbility(2))
        {
            tryMove(ms);
        }
        if (hasAbility(9))
        {
            updateDoor(ms);
        }
        if (hasAbility(13))
        {
            updateWeapon(ms);
        }
        if (hasAbility(0))
        {
            updateFrame(ms);
        }
        if (hasAbility(17))
        {
            keepEffect(ms);
        }
        if (hasAbility(5))
        {
            updatePendulum(ms);
        }

        // Recorded last, so next tick's updateFrame can see whether state or angle changed.
        lastState = currentState();
        lastAngle = angle;
    }

    //-------------------------------------------------------------------------------------------------------------------------------
    // Draws this Actor on the given layer.
    //-------------------------------------------------------------------------------------------------------------------------------
    public final void render(Painter g, byte layer)
    {
        // Flag 32 hides the Actor entirely, including prompts and overlays.
        if (hasStateFlag(32))
        {
            return; // hidden
        }

        // flashDuration 100 with flashTimer 150 gives 1, odd, so the Actor is drawn; timer values
        // 0 to 99 and 200 to 299 hide it.
        if (0 != flashDuration && 0 == (flashTimer / flashDuration) % 2)
        {
            // do not draw in this frame!
            return;
        }

        if (hasAbility(0))
        {
            draw(g, layer);
        }
        if (hasAbility(3))
        {
            drawInteraction(g, layer);
        }
        if (hasAbility(9))
        {
            drawDoor(g, layer);
        }
        if (hasAbility(15))
        {
            drawTrail(g, layer);
        }
        if (hasAbility(5))
        {
            drawTether(g, layer);
        }
    }

    //-------------------------------------------------------------------------------------------------------------------------------
    // Returns the sequence working at the moment.
    //-------------------------------------------------------------------------------------------------------------------------------
    public final int currentState()
    {
        // The state played on top wins while its timer runs.
        if (0 != nextStateId)
        {
            return nextStateId;
        }
        return stateId;
    }

    //-------------------------------------------------------------------------------------------------------------------------------
    // Returns the state played on top of the current one (0 if none).
    //-------------------------------------------------------------------------------------------------------------------------------
    public final int getNextState()
    {
        return nextStateId;
    }

    //-------------------------------------------------------------------------------------------------------------------------------
    // Switches to a state, optionally dropping the state played on top.
    //-------------------------------------------------------------------------------------------------------------------------------
    public final void switchState(int newStateID, boolean dropStates)
    {
        if (dropStates)
        {
            // Dropping the state on top shows the new base state at once.
            setNextState(0);
        }
        setStateId(newStateID);
    }

    //-------------------------------------------------------------------------------------------------------------------------------
    // Sets the current state of this element.
    //-------------------------------------------------------------------------------------------------------------------------------
    public final void setStateId(int newStateID)
    {
        // Locked Actors and a repeated state change nothing; otherwise the old state's flag bits
        // are removed and the new state's added.
        if (locked || newStateID == this.stateId)
        {
            return;
        }

        if (0 != this.stateId)
        {
            this.flags &= ~SpriteType.stateFlags[this.stateId];
        }
        this.stateId = newStateID;
        if (0 != this.stateId)
        {
            this.flags |= SpriteType.stateFlags[this.stateId];
        }
    }

    //-------------------------------------------------------------------------------------------------------------------------------
    // Plays a state on top of the current one for the length of its animation.
    //-------------------------------------------------------------------------------------------------------------------------------
    public final void setNextState(int nextStateID)
    {
        if (locked)
        {
            return;
        }

        if (0 != nextStateID)
        {
            // The timer is set even when the same state is pushed again, so pushing it again
            // lengthens it to a full animation.
            nextStateTimer = Math.max(1, frameDuration(nextStateID));
        }
        if (nextStateID != this.nextStateId)
        {
            if (0 != this.nextStateId)
            {
                // remove old flag bits
                this.flags &= ~SpriteType.stateFlags[this.nextStateId];
            }
            this.nextStateId = nextStateID;
            if (0 != this.nextStateId)
            {
                // add new flag bits
                this.flags |= SpriteType.stateFlags[this.nextStateId];
                return;
            }
        }
        else
        {
            // restart the animation of the same state
            lastState = 0;
        }
    }

    //-------------------------------------------------------------------------------------------------------------------------------
    // Checks whether the body of this Actor hits the given box.
    //-------------------------------------------------------------------------------------------------------------------------------
    public final boolean hitsBox(int box[])
    {
        // Shape 0 is a circle of the kind's radius; shapes 1 and 2 are boxes extending radius
        // along x and halfDepth along y from position.
        if (!hasAbility(1))
        {
            return false;
        }

        switch (definition.shape)
        {
            case 0:
                tmpVecF[0] = position[0];
                tmpVecF[1] = position[1];
                tmpVecF[2] = definition.radius;
                return GameCanvas.boxHitsCircle(box, tmpVecF);

            case 1:
            case 2:
                boxA[0] = position[0] - definition.radius;
                boxA[2] = position[0] + definition.radius;
                boxA[1] = position[1] - definition.halfDepth;
                boxA[3] = position[1] + definition.halfDepth;
                return GameCanvas.boxesOverlap(boxA, box);
            default:
                return false;
        }
    }

    //-------------------------------------------------------------------------------------------------------------------------------
    // Checks whether the body of this Actor hits the given circle.
    //-------------------------------------------------------------------------------------------------------------------------------
    public final boolean hitsCircle(int rx, int ry, int rr)
    {
        if (!hasAbility(1))
        {
            return false;
        }

        // tmpVecG receives the other circle, so callers must not hold data in it across this call.
        tmpVecG[0] = rx;
        tmpVecG[1] = ry;
        tmpVecG[2] = rr;
        switch (definition.shape)
        {
            case 0:
                tmpVecF[0] = position[0];
                tmpVecF[1] = position[1];
                tmpVecF[2] = definition.radius;
                return GameCanvas.circlesOverlap(tmpVecF, tmpVecG);
            case 1:
            case 2:

                boxA[0] = position[0] - definition.radius;
                boxA[2] = position[0] + definition.radius;
                boxA[1] = position[1] - definition.halfDepth;
                boxA[3] = position[1] + definition.halfDepth;

                return GameCanvas.boxHitsCircle(boxA, tmpVecG);

            default:
                return false;
        }
    }

    //-------------------------------------------------------------------------------------------------------------------------------
    // Checks for collision between the bounding bodies of two Actors.
    //-------------------------------------------------------------------------------------------------------------------------------
    public final boolean collides(Actor another)
    {
        if (null == another)
        {
            return false;
        }
        // Both Actors need a body; ability 1 enables it.
        if (!hasAbility(1) || !another.hasAbility(1))
        {
            return false;
        }

        // see which body is a box and which is a circle
        int bitMask = 0;

        for (int i = 0; i < 2; i++)
        {
            final Actor body = (0 == i) ? (this) : (another);
            // select target buffer
            int circle[] = (0 == i) ? (tmpVecF) : (tmpVecG);
            int box[] = (0 == i) ? (boxA) : (boxB);
            switch (body.definition.shape)
            {
                case 0:
                    circle[0] = body.position[0];
                    circle[1] = body.position[1];
                    circle[2] = body.definition.radius;
                    break;
                case 1:
                case 2:
                    box[0] = body.position[0] - body.definition.radius;
                    box[2] = body.position[0] + body.definition.radius;
                    box[1] = body.position[1] - body.definition.halfDepth;
                    box[3] = body.position[1] + body.definition.halfDepth;
                    // Bit 2 marks this Actor as a box and bit 1 the other one; the switch below
                    // picks the test from that sum.
                    bitMask += (0 == i) ? (2) : (1);
                    break;
            }
        }
        // call the appropriate test depending on which element is the box and which is the circle
        switch (bitMask)
        {
            case 0:
                return GameCanvas.circlesOverlap(tmpVecF, tmpVecG);
            case 1:
                return GameCanvas.boxHitsCircle(boxB, tmpVecF);
            case 2:
                return GameCanvas.boxHitsCircle(boxA, tmpVecG);
            case 3:
                return GameCanvas.boxesOverlap(boxA, boxB);
        }

        return false;
    }

    /**
     * Tests the segment against the body as a circle of the kind's radius, whatever the shape, and
     * returns the first hit point and normal when asked. With both outputs null only the quick
     * test is made.
     */
    public final boolean intersectsLine(int lineSegA[], int lineSegB[], int hitPoint[], int hitNormal[])
    {
        // only Actors with a body can be hit
        if (!hasAbility(1))
        {
            return false;
        }

        if (0 == definition.radius)
        {
            return false;
        }

        GameCanvas.sub(tmpVecI, lineSegB, lineSegA);
        GameCanvas.sub(tmpVecC, position, lineSegA);
        GameCanvas.sub(tmpVecD, position, lineSegB);

        final int a = GameCanvas.dot(tmpVecC, tmpVecC);
        final int b = GameCanvas.dot(tmpVecD, tmpVecD);
        final int lenSq = GameCanvas.dot(tmpVecI, tmpVecI);
        final int c = GameCanvas.fixedMul(definition.radius, definition.radius);
        // Quick reject: if PA² + PB² - 2r² exceeds AB², the segment passes too far from the centre
        // P.
        if (a + b - 2 * c > lenSq)
        {
            // too far away from the segment
            return false;
        }
        if (null == hitNormal && null == hitPoint)
        {
            return true;
        }
        if (lenSq == 0)
        {
            return false;
        }
        // A segment starting inside the body hits at its start point.
        if (a < c)
        {
            // start of the segment is inside the body
            GameCanvas.copyVector(hitPoint, lineSegA);
            return true;
        }

        int projA = GameCanvas.dot(tmpVecC, tmpVecI);
        // A centre behind the start of the segment gives no hit.
        if (projA < 0)
        {
            // body is behind the start of the segment
            return false;
        }

        // c - a + projA² / lenSq is r² minus the squared distance from the centre to the line through
        // the segment.
        int hitDist = c - a + GameCanvas.fixedMul(projA, GameCanvas.fixedDiv(projA, lenSq));

        if (hitDist > 0)
        {
            // distance along the segment to the first hit
            hitDist = projA - GameCanvas.sqrt(hitDist);

            if (hitDist >= 0 && hitDist <= lenSq)
            {
                if (null != hitPoint)
                {
                    GameCanvas.interpolate(hitPoint, lineSegA, lineSegB, 0, lenSq, hitDist);

                    if (null != hitNormal)
                    {
                        GameCanvas.sub(hitNormal, hitPoint, position);
                        // The normal points from the centre to the hit point and is scaled by the
                        // radius.
                        GameCanvas.divide(hitNormal, hitNormal, definition.radius);
                    }
                }
                return true;
            }
        }
        return false;
    }

}
