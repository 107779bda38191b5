/**
 * Runs one enemy actor each tick and dispatches on kind: kind 2 runs a state machine keyed on its
 * action group, kind 3 is a boss that drags an attached body unit held in owner, and any other
 * kind fires from a fixed spot. initState reads a flag byte from the level data and the params
 * array to set ranges, speeds and attached units, and must run before the first tick. Movement
 * goes through moveTo, which probes straight lines with traceLine and calls findDetour to build
 * wall-following waypoints in the packed route ring read and written by waypointOp. Targets come
 * from acquireTarget and isValidTarget, which check reach, hazard tiles and the camera box.
 * Positions are fixed point: 256 units per pixel and 16 pixels per tile, so 4096 units is one
 * tile.
 */
public final class Chaser extends Unit {
    /**
     * Set from bit 0x10 of the actor's level flag byte. When set, most idle states use action 30
     * instead of 0, and the unit skips partner bounce-back and some attack waits.
     */
    public boolean aggressive = false;
    /**
     * Set from bit 0x20 of the level flag byte. It enables the start-position override in
     * initState, and it makes headHome and acquireTarget ignore the partner actor.
     */
    public boolean fleeing = false;
    // Starting edge position for each of the four sides when searching for a free spot
    private final static byte[] EDGE_START = {50, 1, 15, 39};

    /**
     * A unit whose canTarget is cleared is frozen entirely, because the base tick is skipped too.
     * initState clears it for a boss that starts in action 21.
     */
    public final void tick() {
        if (!canTarget) {
            return;
        }
        super.tick();
        if (kind == 2) {
            updateTrooper();
        } else if (kind == 3) {
            updateBoss();
        } else {
            updateSentry();
        }
    }

    /**
     * Builds the unit's starting state from its level record and params, then calls the base
     * initState. The boss body and the trooper route are set up only after that call, because they
     * depend on the heading it leaves.
     */
    public final void initState() {
        // The fourth byte of this actor's record in the level data holds the behaviour flags
        // tested below.
        byte flags = game.levelData[game.actorOffsets[super.slot] + 3];
        aggressive = (flags & 0x10) != 0;
        fleeing = (flags & 32) != 0;
        // The group test action / 5 * 5 == 5 is true for actions 5 to 9. A trooper in that group,
        // or a boss that is not waiting, is moved to the centre of tile (params[4], params[5])
        // when fleeing is set. For example, params[4] = 3 gives 3 * 4096 + 2048 = 14336.
        if ((((kind == 2) && ((super.action / 5 * 5) == 5)) || ((kind == 3 && !waiting))) && fleeing) {
            if (kind == 3 && !waiting) {
                engaged = true;
            }
            super.posX = ((params[4] << 12) + 2048);
            super.posY = ((params[5] << 12) + 2048);
            // For troopers, a nonzero params[7] moves the unit from that tile to a free spot on
            // the camera border through seekCover.
            if (kind == 2 && params[7] != 0) {
                seekCover();
            }
        }
        if (kind == 2 && (0 != (flags & 32))) {
            arrows = params[3];
        }
        if (kind == 3) {
            if (params[1] == 1 && fleeing) {
                triggered = true;
            }
        }
        side = 2;
        // The mask keeps only the low byte, so health starts between 0 and 255.
        health = (params[0] & 255);
        // Target and aim start at the unit's own position, so nothing moves or aims until a later
        // step sets them.
        super.targetX = super.posX;
        super.targetY = super.posY;
        super.aimX = super.posX;
        super.aimY = super.posY;
        if (kind == 2) {
            partnerIndex = params[6];
            super.moveMode = 0;
            // Trooper defaults: speed 682 and a sight range of 24576, which is six tiles. The
            // subType switch below may change the range.
            super.speed = 682;
            sightRange = 24576;
            state = 1;
            // Any negative params[1] becomes subType -1.
            if (params[1] < 0) {
                subType = -1;
            } else {
                subType = params[1];
            }
            // A trooper starting in the walk group takes two control points in tile units from
            // params[2..5], with no centre offset. When fleeing, it faces the player and starts
            // walking toward the player. Otherwise it heads for the first control point.
            if (((super.action / 5 * 5) == 5)) {
                shotCount = 1;
                ctrlX = (params[2] << 12);
                ctrlY = (params[3] << 12);
                ctrl2X = (params[4] << 12);
                ctrl2Y = (params[5] << 12);
                if (fleeing) {
                    super.targetX = player.posX;
                    super.targetY = player.posY;
                    setHeading(super.targetX, super.targetY, true);
                    super.heading = facing;
                    super.action = 5;
                } else {
                    super.targetX = ctrlX;
                    super.targetY = ctrlY;
                }
            }
            // An aggressive trooper moves its second control point to the tile centre. Case 15 of
            // updateTrooper later walks the unit back to that point.
            if (aggressive) {
                ctrl2X = ((params[4] << 12) + 2048);
                ctrl2Y = ((params[5] << 12) + 2048);
            }
            // The ranges are 6 tiles for subType 0, about 3.9 tiles for 4, 8 tiles for 2 and 7
            // tiles for 3. SubTypes 2, 3 and 4 also get an attached unit in owner, which render
            // paints 18 pixels below the trooper using the trooper's frame.
            if (subType == 0) {
                sightRange = 24576;
            } else if (subType == 4) {
                sightRange = 16128;
                owner = new Unit(20, super.action);
            } else if (subType == 2) {
                sightRange = 32768;
                owner = new Unit(18, super.action);
            } else if (subType == 3) {
                coins = 2;
                sightRange = 28672;
                owner = new Unit(19, super.action);
                burstCount = 3;
            }
            // Aggressive subType 3 takes its burst counter limit from params[2], which
            // attackOrChase compares against. Other aggressive subtypes except 4 widen their range
            // to 13 tiles.
            if (aggressive && subType != 4) {
                if (subType == 3) {
                    burstCount = params[2];
                } else {
                    sightRange = 53248;
                }
            }
            // When lockedOn is already true, moveMode starts at 2. That skips the alert-child
            // phase that modes 0 and 1 run in updateTrooper.
            if (lockedOn) {
                super.moveMode = 2;
            }
        } else if (kind == 3) {
            // A boss in action 21 is made inert. Because canTarget is false, tick returns before
            // doing anything.
            if (super.action == 21) {
                super.canTarget = false;
            } else {
                attackCooldown = 5;
                if (params[1] < 0) {
                    subType = -1;
                } else {
                    subType = params[1];
                }
                // SubType 1 bosses see 9 tiles and all others 13.
                sightRange = (subType == 1) ? 36864 : 53248;
                super.speed = 768;
                // Boss health is scaled by ten against a maxHealth of 100, so a params[0] low byte
                // of 10 gives health 100, a full bar.
                health *= 10;
                super.maxHealth = 100;
                // Bosses in actions 5 to 17 get a body unit at the same spot. updateBoss calls
                // owner.playAnim in those actions, so it relies on this unit being present.
                if (super.action >= 5 && super.action <= 17) {
                    owner = new Unit(21, 10);
                    owner.posX = super.posX;
                    owner.posY = super.posY;
                }
                // SubType 3 is set as its own partner on side 1 with speed 102 and health 100.
                // updateBoss and resolveCollisions test partner == this to pick out this case.
                if (subType == 3) {
                    side = 1;
                    partner = this;
                    super.speed = 102;
                    health = 100;
                } else if (subType == -1) {
                    super.maxHealth = health;
                    owner.owner = new Unit(2, 40);
                }
            }
        } else {
            health = (params[0] & 255);
            // Units that are neither kind 2 nor kind 3 update through updateSentry, which only
            // works while action is below 1.
            attackCooldown = 40;
            if (super.action < 1) {
                side = 2;
            }
        }
        super.initState();
        // The body copies the heading set by the base initState and starts its action 0. The boss
        // returns here, so only troopers get a route buffer.
        if (kind == 3 && owner != null) {
            owner.heading = owner.facing = super.heading;
            owner.playAnim(0, 64);
            return;
        }
        if (2 == kind) {
            // Nine shorts hold three waypoint slots of (x, y, direction). Op 1 sets both ring
            // indices to empty.
            route = new short[9];
            waypointOp(1, (short) 0, (short) 0, (short) 0);
            pathTruncated = false;
        }
    }

    /**
     * Moves the unit to a free tile on the camera border, on the side chosen from the player's
     * facing toward it. It does nothing unless the unit is strictly inside the camera rectangle.
     */
    public final void seekCover() {
        if (super.posX <= camLeft || super.posX >= camRight || super.posY <= camTop || super.posY >= camBottom) {
            return;
        }
        // setHeading changes player.facing, so the facing is saved and restored, and only the
        // derived side index is kept.
        final byte savedFacing = player.facing;
        player.setHeading(super.posX, super.posY, false);
        // This maps an eight-way facing to one of four sides. For example, facing 2 gives (1 + 3)
        // % 4 = 0, and facing 6 gives (3 + 3) % 4 = 2.
        final int newDir = (player.facing / 2 + 3) % 4;
        player.facing = savedFacing;
        int x;
        int navY;
        int rotations;
        // Odd sides keep the unit's x and take y from the camera top. Even sides keep y and take x
        // from the camera left. rotations is the offset along the edge, in tiles, that is added to
        // the side's start cell in EDGE_START.
        if (newDir % 2 == 1) {
            x = super.posX;
            navY = camTop + ((frameSize[newDir] + (newDir - 2) * 16) << 8);
            rotations = (newDir - 2) * ((camLeft - x) >> 12);
        } else {
            navY = super.posY;
            x = camLeft + ((frameSize[newDir] + (newDir - 1) * 16) << 8);
            rotations = (newDir - 1) * ((navY - camTop) >> 12);
        }
        // testVal is the starting cell on a ring of 50 one-tile border cells around the camera.
        int testVal = rotations + EDGE_START[newDir];
        int revCount = 0;
        // The search stops at the first free tile or after 50 probes, one for each ring cell.
        while (!game.isTileFree(x >> 8, navY >> 8, false) && revCount < 50) {
            // Alternate around the starting edge position, wrapping over the 50 border cells
            final int edge = (testVal + ((revCount / 2 + 1) * (((revCount % 2) * 2) - 1)) + 50) % 50;
            // The ring cells are numbered as follows: 0 to 13 run along the top edge, 14 to 24
            // down the right edge, 25 to 38 back along the bottom, and 39 to 49 up the left edge.
            // Cells are 4096 units apart.
            if (edge < 14) {
                x = camLeft + ((edge) << 12);
                navY = camTop;
            } else if (edge < 25) {
                x = (camRight) + 4096;
                navY = camTop + ((edge - 14) << 12);
            } else if (edge < 39) {
                x = (camRight - ((edge - 14 - 11) << 12)) + 4096;
                navY = (camBottom) + 4096;
            } else {
                x = camLeft;
                navY = camTop + ((50 - edge) << 12);
            }
            ++revCount;
        }
        // When all 50 probes fail, the position is left unchanged.
        if (revCount < 50) {
            super.posX = x + 2048;
            super.posY = navY + 2048;
        }
    }

    /**
     * Runs the attack of trooper subTypes 0 and 3 in action group 10. With no quarry it goes back
     * to idle.
     */
    private final void pursue() {
        if (super.quarry == null) {
            playAnim(aggressive ? 30 : 0, 0);
            return;
        }
        // While frameTimer is -1, each call moves the aim point a step toward the quarry. Once
        // stepTowardTarget reports that the aim has arrived, action 10 is played to fire.
        if (super.frameTimer == -1) {
            if (!stepTowardTarget()) {
                playAnim(10, 0);
                return;
            }
        } else {
            // At step 1, a quarry one tile or more away gets a jittered aim. The child's last
            // argument is 4 against a large kind-1 quarry and 6 otherwise.
            if (super.step == 1) {
                if (distance(super.quarry.posX, super.quarry.posY) >= 4096) {
                    jitterAim(4096);
                }
                if ((super.quarry.kind == 1) && super.quarry.isLarge()) {
                    spawnChild(10, 1, 4);
                } else {
                    spawnChild((short) 10, (short) 1, (byte) 6);
                }
            }
            if (finished) {
                playAnim(0, 0);
            }
        }
    }

    /**
     * Runs each tick for a kind-2 unit. Death is handled first, then the action group's own case.
     * Idle, and walk with a nonzero state, fall through to the targeting logic after the switch.
     */
    public final void updateTrooper() {
        // n is the action group. Up to actionRanges[4], actions group in fives: action 7 gives 5.
        // Above that, up to actionRanges[5], they group in threes starting at actionRanges[4] + 1.
        // For example, actionRanges[4] + 5 gives actionRanges[4] + 4. Any later action is its own
        // group.
        final int n = (super.action <= actionRanges[4]) ? ((super.action / 5) * 5) : ((super.action <= actionRanges[5]) ? (actionRanges[4] + 1 + (super.action - actionRanges[4] - 1) / 3 * 3) : super.action);
        // While health is at or below 0, the unit plays its death action. The action is 0 for the
        // sprite in slot 15 and 45 for any other. It plays music 8 at step 4 and stops moving. It
        // is deactivated once the animation finishes.
        if (health <= 0) {
            if (super.sprite == game.sprites[15]) {
                if (super.action != 0) {
                    playAnim(0, 1);
                }
            } else if (n != 45) {
                playAnim(45, 1);
            }
            if (super.step == 4 && 0 == frameTimer) {
                game.playMusic(8);
            }
            if (subType == 1 && super.quarry != null) {
                super.quarry.leaveCombat();
            }
            super.velY = 0;
            super.velX = 0;
            if (finished) {
                super.active = false;
            }
            return;
        }
        if (subType == 5) {
            return;
        }
        // Groups 0 and 30 break straight to targeting. Groups 10, 15, 20, 25, 35, 45 and any
        // unlisted group return from their case.
        switch (n) {
            case 0:
            case 30: {
                break;
            }
            // A failed moveTo sets state to -1. In that case the increment below raises it to 0 in
            // the same tick, and state 0 then holds the unit in the walk without targeting.
            case 5: {
                if (!moveTo(super.targetX, super.targetY)) {
                    state = -1;
                }
                if (super.posX == super.targetX && super.posY == super.targetY) {
                    headHome();
                    playAnim(aggressive ? 30 : 0, 0);
                    break;
                }
                playAnim(5, 0);
                if(!aggressive) {
                    if (0 == state) {
                        return;
                    } else {
                        ++state;
                    }
                }
                else{
                    return;
                }
            }
            break;
            // A non-aggressive unit within five tiles (20480) of its partner, and in front of it,
            // first tries to step aside through bounceBack.
            case 10: {
                if (null != partner) {
                    final int distance2 = partner.distance(super.posX, super.posY);
                    if (!aggressive && distance2 <= 20480 && partner.isFrontBlocked(this) && bounceBack(distance2, partner)) {
                        return;
                    }
                }
                switch (subType) {
                    case 0:
                    case 3: {
                        pursue();
                        break;
                    }
                    case 4: {
                        regroup();
                        break;
                    }
                }
                return;
            }
            case 35: {
                searchForPrey();
                return;
            }
            // This group is used by subType 1, whose acquireTarget makes the partner actor its
            // quarry. The unit asks that actor to engage it, then sits at that actor's
            // mountOffsets entry for its dirIndex, in pixels. It releases the actor when seek()
            // returns a negative value.
            case 25: {
                if (super.quarry == null) {
                    if (game.actors[partnerIndex] == null) {
                        return;
                    }
                    game.actors[partnerIndex].engage(this);
                }
                if ((lockedOn = acquireTarget()) && game.actors[partnerIndex] != null) {
                    if (super.quarry.seek() >= 0) {
                        super.facing = super.quarry.heading;
                        super.posX = super.quarry.posX + (mountOffsets[super.quarry.dirIndex * 2] << 8);
                        super.posY = super.quarry.posY + (mountOffsets[super.quarry.dirIndex * 2 + 1] << 8);
                        return;
                    } else {
                        super.quarry.leaveCombat();
                        return;
                    }
                } else {
                    return;
                }
            }
            // When the animation finishes, all units are alerted. An aggressive unit walks back to
            // its second control point, unless either coordinate is below 16 or it already matches
            // the point on one axis. A non-aggressive unit idles facing home.
            case 15: {
                if (finished) {
                    player.alertUnits();
                    if (aggressive) {
                        if (ctrl2X < 16 || ctrl2Y < 16 || super.posX == ctrl2X || super.posY == ctrl2Y) {
                            headHome();
                            playAnim((short) 30, (byte) 0);
                        } else {
                            super.targetX = (int) ctrl2X;
                            super.targetY = (int) ctrl2Y;
                            playAnim((short) 5, (byte) 0);
                        }
                    } else {
                        headHome();
                        playAnim((short) 0, (byte) 1);
                    }
                    super.velY = 0;
                    super.velX = 0;
                    return;
                }
                return;
            }
            // points holds (frame, duration) pairs, so length / 2 is the step count. The shot
            // child is spawned on the second-to-last step at timer 0. Each finished volley uses
            // one coin, and running out of coins sets the range back to six tiles.
            case 20: {
                if (super.step == super.sprite.points[super.action].length / 2 - 2 && 0 == frameTimer) {
                    jitterAim(4096);
                    spawnChild((short) 9, (short) 0, (byte) 0);
                }
                if (finished) {
                    --coins;
                    if (coins <= 0) {
                        sightRange = 24576;
                    }
                    playAnim((short) ((aggressive ? 30 : 0)), (byte) 0);
                    return;
                }
                return;
            }
            case 45: {
                return;
            }
            default: {
                return;
            }
        }
        // From here on, n is 0, 30 or 5. SubType 1 goes straight to its mount action 25.
        if (1 == subType) {
            playAnim((short) 25, (byte) 1);
            return;
        }
        if (lockedOn = acquireTarget()) {
            if (5 != n) {
                setHeading(super.quarry.posX, super.quarry.posY, true);
            }
            // On first sight, moveMode 0 stops the unit and spawns an alert child held in threat.
            // moveMode 1 then waits for that child to finish before the unit can attack in mode 2.
            if (0 == super.moveMode) {
                super.velY = 0;
                super.velX = 0;
                super.targetX = super.posX;
                super.targetY = super.posY;
                if (5 == n) {
                    playAnim(0, 1);
                }
                threat = spawnChild((short) 13, (short) 0, (byte) 2);
                super.moveMode = 1;
                state = 5;
                return;
            }
            if (1 == super.moveMode) {
                if (threat.finished) {
                    super.moveMode = 2;
                    threat = null;
                }
                return;
            }
            if (null != partner && !aggressive) {
                final int distance = partner.distance(super.posX, super.posY);
                if (distance <= 20480 && partner.isFrontBlocked(this) && bounceBack(distance, partner)) {
                    return;
                }
            }
            // A partner adds 1.5 tiles (6144) of range. The attack also needs blocked to be set,
            // or no hazard between the unit and the quarry.
            if (targetWithin(sightRange + ((partner == null) ? 0 : 6144)) && (blocked || checkPathHazard(super.quarry) == 0)) {
                // In the idle-30 group the cooldown counts down to 5 between attacks and then
                // resets to 15. That gives ten waiting ticks, from 15 down to 5, before each
                // attack. Aggressive units with a nonzero subType skip the wait.
                if (30 == n) {
                    if ((cooldown > 5) && (!aggressive || 0 == subType)) {
                        --cooldown;
                        return;
                    }
                    cooldown = 15;
                }
                attackOrChase();
                super.maxHealth = 0;
                state = 5;
                return;
            } else if (!aggressive && 30 != n) {
                if (5 != n || state == 5) {
                    wander();
                    return;
                }
            } else {
                setHeading(super.quarry.posX, super.quarry.posY, true);
                playAnim((short) ((aggressive || 30 == n) ? 30 : 0), (byte) 0);
                return;
            }
        } else if (n != 5) {
            headHome();
            playAnim(aggressive ? 30 : 0, 0);
            return;
        }
    }
    /**
     * Fires while action is below 1. counter cycles from 0 to 40, and a shot is spawned at counter
     * values 0, 3, 6, 9, 12, 15 and 18. That makes seven shots per 41-tick cycle.
     */
    private final void updateSentry() {
        if (super.action >= 1) {
            return;
        }
        if (counter <= 20 && counter % 3 == 0) {
            // The aim is 20 pixels above the quarry, or 70 pixels below the unit when it has no
            // target. The heading is taken toward a point a further 18 pixels lower.
            if (acquireTarget()) {
                aimX = super.quarry.posX;
                aimY = super.quarry.posY - 5120;
            } else {
                aimX = super.posX;
                aimY = super.posY + 17920;
            }
            setHeading(aimX, aimY + 4608, false);
            super.heading = facing;
            // The previous shot child is deactivated first, so at most one child from this unit
            // stays in threat.
            if (threat != null) {
                threat.active = false;
                threat = null;
            }
            threat = spawnChild((short) 10, (short) 7, (byte) 6);
        }
        if (++super.counter > 40) {
            super.counter = 0;
        }
    }
    /**
     * Only turns the unit. It faces the partner actor when that actor exists, the unit is neither
     * subType 1 nor fleeing, and partnerIndex is positive. Otherwise it faces the player.
     */
    private final void headHome() {
        if (1 != subType && !fleeing && partnerIndex > 0 && null != game.actors[partnerIndex]) {
            setHeading(game.actors[partnerIndex].posX, game.actors[partnerIndex].posY, true);
        } else {
            setHeading(player.posX, player.posY, true);
        }
    }
    /**
     * Picks a walk target within three tiles (12288) of the quarry on each axis and starts
     * walking. state 1 lets updateTrooper run its targeting again during the walk. Without a
     * quarry it does nothing.
     */
    public final void wander() {
        if (super.quarry == null) {
            return;
        }
        super.targetX = (super.quarry.posX) + randomRange(-12288, 12288);
        super.targetY = (super.quarry.posY) + randomRange(-12288, 12288);
        state = 1;
        playAnim((short) 5, (byte) 0);
    }
    /**
     * value is the distance to chaser in fixed units, and n is that distance in pixels. The new
     * target lies about one tile directly away from the chaser. For example, a chaser two tiles to
     * the left gives n = 32 and (8192 << 4) / 32 = 4096. A distance under one pixel returns false
     * to avoid dividing by zero.
     */
    public final boolean bounceBack(final int value, final Chaser chaser) {
        final int n = value >> 8;
        if (n == 0) {
            return false;
        }
        super.targetX = super.posX + ((super.posX - chaser.posX << 4) / n);
        super.targetY = super.posY + ((super.posY - chaser.posY << 4) / n);
        // If the tile at the new target is not free, the target is reset and false is returned, so
        // the caller goes on with its normal logic.
        if (!game.isTileFree(super.targetX >> 8, super.targetY >> 8, false)) {
            super.targetX = super.posX;
            super.targetY = super.posY;
            return false;
        }
        // state 0 makes the walk case hold the unit in the walk without retargeting until it
        // arrives.
        state = 0;
        playAnim((short) 5, (byte) 0);
        return true;
    }
    /**
     * Picks the attack for a trooper with a target in range and stops the unit. Out of view, it
     * may wander instead. SubType 4 uses linkedSlot as a counter and idles until the counter
     * reaches 15, then attacks.
     */
    public final void attackOrChase() {
        if (!inView()) {
            if (!aggressive && state >= 1) {
                wander();
            }
            return;
        }
        if (subType == 4) {
            if (super.linkedSlot < 15) {
                ++super.linkedSlot;
                playAnim((short) (aggressive ? 30 : 0), (byte) 0);
                return;
            }
            super.linkedSlot = 0;
        }
        alertUnits();
        setHeading(super.quarry.posX, super.quarry.posY, true);
        super.heading = facing;
        // Aggressive subType 3 counts burstCount up to params[2]. At that count it either hits a
        // close quarry at its hitbox centre, or fires a volley (action 20) and refills coins from
        // coinCap. The hitbox centre is (a + b) << 7, the midpoint in pixels times 256.
        if (aggressive && subType == 3) {
            if (burstCount == params[2]) {
                if (distance(super.quarry.posX, super.quarry.posY) < 4096) {
                    super.aimX = super.quarry.posX + ((super.quarry.hitBox[0] + super.quarry.hitBox[2]) << 7);
                    super.aimY = super.quarry.posY + ((super.quarry.hitBox[1] + super.quarry.hitBox[3]) << 7);
                    playAnim((short) 10, (byte) 0);
                } else {
                    super.aimX = super.quarry.posX;
                    super.aimY = super.quarry.posY;
                    playAnim((short) 20, (byte) 0);
                    burstCount = 0;
                    coins = coinCap;
                }
            } else {
                ++burstCount;
            }
        } else if (coins > 0 && burstCount <= 0) {
            aimX = super.quarry.posX;
            aimY = super.quarry.posY;
            playAnim((short) 20, (byte) 0);
            burstCount = 3;
            sightRange = 24576;
        } else {
            --burstCount;
            // SubType 3 widens its range to 7 tiles once the burst is used up. It does not attack
            // a quarry more than six tiles away, and returns without stopping.
            if (subType == 3) {
                sightRange = ((burstCount <= 0) ? 28672 : 24576);
                if (super.quarry.distance(super.posX, super.posY) > 24576) {
                    return;
                }
            }
            // The aim point is 120 pixels left of the quarry, or 240 pixels the first time in
            // moveMode 2. Raising moveMode to 3 keeps that larger offset from repeating.
            super.aimY = super.quarry.posY;
            super.aimX = super.quarry.posX - 30720;
            if (super.moveMode == 2) {
                super.aimX = super.quarry.posX - 61440;
                ++super.moveMode;
            }
            playAnim((short) ((subType == 2) ? 35 : 10), (byte) 2);
            if (aggressive) {
                --cooldown;
            }
        }
        super.velY = 0;
        super.velX = 0;
        super.targetX = super.posX;
        super.targetY = super.posY;
    }
    /**
     * Checks the boss body against the actors from layerStart[1] up to layerStart[5], and stops at
     * the first actor whose kind is above 6. Depending on the other actor's kind, action and side,
     * it stops this boss, stops or bounces that actor, or hits it for 100. It uses owner and needs
     * a body unit.
     */
    public final void resolveCollisions() {
        for (int i = game.layerStart[1]; i < game.layerStart[5]; ++i) {
            Unit unit = game.actorsSorted[i];
            if (unit.kind > 6) {
                break;
            }
            if (!unit.disabled && unit != this && owner.isBlockedBy(unit)) {
                // Bosses, and for subType 3 kind-6 actors in action 3, stop this unit only when
                // they lie ahead of its motion.
                if ((subType == 3 && unit.kind == 6 && unit.action == 3) || (unit.kind == 3)) {
                    if (isFrontBlocked(unit)) {
                        super.speed = 0;
                    }
                } else if ((unit.kind != 1 && unit.kind != 2 && (unit.kind != 6 || unit.action != 0) && (unit.kind != 5 || (unit.action != 18 && unit.action != 20))) || unit.kind == side) {
                    if ((unit.kind == 5 && unit.action == 19) && (super.velX != 0 || super.velY != 0)) {
                        super.speed = 0;
                    } else if (this != partner && (player != unit || player.quarry != this)) {
                        // A trooper that is not subType 1 and lies ahead is pushed aside. If it
                        // cannot move and the body overlaps it, it is hit instead.
                        if (2 == unit.kind && 1 != unit.subType && isFrontBlocked(unit)) {
                            if (!((Chaser) unit).bounceBack(distance(unit.posX, unit.posY), this) && owner.overlaps(unit)) {
                                unit.hit(this, 100);
                            }
                        } else {
                            unit.velX = 0;
                            unit.velY = 0;
                            unit.targetX = unit.posX;
                            unit.targetY = unit.posY;
                        }
                        if (unit.kind == 1 && unit.health > 0) {
                            ((PlayerUnit) unit).resetAction();
                        }
                    }
                } else if (unit == player && super.velX == 0 && super.velY == 0) {
                    if (unit == player) {
                        final byte savedFacing = player.facing;
                        player.setHeading(super.posX, super.posY, true);
                        int rot;
                        if ((rot = (player.heading - player.facing + 8) % 8) < 2 || rot > 6) {
                            player.velX = (player.velY = 0);
                            player.targetX = player.posX;
                            player.targetY = player.posY;
                        }
                        player.facing = savedFacing;
                    }
                } else {
                    // The remaining actors take this boss as their threat and are hit on overlap.
                    // Kinds 5 and 6 also stop the boss.
                    unit.threat = this;
                    if (owner.overlaps(unit)) {
                        unit.hit(this, 100);
                    }
                    if (unit.kind == 6 || unit.kind == 5) {
                        super.speed = 0;
                    }
                }
            }
        }
        // Any stop above ends the boss's motion for this tick. The subType-3 self-partner also
        // sets retargeted.
        if (super.speed == 0) {
            if (this == partner) {
                retargeted = true;
            }
            super.velY = 0;
            super.velX = 0;
            super.targetX = super.posX;
            super.targetY = super.posY;
        }
    }
    /**
     * Tests whether unit lies within one eighth-turn of the direction of motion. The direction
     * uses the larger velocity axis: +x gives 2, -x gives 6, +y gives 4 and -y gives 0. Zero
     * velocity counts as direction 0. The facing changed by setHeading is restored before
     * returning.
     */
    private final boolean isFrontBlocked(final Unit unit) {
        final byte savedFacing = super.facing;
        setHeading(unit.posX, unit.posY, true);
        int rot = 0;
        final int signX = (super.velX > 0) ? 1 : -1;
        final int signY = (super.velY > 0) ? 1 : -1;
        if (signX * super.velX > signY * super.velY) {
            rot = (4 - 2 * signX);
        } else {
            rot = (2 + 2 * signY);
        }
        rot = (rot - super.facing + 8) % 8;
        final boolean b = rot < 2 || rot > 6;
        super.facing = savedFacing;
        return b;
    }
    /**
     * Runs a boss each tick through its phases, using the action ranges. Actions up to 4 end the
     * level, 22 is death, other actions from 18 are removal, 5 to 9 are the attack animation, and
     * 10 to 17 are moving and choosing attacks. The body's animation is action 0 while health is
     * above half of maxHealth and 5 otherwise, so health 50 of 100 shows 5.
     */
    public final void updateBoss() {
        if (super.health <= 0 && this == partner) {
            playAnim((short) 0, (byte) 0);
        }
        if (owner != null) {
            super.jumpSpeed = (owner.hitBox[3] << 8);
        } else {
            super.jumpSpeed = (super.hitBox[1] << 8);
        }
        // Actions 0 to 4 set the player's health to 0 and mark the level as ending. At step 1 the
        // player is made untargetable and the marker child is removed.
        if (super.action <= 4) {
            player.health = 0;
            game.levelEnding = true;
            if (1 == super.step) {
                player.canTarget = false;
                if (threat != null) {
                    threat.active = false;
                    threat = null;
                }
            }
            return;
        }
        // When the death animation ends, the boss and body switch to 18 and 16 and the third unit
        // is dropped. Actions from 18 up, other than 22, deactivate the boss when they finish.
        if (super.action == 22) {
            if (finished) {
                if (threat != null) {
                    threat.active = false;
                    threat = null;
                }
                playAnim((short) 18, (byte) 1);
                owner.playAnim((short) 16, (byte) 1);
                if (subType == -1 && owner.owner != null) {
                    owner.owner = null;
                }
            }
            return;
        }
        if (super.action >= 18) {
            if (finished) {
                super.active = false;
            }
            return;
        }
        if (game.levelEnding) {
            return;
        }
        // SubType 3 keeps the player on its position at full health and adds a coin each tick.
        // After 40 ticks with arrowCap at 0, it grants one arrowCap.
        if (subType == 3) {
            super.velX = (super.velY = 0);
            player.health = player.maxHealth;
            if (arrowCap == 0 && ++speedBoost >= 40) {
                ++arrowCap;
                speedBoost = 0;
            }
            ++coins;
            player.posX = super.posX;
            player.posY = super.posY;
        }
        // Only actions 5 to 9 reach here. While frameTimer is -1, the boss either places a marker
        // near its quarry or, with a marker in threat, fires at it. Every params[6] shots it
        // replays with mode 1 and resets shotCount.
        if (super.action <= 9) {
            if (super.frameTimer == -1) {
                if (super.quarry == null) {
                    playAnim((short) 10, (byte) 0);
                    owner.playAnim((health > maxHealth / 2) ? ((short) 0) : ((short) 5), (byte) 0);
                } else if (subType == 3) {
                    playAnim(5, (byte) 1);
                    owner.playAnim((health > maxHealth / 2) ? ((short) 0) : ((short) 5), (byte) 0);
                } else if (threat != null) {
                    setHeading(threat.posX, threat.posY, true);
                    nudge();
                    playAnim(5, (byte) 6);
                    owner.playAnim((health > maxHealth / 2) ? ((short) 0) : ((short) 5), (byte) 0);
                    if (shotCount >= params[6]) {
                        playAnim(5, (byte) 1);
                        owner.playAnim((health > maxHealth / 2) ? ((short) 0) : ((short) 5), (byte) 0);
                        shotCount = 0;
                    } else {
                        ++shotCount;
                    }
                } else {
                    // The marker is an untargetable child with a very large jumpSpeed.
                    // placeAroundTarget puts it near the quarry.
                    threat = spawnChild((short) 0, (short) 3, (byte) 0);
                    threat.jumpSpeed = 256000;
                    threat.canTarget = false;
                    placeAroundTarget(threat);
                }
            } else {
                if (subType == 3) {
                    alertUnits();
                }
                // In the first steps the boss aims at the marker and casts a ray toward it. At
                // step 1 the marker is removed and the shot child spawns, so the aim is taken
                // before the marker goes.
                if (super.step <= 1 && subType != 3) {
                    if (threat != null) {
                        super.aimX = threat.posX;
                        super.aimY = threat.posY;
                        castRay(super.aimX, super.aimY, 6, true);
                    } else {
                        playAnim((short) 10, (byte) 0);
                        owner.playAnim((health > maxHealth / 2) ? ((short) 0) : ((short) 5), (byte) 0);
                    }
                }
                if (super.step == 1) {
                    if (threat != null) {
                        threat.active = false;
                        threat = null;
                    }
                    spawnChild((short) 10, (short) 10, (byte) (-2));
                    game.playMusic(7);
                }
                if (finished) {
                    coins = 0;
                    playAnim((short) 10, (byte) 0);
                    owner.playAnim((health > maxHealth / 2) ? ((short) 0) : ((short) 5), (byte) 0);
                } else if (super.step == 2 || super.step == 3) {
                    owner.posX = (super.posX + (bodyOffsets[super.heading * 2] << 8));
                    owner.posY = (super.posY + (bodyOffsets[super.heading * 2 + 1] << 8));
                } else {
                    owner.posX = super.posX;
                    owner.posY = super.posY;
                }
            }
        } else if (super.action < 18) {
            owner.posX = super.posX;
            owner.posY = super.posY;
            // In actions 10 to 17 the body follows the boss. For subType -1 the third unit also
            // follows and the shared dispatchCount drives a barrage. Counts 3, 13 and 23 spawn a
            // child, and the count after 24 returns it to 0.
            if (subType == 3) {
                playAnim((short) 10, (byte) 0);
                owner.playAnim((health > maxHealth / 2) ? ((short) 0) : ((short) 5), (byte) 0);
            } else if (subType == -1) {
                owner.owner.posX = super.posX;
                owner.owner.posY = super.posY;
                if (dispatchCount >= 3) {
                    if ((dispatchCount - 3) % 10 == 0) {
                        spawnChild((short) 10, (short) 5, (byte) 6);
                        game.playMusic(7);
                    }
                    if (dispatchCount++ >= 24) {
                        dispatchCount = 0;
                    }
                }
            }
            // PlayerUnit.state is static and is set back to 0 at the end of each subType-3 update,
            // so a value set elsewhere counts for one update. State 1 fires on even frames, and
            // state 8 with 5 coins and an arrowCap spends one arrowCap on an attack.
            if ((subType == 3 && PlayerUnit.state == 1 && game.frameCount % 2 == 0)) {
                spawnChild((short) 10, (short) 2, (byte) 6);
                alertUnits();
            } else if ((subType == 3 && PlayerUnit.state == 8 && coins >= 5 && arrowCap > 0) || (subType != 3 && (dispatchCount < 3 || subType == 1) && acquireTarget())) {
                boolean b = false;
                if (subType != 3) {
                    if (super.quarry != null) {
                        setHeading(super.quarry.posX, super.quarry.posY, true);
                        nudge();
                        playAnim((short) 10, (byte) 0);
                        owner.playAnim((health > maxHealth / 2) ? ((short) 0) : ((short) 5), (byte) 0);
                    }
                    // For bosses other than subType 3, moveMode counts the ticks up to params[3]
                    // before an attack is allowed. Setting cooldown to -40 then makes the
                    // increment below wait 40 ticks before the next attack.
                    if (super.moveMode < params[3]) {
                        ++super.moveMode;
                    } else if (targetWithin(sightRange) && cooldown >= 0) {
                        b = true;
                        cooldown = -40;
                        ++dispatchCount;
                    }
                } else {
                    b = true;
                    --arrowCap;
                }
                // An attack stops the boss, sets speed to 0 and plays action 5. The mode is 0 for
                // subType 3 and 6 for the others.
                if (b) {
                    super.velY = (super.velX = 0);
                    super.speed = 0;
                    super.targetX = super.posX;
                    super.targetY = super.posY;
                    playAnim((short) 5, (byte) ((subType == 3) ? 0 : 6));
                    owner.playAnim((health > maxHealth / 2) ? ((short) 0) : ((short) 5), (byte) 0);
                    return;
                }
            }
            ++cooldown;
            // Bosses other than subType 3 with a nonzero control point retarget it every tick
            // before moving. The body turns only when the new facing differs from its heading by
            // neither zero nor a half turn. The boss's own facing is restored after moveTowards.
            if (!blocked && (super.posX != super.targetX || super.posY != super.targetY)) {
                final byte savedFacing = super.facing;
                if (subType != 3 && (ctrlX != 0 || ctrlY != 0)) {
                    super.targetX = ctrlX;
                    super.targetY = ctrlY;
                }
                moveTowards(super.targetX, super.targetY);
                final int heading = owner.heading;
                int rot;
                if ((rot = (super.facing - heading + 8) % 8) != 0 && rot != 4) {
                    owner.facing = super.facing;
                    owner.nudge();
                }
                super.facing = savedFacing;
                playAnim((short) 10, (byte) 0);
                owner.playAnim((health > maxHealth / 2) ? ((short) 0) : ((short) 5), (byte) 0);
            } else {
                super.velY = (super.velX = 0);
                if (ctrlX != 0 || ctrlY != 0) {
                    super.targetX = ctrlX;
                    super.targetY = ctrlY;
                }
            }
        }
        // Collisions are skipped only for the self-partner when it is standing still.
        if (this != partner || super.speed != 0) {
            resolveCollisions();
        }
        if (subType == 3) {
            PlayerUnit.state = 0;
        }
        if (subType == -1) {
            owner.owner.facing = super.heading;
            owner.owner.playAnim((short) 40, (byte) 0);
        }
    }

    /**
     * Pulls the target back by one velocity step when isPathClear fails. For a boss with a body,
     * that call also updates blocked.
     */
    public final void revertTargetIfBlocked() {
        if (!isPathClear()) {
            super.targetX -= super.velX;
            super.targetY -= super.velY;
        }
    }

    /**
     * Runs the attack of trooper subType 4. linkedSlot serves as a shot counter, with a random 0
     * to 2 added each call, so a run lasts up to about 10 to 11 shots. Each shot needs the quarry
     * alive and within range, with a partner adding 1.5 tiles. When the run ends, the counter is
     * reset and the unit idles.
     */
    public final void regroup() {
        if (super.linkedSlot + randomRange(0, 2) <= 10 && super.quarry != null && super.quarry.health > 0
                && distance(super.quarry.posX, super.quarry.posY) <= sightRange + ((partner == null) ? 0 : 6144)) {
            ++super.linkedSlot;
            setHeading(super.quarry.posX, super.quarry.posY, true);
            playAnim(10, 0);
            super.aimX = super.quarry.posX;
            super.aimY = super.quarry.posY;
            spawnChild(10, 9, 6);
            return;
        }
        super.linkedSlot = 0;
        if (kind == 2) {
            playAnim(aggressive ? 30 : 0, 0);
        }
    }

    /**
     * Runs action group 35. linkedSlot holds the actor slot of a marker child placed near the
     * quarry, and counter is a cooldown that counts up from a negative value. A dead quarry is
     * dropped, and losing range removes the marker.
     */
    public final void searchForPrey() {
        if (super.frameTimer == -1) {
            if (super.quarry != null) {
                if (super.quarry.health <= 0) {
                    super.quarry = null;
                } else if (super.linkedSlot > 0 && null != game.actors[super.linkedSlot]) {
                    setHeading(game.actors[super.linkedSlot].posX, game.actors[super.linkedSlot].posY, true);
                }
            }
            if (super.quarry == null) {
                playAnim(aggressive ? 30 : 0, 0);
                triggered = false;
                return;
            }
            if (targetWithin(sightRange)) {
                // With no marker, a new one is spawned and its slot stored. Once the marker
                // finishes, the attack plays with mode 1 and the counter is set to -params[2] when
                // aggressive or -30 otherwise.
                if (super.counter >= 0) {
                    if (super.linkedSlot > 0 && game.actors[super.linkedSlot].finished) {
                        playAnim(35, 1);
                        if (aggressive) {
                            super.counter = -params[2];
                        } else {
                            super.counter = -30;
                        }
                    } else if (super.linkedSlot <= 0) {
                        spawnChild(13, 1, 0);
                        scratch = spawnChild(0, 3, 0);
                        scratch.jumpSpeed = 256000;
                        scratch.canTarget = false;
                        placeAroundTarget(scratch);
                        super.linkedSlot = scratch.slot;
                        setHeading(scratch.posX, scratch.posY, true);
                        playAnim(35, 2);
                        scratch = null;
                    }
                } else {
                    ++super.counter;
                }
            } else if (super.linkedSlot > 0) {
                game.actors[super.linkedSlot].active = false;
                super.linkedSlot = 0;
            }
            if (super.posX != super.targetX || super.posY != super.targetY) {
                playAnim(0, 0);
                return;
            }
        } else {
            triggered = true;
            // At step 1 the unit aims at the marker, removes it and spawns the shot with a
            // quarter-tile jitter. linkedSlot ends at -1, which every check in this class treats
            // like 0.
            if (super.step == 1) {
                if (super.linkedSlot <= 0) {
                    playAnim(35, 2);
                    return;
                }
                super.aimX = game.actors[super.linkedSlot].posX;
                super.aimY = game.actors[super.linkedSlot].posY;
                game.actors[super.linkedSlot].active = false;
                super.linkedSlot = 0;
                jitterAim(1024);
                spawnChild(10, 4, 6);
                game.playMusic(7);
                --super.linkedSlot;
            }
            if (finished) {
                playAnim(0, 0);
                // On finish the aim point moves 600 pixels (153600) up.
                super.aimY -= 153600;
            }
        }
    }

    /**
     * Puts unit behind the quarry, against a direction. The direction is the player's heading, or,
     * with a partner, the direction of the partner's velocity. The offset is the negated
     * bodyOffsets entry times 1024. When the player is walking or the partner is moving, a random
     * 2048 to 4096 is added to that factor, drawn separately for each axis. An entry of 2 with no
     * scatter moves the unit 2048 units, which is 8 pixels.
     */
    public final void placeAroundTarget(final Unit unit) {
        byte dir;
        int scatter;
        if (partner == null) {
            dir = player.heading;
            scatter = (player.action / 5 * 5 == 5) ? 1 : 0;
        } else {
            // player.setHeading turns the velocity into a facing, which is then read as the
            // direction. Unlike the other callers, this one does not restore the player's facing
            // afterwards.
            player.setHeading(player.posX + partner.velX, player.posY + partner.velY, false);
            dir = player.facing;
            scatter = (partner.velX == 0 && partner.velY == 0) ? 0 : 1;
        }
        if (dir < 0) {
            dir = 0;
        }
        unit.posX = super.quarry.posX + -bodyOffsets[dir * 2] * (1024 + (scatter != 0 ? randomRange(2048, 4096) : 0));
        unit.posY = super.quarry.posY + -bodyOffsets[dir * 2 + 1] * (1024 + (scatter != 0 ? randomRange(2048, 4096) : 0));
    }

    public final void render(final int camX, final int camY) {
        if (disabled) {
            return;
        }
        // While the boss animates, the body copies its step, wrapped to the body's own step count.
        // It also reloads the frame (low byte) and duration from its (frame, duration) pairs. The
        // body is drawn first, so the boss draws over it.
        if (kind == 3 && owner != null) {
            // Keep the attached body on the same animation step
            if (owner.step != super.step && super.frameTimer != -1) {
                owner.step = super.step;
                owner.step %= owner.sprite.points[owner.action].length / 2;
                owner.frame = owner.sprite.points[owner.action][owner.step * 2] & 0xff;
                owner.frameDuration = owner.sprite.points[owner.action][owner.step * 2 + 1];
            }
            owner.render(camX, camY);
        }
        super.render(camX, camY);
        if (owner != null) {
            // The boss's third unit is drawn last, on top. A trooper's attached unit paints with
            // the trooper's frame, 18 pixels lower.
            if (kind == 3 && owner.owner != null) {
                owner.owner.render(camX, camY);
            } else if (kind == 2) {
                owner.sprite.paint(frame, (super.posX >> 8) - (camX >> 8), (super.posY >> 8) - (camY >> 8) + 18, mirrorX, mirrorY);
            }
        }
        if (kind == 3 && subType == -1) {
            drawBar(24, 4, 12, 21);
        }
    }

    /**
     * n is in fixed units. For bosses, the quarry must also overlap the camera box.
     */
    public final boolean targetWithin(final int n) {
        return super.quarry != null && super.quarry.distance(super.posX, super.posY) <= n && (kind != 3 || overlapsBox(camLeft, camTop, super.frameSize));
    }
    /**
     * Updates quarry and returns whether one is held. A subType-1 trooper borrows the quarry of
     * its partner actor, and at the end it makes that actor its quarry, which case 25 relies on.
     * Other units keep a valid quarry, then try the partner actor. Failing that, they try one
     * random actor in layer 1, and then scan that layer in order.
     */
    public final boolean acquireTarget() {
        Unit quarry = (2 == kind && 1 == subType && null != game.actors[partnerIndex]) ? game.actors[partnerIndex].quarry : super.quarry;
        if ((subType == 1 && quarry != null && quarry.health > 0 && quarry.inReach(this) && checkPathHazard(quarry) != 2) || isValidTarget(quarry)) {
            super.quarry = quarry;
        } else if (1 != subType && !fleeing && partnerIndex > 0) {
            if (isValidTarget(game.actors[partnerIndex])) {
                super.quarry = game.actors[partnerIndex];
                return true;
            }
        } else if (1 != subType || quarry == null || quarry.health <= 0) {
            super.quarry = null;
            // The random pick is checked first. If it fails, the scan takes the first valid actor
            // from layerStart[1].
            final int n = randomRange(game.layerStart[1], game.layerStart[2] - 1);
            if (!isValidTarget(game.actorsSorted[n])) {
                for (int i = game.layerStart[1]; i < game.layerStart[2]; ++i) {
                    if (isValidTarget(game.actorsSorted[i])) {
                        super.quarry = game.actorsSorted[i];
                        break;
                    }
                }
            } else {
                super.quarry = game.actorsSorted[n];
            }
        }
        // The subType-1 result is written back to the partner actor, and success means that actor
        // has a quarry.
        if (2 == kind && 1 == subType && game.actors[partnerIndex] != null) {
            game.actors[partnerIndex].quarry = super.quarry;
            super.quarry = game.actors[partnerIndex];
            return game.actors[partnerIndex].quarry != null;
        }
        return super.quarry != null;
    }
    /**
     * Hazard code 2, from tile 6 on the line to the unit, rules a target out.
     */
    protected final boolean isValidTarget(final Unit unit) {
        return unit != null && unit.health > 0 && unit.inReach(this) && checkPathHazard(unit) != 2 && unit.overlapsBox(camLeft, camTop, super.frameSize);
    }
    // Ring buffer of up to three waypoints (x, y, direction); the low and high bytes hold two alternative routes
    private final int waypointOp(final int op, final short x, final short y, final short dir) {
        int n5 = 0;
        // The high byte of each index belongs to the high route, the low byte to the low route.
        final int highWrite = routeWrite >> 8 & 0xFF;
        final int highRead = routeRead >> 8 & 0xFF;
        final int lowWrite = routeWrite & 0xFF;
        final int lowRead = routeRead & 0xFF;
        switch (op) {
            // Pop works on whole index values, so it is meant for a single route after op 9, 10 or
            // 1 has cleared the high bytes, as moveTo uses it.
            case 0: {
                if (routeWrite == routeRead) {
                    n5 = 1;
                    break;
                }
                routeRead = (short)((routeRead + 3) % 9);
                break;
            }
            // Op 1 empties both routes at once. It leaves the stored entries unchanged, since reads
            // never reach them once the indices are equal.
            case 1: {
                routeWrite = 0;
                routeRead = 0;
                break;
            }
            // Before prepending, the low route is copied into the high byte so both detour
            // searches start from the same entries.
            case 2: {
                for (int i = 0; i < 9; ++i) {
                    route[i] |= route[i] << 8 & 65280;
                }
                routeWrite |= routeWrite << 8 & 65280;
                routeRead |= routeRead << 8 & 65280;
                break;
            }
            // Prepend steps the read index back one slot. If that reaches the write index, the
            // ring is full, so the newest entry is dropped and 3 is returned.
            case 3: {
                final int newRead = (lowRead + 9 - 3) % 9;
                routeRead &= 65280;
                routeRead |= newRead;
                route[newRead] &= -256;
                route[newRead] |= x;
                route[newRead + 1] &= -256;
                route[newRead + 1] |= y;
                route[newRead + 2] &= -256;
                route[newRead + 2] |= dir;
                if (newRead == lowWrite) {
                    routeWrite &= 65280;
                    routeWrite |= (lowWrite + 9 - 3) % 9;
                    n5 = 3;
                }
                break;
            }
            case 4: {
                final int newRead = (highRead + 9 - 3) % 9;
                routeRead &= 255;
                routeRead |= newRead << 8 & 65280;
                route[newRead] &= 255;
                route[newRead] |= x << 8 & 65280;
                route[newRead + 1] &= 255;
                route[newRead + 1] |= y << 8 & 65280;
                route[newRead + 2] &= 255;
                route[newRead + 2] |= dir << 8 & 65280;
                if (newRead == highWrite) {
                    routeWrite &= 255;
                    routeWrite |= (highWrite + 9 - 3) % 9 << 8 & 65280;
                    n5 = 3;
                    break;
                }
                break;
            }
            // One of the three slots stays empty so that equal indices mean empty. Each route
            // therefore holds at most two waypoints, and a third append returns 2.
            case 5: {
                if ((lowWrite + 3) % 9 == lowRead) {
                    n5 = 2;
                    break;
                }
                route[lowWrite] &= 65280;
                route[lowWrite] |= x;
                route[lowWrite + 1] &= 65280;
                route[lowWrite + 1] |= y;
                route[lowWrite + 2] &= 65280;
                route[lowWrite + 2] |= dir;
                routeWrite &= 65280;
                routeWrite |= (lowWrite + 3) % 9;
                break;
            }
            case 6: {
                if ((highWrite + 3) % 9 == highRead) {
                    n5 = 2;
                    break;
                }
                route[highWrite] &= 255;
                route[highWrite] |= x << 8 & 65280;
                route[highWrite + 1] &= 255;
                route[highWrite + 1] |= y << 8 & 65280;
                route[highWrite + 2] &= 255;
                route[highWrite + 2] |= dir << 8 & 65280;
                routeWrite &= 255;
                routeWrite |= (highWrite + 3) % 9 << 8 & 65280;
                break;
            }
            // Op 7 drops a repeated point. If (x, y) equals the newest entry, that entry is
            // removed. If it equals the oldest, the read index moves past it. Otherwise it returns
            // 1, meaning the point is new.
            case 7: {
                if (lowWrite == lowRead) {
                    n5 = 1;
                    break;
                }
                if ((route[(lowWrite + 9 - 3) % 9] & 255) == x && (route[(lowWrite + 9 - 3) % 9 + 1] & 255) == y) {
                    routeWrite &= 65280;
                    routeWrite |= (lowWrite + 9 - 3) % 9;
                    break;
                }
                if ((route[lowRead] & 255) == x && (route[lowRead + 1] & 255) == y) {
                    routeRead &= 65280;
                    routeRead |= (lowRead + 3) % 9;
                    break;
                }
                n5 = 1;
                break;
            }
            case 8: {
                if (highWrite == highRead) {
                    n5 = 1;
                    break;
                }
                if ((route[(highWrite + 9 - 3) % 9] >> 8 & 255) == x && (route[(highWrite + 9 - 3) % 9 + 1] >> 8 & 255) == y) {
                    routeWrite &= 255;
                    routeWrite |= (highWrite + 9 - 3) % 9 << 8 & 65280;
                    break;
                }
                if ((route[highRead] >> 8 & 255) == x && (route[highRead + 1] >> 8 & 255) == y) {
                    routeRead &= 255;
                    routeRead |= (highRead + 3) % 9 << 8 & 65280;
                    break;
                }
                n5 = 1;
                break;
            }
            // Shifts the high route down and clears its old low contents, so the second search's
            // route becomes the only one.
            case 9: {
                for (int i = 0; i < 9; ++i) {
                    route[i] >>= 8;
                    route[i] &= 0xFF;
                }
                routeRead >>= 8;
                routeRead &= 0xFF;
                routeWrite >>= 8;
                routeWrite &= 0xFF;
                break;
            }
            case 10: {
                for (int j = 0; j < 9; ++j) {
                    route[j] &= 255;
                }
                routeRead &= 255;
                routeWrite &= 255;
                break;
            }
            default: {
                n5 = -1;
                break;
            }
        }
        return n5;
    }
    /**
     * For units that are not bosses, it probes two tiles ahead on the x side and two on the y
     * side, and reports clear if either pair is free. For a boss with a body, it probes the body's
     * leading hitbox edge at the target, at both ends and 16 pixels further, and stores the result
     * in blocked.
     */
    private final boolean isPathClear() {
        final int signX = (super.velX > 0) ? 1 : ((super.velX == 0) ? 0 : -1);
        final int signY = (super.velY > 0) ? 1 : ((super.velY == 0) ? 0 : -1);
        final int sideX = 1 + signX;
        final int sideY = 2 + signY;
        // xLeads is 0 only when |velX| < |velY|, since the integer quotient is then 0. With velY
        // == 0, x leads.
        final int xLeads = ((super.velY != 0 && super.velX / super.velY < 1 && super.velX / super.velY > -1) ? 0 : 1);
        if (3 != kind) {
            final boolean walkable = game.isTileFree((super.posX >> 8) + Unit.tileOffsets[sideX], (super.posY >> 8) + Unit.tileOffsets[2 - signX], false);
            final boolean walkable2 = game.isTileFree((super.posX >> 8) + Unit.tileOffsets[sideX], (super.posY >> 8) + Unit.tileOffsets[2 + signX], false);
            final boolean walkable3 = game.isTileFree((super.posX >> 8) + Unit.tileOffsets[1 + signY], (super.posY >> 8) + Unit.tileOffsets[sideY], false);
            final boolean walkable4 = game.isTileFree((super.posX >> 8) + Unit.tileOffsets[1 - signY], (super.posY >> 8) + Unit.tileOffsets[sideY], false);
            return (walkable && walkable2) || (walkable3 && walkable4);
        }
        if (owner != null) {
            final boolean wasBlocked = blocked;
            final int targetPixelX = super.targetX >> 8;
            final int targetPixelY = super.targetY >> 8;
            final short edgeX = owner.hitBox[sideX];
            final short edgeY = owner.hitBox[sideY];
            if (xLeads != 0) {
                final int probeX = targetPixelX + edgeX;
                blocked = (!game.isTileFree(probeX, targetPixelY + owner.hitBox[1], true) || !game.isTileFree(probeX, targetPixelY + owner.hitBox[3], true) || !game.isTileFree(probeX, targetPixelY + owner.hitBox[1] + 16, true) || !game.isTileFree(probeX, targetPixelY + owner.hitBox[3] - 16, true));
            } else {
                final int probeY = targetPixelY + edgeY;
                blocked = (!game.isTileFree(targetPixelX + edgeX, probeY, true) || !game.isTileFree(targetPixelX - edgeX, probeY, true) || !game.isTileFree(targetPixelX + edgeX + 16, probeY, true) || !game.isTileFree(targetPixelX - edgeX - 16, probeY, true));
            }
            // A blocked result from the previous call also returns false, so a boss needs two
            // clear probes in a row before it moves again.
            if (wasBlocked || blocked) {
                return false;
            }
        }
        return true;
    }
    /**
     * Moves toward the target and returns false when it had to stop. baseDir and snapY hold the
     * destination of the current plan. A new destination one tile or more away from it makes the
     * unit plan again. A trooper also returns false while canRepath is clear.
     */
    public final boolean moveTo(int d, int d2) {
        // If the target tile is blocked, the line is walked from the target toward the unit, and
        // the target moves to the first free tile, at its centre. With no free tile the unit
        // stops.
        if (!game.isTileFree(super.targetX >> 8, super.targetY >> 8, kind == 3 && owner != null)) {
            if (!traceLine(super.posX, super.posY, super.targetX, super.targetY, false, false)) {
                super.baseDir = (super.targetX = super.posX);
                super.snapY = (super.targetY = super.posY);
                return false;
            }
            d = (super.targetX = (blockTileX << 12) + 2048);
            d2 = (super.targetY = (blockTileY << 12) + 2048);
        }
        // Troopers replan only when canRepath is set, with a 20% chance per tick of setting it
        // again. If a detour fails, they walk the straight line to its last free tile and clear
        // canRepath. Other units stop when a detour fails.
        if (distanceEstimate(d, d2, super.baseDir, super.snapY) >= 4096) {
            if (kind == 2) {
                if (!canRepath) {
                    if (randomRange(0, 100) < 20) {
                        canRepath = true;
                    }
                }
                else if (!findDetour(d, d2, super.posX, super.posY, false, (byte) (-1))) {
                    traceLine(d, d2, super.posX, super.posY, false, true);
                    d = (super.baseDir = (super.targetX = (lastFreeX << 12) + 2048));
                    d2 = (super.snapY = (super.targetY = (lastFreeY << 12) + 2048));
                    canRepath = false;
                }
                else {
                    super.baseDir = d;
                    super.snapY = d2;
                }
            }
            else {
                if (!findDetour(d, d2, super.posX, super.posY, false, (byte) (-1))) {
                    super.baseDir = (super.targetX = super.posX);
                    super.snapY = (super.targetY = super.posY);
                    return false;
                }
                super.baseDir = d;
                super.snapY = d2;
            }
        }
        // With no waypoints, the unit moves directly. It stops only if the move fails, the path
        // ahead is blocked and no detour exists.
        if (routeWrite == routeRead) {
            if (!moveTowards(d, d2) && !isPathClear() && !findDetour(d, d2, super.posX, super.posY, false, (byte) (-1))) {
                super.baseDir = (super.targetX = super.posX);
                super.snapY = (super.targetY = super.posY);
                return false;
            }
            return (kind != 2 || canRepath) && true;
        }
        else {
            // The first waypoint is a tile index and is converted to its tile centre.
            final int n = (route[routeRead] << 12) + 2048;
            final int n2 = (route[routeRead + 1] << 12) + 2048;
            if (moveTowards(n, n2)) {
                final short n3 = route[routeRead + 2];
                waypointOp(0, (short)0, (short)0, (short)0);
                // Reaching the last waypoint of a route that was cut short plans onward from here,
                // using the waypoint's stored direction.
                if (routeWrite == routeRead) {
                    if (pathTruncated) {
                        findDetour(d, d2, super.posX, super.posY, false, (byte) n3);
                    }
                    return (kind != 2 || canRepath) && true;
                }
            }
            else {
                if (isPathClear()) {
                    return (kind != 2 || canRepath) && true;
                }
                // Blocked on the way to a waypoint, the search runs backwards from that waypoint
                // to the unit, prepending the extra corners to the route.
                if (!findDetour(super.posX, super.posY, n, n2, true, (byte) (-1))) {
                    super.baseDir = (super.targetX = super.posX);
                    super.snapY = (super.targetY = super.posY);
                    return false;
                }
            }
            moveTowards((route[routeRead] << 12) + 2048, (route[routeRead + 1] << 12) + 2048);
            return (kind != 2 || canRepath) && true;
        }
    }
    /**
     * Plans a detour from (n3, n4) to (n, n2). n is the destination and n3 the start. b selects
     * prepend mode, and b2 is a start direction or -1. Two wall followers start at the tile where
     * the straight line hits a wall, and turn opposite ways. Directions are 0 for -x, 1 for -y, 2
     * for +x and 3 for +y. The first follower whose tile has a clear line to the destination wins,
     * and its route is kept.
     */
    private final boolean findDetour(final int n, final int n2, final int n3, final int n4, final boolean b, final byte b2) {
        if (!b) {
            waypointOp(1, (short)0, (short)0, (short)0);
            pathTruncated = false;
        }
        // A clear straight line needs no waypoints and returns true, leaving the route empty when
        // not prepending.
        if (!traceLine(n, n2, n3, n4, false, true)) {
            return true;
        }
        if (b) {
            waypointOp(2, (short)0, (short)0, (short)0);
        }
        int n5 = 0;
        final byte[] array = { 0, 0 };
        final boolean[] array2 = { true, true };
        final boolean[] array3 = { false, false };
        final int n6 = n - n3;
        final int n7 = n2 - n4;
        final short[] array4 = { 0, 0 };
        final short[] array5 = { 0, 0 };
        if (-1 != b2) {
            array[1] = (array[0] = b2);
            array5[1] = (array5[0] = (short) (n4 >> 12));
            array4[1] = (array4[0] = (short) (n3 >> 12));
        }
        else {
            // With no given direction, the followers start along the sides facing the destination.
            // For example, dx > 0 and dy > 0 give +x and +y.
            if (n6 > 0 && n7 > 0) {
                array[0] = 2;
                array[1] = 3;
            }
            else if (n6 > 0 && n7 <= 0) {
                array[0] = 1;
                array[1] = 2;
            }
            else if (n6 <= 0 && n7 > 0) {
                array[0] = 3;
                array[1] = 0;
            }
            else {
                array[0] = 0;
                array[1] = 1;
            }
            array5[1] = (array5[0] = lastFreeY);
            array4[1] = (array4[0] = lastFreeX);
        }
        array3[1] = (array3[0] = pathTruncated);
        // The search runs at most 20 passes and stops early when both followers are stuck. Each
        // follower moves at most one tile per pass.
        while (n5++ < 20 && (array2[0] || array2[1])) {
            for (int i = 0; i < 2; ++i) {
                for (int n8 = 0; array2[i]; ++n8) {
                    int n9 = 0;
                    int n10 = 0;
                    if (3 == array[i]) {
                        n10 = 0 + 1;
                    }
                    else if (0 == array[i]) {
                        n9 = 0 - 1;
                    }
                    else if (1 == array[i]) {
                        n10 = 0 - 1;
                    }
                    else {
                        n9 = n10 + 1;
                    }
                    // Tile indices shifted by 4 become pixel coordinates. On a blocked step,
                    // follower 0 turns one way and follower 1 the other, and four failed turns
                    // stop that follower.
                    if (!game.isTileFree(array4[i] + n9 << 4, array5[i] + n10 << 4, false)) {
                        array[i] = (byte)((array[i] + 1 + (1 - i << 1)) % 4);
                        if (n8 == 3) {
                            array2[i] = false;
                        }
                    }
                    else {
                        array4[i] += (short) n9;
                        array5[i] += (short) n10;
                        // This traceLine call also updates lastFreeX and lastFreeY, which the
                        // restart below reads.
                        if (!traceLine(n, n2, (array4[i] << 12) + 2048, (array5[i] << 12) + 2048, false, true)) {
                            if (b) {
                                if (waypointOp(3 + i, array4[i], array5[i], (short) ((array[i] + 2) % 4)) == 3) {
                                    array3[i] = true;
                                }
                            }
                            else if (waypointOp(5 + i, array4[i], array5[i], (short) array[i]) == 2) {
                                array3[i] = true;
                            }
                            // The winner's route is kept: op 10 for follower 0, and op 9 for
                            // follower 1, which shifts the high route down. pathTruncated records
                            // a route that was full or cut short.
                            waypointOp(10 - i, (short)0, (short)0, (short)0);
                            pathTruncated = array3[i];
                            return true;
                        }
                        // If the two followers meet on one tile, both restart from the latest
                        // last-free tile with the first directions.
                        if (array4[0] == array4[1] && array5[0] == array5[1]) {
                            if (n6 > 0 && n7 > 0) {
                                array[0] = 2;
                                array[1] = 3;
                            }
                            else if (n6 > 0 && n7 <= 0) {
                                array[0] = 1;
                                array[1] = 2;
                            }
                            else if (n6 <= 0 && n7 > 0) {
                                array[0] = 3;
                                array[1] = 0;
                            }
                            else {
                                array[0] = 0;
                                array[1] = 1;
                            }
                            array5[1] = (array5[0] = lastFreeY);
                            array4[1] = (array4[0] = lastFreeX);
                        }
                        // b3 turns back toward the wall. When that side is free, the follower has
                        // passed a corner. If the tile is not already in its route, it becomes a
                        // waypoint and the follower takes the new direction.
                        final byte b3 = (byte)((array[i] + 1 + (i << 1)) % 4);
                        int n11 = 0;
                        int n12 = 0;
                        if (3 == b3) {
                            n11 = 0 + 1;
                        }
                        else if (0 == b3) {
                            n12 = 0 - 1;
                        }
                        else if (1 == b3) {
                            n11 = 0 - 1;
                        }
                        else {
                            n12 = n11 + 1;
                        }
                        if (game.isTileFree(array4[i] + n12 << 4, array5[i] + n11 << 4, false) && waypointOp(7 + i, array4[i], array5[i], (short)0) != 0) {
                            if (b) {
                                if (waypointOp(3 + i, array4[i], array5[i], (short) ((array[i] + 2) % 4)) == 3) {
                                    array3[i] = true;
                                }
                            }
                            else if (waypointOp(5 + i, array4[i], array5[i], (short) b3) == 2) {
                                array3[i] = true;
                            }
                            array[i] = b3;
                        }
                        break;
                    }
                }
            }
        }
        // On failure, the route is emptied and the unit has no plan.
        waypointOp(1, (short)0, (short)0, (short)0);
        pathTruncated = false;
        return false;
    }
    /**
     * This samples the segment from (fromX, fromY) toward (toX, toY) every 3840 units (15 pixels).
     * With untilBlocked set, it returns true at the first unwalkable sample and stores in
     * lastFreeX/Y the tile of the sample before it. With untilBlocked clear, it returns true at the
     * first walkable sample and stores that tile in blockTileX/Y. dryRun suppresses the stores.
     * Segments under 3840 always return false.
     */
    private final boolean traceLine(final int toX, final int toY, final int fromX, final int fromY, final boolean dryRun, final boolean untilBlocked) {
        final int dx = toX - fromX;
        final int dy = toY - fromY;
        final int distanceEstimate = distanceEstimate(toX, toY, fromX, fromY);
        if (distanceEstimate < 3840) {
            return false;
        }
        int j = 0;
        // Each step is 3840 units split along the line. A length of 8000 samples offsets 0, 3840
        // and 7680.
        final int stepX = dx * 3840 / distanceEstimate;
        final int stepY = dy * 3840 / distanceEstimate;
        if (untilBlocked) {
            int i = 0;
            while (3840 * i <= distanceEstimate) {
                final int x = fromX + stepX * i;
                final int y = fromY + stepY * i;
                if (!game.isTileFree(x >> 8, y >> 8, false)) {
                    if (!dryRun) {
                        // At the first sample the stored tile is one step behind the start point.
                        lastFreeX = (short)(x - stepX >> 12);
                        lastFreeY = (short)(y - stepY >> 12);
                    }
                    return true;
                }
                ++i;
            }
        }
        else {
            while (3840 * j <= distanceEstimate) {
                final int x = fromX + stepX * j;
                final int y = fromY + stepY * j;
                if (game.isTileFree(x >> 8, y >> 8, false)) {
                    if (!dryRun) {
                        blockTileX = (short)(x >> 12);
                        blockTileY = (short)(y >> 12);
                    }
                    return true;
                }
                ++j;
            }
        }
        return false;
    }
    // Approximate distance: the larger axis plus a correction from the smaller one
    protected final int distanceEstimate(final int n, final int n2, final int n3, final int n4) {
        // Example: dx = 4096 and dy = 2048 give 4096 + (2048*2048*110/4096 >> 8) = 4536, against a
        // true length of about 4579. Both zero returns 0.
        int n5 = n - n3;
        int n6 = n2 - n4;
        if (n5 < 0) {
            n5 = -n5;
        }
        if (n6 < 0) {
            n6 = -n6;
        }
        Label_0176: {
            if (n6 < n5) {
                if (n5 == 0) {
                    break Label_0176;
                }
                // long arithmetic is needed because the square times 110 overflows int once the
                // smaller axis passes about 4418 units.
                return n5 + (int) ((long) n6 * n6 * 110 / n5 >> 8);
            }
            else {
                if (n6 == 0) {
                    break Label_0176;
                }
                return n6 + (int) ((long) n5 * n5 * 110 / n6 >> 8);
            }
        }
        return 0;
    }
    /**
     * Moves the aim point one 3840 step on each axis toward the quarry, which is raised 20 pixels
     * when there is no partner. When the aim is within 3840 on both axes, it snaps to the raised
     * quarry's hitbox centre and returns false.
     */
    public final boolean stepTowardTarget() {
        final int n = super.quarry.posX;
        final int n2 = super.quarry.posY - ((partner == null) ? 5120 : 0);
        final int n3 = (n > super.aimX) ? 1 : -1;
        final int n4 = (n2 > super.aimY) ? 1 : -1;
        if ((n - super.aimX) * n3 <= 3840 && (n2 - super.aimY) * n4 <= 3840) {
            super.aimX = n + (super.quarry.hitBox[0] + super.quarry.hitBox[2] << 7);
            super.aimY = n2 + (super.quarry.hitBox[1] + super.quarry.hitBox[3] << 7);
            return false;
        }
        super.aimX += 3840 * n3;
        super.aimY += 3840 * n4;
        return true;
    }
    /**
     * Samples the line to unit every quarter tile (1024), skipping the three nearest to this unit
     * and the last two. Tile 6 anywhere returns 2. Tile 4 within the first four tiles returns 1
     * against a large kind-1 unit or a kind-2 unit in actions 30 to 34. For a distance of 8192,
     * samples 3, 4 and 5 are read. A distance under 3072 reads none and returns 0.
     */
    public final int checkPathHazard(final Unit unit) {
        final int distance = unit.distance(super.posX, super.posY);
        int n = 0;
        final int n2 = distance / 1024 - 2;
        for (int i = 3; i < n2; ++i) {
            // The y sample is taken 16 pixels higher before being converted to a tile.
            final int tileAt = game.tileAt((super.posX + (int) ((long) (unit.posX - super.posX) * i * 1024 / distance) >> 8) / 16, ((super.posY + (int) ((long) (unit.posY - super.posY) * i * 1024 / distance) >> 8) - 16) / 16);
            if (tileAt == 6) {
                return 2;
            }
            if (tileAt == 4 && i * 1024 <= 16384) {
                if ((unit.kind == 1 && unit.isLarge()) || (unit.kind == 2 && unit.action >= 30 && unit.action <= 34)) {
                    n = 1;
                }
            }
        }
        return n;
    }

    /**
     * The attack distance in fixed units, where 4096 is one tile. Subtype, flags and attack phases
     * change it.
     */
    public int sightRange;
    /**
     * Trooper walk state: 1 from wander, 0 from bounceBack to hold the walk, 5 once engaged, and
     * -1 after a failed moveTo.
     */
    public int state;

    /**
     * When clear, a trooper does not replan and moveTo returns false. It is cleared after a failed
     * detour.
     */
    private boolean canRepath = true;
    /**
     * Counts single attacks between volleys, or counts up to params[2] for aggressive subType 3.
     */
    int burstCount;
    /**
     * Index into game.actors of this unit's partner actor. A value of 0 or below counts as no
     * partner in headHome and acquireTarget.
     */
    protected int partnerIndex;
    int shotCount;
    int cooldown;
    /**
     * Written only by isPathClear for a boss with a body.
     */
    public boolean blocked;
    /**
     * Three (x, y, direction) slots holding two routes, one in the low bytes and one in the high
     * bytes.
     */
    private short[] route = null;
    private short routeRead = 0;
    private short routeWrite = 0;
    /**
     * Set when the chosen route was full or cut short, so reaching its end starts a new search.
     */
    private boolean pathTruncated = false;
    /**
     * The tile before the first blocked sample from traceLine, used as the detour start.
     */
    private short lastFreeX;
    private short lastFreeY;
    /**
     * The first free tile found by traceLine when it walks back from a blocked target.
     */
    private short blockTileX;
    private short blockTileY;
    /**
     * Static, so all instances share one count for the boss barrage and attack limit.
     */
    static int dispatchCount;
    private final Game game = BIA.game;
}
