/**
 * Drives the player-controlled unit each tick. Input events left in the static state field are
 * applied first. Then the current action, grouped into a family in actionState, chooses movement,
 * aiming, shooting, melee, riding or the level-up sequence. aimAtTarget picks a quarry among the
 * sorted actors and sets aimX/aimY for the children that shots spawn, while linkedSlot, arrows,
 * coins, speedBoost and shieldBoost are the stocks those actions spend. applyLevel, driven by
 * levelUpPhase across several ticks, refills the stocks from levelTable, and most of this state is
 * static and shared by every instance.
 */
public final class PlayerUnit
        extends Unit {

    /**
     * Pending input event; handleState consumes it and updateBehavior resets it to 0 at the end of
     * each pass.
     */
    public static byte state;
    /**
     * Set by the first state 3 or 10 event, and cleared by the second or when most actions finish.
     */
    public static boolean wasTouching;
    /**
     * 0 when idle, 1 once requested, 2 once the sequence starts, 3 once stats are applied, as
     * applyLevel and action 61 set them.
     */
    public static int levelUpPhase;
    /**
     * Current action rounded down to the start of its family, so the switch handles every frame of
     * a family in one case.
     */
    static int actionState;
    protected static int lastSpecialShot;
    public static int shieldShots;
    public static final byte[] levelUpScores = {5, 10, 20, 40};
    /**
     * Five bytes per level: max health, arrow cap, coin cap, speed boost cap, and shield boost cap
     * in units of 50. The 25 entries cover levels 0 to 4.
     */
    public static final byte[] levelTable = {24, 3, 3, 3, 1, 28, 5, 5, 5, 2, 32, 6, 7, 7, 4, 36, 10, 10, 10, 6, 40, 15, 15, 15,
                                             10};
    public static byte level;
    /**
     * Two corner codes per heading, at heading*2 and heading*2+1. Codes 1 and 2 take hitBox[2] for
     * x and codes 2 and 3 take hitBox[3] for y; otherwise hitBox[0] and hitBox[1] are used.
     */
    private static final byte[] cornerTable = {0, 1, 0, 2, 1, 2, 1, 3, 3, 2, 0, 2, 0, 3, 1, 3};

    public final void tick() {
        super.tick();
        // With a partner the unit stays disabled and skips its own behaviour. While flashTimer
        // runs, disabled is true on even values, so 5, 4, 3 gives false, true, false.
        if (partner != null) {
            disabled = true;
        } else if (Game.flashTimer > 0) {
            disabled = (Game.flashTimer & 1) == 0;
        } else {
            disabled = false;
        }
        if (partner == null) {
            updateBehavior();
        }
    }

    private final void handleState() {
        // State 4 copies the leader's quarry and targets its mount point; mountOffsets are shifted
        // left by 8 into position units.
        if (state == 4) {
            quarry = leader.quarry;
            targetX = quarry.posX + (mountOffsets[quarry.dirIndex * 2] << 8);
            targetY = quarry.posY + (mountOffsets[quarry.dirIndex * 2 + 1] << 8);
            return;
        }
        // The first 3 or 10 event clears the action and sets wasTouching. A second one only resets
        // state, and also clears the action if actionState is 10.
        if ((state == 3) || (state == 10)) {
            if (wasTouching) {
                if (actionState == 10) {
                    clearState();
                }
                state = 0;
                return;
            } else {
                clearState();
                wasTouching = true;
                return;
            }
        }
        if (state == 2) {
            // Cancels anything past the walk family except idle 45, and always drops the quarry.
            if (actionState > 5) {
                if (actionState != 45) {
                    clearState();
                }
            }
            quarry = null;
            return;
        }
        // Stops motion; the first state 1 event only marks triggered, and later ones pass on with
        // triggered already set.
        if (state == 1) {
            velY = 0;
            velX = 0;
            if (!triggered) {
                triggered = true;
                return;
            }
        } else if (state == 7) {
            resetAction();
            triggered = false;
            wasTouching = false;
            playAnim(25, 1);
        }
    }

    private final void updateBehavior() {
        // On death, sprite 15 idles in action 0 and others play 59. A ridden kind 7 quarry is
        // released, music 8 starts on the first frame, and the targets are pinned to the current
        // spot so the unit stays put.
        if (health <= 0) {
            if (sprite == Game.sprites[15]) {
                boostKind = 0;
                if (action != 0) {
                    playAnim(0, 1);
                }
            } else if (action != 59) {
                playAnim(59, 1);
            }
            if ((quarry != null) && (quarry.kind == 7)) {
                quarry.leaveCombat();
            }
            if ((step == 0) && (frameTimer == 1)) {
                Game.playMusic(8);
            }
            Game.levelEnding = true;
            quarry = null;
            triggered = false;
            targetX = posX;
            targetY = posY;
            canTarget = false;
            return;
        }
        // Up to actionRanges[2], actions group in fives; up to actionRanges[3], they group in
        // threes counted from actionRanges[2]+1; beyond that each action stands alone. For
        // example, action 12 gives 10.
        if (action <= actionRanges[2]) {
            actionState = (action / 5 * 5);
        } else if (action <= actionRanges[3]) {
            actionState = (actionRanges[2] + 1 + (action - actionRanges[2] - 1) / 3 * 3);
        } else {
            actionState = action;
        }
        // Events act before the switch so it sees their effects; state is reset to 0 after the
        // switch.
        if (state != 0) {
            handleState();
        }
        switch (actionState) {
            case 0:
            case 45: {
                // The phase 1 set by applyLevel is picked up here on the next idle tick. Doing
                // comboTime = now - comboTime here and again when action 61 ends adds the sequence
                // length to comboTime: 100 at frame 500 becomes 400, and at frame 560 becomes 160.
                if (levelUpPhase == 1) {
                    comboTime = (Game.frameCount - comboTime);
                    levelUpPhase = 2;
                    applyLevel();
                    break;
                }
                // With linkedSlot spent and arrows left, an idle player reloads through action 53.
                // Otherwise cases 0 and 45 fall through into case 5.
                if (linkedSlot <= 0) {
                    if (arrows > 0) {
                        if (state == 0) {
                            playAnim(53, 0);
                            break;
                        }
                    }
                }
            }
            case 5: {
                // A touch or trigger aims first. A kind 2 quarry, or a kind 5 quarry in action 18,
                // within 8192 (32 pixels) gets melee action 15 instead.
                if (((wasTouching) && (state != 10)) || (triggered)) {
                    aimAtTarget(false);
                    if ((quarry != null) && (((quarry.kind == 2) || ((quarry.kind == 5) && (quarry.action == 18)))
                            && (distance(quarry.posX, quarry.posY) <= 8192))) {
                        setHeading(quarry.posX, quarry.posY, true);
                        playAnim(15, 0);
                        break;
                    }
                }
                // A held touch picks action 25 for state 10, else the 40 or 10 shot family
                // depending on boostKind.
                if (wasTouching) {
                    if (state == 10) {
                        playAnim(25, 1);
                    } else {
                        playAnim(boostKind == 1 ? 40 : 10, 1);
                    }
                } else {
                    if ((triggered) && (player.linkedSlot > 0)) {
                        playAnim(10, 0);
                    } else {
                        // Standing idle while showLaser is set hurts the player by 4 once more
                        // than 30 frames have passed, and spawns child 11 18 pixels above. ctrl2X
                        // holds the frame of the last hit and keeps moving forward while the
                        // player is not idle, so damage waits 30 frames after stopping.
                        if ((Game.showLaser) && (actionState == 0)) {
                            if (Game.frameCount - ctrl2X > 30L) {
                                ctrl2X = Game.frameCount;
                                hit(this, 4);
                                scratch = spawnChild(11, 0, 0);
                                scratch.posX = posX;
                                scratch.posY = (posY - 4608);
                                scratch = null;
                            }
                        } else {
                            ctrl2X = Game.frameCount;
                        }
                        // actionState is recomputed after playAnim, so the idle-only tile check
                        // below sees the new action.
                        if ((state == 2) || (posX != targetX) || (posY != targetY)) {
                            moveTowards(targetX, targetY);
                            playAnim(5, 0);
                            actionState = (action / 5 * 5);
                        } else {
                            // Standing exactly on a kind 7 quarry's mount point engages it.
                            // Otherwise a leftover walk, or a heading that differs from facing, is
                            // reset.
                            if ((quarry != null) && (quarry.kind == 7)
                                    && (quarry.posX + (mountOffsets[quarry.dirIndex * 2] << 8) == posX)
                                    && (quarry.posY + (mountOffsets[quarry.dirIndex * 2 + 1] << 8) == posY)) {
                                quarry.engage(this);
                            } else if ((actionState == 5) || (heading != facing)) {
                                resetAction();
                            }
                        }
                        int tile;
                        // Tiles are 16 pixels wide (posX >> 12); idling on tile 1 or 2 switches to
                        // action 45.
                        if ((actionState == 0) && (((tile = Game.tileAt(posX >> 12, posY >> 12)) == 2)
                                || (tile == 1))) {
                            playAnim(45, 0);
                        }
                    }
                }
                break;
            }
            case 10: {
                // boostKind 2 with a held touch fires the shield burst; otherwise each attack
                // needs linkedSlot above 0.
                if ((wasTouching) && (boostKind == 2)) {
                    aimAtTarget(false);
                    handleShieldBoost();
                } else {
                    if (linkedSlot > 0) {
                        handleAttack();
                    } else {
                        quarry = null;
                        triggered = false;
                        resetAction();
                    }
                }
                break;
            }
            case 15: {
                // Melee only lands when the animation finishes, for 200 damage.
                if (finished) {
                    if (quarry != null) {
                        quarry.hit(this, 200);
                        quarry = null;
                    }
                    triggered = false;
                    wasTouching = false;
                    resetAction();
                }
                break;
            }
            case 25: {
                // The throw fires once, on the second-to-last pair of the animation's points. It
                // aims at the hitbox centre, where (h0+h2)<<7 is their average in position units;
                // for example 0 and 16 give 2048, which is 8 pixels.
                if ((step == sprite.points[action].length / 2 - 2) && (frameTimer == 0)) {
                    aimAtTarget(true);
                    if (quarry != null) {
                        aimX = quarry.posX + (quarry.hitBox[0] + quarry.hitBox[2] << 7);
                        aimY = quarry.posY + (quarry.hitBox[1] + quarry.hitBox[3] << 7);
                    }
                    jitterAim(1024);
                    spawnChild(9, 0, 0);
                    // Each throw costs one coin and clears the player's quarry.
                    coins -= 1;
                    player.quarry = null;
                }
                if (finished) {
                    resetAction();
                    wasTouching = false;
                    ctrl2Y = 0L;
                }
                break;
            }
            case 30: {
                // Either key bit in 0x1010 dismounts. Otherwise the player rides at the mount
                // point, facing the quarry's heading, while the quarry keeps seeking.
                if ((Game.pressedKeys & 0x1010) != 0) {
                    quarry.leaveCombat();
                } else {
                    facing = quarry.heading;
                    posX = (quarry.posX + (mountOffsets[quarry.dirIndex * 2] << 8));
                    posY = (quarry.posY + (mountOffsets[quarry.dirIndex * 2 + 1] << 8));
                    quarry.seek();
                }
                break;
            }
            case 35: {
                // Only headings 0, 2, 4 and 6 push, at 512 per tick (2 pixels); odd headings leave
                // velocity unchanged.
                if (heading == 0) {
                    velY = 512;
                } else if (heading == 2) {
                    velX = -512;
                } else if (heading == 4) {
                    velY = -512;
                } else if (heading == 6) {
                    velX = 512;
                }
                if (finished) {
                    resetAction();
                    wasTouching = false;
                    triggered = false;
                }
                break;
            }
            case 40: {
                handleSpecial();
                break;
            }
            case 50:
            case 20: {
                if (finished) {
                    resetAction();
                    wasTouching = false;
                    triggered = false;
                }
                break;
            }
            case 53: {
                // Reload: pathDone makes child 13 spawn only once per action. linkedSlot refills
                // to 30, and subType 0 spends one arrow.
                triggered = true;
                if (!pathDone) {
                    spawnChild(13, 4, 1);
                    pathDone = true;
                }
                if (linkedSlot <= 0) {
                    linkedSlot = 30;
                    if (subType == 0) {
                        arrows -= 1;
                    }
                }
                if (finished) {
                    pathDone = false;
                    triggered = false;
                    resetAction();
                }
                break;
            }
            case 61: {
                // The level-up sequence is keyed on invulnerable, which applyLevel sets to 41. At
                // 40 the effect spawns 32 pixels above, at 25 the stats apply and the effect shows
                // the new level, and at 0 play resumes.
                if (invulnerable == 40) {
                    reuse = null;
                    player.threat = spawnChild(13, 6 + level - 1, 40);
                    player.threat.posX = player.posX;
                    player.threat.posY = (player.posY - 8192);
                    player.threat.playAnim(6 + level - 1, 0);
                } else if (invulnerable == 25) {
                    levelUpPhase = 3;
                    applyLevel();
                    player.threat.playAnim(6 + level, 0);
                } else if (invulnerable == 0) {
                    comboTime = Game.frameCount - comboTime;
                    player.threat.active = false;
                    resetAction();
                    Game.paused = false;
                    Game.actorsActive = true;
                    Game.playerRef = null;
                    if ((quarry != null) && (quarry.kind == 7)) {
                        playAnim(30, 0);
                    }
                }
                // Above 25 the branch ends early, and from 31 up the effect actor rises 4 pixels
                // per step in screen coordinates. From 25 down to 5 the threat slides toward the
                // camera's right edge in twentieths, and even values set redrawMode 3.
                if (invulnerable > 25) {
                    if (invulnerable > 30) {
                        Game.effectActor.posX = (posX - camLeft);
                        Game.effectActor.posY = (posY - camTop - (40 - invulnerable) * 1024);
                    }
                    Game.effectActor.playAnim(11, 1);
                    break;
                }
                if (invulnerable >= 5) {
                    int stepX = (camRight - (posX + 256)) / 20;
                    player.threat.posX = (posX + stepX * (invulnerable - 5));
                }
                if (player.invulnerable % 2 == 0) {
                    Game.redrawMode = 3;
                }
            }
        }
        // The event is consumed whichever case ran.
        state = 0;
    }

    private final void handleAttack() {
        triggered = true;
        // The shot happens on animation step 1: it spawns child 10, plays a sound, alerts units
        // and spends one linkedSlot.
        if (step == 1) {
            spawnChild(10, 0, 6);
            Game.playMusic(11);
            // An aggressive kind 2 quarry plays 30 if its stored point ctrl2X/ctrl2Y is below 16,
            // or matches its position, on either axis. Otherwise it walks to that point.
            if ((null != quarry) && (2 == quarry.kind) && (((Chaser) quarry).aggressive)) {
                if ((quarry.ctrl2X < 16L) || (quarry.ctrl2Y < 16L) || (quarry.posX == quarry.ctrl2X)
                        || (quarry.posY == quarry.ctrl2Y)) {
                    Unit partnerUnit = (((Chaser) quarry).partnerIndex > 0) ? Game.actors[((Chaser) quarry).partnerIndex]
                            : null;
                    if (null != partnerUnit) {
                        setHeading(partnerUnit.posX, partnerUnit.posY, true);
                    } else {
                        setHeading(posX, posY, true);
                    }
                    quarry.playAnim(30, 1);
                } else {
                    quarry.targetX = ((int) quarry.ctrl2X);
                    quarry.targetY = ((int) quarry.ctrl2Y);
                    quarry.playAnim(5, 0);
                }
            }
            alertUnits();
            quarry = null;
            linkedSlot -= 1;
        }
        // If state 1 is still held when the action finishes, another aimed shot is chained;
        // otherwise the action ends.
        if (finished) {
            if (state == 1) {
                aimAtTarget(false);
                playAnim(10, 0);
            } else {
                resetAction();
                triggered = false;
            }
        }
    }

    private final void handleSpecial() {
        triggered = true;
        // Fires at most once per 16 frames, so a shot at frame 100 allows the next from 116. Each
        // shot spends one speedBoost, and reaching 0 drops the boost through resetLevel.
        if ((step == 1) && (lastSpecialShot + 15 < Game.frameCount)) {
            lastSpecialShot = Game.frameCount;
            jitterAim(1024);
            spawnChild(10, 4, 6);
            Game.playMusic(7);
            alertUnits();
            speedBoost -= 1;
            if (speedBoost == 0) {
                resetLevel();
                return;
            }
        }
        if (finished) {
            resetAction();
            wasTouching = false;
            triggered = false;
        }
    }

    private final void handleShieldBoost() {
        playAnim(10, 0);
        // Runs only when owner has no owner of its own. Each tick fires one shot at the quarry, or
        // at the leader position if there is none, up to 20 per burst, and alerts units on the
        // second shot. An empty shieldBoost ends the boost; otherwise the 20th shot ends the
        // burst, and clearState resets the count.
        if (owner.owner == null) {
            if ((shieldBoost > 0) && (shieldShots < 20)) {
                if (1 == shieldShots) {
                    alertUnits();
                }
                if (quarry == null) {
                    aimX = leader.posX;
                    aimY = leader.posY;
                } else {
                    aimX = quarry.posX;
                    aimY = quarry.posY;
                }
                spawnChild(10, 8, 6);
                Game.playMusic(12);
                shieldBoost -= 1;
                shieldShots += 1;
            } else if (shieldBoost == 0) {
                resetLevel();
            } else {
                clearState();
            }
        }
    }

    public final void resetAction() {
        heading = facing;
        velY = 0;
        velX = 0;
        targetX = posX;
        targetY = posY;
        // Idle is 45 for large units and 0 otherwise; updateBehavior handles both in the same
        // case.
        actionState = (isLarge() ? 45 : 0);
        playAnim(actionState, 0);
    }

    final void resetLevel() {
        // Ends the boost as well as the current action.
        boostKind = 0;
        clearState();
    }

    final void clearState() {
        wasTouching = false;
        triggered = false;
        resetAction();
        shieldShots = 0;
    }

    public static final void applyLevel() {
        // With a partner, the partner is healed and the stats are still set below. In gameState 4
        // the call spreads over several ticks: phase 0 or 1 marks phase 1 and idles, and the idle
        // case then sets phase 2 and calls back here. That second call starts action 61 with
        // actors frozen, and action 61 later sets phase 3 so the stats below are applied.
        if (partner != null) {
            partner.health = partner.maxHealth;
        } else if (Game.gameState == 4) {
            if (levelUpPhase <= 1) {
                levelUpPhase = 1;
                player.resetAction();
                return;
            }
            if (levelUpPhase == 2) {
                player.playAnim(61, 0);
                player.invulnerable = 41;
                Game.actorsActive = false;
                Game.playerRef = player;
                return;
            }
        }
        levelUpPhase = 0;
        // Level 1 reads from base 5: 28 health, 5 arrows, 5 coins, speed cap 5, and shield cap
        // 2*50 = 100.
        int base = level * 5;
        player.health = (player.maxHealth = levelTable[base + 0]);
        player.arrows = (arrowCap = levelTable[base + 1]);
        // On levels 4 and 6, arrows are capped at 5 whatever the table says.
        if ((Game.levelIndex == 4) || (Game.levelIndex == 6)) {
            arrowCap = 5;
            if (player.arrows > arrowCap) {
                player.arrows = arrowCap;
            }
        }
        player.coins = (coinCap = levelTable[base + 2]);
        speedBoostCap = levelTable[base + 3];
        // A negative boost is left as it is; only values of zero or more are refilled.
        if (speedBoost >= 0) {
            speedBoost = speedBoostCap;
        }
        shieldBoostCap = (levelTable[base + 4] * 50);
        if (shieldBoost >= 0) {
            shieldBoost = shieldBoostCap;
        }
        Game.redrawMode = 3;
    }

    public final void render(int camX, int camY) {
        super.render(camX, camY);
        // The owner's sprite is drawn with the same frame 18 pixels lower; positions become pixels
        // through >> 8.
        if (owner != null) {
            owner.sprite
                    .paint(frame, (posX >> 8) - (camX >> 8), (posY >> 8) - (camY >> 8) + 18, mirrorX, mirrorY);
        }
        // subType 2 and 4 draw a bar while alive.
        if ((subType == 2) || (subType == 4)) {
            if (health > 0) {
                drawBar(16, 3, 8, 20);
            }
        }
    }

    /**
     * Picks a quarry and sets aimX/aimY along the line from the player to the leader position.
     * near selects the short 24576 range used by throws. With a partner the range is 40960, and
     * the origin is lifted 3840 without moving the leader.
     */
    public final void aimAtTarget(boolean near) {
        quarry = null;
        int dy;
        int rdy;
        long range;
        if (partner != null) {
            dy = 3840;
            rdy = 0;
            range = 40960L;
        } else {
            dy = isLarge() ? 4096 : 3328;
            rdy = dy;
            range = (near ? 24576L : 81920L);
        }
        // The origin and the leader are raised for the search and lowered again at the end, where
        // facing is also restored.
        posY -= dy;
        leader.posY -= rdy;

        byte savedFacing = facing;
        // Aim is projected along the cursor direction, scaled by range / 15360. For example range
        // 81920 reaches about 5.3 times the cursor offset.
        aimX = (int) (posX + (leader.posX - posX) * range / 15360);
        aimY = (int) (posY + (leader.posY - posY) * range / 15360);
        int bestIndex = 0;
        int[] xs = new int[2];
        int[] ys = new int[2];
        int[] dists = new int[2];
        // Only actors in the sorted layers 2 to 4 are scanned.
        for (int idx = Game.layerStart[2]; idx < Game.layerStart[5]; idx++) {
            scratch = Game.actorsSorted[idx];
            // Kind 2 always qualifies, and kind 3 qualifies unless aiming far with a partner. Kind
            // 5 qualifies in action 22, in action 20, or in action 18 while not disabled. With
            // near, kinds 4, 8 and 15 also qualify, as does kind 6 in action 0 or 3; everything
            // else is skipped.
            if ((scratch.side != 1) && (scratch.health > 0)) {
                if ((scratch.kind != 2) && (
                        (scratch.kind != 3) || (
                                !near)
                                && (this.partner != null))) {
                    if (scratch.kind != 5
                            || (scratch.action != 22) && (scratch.action != 18 || scratch.disabled) && (scratch.action != 20)) {
                        if ((!near)
                                || (scratch.kind != 8)
                                && ((scratch.kind != 6) || (scratch.action != 0) && (scratch.action != 3))
                                && (scratch.kind != 4) && (scratch.kind != 15)) {
                            continue;
                        }
                    }
                }
                int cx = (scratch.posX + (scratch.hitBox[0] + scratch.hitBox[2] << 7));
                int cy = (scratch.posY + (scratch.hitBox[1] + scratch.hitBox[3] << 7));
                setHeading(cx, cy, true);
                // setHeading points at the candidate, and candidates 3 to 5 octants from facing
                // are skipped. For example, facing 0 with heading 6 gives 2, which is kept.
                if (((facing - heading + 8) % 8 > 2) && ((facing - heading + 8) % 8 < 6)) {
                    continue;
                }
                long dist;
                // Within 4096 (16 pixels), a far or partner aim takes the candidate at once; a
                // near aim instead skips such close actors below.
                if ((dist = distance(cx, cy)) < 4096L) {
                    if ((!near) || (this.partner != null)) {
                        bestIndex = idx;
                        break;
                    }
                }
                // Candidates beyond range are dropped, except kind 3 with a partner, which is kept
                // up to 36864.
                if ((dist > range) && (
                        (this.partner == null) || (scratch.kind != 3) || (dist > 36864L))) {
                    continue;
                }
                if ((near) && (dist < 4096L)) {
                    continue;
                }
                if ((this.partner != null) && (scratch.kind == 3)
                        && (Game.actorsSorted[bestIndex].kind == 3) && (dist > range)) {
                    continue;
                }
                // The two hitbox corners that cornerTable picks for this heading are measured
                // against the aim line. Opposite signs mean the line passes between them, which
                // counts as distance 0.
                for (int k = 0; k < 2; k++) {
                    xs[k] = (scratch.posX
                                     + (((cornerTable[(heading * 2 + k)] != 0) && (cornerTable[(heading * 2 + k)] != 3)
                            ? scratch.hitBox[2]
                            : scratch.hitBox[0]) << 8));
                    ys[k] = (scratch.posY
                                     + (((cornerTable[(heading * 2 + k)] != 0) && (cornerTable[(heading * 2 + k)] != 1)
                            ? scratch.hitBox[3]
                            : scratch.hitBox[1]) << 8));
                    dists[k] = lineDistance(xs[k], ys[k], leader.posX, leader.posY, posX, posY);
                }
                int minDist;
                if ((dists[0] >> 8) * (dists[1] >> 8) <= 0) {
                    minDist = 0;
                } else {
                    if (dists[0] < 0) {
                        dists[0] = -dists[0];
                    }
                    if (dists[1] < 0) {
                        dists[1] = -dists[1];
                    }
                    minDist = dists[0] < dists[1] ? dists[0] : dists[1];
                }
                // Alone, a line passing within 4096 of the box is a hit. With a partner the
                // allowed miss grows with distance: minDist/dist must stay below 4096/15360. Each
                // accepted candidate shrinks range, so later ones must be nearer.
                if (((this.partner == null) && (minDist < 4096))
                        || ((this.partner != null) && (minDist * 15360 < 4096L * dist))) {
                    range = dist;
                    bestIndex = idx;
                }
            }
        }
        if (bestIndex != 0) {
            this.quarry = Game.actorsSorted[bestIndex];
            // With boostKind 1 the aim stays at the projected point. Kinds 15 and 3, and kind 6 in
            // action 3, are aimed at range along the heading, with diagonals scaled by 0.707, so
            // range 8192 gives offsets of 5791. Other kinds are aimed at the hitbox centre.
            if (boostKind != 1) {
                if ((15 == this.quarry.kind)
                        || (3 == this.quarry.kind)
                        || (6 == this.quarry.kind && 3 == this.quarry.action)) {
                    int dxSign = 0;
                    int dySign = 0;
                    if ((1 == heading) || (2 == heading) || (3 == heading)) {
                        dxSign = 1;
                    } else if ((5 == heading) || (6 == heading) || (7 == heading)) {
                        dxSign = -1;
                    }
                    if ((3 == heading) || (4 == heading) || (5 == heading)) {
                        dySign = 1;
                    } else if ((7 == heading) || (0 == heading) || (1 == heading)) {
                        dySign = -1;
                    }
                    int offX;
                    int offY;
                    if ((0 == dxSign) || (0 == dySign)) {
                        offX = (int) (dxSign * range);
                        offY = (int) (dySign * range);
                    } else {
                        offX = (int) (dxSign * (7070L * range / 10000L));
                        offY = (int) (dySign * (7070L * range / 10000L));
                    }
                    aimX = (posX + offX);
                    aimY = (posY + offY);
                } else {
                    aimX = (this.quarry.posX + (this.quarry.hitBox[0] + this.quarry.hitBox[2] << 7));
                    aimY = (this.quarry.posY + (this.quarry.hitBox[1] + this.quarry.hitBox[3] << 7));
                }
            }
        }
        scratch = null;
        posY += dy;
        leader.posY += rdy;
        facing = savedFacing;
        
        // The aim passes through clamp with camLeft/camTop and 53248/40960, which are 208 and 160
        // pixels in position units.
        aimX = clamp(aimX, this.camLeft, 53248);
        aimY = clamp(aimY, this.camTop, 40960);
    }

    // Signed distance of the point from the line through (x1, y1) and (x2, y2).
    private final int lineDistance(int pointX, int pointY, int x1, int y1, int x2, int y2) {
        int lineDy = y2 - y1;
        int lineDx = x1 - x2;
        int cross = x2 * y1 - x1 * y2;
        int len;
        // distance() measures from posX, posY, which the added posX, posY cancel, so len is the
        // (estimated) line length.
        if ((len = distance(lineDy + posX, lineDx + posY)) == 0) {
            return 0;
        }
        // Dividing by the length gives a signed distance in position units, whose sign shows the
        // side of the line.
        return (lineDy * pointX + lineDx * pointY + cross) / len;
    }
}
