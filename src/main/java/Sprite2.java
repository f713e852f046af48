import javax.microedition.lcdui.Graphics;

/**
 * The game's actor: the player, enemies, items, exits and story triggers of a stage (built from a
 * stage record), script-spawned actors, and the bare animation players GameCanvas uses for the HUD,
 * the menus and the dialogue portrait. World actors keep x at their horizontal centre and y at
 * their feet; they stand at screen (x - cameraX, y - cameraY + 38), under the 38-pixel HUD.
 *
 * Stage record (one short[] per actor): [0] type, [1] status, [2] subStatus, [3] x, [4] y,
 * [5] health, [6] flags, [7] id, [8] width, [9] height, [10] param (exit/trigger/checkpoint: scene
 * offset, 0 = none; enemy: rank). Types: 0 player, 1 enemy, 2 item, 3 exit, 4 story trigger,
 * 5 checkpoint (invisible; the restart point), 13 QTE prompt.
 */
public class Sprite2 {

    // ---- statics read or written by GameCanvas ----
    static Graphics currentGraphics;
    /** stats[1] is the player's current health (the HUD bar). */
    static int[] stats = new int[4];
    static int lifeCount = 3;
    static int[] levelLifeCounts = {3, 2, 1};
    static int[] maxHealthByLevel = {30, 40, 50};
    /** Entity type to the /3 sprite set step 9 loads for it, or -1. */
    static int[] typeToSpriteIndex = {2, 4, 5, 6, -1, -1, -1, -1, -1, -1, -1, -1, -1, 14,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static Sprite2 activeActor, focusTarget, partner, carried, grabbed, currentTarget, lastCreated;
    static int heldX, heldY, markerX, markerY, bossHealth, gameState, lastEventId = -1, targetIndex = -1;
    static int checkpointX, checkpointY, stateCounter, stateIndex, stateFlags;
    static long shakeStartTime;
    static boolean altView, lockedView, showAlert, showWarning, showMarker, bossWarning, hintEnabled,
        hintForced, inputBlocked, inputLocked, actionLocked, eventActive, cutsceneActive, bossActive,
        dialogActive, shaking, flashActive, doorOpen, keyCollected, savePending, saveRequested,
        completionPending;
    static boolean controlEnabled = true, savedControlEnabled = true;
    /** A restart point exists for the stage (pause menu "restart from checkpoint"). */
    static boolean unlocked;

    // ---- instance state ----
    int type, kind, variant, mode, rank, id, state, status, subStatus, saveIndex = -98, scriptKey;
    int x, y, posY, depth, health, flags, action, actionStep, animation = -1, velocityX, zone;
    int centerX, progress, progressMax = 1, cameraMode;
    boolean visible = true, flipped;
    int[] bounds = new int[4], hitBox = new int[4], anchor;
    Sprite2 target, attachment;
    Sprite sprite, icon;

    private boolean world, finished;
    private int step, offX, offY, w = 16, h = 24, param, velocityY, timer, attackTimer;

    /** A bare animation player (HUD, menu, portrait); the caller sets sprite, x and y. */
    Sprite2() {
    }

    /** Builds an actor from a stage record; status, position, health and flags are set here. */
    Sprite2(short[] stageRecord) {
        world = true;
        type = stageRecord[0];
        // Masked to 0..255, so a negative record value reads as its unsigned low byte: -1 gives
        // 255.
        status = stageRecord[1] & 255;
        subStatus = stageRecord[2] & 255;
        x = stageRecord[3];
        y = stageRecord[4];
        health = stageRecord[5];
        flags = stageRecord[6];
        id = stageRecord[7];
    }

    /** Finishes the per-type setup; keeps status, position, health and flags (a restore may have set them). */
    void initFromData(short[] stageRecord) {
        // A zero or negative size in the record keeps the default 16x24 box.
        if (stageRecord[8] > 0) w = stageRecord[8];
        if (stageRecord[9] > 0) h = stageRecord[9];
        param = stageRecord[10];
        // Bit 0 of flags is visibility; the other bits are left as they are.
        visible = (flags & 1) != 0;
        depth = 100;
        switch (type) {
            case 0:
                kind = 0;
                // The player's stage position is the first restart point; touching a checkpoint
                // (type 5) replaces it.
                checkpointX = x;
                checkpointY = y;
                break;
            case 1:
                kind = 9;
                variant = 1;
                // Rank is clamped to 0..2: param 5 gives 2 and -1 gives 0.
                rank = param < 0 ? 0 : param > 2 ? 2 : param;
                // A positive health from the record (or from a restore) is kept; otherwise the
                // enemy starts at full health for its rank.
                if (health <= 0) health = enemyMaxHealth(rank);
                break;
            case 2:
                kind = 5;
                depth = 50;
                break;
            case 3:
                kind = 6;
                depth = 50;
                break;
            case 4:
            case 5:
                kind = 2;
                break;
            default:
                kind = 22;
        }
        sprite = spriteFor(type);
        setAnimation(0);
        updateBounds();
    }

    private static Sprite spriteFor(int t) {
        // Types past the table, or mapped to -1, get no sprite. Such an actor has no frames, draws
        // nothing and reports finished at once.
        if (t < 0 || t >= typeToSpriteIndex.length || typeToSpriteIndex[t] < 0) {
            return null;
        }
        return GameCanvas.getSprite(typeToSpriteIndex[t]);
    }

    private static int enemyMaxHealth(int r) {
        // difficultyLevel must be 0..2 to index maxHealthByLevel.
        int m = maxHealthByLevel[GameCanvas.difficultyLevel];
        // Multiplying before dividing keeps the fraction. At level 0 (30): rank 0 gives 30, rank 1
        // gives 33, rank 2 gives 36. At level 2 (50): 50, 55 and 60.
        return r == 1 ? m * 11 / 10 : r == 2 ? m * 6 / 5 : m;
    }

    /** Creates an actor of kind newKind and type newType with animation anim at depth newDepth by this one; result in lastCreated. */
    void spawn(int newKind, int newType, int anim, int newDepth) {
        Sprite2 s = new Sprite2();
        s.world = true;
        s.kind = newKind;
        s.type = newType;
        s.x = x;
        // Kind 12 appears at the top of this actor's box (y - h); every other kind appears at its
        // feet.
        s.y = newKind == 12 ? y - h : y;
        s.depth = newDepth;
        s.flags = 1;
        s.sprite = spriteFor(newType);
        s.setAnimation(anim);
        // The new actor's box uses the default 16x24, since w and h are not copied.
        s.refreshHitBox();
        lastCreated = s;
    }

    // ---- animation and drawing ----

    void setAnimation(int a) {
        // Asking again for the running animation does not restart it, so callers may set it on
        // every update.
        if (a != animation) {
            animation = a;
            step = 0;
            finished = false;
        }
    }

    boolean isFinished() {
        return finished;
    }

    boolean isVisible() {
        return visible;
    }

    void setOffset(int ox, int oy) {
        offX = ox;
        offY = oy;
    }

    private int steps() {
        return sprite == null || animation < 0 ? 0 : sprite.getFrameCount(animation);
    }

    private int frame() {
        int n = steps();
        // A step past the end reads the last frame.
        return n <= 0 ? -1 : sprite.getAnimFrame(animation, step < n ? step : n - 1);
    }

    /** Screen box {left, top, right, bottom} of the current frame. */
    int[] getBounds() {
        int f = frame();
        int fw = f < 0 ? 0 : sprite.getFrameWidth(f), fh = f < 0 ? 0 : sprite.getFrameHeight(f);
        // For a world actor x is the centre, so the left edge is half a frame back. With x 100,
        // cameraX 40 and a frame 20 wide, l is 50.
        int l = world ? x - GameCanvas.cameraX - (fw >> 1) : x + offX;
        int t = world ? y - GameCanvas.cameraY + 38 - fh : y + offY;
        return new int[] {l, t, l + fw, t + fh};
    }

    /**
     * Draws the current step with the Graphics paint left in currentGraphics, then advances it. A
     * world actor's frame stands on (x, y) (bottom centre); an interface sprite's frame has its
     * top-left at (x, y) plus the offset.
     */
    void draw() {
        if (world) {
            paint(x - GameCanvas.cameraX, y - GameCanvas.cameraY + 38, Graphics.HCENTER | Graphics.BOTTOM);
        } else {
            paint(x + offX, y + offY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws with the top-left at screen (x + dx, posY + dy); used for the dialogue portrait. */
    void drawAt(int dx, int dy) {
        paint(x + dx, posY + dy, Graphics.TOP | Graphics.LEFT);
    }

    private void paint(int px, int py, int anchor) {
        int n = steps();
        if (n <= 0) {
            // With no frames the animation counts as finished at once, so code waiting on
            // isFinished does not stall.
            finished = true;
            return;
        }
        // A step left over from a longer animation starts again at 0.
        if (step >= n) step = 0;
        // Without a Graphics the step still advances, so timing and finished keep going.
        if (currentGraphics != null) {
            sprite.drawAnimFrame(currentGraphics, animation, step, px, py, world && flipped ? 1 : 0, 0, anchor);
        }
        // finished stays true while the animation loops from step 0; only switching to another
        // animation clears it.
        if (++step >= n) {
            step = 0;
            finished = true;
        }
    }

    // ---- boxes ----

    static boolean intersects(int[] a, int[] b) {
        // Comparisons are strict, so boxes that only share an edge do not overlap. A null box
        // never overlaps.
        return a != null && b != null && a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    void updateBounds() {
        // bounds is {left, top, right, bottom} with right and bottom exclusive. With x 100, w 16,
        // y 200 and h 24 it is {92, 176, 108, 200}.
        bounds[0] = x - (w >> 1);
        bounds[1] = y - h;
        bounds[2] = bounds[0] + w;
        bounds[3] = y;
        centerX = x;
    }

    void refreshHitBox() {
        updateBounds();
        // hitBox only changes here. A bare updateBounds, as enemies use, leaves it as it was.
        System.arraycopy(bounds, 0, hitBox, 0, 4);
    }

    void setPosition(int nx, int ny) {
        x = nx;
        y = ny;
        refreshHitBox();
    }

    /** True if this actor's box, moved by (dx, dy), overlaps a solid (20) tile. */
    private boolean blocked(int dx, int dy) {
        // r and b are the last pixels inside the box. Feet at y 200 sit in row 9 (pixel 199); a
        // probe with dy 1 reaches row 10.
        int l = x - (w >> 1) + dx, t = y - h + dy, r = l + w - 1, b = y - 1 + dy;
        for (int ty = tile(t); ty <= tile(b); ty++) {
            for (int tx = tile(l); tx <= tile(r); tx++) {
                if (GameCanvas.tileAt(tx, ty) == 20) return true;
            }
        }
        return false;
    }

    private static int tile(int p) {
        // Floor division for negative pixels, where Java's / rounds toward zero. -1 and -20 give
        // tile -1, and -21 gives -2.
        return p < 0 ? -1 - (-1 - p) / 20 : p / 20;
    }

    /** Moves by dx then dy, one pixel at a time, stopping at solid tiles; true if dy was stopped. */
    private boolean move(int dx, int dy) {
        int s = dx < 0 ? -1 : 1;
        // Horizontal motion comes first and stops at the first blocked pixel. Being stopped
        // sideways is not reported.
        for (int i = Math.abs(dx); i > 0 && !blocked(s, 0); i--) x += s;
        s = dy < 0 ? -1 : 1;
        for (int i = Math.abs(dy); i > 0; i--) {
            if (blocked(0, s)) return true;
            y += s;
        }
        return false;
    }

    /** Gravity step; returns true when standing on something solid. */
    private boolean fall() {
        // Falling speed grows by 1 per update up to 8 pixels.
        if (velocityY < 8) velocityY++;
        if (move(0, velocityY)) {
            // Only a downward stop counts as ground. Hitting a ceiling zeroes the speed, so the
            // actor starts to fall.
            boolean ground = velocityY > 0;
            velocityY = 0;
            return ground;
        }
        return false;
    }

    // ---- per-frame logic ----

    void tick() {
        if (timer > 0) timer--;
    }

    void update() {
        if (!world) return;
        Sprite2 p = GameCanvas.playerUnit;
        if (type == 0) {
            updatePlayer();
        } else if (p != null && p != this) {
            if (kind == 9) {
                updateEnemy(p);
            } else if (intersects(bounds, p.bounds)) {
                touched();
            }
        }
    }

    private void updatePlayer() {
        // The request comes from a touched checkpoint or from runScripts after a scene. It is
        // served here, at the start of the player's update.
        if (saveRequested) saveRestartPoint();
        tick();
        if (attackTimer > 0) attackTimer--;
        int dx = 0;
        boolean input = controlEnabled && !inputLocked;
        if (input && GameCanvas.wasPressed(4112)) dx = -3;
        else if (input && GameCanvas.wasPressed(8256)) dx = 3;
        if (dx != 0) flipped = dx < 0;
        velocityX = dx;
        move(dx, 0);
        boolean ground = fall();
        // The jump applies on the next fall, which first adds 1. The rise is therefore 9 + 8 + ...
        // + 1 = 45 pixels unless the head is stopped.
        if (input && ground && GameCanvas.wasPressed(16388)) velocityY = -10;
        // A held key repeats the strike every 6 updates.
        if (input && attackTimer == 0 && GameCanvas.isHeld(65568 | 2 | 8)) {
            attackTimer = 6;
            // focusBounds is refreshed before it is tested.
            GameCanvas.updateFocusBounds();
            for (int i = 0; i < GameCanvas.activeCount; i++) {
                Sprite2 u = GameCanvas.units[i];
                if (u != null && u.kind == 9 && intersects(GameCanvas.focusBounds, u.bounds)) {
                    // Every enemy inside focusBounds takes 20 per strike, so a 30-health enemy
                    // falls to the second strike.
                    u.hurt(20);
                }
            }
        }
        // Pose priority is: striking, then hurt (timer above 20), then airborne, walking, idle. A
        // hit (timer 30) shows the hurt pose for 10 updates; a respawn (timer 40) shows it for 20.
        action = attackTimer > 0 ? 10 : timer > 20 ? 11 : !ground ? 12 : dx != 0 ? 6 : 0;
        setAnimation(action == 10 ? 2 : action == 11 ? 4 : action == 12 ? 3 : action == 6 ? 1 : 0);
        refreshHitBox();
        if (stats[1] <= 0) {
            loseLife();
        }
    }

    /** Health gone: a life is lost; the player restarts at the checkpoint, or with no life left the failure screen shows. */
    private void loseLife() {
        // Counts down first. Starting from 3, the first two losses restart at the checkpoint and
        // the third ends the stage.
        if (--lifeCount > 0) {
            setPosition(checkpointX, checkpointY);
            velocityY = 0;
            stats[1] = GameCanvas.playerMaxHealth;
            // While timer is non-zero, enemies cannot hurt the player (the check in updateEnemy).
            timer = 40;
            GameCanvas.hudNeedsRedraw = true;
        } else {
            lifeCount = 0;
            GameCanvas.changeScreen(12);
        }
    }

    private void updateEnemy(Sprite2 p) {
        int dx = p.x - x;
        // Only this distance test, hurt and event 10 set mode 1; nothing here sets it back to 0.
        if (mode == 0 && GameCanvas.approxDistance(dx, p.y - y) < 160) {
            mode = 1;
        }
        int vx = 0;
        // The enemy stops once the centres are within half the summed widths less 2 (14 for two
        // 16-wide boxes). It never moves while stunned (timer > 0).
        if (mode == 1 && timer == 0 && Math.abs(dx) > (w + p.w) / 2 - 2) {
            vx = dx < 0 ? -2 : 2;
            flipped = vx < 0;
        }
        velocityX = vx;
        move(vx, 0);
        // On the ground and stopped by a wall, the enemy jumps to climb over it.
        if (fall() && vx != 0 && blocked(vx, 0)) {
            velocityY = -10;
        }
        action = timer > 0 ? 11 : vx != 0 ? 6 : 0;
        setAnimation(timer > 0 ? 4 : vx != 0 ? 1 : 0);
        updateBounds();
        // A touch costs 10 and gives 30 updates of cover, so a 30-health player survives two
        // touches.
        if (p.timer == 0 && intersects(bounds, p.bounds)) {
            // Clamped at 0; updatePlayer calls loseLife at 0 or below.
            stats[1] = stats[1] > 10 ? stats[1] - 10 : 0;
            p.timer = 30;
            GameCanvas.hudNeedsRedraw = true;
        }
    }

    private void hurt(int n) {
        mode = 1;
        // A hit stuns for 8 updates and wakes the enemy up.
        timer = 8;
        health -= n;
        if (health <= 0) {
            health = 0;
            // Stat 0 counts each defeated enemy once, when its health first reaches 0.
            GameCanvas.incrementStat(0);
            GameCanvas.removeSprite(this);
        }
    }

    /**
     * Removes this actor for good in this attempt; removeSprite marks it in savedSpriteState, which
     * the next restart point copies, so a restart from the stage's start brings it back.
     */
    private void forget() {
        // -99 is the removed marker, the same value saveRestartPoint looks for in
        // savedSpriteState.
        status = -99;
        GameCanvas.removeSprite(this);
    }

    /** The player touches an item, an exit or a trigger. */
    private void touched() {
        if (type == 2) {
            GameCanvas.collectItem();
            forget();
        } else if (type == 3 || type == 4) {
            // param 0 means no scene; a negative index from indexOfScene is treated the same way.
            int scene = param > 0 ? GameCanvas.indexOfScene(param) : -1;
            if (scene >= 0) {
                GameCanvas.startScene(scene);
            } else if (type == 3) {
                GameCanvas.changeScreen(15);
            }
            if (type == 4) {
                forget();
            } else {
                state = 2;
            }
        } else if (type == 5) {
            // The restart point is written once its scene has finished (runScripts turns
            // savePending into saveRequested), or at the player's next update without a scene.
            int scene = param > 0 ? GameCanvas.indexOfScene(param) : -1;
            // The restart point is the checkpoint's own position, not the player's.
            checkpointX = x;
            checkpointY = y;
            savePending = scene >= 0;
            saveRequested = scene < 0;
            if (scene >= 0) GameCanvas.startScene(scene);
            GameCanvas.removeSprite(this);
        }
    }

    /**
     * Writes the restart point that startLevel(true) reads (saveData 17..39, flag 1 at 17, the
     * player at the checkpoint) and the actors' states at this moment: removed ones (a used
     * checkpoint, beaten enemies, taken items) stay away after a restart. stagePickups goes to checkpointPickups.
     * The save is kept in memory: GameCanvas's persistSave is private, and a stage load clears 17.
     */
    private void saveRestartPoint() {
        // Cleared first, so one request writes one save.
        saveRequested = false;
        unlocked = true;
        byte[] d = GameCanvas.dataBytes;
        for (int i = 0; i < GameCanvas.savedSpriteState.length; i++) {
            // Each actor's record in dataBytes is 14 bytes long; its first byte takes the removed
            // marker.
            if (GameCanvas.savedSpriteState[i] == -99) d[i * 14] = -99;
        }
        for (int i = 0; i < GameCanvas.activeCount; i++) {
            Sprite2 u = GameCanvas.units[i];
            // Actors made by spawn keep saveIndex -98 and are not saved.
            if (u != null && u.saveIndex >= 0) GameCanvas.saveSprite(u, u.saveIndex);
        }
        int[] t = GameCanvas.stageStats;
        GameCanvas.writeShort(GameCanvas.saveData, 17, (short) 1); // its high byte 18 becomes x's low one
        int p = 18;
        // Eleven shorts from offset 18 end at byte 39 (18 + 11 * 2 = 40). Each value is cut to 16
        // bits; t[2] is stored divided by 1000.
        short[] v = {(short) checkpointX, (short) checkpointY, (short) (flipped ? 1 : 0),
            (short) checkpointX, (short) checkpointY, GameCanvas.playerMaxHealth, GameCanvas.healthGain,
            (short) GameCanvas.pickupTotal, (short) t[0], (short) t[3], (short) (t[2] / 1000)};
        for (int i = 0; i < v.length; i++) p = GameCanvas.writeShort(GameCanvas.saveData, p, v[i]);
        GameCanvas.checkpointPickups = GameCanvas.stagePickups;
    }

    /** Event 10 (noise at ex, ey from src): an enemy starts chasing. */
    void handleEvent(int ev, int ex, int ey, Sprite2 src) {
        // Other events, and the position and source of event 10, are ignored.
        if (ev == 10 && kind == 9) mode = 1;
    }

    void release() {
        // Clears only bit 8 (0x100); visibility in bit 0 is kept.
        flags &= ~0x100;
    }

    /** Forgets this actor; clears every static that points at it. */
    void dispose() {
        // Statics are cleared so none keeps pointing at a removed actor. Other actors' target and
        // attachment fields are not touched.
        if (activeActor == this) activeActor = null;
        if (focusTarget == this) focusTarget = null;
        if (partner == this) partner = null;
        if (carried == this) carried = null;
        if (grabbed == this) grabbed = null;
        if (currentTarget == this) currentTarget = null;
        if (lastCreated == this) lastCreated = null;
        target = null;
        attachment = null;
    }

    // ---- stage-wide state ----

    /** Clears the per-stage actor references and overlays (before actors load and at unload). */
    static void resetAll() {
        activeActor = focusTarget = partner = carried = grabbed = currentTarget = lastCreated = null;
        heldX = heldY = bossHealth = 0;
        showAlert = showWarning = showMarker = bossWarning = lockedView = actionLocked = false;
        gameState = 0;
    }

    /** Starts a stage's state: counters, flags and the restart point are cleared. */
    static void initState(int n) {
        stateCounter = 0;
        stateIndex = 0;
        stateFlags = 0;
        unlocked = false;
        // Until a checkpoint saves again, the pause menu has no restart point to offer.
        completionPending = savePending = saveRequested = false;
    }

    /** Adds a stage's ability bits to stateFlags. */
    static void applyState(int bits) {
        // Bits only add up; only initState clears them.
        stateFlags |= bits;
    }
}
