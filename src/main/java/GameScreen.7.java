import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Image;

final public class GameScreen
        extends GameCanvas {
    public static GameScreen instance;
    public static int[] scratch = new int[3];
    public static int[] edgePoint = new int[3];
    public static int[] clipBounds = new int[3];
    public static int[] hitBounds = new int[4];
    public int flags;
    public int drawFlags;
    public int cursorX;
    public int cursorY;
    public int lastCenterX;
    public int lastCenterY;
    public int offsetX2;
    public int bonusCounter;
    public int cameraX;
    public int cameraY;
    public int count;
    public int ammo2;
    public int bufferX;
    public int bufferY;
    public int cameraX2;
    public int cameraY2;
    public int bufferWidthCopy;
    public int bufferHeightCopy;
    public static boolean isPaused;
    public static boolean isPlaying;
    public static IntBuffer animator = new IntBuffer();
    public int elapsed;
    public static int defaultSpacing = 16;
    public int blockSize = 16;
    public int[] currentFrame = null;
    public int[] pendingFrame = null;
    public static boolean clipEnabled = false;
    public Vector actors = new Vector<>();
    public Vector activeObjects = new Vector<>();
    public int[] anchorPoints = new int[20];
    public short mapId;
    public short mapVariant;
    public byte[] mapData;
    public byte[] tileData;
    public boolean terrainEnabled;
    public Image backBuffer = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
    public Painter backPainter;
    public int tickCount;
    public boolean isLoaded;
    private String[] messageLines;
    private byte messageState;
    public boolean messagePending;
    private IntBuffer commandBuffer;
    public int scriptIndex;
    public int scriptState;
    public byte pauseState = 0;
    public String[] menuLabels;
    public Stack screenStack = new Stack<>();
    public int pendingIndex = -1;
    public int waveTimer;
    public int waveIndex;
    public static int lastResult = 0;
    public int stepCounter;
    public int turnCounter;
    public Actor selectedActor;
    public int unitCount;
    public int lastKey;
    public Actor focusActor;
    public Actor[] partyActors;
    public int frozenTicks;
    public boolean busy;
    public boolean exiting;
    public boolean armed;
    public int fadeAlpha;
    public int actionId;
    public int animStep;
    public int[][] pathMap = (int[][]) null;
    public int[][] hitRegions = (int[][]) null;
    public final int[][] directions = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    public static EffectType[] effectSprites;
    public static Slot[] effectImages;
    public static int sortKey;
    public static int[] projection;

    /**
     * Moves a projectile by dt milliseconds; returns true when it hit something or ran out of life.
     */
    public final boolean stepEntity(int[] shot, int dt) {
        // Shot layout as used here: 0-2 position, 3-5 velocity per 1000 ms, 6-7 previous screen
        // point, 8-9 screen point, 10 owner id, 11 target id or -1, 12 type index into pathMap, 13
        // age in ms, 14 flags, 15 z limit, 17 on-screen flag.
        int[] shotType = this.pathMap[shot[12]];
        // Velocity is per second, so dt 50 with velocity 2000 moves the shot 100 units.
        clipBounds[0] = shot[0] + dt * shot[3] / 1000;
        clipBounds[1] = shot[1] + dt * shot[4] / 1000;
        clipBounds[2] = shot[2] + dt * shot[5] / 1000;
        int limitZ = shot[15];
        if (shot[5] > 0 && scratch[2] > limitZ) {
            clipBounds[2] = limitZ;
        }
        if (shot[5] < 0 && scratch[2] < limitZ) {
            clipBounds[2] = limitZ;
        }
        // Flag bit 2 turns collision off entirely; hit is then always null and the shot only ages.
        Object hit = 0 != (2 & shot[14]) ? null
                : findTouched(shot, clipBounds, edgePoint, null, shot[10], -1, 3, 1, true, true);
        int moved = null == hit ? 1 : 0;
        // A shot aimed at one actor passes through every other actor it touches.
        if (null != hit && hit instanceof Actor && -1 != shot[11] && shot[11] != ((Actor) hit).id) {
            moved = 1;
        }
        // On a hit the shot keeps its old position and age; edgePoint carries the contact point
        // for the impact effect.
        if (moved != 0) {
            GameCanvas.copyPosition(shot, clipBounds);
            shot[13] += dt;
        }
        shot[8] = entityScreenX(shot);
        shot[9] = entityScreenY(shot);
        shot[17] = shot[8] >= this.count && shot[8] < this.count + this.bufferX && shot[9] >= this.ammo2
                && shot[9] < this.ammo2 + this.bufferY ? 1 : 0;
        // Impact effects spawn only while the shot is visible, but damage, onHit and the trigger
        // run either way.
        if (moved == 0) {
            int effectId;
            // shotType[2] is the effect for hitting an actor, shotType[3] for hitting terrain; a
            // negative id means no effect.
            if (shot[17] > 0 && (effectId = hit instanceof Actor ? shotType[2] : shotType[3]) >= 0) {
                spawnEffect(effectId, edgePoint, null);
            }
            if (hit instanceof Actor) {
                Actor target = (Actor) hit;
                int damage = shotType[0];
                if (target.type.isScaled()) {
                    damage = GameCanvas.fixedMul(damage, getSpriteValue(2));
                }
                // Damage is dealt only when part of the target is on screen and the amount is
                // positive.
                if (instance.hasFreeNeighbor(target) && damage > 0) {
                    target.changeHealth(-damage, true);
                }
                target.onHit();
                checkTriggerAt(-1, 11, target.id, 0);
            }
            return true;
        }
        // shotType[8] is the lifetime in ms, compared with the accumulated age.
        if (shot[13] >= shotType[8]) {
            return true;
        }
        return false;
    }

    /**
     * Draws a trail from the previous screen point to the current one, clamped to the type's
     * maximum length.
     */
    public final void drawDirection(int[] shot, Painter painter) {
        // edgePoint is set even when the shot is off screen and nothing is drawn.
        edgePoint[0] = shot[8];
        edgePoint[1] = shot[9];
        if (0 == shot[17]) {
            return;
        }
        scratch[0] = edgePoint[0] - shot[6];
        scratch[1] = edgePoint[1] - shot[7];
        int lengthSquared = scratch[0] * scratch[0] + scratch[1] * scratch[1];
        int[] shotType;
        // shotType[5] holds a squared length, so both lengths are compared without a square root
        // until clamping is needed.
        int maxLengthSquared = (shotType = this.pathMap[shot[12]])[5];
        if (lengthSquared > maxLengthSquared) {
            int length = GameCanvas.sqrt(lengthSquared);
            int maxLength = GameCanvas.sqrt(maxLengthSquared);
            scratch[0] = GameCanvas.interpolate(0, scratch[0], 0, length, maxLength);
            scratch[1] = GameCanvas.interpolate(0, scratch[1], 0, length, maxLength);
        }
        painter.graphics.setColor(shotType[7]);
        // Four copies shifted one pixel in each direction in the outline colour, then the core
        // line on top, give a one-pixel border.
        for (int index = 0; index < this.directions.length; index++) {
            painter.graphics.drawLine(edgePoint[0] - scratch[0] + this.directions[index][0],
                    edgePoint[1] - scratch[1] + this.directions[index][1],
                    edgePoint[0] + this.directions[index][0],
                    edgePoint[1] + this.directions[index][1]);
        }
        painter.graphics.setColor(shotType[6]);
        painter.graphics.drawLine(edgePoint[0] - scratch[0], edgePoint[1] - scratch[1], edgePoint[0], edgePoint[1]);
    }

    /**
     * True when every region whose slot 12 is not -1 passes isNearer; with no such regions it is
     * true.
     */
    public final boolean checkClearance(Actor actor) {
        for (int index = 0; index < this.hitRegions.length; index++) {
            int[] region = this.hitRegions[index];
            if (-1 != region[12] && !this.isNearer(region, actor)) {
                return false;
            }
        }
        return true;
    }

    public final boolean isNearer(int[] region, Actor actor) {
        // Predicts the region 20 ms ahead using its per-second velocity in slots 3 and 4.
        scratch[0] = region[0] + 20 * region[3] / 1000;
        scratch[1] = region[1] + 20 * region[4] / 1000;
        scratch[2] = region[2];
        int before = GameCanvas.distanceSquared(actor.position, region);
        int after;
        // Passes only when the region is moving away and its current squared distance exceeds
        // 32768.
        if ((after = GameCanvas.distanceSquared(actor.position, scratch)) > before && before > 32768) {
            return true;
        }
        return false;
    }

    public static final void loadEffectTables(DataInputStream stream) throws IOException {
        // The slot pool has a fixed size of 32; the stream gives only the count of effect types.
        effectImages = new Slot[32];
        for (int index = 0; index < effectImages.length; index++) {
            effectImages[index] = new Slot();
        }
        effectSprites = new EffectType[stream.readShort()];
        for (int index = 0; index < effectSprites.length; index++) {
            effectSprites[index] = new EffectType();
            effectSprites[index].load(stream);
        }
    }

    public static final void resetSlots() {
        for (int index = 0; index < effectImages.length; index++) {
            effectImages[index].reset();
        }
    }

    public static final void updateSlots(int dt) {
        int length = effectImages.length;
        for (int index = 0; index < length; index++) {
            Slot slot = effectImages[index];
            // An effect whose update returns false has finished and frees its slot.
            if (null != slot.effect && !slot.effect.update(slot, dt)) {
                releaseSlot(index);
            }
        }
    }

    public static final void drawSlots(Painter painter, byte layer) {
        if (null == effectImages) {
            return;
        }
        for (int index = 0; index < effectImages.length; index++) {
            Slot slot = effectImages[index];
            if (null != slot.effect) {
                slot.effect.draw(slot, painter, layer);
            }
        }
    }

    /**
     * Returns the slot index, or -1 when all 32 slots are busy; the first free slot is used.
     */
    public static final int spawnEffect(int effectId, int[] position, Object source) {
        for (int index = 0; index < effectImages.length; index++) {
            Slot slot = effectImages[index];
            if (null == slot.effect) {
                slot.effect = effectSprites[effectId];
                slot.effect.start(slot, position, source);
                return index;
            }
        }
        return -1;
    }

    public static final void releaseSlot(int index) {
        // -1 is the "no slot" value returned by spawnEffect, so callers can pass it back
        // unchecked.
        if (index == -1) {
            return;
        }
        effectImages[index].reset();
    }

    public static final Slot getSlot(int index) {
        if (index == -1) {
            return null;
        }
        if (null == effectImages[index].effect) {
            return null;
        }
        return effectImages[index];
    }

    public final void tick(int dt) {
        // Queues are processed even while the top screen takes input; scripts and actors are not.
        if (0 == this.frozenTicks && !this.busy) {
            this.processQueues(dt);
        }
        if (!this.busy && 0 == this.frozenTicks && !this.topAllowsInput() && 0 == (0x10 & defaultSpacing)) {
            this.updateScripts(dt);
            this.updateActors(dt);
        }
        // clearKeyState runs before the menu opens so the same press is not handled again by the
        // new screen.
        if (!this.busy && 0 == this.frozenTicks && 0 == (0x10 & defaultSpacing)
                && ((GameCanvas) this).isKeyPressed(-6) && super.keyCodes[0] == 12) {
            ((GameCanvas) this).clearKeyState();
            this.showDefaultMenu();
        }
        // While busy, only pending work advances; flag 0x80000 halts timers, projectiles, effects,
        // events and the HUD.
        if (this.busy) {
            this.updatePending();
        } else if (!this.topAllowsInput() && (this.flags & 0x80000) == 0) {
            this.updateTimers(dt);
            if (0 == this.frozenTicks) {
                this.updateProjectiles(dt);
                updateSlots(dt);
                this.updateEvents(dt);
                this.updateHud(dt);
            }
        }
        // The camera is moved after actors so the view follows this tick's positions.
        if (!this.busy) {
            this.recomputePosition(false);
            this.updateCamera(dt, true);
            // The active set is rebuilt only after the view drifts more than 40 pixels from the
            // last rebuild.
            if (Math.abs(this.count - this.lastCenterX) > 40 || Math.abs(this.ammo2 - this.lastCenterY) > 40) {
                this.activeObjects.removeAllElements();
                int centerX = this.count + GameCanvas.screenWidth / 2;
                int centerY = this.ammo2 + GameCanvas.screenHeight / 2;
                int size = this.actors.size();
                for (int index = 0; index < size; index++) {
                    Actor actor = (Actor) this.actors.elementAt(index);
                    // Actors with type flag 0x20 stay active regardless of distance.
                    if (0 != (actor.type.flags & 0x20)) {
                        this.activeObjects.addElement(actor);
                    } else {
                        actor.getPosition(scratch, 1);
                        // Negative inside the screen; actors up to 60 pixels past an edge stay
                        // active, and the rest are marked with stateFlags 0x40.
                        int distanceX = Math.abs(scratch[0] - centerX) - GameCanvas.screenWidth / 2;
                        int distanceY = Math.abs(scratch[1] - centerY) - GameCanvas.screenHeight / 2;
                        if (distanceX <= 60 && distanceY <= 60) {
                            actor.stateFlags &= ~0x40;
                            this.activeObjects.addElement(actor);
                        } else {
                            actor.stateFlags |= 0x40;
                        }
                    }
                }
                this.updateClipBounds(centerX, centerY);
                this.lastCenterX = this.count;
                this.lastCenterY = this.ammo2;
            }
            if ((this.flags & 1) != 0) {
                this.resetCursor(true);
            }
        }
    }

    public final void commitState(int dt) {
        // The pending index is released once and cleared so it is not released twice.
        if (-1 != this.pendingIndex) {
            this.releaseIndex(this.pendingIndex);
            this.pendingIndex = -1;
        }
        if (!this.topAllowsInput() && (this.blockSize != defaultSpacing || this.currentFrame != this.pendingFrame)) {
            this.enterState(this.blockSize, this.pendingFrame);
        }
    }

    public final void updateActors(int dt) {
        if ((this.flags & 0x20000) != 0) {
            return;
        }
        Vector activeObjects;
        // Only actors in the active set are updated, so culled actors freeze until the view comes
        // near them.
        int size = (activeObjects = this.activeObjects).size();
        for (int index = 0; index < size; index++) {
            Actor actor;
            (actor = (Actor) activeObjects.elementAt(index)).update(dt);
        }
    }

    /**
     * Moves the cursor to the weighted centre of the actors that carry a camera weight.
     */
    public final void recomputePosition(boolean force) {
        // Flag 0x10000 locks the cursor unless forced.
        if (!force && (this.flags & 0x10000) != 0) {
            return;
        }
        // With no weighted actors the target stays put, so the cursor is unchanged.
        int targetX = this.cursorX - this.offsetX2;
        int targetY = this.cursorY - this.bonusCounter;
        int totalWeight = 0;
        scratch[0] = 0;
        scratch[1] = 0;
        int size = this.actors.size();
        for (int index = 0; index < size; index++) {
            Actor actor;
            byte weight;
            if ((weight = (actor = (Actor) this.actors.elementAt(index)).cameraWeight) != 0) {
                totalWeight += weight;
                int x = actor.position[0];
                int y = actor.position[1];
                if (actor.hasState(14)) {
                    x += offsetXFor(actor.type.offsetX, actor.type.offsetY);
                    y += offsetYFor(actor.type.offsetX, actor.type.offsetY);
                }
                // An actor of kind 13 overrides the average: it alone sets the target and the loop
                // stops.
                if (13 == actor.type.kind) {
                    totalWeight = 1;
                    if (null != actor.parent && 0 == actor.attachIndex && actor.parent.hasState(14)) {
                        x += offsetXFor(actor.parent.type.offsetX, actor.parent.type.offsetY);
                        y += offsetYFor(actor.parent.type.offsetX, actor.parent.type.offsetY);
                    }
                    scratch[0] = x;
                    scratch[1] = y;
                    break;
                }
                // Weights 2 at x 100 and 1 at x 400 give (200 + 400) / 3 = 200.
                scratch[0] += weight * x;
                scratch[1] += weight * y;
            }
        }
        if (totalWeight != 0) {
            targetX = scratch[0] / totalWeight;
            targetY = scratch[1] / totalWeight;
        }
        int newX = targetX + this.offsetX2;
        int newY = targetY + this.bonusCounter;
        if (force) {
            this.buildNearbyBoxes(newX, newY);
        }
        this.cursorX = newX;
        this.cursorY = newY;
    }

    public final void recenter() {
        this.recomputePosition(true);
        this.updateCamera(0, true);
    }

    /**
     * Places the view on a grid of 8.5 x 9.5 fixed-point cells, aligned to the nearest anchor point.
     */
    public final void updateCamera(int dt, boolean snap) {
        int viewX = projectX(this.cursorX, this.cursorY, 0) - this.bufferX / 2;
        int viewY = projectY(this.cursorX, this.cursorY, 0) - this.bufferY / 2;
        // anchorPoints holds x,y pairs ended by Integer.MAX_VALUE; a marker in slot 0 means no
        // anchors, and 20 ints hold at most 10.
        if (this.anchorPoints[0] != Integer.MAX_VALUE) {
            int nearestDistance = Integer.MAX_VALUE;
            int nearestIndex = -1;
            for (int index = 0; index < this.anchorPoints.length && this.anchorPoints[index] != Integer.MAX_VALUE;
                    index += 2) {
                int distance;
                if ((distance = GameCanvas.distance(this.cursorX - this.anchorPoints[index],
                        this.cursorY - this.anchorPoints[index + 1])) < nearestDistance) {
                    nearestDistance = distance;
                    nearestIndex = index;
                }
            }
            int anchorX = this.anchorPoints[nearestIndex];
            int anchorY = this.anchorPoints[nearestIndex + 1];
            // Within half a cell (4.25 by 4.75) of the nearest anchor, the grid origin is shifted
            // so that anchor lies at a cell centre.
            if (this.cursorX >= anchorX - 278528 && this.cursorX < anchorX + 278528 && this.cursorY >= anchorY - 311296
                    && this.cursorY < anchorY + 311296) {
                this.cameraX = anchorX
                        - (GameCanvas.fixedMul(GameCanvas.fixedDiv(anchorX, 557056) & ~0xffff, 557056) - 0 + 278528);
                this.cameraY = anchorY
                        - (GameCanvas.fixedMul(GameCanvas.fixedDiv(anchorY, 622592) & ~0xffff, 622592) - 0 + 311296);
            }
        }
        // Masking with ~0xffff floors the cell count: cursor 20.0 from the origin gives 2.35,
        // floored to 2, so 2 x 8.5 + 4.25 = 21.25.
        int centerX = this.cameraX
                + GameCanvas.fixedMul(GameCanvas.fixedDiv(this.cursorX - this.cameraX, 557056) & ~0xffff, 557056)
                - 0 + 278528;
        int centerY = this.cameraY
                + GameCanvas.fixedMul(GameCanvas.fixedDiv(this.cursorY - this.cameraY, 622592) & ~0xffff, 622592)
                - 0 + 311296;
        // Flag 0x200000 keeps the view centred on the cursor itself instead of the cell centre.
        if (0 == (this.flags & 0x200000)) {
            viewX = projectX(centerX, centerY, 0) - this.bufferX / 2;
            viewY = projectY(centerX, centerY, 0) - this.bufferY / 2;
        }
        // Nearby boxes are rebuilt only when the view origin actually changes.
        if (viewX != this.count || viewY != this.ammo2) {
            this.buildNearbyBoxes(centerX, centerY);
        }
        if (viewX != this.count || viewY != this.ammo2 || !snap) {
            this.count = viewX;
            this.ammo2 = viewY;
        }
    }

    public final boolean paint(Painter painter) {
        if (!this.isLoaded) {
            this.drawLoading(painter);
            return false;
        }
        // Flag 0x100000 skips the world and draws only the HUD and overlays.
        if (this.frozenTicks == 0 && 0 == (this.flags & 0x100000)) {
            // Returns false while a state change is pending so a stale frame is not shown.
            if (!this.topAllowsInput() && defaultSpacing != this.blockSize) {
                return false;
            }
            if (!this.isMenuOpen()) {
                this.applyViewport(painter);
                // Flag 1 draws layer 0 from the prepared back buffer instead of painting it.
                if ((this.flags & 1) != 0) {
                    this.drawBackBuffer(painter);
                } else {
                    this.paintLayer(painter, 0, true, false);
                }
                this.paintLayer(painter, 1, true, false);
                this.drawLayerOverlay(painter, 1);
                this.paintLayer(painter, 2, true, false);
                // Only layer 3 is drawn depth-sorted.
                this.paintLayer(painter, 3, true, true);
                this.drawLayerOverlay(painter, 3);
                this.paintLayer(painter, 4, true, false);
                this.drawLayerOverlay(painter, 4);
                // Screen-space drawing below needs the world translation undone first.
                this.restoreViewport(painter);
            }
            this.drawUiLayer(painter, 1);
        }
        if (!this.isMenuOpen()) {
            this.drawHud(painter);
        }
        this.drawUiLayer(painter, 4);
        this.drawMessages(painter);
        this.drawDialogs(painter);
        if (this.busy) {
            this.drawBusyOverlay(painter);
        }
        return true;
    }

    public final IntBuffer paintLayer(Painter painter, int layer, boolean immediate, boolean sorted) {
        this.drawMapLayer(painter, (byte) layer);
        Object found = null;
        // These statics steer queueDraw for everything drawn on this layer.
        isPaused = immediate;
        isPlaying = sorted;
        animator.clear();
        if (layer == 0 && (this.flags & 0x100) != 0) {
            painter.setColor(this.drawFlags);
            painter.fillRect(this.count, this.ammo2, this.bufferWidthCopy, this.bufferHeightCopy);
        }
        if (this.terrainEnabled) {
            this.drawTerrain(painter, (byte) layer);
        }
        Vector activeObjects;
        int size = (activeObjects = this.activeObjects).size();
        for (int index = 0; index < size; index++) {
            ((Actor) activeObjects.elementAt(index)).draw(painter, (byte) layer);
        }
        drawSlots(painter, (byte) layer);
        // Queued frames are flushed only when both flags are set; the queue is cleared at the
        // start of each layer.
        if (immediate && sorted) {
            for (int offset = 0; offset < animator.size; offset += 8) {
                this.drawQueued(painter, animator, offset);
            }
        }
        return null;
    }

    /**
     * Draws a frame at once, or queues it with the current clip (8 ints per entry),
     * kept ordered by sort key when sorting is on.
     */
    public static final void queueDraw(Painter painter, int id, int x, int y) {
        // Immediate and unsorted draws at once; otherwise the frame is queued with the clip active
        // at queue time.
        if (isPaused && !isPlaying) {
            GameCanvas.drawFrame(painter, id, x, y);
            return;
        }
        // -1 means no key was set, so y is used; the key is reset after each call and applies to
        // one frame only.
        if (-1 == sortKey) {
            sortKey = y;
        }
        int at = animator.size;
        if (isPlaying) {
            // Inserts after all entries with an equal or smaller key, so equal keys keep their
            // queue order.
            for (at = 0; at < animator.size && animator.data[at + 3] <= sortKey; at += 8) {}
        }
        animator.insertSpace(8, at);
        animator.data[at++] = id;
        animator.data[at++] = x;
        animator.data[at++] = y;
        animator.data[at++] = sortKey;
        animator.data[at++] = painter.getClipX();
        animator.data[at++] = painter.getClipY();
        animator.data[at++] = painter.getClipWidth();
        animator.data[at] = painter.getClipHeight();
        sortKey = -1;
    }

    /**
     * Restores the caller's clip after drawing so one entry's clip does not leak to the next.
     */
    public final void drawQueued(Painter painter, IntBuffer buffer, int offset) {
        int clipX = painter.getClipX();
        int clipY = painter.getClipY();
        int clipWidth = painter.getClipWidth();
        int clipHeight = painter.getClipHeight();
        painter.clipRect(buffer.data[offset + 4], buffer.data[offset + 5], buffer.data[offset + 6],
                buffer.data[offset + 7]);
        GameCanvas.drawFrame(painter, buffer.data[offset + 0], buffer.data[offset + 1], buffer.data[offset + 2]);
        painter.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawCaptions(Painter painter, int left, int top, int right, int bottom, String[] captions) {
        if (null != captions[1]) {
            GameCanvas.drawText(painter, captions[1], 2, 2, 320, 36, 10741503);
        }
        if (null != captions[0]) {
            GameCanvas.drawText(painter, captions[0], 2, 238, 320, 40, 10741503);
        }
    }

    /**
     * 3723456 ms with every field shown gives "01:02:03:456"; hours are not capped at two digits.
     */
    public final String formatTime(int time, boolean showHours, boolean showMinutes, boolean showSeconds,
            boolean showMillis) {
        String text = "";
        if (showHours) {
            int hours;
            if ((hours = time / 3600000) < 10) {
                text = new StringBuffer().append(text).append("0").toString();
            }
            text = new StringBuffer().append(text).append(hours).toString();
            if (showMinutes) {
                text = new StringBuffer().append(text).append(":").toString();
            }
            // When hours are hidden, minutes keep the full total and can exceed 59.
            time %= 3600000;
        }
        if (showMinutes) {
            int minutes;
            if ((minutes = time / 60000) < 10) {
                text = new StringBuffer().append(text).append("0").toString();
            }
            text = new StringBuffer().append(text).append(minutes).toString();
            if (showSeconds) {
                text = new StringBuffer().append(text).append(":").toString();
            }
            time %= 60000;
        }
        if (showSeconds) {
            int seconds;
            if ((seconds = time / 1000) < 10) {
                text = new StringBuffer().append(text).append("0").toString();
            }
            text = new StringBuffer().append(text).append(seconds).toString();
            if (showMillis) {
                text = new StringBuffer().append(text).append(":").toString();
            }
            time %= 1000;
        }
        if (showMillis) {
            int millis = time;
            // Millis are padded to three digits: 5 gives "005", 45 gives "045".
            if (time < 10) {
                text = new StringBuffer().append(text).append("0").toString();
            }
            if (millis < 100) {
                text = new StringBuffer().append(text).append("0").toString();
            }
            text = new StringBuffer().append(text).append(millis).toString();
        }
        return text;
    }

    /**
     * Actors are tested before terrain and the first match in active order wins; terrain returns
     * this screen.
     */
    public final Object findAt(int x, int y, int z, boolean includeTerrain, boolean includeActors, Actor exclude,
            int requiredTag, int excludedTag) {
        if (includeActors) {
            Vector activeObjects;
            int size = (activeObjects = this.activeObjects).size();
            for (int index = 0; index < size; index++) {
                Actor actor;
                if ((actor = (Actor) activeObjects.elementAt(index)) != exclude && actor.hasTag(requiredTag)
                        && !actor.hasTag(excludedTag) && actor.contains(x, y, z)) {
                    return actor;
                }
            }
        }
        if (includeTerrain && this.terrainEnabled && this.terrainContains(x, y, z)) {
            return this;
        }
        return null;
    }

    public final Object findOverlapping(Actor source, int requiredTag, int excludedTag) {
        Vector activeObjects;
        int size = (activeObjects = this.activeObjects).size();
        for (int index = 0; index < size; index++) {
            Actor actor;
            if ((actor = (Actor) activeObjects.elementAt(index)) != source && actor.hasTag(requiredTag)
                    && !actor.hasTag(excludedTag) && actor.overlaps(source)) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Actors are excluded by id, not reference, so a shot never hits its own owner.
     */
    public final Object findTouched(int[] start, int[] end, int[] hitPoint, int[] normal, int ownerId,
            int requiredTag, int excludedTag, int terrainMode, boolean includeActors, boolean includeTerrain) {
        if (includeActors) {
            Vector activeObjects;
            int size = (activeObjects = this.activeObjects).size();
            for (int index = 0; index < size; index++) {
                Actor actor;
                if ((actor = (Actor) activeObjects.elementAt(index)).id != ownerId && actor.hasTag(requiredTag)
                        && !actor.hasTag(excludedTag) && actor.collides(start, end, hitPoint, normal)) {
                    return actor;
                }
            }
        }
        if (includeTerrain && this.terrainEnabled && this.terrainCollides(start, end, hitPoint, normal, terrainMode)) {
            return this;
        }
        return null;
    }

    public final boolean isOnScreen(int x, int y) {
        // Bounds are half-open: the right and bottom edges are outside.
        if (x >= this.count && x < this.count + this.bufferX && y >= this.ammo2 && y < this.ammo2 + this.bufferY) {
            return true;
        }
        return false;
    }

    public final boolean isPointOnScreen(int[] point) {
        return isOnScreen(entityScreenX(point), entityScreenY(point));
    }

    /**
     * Tests the actor's centre and four points around it against the visible area.
     */
    public final boolean hasFreeNeighbor(Actor actor) {
        // Only actors with state 1 are tested; others always give false.
        if (actor.hasState(1)) {
            for (int sample = 0; sample < 5; sample++) {
                actor.getPosition(scratch, 0);
                if (sample > 0) {
                    // Samples 1-4 give axis 0,0,1,1 and side 0,1,0,1.
                    int axis = (sample - 1) / 2;
                    int side = (sample - 1) % 2;
                    switch (actor.type.shape) {
                        case 0:
                            // Shape 0 tests points sizeX away along +x, -x, +y and -y.
                            scratch[0] += actor.type.sizeX * (1 - axis) * (1 - 2 * side);
                            scratch[1] += actor.type.sizeX * axis * (1 - 2 * side);
                            break;
                        case 1:
                        case 2:
                            // Shapes 1 and 2 test the four corners sizeX by sizeY; other shapes
                            // test only the centre.
                            scratch[0] += actor.type.sizeX * (1 - 2 * axis);
                            scratch[1] += actor.type.sizeY * (1 - 2 * side);
                            break;
                        default:
                            break;
                    }
                }
                if (isPointOnScreen(scratch)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final int projectX(int x, int y, int z) {
        return GameCanvas.fromFixed(GameCanvas.fixedMul(x, projection[0]) + GameCanvas.fixedMul(y, projection[2]));
    }

    public static final int projectY(int x, int y, int z) {
        // Height lifts the point upward on screen, scaled down by 4096.
        return GameCanvas.fromFixed(GameCanvas.fixedMul(x, projection[1]) + GameCanvas.fixedMul(y, projection[3]))
                - (z >> 12);
    }

    public static final int entityScreenX(int[] position) {
        return projectX(position[0], position[1], position[2]);
    }

    public static final int entityScreenY(int[] position) {
        return projectY(position[0], position[1], position[2]);
    }

    public static final int offsetXFor(int x, int y) {
        return GameCanvas.fixedMul(GameCanvas.toFixed(x), projection[4])
                + GameCanvas.fixedMul(GameCanvas.toFixed(y), projection[6]);
    }

    public static final int offsetYFor(int x, int y) {
        return GameCanvas.fixedMul(GameCanvas.toFixed(x), projection[5])
                + GameCanvas.fixedMul(GameCanvas.toFixed(y), projection[7]);
    }

    public final void restoreViewport(Painter painter) {
        // Exact inverse of applyViewport's translation; the two must be paired, and the clip is
        // reset to the full screen.
        painter.translate(this.count - this.cameraX2, this.ammo2 - this.cameraY2);
        painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public final void applyViewport(Painter painter) {
        painter.setClip(this.cameraX2, this.cameraY2, this.bufferWidthCopy, this.bufferHeightCopy);
        painter.translate(this.cameraX2 - this.count, this.cameraY2 - this.ammo2);
    }

    public final void requestMenu() {
        if (this.canOpenMenu()) {
            this.openScreen(1, (Object[]) null);
        }
    }

    public final boolean isIdle() {
        if (!this.busy) {
            return true;
        }
        return false;
    }

    public final void handleInput(int dt) {
        if (!this.isLoaded) {
            this.updateLoading(dt);
            return;
        }
        // Menu input runs for screen 17 until its sequence ends, screen 18 while unarmed with no
        // fade, or while busy and not exiting.
        if (defaultSpacing == 17 && !this.isSequenceDone()
                || defaultSpacing == 18 && !this.armed && 0 == this.fadeAlpha
                || this.busy && !this.exiting) {
            this.handleMenuInput(dt);
        }
        if (defaultSpacing == 20) {
            this.updateListScreen(dt);
        }
    }
}
