// Game object. Behaviour depends on kind and action; positions are fixed point
// (pixels << 8).
public class Unit {

	public int subType;
	public SpriteSheet sprite;
	/**
	 * Selects the branch taken in tick, the sprite in Game.sprites and the pair of entries read
	 * from actionRanges at kind * 2.
	 */
	public int kind;
	/**
	 * Index of the animation row in sprite.points that is playing now. Many kinds also use it as
	 * their state number, so playAnim calls double as state changes.
	 */
	public int action;
	public int frame;
	/**
	 * Index of the current frame pair in sprite.points[action]. Entry step * 2 holds the frame
	 * number and entry step * 2 + 1 holds its duration in ticks.
	 */
	public int step;
	/**
	 * Ticks spent on the current frame. A value of -1 freezes the animation: startAnim sets it
	 * with flag 2, and advanceFrame then returns at once.
	 */
	public int frameTimer;
	public int frameDuration;
	public boolean looping;
	/**
	 * Set by advanceFrame each time the last step of the row has passed, and cleared by startAnim.
	 * Most state machines below poll it to chain animations.
	 */
	public boolean finished;
	public boolean mirrorX;
	public boolean mirrorY;
	public boolean engaged;
	public boolean active;
	/**
	 * Per-instance bytes copied from the level record at offset 13 by load and written back by
	 * store. Their meaning depends on kind and action, and -1 often marks an unused slot
	 * reference.
	 */
	public byte[] params;
	/**
	 * Threshold in hit: damage below it is ignored and the loss is damage minus this value. Kind 5
	 * sets it to 250 while idle, so only very heavy hits get through.
	 */
	public int attackCooldown;
	public int maxHealth;
	/**
	 * A value of -1 means health is not tracked, and store then skips writing params[0]. A value
	 * of 0 marks a dead unit for hit and store.
	 */
	public int health;
	// Curve control points; path-following missions reuse ctrlX/ctrlY as path cursor and tick.
	int ctrlX;
	int ctrlY;
	/**
	 * Long so that the squared distances in updateProjectile do not overflow. Kind 9 keeps arc
	 * coefficients here, while kind 10 keeps the far end of its aim line for render.
	 */
	long ctrl2X;
	long ctrl2Y;
	/**
	 * Index into Game.actors and Game.actorOffsets, or -1 while the unit is unslotted. release
	 * clears the Game.actors entry only when the slot is set.
	 */
	int slot;
	/**
	 * Fixed point with 8 fraction bits: >> 8 gives pixels and >> 12 gives the 16-pixel tile column
	 * used by Game.tileAt and markTiles.
	 */
	int posX;
	int posY;
	int jumpSpeed;
	/**
	 * Wanted direction 0..7, or -1 for none. setHeading writes it, and playAnim copies it into
	 * heading before choosing the animation row.
	 */
	byte facing;
	/**
	 * Direction used to pick the animation variant: 0 points toward negative Y and the values go
	 * clockwise. Values above 4 are drawn as mirrored copies of 8 - heading.
	 */
	byte heading;
	int speed;
	/**
	 * Displacement for the coming tick. tick adds it to the position and then clears it, except
	 * for kinds 1 and 2, where resolveMove replaces it with a wall slide.
	 */
	int velX;
	int velY;
	int destX;
	int destY;
	public int targetX;
	public int targetY;
	/**
	 * Shared by unrelated uses: the rest direction index of kind 7, the ground Y of a kind 9 arc,
	 * and a copy of posX written by resolveMove.
	 */
	public int baseDir;
	public int snapY;
	/**
	 * Point a unit shoots at. castRay, jitterAim and the nearest-hit search in spawnChild refine
	 * it before a shot child copies it.
	 */
	int aimX;
	int aimY;
	int counter;
	int moveMode;
	public int coins;
	/**
	 * Caps copied into the player by initState and by pickups. They are static, so they are shared
	 * by every unit.
	 */
	public static int coinCap;
	public static int speedBoost;
	public static int speedBoostCap;
	public static int shieldBoost;
	public static int shieldBoostCap;
	/**
	 * Records which boost the player holds: 0 for none, 1 for speedBoost and 2 for shieldBoost.
	 * updateSpecial sets it on pickup, and steer checks it before allowing fire or boost.
	 */
	public static byte boostKind;
	/**
	 * Reused per kind: kind 1 has it set to 30 when arrows hit the cap, kind 9 adds its speed here
	 * while over high tiles, and kind 2 subType 2 keeps a linked actor slot that store
	 * deactivates.
	 */
	public int linkedSlot;
	public int arrows;
	public static int arrowCap;
	public boolean triggered;
	public boolean disabled;
	int side;
	public static PlayerUnit player;
	public static Unit leader;
	/**
	 * Temporary reference shared by all units and static methods. Loops leave their candidate here
	 * and clear it afterwards, so no caller may rely on its value after calling another method.
	 */
	public static Unit scratch;
	/**
	 * The kind 10 state 8 or 9 child that holds this unit's waypoint records. spawnChild hands it
	 * back instead of allocating a new one, and updateMovement clears it on the owner when every
	 * record has expired.
	 */
	public Unit reuse;
	/**
	 * Eight records of five ints: start X, start Y, target X, target Y and animation step. A step
	 * of -1 marks a free record, and records at step 7 or above are retired.
	 */
	public int[] waypoints;
	public int waypointIndex = -1;
	public static Chaser partner;
	public Unit threat;
	public Unit quarry;
	public Unit owner;
	public boolean waiting;
	public boolean canTarget = true;
	public static boolean retargeted;
	public boolean moved;
	/**
	 * Offsets for headings 0..3 as x,y pairs. Headings 4..7 reuse them negated through the factor
	 * (1 - heading / 4 * 2); heading 6, for example, reads pair 2 (15360, 0) times -1, giving x =
	 * -15360.
	 */
	public static final short[] aimOffsets = { 0, -15360, 10861, -10861, 15360, 0, 10861, 10861 };
	/**
	 * Eight x,y pairs indexed by partner.heading * 2, placing the kind 0 cursor relative to the
	 * partner in steer.
	 */
	public static final int[] partnerOffsets = { 0, -24320, 17196, -17196, 24320, -3840, 17196, 17196, 0, 24320, -17196, 17196,
			-24320, -3840, -17196, -17196 };
	/**
	 * Seventeen symmetric heights indexed by counter during the 16-step bounce in updateMovement,
	 * then doubled by << 1. The peak of 20000 becomes 40000, about 156 pixels.
	 */
	private static final short[] bounceHeights = { 0, 4687, 8750, 12187, 15000, 17187, 18750, 19687, 20000, 19687, 18750, 17187,
			15000, 12187, 8750, 4687, 0 };
	/**
	 * Pixel offsets per 16-way dirIndex, as x,y pairs shifted << 8 when updateCapture sets the
	 * player's mount target.
	 */
	public static final byte[] mountOffsets = { 0, 28, -8, 24, -6, 20, -8, 16, -12, 12, -8, 8, -6, 4, -4, 2, 0, 0, 4, 2, 6, 4, 8, 8,
			12, 12, 8, 16, 6, 20, 8, 24 };
	/**
	 * Sixteen x,y pairs indexed by baseDir * 2, where engage places the leader when the player
	 * mounts a kind 7 unit.
	 */
	public static final short[] leaderOffsets = { 0, -10240, 3918, -9460, 7240, -7240, 9460, -3918, 10240, 0, 9460, 3918, 7240, 7240,
			3918, 9460, 0, 10240, -3918, 9460, -7240, 7240, -9460, 3918, -10240, 0, -9460, -3918, -7240, -7240, -3918, -9460 };
	/**
	 * Sixteen-way direction for kind 7, in which values above 8 mirror 16 - value. playAnim adds
	 * it to the row start instead of using heading.
	 */
	int dirIndex;
	int aimIndex;
	public int escortPhase;
	private byte[] pathData;
	private boolean[] visited;
	public boolean pathDone;
	/**
	 * Action that the path script last gave this actor. runPathStep compares it with the actor's
	 * current action to detect that something else has interrupted the script.
	 */
	private int lastScriptAction;
	private static boolean wasStuck;
	public static int cutsceneDelay;
	private static final byte[] ownerAnims = { -1, 0, 0, 10 };
	static boolean barrierHit;
	private static int musicDelay = 0;
	/**
	 * State of the linear congruential generator in randomRange. It stays below the modulus and is
	 * never negative.
	 */
	private static long rngState;
	/**
	 * Remaining aim corrections in jitterAim. Each one pulls the aim a smaller share of the way
	 * toward the shooter.
	 */
	protected byte dashLeft = 3;
	/**
	 * One row per child state below 11. Each row holds x,y pixel pairs per direction (horizontal
	 * offset and height), and its last byte is the state the child actually plays. Row 5, for
	 * example, has four pairs and then state 15.
	 */
	private static final byte[][] moveTable = { { 5, -28, 12, -19, 13, -12, 6, -7, -6, -7, -6, -7, -13, -12, -12, -19, 3 },
			{ 3, -31, 14, -19, 15, -15, 12, -10, -2, -4, -12, -10, -15, -15, -14, -19, 3 },
			{ 6, -30, 21, -23, 26, -12, 15, 7, -8, 16, -15, 7, -26, -12, -21, -23, 3 },
			{ 6, -34, 24, -22, 22, -16, 6, -1, -5, -1, -6, -1, -22, -16, -24, -22, 13 },
			{ 6, -37, 22, -30, 20, -15, 15, -6, -5, -5, -15, -6, -20, -15, -22, -30, 15 }, { -1, 23, -21, 4, 0, -16, 21, 4, 15 },
			{ 0, -30, 10, -27, 20, -20, 28, -15, 32, -2, 28, 13, 20, 19, 11, 26, 0, 29, -11, 26, -20, 19, -28, 13, -32, -2, -28, -15, -20,
			-20, -10, -27, 3 },
			{ 0, 5, 3 }, { 5, -30, 11, -17, 16, -13, 13, -2, -6, -2, -13, -2, -16, -13, -11, -17, 14 },
			{ 6, -25, 16, -27, 25, -16, 14, -8, -5, -5, -14, -8, -25, -16, -16, -27, 14 },
			{ 0, -39, 21, -33, 37, -18, 25, 10, 0, 23, -25, 10, -37, -18, -21, -33, 25 } };
	/**
	 * Five x,y pixel pairs for headings 0..4. Headings 5..7 read pair 8 - heading with the X
	 * offset negated.
	 */
	private static final byte[] shotOffsets = { 6, -33, 9, -24, 7, -21, 4, -23, -11, -28 };
	/**
	 * Left, top, right and bottom in pixels relative to the position, copied from the sprite each
	 * frame by updateFrame.
	 */
	short[] hitBox;
	short[] reachBox;
	/**
	 * Serves both as probe offsets in resolveMove and as a small box (left -6, top -6, right 6,
	 * bottom 2) in isBlockedBy. In resolveMove, a move down reads entry 3 (+2) and a move up reads
	 * entry 1 (-6).
	 */
	public static final short[] tileOffsets = { -6, -6, 6, 2 };
	protected static final short[][] shapes = { { -28, -30, 28, 28 }, { -36, -32, 36, 32 }, { -32, -24, 32, 20 } };
	/**
	 * Screen width and height in pixels at entries 2 and 3. drawLockArrow reads entry (facing + 1)
	 * % 4, so the arrow sits on a 0 edge or on the 208/160 edge.
	 */
	public static final short[] frameSize = { 0, 0, 208, 160 };
	public static int lockedSlot;
	/**
	 * Four bytes per heading % 4, giving the offsets of the two outer aim lines drawn by render;
	 * headings 4 and up negate them.
	 */
	private static final byte[] dirSideOffsets = { -1, 0, 1, 0, -1, 0, 0, 1, 0, -1, 0, 1, 0, -1, -1, 0 };
	// Per kind: last action with five directions, last action with three.
	public static final byte[] actionRanges = { -1, -1, 49, 58, 49, 49, 14, 20, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 44, 58, 44, 58, 29, 49, -1, -1, -1, -1, 9, 15, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1 };
	public static int camLeft;
	public static int camTop;
	public static int camRight;
	public static int camBottom;
	public static int[] scrollLimits;
	/**
	 * Unit vectors per heading; << 13 scales an entry of 1 to 32 pixels. spawnChild uses them to
	 * aim an untargeted shot backward from the muzzle.
	 */
	static final byte[] bodyOffsets = { 0, 2, -1, 1, -2, 0, -1, -1, 0, -2, 1, -1, 2, 0, 1, 1 };
	/**
	 * While positive, hit ignores all damage. hit sets it to 24 for kind 1 and 3 for kind 2.
	 */
	public byte invulnerable;
	/**
	 * Base points per addScore type. Types 0, 1 and 2 come from kind 2 and kind 3 kills, type 3
	 * from kind 4 and type 4 from kind 8.
	 */
	private static final byte[] pointValues = { 30, 70, 100, 100, 50 };
	public static int score;
	public static int rankBase;
	public static int lastGain;
	public static int startScore;
	public static int comboCount;
	public static int comboTimer;
	public static int comboTime;
	/**
	 * Percentage of the gained score kept as bonus in finishRun, indexed by getRank, where rank 0
	 * is best.
	 */
	private static final byte[] rankMultipliers = { 80, 60, 40, 20, 0 };
	boolean lockedOn;
	public static boolean alerted = false;

	/**
	 * Bare unit used by spawnChild, which fills in kind, sprite and action itself.
	 */
	public Unit() {
		this.slot = -1;
		this.active = true;
	}

	/**
	 * Needs Game.sprites[kind] to be loaded; the sprite's image is initialised before use. heading
	 * -1 lets initState derive a direction later.
	 */
	public Unit(int kind, int state) {
		this.slot = -1;
		this.heading = -1;
		this.active = true;
		this.kind = kind;
		this.sprite = Game.sprites[kind];
		this.sprite.initImage();
		this.action = state;
	}

	/**
	 * Recursively releases the owner chain first, then drops every reference so the unit can be
	 * collected, and finally frees its Game.actors slot.
	 */
	public final void release() {
		if (this.owner != null) this.owner.release();
		this.owner = null;
		this.params = null;
		this.hitBox = null;
		this.reachBox = null;
		this.quarry = null;
		this.threat = null;
		this.pathData = null;
		this.visited = null;
		if (this.slot >= 0 && Game.actors != null) Game.actors[this.slot] = null;
	}

	/**
	 * Record layout at actorOffsets[index]: byte 1 kind, 2 action, 3 flags, 4 parameter length,
	 * 5..8 pixel X and Y as 16-bit values, and parameters from byte 13. The flag bits are 1
	 * mirrorX, 2 mirrorY, 4 engaged, 8 active, 16 disabled (kind 5 with bit 32 only) and 64
	 * lockedOn.
	 */
	public final void load(int index) {
		byte[] data = Game.levelData;
		int base = Game.actorOffsets[index];
		this.kind = data[base + 1];
		this.sprite = Game.sprites[this.kind];
		this.sprite.initImage();
		this.action = data[base + 2] & 255;
		byte flags = data[base + 3];
		this.mirrorX = (flags & 1) != 0;
		this.mirrorY = (flags & 2) != 0;
		this.engaged = (flags & 4) != 0;
		this.active = (flags & 8) != 0;
		this.lockedOn = (flags & 64) != 0;
		if (this.kind == 5 && (flags & 32) != 0) this.disabled = (flags & 16) != 0;
		// Pixel coordinates become fixed point; a stored 100, for example, becomes 25600.
		this.posX = Game.readU16(data, base + 5) << 8;
		this.posY = Game.readU16(data, base + 7) << 8;
		byte paramLen = data[base + 4];
		if (paramLen > 0) {
			this.params = new byte[paramLen];
			System.arraycopy(data, base + 13, this.params, 0, paramLen);
		}
		this.destX = this.posX;
		this.destY = this.posY;
		this.heading = (byte) -1;
		this.facing = (byte) -1;
		this.health = -1;
		// Must run last, because initState reads params, mirrorX and action as they have just been
		// loaded.
		this.initState();
	}

	/**
	 * Inverse of load. The upper flag bits (mask 240) are kept from the record and the lower ones
	 * rebuilt from fields, so the state survives a reload of this slot.
	 */
	public final void store() {
		byte[] data = Game.levelData;
		int base = Game.actorOffsets[this.slot];
		byte flags = (byte) (data[base + 3] & 240);
		boolean removed = false;
		byte spawnAction = 0;
		// Kind 3, and kind 2 with flag bit 32, are respawning spawners: params[2] counts remaining
		// lives. A dead or inactive one loses a life, and the stored action becomes the respawn
		// action.
		if (this.kind == 3 || this.kind == 2 && 0 != (flags & 32)) {
			if (!this.active || this.health == 0) {
				if (this.kind == 2) spawnAction = 5;
				else {
					spawnAction = data[base + 2];
					this.waiting = false;
				}
				removed = true;
				--this.params[2];
				this.lockedOn = false;
			}
			else if (this.kind == 3) this.waiting = true;
			// Stays active while lives remain; for kind 2 this also requires the actor referenced
			// by params[6] to be flagged active (or params[6] to be -1).
			if (this.params[2] > 0 && (this.kind != 2 || this.params[6] == -1
					|| (Game.levelData[Game.actorOffsets[this.params[6] & 255] + 3] & 8) != 0))
				flags = (byte) (flags | 8);
		}
		if (this.health >= 0 && (this.kind != 2 && this.kind != 3 && this.kind != 5 || 0 == (flags & 32))) {
			if (this.health == 0 && (this.kind != 3 || this.action != 21) && this.kind != 4 && (this.kind != 15 || this.action <= 0))
				this.active = false;
			// Health is written back in the scale initState reads: kinds 3 and 15 store tenths, so
			// 250 is stored as 25 and kind 15 multiplies it by 10 on reload.
			this.params[0] = (byte) (this.kind != 3 && this.kind != 15 ? this.health : this.health / 10);
		}
		if (this.kind == 2 && this.subType == 2 && this.linkedSlot > 0) {
			Game.actors[this.linkedSlot].active = false;
			this.linkedSlot = 0;
		}
		// Writes the high and low byte of the pixel coordinate, matching the 16-bit read in load;
		// posX 25600 gives bytes 0 and 100.
		data[base + 5] = (byte) (this.posX >> 16);
		data[base + 6] = (byte) (this.posX >> 8);
		data[base + 7] = (byte) (this.posY >> 16);
		data[base + 8] = (byte) (this.posY >> 8);
		if (this.params != null) System.arraycopy(this.params, 0, data, base + 13, this.params.length);
		// A kind 2 spawner that died in its 45..49 rows with lives left is stored back at action 5
		// instead of its death row.
		if (2 == this.kind && 45 <= this.action && 49 >= this.action && 0 != (flags & 32) && this.params[2] > 0)
			data[base + 2] = (byte) 5;
		else if (removed) data[base + 2] = spawnAction;
		else data[base + 2] = (byte) this.action;
		if (this.mirrorX) flags |= 1;
		if (this.mirrorY) flags |= 2;
		if (this.engaged) flags |= 4;
		if (this.active) flags |= 8;
		if (this.lockedOn) flags |= 64;
		// Bit 16 means waiting, or disabled for switchable kind 5. It is cleared for kind 5 when
		// neither holds, so a re-enabled dispenser is not saved as disabled.
		if (this.waiting || this.kind == 5 && (flags & 32) != 0 && this.disabled) flags |= 16;
		else if (this.kind == 5 && (flags & 16) != 0) flags = (byte) (flags & -17);
		data[base + 3] = flags;
	}

	/**
	 * Per-kind setup after load. It fills speeds, sides, health and script state, then starts the
	 * stored action with a forced restart (flag 64) and derives a direction from the action where
	 * the kind has directional rows.
	 */
	public void initState() {
		if (this.kind == 0) {
			this.targetX = this.posX;
			this.targetY = this.posY;
			this.jumpSpeed = 2559744;
			if (4 == Game.levelIndex || 6 == Game.levelIndex) this.speed = 6144;
		}
		else if (this.kind == 1) {
			if (this.subType == 0) PlayerUnit.lastSpecialShot = 0;
			this.side = 1;
			this.speed = 1024;
			this.targetX = this.posX;
			this.targetY = this.posY;
			// params[1] packs two things: bit 16 means waiting (and therefore untargetable), and
			// the low four bits are the subType.
			this.subType = this.params[1];
			this.waiting = (this.subType & 16) > 0;
			this.canTarget = !this.waiting;
			this.subType &= 15;
			this.health = this.params[0] & 255;
			this.arrows = arrowCap;
			if (this.subType == 0) {
				this.coins = coinCap;
				boostKind = 0;
			}
			else this.canTarget = false;
			this.maxHealth = 40;
			this.linkedSlot = 30;
		}
		else if (this.kind == 7) {
			// Kind 7 actions come in rows of nine directions. action 12, for example, gives
			// dirIndex 3 and row start 9; mirrored, dirIndex becomes 13.
			this.dirIndex = this.action % 9;
			if (this.mirrorX) this.dirIndex = 16 - this.dirIndex;
			this.aimIndex = this.dirIndex;
			this.heading = (byte) (this.dirIndex / 2);
			this.action = this.action / 9 * 9;
			this.baseDir = this.dirIndex;
			this.jumpSpeed = 3072;
		}
		else if (this.kind == 5) {
			this.health = this.params[0];
			this.side = -1;
			if (this.action != 18 && this.action != 20) this.health = -1;
		}
		else if (this.kind == 8) {
			this.health = this.params[0];
			this.side = -1;
			this.attackCooldown = 20;
			this.startAnim(0, 6);
			return;
		}
		else if (this.kind == 15) {
			this.health = (this.params[0] & 255) * 10;
			this.side = 2;
			this.attackCooldown = 6;
			this.attackCooldown = 0;
		}
		else if (this.kind == 14) {
			this.side = 2;
			this.disabled = true;
			if (this.action == 1) {
				this.engaged = true;
				// Path unit set-up. params[3] picks the scene block, params[4] bit 1 marks a
				// cutscene (triggered) and bit 2 makes the path repeat (waiting), params[0] names
				// the follower and params[5] the escorted unit.
				byte pathFlags = this.params[4];
				this.triggered = (pathFlags & 1) != 0;
				this.waiting = (pathFlags & 2) != 0;
				byte pathIdx = this.params[3];
				this.pathData = Game.sceneBlocks[pathIdx];
				byte followerSlot = this.params[0];
				this.lockedOn = followerSlot != -1;
				if (this.lockedOn) {
					this.quarry = Game.createActor(followerSlot);
					this.quarry.engaged = true;
				}
				byte escortSlot;
				if ((escortSlot = this.params[5]) != -1) {
					Game.createActor(escortSlot).engaged = true;
					this.threat = Game.actors[escortSlot];
				}
				// One visited flag per eight-byte path entry.
				this.visited = new boolean[this.pathData.length / 8];
			}
			else if (this.action == 0) this.counter = -1;
		}
		else if (this.kind == 6) {
			this.health = this.params[0];
			this.attackCooldown = 20;
			this.side = 2;
			if (this.action == 2 || this.action == 5) this.jumpSpeed = -51200;
		}
		else if (this.kind == 13 && this.params[0] != -1) this.threat = Game.actors[this.params[0] & 255];
		this.playAnim(this.action, 64);
		// Derives a heading for a directional action that had none. For kind 2 (ranges 49 and 58),
		// action 12 gives 12 % 5 = 2, and action 52 gives (52 - 49 - 1) % 3 * 2 = 4; mirrorX turns
		// d into 8 - d.
		if (this.heading == -1 && this.action <= actionRanges[this.kind * 2 + 1]) {
			byte d;
			if (this.action <= actionRanges[this.kind * 2]) d = (byte) (this.action % 5);
			else d = (byte) ((this.action - actionRanges[this.kind * 2] - 1) % 3 * 2);
			this.facing = this.heading = (byte) (this.mirrorX ? 8 - d : d);
		}
		// Solid objects block the map tiles under their hit box from the start, and
		// markTiles(false) releases the tiles when they break or open.
		if (this.kind == 4 && this.action < 1 || this.kind == 5 && (this.action == 18 || this.action == 20) && !this.disabled || this.kind == 6
				&& (this.action == 0 || this.action == 3)) this.markTiles(true);
		if (this.kind == 5 && (this.action != 18 && this.action != 20 || this.disabled)) this.attackCooldown = 250;
	}

	/**
	 * Applies this tick's velocity, then runs the behaviour for the kind. Kinds without a branch
	 * here do nothing further in this method.
	 */
	public void tick() {
		if (this.velX != 0 || this.velY != 0) {
			this.posX += this.velX;
			this.posY += this.velY;
			if (this.kind != 2 && this.kind != 1) {
				this.velX = 0;
				this.velY = 0;
			}
			else this.resolveMove();
		}
		if (this.kind == 0) {
			this.steer();
			return;
		}
		else if (this.kind == 10) {
			this.updateMovement();
			return;
		}
		else if (this.kind == 11) {
			if (this.finished) this.active = false;
			return;
		}
		else if (this.kind == 12) {
			this.rallyUnits();
			return;
		}
		else if (this.kind == 9) {
			this.updateProjectile();
			return;
		}
		else if (this.kind == 13) {
			this.updateGate();
			return;
		}
		else if (this.kind == 14) {
			this.updateMission();
			return;
		}
		else if (this.kind == 8) {
			// Kind 8 switches to animation 1 when the player is within 15360 (60 pixels), or 24320
			// when a partner exists. Touching a unit in layers 1..3 (through its owner for kind 3)
			// makes it burst into a kind 12 child.
			this.playAnim(this.distance(player.posX, player.posY) <= (partner == null ? 15360 : 24320) ? 1 : 0, 0);
			for (int j = Game.layerStart[1]; j < Game.layerStart[4]; ++j) {
				scratch = Game.actorsSorted[j];
				if (this.isBlockedBy(scratch.kind == 3 ? scratch.owner : scratch)) {
					this.spawnChild(12, 0, -2);
					this.active = false;
					this.health = 0;
					break;
				}
			}
			scratch = null;
			return;
		}
		else if (this.kind == 15) {
			this.areaAttack();
			return;
		}
		else if (this.kind == 7) {
			this.updateCapture();
			return;
		}
		else if (this.kind == 5) {
			this.updateSpecial();
			return;
		}
		else if (this.kind == 6) {
			if ((this.action == 1 || this.action == 4) && this.finished) {
				this.playAnim(this.action + 1, 0);
				this.markTiles(false);
				return;
			}
			if (this.action == 2 || this.action == 5) this.jumpSpeed = -51200;
		}
	}

	// Undoes blocked movement and slides along the wall instead.
	public final void resolveMove() {
		// Checks the two corners of the leading edge for each axis. If the side in the direction
		// of travel is blocked, that axis step is undone and the target is pushed one speed step
		// toward the free corner, which produces the slide. Moving right with only the top corner
		// blocked, for example, undoes X and slides down by speed.
		int slideX = 0;
		int slideY = 0;
		int dx = this.velX > 0 ? 1 : this.velX == 0 ? 0 : -1;
		int dy = this.velY > 0 ? 1 : this.velY == 0 ? 0 : -1;
		int edgeX = 1 + dx;
		int edgeY = 2 + dy;
		this.moved = false;
		boolean leftFree = Game.isTileFree((this.posX >> 8) + tileOffsets[edgeX], (this.posY >> 8) + tileOffsets[2 - dx], false);
		boolean rightFree = Game.isTileFree((this.posX >> 8) + tileOffsets[edgeX], (this.posY >> 8) + tileOffsets[2 + dx], false);
		// Blocked means both corners are blocked on a pure horizontal move, or the corner on the
		// same diagonal side as the motion is blocked.
		if (dx != 0 && (!leftFree && !rightFree && 0 == dy || !leftFree && dy * dx >= 0 || !rightFree && dy * dx <= 0)) {
			this.moved = true;
			this.posX -= this.velX;
			this.targetX = this.baseDir = this.posX;
			if (rightFree) {
				slideY = dx * this.speed;
				this.targetY += slideY;
			}
			else if (this.heading % 2 == 0) {
				slideY = -dx * this.speed;
				this.targetY += slideY;
			}
		}
		leftFree = Game.isTileFree((this.posX >> 8) + tileOffsets[1 + dy], (this.posY >> 8) + tileOffsets[edgeY], false);
		rightFree = Game.isTileFree((this.posX >> 8) + tileOffsets[1 - dy], (this.posY >> 8) + tileOffsets[edgeY], false);
		if (dy != 0 && (!leftFree && !rightFree && 0 == dx || !leftFree && dx * dy >= 0 || !rightFree && dx * dy <= 0)) {
			this.moved = true;
			this.posY -= this.velY;
			this.targetY = this.snapY = this.posY;
			if (rightFree) {
				slideX = -dy * this.speed;
				this.targetX += slideX;
			}
			else if (this.heading % 2 == 0) {
				slideX = dy * this.speed;
				this.targetX += slideX;
			}
		}
		// The next tick moves only by the slide amounts; 0 when the unit was not blocked.
		this.velX = slideX;
		this.velY = slideY;
	}

	/**
	 * Picks the first unit in sorted layers (from 1, or from 2 for the leader and for side 1, up
	 * to 5) that is on another side, alive, not disabled and not the threat. Most units test their
	 * target point; the leader and kind 10 action 14 test box overlap instead. quarry stays null
	 * when none matches.
	 */
	public final void findTarget() {
		this.quarry = null;
		int first = this != leader && this.side != 1 ? 1 : 2;
		for (int j = Game.layerStart[first]; j < Game.layerStart[5]; ++j) {
			scratch = Game.actorsSorted[j];
			if (this.canTarget && !scratch.disabled && scratch.side != this.side && scratch.health > 0 && scratch != this.threat
					&& (this != leader && (this.kind != 10 || this.action != 14) ? scratch.containsPoint(this.targetX, this.targetY)
							: this.overlaps(scratch))) {
				this.quarry = scratch;
				return;
			}
		}
	}

	// Turns the held and pressed keys into cursor, partner or player movement.
	private final void steer() {
		// The kind 0 cursor. Action 1 is a dying cursor that leaves a burst when its animation
		// ends.
		if (this.action == 1) {
			if (this.finished) {
				this.active = false;
				this.spawnChild(12, 0, -2);
			}
			return;
		}
		int key = Game.heldKeys | Game.pressedKeys;
		int heading = -1;
		// Key masks map to headings 0..7, and the first match in this order wins, so the odd
		// headings are tested before the even ones.
		if ((key & 256) != 0) heading = 7;
		else if ((key & 1024) != 0) heading = 1;
		else if ((key & 16384) != 0) heading = 5;
		else if ((key & 65536) != 0) heading = 3;
		else if ((key & 2052) != 0) heading = 6;
		else if ((key & 8200) != 0) heading = 2;
		else if ((key & 513) != 0) heading = 0;
		else if ((key & 32770) != 0) heading = 4;
		this.disabled = false;
		// Riding mode (the player's quarry is a kind 7 unit with a threat): speed rises by 512 per
		// held tick up to 4096, and diagonal steps use 0.7071 of it, 2896 at full speed. The
		// cursor is kept inside the visible window through clamp's base-plus-span form.
		if (player.quarry != null && player.quarry.kind == 7 && null != player.quarry.threat) {
			if (heading >= 0) {
				this.speed += 512;
				if (this.speed > 4096) this.speed = 4096;
				int diag = 7071 * this.speed / 10000;
				int[] steps = { 0, -this.speed, diag, -diag, this.speed, 0, diag, diag };
				this.targetX += (1 - heading / 4 * 2) * steps[heading % 4 * 2];
				this.targetY += (1 - heading / 4 * 2) * steps[heading % 4 * 2 + 1];
				this.targetX = clamp(this.targetX, camLeft + 1536, 50176);
				this.targetY = clamp(this.targetY, camTop + 1024, 38912);
				this.moveTowards(this.targetX, this.targetY);
			}
			else if (this.speed >= 1024) this.speed -= 512;
			this.findTarget();
		}
		else if (partner != null) {
			this.posX = partner.posX + partnerOffsets[partner.heading * 2];
			this.posY = partner.posY + partnerOffsets[partner.heading * 2 + 1];
			if (heading >= 0 && heading != 5 && heading != 3) {
				if (heading != 1 && heading != 7) {
					if (retargeted) {
						partner.speed = 0;
						retargeted = false;
					}
					else {
						partner.speed = 768;
						// The velocity is borrowed only to shift the target and probe for blocking
						// through revertTargetIfBlocked, then restored so the partner's real
						// motion is unchanged.
						int savedVelX = partner.velX;
						int savedVelY = partner.velY;
						partner.velY = 0;
						partner.velX = 0;
						if (heading != 2 && heading != 6) partner.velY = (heading / 2 - 1) * 768;
						else partner.velX = (2 - heading / 2) * 768;
						partner.targetX += partner.velX;
						partner.targetY += partner.velY;
						partner.revertTargetIfBlocked();
						partner.velX = savedVelX;
						partner.velY = savedVelY;
					}
					this.counter = 0;
				}
				else {
					++this.counter;
					if (this.counter % 5 == 1) partner.facing = (byte) ((partner.facing + heading) % 8);
				}
			}
			else this.counter = 0;
			// Every fourth frame the player's aim is recomputed from the partner's heading and
			// copied to the partner. A quarry that is a kind 2 unit, or an active kind 5 in action
			// 18 or 20, puts PlayerUnit into state 1.
			if (Game.frameCount % 4 == 0) {
				player.heading = partner.heading;
				player.aimAtTarget(true);
				partner.quarry = player.quarry;
				partner.aimX = player.aimX;
				partner.aimY = player.aimY;
				if (partner.quarry != null && (partner.quarry.kind == 2 || partner.quarry.kind == 5
						&& (partner.quarry.action == 18 && !partner.quarry.disabled || partner.quarry.action == 20)))
					PlayerUnit.state = 1;
			}
			if (partner.quarry != null) {
				this.posX = clamp(partner.aimX, camLeft + 1536, 50176);
				this.posY = clamp(partner.aimY, camTop + 1024, 38912);
			}
			if ((Game.heldKeys & 4112) != 0 && Game.stateCounter == 0) {
				PlayerUnit.state = 8;
				return;
			}
		}
		else {
			// Foot mode: the cursor sits at aimOffsets ahead of the player. Pressing the current
			// heading walks 1/15 of that offset (15360 / 15 = 1024); any other heading first turns
			// the player one step on odd counts, and a turn of 4 reverses directly.
			this.disabled = true;
			this.posX = player.posX + (1 - player.heading / 4 * 2) * aimOffsets[player.heading % 4 * 2];
			this.posY = player.posY + (1 - player.heading / 4 * 2) * aimOffsets[player.heading % 4 * 2 + 1];
			if (heading >= 0 && !player.triggered) {
				++this.counter;
				player.facing = (byte) heading;
				int turn;
				if ((turn = (heading + 8 - player.heading) % 8) == 0) {
					player.targetX = clamp(player.targetX + (this.posX - player.posX) / 15, camLeft, 53248);
					player.targetY = clamp(player.targetY + (this.posY - player.posY) / 15, camTop, 40960);
					if (!player.triggered) PlayerUnit.state = 2;
				}
				else {
					byte dir;
					if (this.counter % 2 == 1) {
						player.facing = (byte) ((player.heading + 8 + (turn == 4 ? 4 : turn < 4 ? 1 : -1)) % 8);
						dir = player.facing;
					}
					else dir = player.heading;
					player.targetX += (1 - dir / 4 * 2) * aimOffsets[dir % 4 * 2] / 15;
					player.targetY += (1 - dir / 4 * 2) * aimOffsets[dir % 4 * 2 + 1] / 15;
				}
			}
			else this.counter = 0;
			player.targetY = clamp(player.targetY, camTop + 4608, 36352);
			// Firing needs no boost held and either a linked slot or arrows. Using a boost needs a
			// fresh press and a positive stock for the held kind, and the coin action needs at
			// least one coin.
			if ((key & 4112) != 0 && !this.triggered && boostKind == 0 && (player.linkedSlot > 0 || player.arrows > 0)) {
				PlayerUnit.state = 1;
				return;
			}
			if ((Game.pressedKeys & 4112) != 0 && !this.triggered && (boostKind == 1 && speedBoost > 0 || boostKind == 2 && shieldBoost > 0)) {
				PlayerUnit.state = 3;
				return;
			}
			if ((Game.pressedKeys & 131072) != 0 && player.coins > 0) {
				PlayerUnit.state = 10;
				return;
			}
		}
	}

	/**
	 * Kind 10 effects and shots, dispatched on action: 25 and above travel and then burst, 23 and
	 * 24 form a timed hazard, 15..22 are lobbed or straight shots, 14 is a multi-record shot, and
	 * lower actions are aimed shots that hit on their first step.
	 */
	private final void updateMovement() {
		int lowestIndex = 0;
		if (this.action >= 25) {
			if (this.posX == this.targetX && this.posY == this.targetY) {
				this.active = false;
				this.spawnChild(12, 0, -2);
				return;
			}
			this.moveTowards(this.targetX, this.targetY);
			return;
		}
		if (this.action == 13) {
			this.active = !this.finished;
			return;
		}
		if (this.action >= 23) {
			++this.counter;
			if (this.action == 23) {
				// Action 23 deals the player's whole maxHealth while the player is within the
				// hazard's reach; action 24 waits params[0] ticks and then restarts 23 held on its
				// last frame.
				if (player.inReach(this)) player.hit(this, player.maxHealth);
				if (this.finished) {
					this.counter = 0;
					this.playAnim(24, 0);
					return;
				}
			}
			else if (this.counter >= this.params[0]) this.playAnim(23, 1);
			return;
		}
		if (this.action >= 15) {
			// subType 1 bounces for exactly 16 ticks, matching bounceHeights. Other shots move
			// until they reach the target.
			if (this.subType == 1 ? this.counter < 16 : this.posX != this.targetX || this.posY != this.targetY) {
				if (this.step == 0) this.spawnChild(10, 11, 6);
				if (this.subType == 1) {
					// The stored Y is the ground minus the arc height. Adding the previous height
					// back gives the ground point, which moveTowards advances; the new height is
					// then subtracted. At counter 8 the height is 40000, about 156 pixels above
					// ground.
					int startY = this.posY;
					this.posY += this.jumpSpeed;
					int liftedY = this.posY;
					this.jumpSpeed = bounceHeights[this.counter] << 1;
					this.moveTowards(this.targetX, this.targetY);
					this.posY = startY;
					int nextY = liftedY + (this.velY - this.jumpSpeed);
					this.setHeading(this.posX + this.velX, nextY, true);
					this.playAnim(15 + this.heading, 0);
					this.posX += this.velX;
					this.posY = nextY;
					++this.counter;
				}
				else {
					this.moveTowards(this.targetX, this.targetY);
					this.posX += this.velX;
					this.posY += this.velY;
				}
				this.velY = 0;
				this.velX = 0;
				this.finished = false;
			}
			if (this.finished) {
				this.active = false;
				this.spawnChild(12, 0, -2);
			}
			return;
		}
		if (this.action == 14) {
			// Moves each live record whose step is below 7; records past steps 0 and 1 also
			// advance their start point by twice the velocity. It also tracks the record lowest on
			// screen (largest Y) for the hit test below.
			int maxY = 0;
			this.finished = true;
			for (int w = 0; w < 40; w += 5) {
				if (this.waypoints[w + 4] != -1) {
					this.finished = false;
					if (this.waypoints[w + 4] < 7) {
						this.posX = this.waypoints[w];
						this.posY = this.waypoints[w + 1];
						this.targetX = this.waypoints[w + 2];
						this.targetY = this.waypoints[w + 3];
						this.speed = 2304;
						this.moveTowards(this.targetX, this.targetY);
						if (this.waypoints[w + 4] != 0 && this.waypoints[w + 4] != 1) {
							this.waypoints[w] += this.velX + this.velX;
							this.waypoints[w + 1] += this.velY + this.velY;
						}
					}
				}
				if (this.waypoints[w + 1] > maxY) {
					maxY = this.waypoints[w + 1];
					lowestIndex = w;
				}
			}
			// All records are free, so the owner's reuse link is dropped and the next burst starts
			// a new child.
			if (this.finished) {
				this.active = false;
				this.threat.reuse = null;
				return;
			}
			// Loops until it draws a live record, which exists because finished was false. The
			// chosen record's position and step stand in for the whole group in findTarget.
			int pick;
			do
				pick = randomRange(0, 7);
			while (this.waypoints[pick * 5 + 4] == -1);
			this.posX = this.waypoints[pick * 5];
			this.posY = this.waypoints[pick * 5 + 1];
			this.step = this.waypoints[pick * 5 + 4];
		}
		else if (this.step == 0) {
			// Aimed shots keep the points one third and two thirds along the line for render's aim
			// line. From 0 to 3000, for example, these are 1000 and 2000.
			this.ctrlX = (this.targetX - this.posX) / 3 + this.posX;
			this.ctrlY = (this.targetY - this.posY) / 3 + this.posY;
			this.ctrl2X = (this.posX - this.targetX) / 3 + this.targetX;
			this.ctrl2Y = (this.posY - this.targetY) / 3 + this.targetY;
		}
		if (this.finished) {
			this.active = false;
			return;
		}
		if (this.action == 14 || this.step == 0) {
			this.findTarget();
			// Only kinds 0..3 and 5 are damaged. Action 14 deals 5 (8 to kind 1, and to kind 3
			// usually 0, with a 1 in 37 chance of 12); shots from kind 7 deal 8, or 0 to kind 3
			// half the time; the rest deal 4.
			if (this.quarry != null && (this.quarry.kind <= 3 || this.quarry.kind == 5)) {
				int hitType = 4;
				if (this.action == 14) {
					hitType = 5;
					if (this.quarry.kind == 1) hitType = 8;
					else if (this.quarry.kind == 3) hitType = randomRange(0, 36) == 0 ? 12 : 0;
				}
				else if (this.threat.kind == 7) hitType = this.quarry.kind == 3 && randomRange(0, 1) == 0 ? 0 : 8;
				this.quarry.hit(this, hitType);
			}
			if (this.action == 14) {
				this.posY = this.waypoints[lowestIndex + 1];
				return;
			}
			if (this.quarry == null || this.quarry.kind == 3) this.spawnChild(11, 1, 0);
		}
	}

	/**
	 * Kind 5 items and dispensers. Actions 0..8 appear and then become pickups 9..17, 18 is a
	 * dispenser, 19 and 21 break, and 22 reopens into 18.
	 */
	private final void updateSpecial() {
		if (this.action <= 8) {
			if (this.finished) {
				this.playAnim(this.action + 9, 0);
				return;
			}
		}
		else if (this.action < 18) {
			// Actions 10 and 11 are collected by the partner's owner and only while a partner
			// exists; actions 12..17 are collected by the player and only while there is none.
			if (partner != null && this.action < 12 && this.isBlockedBy(partner.owner)) {
				switch (this.action) {
				case 10:
					partner.health = partner.maxHealth;
					partner.owner.playAnim(0, 0);
					break;
				case 11:
					arrowCap = 5;
					speedBoost = 0;
					break;
				default:
					break;
				}
				this.active = false;
			}
			else if (partner == null && this.action < 18 && this.isBlockedBy(player)) {
				switch (this.action) {
				case 12:
					player.health = player.maxHealth;
					break;
				case 13:
					player.health += 4;
					if (player.health > player.maxHealth) player.health = player.maxHealth;
					break;
				case 16:
				case 17:
					Game.blinkTimer = 25;
					break;
				default:
					break;
				}
				if (this.action > 13) {
					// Per pickup: current value, cap, amount per unit.
					int[] stocks = { player.arrows, arrowCap, 1, player.coins, coinCap, 1, speedBoost, speedBoostCap, 1,
							shieldBoost, shieldBoostCap, 10 };
					// Row (action - 14) * 3 selects arrows, coins, speedBoost or shieldBoost. With
					// 1 arrow, a cap of 5 and params[2] = 3, the new value is 1 + 3 * 1 = 4;
					// shield pickups count 10 per unit.
					int row = (this.action - 14) * 3;
					int current;
					if ((current = stocks[row]) < 0) current = 0;
					int value;
					if ((value = current + (this.params[2] & 255) * stocks[row + 2]) > stocks[row + 1]) {
						value = stocks[row + 1];
						if (row == 0) player.linkedSlot = 30;
					}
					if (row == 0) player.arrows = value;
					else if (row == 3) player.coins = value;
					else if (row == 6) {
						speedBoost = value;
						boostKind = 1;
					}
					else {
						PlayerUnit.shieldBoost = value;
						boostKind = 2;
					}
					Game.redrawMode = 1;
				}
				this.active = false;
			}
			// On collection a sound and a message play. An item with params[3] = 1 does not vanish
			// but turns into a disabled dispenser with health 2.
			if (!this.active) {
				Game.playMusic(10);
				Game.updateMessageQueue(0, Game.strings[107] + " " + Game.strings[108 + (this.action - 10)], 5);
				if (1 == this.params[3]) {
					this.active = true;
					this.playAnim(18, 1);
					this.health = 2;
					this.disabled = true;
				}
			}
			// Uncollected items expire after 200 ticks, or revert to a dispenser when params[3] is
			// 1.
			if (++this.counter > 200) {
				if (1 == this.params[3]) {
					this.playAnim(18, 1);
					this.health = 2;
					this.disabled = true;
					return;
				}
				this.active = false;
				return;
			}
		}
		else if (this.action == 19) {
			if (1 == this.step) {
				Game.playMusic(9);
				this.markTiles(false);
				return;
			}
			if (this.finished) {
				// A broken item whose params[1] names a pickup (9..17) replays the appear
				// animation params[1] - 9, which on finishing becomes params[1] again, with at
				// least one unit of stock.
				if (this.params[1] < 18 && this.params[1] > 8) {
					this.health = -1;
					this.playAnim(this.params[1] - 9, 1);
					if (this.params[2] <= 0) this.params[2] = 1;
					this.attackCooldown = 250;
					this.counter = 0;
					return;
				}
				this.active = false;
				return;
			}
		}
		else if (18 == this.action && 1 == this.params[3]) {
			if (!this.disabled) {
				this.attackCooldown = 0;
				return;
			}
			boolean restock;
			// The dispenser restocks only when the player has run out of its item, or no longer
			// holds its boost, and is not standing on it; restocking blocks its tiles again.
			switch (this.params[1]) {
			case 14:
				restock = 0 >= player.arrows && !this.overlaps(player);
				break;
			case 15:
				restock = 0 >= player.coins && !this.overlaps(player);
				break;
			case 16:
				restock = 1 != PlayerUnit.boostKind && !this.overlaps(player);
				break;
			case 17:
				restock = 2 != PlayerUnit.boostKind && !this.overlaps(player);
				break;
			default:
				restock = false;
				break;
			}
			if (restock) {
				this.markTiles(true);
				this.playAnim(22, 1);
				this.disabled = false;
				return;
			}
		}
		else if (this.action == 21) {
			if (1 == this.step) {
				this.markTiles(false);
				return;
			}
			if (this.finished) {
				this.active = false;
				return;
			}
		}
		else if (22 == this.action && this.finished) {
			this.health = 2;
			this.playAnim(18, 1);
		}
	}

	/**
	 * Kind 15. Actions 1..3 switch to their action + 3 row once health is gone; from action 4
	 * every overlapping unit in layers 1 and 2 takes 8 if it is kind 1, otherwise 200.
	 */
	private final void areaAttack() {
		if (this.action == 0) return;
		if (this.action < 4) {
			if (this.health <= 0) this.playAnim(this.action + 3, 0);
		}
		else {
			for (int j = Game.layerStart[1]; j < Game.layerStart[3]; ++j) {
				scratch = Game.actorsSorted[j];
				if (this.isBlockedBy(scratch)) scratch.hit(this, scratch.kind == 1 ? 8 : 200);
			}
			scratch = null;
		}
	}

	/**
	 * Kind 7 mountable units. Their firing rows 9..17 shoot on step 0 with looser jitter when the
	 * rider is not the player. Outside those rows the rider's row is reset and frozen; unmounted,
	 * the unit handles the mount prompt.
	 */
	private final void updateCapture() {
		if (this.action >= 9 && this.action <= 17) {
			if (0 == this.step) {
				player.alertUnits();
				if (this.threat == player) {
					this.jitterAim(2048);
					this.spawnChild(10, 6, 6);
				}
				else if (this.quarry != null) {
					this.jitterAim(4096);
					this.spawnChild(10, 6, this.quarry.isLarge() ? 4 : 6);
				}
			}
			this.threat.playAnim(this.threat == player ? 30 : 25, 0);
		}
		else {
			int rowStart;
			// rowStart rounds the rider's action down to its five-row group; the group is frozen
			// with flag 2 only while it is the riding group, 30 for the player or 25 otherwise.
			if (this.threat != null && (rowStart = this.threat.action / 5 * 5) == (this.threat == player ? 30 : 25))
				this.threat.playAnim(rowStart, 2);
		}
		if (partner == null && this.threat == null) {
			if (this.overlaps(player)) {
				// A press while overlapping mounts: the player targets this unit and walks to the
				// seat given by mountOffsets for the current dirIndex.
				if ((Game.pressedKeys & 4112) != 0) {
					player.quarry = this;
					player.setHeading(this.posX, this.posY, true);
					player.targetX = this.posX + (mountOffsets[this.dirIndex * 2] << 8);
					player.targetY = this.posY + (mountOffsets[this.dirIndex * 2 + 1] << 8);
					return;
				}
				if (!leader.triggered) leader.triggered = true;
				Game.updateMessageQueue(0, Game.strings[5], 5);
				return;
			}
			leader.triggered = false;
			// The prompt is compared by reference with the queue head; if it is still showing, its
			// delay is shortened to 80.
			if (Game.stringCount != 0 && Game.strings[5] == Game.messageQueue[Game.messageHead]) {
				Game.messageDelay = 80;
				return;
			}
		}
		else if (player.quarry == this) Game.updateMessageQueue(0, Game.strings[3], 5);
	}

	/**
	 * Aims a mounted kind 7 unit. It returns -1 when the wanted direction lies 4..12 steps from
	 * baseDir, which is outside the turning arc; otherwise 0 when the player rides and the 0..29
	 * fire cycle counter for other riders. With baseDir 0, aimIndex 5 is refused and 14 is
	 * allowed.
	 */
	public final int seek() {
		int aimed = 0;
		int x;
		int y;
		if (this.threat == player) {
			x = leader.targetX;
			y = leader.targetY;
		}
		else {
			x = this.quarry.posX;
			// Aims 5120 (20 pixels) above the quarry, except at the player when a partner exists.
			y = this.quarry == player && partner != null ? this.quarry.posY : this.quarry.posY - 5120;
		}
		this.setHeading(x, y, true);
		int dist = this.distance(x, y);
		if (this.threat == player) {
			// For the player a refused direction, or a target under 8192 (32 pixels), also pulls
			// the leader back onto the player and stops it.
			if ((this.aimIndex - this.baseDir + 16) % 16 < 13 && (this.aimIndex - this.baseDir + 16) % 16 > 3 || dist < 8192) {
				x = leader.targetX = leader.posX;
				y = leader.targetY = leader.posY;
				leader.velY = 0;
				leader.velX = 0;
				this.facing = this.heading;
				this.aimIndex = this.dirIndex;
			}
			aimed = dist >= 8192 ? 1 : 0;
		}
		else {
			if ((this.aimIndex - this.baseDir + 16) % 16 < 13 && (this.aimIndex - this.baseDir + 16) % 16 > 3) {
				x = this.aimX;
				y = this.aimY;
				this.facing = this.heading;
				this.aimIndex = this.dirIndex;
			}
			else aimed = 1;
			if (++this.counter == 30) this.counter = 0;
		}
		if (aimed != 0) {
			// Firing animation 9 plays during the first 21 ticks of each 30-tick cycle, only at 32
			// pixels or more and when the rider is on screen.
			if (this.counter <= 20 && this.action != 9 && dist >= 8192 && (this.threat == player || this.threat.inView())) this.playAnim(9, 0);
			else this.playAnim(0, 0);
			this.aimX = x;
			this.aimY = y;
			if (this.threat == player) return 0;
			return this.counter;
		}
		this.playAnim(0, 0);
		return -1;
	}

	/**
	 * Dismounts: restores the rest direction unless the level is ending, and frees the rider. The
	 * player's target is reset to its position and input cleared; any other rider is treated as a
	 * Chaser and its partner index cleared.
	 */
	public final void leaveCombat() {
		if (!Game.levelEnding) this.dirIndex = this.aimIndex = this.baseDir;
		this.playAnim(0, 0);
		if (this.threat != null) {
			this.threat.quarry = null;
			if (this.threat.health > 0) this.threat.playAnim(this.threat == player ? 0 : 0, 0);
			if (this.threat == player) {
				this.threat.triggered = false;
				this.threat.targetX = this.threat.posX;
				this.threat.targetY = this.threat.posY;
				Game.pressedKeys = 0;
			}
			else {
				this.threat.subType = 0;
				((Chaser) this.threat).partnerIndex = -1;
			}
			this.threat = null;
		}
	}

	/**
	 * Mounts target on this unit. For the player, the leader (cursor) is placed at leaderOffsets
	 * for baseDir, 18 pixels higher, so steer's riding mode starts from there. side takes the
	 * rider's kind number.
	 */
	public final void engage(Unit target) {
		target.facing = this.heading;
		target.quarry = this;
		if (target == player) {
			Game.pressedKeys = 0;
			target.playAnim(30, 0);
			leader.targetX = leader.posX = this.posX + leaderOffsets[this.baseDir * 2];
			leader.targetY = leader.posY = this.posY + leaderOffsets[this.baseDir * 2 + 1] - 4608;
			leader.velY = 0;
			leader.velX = 0;
			if (Game.stringCount != 0 && Game.strings[5] == Game.messageQueue[Game.messageHead]) Game.messageDelay = 80;
		}
		else target.playAnim(25, 0);
		this.side = target.kind;
		this.threat = target;
		this.playAnim(0, 0);
	}

	/**
	 * Kind 13 markers. Actions below 11 float over their threat until it dies or the finished
	 * animation's countdown runs out; 11 ends the level on contact; 12..16 show while a condition
	 * holds; 17 and up track the threat's damage.
	 */
	private final void updateGate() {
		this.jumpSpeed = 256000;
		if (this.action < 11) {
			if (this.threat != null && this.threat.health > 0 && (!this.finished || --this.counter > 0)) {
				this.posX = this.threat.posX + 256;
				this.posY = this.threat.posY - 7680;
				return;
			}
			this.active = false;
			return;
		}
		if (this.action == 11) {
			if (this.overlaps(partner == null ? player : partner.owner)) {
				finishRun();
				return;
			}
		}
		else {
			if (this.action == 12) {
				// Active only while the player is not riding the actor in params[0].
				this.active = player.quarry != Game.actors[this.params[0] & 255];
				return;
			}
			if (this.action == 13) {
				this.active = !this.overlaps(player);
				return;
			}
			if (this.action < 17) {
				this.active = this.isTargetActive((byte) 0, true);
				return;
			}
			// Hides for good when the threat is gone, dead or in action 59.
			if (this.threat == null || this.threat.health <= 0 || this.threat.action == 59) {
				this.active = false;
				return;
			}
			this.engaged = true;
			this.posX = this.threat.posX + 256;
			this.posY = this.threat.posY - 7680;
			// Action 17 shows only while an escort path is waiting for a lagging escort; other
			// actions show for 40 ticks after the threat's health changes.
			if (this.action == 17) this.disabled = !wasStuck;
			else {
				if (this.health != this.threat.health) {
					this.counter = 40;
					this.health = this.threat.health;
				}
				this.disabled = --this.counter <= 0;
			}
			// A live, enabled unit in params[1] hides the marker; quarry is only borrowed for the
			// test.
			if (this.params[1] != -1 && (this.quarry = Game.actors[this.params[1] & 255]) != null && !this.quarry.disabled) {
				this.disabled = true;
				this.counter = 0;
			}
			this.quarry = null;
		}
	}

	// Arcing shot: baseDir keeps the ground Y while jumpSpeed is the height above it.
	private final void updateProjectile() {
		if (this.step == 0) return;
		// Works on the ground position, then lifts the drawn Y by the arc height computed from the
		// distance travelled from the launch point destX,destY.
		this.posY = this.baseDir;
		this.moveTowards(this.targetX, this.targetY);
		this.posX += this.velX;
		this.baseDir = this.posY += this.velY;
		long travelled = this.distance(this.destX, this.destY);
		// Height h(t) = -h0 + t - (D - h0) t^2 / D^2, with h0 = ctrlX (the negative launch
		// height), D = ctrlY (the full distance) and ctrl2Y = D^2. It equals -h0 at launch and 0
		// at the target; with h0 -8448 and D 25600 the midpoint height is 12736.
		this.jumpSpeed = (int) (-(this.ctrl2X * travelled * travelled - this.ctrl2Y * travelled + this.ctrlX * this.ctrl2Y) / this.ctrl2Y);
		this.posY -= this.jumpSpeed;
		this.velY = 0;
		this.velX = 0;
		// Over tiles of type 4 or more the height is pinned at 51200 and speed accumulates; 12288
		// of such travel makes the shot burst early.
		if (Game.tileAt(this.posX >> 12, this.posY >> 12) >= 4) {
			this.jumpSpeed = 51200;
			this.linkedSlot += this.speed;
		}
		else this.linkedSlot = 0;
		// It bursts at the target once its animation has finished, or at once for side 1. A burst
		// caused by high tiles keeps the raised height.
		if (this.baseDir == this.targetY && this.posX == this.targetX && (this.finished || this.side == 1) || this.linkedSlot >= 12288) {
			scratch = this.spawnChild(12, 0, -2);
			if (this.linkedSlot >= 12288 || 51200 == this.jumpSpeed) scratch.jumpSpeed = 51200;
			scratch = null;
			this.active = false;
		}
	}

	/**
	 * Kind 12 bursts: step 1 shakes the screen and alerts units, step 2 deals damage once, and the
	 * unit vanishes when the animation finishes.
	 */
	private final void rallyUnits() {
		if (this.finished) {
			this.active = false;
			return;
		}
		if (this.step == 1) {
			Game.shakeY = 4;
			this.alertUnits();
			return;
		}
		if (this.step == 2 && this.side != 0) {
			for (int j = Game.layerStart[1]; j < Game.layerStart[5]; ++j) {
				scratch = Game.actorsSorted[j];
				// Damages live units in reach on other sides, or everyone when side is -1. Side 1
				// victims take 8 to 25 depending on the threat's kind, a threat of kind 3 hitting
				// kind 1 deals 12, and other victims take 200 from kind 0, 40 from kind 9 and 100
				// otherwise.
				if ((scratch.kind != 5 || !scratch.disabled && scratch.action != 22) && scratch.inReach(this) && scratch.health > 0
						&& (scratch.side != this.side || this.side == -1)) {
					int damage = 100;
					if (scratch.side == 1) {
						if (scratch.kind == 1) {
							if (this.threat.kind == 8) damage = 8;
							else if (this.threat.kind == 3) damage = 12;
							else damage = 8;
						}
						else if (this.threat.kind == 8) damage = 15;
						else if (this.threat.kind == 3) damage = 25;
						else damage = 15;
					}
					else if (this.threat.kind == 0) damage = 200;
					else if (this.threat.kind == 9) damage = 40;
					scratch.hit(this, damage);
				}
			}
			scratch = null;
		}
	}

	/**
	 * Plays the path script of a kind 14 action 1 unit. Nothing runs until the unit touches its
	 * follower (quarry), which for cutscenes also stops the other actors. Then each tick runs the
	 * entry at the cursor ctrlX plus any chained entries after it, and counts ticks in ctrlY.
	 */
	private final void followPath() {
		if (this.overlaps(player)) Game.showLaser = this.params[2] == 1;
		if (this.quarry != null && this.overlaps(this.quarry)) {
			this.lockedOn = false;
			barrierHit = false;
			this.quarry.engaged = this.quarry == (partner == null ? player : partner);
			this.quarry = null;
			if (this.triggered) {
				Game.transitionStep = 0;
				Game.playerRef = this;
				Game.actorsActive = false;
				cutsceneDelay = 20;
			}
		}
		if (this.quarry != null) return;
		if (Game.levelIndex == 3 && boostKind != 0) {
			player.resetLevel();
			boostKind = 0;
		}
		if (this.triggered && cutsceneDelay > 0) cutsceneDelay--;
		// Entries whose byte 1 is -1 run in the same tick as the one before them; the loop stops
		// at the first entry that ends the path.
		for (int entry = this.ctrlX; entry < this.pathData.length && (entry == this.ctrlX || entry > this.ctrlX && this.pathData[entry + 1] == -1)
				&& !this.runPathStep(entry, false); entry += 8) {
		}
		// While lockedOn the script is paused for the escort, so the tick count does not advance.
		if (!this.lockedOn) {
			this.ctrlY++;
			this.escortPhase = 0;
		}
		// On completion every remaining entry is run with skip so that actors and camera land on
		// their end states; a cutscene then either ends the level (params[4] bit 4) or restores
		// the actors and snaps the camera.
		if (this.pathDone && !Game.levelEnding) {
			Game.paused = false;
			barrierHit = false;
			for (int entry = this.ctrlX; entry < this.pathData.length; entry += 8)
				this.runPathStep(entry, true);
			if (this.triggered) {
				Game.playerRef = null;
				cutsceneDelay = 0;
				if ((this.params[4] & 4) != 0) {
					if (Game.levelIndex != 9) finishRun();
				}
				else {
					Game.actorsActive = true;
					updateCamera(true);
				}
			}
			this.threat = null;
			this.engaged = false;
			this.active = false;
		}
	}

	// Runs one 8-byte path entry; skip jumps straight to its end state.
	private final boolean runPathStep(int entry, boolean skip) {
		// Entry bytes: 0 type (0 camera, 1 move an actor, 4 animate without moving), 1 chaining, 2
		// end tick (-1 means until arrival), 3 actor slot, 4 animation, 5 and 6 tile coordinates,
		// 7 the animation played while paused. It returns true only when the path has ended.
		if (this.visited[entry / 8]) return false;
		int reached = 0;
		int moveActor = 1;
		int hurry = 0;
		Unit actor = null;
		byte type;
		if ((type = this.pathData[entry + 0]) == 4) {
			type = 1;
			moveActor = 0;
		}
		byte endTick = this.pathData[entry + 2];
		byte anim = this.pathData[entry + 4];
		int pointX = this.pathData[entry + 5] << 12;
		int pointY = this.pathData[entry + 6] << 12;
		if (type == 1) {
			(actor = Game.createActor(this.pathData[entry + 3])).canTarget = false;
			actor.engaged = true;
			actor.active = true;
			if (actor.kind == 2 && actor.health <= 0) actor.disabled = true;
			// The first kind 24 actor starts a 44-call countdown that plays music when it reaches
			// 1.
			if (actor.kind == 24 && !this.finished && !skip) {
				musicDelay = 44;
				this.finished = true;
			}
			if (musicDelay > 0) musicDelay--;
			if (musicDelay == 1) {
				Game.playMusic(5);
				musicDelay = 0;
			}
		}
		// Escort pauses: phase 1 waits while the escorted unit (threat) is 100 pixels or more
		// (25600) from the player, phase 2 while an enemy is within 156 by 120 pixels of it, and
		// phase 3 until an interrupted actor finishes its animation.
		int threatDistance = this.threat != null ? this.threat.distance(player.posX, player.posY) : 0;
		if (this.lockedOn && !skip) {
			scratch = null;
			if (entry == this.ctrlX && (this.escortPhase == 1 && (threatDistance < 25600 || barrierHit) || this.escortPhase == 2
					&& (threatDistance > 25600 || (scratch = this.threat.findInBox(-39936, -30720, 39936, 30720)) == null)))
				this.lockedOn = false;
			if (type == 1) {
				if (actor.health <= 0 && actor == this.threat) {
					this.pathDone = true;
					return true;
				}
				if (actor.finished) {
					if (this.escortPhase == 3) this.lockedOn = false;
					else {
						if (actor.kind == 1 && actor.action == 59) {
							actor.active = false;
							this.lockedOn = false;
							this.pathDone = true;
							return true;
						}
						if (actor.kind == 1 && scratch != null) {
							actor.setHeading(scratch.posX, scratch.posY, true);
							if (actor.subType == 4 && scratch.kind == 2 && (randomRange(0, 100) < 3 || barrierHit)) scratch.hit(this, 100);
						}
						actor.playAnim(this.pathData[entry + 7], 1);
					}
				}
				if (!this.lockedOn) {
					actor.playAnim(anim, 0);
					actor.lastScriptAction = actor.action;
				}
			}
		}
		else {
			// Outside cutscenes a move checks the escort first. An actor whose action was changed
			// by something else pauses in phase 3. A far escort either hurries the actors (the
			// player is closer to an upcoming point) or pauses in phase 1; enemies near the escort
			// pause in phase 2.
			if (!this.triggered && type == 1 && !skip) {
				wasStuck = false;
				if (actor.action != actor.lastScriptAction && this.ctrlY != 0) {
					this.escortPhase = 3;
					this.lockedOn = true;
					return false;
				}
				if (this.threat != null) {
					if (barrierHit) hurry = 1;
					else if (threatDistance >= 15360) {
						for (int next = entry; next < this.pathData.length && hurry == 0; next += 8) {
							if (this.pathData[next + 0] == 1) {
								int nextX = this.pathData[next + 5] << 12;
								int nextY = this.pathData[next + 6] << 12;
								int threatToPoint = this.threat.distance(nextX, nextY);
								int playerToPoint = player.distance(nextX, nextY);
								if (threatToPoint >= playerToPoint || playerToPoint <= threatDistance) hurry = 1;
							}
						}
						if (threatDistance >= 25600 && hurry == 0) {
							this.escortPhase = 1;
							this.lockedOn = true;
							wasStuck = true;
							return false;
						}
					}
					else hurry = 0;
					if (threatDistance < 25600 && this.threat.findInBox(-39936, -30720, 39936, 30720) != null) {
						this.escortPhase = 2;
						this.lockedOn = true;
						return false;
					}
				}
			}
			switch (type) {
			case 0:
				if (skip) {
					camLeft = pointX;
					camTop = pointY;
					break;
				}
				// The camera moves by the remaining distance divided by the remaining ticks. From
				// 0 toward 10240 with end tick 10, for example, it moves 1024 at tick 0 and (10240
				// - 1024) / 9 = 1024 at tick 1.
				if (endTick > this.ctrlY) {
					camLeft += (pointX - camLeft) / (endTick - this.ctrlY);
					camTop += (pointY - camTop) / (endTick - this.ctrlY);
					break;
				}
				reached = 1;
				break;
			case 1: {
				// The step is complete when its tick has passed, when a run-until-arrival actor
				// stands on the point, or when the actor is disabled.
				if (endTick >= 0 && endTick <= this.ctrlY || endTick == -1 && actor.posX == pointX && actor.posY == pointY || actor.disabled) {
					reached = 1;
					break;
				}
				int row = actor.kind * 2;
				// Three-direction animations get cardinal headings only; five-direction and
				// undirected ones allow diagonals.
				actor.setHeading(pointX, pointY, anim <= actionRanges[row] || anim > actionRanges[row + 1]);
				actor.playAnim(anim, 0);
				if (actor.kind == 3 && actor.owner != null) {
					actor.owner.facing = actor.facing;
					actor.owner.playAnim(ownerAnims[anim / 5], 0);
				}
				actor.lastScriptAction = actor.action;
				if (moveActor != 0) {
					// A timed move spreads the remaining distance over the remaining ticks, and an
					// untimed one walks at a fixed speed (player actors at 640, or 1536 when
					// hurrying); skip places the actor on the point.
					if (endTick > this.ctrlY) {
						actor.velX = (pointX - actor.posX) / (endTick - this.ctrlY);
						actor.velY = (pointY - actor.posY) / (endTick - this.ctrlY);
					}
					else if (endTick == -1) {
						actor.speed = 512;
						if (actor.kind == 1) {
							if (hurry != 0) actor.speed = 1536;
							else actor.speed = 640;
						}
						actor.moveTowards(pointX, pointY);
					}
					if (skip) {
						actor.posX = pointX;
						actor.posY = pointY;
					}
					else {
						actor.posX += actor.velX;
						actor.posY += actor.velY;
					}
					if (actor.kind == 3 && actor.owner != null) {
						actor.owner.posX = actor.posX;
						actor.owner.posY = actor.posY;
					}
				}
				actor.targetX = actor.posX;
				actor.targetY = actor.posY;
				actor.velY = 0;
				actor.velX = 0;
				break;
			}
			default:
				break;
			}
			// Marks the entry done and advances the cursor past all done entries, so chained
			// entries that finished early are skipped. The actor gets back its targetability and
			// normal speed, and kind 6 doors in actions 1 or 4 are opened.
			if (reached != 0 || skip) {
				this.visited[entry / 8] = true;
				while (this.ctrlX < this.pathData.length && this.visited[this.ctrlX / 8])
					this.ctrlX += 8;
				if (type == 1) {
					actor.canTarget = true;
					actor.engaged = actor == this.threat || actor == player || actor.kind == 3 || actor.kind == 2 && actor.subType != 0;
					if (actor.kind != 12 && !actor.disabled) {
						if (actor.kind == 2) actor.speed = 682;
						else if (actor.kind == 6) {
							if (actor.action != 1 && actor.action != 4) {
								if (actor.action == 2 || actor.action == 5) actor.jumpSpeed = -51200;
							}
							else {
								actor.health = 0;
								actor.markTiles(false);
								actor.playAnim(actor.action + 1, 0);
							}
						}
						else if (actor.kind == 1) {
							actor.canTarget = actor == player;
							actor.speed = 1024;
							if (!actor.canTarget && actor.action == 59) actor.active = false;
						}
					}
					else actor.active = false;
				}
				// At the end of the data a repeating path resets cursor, tick and visited flags;
				// otherwise the path ends.
				if (this.ctrlX >= this.pathData.length) {
					if (this.waiting) {
						this.ctrlX = 0;
						this.ctrlY = 0;
						this.visited = new boolean[this.pathData.length / 8];
						this.engaged = false;
					}
					else this.pathDone = true;
					return true;
				}
				// An entry whose byte 1 is 0 starts its own tick count from zero.
				if (this.pathData[this.ctrlX + 1] == 0) this.ctrlY = 0;
			}
		}
		return false;
	}

	/**
	 * Box edges are fixed point offsets from this unit, converted to pixels; the callers' ±39936
	 * by ±30720 becomes ±156 by ±120 pixels. Scanning stops at the first unit of kind above 4.
	 */
	public final Unit findInBox(int left, int top, int right, int bottom) {
		short[] box = { (short) (left >> 8), (short) (top >> 8), (short) (right >> 8), (short) (bottom >> 8) };
		for (int j = Game.layerStart[2]; j < Game.layerStart[5]; ++j) {
			scratch = Game.actorsSorted[j];
			if (scratch.kind > 4) break;
			if (scratch.health > 0 && (scratch.kind != 3 || scratch.subType != 3) && scratch.overlapsBox(this.posX, this.posY, box) && scratch.canTarget)
				return Game.actorsSorted[j];
			scratch = null;
		}
		return null;
	}

	/**
	 * Kind 14 trigger units, dispatched on action: 5 flags other records, 3 shows a message, 4 is
	 * a waypoint, 6..9 are scroll barriers, 2 is a checkpoint, 1 is a scripted path and 0 is a
	 * timed spawn sequence.
	 */
	private final void updateMission() {
		if (this.action == 5) {
			// With params[2] 0 the record fires on contact; otherwise it fires on the seventh tick
			// after the params[0] record stops being active.
			if (this.params[2] == 0) {
				if (this.overlaps(partner == null ? player : partner)) {
					this.active = false;
					this.markTarget((byte) 0);
					this.markTarget((byte) 5);
					return;
				}
			}
			else if (!this.isTargetActive((byte) 0, false)) {
				if (this.counter > 5) {
					this.markTarget((byte) 5);
					this.active = false;
					return;
				}
				++this.counter;
				return;
			}
		}
		else if (this.action == 3) {
			boolean done = false;
			// Shows message params[1] for params[4] ticks once the params[0] actor touches this
			// unit and no message is queued. A params[5] record that stops being active cancels
			// the message.
			if (this.params[0] != -1) {
				done = this.overlaps(Game.actors[this.params[0] & 255]) && Game.stringCount == 0;
				if (this.params[5] != -1 && !this.isTargetActive((byte) 5, true)) {
					this.active = false;
					done = false;
				}
			}
			else if (!this.isTargetActive((byte) 5, false)) done = this.counter++ > 10;
			if (done) {
				if ((Game.sfxOn || this.params[4] >= 20) && this.params[1] != -1) Game.updateMessageQueue(0, Game.strings[this.params[1] & 255], this.params[4]);
				this.active = false;
				return;
			}
		}
		else if (this.action == 4) {
			if (this.params[5] < 0) return;
			Unit target;
			if ((target = Game.actors[this.params[5] & 255]) == null) return;
			if (target.health <= 0) {
				if (this.threat != null) {
					Game.levelData[Game.actorOffsets[this.threat.slot] + 3] |= 8;
					this.active = false;
				}
				return;
			}
			// Gives the params[5] actor this point as its goal and a speed of (params[4] & 127) *
			// 64 + 256, 512 for params[4] = 4. On arrival the next waypoint in params[0] is
			// spawned with the same actor, and params[2] = 1 ends the level.
			target.ctrlX = this.posX;
			target.ctrlY = this.posY;
			target.speed = (this.params[4] & 127) * 64 + 256;
			if (this.containsPoint(target.posX, target.posY)) {
				if (this.threat == null) this.threat = this;
				this.active = false;
				if (this.params[0] != -1) {
					this.markTarget((byte) 0);
					scratch = Game.createActor(this.params[0]);
					scratch.threat = this.threat;
					scratch.params[5] = this.params[5];
				}
				if (this.params[2] == 1) {
					Game.levelEnding = true;
					return;
				}
			}
		}
		else {
			if (this.action == 1) {
				this.followPath();
				return;
			}
			// Actions 6 and 8 are horizontal lines compared on Y, 7 and 9 vertical lines compared
			// on X. Once crossed in their direction, or while params[5] is active, a line on
			// screen becomes a camera limit in scrollLimits (0 left, 1 top, 2 right, 3 bottom) for
			// the next updateCamera.
			if (this.action >= 6) {
				this.triggered = this.params[5] != -1 && this.isTargetActive((byte) 5, false);
				if (Game.actorsActive && (this.triggered || this.action == 6 && player.posY <= this.posY || this.action == 7 && player.posX >= this.posX
						|| this.action == 8 && player.posY >= this.posY || this.action == 9 && player.posX <= this.posX)) {
					if (this.action != 6 && this.action != 8 || camLeft >= this.posX || camRight <= this.posX) {
						if ((this.action == 7 || this.action == 9) && camTop < this.posY && camBottom > this.posY) {
							if (scrollLimits == null) scrollLimits = new int[4];
							int limit;
							if (this.posX <= player.posX && (this.action != 9 || !this.lockedOn) && (this.action != 7 || this.lockedOn)) limit = 0;
							else limit = 2;
							scrollLimits[limit] = this.posX;
						}
					}
					else {
						if (scrollLimits == null) scrollLimits = new int[4];
						int limit;
						if (this.posY <= player.posY && (this.action != 6 || !this.lockedOn) && (this.action != 8 || this.lockedOn)) limit = 1;
						else limit = 3;
						scrollLimits[limit] = this.posY;
					}
				}
				scratch = partner == null ? player : partner;
				// A one-way wall: crossing from the allowed side is stopped, and crossing from the
				// other side before it has triggered marks the unit as blocked and points the lock
				// arrow at params[0].
				if (this.overlaps(scratch)) {
					boolean blocked = false;
					if (this.action != 6 && this.action != 8) {
						boolean flip = this.action == 7;
						if (((scratch.posX <= this.posX) ^ flip) && ((scratch.posX + scratch.velX > this.posX) ^ flip)) scratch.velX = 0;
						else if (((scratch.posX > this.posX) ^ flip) && ((scratch.posX + scratch.velX <= this.posX) ^ flip)) {
							if (this.triggered) scratch.velX = 0;
							else blocked = true;
						}
					}
					else {
						boolean flip = this.action == 8;
						if (((scratch.posY <= this.posY) ^ flip) && ((scratch.posY + scratch.velY > this.posY) ^ flip)) scratch.velY = 0;
						else if (((scratch.posY > this.posY) ^ flip) && ((scratch.posY + scratch.velY <= this.posY) ^ flip)) {
							if (this.triggered) scratch.velY = 0;
							else blocked = true;
						}
					}
					if (scratch.velY == 0) scratch.targetY = scratch.posY;
					if (scratch.velX == 0) scratch.targetX = scratch.posX;
					if (blocked) {
						if (Game.levelIndex == 7) barrierHit = true;
						this.lockedOn = true;
						this.engaged = false;
						if (this.params[0] == -1) lockedSlot = -1;
						else {
							lockedSlot = this.params[0] & 255;
							scratch = Game.createActor(lockedSlot);
							scratch.engaged = true;
						}
					}
					scratch = null;
					return;
				}
			}
			else if (this.action == 2) {
				// Saves a checkpoint once and retires itself.
				if (this.overlaps(partner == null ? player : partner)) {
					this.active = false;
					Game.retryCount = 0;
					Game.saveCheckpoint(true);
					Game.backupActors(true);
					Game.updateMessageQueue(0, Game.strings[31], 5);
					return;
				}
			}
			else if (this.counter < 0) {
				// Arms on contact, taking params[4] as the number of repeats.
				if (this.overlaps(player)) {
					this.engaged = true;
					this.arrows = this.params[4];
					this.counter = 0;
					return;
				}
			}
			else {
				// A 95-tick cycle: at 0 two random guide marks appear and fall 6 per tick, at 10 a
				// flash spawns params[0], every 10 ticks up to 60 a kind 0 unit appears within 40
				// pixels of the player, and at 95 the cycle restarts at 19 until the repeats run
				// out.
				if (Game.guideRects != null) {
					if (Game.guideRects[1] >= 190 && Game.guideRects[3] >= 190) Game.guideRects = null;
					else {
						Game.guideRects[1] += 6;
						Game.guideRects[3] += 6;
					}
				}
				if (this.counter == 0) {
					if (Game.guideRects == null) Game.guideRects = new int[4];
					Game.guideRects[0] = randomRange(0, 104);
					Game.guideRects[1] = -14 + randomRange(0, 30);
					Game.guideRects[2] = randomRange(104, 208);
					Game.guideRects[3] = -14 + randomRange(0, 30);
					Game.playMusic(5);
				}
				else if (this.counter == 10) {
					Game.flashColor = 16776960;
					Game.flashFrames = 8;
					if (this.params[0] != -1) {
						scratch = Game.createActor(this.params[0] & 255);
						scratch.spawnChild(13, 3, 1);
					}
				}
				else if (this.counter % 10 == 0 && this.counter < 61) {
					scratch = this.spawnChild(0, 1, 0);
					scratch.posX = player.posX + randomRange(-10240, 10240);
					scratch.posY = player.posY + randomRange(-10240, 10240);
				}
				else if (this.counter == 95) {
					this.active = this.arrows-- > 0;
					this.counter = 19;
				}
				scratch = null;
				++this.counter;
			}
		}
	}

	private final void markTarget(byte index) {
		// Sets the active bit (8) in the level record named by params[index]; -1 names nothing.
		if (this.params[index] != -1) Game.levelData[Game.actorOffsets[this.params[index] & 255] + 3] |= 8;
	}

	private final boolean isTargetActive(byte index, boolean requireAlive) {
		if (this.params[index] == -1) return false;
		int target = this.params[index] & 255;
		boolean flagged = (Game.levelData[Game.actorOffsets[target] + 3] & 8) != 0;
		// A target not loaded into Game.actors counts as alive.
		boolean alive = Game.actors[target] != null && Game.actors[target].health <= 0 ? false : true;
		if (flagged && (!requireAlive || alive)) return true;
		return false;
	}

	public static final int randomRange(int low, int high) {
		// Both bounds are inclusive and high < low returns low; randomRange(0, 7) yields 0..7.
		if (++high <= low) return low;
		rngState = (rngState * 59050L + 177148L) % 14348907L;
		return (int) rngState % (high - low) + low;
	}

	/**
	 * Perturbs the aim by up to ±range. Kind 2 shooters (not subType 2) on other sides first pull
	 * a far aim (16 pixels or more) toward themselves by dashLeft/6 of the gap, 3/6 and then 2/6
	 * and 1/6. Once these are used up, the spread grows with distance beyond three quarters of
	 * sightRange.
	 */
	public final void jitterAim(int range) {
		if (this.side != 1 && 2 == this.kind && 2 != this.subType) {
			int magnitude;
			if ((magnitude = this.distance(this.aimX, this.aimY)) >= 4096 && this.dashLeft > 0) {
				int gapX = this.posX - this.aimX;
				int gapY = this.posY - this.aimY;
				int stepX = gapX * this.dashLeft / 3 >> 1;
				int stepY = gapY * this.dashLeft / 3 >> 1;
				this.aimX += stepX;
				this.aimY += stepY;
				--this.dashLeft;
				range = 2048;
			}
			else {
				int sight;
				int near = ((sight = ((Chaser) this).sightRange) >> 1) + (sight >> 2);
				range = magnitude >= near ? range + (magnitude - near >> 1) : range > magnitude ? magnitude : range;
			}
		}
		this.aimX += randomRange(-range, range);
		this.aimY += randomRange(-range, range);
	}

	/**
	 * Creates a child of childKind in childState near this unit, sets it up by kind, starts its
	 * animation and stores it in the first free dynamic slot. Kind 10 is the shot and effect kind
	 * with the most set-up.
	 */
	public final Unit spawnChild(int childKind, int childState, int side) {
		int needsSlot = 1;
		// States 8 and 9 reuse the owner's multi-record child, which keeps its slot.
		if (this.reuse != null && (childState == 8 || childState == 9)) {
			needsSlot = 0;
			scratch = this.reuse;
		}
		else {
			scratch = new Unit();
			scratch.kind = childKind;
			scratch.sprite = Game.sprites[childKind];
			scratch.sprite.initImage();
			scratch.action = childState;
			scratch.heading = this.heading;
			scratch.side = this.side;
			if (childKind == 10 && (childState == 8 || childState == 9)) {
				scratch.waypoints = new int[40];
				for (int w = 0; w < 40; w += 5)
					scratch.waypoints[w + 4] = -1;
				this.reuse = scratch;
			}
		}
		int animFlags = 1;
		if (childKind == 10) {
			scratch.speed = 5120;
			if (this.side == 1) {
				if (childState == 0 && this == player) {
					if (player.heading != 6 && player.heading != 2) Game.shakeY = 1;
					else Game.shakeX = 1;
				}
				else if ((childState == 2 || childState == 6) && randomRange(0, 100) < 50) {
					if (player.heading != 6 && player.heading != 2) Game.shakeY = 2;
					else Game.shakeX = 2;
				}
			}
			// A missing heading is derived from the five-direction row: action 12 gives 2, and
			// mirrored, 8 - 2 = 6.
			if (this.heading == -1) {
				if (this.mirrorX) this.heading = (byte) (8 - this.action + this.action / 5 * 5);
				else this.heading = (byte) (this.action - this.action / 5 * 5);
				if (this.kind == 7) {
					if (this.mirrorX) scratch.dirIndex = (byte) (16 - this.action + this.action / 9 * 9);
					else scratch.dirIndex = (byte) (this.action - this.action / 9 * 9);
				}
			}
			scratch.heading = this.heading;
			int dir = this.kind == 7 ? this.dirIndex : this.kind == 4 ? 0 : this.heading;
			scratch.posX = this.posX + randomRange(-256, 256);
			scratch.posY = this.posY + randomRange(-256, 256);
			// Offsets the child by the moveTable pair for its direction: X in pixels and height as
			// jumpSpeed. The row's last byte replaces the state, and state 3 randomly becomes 3 or
			// 8.
			if (childState < 11) {
				int row = this.kind == 3 && childState == 5 ? this.owner.heading / 2 : dir;
				scratch.posX += moveTable[childState][row * 2] << 8;
				scratch.jumpSpeed = -(moveTable[childState][row * 2 + 1] << 8);
				scratch.posY -= scratch.jumpSpeed;
				if (this.kind == 4) {
					scratch.posX += (randomRange(0, 100) > 50 ? 20 : -20) << 8;
					scratch.jumpSpeed = 2304;
				}
				else if (childState == 10) {
					scratch.targetX = scratch.aimX = this.aimX;
					scratch.targetY = scratch.aimY = this.aimY;
					scratch.speed = 10240;
					scratch.moveTowards(this.aimX, this.aimY);
				}
				else if (childState == 2) scratch.jumpSpeed += 2304;
				if ((childState = moveTable[childState][moveTable[childState].length - 1]) == 3) childState += randomRange(0, 99) / 50 * 5;
			}
			else {
				childState = 13;
				scratch.jumpSpeed += 5120;
			}
			scratch.jumpSpeed += 5120;
			scratch.quarry = this.quarry;
			// Aims at large or crouching targets hit lower tiles (type 4) and 10 pixels lower;
			// others stop at type 6.
			if (this.quarry != null && (childState == 3 || childState == 8)) {
				if (this.quarry.kind == 1 && this.quarry.isLarge() || this.quarry.kind == 2 && this.quarry.action >= 30 && this.quarry.action <= 34) {
					side = 4;
					this.aimY += 2560;
					scratch.jumpSpeed -= 2560;
				}
				else if (this.quarry.kind == 5 && this != partner) side = 4;
				else side = 6;
			}
			if (this.kind == 4) side = this.quarry != null && !this.quarry.isLarge() ? 6 : 4;
			else if (childState != 3 && childState != 8) {
				// State 14 extends the aim by 16128 (63 pixels) beyond the target along the
				// shooter's line.
				if (childState == 14) {
					int dist;
					if ((dist = scratch.distance(this.aimX, this.aimY)) > 0) {
						this.aimX += (this.aimX - this.posX) * 16128 / dist;
						this.aimY += (this.aimY - this.posY) * 16128 / dist;
					}
				}
				else if (childState == 15) {
					childState += this.heading;
					scratch.speed = 2560;
					animFlags = 0;
					scratch.jumpSpeed += 5120;
					if (this.kind == 1) side = 5;
					else side = 6;
				}
				else if (childState == 25) {
					if (this.heading <= 4) childState += this.heading;
					else {
						childState += 8 - this.heading;
						scratch.mirrorX = true;
						scratch.facing = -1;
						scratch.heading = -1;
					}
				}
			}
			else if (this.heading <= 4) childState += this.heading;
			else {
				childState += 8 - this.heading;
				scratch.mirrorX = true;
				scratch.facing = -1;
				scratch.heading = -1;
			}
			scratch.action = childState;
			// castRay stops the aim at the first tile of type side or higher; side therefore acts
			// as a tile threshold here.
			if (this.kind != 3 || scratch.action < 15) scratch.castRay(this.aimX, this.aimY, side, true);
			if (this.kind == 7 || childState >= 15 && childState <= 22 && this.side == 1) {
				// Pull the shot's end point back to the nearest unit its line crosses.
				int best = 1000000;
				int bestX = 0;
				int bestY = 0;
				// For each live unit it builds a box from the shot origin to the aim point and
				// checks overlap; cross products decide whether the line enters through the unit's
				// near X edge or its near Y edge. The entry point with the smallest squared pixel
				// distance wins.
				for (int j = Game.layerStart[this.side == 1 ? 2 : 1]; j < Game.layerStart[5]; ++j) {
					Unit other;
					if ((other = Game.actorsSorted[j]).health > 0 && (other.kind != 5 || !other.disabled && other.action != 22)) {
						short[] box = new short[4];
						int sideX = scratch.posX < scratch.aimX ? 0 : 2;
						int sideY = scratch.posY < scratch.aimY ? 1 : 3;
						box[2 - sideX] = (short) (scratch.aimX - scratch.posX >> 8);
						box[4 - sideY] = (short) (scratch.aimY - scratch.posY >> 8);
						if (other.overlapsBox(scratch.posX, scratch.posY, box)) {
							int hitX = (other.posX - scratch.posX >> 8) + other.hitBox[sideX];
							int hitY = (other.posY - scratch.posY >> 8) + other.hitBox[sideY];
							int crossX = hitX * box[4 - sideY];
							int crossY = hitY * box[2 - sideX];
							if (box[4 - sideY] == 0) hitY = 0;
							else if (box[2 - sideX] == 0) hitX = 0;
							else if ((crossX - crossY) * (crossY - (hitX + other.hitBox[2 - sideX] - other.hitBox[sideX]) * box[4 - sideY]) >= 0) {
								hitX = crossY / box[4 - sideY];
							}
							else {
								if ((crossX - crossY) * ((hitY + other.hitBox[4 - sideY] - other.hitBox[sideY]) * box[2 - sideX] - crossX) < 0) continue;
								hitY = crossX / box[2 - sideX];
							}
							if (hitX * hitX + hitY * hitY < best) {
								best = hitX * hitX + hitY * hitY;
								bestX = (hitX + 1 - sideX << 8) + scratch.posX;
								bestY = (hitY + 2 - sideY << 8) + scratch.posY;
							}
						}
					}
				}
				if (best < 1000000) {
					scratch.aimX = bestX;
					scratch.aimY = bestY;
				}
			}
			// Without targeting the shot flies backward by bodyOffsets: heading 0 reads (0, 2) and
			// aims 64 pixels toward negative Y.
			scratch.canTarget = this.canTarget && Game.actorsActive;
			if (scratch.canTarget) {
				scratch.targetX = scratch.aimX;
				scratch.targetY = scratch.aimY;
			}
			else {
				scratch.targetX = scratch.posX - (bodyOffsets[this.heading * 2] << 13);
				scratch.targetY = scratch.posY - (bodyOffsets[this.heading * 2 + 1] << 13);
			}
			scratch.threat = this;
			// Kind 3 lobs land within 5 pixels of the player. The speed of distance / 16 makes the
			// 16-step bounce arrive exactly.
			if (this.kind == 3 && scratch.action >= 15 && scratch.action <= 22) {
				scratch.targetX = player.posX + randomRange(-1280, 1280);
				scratch.targetY = player.posY + randomRange(-1280, 1280);
				childState = 15;
				scratch.subType = 1;
				scratch.speed = scratch.distance(scratch.targetX, scratch.targetY) >> 4;
			}
		}
		else if (childKind == 11) {
			scratch.posX = this.targetX;
			scratch.posY = this.targetY;
		}
		else if (childKind == 0) {
			if (childState != 3 || this.kind != 2) animFlags = 0;
			scratch.posX = this.posX;
			scratch.posY = this.posY;
		}
		else if (childKind == 9) {
			int dir;
			if (this.heading < 5) {
				dir = this.heading;
				scratch.posX = this.posX + (shotOffsets[dir << 1] << 8);
			}
			else {
				dir = 8 - this.heading;
				scratch.posX = this.posX - (shotOffsets[dir << 1] << 8);
			}
			scratch.jumpSpeed = shotOffsets[(dir << 1) + 1] << 8;
			scratch.posY = this.posY;
			scratch.destX = scratch.posX;
			scratch.destY = scratch.baseDir = this.posY;
			scratch.targetX = this.aimX;
			scratch.targetY = this.aimY;
			// For kind 2 throws within 32 pixels, the landing point is pushed 32 pixels further
			// along the heading so the arc keeps its shape.
			if (2 == this.kind && this.distance(this.aimX, this.aimY) <= 8192) {
				int stepX = 0;
				int stepY = 0;
				if (1 != this.heading && 2 != this.heading && 3 != this.heading) {
					if (5 == this.heading || 6 == this.heading || 7 == this.heading) stepX--;
				}
				else stepX++;
				if (3 != this.heading && 4 != this.heading && 5 != this.heading) {
					if (7 == this.heading || 0 == this.heading || 1 == this.heading) stepY--;
				}
				else stepY++;
				scratch.targetX += stepX * 8192;
				scratch.targetY += stepY * 8192;
			}
			int spanX;
			if ((spanX = scratch.targetX - scratch.posX) < 0) spanX = -spanX;
			int spanY;
			if ((spanY = scratch.targetY - this.posY) < 0) spanY = -spanY;
			// Speed is the Manhattan span divided by 12.
			scratch.speed = (spanX + spanY) / 12;
			// Arc coefficients for updateProjectile: launch height, total distance, distance minus
			// launch height and distance squared.
			scratch.ctrlX = scratch.jumpSpeed;
			scratch.ctrlY = scratch.distance(scratch.targetX, scratch.targetY);
			scratch.ctrl2X = scratch.ctrlY - scratch.ctrlX;
			scratch.ctrl2Y = (long) scratch.ctrlY * scratch.ctrlY;
			scratch.posY += scratch.jumpSpeed;
			scratch.jumpSpeed *= -1;
			scratch.quarry = this.quarry;
		}
		else if (childKind == 12) {
			Game.playMusic(13);
			// -2 keeps the parent's side.
			if (side != -2) scratch.side = side;
			if (this.kind == 3) {
				scratch.posX = this.aimX;
				scratch.posY = this.aimY;
			}
			else if (this.kind == 10) {
				scratch.posX = this.targetX;
				scratch.posY = this.targetY;
			}
			else {
				scratch.posX = this.posX;
				scratch.posY = this.posY;
			}
			scratch.threat = this;
		}
		else if (childKind == 13) {
			animFlags = 1;
			scratch.threat = this;
			// The side argument is reused as the marker's countdown.
			scratch.counter = side;
		}
		else if (childKind == 5) {
			scratch.posX = this.posX;
			scratch.posY = this.posY;
			scratch.params = new byte[4];
			// The side argument is reused as the item's stock amount.
			scratch.params[2] = (byte) side;
		}
		else if (scratch.kind == 24) scratch.canTarget = false;
		// Flag 64 forces a restart without setting hold or freeze.
		scratch.playAnim(childState, animFlags | 64);
		if (childKind == 10 && childState == 14) {
			// A new target more than 8960 (35 pixels) from the previous record's target is pulled
			// back to that distance.
			if (scratch.waypointIndex != -1) {
				int dx = scratch.targetX - scratch.waypoints[scratch.waypointIndex + 2];
				int dy = scratch.targetY - scratch.waypoints[scratch.waypointIndex + 3];
				if (dx >= 8960 || dx <= -8960) {
					if (dx > 0) scratch.targetX = scratch.waypoints[scratch.waypointIndex + 2] + 8960;
					else scratch.targetX = scratch.waypoints[scratch.waypointIndex + 2] - 8960;
				}
				if (dy >= 8960 || dy <= -8960) {
					if (dy > 0) scratch.targetY = scratch.waypoints[scratch.waypointIndex + 3] + 8960;
					else scratch.targetY = scratch.waypoints[scratch.waypointIndex + 3] - 8960;
				}
			}
			// Fills a pair of records at once: the second starts one step further along the path
			// and one animation step later.
			for (int w = 0; w < 40; w += 10)
				if (scratch.waypoints[w + 4] == -1) {
					scratch.waypoints[w] = scratch.posX;
					scratch.waypoints[w + 1] = scratch.posY;
					scratch.waypoints[w + 2] = scratch.targetX;
					scratch.waypoints[w + 3] = scratch.targetY;
					scratch.waypoints[w + 4] = scratch.step;
					scratch.speed = 2304;
					scratch.moveTowards(scratch.targetX, scratch.targetY);
					scratch.waypoints[w + 5] = scratch.posX + scratch.velX;
					scratch.waypoints[w + 6] = scratch.posY + scratch.velY;
					scratch.waypoints[w + 7] = scratch.targetX;
					scratch.waypoints[w + 8] = scratch.targetY;
					scratch.waypoints[w + 9] = scratch.step + 1;
					scratch.waypointIndex = w;
					break;
				}
		}
		// A reused child needs no slot. On success scratch is cleared and the child is returned
		// from its new Game.actors entry.
		int freeSlot;
		// Dynamic units take the first free slot of the 30 after dynamicStart. When all are taken,
		// the child is returned without a slot and is not stored in Game.actors.
		for (freeSlot = Game.actorSlots; needsSlot != 0 && freeSlot < Game.actorSlots + 30; ++freeSlot)
			if (Game.actors[freeSlot] == null) {
				scratch.slot = freeSlot;
				Game.actors[freeSlot] = scratch;
				break;
			}
		if (needsSlot != 0 && freeSlot < Game.actors.length) {
			scratch = null;
			return Game.actors[freeSlot];
		}
		return scratch;
	}

	// Copies the current frame's hit and reach boxes, mirrored if needed.
	private final void updateFrame() {
		if (this.frame >= 0 && this.sprite.boxes != null) {
			if (this.hitBox == null) this.hitBox = new short[4];
			if (this.reachBox == null) this.reachBox = new short[4];
			int shift = 1;
			if (this.kind == 2 && this.subType == 1) shift = 2;
			this.hitBox[1] = (short) this.sprite.boxes[(this.frame << 3) + 1];
			this.hitBox[3] = (short) this.sprite.boxes[(this.frame << 3) + 3];
			this.reachBox[1] = (short) (this.sprite.boxes[(this.frame << 3) + 1 + 4] << shift);
			this.reachBox[3] = (short) (this.sprite.boxes[(this.frame << 3) + 3 + 4] << shift);
			if (this.mirrorX) {
				this.hitBox[0] = (short) -this.sprite.boxes[(this.frame << 3) + 2];
				this.hitBox[2] = (short) -this.sprite.boxes[(this.frame << 3) + 0];
				this.reachBox[0] = (short) (-this.sprite.boxes[(this.frame << 3) + 2 + 4] << shift);
				this.reachBox[2] = (short) (-this.sprite.boxes[(this.frame << 3) + 0 + 4] << shift);
				return;
			}
			this.hitBox[0] = (short) this.sprite.boxes[(this.frame << 3) + 0];
			this.hitBox[2] = (short) this.sprite.boxes[(this.frame << 3) + 2];
			this.reachBox[0] = (short) (this.sprite.boxes[(this.frame << 3) + 0 + 4] << shift);
			this.reachBox[2] = (short) (this.sprite.boxes[(this.frame << 3) + 2 + 4] << shift);
		}
	}

	/**
	 * True when this unit's hit box meets other's reach box, so it asks whether this is within
	 * other's reach.
	 */
	public final boolean inReach(Unit other) {
		if (other == null) return false;
		return this.overlapsBox(other.posX, other.posY, other.reachBox);
	}

	public final boolean overlaps(Unit other) {
		if (other == null) return false;
		return this.overlapsBox(other.posX, other.posY, other.hitBox);
	}

	/**
	 * Kinds 1 and 2 are tested with the small foot box in tileOffsets. For kind 21 against a kind
	 * 3 unit with an owner, the heading-dependent shapes are intersected; other kinds use plain
	 * box overlap.
	 */
	public final boolean isBlockedBy(Unit b) {
		if (b == null) return false;
		if (b.kind != 2 && b.kind != 1) {
			if (b.kind == 3 && this.kind == 21 && b.owner != null) {
				int ownShape = this.heading != 3 && this.heading != 7 ? this.heading % 4 : 1;
				int otherShape = b.owner.heading != 3 && b.owner.heading != 7 ? b.owner.heading % 4 : 1;
				short[] own = shapes[ownShape];
				short[] theirs = shapes[otherShape];
				int ownX = this.posX >> 8;
				int ownY = this.posY >> 8;
				int otherX = b.posX >> 8;
				int otherY = b.posY >> 8;
				int left = own[0] + ownX;
				int top = own[1] + ownY;
				int right = own[2] + ownX;
				int bottom = own[3] + ownY;
				if (left < theirs[0] + otherX) left = theirs[0] + otherX;
				if (top < theirs[1] + otherY) top = theirs[1] + otherY;
				if (right > theirs[2] + otherX) right = theirs[2] + otherX;
				if (bottom > theirs[3] + otherY) bottom = theirs[3] + otherY;
				if (left <= right && top <= bottom) return true;
				return false;
			}
			return this.overlaps(b);
		}
		if (this.kind == 21) return b.overlapsBox(this.posX, this.posY, shapes[this.heading != 3 && this.heading != 7 ? this.heading % 4 : 1]);
		return this.overlapsBox(b.posX, b.posY, tileOffsets);
	}

	public final boolean overlapsBox(int x, int y, short[] box) {
		if (box != null && this.hitBox != null) {
			// A box with zero width never overlaps.
			if (box[0] == box[2]) return false;
			int dx = x - this.posX >> 8;
			int dy = y - this.posY >> 8;
			// Edges are inclusive and both boxes are in pixels relative to their own positions.
			if (dx + box[0] <= this.hitBox[2] && dy + box[1] <= this.hitBox[3] && dx + box[2] >= this.hitBox[0] && dy + box[3] >= this.hitBox[1]) return true;
			return false;
		}
		return false;
	}

	public final boolean containsPoint(int x, int y) {
		int dx = x - this.posX >> 8;
		int dy = y - this.posY >> 8;
		if (this.hitBox != null && dx <= this.hitBox[2] && dy <= this.hitBox[3] && dx >= this.hitBox[0] && dy >= this.hitBox[1]) return true;
		return false;
	}

	public final boolean inView() {
		// True only when the whole hit box is inside the camera; requires a loaded hit box.
		if (this.posX + (this.hitBox[0] << 8) >= camLeft && this.posX + (this.hitBox[2] << 8) <= camRight && this.posY + (this.hitBox[1] << 8) >= camTop
				&& this.posY + (this.hitBox[3] << 8) <= camBottom) return true;
		return false;
	}

	// Draws the screen-edge arrow pointing at the locked unit.
	public static final void drawLockArrow() {
		// Needs lockedSlot to name a loaded actor.
		byte savedFacing = player.facing;
		int lockX = Game.actors[lockedSlot].posX;
		int lockY = Game.actors[lockedSlot].posY;
		player.setHeading(lockX, lockY, false);
		// The cardinal facing 0, 2, 4 or 6 becomes 0..3. frameSize[(f + 1) % 4] then gives the
		// screen edge: 0 for f 0 and 3, 208 pixels for f 1, 160 for f 2.
		player.facing >>= 1;
		int edge = frameSize[(player.facing + 1) % 4] << 8;
		long dx = lockX - player.posX;
		long dy = lockY - player.posY;
		long arrowX;
		long arrowY;
		// For the top and bottom edges it finds where the line from the player to the target
		// crosses that edge, in screen X; for the side edges it finds the crossing in screen Y.
		if (player.facing % 2 == 0) {
			arrowX = clamp(dy == 0L ? player.posX : (int) (player.posX - camLeft + dx * (camTop + edge - player.posY) / dy), 0, 53248);
			arrowY = edge;
		}
		else {
			arrowY = clamp(dx == 0L ? player.posY : (int) (player.posY - camTop + dy * (camLeft + edge - player.posX) / dx), 0, 40960);
			arrowX = edge;
		}
		// Recomputed with diagonals so that the arrow frame shows one of eight directions.
		player.setHeading(lockX, lockY, true);
		Game.sprites[13].paint(player.facing, (int) (arrowX >> 8), (int) (arrowY >> 8) + 18, false, false);
		player.facing = savedFacing;
	}

	/**
	 * A moving unit in row group 2 of kind 1 or 2 leaves a kind 10 child every fifth frame while
	 * on step 1.
	 */
	public final void emitSignal() {
		if (this.step == 1 && (this.kind == 1 && this.action / 5 == 2 || this.kind == 2 && this.action / 5 == 2) && Game.frameCount % 5 == 0)
			this.spawnChild(10, 0, 6);
	}

	public final void drawBar(int width, int height, int offsetX, int offsetY) {
		int barX = (this.posX - camLeft >> 8) - offsetX;
		int barY;
		// Drawn only while the bar's screen Y is between 19 and 175. The fill is health * (width -
		// 2) / maxHealth: width 20 at 20 of 40 health fills 9 pixels.
		if ((barY = (this.posY - camTop >> 8) - offsetY) > 18 && barY < 176) {
			Game.setClipRect(Game.g, barX, barY, width, height);
			Game.g.setColor(2381568);
			Game.g.fillRect(barX, barY, width, height);
			Game.g.setColor(0);
			Game.g.drawRect(barX, barY, width, height);
			Game.g.setColor(5755904);
			Game.g.fillRect(barX + 1, barY + 1, this.health * (width - 2) / this.maxHealth, height - 2);
		}
	}

	/**
	 * Drawing also advances the animation unless paused, so the animation runs at the render rate.
	 */
	public void render(int cx, int cy) {
		if (this.disabled) return;
		if (this.kind == 10 && this.action == 14) {
			// Each live record draws the frame for its step and then advances by 2 steps. A record
			// starting at step 0 shows 4 times and one starting at step 1 shows 3 times before
			// freeing itself at 7 or more.
			for (int w = 0; w < 40; w += 5)
				if (this.waypoints[w + 4] != -1) {
					this.posX = this.waypoints[w];
					this.posY = this.waypoints[w + 1];
					this.step = this.waypoints[w + 4];
					this.frame = this.sprite.points[this.action][this.step * 2] & 255;
					this.sprite.paint(this.frame, this.posX - cx >> 8, (this.posY - cy >> 8) + 18, false, false);
					this.waypoints[w + 4] += 2;
					if (this.waypoints[w + 4] >= 7) this.waypoints[w + 4] = -1;
				}
		}
		else {
			this.sprite.paint(this.frame, (this.posX >> 8) - (cx >> 8), (this.posY >> 8) - (cy >> 8) + 18, this.mirrorX, this.mirrorY);
			if (!Game.paused) this.advanceFrame();
		}
		// Aim lines: the middle one in the shooter's colour, the outer two only for the player's shots.
		if (this.kind == 10 && this.action >= 3 && this.action <= 12 && !Game.paused && this.step == 1) {
			for (int i = 0; i < 3; ++i) {
				int offY = 0;
				int offX = 0;
				if (i == 1) Game.g.setColor(this.side == 1 ? 16777215 : 16721960);
				else {
					if (this.threat != player) continue;
					offX = dirSideOffsets[player.heading % 4 * 4 + i];
					offY = dirSideOffsets[player.heading % 4 * 4 + i + 1];
					if (player.heading >= 4) {
						offX = -offX;
						offY = -offY;
					}
					Game.g.setColor(13675623);
				}
				Game.setClipRect(Game.g, 0, 18, 208, 160);
				Game.g.drawLine((this.ctrlX - camLeft >> 8) + offX, (this.ctrlY - camTop >> 8) + offY + 18, (int) (this.ctrl2X - camLeft >> 8)
						+ offX, (int) (this.ctrl2Y - camTop >> 8) + offY + 18);
			}
		}
	}

	/**
	 * Ignored once kinds 1 and 2 reach their death rows or dissolve sprite. Otherwise it turns a
	 * base row into its directional variant and restarts only when the row changes, flags are
	 * given or the animation is frozen.
	 */
	public final void playAnim(int anim, int flags) {
		if (this.kind == 2 && (this.action >= 45 || this.sprite == Game.sprites[15] && anim > 0) || this.kind == 1
				&& (this.action == 59 || this.sprite == Game.sprites[15] && anim > 0)) return;
		if (anim >= 0) {
			if (this.facing >= 0) this.heading = this.facing;
			if (this.kind != 2 && this.kind != 1 || this.sprite != Game.sprites[15]) {
				if (this.kind == 7) {
					if (this.aimIndex >= 0) this.dirIndex = this.aimIndex;
					if (this.dirIndex >= 0 && this.dirIndex < 16) {
						this.mirrorY = false;
						this.mirrorX = false;
						if (this.dirIndex > 8) {
							anim += 16 - this.dirIndex;
							this.mirrorX = true;
						}
						else anim += this.dirIndex;
					}
				}
				else if (this.heading >= 0 && this.heading < 8) {
					this.mirrorY = false;
					this.mirrorX = false;
					// Five-direction rows: heading 6 on anim 12 gives row start 10 + (8 - 6) = 12,
					// mirrored.
					if (anim <= actionRanges[this.kind * 2]) {
						int rowStart = anim / 5 * 5;
						if (this.heading > 4) {
							anim = rowStart + (8 - this.heading);
							this.mirrorX = true;
						}
						else anim = rowStart + this.heading;
					}
					else if (anim <= actionRanges[this.kind * 2 + 1]) {
						// Three-direction rows begin after actionRanges[kind * 2]. For kind 2,
						// anim 53 becomes 53 at heading 0, 54 at headings 1..3 and 5..7 (mirrored
						// for 5..7), and 55 at heading 4.
						anim = actionRanges[this.kind * 2] + (anim - actionRanges[this.kind * 2] - 1) / 3 * 3 + 1;
						if (this.heading > 4) {
							++anim;
							this.mirrorX = true;
						}
						else anim += this.heading >> 1;
					}
				}
			}
			if (anim != this.action || flags != 0 || this.frameTimer == -1) this.startAnim(anim, flags);
		}
	}

	public final void startAnim(int anim, int flags) {
		// Flag 2 freezes on the chosen frame, flag 1 makes advanceFrame hold the last frame, and
		// flag 4 starts at the last step.
		this.frameTimer = (flags & 2) != 0 ? -1 : 0;
		this.looping = (flags & 1) != 0;
		this.finished = false;
		this.action = anim;
		this.step = 0;
		if ((flags & 4) != 0) this.step = this.sprite.points[this.action].length / 2 - 1;
		this.frame = this.sprite.points[this.action][this.step * 2] & 255;
		this.frameDuration = this.sprite.points[this.action][this.step * 2 + 1];
		this.updateFrame();
	}

	public final void advanceFrame() {
		if (this.sprite == null || this.sprite.points == null) return;
		if (this.frameTimer < 0 || this.frame == -1) return;
		++this.frameTimer;
		if (this.frameTimer < this.frameDuration) return;
		this.finished = false;
		++this.step;
		// On a holding animation the step stays on the last frame and finished is raised again on
		// every frame; otherwise it wraps to step 0.
		if (this.step >= this.sprite.points[this.action].length / 2) {
			if (this.looping) --this.step;
			else this.step = 0;
			this.finished = true;
		}
		this.frame = this.sprite.points[this.action][this.step * 2] & 255;
		this.frameDuration = this.sprite.points[this.action][this.step * 2 + 1];
		this.frameTimer = 0;
		this.updateFrame();
	}

	// Approximate distance (octagonal estimate).
	public final int distance(int tx, int ty) {
		// Adds 110/256 of min squared over max to the larger axis. x = y = 1000 gives 1000 + 429 =
		// 1429, against the exact 1414.
		int x = tx - this.posX;
		int y = ty - this.posY;
		if (x < 0) x = -x;
		if (y < 0) y = -y;
		if (y >= x) {
			if (y == 0) return 0;
			return y + (int) ((long) x * x * 110 / y >> 8);
		}
		if (x == 0) return 0;
		return x + (int) ((long) y * y * 110 / x >> 8);
	}

	public final void setHeading(int tx, int ty, boolean diagonal) {
		int x = tx - this.posX;
		int y = ty - this.posY;
		// Ratios are scaled by 128. Diagonals use 309 (tan 67.5° times 128) and the cardinal-only
		// test 128 (45°); kind 7 splits 16 ways with 643 and 191. Facing 0 is toward negative Y
		// and the values go clockwise.
		int ratioX = x == 0 ? 0 : (y << 7) / x;
		int ratioY = y == 0 ? 0 : (x << 7) / y;
		if (x == 0 && y == 0) return;
		if (this.kind == 7) {
			if (x != 0 && ratioX <= 643 && ratioX >= -643) {
				if (y != 0 && ratioY <= 643 && ratioY >= -643) {
					if (ratioX > 191) this.aimIndex = x > 0 ? 7 : 15;
					else if (ratioX < -191) this.aimIndex = x > 0 ? 1 : 9;
					else if (ratioY > 191) this.aimIndex = y > 0 ? 5 : 13;
					else if (ratioY < -191) this.aimIndex = y > 0 ? 11 : 3;
					else this.aimIndex = x > 0 ? y > 0 ? 6 : 2 : y > 0 ? 10 : 14;
				}
				else this.aimIndex = x > 0 ? 4 : 12;
			}
			else this.aimIndex = y > 0 ? 8 : 0;
			// Near a sector border, keep the current direction.
			if (x > 0 && (ratioX > 602 && ratioX < 691 && (this.dirIndex == 7 || this.dirIndex == 8) || ratioX > 186 && ratioX < 197
					&& (this.dirIndex == 6 || this.dirIndex == 7) || ratioY > 186 && ratioY < 197 && (this.dirIndex == 5 || this.dirIndex == 6)
					|| ratioY > 602 && ratioY < 691 && (this.dirIndex == 4 || this.dirIndex == 5) || ratioY < -602 && ratioY > -691
					&& (this.dirIndex == 3 || this.dirIndex == 4) || ratioY < -186 && ratioY > -197 && (this.dirIndex == 2 || this.dirIndex == 3)
					|| ratioX < -186 && ratioX > -197 && (this.dirIndex == 1 || this.dirIndex == 2) || ratioX < -602 && ratioX > -691
					&& (this.dirIndex == 0 || this.dirIndex == 1))
					|| x < 0 && (ratioX > 602 && ratioX < 691 && (this.dirIndex == 15 || this.dirIndex == 0) || ratioX > 186 && ratioX < 197
					&& (this.dirIndex == 14 || this.dirIndex == 15) || ratioY > 186 && ratioY < 197 && (this.dirIndex == 13 || this.dirIndex == 14)
					|| ratioY > 602 && ratioY < 691 && (this.dirIndex == 12 || this.dirIndex == 13) || ratioY < -602 && ratioY > -691
					&& (this.dirIndex == 11 || this.dirIndex == 12) || ratioY < -186 && ratioY > -197 && (this.dirIndex == 10 || this.dirIndex == 11)
					|| ratioX < -186 && ratioX > -197 && (this.dirIndex == 9 || this.dirIndex == 10) || ratioX < -602 && ratioX > -691
					&& (this.dirIndex == 8 || this.dirIndex == 9)))
				this.aimIndex = this.dirIndex;
		}
		if (diagonal) {
			// For x = 1000, y = -800: ratioX -102 and ratioY -160 are both within range, so facing
			// is 1; with y = -300, ratioY -426 is out of range and facing is 2.
			if (x != 0 && ratioX <= 309 && ratioX >= -309) {
				if (y != 0 && ratioY <= 309 && ratioY >= -309) {
					if (x > 0) {
						this.facing = (byte) (y > 0 ? 3 : 1);
						return;
					}
					this.facing = (byte) (y > 0 ? 5 : 7);
					return;
				}
				this.facing = (byte) (x > 0 ? 2 : 6);
				return;
			}
			this.facing = (byte) (y > 0 ? 4 : 0);
			return;
		}
		if (x != 0 && ratioX <= 128 && ratioX >= -128) {
			this.facing = (byte) (x > 0 ? 2 : 6);
			return;
		}
		this.facing = (byte) (y > 0 ? 4 : 0);
	}

	// Turns the wanted facing one step toward the current heading every other call.
	public final void nudge() {
		// When the facing differs from the heading, facing is set to one step from heading toward
		// it, on even counts only; an opposite facing stays opposite.
		int turn;
		if ((turn = (this.facing + 8 - this.heading) % 8) != 0 && this.counter % 2 == 0)
			this.facing = (byte) ((this.heading + 8 + (turn == 4 ? 4 : turn < 4 ? 1 : -1)) % 8);
		++this.counter;
	}

	/**
	 * Sets the velocity for one tick toward the point, scaled to speed along the octagonal
	 * distance, and returns true when the point will be reached this tick. With dx 10000, dy 0 and
	 * speed 1024, velX is 1024.
	 */
	public final boolean moveTowards(int tx, int ty) {
		int dy = ty - this.posY;
		int dx = tx - this.posX;
		int displacement = this.distance(tx, ty);
		boolean isWithinReach = false;
		if (displacement == 0) {
			this.velY = 0;
			this.velX = 0;
			return true;
		}
		if (player != this) this.setHeading(tx - this.velX, ty - this.velY, true);
		if (displacement <= this.speed) {
			this.velX = dx;
			this.velY = dy;
			isWithinReach = true;
		}
		else {
			this.velX = dx * this.speed / displacement;
			this.velY = dy * this.speed / displacement;
		}
		return isWithinReach;
	}

	// Steps along the line and stops at the first tile of at least the given type.
	public final boolean castRay(int x, int y, int cell, boolean fromSelf) {
		int rayX = fromSelf ? this.posX : x;
		int rayY = fromSelf ? this.posY : y;
		int distance = this.distance(x, y);
		if (0 == distance) return false;
		int stepX = (fromSelf ? x - this.posX : this.posX - x) * 1024 / distance;
		int stepY = (fromSelf ? y - this.posY : this.posY - y) * 1024 / distance;
		int steps = distance / 1024;
		for (int i = 0; i < steps; ++i) {
			rayX += stepX;
			rayY += stepY;
			if (Game.tileAt(rayX >> 12, rayY >> 12) >= cell && (cell != 4 && cell != 5 || steps - i >= 8)) {
				this.aimX = rayX;
				this.aimY = rayY;
				return true;
			}
		}
		this.aimX = x;
		this.aimY = y;
		return false;
	}

	public static final void updateCamera(boolean snap) {
		// Centres the 208 by 160 pixel window between player and leader, 18 pixels higher. Limits
		// set this frame by barrier triggers apply once and are discarded.
		int newLeft = player.posX + leader.posX - 53248 >> 1;
		int newTop = player.posY - 4608 + leader.posY - 40960 >> 1;
		if (Game.actorsActive && scrollLimits != null) {
			if (scrollLimits[0] > 0 && newLeft < scrollLimits[0]) newLeft = scrollLimits[0];
			if (scrollLimits[1] > 0 && newTop < scrollLimits[1]) newTop = scrollLimits[1];
			if (scrollLimits[2] > 0 && newLeft + 53248 > scrollLimits[2]) newLeft = scrollLimits[2] - 53248;
			if (scrollLimits[3] > 0 && newTop + 40960 > scrollLimits[3]) newTop = scrollLimits[3] - 40960;
			scrollLimits = null;
		}
		if (snap) {
			camLeft = newLeft;
			camTop = newTop;
			Game.forceRedraw = true;
		}
		else {
			// Smooth follow moves by clampStep. The result is clamped to the map through clamp's
			// base-plus-span form, giving 0 to map size minus the screen size.
			camLeft += clampStep(newLeft - camLeft);
			camTop += clampStep(newTop - camTop);
		}
		camLeft = clamp(camLeft, 0, Game.mapPixelWidthFine - 53248);
		camTop = clamp(camTop, 0, Game.mapPixelHeightFine - 40960);
		camRight = camLeft + 53248;
		camBottom = camTop + 40960;
	}

	/**
	 * At 20 pixels or more the step is 5 pixels, from 5 pixels on it is a quarter plus 1 pixel,
	 * and above 1 pixel it is 1 pixel; all are truncated to whole pixels. A lag of 3000 gives 1006
	 * and then 768.
	 */
	private final static int clampStep(int lag) {
		int sign;
		if (lag > 0) sign = 1;
		else if (lag == 0) sign = 0;
		else sign = -1;
		int amount;
		if ((amount = lag * sign) >= 5120) amount = 1280;
		else if (amount >= 1280) amount = amount / 4 + 256;
		else if (amount > 256) amount = 256;
		return (amount >> 8 << 8) * sign;
	}

	public final void hit(Unit source, int damage) {
		// Nothing happens while disabled, invulnerable, dead or when damage is below
		// attackCooldown.
		if (!this.disabled && this.invulnerable <= 0 && damage >= this.attackCooldown && this.health > 0) {
			int loss = damage - this.attackCooldown;
			int state = this.action;
			int deathState = this.action;
			switch (this.kind) {
			case 1:
				// Kind 1 takes no damage under cheat bit 256 and half damage on map tile type 1.
				// It flinches only from the idle group (0..4) or rows 45..49; groups 20 and 35..39
				// ignore hits completely, and other rows take damage without flinching.
				if ((Game.cheatFlags & 256) != 0) loss = 0;
				else if ((Game.mapData[(this.posY >> 12) * Game.mapWidth + (this.posX >> 12) << 1] & 31) == 1) loss /= 2;
				if (this.action / 5 * 5 != 20 && (this.action < 35 || this.action > 39)) {
					if (this.action / 5 * 5 != 0 && (this.action < 45 || this.action > 49)) state = -1;
					else if (source.kind == 12) {
						this.setHeading(source.posX, source.posY, false);
						this.heading = this.facing;
						state = 35;
					}
					else if (this.action / 5 * 5 == 0) state = 20;
					else state = 50;
					this.invulnerable = 24;
					deathState = 59;
					if (this == player) {
						comboCount = 0;
						comboTimer = 0;
						Game.flashTimer = 8;
					}
					break;
				}
				return;
			case 2:
				this.invulnerable = 3;
				state = 15;
				deathState = 45;
				break;
			case 3:
				state = this.action;
				if (this.subType == 3) {
					comboCount = 0;
					comboTimer = 0;
					Game.flashTimer = 8;
					if ((Game.cheatFlags & 256) != 0) loss = 0;
					deathState = 0;
					break;
				}
				deathState = 22;
				break;
			default:
				break;
			}
			// Once help is accepted (gameOver), damage is doubled for everything but kind 1 and kind 3 subType 3.
			if (Game.gameOver && (this.kind != 3 || this.subType != 3) && this.kind != 1) loss <<= 1;
			this.health -= loss;
			// Death stops the unit and picks a death row per kind. Kind 1 death ends the level,
			// kills scored by sources other than kinds 0 and 15 add points, and some sources
			// switch the victim to the dissolve sprite 15.
			if (this.health <= 0) {
				this.health = 0;
				this.velY = 0;
				this.velX = 0;
				if (this.kind == 1) {
					if (source.kind == 10 && (source.action == 14 || source.action == 23) || source.kind == 15) {
						deathState = 0;
						this.sprite = Game.sprites[15];
						this.sprite.initImage();
					}
					Game.levelEnding = true;
				}
				else if (this.kind == 2) {
					if (this.subType == 1) {
						if (0 != source.kind && 15 != source.kind) addScore(1);
					}
					else if (0 != source.kind && 15 != source.kind) addScore(0);
					if (this.subType == 4) this.spawnChild(12, 0, -1);
					else if (source.kind == 10 && source.action == 14 || source.kind == 12 && source.threat.kind == 5 || source.kind == 15) {
						deathState = 0;
						if (this.owner != null) this.owner.release();
						this.owner = null;
						this.sprite = Game.sprites[15];
						this.sprite.initImage();
					}
					this.setHeading(source.posX, source.posY, true);
				}
				else if (this.kind == 3) {
					if (this.subType != 3 && 0 != source.kind && 15 != source.kind) addScore(2);
					this.heading = this.owner.heading;
				}
				else if (this.kind == 5) {
					deathState = this.action + 1;
					if (this.action == 20) this.spawnChild(12, 0, -1);
				}
				else if (this.kind == 8) {
					deathState = 0;
					if (0 != source.kind && 15 != source.kind) addScore(4);
					this.active = false;
					scratch = this.spawnChild(12, 0, -2);
					scratch.lockedOn = true;
					scratch = null;
				}
				else if (this.kind == 4) {
					if (this.action == 0) {
						deathState = 1;
						this.markTiles(false);
						if (0 != source.kind && 15 != source.kind) addScore(3);
						Game.showLaser = false;
					}
					else if (this.action == 2) deathState = 3;
				}
				else if (this.kind == 6) {
					if (this.action == 0) deathState = 1;
					else if (this.action == 3) deathState = 4;
				}
				else if (this.kind == 15) deathState = this.action;
				if (3 == this.kind && 0 == deathState) {
					this.playAnim(deathState, 0);
					this.owner.disabled = true;
					return;
				}
				// Death rows are held on their last frame by flag 1. A kind 3 unit dying into row
				// 0 instead disables its owner.
				this.playAnim(deathState, 1);
				return;
			}
			// Survivors of kinds other than 1 and 2 do not flinch; kind 3 only makes its owner
			// play row 5, and subType 3 does so only below half health.
			if (this.kind != 1 && this.kind != 2) {
				if (this.kind == 3 && (this.subType != 3 || this.health < this.maxHealth / 2)) this.owner.playAnim(5, 0);
				return;
			}
			if (this.kind == 1 && (source.kind == 10 && source.action == 14 || source.kind == 15)) this.spawnChild(13, 2, 0);
			this.playAnim(state, 0);
			this.velY = 0;
			this.velX = 0;
			return;
		}
	}

	// Kills other than kind 4 build a combo that resets after 40 frames without a kill.
	public static final void addScore(int type) {
		// rankBase grows by twice the base points regardless of combo, so getRank compares the
		// gained score with a fixed share of what was killed.
		int pts = pointValues[type];
		rankBase += 2 * pts;
		if (type != 4) {
			if (Game.frameCount > 40 + comboTime) {
				comboCount = 0;
				comboTimer = 0;
			}
			comboTime = Game.frameCount;
			// Successive kills give multipliers 1, 2, 4, 6, 8 and so on up to 16; the third quick
			// kind 2 kill scores 30 * 4 = 120.
			++comboCount;
			if (comboCount > 2) ++comboCount;
			if (comboCount > 16) comboCount = 16;
			pts *= comboCount;
		}
		score += pts;
		// Level rises when the score reaches levelUpScores[level] * 800; at most one level per call, up
		// to 4.
		if (PlayerUnit.level < 4 && score >= PlayerUnit.levelUpScores[PlayerUnit.level] * 800) {
			++PlayerUnit.level;
			Game.playMusic(4);
			PlayerUnit.applyLevel();
		}
	}

	// Adds the level-end bonus, saves with it, then restores score and level.
	public static final void finishRun() {
		// With 1000 gained at rank 2 (40%), 20 health, 3 arrows and 2 coins, the bonus is 400 +
		// 200 + 120 + 60 = 780.
		lastGain = (score - startScore) * rankMultipliers[getRank()] / 100;
		lastGain += player.health * 10;
		lastGain += player.arrows * 40;
		lastGain += player.coins * 30;
		int savedScore = score;
		byte savedLevel = PlayerUnit.level;
		score += lastGain;
		// The save is written as if the next level had started, then the index, score and level
		// are put back and state 13 is entered.
		Game.levelIndex++;
		if (PlayerUnit.level < 4 && score >= PlayerUnit.levelUpScores[PlayerUnit.level] * 800) ++PlayerUnit.level;
		Game.saveLevel(true, false);
		if (Game.levelIndex == 1) Game.bestRank = 7;
		Game.saveScore(true);
		PlayerUnit.level = savedLevel;
		Game.levelIndex--;
		score = savedScore;
		Game.gameState = 13;
		Game.stateCounter = 0;
	}

	/**
	 * With rankBase 600 and 1000 gained: above 900 (150%) but within 1200 (200%), so the rank is
	 * 2.
	 */
	public static final byte getRank() {
		int gained;
		if ((gained = score - startScore) <= rankBase) return 4;
		if (gained <= rankBase * 150 / 100) return 3;
		if (gained <= rankBase * 2) return 2;
		if (gained <= rankBase * 3) return 1;
		return 0;
	}

	public final boolean isLarge() {
		// True in rows 40..55, in group 25 from step 4 on, and in rows 60 and up.
		if (this.action >= 40 && this.action <= 55 || this.action / 5 * 5 == 25 && this.step >= 4 || this.action >= 60) return true;
		return false;
	}

	// Alerts nearby idle units (once) and turns them toward the disturbance.
	public final void alertUnits() {
		// The static flag is not reset here, so this runs once until other code clears it. Other
		// callers pass only with randomRange(0, 100) <= 20, a 21 in 101 chance.
		if (!alerted && (this == player || 3 == this.kind || 12 == this.kind || randomRange(0, 100) <= 20)) {
			alerted = true;
			for (int j = Game.layerStart[2]; j < Game.layerStart[4]; ++j) {
				scratch = Game.actorsSorted[j];
				// Each on-screen unit in layers 2 and 3 not already locked on and not in rows 5..9
				// turns toward the quarry, the quarry's quarry, or this unit.
				if (!scratch.lockedOn && (scratch.action < 5 || scratch.action > 9) && Game.isOnScreen(scratch.slot)) {
					scratch.lockedOn = true;
					int lookX;
					int lookY;
					if (this.subType != 1 && this.quarry != null) {
						lookX = this.quarry.posX;
						lookY = this.quarry.posY;
					}
					else if (this.quarry != null && this.quarry.quarry != null) {
						lookX = this.quarry.quarry.posX;
						lookY = this.quarry.quarry.posY;
					}
					else {
						lookX = this.posX;
						lookY = this.posY;
					}
					scratch.setHeading(lookX, lookY, true);
					if (scratch.kind == 2) scratch.playAnim(0, 0);
					else if (scratch.action < 18 && scratch.subType <= 1) {
						scratch.counter = 1;
						scratch.nudge();
						scratch.playAnim(10, 0);
						scratch.lockedOn = scratch.heading == scratch.facing;
					}
				}
				scratch = null;
			}
			return;
		}
	}

	// Marks (or clears) the tiles under the hit box as blocked.
	public final void markTiles(boolean locked) {
		int pixelX = this.posX >> 8;
		int pixelY = this.posY >> 8;
		int left = pixelX + this.hitBox[0];
		int top = pixelY + this.hitBox[1];
		int right = pixelX + this.hitBox[2];
		int bottom = pixelY + this.hitBox[3];
		int mapW = Game.mapPixelWidth;
		int mapH = Game.mapPixelHeight;
		if (left < 0) left = 0;
		if (top < 0) top = 0;
		if (right > mapW) right = mapW;
		if (bottom > mapH) bottom = mapH;
		// Tiles are 16 pixels and map cells are two bytes, the low five bits of the first holding
		// the tile type.
		int firstCol = left >> 4;
		int firstRow = top >> 4;
		int lastCol = right >> 4;
		int lastRow = bottom >> 4;
		byte[] tiles = Game.mapData;
		for (int y = firstRow; y <= lastRow; ++y)
			for (int x = firstCol; x <= lastCol; ++x) {
				int cell;
				if ((cell = y * Game.mapWidth + x << 1) >= 0 && cell < tiles.length) {
					if (locked) {
						// Locking replaces only types below 3, with 7 for kind 6 actions 0 and 3
						// and 5 otherwise. Clearing turns only 5 and 7 back into 2, and the upper
						// three bits are kept both ways.
						if ((tiles[cell] & 31) < 3) {
							tiles[cell] &= 224;
							if (this.kind == 6 && (this.action == 0 || this.action == 3)) tiles[cell] |= 7;
							else tiles[cell] |= 5;
						}
					}
					else if ((tiles[cell] & 31) == 5 || (tiles[cell] & 31) == 7) {
						tiles[cell] &= 224;
						tiles[cell] |= 2;
					}
				}
			}
	}

	/**
	 * Limits value to [base, base + range]. A negative range is turned into [base + range, base];
	 * clamp(x, 100, -50) yields 50..100.
	 */
	public static final int clamp(int value, int base, int range) {
		if (range < 0) {
			base += range;
			range = -range;
		}
		if (value < base) value = base;
		else if (value > base + range) value = base + range;
		return value;
	}

}
