/*
 * Runs a single-canvas game: a thread started by the constructor calls renderFrame about every 80
 * ms, which dispatches on gameState to draw one screen or advance play, then latches the keys
 * gathered by the event callbacks for the next frame. Resource files are read once into byte blobs
 * during the startup states and later sliced with openChunk and closeChunk, which share
 * currentStream, offsetTable and chunkSize, so only one chunk can be open at a time. During play,
 * actors live in fixed-point map coordinates with 8 fractional bits; they are spawned from and
 * retired to records in levelData, depth-sorted and drawn over a wrapping tile cache, and the HUD
 * and message strip are drawn on top. Scores and progress go to two record stores, while a
 * checkpoint and a levelData snapshot stay in memory so restartLevel can rebuild the stage.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class Game extends GameCanvas implements Runnable {
	/**
	 * When false, updateActors ticks only kind-10 actors and hides actors of kind 0 and 13;
	 * blocking messages, cutscenes and level endings clear it to freeze play.
	 */
	public static boolean actorsActive = true;
	public static byte levelIndex;
	/**
	 * General counter reused per state: dialog reveal (0 to 40, then 50 or 80), fade wipe width,
	 * credits page timer and name-cursor blink.
	 */
	public static int stateCounter;
	public static byte[] levelData;
	/**
	 * Ranges 0 to 5 for the letterbox bars and the HUD slide (step*30/4 pixels down); only the
	 * level-ending branch pushes it past 5, and reaching 41 there sets stageDone.
	 */
	public static int transitionStep;
	public static int savedTransitionStep;
	public static Unit playerRef;
	public static byte[][] sceneBlocks;
	public static int sceneBlockCount;
	public static int shakeX;
	public static int shakeY;
	public static BIA MainMIDlet;
	/**
	 * Cleared by state 9 or by accepting a quit in state 21; run then leaves its loop and destroys
	 * the MIDlet.
	 */
	private static boolean running = true;
	public static int frameCount;
	public static long gameTime;
	public static Graphics g;
	public static DirectGraphics gDG;
	public static byte gameState;
	/**
	 * Compared with gameState at the start of each frame to detect a screen switch and set
	 * stateChanged.
	 */
	public static byte prevGameState;
	/**
	 * State that the confirmation screen (21) returns to when the back key is pressed.
	 */
	private static byte returnState;
	/**
	 * State that the confirmation screen switches to when the accept key is pressed.
	 */
	private static byte pendingState;
	/**
	 * Top y of the paged text in state 6; 41 lines the first row up just under the clip that
	 * starts at y 40.
	 */
	private static int menuScrollY = 41;
	static byte menuSelection;
	static byte optionIndex;
	static byte replyIndex;
	static byte toggleIndex;
	/**
	 * Checked by playMusic for both music tracks and effects; sfxOn instead gates queueing of
	 * messages with a type below 20.
	 */
	static boolean musicOn = true;
	static boolean sfxOn = true;
	static boolean stageDone;
	static boolean levelEnding;
	/**
	 * True for a frame after a state switch or any key press; screens that repaint only on input
	 * test it, and renderFrame keeps it one more frame after a cursor nudge so the cursor is
	 * redrawn at rest.
	 */
	static boolean stateChanged;
	public static byte retryCount;
	public static boolean gameOver;
	public static boolean showNewScore = false;
	private static int hiddenMenuItem = 1;
	private static String statusText;
	public static int cheatFlags = 0;
	private static boolean comboActive;
	private static boolean[] cheatEnabled = new boolean[] { false, false, false, false };
	/**
	 * Each row lists the key bits, from mapKey, that must follow key code 35: codes 49,50,51 /
	 * 51,50,49 / 55,56,57 / 57,56,55; the first key pressed picks the row.
	 */
	private int[][] comboSequences = { { 0x100, 0x200, 0x400 }, { 0x400, 0x200, 0x100 }, { 0x4000, 0x8000, 0x10000 }, { 0x10000, 0x8000, 0x4000 } };
	private int comboCount = comboSequences.length;
	/**
	 * Row of comboSequences being matched, or -1 until the first key after key code 35 picks one;
	 * comboStep is the position within that row.
	 */
	private static int comboIndex = -1;
	private static int comboStep = 0;
	/**
	 * Set when a stage starts or restarts so updateActors runs drawFadeWipe in the opening
	 * direction until stateCounter drops below 0.
	 */
	private static boolean wipeOpening;
	/**
	 * Indexed by levelIndex to choose which frame of cinematic set 0 is copied into image slot 27
	 * while a stage loads.
	 */
	public static final int[] stageFrameOffsets = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static int introStep;
	private static String hintText;
	private static int menuMoveDir;
	static byte highlightIndex;
	/**
	 * Maps levelIndex 0 to 8 to the group number shown on stage cards; group g selects titleImage
	 * images[32 + g - 1].
	 */
	private static final byte[] stageGroup = new byte[] { 1, 1, 1, 1, 2, 2, 2, 3, 3 };
	/**
	 * Ten x,y pairs; pair i sits at indices 2i and 2i+1, and pair 9 at (-100,-100) draws a marker
	 * off screen.
	 */
	private static final short[] spriteCoords = { 64, 64, 64, 64, 144, 64, 144, 64, 52, 64, 104, 64, 156, 64, 64, 64, 144, 64, -100, -100 };
	/**
	 * Two pair indices per level for the frame-10 markers on the stage card and results screen; an
	 * index of 9 selects the off-screen pair.
	 */
	private static final byte[] spriteIndexMap = { 9, 9, 9, 9, 1, 9, 1, 9, 9, 9, 4, 9, 4, 5, 9, 9, 7, 9 };
	private static int tickStep;
	private static boolean bonusDone;
	private static byte[] metrics1;
	private static byte[] metrics2;
	/**
	 * Maps code points 191 to 255 (offset by 191) to glyph numbers, to which drawText adds 30
	 * before indexing metrics1 or drawing.
	 */
	private static final byte[] charMap = { 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 88, 89, 90, 91, 92, 93, 94, 0, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 0, 126, 127 };
	/**
	 * accentChars1 and accentChars2 are parallel lists of extra characters; the glyph for the
	 * entry at position k is accentMap1[k] or accentMap2[k].
	 */
	static final char[] accentChars1 = { '\u010c', '\u010e', '\u011a', '\u0147', '\u0158', '\u0160', '\u0164', '\u016e', '\u017d', '\u00dd' };
	static final char[] accentChars2 = { '\u010d', '\u010f', '\u011b', '\u0148', '\u0159', '\u0161', '\u0165', '\u016f', '\u017e', '\u00fd' };
	static final int[] accentMap1 = { 34, 35, 36, 45, 49, 50, 51, 52, 57, 56 };
	static final int[] accentMap2 = { 66, 67, 68, 77, 81, 82, 83, 84, 89, 88 };
	/**
	 * Written by drawText: the y just after the last "^^" gap that still fits on the page, used by
	 * callers to start the next page there.
	 */
	private static int breakY;
	/**
	 * Set by drawText when a paragraph that began on the page runs past its bottom, so the caller
	 * blacks out the cut-off part and scrolls by breakY.
	 */
	private static boolean pageOverflow;
	/**
	 * Request flags for drawHud: a value of 2 or more repaints the whole bottom bar (and is
	 * reduced by 2), a value of 1 repaints the right panel; 3 asks for both.
	 */
	public static int redrawMode;
	private static int lastHealth;
	private static byte lastEquip;
	private static int idleTimer;
	/**
	 * Packed right-panel value: the low 9 bits are the number shown and the upper bits hold
	 * arrows+1, shown as "/arrows"; compared with lastHudValue to skip unchanged redraws.
	 */
	public static int hudValue;
	public static int lastHudValue;
	public static int flashTimer;
	public static int lastPower;
	public static int lastScore;
	public static int blinkTimer;
	public static Unit effectActor;
	public static int flashColor;
	public static int flashFrames;
	/**
	 * Players 0 to 6 are built as MIDI and 7 to 13 as AMR by playMusicSlot; midiData keeps the
	 * bytes of players 0 to 5 so they can be rebuilt after stopMusic closes them.
	 */
	private static int soundSlots = 14;
	private static Player[] players;
	private static int lastMusicId;
	/**
	 * Last effect slot (7 or above) requested; playMusic uses it to decide whether a new effect
	 * may interrupt a running one.
	 */
	private static int queuedMusicId;
	private static int lastPlayingMusic;
	private static byte[][] midiData = new byte[6][];
	public static Unit[] actors;
	public static short renderCount;
	public static boolean paused;
	public static boolean showLaser;
	/**
	 * layerStart[n] is the first index in actorsSorted of actors whose kind reaches layerSizes[n];
	 * updateActors reads layerStart[6] to find the actors drawn with shadows.
	 */
	public static short[] layerStart = new short[7];
	public static final byte[] layerSizes = { 0, 1, 2, 3, 4, 16, 31 };
	public static int[] guideRects;
	/**
	 * Off-screen 104x160 canvas that the final level (index 9) fills with scrolling text; drawText
	 * targets it when flag 0x100000 is set.
	 */
	private static Image stageImage;
	private static Graphics stageGraphics;
	private static int cinemaY;
	/**
	 * fonts[0] draws normal text with metrics1 and fonts[1] draws the numeric font with metrics2.
	 */
	public static IndexedSprite[] fonts = new IndexedSprite[6];
	/**
	 * Image slot filled by loadStage for loading step j (2 to 5); entries 0 and 1 are not reached.
	 */
	public static final byte[] frameImageSlots = new byte[] { 0, 0, 27, 28, 29, 30 };
	static byte[] offsetTable;
	static int chunkSize;
	/**
	 * Whole resource files in the order of the file list in loadResourceIndex; each is nulled once
	 * parsed, except the map and scene blobs (2 and 4), which loadStage reopens per stage.
	 */
	static byte[][] resourceBlobs;
	static ByteArrayInputStream currentStream;
	/**
	 * Appended after the extraStrings names when numbering images, so these files become
	 * images[31] to images[35].
	 */
	public static String[] imageNames = { "/splash.png", "/bmap0.png", "/bmap1.png", "/bmap2.png", "/ending.png" };
	static byte[] lengthBuffer = new byte[4];
	public static String playerName;
	public static String[] strings;
	public static String[] extraStrings;
	public static SpriteSheet[] sprites;
	/**
	 * Slots 0 to 30 come from extraStrings names and 31 to 35 from imageNames; elsewhere image ids
	 * are offset by 130, so id 155 is slot 25, and slots 27 to 30 are replaced per stage by
	 * loadFrameImage.
	 */
	public static Image[] images = new Image[36];
	public static Image logoImage;
	public static Image titleImage;
	public static byte[][] cinematicFrames;
	/**
	 * First map column currently held in the tile cache; drawStageIntro also reuses it as the x of
	 * a sliding sprite.
	 */
	private static int tileCol;
	private static int tileRow;
	private static int tileColEnd;
	private static int tileRowEnd;
	public static boolean forceRedraw;
	public static Image tilesetA;
	public static Image tilesetB;
	public static int tilesPerRow;
	public static byte[] mapData;
	public static int tilesetIdA;
	public static int tilesetIdB;
	public static int mapWidth;
	public static int mapHeight;
	public static int mapPixelWidth;
	public static int mapPixelHeight;
	public static int mapPixelWidthFine;
	public static int mapPixelHeightFine;
	/**
	 * 224x176 ring buffer of 14x11 tiles, one tile wider and taller than the 208x160 view, so
	 * scrolling redraws only the newly exposed row or column.
	 */
	private static Image tileImage;
	private static Graphics tileGraphics;
	private static DirectGraphics tileDirect;
	/**
	 * Single-tile scratch image: a tile is copied here from its tileset so that DirectGraphics can
	 * draw it flipped into the cache.
	 */
	private static Image tileScratch = Image.createImage(16, 16);
	private static Graphics tileScratchGraphics = tileScratch.getGraphics();
	/**
	 * Per-frame draw list, the same length as actors; updateActors fills it, sorts it and nulls
	 * each entry after drawing.
	 */
	static Unit[] actorsSorted;
	/**
	 * Number of actor records in levelData; actors at indices below it come from level records,
	 * while the 30 slots above hold actors created at run time.
	 */
	public static int actorSlots;
	/**
	 * Offset in levelData of each record, where byte 0 is its length and byte 1 its kind.
	 */
	public static int[] actorOffsets;
	private static boolean[] actorFlags;
	static int stageTimer;
	/**
	 * Number of queued messages in the three-entry ring buffer whose oldest entry is at
	 * messageHead.
	 */
	public static byte stringCount;
	/**
	 * Frames the head message has been shown; 80 forces it to advance and 10 is enough when
	 * another message waits.
	 */
	public static byte messageDelay;
	protected static byte messageHead;
	protected static String[] messageQueue = new String[3];
	protected static byte[] messageTypes = new byte[3];
	/**
	 * Text of a type-17 message; messageLockBits, parsed from its 8 hex digits, is the key mask
	 * that dismisses it in renderFrame.
	 */
	public static String messageLock;
	public static int messageLockBits;
	private static boolean needsClear;
	private static int msgSpriteId;
	private static int msgSpriteFrame;
	private static String messageText;
	/**
	 * Keys currently held; pressedKeys and releasedKeys hold only the edges latched for the
	 * current frame, in the bit layout returned by mapKey.
	 */
	public static int heldKeys;
	public static int pressedKeys;
	public static int releasedKeys;
	public static int lastKeyCode = -1;
	/**
	 * Edges collected by keyPressed and keyReleased on the event thread since the last latch.
	 */
	public static int pendingPress;
	public static int pendingRelease;
	static RecordStore saveStore = null;
	public static byte bestRank;
	/**
	 * Seven 10-byte rows (a 4-byte big-endian score, then 6 name bytes) followed by the rank of
	 * the latest entry at byte 70.
	 */
	static byte[] scoreRecord = new byte[71];
	/**
	 * Saved run: stage index, player level, 4-byte score, then 6 name bytes.
	 */
	static byte[] levelRecord = new byte[12];
	/**
	 * In-memory checkpoint: 4-byte score, locked slot, boost kind, and a level byte whose bits
	 * 0x40 and 0x20 record active boosts.
	 */
	static byte[] checkpointRecord = new byte[7];
	static byte[] levelBackup;
	private static char[] nameChars = new char[6];
	private static char[] displayName = new char[6];
	private static int nameCursor;
	private static long nameInputTime = 0L;
	public static int nameRepeatKey = 0;
	private static boolean nameDirty = false;
	/**
	 * Start letter of each numeric key's group for name entry; the next entry bounds the cycle, so
	 * key code 50 cycles A to C and key code 57 cycles W to Z.
	 */
	private static final char[] nameAlphabet = { 'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '[' };

	public Game(BIA mid) {
		// MainMIDlet is set before the thread starts because run destroys it on exit.
		super(false);
		setFullScreenMode(true);
		MainMIDlet = mid;
		Display.getDisplay(MainMIDlet).setCurrent(this);
		new Thread(this).start();
	}

	public final void run() {
		// One frame per pass: render into the off-screen buffer, flush it, then wait.
		while (running) {
			gameTime = System.currentTimeMillis();
			renderFrame(getGraphics());
			flushGraphics();
			// Yields until 80 ms have passed since the frame began; a frame that already took
			// longer starts the next one at once.
			do {
				Thread.yield();
			} while (System.currentTimeMillis() < gameTime + 80L);
		}
		// Reached only after running is cleared by state 9 or by a confirmed quit.
		MainMIDlet.destroyApp(true);
		MainMIDlet = null;
	}

	public final void renderFrame(Graphics gr) {
		// Any newly pressed key counts as a change, so screens that repaint only on change also
		// repaint on input.
		if (prevGameState != gameState || 0 != pressedKeys) {
			prevGameState = gameState;
			stateChanged = true;
		}
		g = gr;
		// Both handles are refreshed each frame because the Graphics passed by run may differ from
		// frame to frame.
		gDG = DirectUtils.getDirectGraphics(g);
		updateState();
		// After a cursor move the cursor was drawn one pixel off in the move direction; keeping
		// stateChanged true repaints it at rest next frame.
		if (0 != menuMoveDir) {
			menuMoveDir = 0;
		} else {
			stateChanged = false;
		}
		// During play, pressing or holding any key in the lock mask dismisses the locked message
		// and resumes actors; latching is skipped for that frame, so pressedKeys keeps its value
		// and pending edges wait until the next frame.
		if (4 == gameState && 0 != ((pressedKeys | heldKeys) & messageLockBits)) {
			messageLockBits = 0;
			messageLock = null;
			messageDelay = 80;
			paused = false;
			actorsActive = true;
		} else {
			latchInput();
		}
		frameCount++;
	}

	public static final void collectGarbage() {
		System.gc();
	}

	public static final void setClipRect(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	private final void updateState() {
		int textEnd;
		switch (gameState) {
		// Startup: draws the logo, then loads one resource id per frame while a progress bar grows
		// by one pixel.
		case 0:
			if (logoImage == null) {
				try {
					logoImage = Image.createImage("/gameloft.png");
				} catch (Exception e) {
					return;
				}
			}
			if (0 == introStep) {
				clearScreen();
				setClipRect(g, 37, 88, 133, 32);
				g.drawImage(logoImage, 37, 47, 20);
				introStep++;
			} else if (introStep >= 1 && introStep < 53) {
				// Steps 1 to 52 pass ids 0 to 51; the strings (10) must load before the images (14
				// to 49), which take their file names from extraStrings.
				loadResource(introStep - 1);
				g.setColor(16777215);
				g.setColor(16089642);
				g.fillRect(79, 198, introStep - 1, 2);
				introStep++;
			} else if (introStep == 53) {
				gameState = 1;
				introStep = 1;
				collectGarbage();
				nameInputTime = System.currentTimeMillis();
			}
			break;
		case 1:
			// Each screen waits 3 seconds; a key press only repaints it, because the step advances
			// only when the redraw was caused by the timer.
			if (introStep == 1 && (System.currentTimeMillis() - nameInputTime > 3000L || stateChanged)) {
				clearScreen();
				fonts[0].selectPalette(0);
				drawText(strings[25], 0, 84, 208, 512);
				if (!stateChanged) {
					introStep++;
					nameInputTime = System.currentTimeMillis();
				}
			} else if (introStep == 2 && (System.currentTimeMillis() - nameInputTime > 3000L || stateChanged)) {
				clearScreen();
				setClipRect(g, 33, 43, 41, 41);
				g.drawImage(logoImage, 33, 43, 20);
				setClipRect(g, 74, 59, 102, 11);
				g.drawImage(logoImage, 32, 59, 20);
				setClipRect(g, 0, 0, 208, 208);
				fonts[0].selectPalette(0);
				drawText(strings[27], 0, 99, 208, 512);
				setClipRect(g, 53, 124, 102, 28);
				g.drawImage(logoImage, 12, 113, 20);
				if (!stateChanged) {
					introStep++;
					nameInputTime = System.currentTimeMillis();
				}
			} else if (introStep == 3) {
				if (System.currentTimeMillis() - nameInputTime > 3000L) {
					logoImage = null;
					gameState = 2;
					introStep = 0;
				}
			}
			collectGarbage();
			break;
		case 2:
			// Two timed text screens, then step 4 asks a two-way question; the soft key that
			// answers sets musicOn, so key bit 0x200000 turns music on and 0x100000 leaves it off.
			if (introStep == 0 || (introStep == 1 && stateChanged)) {
				clearScreen();
				g.setClip(0, 0, 208, 208);
				drawText(strings[26], 0, 24, 208, 512);
				if (!stateChanged) {
					introStep++;
					nameInputTime = System.currentTimeMillis();
				}
			} else if (introStep == 1 && System.currentTimeMillis() - nameInputTime > 3000L) {
				introStep++;
			} else if (introStep == 2 || (introStep > 2 && stateChanged)) {
				fonts[0].selectPalette(0);
				clearScreen();
				drawText(strings[56], 0, 81, 208, 512);
				if (!stateChanged) {
					introStep++;
				}
			} else if (introStep == 3) {
				if (logoImage == null) {
					try {
						logoImage = images[31];
					} catch (Exception e) {
						return;
					}
				}
				introStep++;
			}
			if (introStep == 4) {
				drawPrompt(46, 47, null);
				if ((pressedKeys & 0x100000) == 0 && (pressedKeys & 0x200000) == 0) {
					break;
				}
				musicOn = (pressedKeys & 0x200000) != 0;
				introStep = 0;
				gameState = 19;
				// Loads the high scores and any saved name and stage before the main menu is first
				// shown.
				saveScore(false);
				saveLevel(false, true);
				statusText = strings[129];
			}
			break;
		case 3:
			if (logoImage == null) {
				try {
					logoImage = images[31];
				} catch (Exception e) {
					return;
				}
			}
			// Main menu; it repaints only on input once the logo is available.
			playMusic(3);
			if (!stateChanged) {
				break;
			}
			returnState = 3;
			// Seven entries when a saved run exists (levelIndex 1 to 8), otherwise six, because
			// the entry at hiddenMenuItem is skipped.
			menuSelection = cycleIndex(levelIndex != 0 && levelIndex != 9 ? (byte) 7 : (byte) 6, menuSelection);
			drawLevelSelect();
			if ((pressedKeys & 0x201010) != 0) {
				playMusic(6);
				byte[] menuTargets = { 16, 18, 5, 8, 7, 6, 9 };
				// With no saved run, selections at or past hiddenMenuItem shift by one, so
				// selection 1 maps to menuTargets[2], state 5, not the continue target 18.
				gameState = levelIndex != 0 && levelIndex != 9 || menuSelection < hiddenMenuItem ? menuTargets[menuSelection] : menuTargets[menuSelection + 1];
				if (16 == gameState) {
					// A new name starts as "AAA" with the cursor on the fourth character.
					nameChars = new char[6];
					nameChars[0] = 'A';
					nameChars[1] = 'A';
					nameChars[2] = 'A';
					nameCursor = 3;
					break;
				} else if (18 == gameState) {
					saveLevel(false, true);
					break;
				} else if (8 == gameState) {
					saveScore(false);
					break;
				} else if (gameState == 6) {
					frameCount = -6;
					menuScrollY = 41;
					break;
				} else if (gameState == 7) {
					stateCounter = 0;
					break;
				} else if (9 == gameState) {
					returnState = 3;
					pendingState = gameState;
					gameState = 21;
				}
			}
			break;
		case 4:
			// Gameplay; key bit 0x200000 opens the pause menu except on the final level.
			if ((pressedKeys & 0x200000) != 0 && 9 != levelIndex) {
				playMusic(6);
				gameState = 11;
				optionIndex = 0;
				// comboTime is mirrored around frameCount on entering and leaving pause, which
				// shifts it by the paused time: 100 paused at frame 150 becomes 50, and resuming
				// at frame 200 gives 150.
				Unit.comboTime = frameCount - Unit.comboTime;
			}
			updateActors();
			if (stageDone) {
				// A finished stage goes to the failure/retry dialog, state 10, with its reveal
				// counter reset.
				transitionStep = 0;
				gameState = 10;
				stateCounter = 0;
				replyIndex = 0;
				playMusic(0);
			}
			if (levelIndex < 9) {
				sprites[29].paint(5, 5, 200, false, false);
			}
			break;
		case 5:
			// Toggles music or sound effects with the accept keys; the back key returns to the
			// calling screen and forces a full HUD repaint.
			if (!stateChanged) {
				break;
			}
			toggleIndex = cycleIndex((byte) 2, toggleIndex);
			if ((pressedKeys & 0x201010) != 0) {
				if (toggleIndex == 0) {
					musicOn = !musicOn;
					if (!musicOn) {
						// stopMusic acts on whichever player lastPlayingMusic names, so the two
						// calls stop the current track and then a looked-up effect if one started
						// meanwhile.
						stopMusic(14);
						stopMusic(queuedMusicId);
					}
				} else {
					sfxOn = !sfxOn;
				}
				playMusic(6);
			} else if (0 != (pressedKeys & 0x100000)) {
				gameState = returnState;
				redrawMode = 3;
			}
			drawOptions();
			break;
		case 6:
			// Pages through strings[28]; drawText reports where the text ended and where the last
			// paragraph gap that fits lies.
			clearScreen();
			breakY = 0;
			pageOverflow = false;
			setClipRect(g, 0, 40, 208, 120);
			fonts[0].selectPalette(0);
			textEnd = drawText(strings[28], 0, menuScrollY, 208, 512) >> 16;
			if (pageOverflow) {
				g.setColor(0);
				g.fillRect(0, breakY, 208, 16);
			}
			// The "more" label appears only when the text ends below y 161, the bottom of the
			// page.
			drawPrompt(48, textEnd <= 161 ? -1 : 52, strings[37]);
			if ((pressedKeys & 0x100000) != 0) {
				gameState = returnState;
			} else if ((pressedKeys & 0x200000) != 0 && textEnd > 161) {
				if (pageOverflow) {
					// Scrolls so the cut paragraph starts at the top: a gap at y 150 moves the
					// text up by 109, putting it at y 41; without a cut the page moves a full 120
					// pixels.
					menuScrollY -= breakY - 41;
				} else {
					menuScrollY -= 120;
				}
			}
			break;
		case 7:
			// Shows strings[29], and after key bit 0x200000 strings[30]; the back key returns and
			// resets the page.
			if (!stateChanged) {
				break;
			}
			if ((pressedKeys & 0x200000) != 0) {
				stateCounter = 1;
			}
			clearScreen();
			drawPrompt(48, 0 == stateCounter ? 52 : -1, strings[36]);
			setClipRect(g, 44, 45, 208, 208);
			fonts[0].selectPalette(0);
			drawText(strings[29 + stateCounter], 44, 46, 208, 256);
			if ((pressedKeys & 0x100000) != 0) {
				gameState = returnState;
				redrawMode = 3;
				stateCounter = 0;
			}
			break;
		case 8:
			// Score table; it repaints every frame while showNewScore is set so the new entry can
			// blink.
			if (!stateChanged && !showNewScore) {
				break;
			}
			String names = new String();
			String ranks = new String();
			String scores = new String();
			fonts[0].selectPalette(0);
			clearScreen();
			drawPrompt(48, -1, strings[105]);
			for (int rank = 0; rank < 7; rank++) {
				int score = 0;
				// Rebuilds the stored 4-byte big-endian score, masking each byte so sign extension
				// cannot leak into higher bits.
				score |= scoreRecord[rank * 10] << 24 & 0xff000000;
				score |= scoreRecord[rank * 10 + 1] << 16 & 0xff0000;
				score |= scoreRecord[rank * 10 + 2] << 8 & 0xff00;
				score |= scoreRecord[rank * 10 + 3] & 0xff;
				// The new entry at bestRank is omitted during the first half of each 1024 ms
				// cycle; its "^^" row break is still added so the columns stay aligned.
				if (!showNewScore || rank != bestRank || (System.currentTimeMillis() & 0x3ffL) < 512L) {
					for (int i = 4; i < 10; i++) {
						names += (char) scoreRecord[rank * 10 + i];
					}
					scores += score;
					ranks += (rank + 1) + ".";
				}
				names += "^^";
				scores += "^^";
				ranks += "^^";
			}
			drawText(ranks, 33, 51, 208, 256);
			drawText(names, 82, 51, 208, 256);
			drawText(scores, 153, 51, 208, 256);
			if ((pressedKeys & 0x100000) != 0) {
				showNewScore = false;
				stateCounter = 0;
				gameState = 19;
				releaseLevel(true);
				redrawMode = 3;
			}
			break;
		case 9:
			running = false;
			break;
		case 10:
			// Failure dialog; it animates every frame until stateCounter reaches 80, after which
			// it repaints only on input.
			if (!stateChanged && stateCounter == 80) {
				break;
			}
			stageDone = false;
			returnState = 10;
			if (stateCounter == 80) {
				replyIndex = cycleIndex((byte) 3, replyIndex);
			}
			if ((pressedKeys & 0x201010) != 0) {
				// stateCounter 40 waits for a key after the reveal; above 40 the player is
				// choosing an action.
				if (stateCounter >= 40) {
					playMusic(6);
				}
				if (stateCounter > 40) {
					if (stateCounter == 50) {
						gameOver = true;
					}
					hintText = null;
					// At 80, reply 0 restarts the stage and replies 1 and 2 go through the
					// confirmation screen to states 18 or 19; at 50, accepting restarts and sets
					// gameOver.
					if (0 != replyIndex && 50 != stateCounter) {
						if (1 == replyIndex) {
							returnState = gameState;
							pendingState = 18;
							gameState = 21;
							stateCounter = 0;
						} else if (2 == replyIndex) {
							returnState = gameState;
							pendingState = 19;
							gameState = 21;
						} else {
							returnState = gameState;
							pendingState = 9;
							gameState = 21;
						}
					} else {
						restartLevel();
					}
				} else if (stateCounter == 40) {
					stateChanged = true;
					// The first retry goes straight to the three-way menu (80); later ones show
					// the extra prompt (50) unless gameOver is already set, e.g. retryCount 1
					// becomes 2 and gives 50.
					stateCounter = gameOver || ++retryCount <= 1 ? 80 : 50;
				}
			} else if ((pressedKeys & 0x100000) != 0 && stateCounter == 50) {
				stateCounter = 80;
			}
			if (gameState == 10) {
				drawDialog();
			}
			break;
		case 11:
			if (!stateChanged) {
				break;
			}
			returnState = 11;
			// Hides the letterbox bars while paused; the step is restored when the menu is left
			// with a choice.
			if (0 != transitionStep) {
				savedTransitionStep = transitionStep;
				transitionStep = 0;
			}
			blinkTimer = 0;
			drawStats();
			optionIndex = cycleIndex((byte) 6, optionIndex);
			// Recomputed every frame the pause menu is repainted, from frameCount and a random
			// offset up to 15.
			Unit.player.ctrl2X = frameCount - Unit.randomRange(0, 15);
			if ((pressedKeys & 0x100000) != 0) {
				playMusic(6);
				needsClear = true;
				gameState = 4;
				redrawMode = 3;
				// Leaving pause mirrors comboTime again, undoing the shift applied when pause
				// opened.
				Unit.comboTime = frameCount - Unit.comboTime;
			} else if ((pressedKeys & 0x201010) != 0) {
				playMusic(6);
				byte[] pauseTargets = { 4, 5, 7, 18, 19, 9 };
				// pauseTargets maps the six entries; resume, options and the two-page screen
				// switch directly, while the stage card, menu and quit go through confirmation
				// first.
				gameState = pauseTargets[optionIndex];
				if (18 == gameState || 9 == gameState || 19 == gameState) {
					returnState = 11;
					pendingState = gameState;
					gameState = 21;
				} else if (gameState == 7) {
					stateCounter = 0;
				}
				if (optionIndex == 0) {
					pressedKeys = 0;
					heldKeys = 0;
					needsClear = true;
					redrawMode = 3;
					Unit.comboTime = frameCount - Unit.comboTime;
				}
				transitionStep = savedTransitionStep;
				savedTransitionStep = 0;
			}
			break;
		case 12:
			// Loading screen: repaints the hint, then draws a progress bar and percentage while
			// loadStage performs one step per frame.
			if (stateChanged || introStep <= 1) {
				clearScreen();
				fonts[0].selectPalette(0);
				drawText(hintText, 4, 30, 204, 512);
				stateChanged = false;
			}
			if (introStep > 0) {
				setClipRect(g, 0, 0, 208, 208);
				g.setColor(0);
				g.fillRect(0, 100, 208, 208);
				// Maps step 0 to 66 onto y 103 to 177 for the bar and label.
				flashTimer = introStep * 74 / 66 + 103;
				sprites[33].paint(0, 104, flashTimer - 2, false, false);
				setClipRect(g, 0, 0, 208, 208);
				fonts[0].selectPalette(4);
				drawText(statusText, 60, flashTimer, 208, 256);
				// Percentage of the 66 loading steps, e.g. step 33 shows 50%.
				drawText(new StringBuffer().append(introStep * 100 / 66).append("%").toString(), 0, flashTimer, 147, 768);
				flashTimer = 0;
			}
			loadStage();
			introStep++;
			collectGarbage();
			break;
		case 13:
			// Stage-clear animation: the effect actor plays animation 12 at screen (104,80), given
			// as 26624 and 20480 in 8-bit fixed point, and play is frozen.
			if (0 == stateCounter && effectActor.action != 12) {
				effectActor.posX = 26624;
				effectActor.posY = 20480;
				effectActor.playAnim(12, 1);
				actorsActive = false;
				paused = true;
			}
			if (forceRedraw) {
				updateActors();
			}
			if (effectActor.finished) {
				// drawFadeWipe adds 3 per frame, so the bars meet at 104 after 35 frames and the
				// switch to results happens once the counter passes 107.
				if (stateCounter > 107) {
					gameState = 14;
					stateChanged = false;
					redrawMode = 3;
					transitionStep = 0;
					stateCounter = 0;
				}
				drawFadeWipe(true);
			} else {
				updateActors();
				playMusic(2);
			}
			effectActor.render(0, 0);
			effectActor.advanceFrame();
			break;
		case 14:
			drawStageIntro();
			break;
		case 15:
			// Stage picker opened by the fourth key sequence on the main menu; it starts the
			// chosen stage with a fixed name and bestRank 7.
			if (!stateChanged) {
				break;
			}
			if ((pressedKeys & 0x100000) != 0) {
				gameState = 19;
			} else if ((pressedKeys & 0x201010) != 0) {
				playMusic(6);
				nameChars[0] = 'A';
				nameChars[2] = 'a';
				nameChars[1] = 'a';
				playerName = String.valueOf(nameChars);
				showNewScore = false;
				bestRank = 7;
				levelIndex = highlightIndex;
				gameState = 18;
				saveScore(false);
			}
			highlightIndex = cycleIndex((byte) 9, highlightIndex);
			drawStageList();
			break;
		case 16:
			drawNameInput();
			break;
		case 18:
			// Stage card: the final level or an accept key starts loading (state 12); the back key
			// asks before returning to the menu.
			if (levelIndex != 9 && (pressedKeys & 0x201010) == 0) {
				if ((pressedKeys & 0x100000) != 0) {
					returnState = 18;
					pendingState = 19;
					gameState = 21;
					titleImage = null;
				} else {
					drawStageCard();
				}
				break;
			}
			playMusic(6);
			gameState = 12;
			stateChanged = true;
			titleImage = null;
			releaseLevel(true);
			break;
		case 19:
			// Resets all level state and returns to the main menu.
			releaseLevel(true);
			gameState = 3;
			break;
		case 20:
			// Ending: the effect actor's animation plays first, then text and the last image;
			// after 20 frames an accept key moves on to state 18.
			if (stageTimer < 20 || stateChanged) {
				if (14 != effectActor.action) {
					try {
						titleImage = images[35];
					} catch (Exception e) {
					}
					effectActor.playAnim(14, 1);
					effectActor.posX = 26624;
					effectActor.posY = 5120;
				}
				clearScreen();
				if (effectActor.finished) {
					fonts[0].selectPalette(0);
					drawText(strings[127], 0, 39, 208, 512);
					g.setClip(0, 0, 208, 208);
					g.drawImage(titleImage, 104, 70, 17);
				}
				effectActor.render(0, 0);
				stageTimer++;
			}
			if (stageTimer >= 20) {
				drawPrompt(-1, 51, null);
				if ((pressedKeys & 0x201010) != 0) {
					gameState = 18;
				}
			}
			break;
		case 21:
			// Confirmation screen: text depends on where accepting leads; back restores
			// returnState and reopens the failure dialog at its menu step.
			String confirmText;
			fonts[0].selectPalette(0);
			clearScreen();
			if (19 == pendingState) {
				confirmText = strings[118];
			} else if (9 == pendingState) {
				confirmText = strings[117];
			} else {
				confirmText = strings[119];
			}
			drawText(confirmText, 0, 81, 208, 512);
			drawPrompt(46, 47, null);
			fonts[0].selectPalette(0);
			if ((pressedKeys & 0x100000) != 0) {
				if (returnState == 10) {
					stateCounter = 80;
				}
				gameState = returnState;
			} else if ((pressedKeys & 0x200000) != 0) {
				gameState = pendingState;
				if (gameState == 9) {
					running = false;
				}
			}
			break;
		default:
			break;
		}
		// Runs after every state so the secret key sequences can be typed on the main menu and in
		// play.
		updateCombo();
	}

	public final void updateCombo() {
		// Key code 35 arms matching in the main menu or in play and resets progress; later presses
		// must follow one row of comboSequences.
		if ((pressedKeys & 0x80000) != 0) {
			if (3 == gameState || gameState == 4) {
				comboActive = true;
				comboStep = 0;
				comboIndex = -1;
			}
		} else if (comboActive && 0 != pressedKeys) {
			if (-1 == comboIndex) {
				int k2;
				for (k2 = 0; k2 < comboCount; k2++) {
					if ((pressedKeys & comboSequences[k2][0]) != 0) {
						comboIndex = k2;
						break;
					}
				}
				if (k2 == comboCount) {
					comboActive = false;
					return;
				}
			}
			if ((pressedKeys & comboSequences[comboIndex][comboStep]) != 0) {
				if (comboStep == comboSequences[comboIndex].length - 1) {
					comboActive = false;
					// Row 3 only opens the stage picker from the main menu; elsewhere it is
					// ignored.
					if (3 == comboIndex && 3 == gameState) {
						gameState = 15;
						return;
					} else if (3 == comboIndex) {
						return;
					}
					// Rows 0 to 2 toggle a cheat; row 0 also flips bit 0x100 of cheatFlags, and
					// the mask then keeps bits 0x100, 0x08 and 0x02.
					cheatEnabled[comboIndex] = !cheatEnabled[comboIndex];
					if (0 == comboIndex) {
						cheatFlags ^= 0x100;
					}
					cheatFlags &= 0x10a;
				} else {
					comboStep++;
				}
			} else {
				comboActive = false;
			}
		}
		// Enabled cheats apply once per gameplay frame; cheats 1 and 2 turn themselves off after
		// one application.
		if (gameState == 4) {
			for (int c = 0; c < comboCount; c++) {
				if (cheatEnabled[c]) {
					applyCheat(c);
				}
			}
		}
		// While the low byte of cheatFlags is nonzero it counts down one per frame and the label
		// is drawn.
		if ((cheatFlags & 0xff) > 0) {
			cheatFlags--;
			setClipRect(g, 0, 0, 208, 208);
			fonts[0].selectPalette(5);
			drawText("Cheat", 0, 18, 208, 256);
		}
	}

	private final void applyCheat(int index) {
		switch (index) {
		case 0:
			// Refills health, the counter shown in the right panel, arrows, coins and both boost
			// timers to their caps; with a partner the partner's health is refilled and arrowCap
			// set to 5.
			Unit.player.health = Unit.player.maxHealth;
			Unit.player.linkedSlot = 30;
			Unit.player.arrows = Unit.arrowCap;
			Unit.player.coins = Unit.coinCap;
			PlayerUnit.speedBoost = Unit.speedBoostCap;
			PlayerUnit.shieldBoost = Unit.shieldBoostCap;
			if (null != Unit.partner) {
				Unit.partner.health = Unit.partner.maxHealth;
				Unit.arrowCap = 5;
				return;
			}
			break;
		case 1:
			Unit.finishRun();
			cheatEnabled[1] = !cheatEnabled[index];
			return;
		case 2:
			cheatEnabled[2] = !cheatEnabled[index];
			// Sets the score to the threshold for the current level, clamped to the last table
			// entry, so the next HUD update levels the player up.
			Unit.score = PlayerUnit.levelUpScores[PlayerUnit.level < PlayerUnit.levelUpScores.length ? PlayerUnit.level : PlayerUnit.levelUpScores.length - 1] * 800;
			break;
		default:
			break;
		}
	}

	public static final void releaseLevel(boolean full) {
		// Frees everything tied to the current stage; with full false the player, the partner, the
		// player's actor slot and the score counters survive, which drawStageIntro relies on
		// between stages.
		stageTimer = 0;
		for (int i = 0; i < sceneBlockCount; i++) {
			sceneBlocks[i] = null;
		}
		sceneBlocks = null;
		sceneBlockCount = 0;
		actorsActive = true;
		if (playerRef != null) {
			playerRef.release();
			playerRef = null;
		}
		if (full && Unit.player != null) {
			Unit.player.release();
			Unit.player = null;
		}
		if (Unit.leader != null) {
			Unit.leader.release();
			Unit.leader = null;
		}
		if (Unit.scratch != null) {
			Unit.scratch.release();
			Unit.scratch = null;
		}
		if (full && Unit.partner != null) {
			Unit.partner.release();
			Unit.partner = null;
		}
		if (actors != null) {
			for (int i = 0; i < actors.length; i++) {
				// When full is false the player's own slot is kept and only its sorted-list entry
				// is cleared.
				if (actors[i] != null && (full || i != Unit.player.slot)) {
					actors[i].release();
				}
				actorsSorted[i] = null;
			}
			actors = null;
		}
		actorsSorted = null;
		actorOffsets = null;
		levelEnding = false;
		levelData = null;
		levelBackup = null;
		stageImage = null;
		stageGraphics = null;
		if (full) {
			Unit.score = 0;
			Unit.rankBase = 0;
			Unit.comboCount = 0;
			Unit.comboTimer = 0;
			Unit.speedBoost = 0;
			Unit.shieldBoost = 0;
		}
		Unit.scrollLimits = null;
		showLaser = false;
		paused = false;
		PlayerUnit.wasTouching = false;
		stateCounter = 0;
		Unit.barrierHit = false;
		gameOver = false;
		retryCount = 0;
		Unit.lockedSlot = -1;
		Chaser.dispatchCount = 0;
		flashTimer = 0;
		guideRects = null;
		// Memory is reclaimed immediately because stage data is large and the next stage is loaded
		// right after.
		collectGarbage();
	}

	private static final void clearScreen() {
		setClipRect(g, 0, 0, 208, 208);
		g.setColor(0);
		g.fillRect(0, 0, 208, 208);
	}

	private static final void drawFadeWipe(boolean out) {
		// Covers the screen from all four edges by stateCounter pixels; at 104 the bars meet in
		// the middle of the 208-pixel screen.
		g.setColor(0);
		setClipRect(g, 0, 0, 208, 208);
		g.fillRect(0, 0, stateCounter, 208);
		g.fillRect(208 - stateCounter, 0, 208, 208);
		g.fillRect(stateCounter, 0, 208 - stateCounter, stateCounter * 208 / 208);
		g.fillRect(stateCounter, 208 - stateCounter * 208 / 208, 208 - stateCounter, 208);
		// Closing grows by 3 per frame; opening shrinks by 3 and, below 0, ends the wipe and
		// requests a full HUD repaint.
		if (out) {
			stateCounter += 3;
		} else {
			stateCounter -= 3;
			if (stateCounter < 0) {
				stateCounter = 0;
				redrawMode = 3;
				wipeOpening = false;
			}
		}
	}

	private static final void loadStage() {
		// One loading step per call, keyed on introStep from state 12: 0 frees the old stage, 2
		// reads the map, 4 prepares the credits canvas, 13 to 52 cut frame images, 60 picks
		// tilesets, 62 reads actors and scene blocks, and 66 starts play.
		if (0 == introStep) {
			hintText = strings[63 + Unit.randomRange(0, 6)];
			releaseLevel(true);
		} else if (2 == introStep) {
			try {
				DataInputStream dis;
				// Map chunk index: levels 0 to 2 use their own index, levels 3 to 8 use index
				// minus 1 (so 2 and 3 share map 2), and level 9 uses map 5.
				tilesetIdA = (dis = openChunk(2, levelIndex == 9 ? 5 : levelIndex <= 2 ? levelIndex : levelIndex - 1)).readUnsignedShort();
				tilesetIdB = dis.readUnsignedShort();
				mapWidth = dis.readUnsignedShort();
				mapHeight = dis.readUnsignedShort();
				// Map size in pixels is tiles times 16, and the Fine values add 8 fractional bits
				// to match actor positions.
				mapPixelWidth = mapWidth << 4;
				mapPixelHeight = mapHeight << 4;
				mapPixelWidthFine = mapPixelWidth << 8;
				mapPixelHeightFine = mapPixelHeight << 8;
				// The map follows the 8-byte header as 2 bytes per cell.
				mapData = new byte[chunkSize - 8];
				dis.readFully(mapData);
				closeChunk(dis);
			} catch (Exception e) {
			}
		} else if (4 == introStep && levelIndex == 9) {
			stageImage = Image.createImage(104, 160);
			stageGraphics = stageImage.getGraphics();
			setClipRect(stageGraphics, 0, 0, 104, 160);
			stateCounter = 0;
		} else if (introStep < 6 || introStep >= 60) {
			if (60 == introStep) {
				// Tileset ids use the same offset of 130 as other image ids.
				tilesetA = images[tilesetIdA - 130];
				tilesetB = images[tilesetIdB - 130];
				tilesPerRow = tilesetA.getWidth() / 16;
			} else if (62 == introStep) {
				try {
					DataInputStream dis = openChunk(4, levelIndex);
					// levelData is this stage's chunk from blob 4, holding the actor records that
					// initActors parses.
					levelData = new byte[chunkSize];
					readInto(dis, levelData, 0, chunkSize);
					// The offset table entries are chunk end offsets; skipping from this chunk's
					// end to the tenth entry's end reaches the scene data after all ten stage
					// chunks.
					dis.skip(readU16(offsetTable, 18) - readU16(offsetTable, levelIndex * 2));
					sceneBlockCount = dis.readShort();
					initActors();
					if (levelIndex < 9) {
						effectActor = new Unit(30, 0);
					}
					sceneBlocks = new byte[sceneBlockCount][];
					for (int j = 0; j < sceneBlockCount; j++) {
						short blockSize = dis.readShort();
						sceneBlocks[j] = new byte[blockSize];
						readInto(dis, sceneBlocks[j], 0, blockSize);
					}
					closeChunk(dis);
				} catch (Exception e) {
				}
			} else if (66 == introStep) {
				// Order matters: the saved run is read first, then the checkpoint and the
				// levelData snapshot are taken, so a restart restores exactly this starting point.
				saveLevel(false, false);
				saveCheckpoint(true);
				backupActors(true);
				Unit.updateCamera(true);
				// -2 so the next loading screen starts its steps from a known value after state 12
				// increments it.
				introStep = -2;
				if (levelIndex == 9) {
					stateCounter = 0;
				} else {
					// Ordinary stages open with the wipe from fully covered; the credits level has
					// no wipe.
					stateCounter = 104;
					wipeOpening = true;
				}
				if (playerName == null) {
					playerName = strings[100];
				}
				PlayerUnit.applyLevel();
				gameState = 4;
				hintText = null;
				updateMessageQueue(2, null, 0);
			}
		} else {
			// On steps 13, 26, 39 and 52, j is 2, 3, 4 and 5; step 13 cuts the level's frame of
			// set 0, the others cut frame 0 or 1 of sets 1 to 3 depending on levelIndex.
			int j = introStep / 13 + 1;
			if (introStep % 13 == 0) {
				if (j == 2) {
					loadFrameImage(frameImageSlots[j], stageFrameOffsets[levelIndex], 0);
				} else {
					loadFrameImage(frameImageSlots[j], j == 3 && levelIndex < 2 || j != 3 && 0 != levelIndex ? 0 : 1, j - 2);
				}
			}
		}
	}

	private static final byte cycleIndex(byte count, byte index) {
		// The main menu moves horizontally with bits 4 and 2048 backward and 8 and 8192 forward;
		// other lists use 1 and 512 backward and 2 and 32768 forward.
		if ((pressedKeys & (gameState == 3 ? 2052 : 513)) != 0) {
			index--;
			menuMoveDir = -1;
		} else if ((pressedKeys & (gameState == 3 ? 8200 : 32770)) != 0) {
			index++;
			menuMoveDir = 1;
		}
		// Adding count before the modulo wraps -1 to the last entry, e.g. index -1 with count 6
		// gives 5.
		return (byte) ((index + count) % count);
	}

	private static final void drawLevelSelect() {
		clearScreen();
		g.drawImage(logoImage, 0, 0, 20);
		sprites[33].paint(0, 104, 182, false, false);
		setClipRect(g, 0, 0, 208, 208);
		fonts[0].selectPalette(4);
		// Shows the previous, current and next entries; with no saved run, positions at or past
		// hiddenMenuItem shift by one to skip the hidden entry.
		int prev = menuSelection - 1;
		int current = menuSelection;
		int next = menuSelection + 1;
		if (0 == levelIndex || 9 == levelIndex) {
			if (hiddenMenuItem <= prev) {
				prev++;
			}
			if (hiddenMenuItem <= current) {
				current++;
			}
			if (hiddenMenuItem <= next) {
				next++;
			}
		}
		int prevItem = (prev + 7) % 7;
		int currentItem = current % 7;
		int nextItem = next % 7;
		// drawText returns x plus the widest line in its low 16 bits; with x 0 that is the label
		// width, so a 60-pixel label gives labelLeft 74 and labelRight 134.
		int labelLeft = 208 - (drawText(strings[32 + currentItem], 0, 184, 208, 512) & 0xffff) >> 1;
		int labelRight = 208 - labelLeft;
		// The next label starts 8 pixels right of the current one and the previous one is
		// right-aligned to end 8 pixels left of it; both run off screen and are clipped.
		drawText(strings[32 + nextItem], labelRight + 8, 184, 104 + labelLeft - 8, 256);
		drawText(strings[32 + prevItem], -104, 184, 104 + labelLeft - 8, 768);
		sprites[33].paint(2, labelLeft - 4, 182, false, false);
		sprites[33].paint(2, labelRight + 4, 182, false, false);
		sprites[33].paint(4, 5, 200, false, false);
	}

	private static final void drawStageList() {
		clearScreen();
		fonts[0].selectPalette(0);
		for (int j = 0; j < 9; j++) {
			// Nine rows, 11 pixels apart from y 53, with the cursor sprite beside the highlighted
			// one.
			drawText(new StringBuffer().append(strings[41]).append("  ").append(j + 1).toString(), 74, 53 + j * 11, 208, 256);
		}
		int k = highlightIndex * 11 + 53;
		sprites[33].paint(3, 64, k, false, false);
		drawPrompt(48, 49, strings[33]);
	}

	private static final void drawStats() {
		// Clears the bottom bar and forces drawHud to repaint it in full before the pause list is
		// drawn above.
		g.fillRect(0, 178, 208, 30);
		redrawMode = 3;
		drawHud();
		setClipRect(g, 0, 0, 208, 208);
		g.setColor(0);
		g.fillRect(0, 0, 208, 178);
		fonts[0].selectPalette(0);
		for (int i2 = 0; i2 < 6; i2++) {
			drawText(strings[76 + i2], 76, 68 + i2 * 11, 208, 256);
		}
		sprites[33].paint(3, 66, optionIndex * 11 + 68 + menuMoveDir, false, false);
		sprites[33].paint(1, 104, 178, false, false);
		drawPrompt(48, 49, null);
		fonts[0].selectPalette(0);
		drawText(strings[101], 0, 8, 142, 768);
		if (PlayerUnit.level < 4) {
			drawText(strings[52], 0, 19, 142, 768);
		}
		fonts[0].selectPalette(2);
		drawText(String.valueOf(Unit.score), 0, 8, 200, 768);
		if (PlayerUnit.level < 4) {
			// The threshold for the next level is levelUpScores[level] * 800 and is hidden from
			// level 4 upward.
			drawText(String.valueOf(PlayerUnit.levelUpScores[PlayerUnit.level] * 800), 0, 19, 200, 768);
		}
		sprites[33].paint(1, 104, 18, false, false);
	}

	private static final void drawStageIntro() {
		// First frame of the results screen: keeps the player (partial release), positions it,
		// parks the effect actor off screen and sizes the score tally.
		if (null == titleImage) {
			releaseLevel(false);
			try {
				titleImage = images[32 + (stageGroup[levelIndex] - 1)];
				if (images[25] == null) {
					loadExtraImage(155);
				}
			} catch (Exception e) {
			}
			stageTimer = 0;
			bonusDone = false;
			Unit.player.playAnim(61, 2);
			Unit.player.posX = 8960;
			Unit.player.posY = 33536;
			Unit.player.disabled = false;
			effectActor.posX = 128000;
			effectActor.posY = 128000;
			tileCol = 35;
			// Transfers lastGain in about 15 steps but at least 15 points per frame: 300 gives 20
			// per frame, 100 gives 15.
			tickStep = Unit.lastGain / 15;
			if (tickStep < 15) {
				tickStep = 15;
			}
			clearScreen();
		}
		// The continue label appears once the tally has finished and any level-up animation has
		// settled.
		if (0 == Unit.lastGain && (!bonusDone || 35 == tileCol) && stageTimer >= 90) {
			setClipRect(g, 0, 40, 208, 208);
			g.setColor(0);
			g.fillRect(0, 165, 208, 12);
			drawPrompt(-1, 51, new StringBuffer().append(strings[42]).append("  ").append(stageGroup[levelIndex]).toString());
		} else {
			g.setColor(0);
			g.fillRect(0, 165, 208, 12);
			drawPrompt(-1, 50, new StringBuffer().append(strings[42]).append("  ").append(stageGroup[levelIndex]).toString());
		}
		if ((pressedKeys & 0x201010) != 0) {
			// Before frame 60 an accept key skips the tally, adding all of lastGain at once;
			// afterwards it moves to the next stage card, or the ending after stage 8.
			if (stageTimer < 60) {
				Unit.score += Unit.lastGain;
				Unit.lastGain = 0;
				stageTimer = 90;
			} else if (0 == Unit.lastGain && (!bonusDone || 35 == tileCol)) {
				titleImage = null;
				if (levelIndex == 8) {
					nameChars[0] = '\0';
					gameState = 20;
				} else {
					gameState = 18;
				}
				stageTimer = 0;
				levelIndex++;
				bonusDone = false;
				return;
			}
		}
		// The stage image and markers are redrawn for the first 24 frames and on input; levels 0
		// and 2 jump straight to frame 36.
		if (stageTimer < 24 || stateChanged) {
			setClipRect(g, 0, 40, 208, 208);
			g.setColor(0);
			g.fillRect(0, 40, 208, 125);
			g.drawImage(titleImage, 0, 40, 20);
			if (stageTimer >= 15 && 0 != levelIndex && 2 != levelIndex) {
				// Frames 15 to 24 give marker frames 6 to 10, each shown for two frames.
				sprites[33].paint(6 + ((stageTimer > 24 ? 24 : stageTimer) - 15) / 2, spriteCoords[levelIndex * 2], spriteCoords[levelIndex * 2 + 1], false, false);
			} else if (0 == levelIndex || 2 == levelIndex) {
				stageTimer = 36;
			}
			sprites[33].paint(10, spriteCoords[spriteIndexMap[levelIndex * 2] * 2], spriteCoords[spriteIndexMap[levelIndex * 2] * 2 + 1], false, false);
			sprites[33].paint(10, spriteCoords[spriteIndexMap[levelIndex * 2 + 1] * 2], spriteCoords[spriteIndexMap[levelIndex * 2 + 1] * 2 + 1], false, false);
		}
		setClipRect(g, 0, 0, 208, 208);
		g.setColor(0);
		g.fillRect(0, 0, 208, 20);
		g.fillRect(0, 31, 208, 7);
		g.fillRect(0, 92, 81, 68);
		g.fillRect(131, 95, 208, 8);
		g.fillRect(131, 107, 208, 8);
		Unit.player.render(0, 0);
		sprites[13].paint(8 + PlayerUnit.level, tileCol, 116, false, false);
		// The level badge slides left 6 pixels per frame and stops at x 35; a level-up restarts it
		// at 60.
		tileCol -= 6;
		if (tileCol < 35) {
			tileCol = 35;
		}
		setClipRect(g, 0, 0, 208, 208);
		fonts[0].selectPalette(0);
		if (stageTimer == 36 || stateChanged && stageTimer > 36 || bonusDone) {
			if (35 == tileCol) {
				bonusDone = false;
			}
			g.fillRect(81, 95, 76, 24);
			drawText(strings[101], 81, 95, 208, 256);
			drawText(strings[102], 81, 107, 208, 256);
			drawText(strings[103], 81, 145, 208, 256);
			g.setClip(0, 0, 208, 208);
			g.setColor(13069);
			g.drawLine(81, 103, 202, 103);
			g.drawLine(81, 115, 202, 115);
			g.drawLine(81, 162, 202, 162);
		}
		if (stageTimer >= 36 || stateChanged && stageTimer > 90) {
			drawText(new StringBuffer().append(String.valueOf(Unit.score))
					.append(PlayerUnit.level >= 4 ? "" : new StringBuffer().append("/").append(String.valueOf(PlayerUnit.levelUpScores[PlayerUnit.level] * 800)).toString()).toString(),
					131, 95, 208, 256);
			drawText(String.valueOf(Unit.lastGain), 131, 107, 208, 256);
			// Between frames 60 and 89 tickStep points move from lastGain to score each frame;
			// once lastGain is empty the timer jumps to 90.
			if (stageTimer >= 36 && stageTimer < 90) {
				if (Unit.lastGain < tickStep) {
					tickStep = Unit.lastGain;
				}
				if (0 < tickStep) {
					if (stageTimer >= 60) {
						Unit.lastGain -= tickStep;
						Unit.score += tickStep;
					}
				} else {
					stageTimer = 90;
				}
				// Crossing the next threshold during the tally starts the level-up animations; the
				// new level is applied at frame 90.
				if (PlayerUnit.level < 4 && Unit.score >= PlayerUnit.levelUpScores[PlayerUnit.level] * 800) {
					bonusDone = true;
					tileCol = 60;
					Unit.player.playAnim(61, 1);
					effectActor.playAnim(13, 1);
					effectActor.posX = 104;
					effectActor.posY = 44032;
				}
			}
		}
		if (stageTimer == 90 || stateChanged && stageTimer > 90) {
			// The rank is drawn from the numeric font (flag 0x1000) as character 58 plus the rank.
			drawText(String.valueOf((char) (Unit.getRank() + 58)), 157, 131, 208, 4352);
			drawText(strings[94 + Unit.getRank()], 131, 153, 208, 256);
		}
		if (bonusDone && 90 == stageTimer) {
			PlayerUnit.applyLevel();
		}
		if (stageTimer % 4 == 0) {
			effectActor.render(0, 0);
		}
		if (Unit.player.finished) {
			Unit.player.playAnim(61, 2);
		}
		stateChanged = false;
		// Caps the timer so it cannot overflow while the screen waits.
		if (++stageTimer > 983040) {
			stageTimer = 983040;
		}
		drawHud();
	}

	private static final void drawDialog() {
		clearScreen();
		// The closing hint is chosen once when the dialog starts.
		if (stateCounter == 0) {
			hintText = strings[70 + Unit.randomRange(0, 5)];
		}
		if (50 != stateCounter) {
			// A living player gets a single line; otherwise lines are revealed at counts 10, 20
			// and 30.
			if (Unit.player.health > 0) {
				fonts[0].selectPalette(0);
				drawText(strings[84], 0, 76, 208, 512);
			} else {
				if (stateCounter >= 10) {
					fonts[0].selectPalette(3);
					String ftmp = strings[85 + levelIndex];
					// Uses only the part of the stage text between its first two "^^" breaks.
					int start = ftmp.indexOf("^^") + 2;
					drawText(ftmp.substring(start, ftmp.indexOf("^^", start)), 0, 61, 208, 512);
				}
				if (stateCounter >= 20) {
					fonts[0].selectPalette(0);
					// strings[57] holds one 3-character title per player level; it is joined with
					// the trimmed player name.
					drawText(new StringBuffer().append(strings[57].substring(PlayerUnit.level * 3, PlayerUnit.level * 3 + 3)).append(". ").append(playerName.trim()).toString(),
							0, 76, 208, 512);
				}
				if (stateCounter >= 30) {
					fonts[0].selectPalette(2);
					drawText(strings[83], 1, 92, 208, 512);
				}
			}
		}
		if (stateCounter == 80) {
			fonts[0].selectPalette(0);
			drawText(strings[82], 66, 116, 208, 256);
			for (int j2 = 1; j2 < 3; j2++) {
				drawText(strings[78 + j2], 66, 116 + j2 * 11, 208, 256);
			}
			// The cursor is drawn offset by the last move direction for one frame, see
			// renderFrame.
			int k = replyIndex * 11 + 116 + menuMoveDir;
			sprites[33].paint(3, 56, k, false, false);
		} else if (50 == stateCounter) {
			fonts[0].selectPalette(0);
			drawText(strings[106], 0, 92, 208, 512);
		} else if (40 == stateCounter) {
			fonts[0].selectPalette(0);
			drawText(hintText, 0, 106, 208, 512);
		}
		int rightLabel = -1;
		int leftLabel = -1;
		// The counter advances only during the reveal; at 40, 50 and 80 it waits for input handled
		// in state 10.
		if (stateCounter < 40) {
			stateCounter++;
		} else if (50 == stateCounter) {
			rightLabel = 46;
			leftLabel = 47;
		} else {
			leftLabel = 49;
		}
		drawPrompt(rightLabel, leftLabel, strings[55]);
	}

	private static final void drawOptions() {
		clearScreen();
		fonts[0].selectPalette(0);
		int j2 = 91;
		for (int k = 0; k < 2; k++) {
			drawText(strings[39 + k], 48, j2, 113, 256);
			// strings[44] or strings[45] is right-aligned on the same row to show the toggle's
			// current value.
			drawText(strings[(k == 0 && musicOn) || (k == 1 && sfxOn) ? 44 : 45], 48, j2, 113, 768);
			j2 += 11;
		}
		sprites[33].paint(3, 37, toggleIndex * 11 + 91 + menuMoveDir, false, false);
		drawPrompt(48, 54, strings[34]);
	}

	private static final void drawPrompt(int rightLabel, int leftLabel, String title) {
		// The frame sprite's image is loaded on first use from image id 130.
		if (sprites[33].image == null) {
			loadExtraImage(130);
			sprites[33].initImage();
		}
		if (title != null) {
			sprites[33].paint(0, 104, 20, false, false);
			setClipRect(g, 0, 0, 208, 208);
			fonts[0].selectPalette(4);
			drawText(title, 0, 22, 208, 512);
		}
		// Label -1 hides that side; the left label is left-aligned at x 5 and the right one
		// right-aligned to x 204.
		if (leftLabel != -1 || rightLabel != -1) {
			fonts[0].selectPalette(2);
			sprites[33].paint(1, 104, 178, false, false);
			if (leftLabel != -1) {
				setClipRect(g, 0, 0, 208, 208);
				drawText(strings[leftLabel], 5, 169, 203, 256);
			}
			if (rightLabel != -1) {
				setClipRect(g, 0, 0, 208, 208);
				drawText(strings[rightLabel], 0, 169, 204, 768);
			}
		}
	}

	public final void drawStageCard() {
		if (stateChanged) {
			clearScreen();
		}
		// On the first frame the previous stage is released and the stage group image and music
		// are loaded.
		if (null == titleImage) {
			logoImage = null;
			releaseLevel(true);
			try {
				titleImage = images[32 + (stageGroup[levelIndex] - 1)];
			} catch (Exception e) {
				return;
			}
			playMusic(1);
		}
		g.drawImage(titleImage, 0, 40, 20);
		if (stateChanged) {
			fonts[0].selectPalette(0);
			drawText(strings[85 + levelIndex], 0, 109, 208, 512);
			drawPrompt(48, 49, new StringBuffer().append(strings[42]).append("  ").append(stageGroup[levelIndex]).toString());
		}
		// The current stage's marker blinks, shown for 3 of every 6 frames.
		if (frameCount % 6 < 3) {
			sprites[33].paint(5, spriteCoords[levelIndex * 2], spriteCoords[levelIndex * 2 + 1], false, false);
		}
		sprites[33].paint(10, spriteCoords[spriteIndexMap[levelIndex * 2] * 2], spriteCoords[spriteIndexMap[levelIndex * 2] * 2 + 1], false, false);
		sprites[33].paint(10, spriteCoords[spriteIndexMap[levelIndex * 2 + 1] * 2], spriteCoords[spriteIndexMap[levelIndex * 2 + 1] * 2 + 1], false, false);
	}

	// Returns the y after the last line in the high half and x plus the widest line in the low half.
	public static final int drawText(String s, int x, int y, int maxW, int flags) {
		// A null string draws nothing and returns y unpacked, not in the high half.
		if (null == s) {
			return y;
		}
		int length = s.length();
		int lineStart = 0;
		int pos = 0;
		int breakCount = 0;
		// The text page in state 6 ends one pixel lower than elsewhere.
		int pageBottom = gameState == 6 ? 161 : 160;
		int pendingBreak = 0;
		Graphics temp = g;
		// Flags: 0x100000 draws into stageImage, bits 0xf000 select the numeric font with 6-pixel
		// lines, and 0xf00 selects alignment (768 right, 512 centre, otherwise left).
		if ((flags & 0x100000) == 1048576) {
			temp = stageGraphics;
		}
		gDG = DirectUtils.getDirectGraphics(temp);
		int numeric = flags & 0xf000;
		int align = flags & 0xf00;
		int lineHeight = numeric == 0 ? 8 : 6;
		int widest = 0;
		// Each pass measures one line up to a '^' or the width limit, draws it if near the screen,
		// then steps y.
		while (lineStart < length) {
			int lineW = 0;
			// softPos and softW record the last space or period as a wrap point, so a word is not
			// split when the line overflows.
			int softPos = pos + 1;
			int softW = 0;
			while (pos < length) {
				char c;
				if ((c = s.charAt(pos)) == '^') {
					pos++;
					break;
				}
				byte charW;
				if (numeric == 0) {
					if (c >= '!' && c <= '~') {
						// Width comes from byte 2 of each 4-byte glyph record; a space counts 2
						// pixels, and every character adds 1 pixel of spacing.
						charW = metrics1[(c - 33 << 2) + 2];
					} else if (c >= '\u00bf' && c <= '\u00ff' && c != '\u00dd' && c != '\u00fd') {
						charW = metrics1[(charMap[c - 191] + 30 << 2) + 2];
					} else if (c == ' ') {
						charW = 2;
					} else {
						charW = 2;
						int j2;
						for (j2 = 0; j2 < 10 && accentChars1[j2] != c; j2++) {
						}
						if (j2 < 10 && accentChars1[j2] == c) {
							charW = metrics1[(accentMap1[j2] << 2) + 2];
						}
						int k3;
						for (k3 = 0; k3 < 10 && accentChars2[k3] != c; k3++) {
						}
						if (k3 < 10 && accentChars2[k3] == c) {
							charW = metrics1[(accentMap2[k3] << 2) + 2];
						}
					}
				} else if (c >= '+' && c <= '>') {
					charW = metrics2[(c - 43 << 2) + 2];
				} else {
					charW = 2;
				}
				// A period wraps after itself, while a space is dropped from the width: softW
				// excludes the space and its spacing.
				if ((lineW += charW) <= maxW) {
					if (c == ' ') {
						softPos = pos;
						softW = lineW - 2;
					} else if (c == '.') {
						softPos = pos;
						softW = lineW;
					}
					lineW++;
					pos++;
					continue;
				}
				// On overflow the line ends at the last wrap point and the next line starts just
				// after it; with no wrap point it ends at the character that did not fit.
				pos = softPos;
				if (softPos > 0) {
					pos++;
				}
				if (softW > 0) {
					lineW = softW;
				}
				break;
			}

			// Lines well above or below the 208-pixel screen are measured but not drawn, which is
			// how callers measure text by drawing it off screen.
			if (y >= -lineHeight && y <= 208 + lineHeight) {
				int drawX = x;
				if (align == 768) {
					drawX += maxW - lineW;
				} else if (align == 512) {
					drawX += (maxW - lineW) / 2;
				}

				for (int i = lineStart; i < pos; i++) {
					int currentChar;
					// breakCount survives into the next line; a line made of just '^' leaves it at
					// 2, marking a "^^" paragraph gap.
					if ((currentChar = s.charAt(i)) == 94) {
						breakCount++;
						break;
					}

					// After a single break, a line starting past the page bottom while a gap was
					// pending marks the page as overflowing.
					if (breakCount == 1) {
						if (pendingBreak != 0 && !pageOverflow && y + 8 > pageBottom) {
							pageOverflow = true;
						}
						pendingBreak = 0;
					}

					// A paragraph gap that still fits on the page becomes the pending break.
					if (breakCount > 1 && y + 8 <= pageBottom) {
						pendingBreak = 1;
					}

					breakCount = 0;
					if (numeric == 0) {
						if (currentChar < 128) {
							if (currentChar < 33 || currentChar > 126) {
								drawX += 3;
								continue;
							}
							currentChar -= 33;
						} else if (currentChar == 161) {
							currentChar = 117;
						} else if (currentChar >= 191 && currentChar <= 255 && currentChar != 221 && currentChar != 253) {
							currentChar = charMap[currentChar - 191] + 30;
						} else {
							if (currentChar == 32) {
								drawX += 3;
								continue;
							}
							int j2;
							for (j2 = 0; j2 < 10 && accentChars1[j2] != currentChar; j2++) {
							}
							if (j2 < 10 && accentChars1[j2] == currentChar) {
								currentChar = accentMap1[j2];
							}
							int k3;
							for (k3 = 0; k3 < 10 && accentChars2[k3] != currentChar; k3++) {
							}
							if (k3 < 10 && accentChars2[k3] == currentChar) {
								currentChar = accentMap2[k3];
							}
						}
					} else {
						if (currentChar < 43 || currentChar > 62) {
							drawX += 3;
							continue;
						}
						currentChar -= 43;
					}

					// Glyph records are 4 bytes each, so the index is shifted by 2 to reach the
					// record and back for the draw call.
					int glyph = currentChar << 2;
					if (y >= 0) {
						if (numeric == 0) {
							if (drawX >= 0) {
								fonts[0].draw(glyph >> 2, drawX, y, temp);
							}
							drawX += metrics1[glyph + 2] + 1;
						} else {
							if (drawX >= 0) {
								fonts[1].draw(glyph >> 2, drawX, y, temp);
							}
							drawX += metrics2[glyph + 2] + 1;
						}
					}
				}
			}

			lineStart = pos;
			// States 12 and 10 add one extra pixel between lines.
			if (gameState == 12 || gameState == 10) {
				y++;
			}

			y += lineHeight;
			// After a "^^" gap the y of the next line is kept as breakY if it still fits on the
			// page.
			if (breakCount > 1 && y <= pageBottom) {
				breakY = y;
			}

			widest = widest < lineW ? lineW : widest;
		}

		// Two normal lines from y 20 at x 10 with a widest line of 50 return (36 << 16) | 60.
		return y << 16 | x + widest;
	}

	public static final void drawHud() {
		// No HUD on the final level or with the letterbox fully closed; while it closes the bar
		// slides down by step*30/4, e.g. step 2 moves it 15 pixels.
		if (9 == levelIndex || transitionStep >= 5) {
			return;
		}
		int j = 0;
		if (transitionStep > 0) {
			redrawMode = 3;
			j = transitionStep * 30 / 4;
		}
		setClipRect(g, 0, 0, 208, 208);
		g.setColor(0);
		// A full repaint clears the 30-pixel bar, draws the title and name, and sets lastHealth to
		// -1 so health is redrawn as well.
		if (redrawMode >= 2) {
			redrawMode -= 2;
			g.fillRect(0, 178, 208, 30);
			lastHealth = -1;
			fonts[0].selectPalette(2);
			drawText(new StringBuffer().append(strings[57].substring(PlayerUnit.level * 3, PlayerUnit.level * 3 + 3)).append(". ").append(playerName.trim()).toString(), 16,
					196 + j, 208, 256);
		}
		if (flashTimer > 0) {
			lastHealth = -1;
			flashTimer--;
		}
		// With a partner the bar tracks the partner's health instead of the player's.
		int health = (null == Unit.partner ? Unit.player.health : Unit.partner.health);
		if (lastHealth != health) {
			drawHealthBar(48, 183);
			lastHealth = health;
			sprites[29].paint(flashTimer > 0 ? 4 : 3, 15, 169 + j, false, false);
			setClipRect(g, 0, 0, 208, 208);
			g.setColor(0);
		}
		// Changing the boost kind attaches a matching effect unit to the player (kinds 16 and 17)
		// or removes it, and requests a right-panel repaint.
		if (lastEquip != Unit.boostKind) {
			redrawMode = 1;
			lastEquip = Unit.boostKind;
			if (lastEquip == 1) {
				Unit.player.owner = new Unit(16, 0);
			} else if (lastEquip == 2) {
				Unit.player.owner = new Unit(17, 0);
			} else {
				Unit.player.owner = null;
			}
		}
		// A right-panel repaint resets the cached values so every field below is redrawn this
		// frame.
		if (redrawMode == 1) {
			redrawMode = 0;
			lastHudValue = -1;
			lastPower = -1;
			lastScore = -1;
			if (null == Unit.partner) {
				g.fillRect(106, 178, 100, 30);
				sprites[29].paint(lastEquip + 0, 106, 177 + j, false, false);
				setClipRect(g, 0, 0, 208, 208);
				g.setColor(0);
			}
		}
		if (lastScore != Unit.score) {
			// A score change checks the next threshold and raises the level by one per frame until
			// the level reaches 4.
			if (PlayerUnit.level < 4 && Unit.score >= PlayerUnit.levelUpScores[PlayerUnit.level] * 800) {
				PlayerUnit.level++;
				playMusic(4);
				PlayerUnit.applyLevel();
			}
			lastScore = Unit.score;
			drawLabeledText(strings[101], 83, 196 + j, 50, 770);
			drawLabeledText(Integer.toString(lastScore), 137, 196 + j, 208, 256);
			// The left part of the score row is cleared and the title and name redrawn because the
			// level, and thus the title, may have changed.
			g.fillRect(0, 196 + j, 83, 9);
			fonts[0].selectPalette(2);
			drawText(new StringBuffer().append(strings[57].substring(PlayerUnit.level * 3, PlayerUnit.level * 3 + 3)).append(". ").append(playerName.trim()).toString(), 16,
					196 + j, 208, 256);
		}
		if (null != Unit.partner) {
			if (lastHudValue != Unit.arrowCap) {
				lastHudValue = Unit.arrowCap;
				g.fillRect(106, 178, 110, 14);
				for (int j2 = 0; j2 < lastHudValue; j2++) {
					sprites[29].paint(6, 106 + 5 * j2, 177 + j, false, false);
				}
			}
		} else {
			// With no arrows and the counter at zero, the counter refills to 6 after 40 frames.
			if (Unit.player.arrows == 0 && Unit.player.linkedSlot <= 0) {
				if (++idleTimer >= 40) {
					idleTimer = 0;
					Unit.player.linkedSlot = 6;
				}
			}
			int[] ai;
			// The value shown depends on the boost kind: with none, linkedSlot 30 and 2 arrows
			// give 30 + (3 << 9) = 1566, shown as "30/2"; kinds 1 and 2 show the speed or shield
			// boost timer.
			hudValue = (ai = new int[] { Unit.player.linkedSlot + (Unit.player.arrows + 1 << 9), Unit.speedBoost, Unit.shieldBoost })[lastEquip & 0xff];
			if (lastPower != Unit.player.coins) {
				if (Unit.player.coins < 0) {
					Unit.player.coins = 0;
				}
				lastPower = Unit.player.coins;
				drawLabeledText(Integer.toString(lastPower), 182, 183 + j, 29, lastPower == 0 ? 1 : 261);
			}
			if (hudValue != lastHudValue) {
				int arrowsPlusOne = hudValue >> 9;
				drawLabeledText(new StringBuffer().append(Integer.toString(hudValue & 0x1ff))
						.append(arrowsPlusOne == 0 ? "" : "/" + (arrowsPlusOne - 1)).toString(), 137, 183 + j, 29,
						((hudValue & 0x1ff) == 0 ? 1 : 5) + 0 + 256);
				lastHudValue = hudValue;
				// When the active boost's timer reaches zero, resetLevel is called on the player.
				if ((hudValue & 0x1ff) == 0 && lastEquip != 0) {
					Unit.player.resetLevel();
				}
			}
			// Blanks the right panel every other two frames near the end of invulnerability while
			// the player is in action 61.
			if (61 == Unit.player.action && Unit.player.invulnerable < 25 && Unit.player.invulnerable % 4 >= 2) {
				g.fillRect(104, 177 + j, 100, 14 - j);
			}
			if (blinkTimer > 0) {
				if (blinkTimer % 4 >= 2) {
					g.fillRect(137, 183 + j, 29, 12);
					lastHudValue = -1;
				}
				blinkTimer--;
			}
		}
		// A new combo count plays animation count/2 - 1, e.g. 4 plays 1; at 16 animation 10 plays
		// once and the count is held at 15.
		if (Unit.comboCount > 1 && Unit.comboTimer != Unit.comboCount) {
			effectActor.posX = 46080;
			effectActor.posY = 10240;
			if (Unit.comboTimer == 15 && Unit.comboCount == 16) {
				effectActor.playAnim(10, 1);
				Unit.comboCount = 15;
			} else {
				effectActor.playAnim(0 + Unit.comboCount / 2 - 1, 1);
				Unit.comboTimer = Unit.comboCount;
				if (Unit.comboCount == 16) {
					Unit.comboCount = 15;
					Unit.comboTimer = 15;
				}
			}
		}
		if (!effectActor.finished) {
			effectActor.render(0, 0);
			// When the combo animation ends and the count leaves 4 after division by 6, a
			// follow-up animation 8 + count/6 plays.
			if (effectActor.finished && Unit.comboCount > 0 && effectActor.action < 8 && Unit.comboCount % 6 == 4) {
				effectActor.playAnim(8 + Unit.comboCount / 6, 1);
			}
		}
		g.setColor(2190162);
		setClipRect(g, 0, 192 + j, 205, 1);
		g.drawLine(0, 192 + j, 205, 192 + j);
		// A red border flashes on odd frames while flashFrames counts down after damage.
		if (flashFrames > 0) {
			if (flashFrames % 2 == 1) {
				g.setColor(flashColor);
				setClipRect(g, 0, 0, 208, 208);
				g.drawRect(0, 18, 207, 159);
			}
			flashFrames--;
		}
	}

	private static final void drawLabeledText(String s, int x, int y, int w, int flags) {
		// Clears a 9-pixel-high box behind the text; the low byte of flags picks the palette and
		// 0x1000 chooses the numeric font.
		g.fillRect(x, y - 1, w, 9);
		if ((flags & 0x1000) != 0) {
			fonts[1].selectPalette(flags & 0xff);
		} else {
			fonts[0].selectPalette(flags & 0xff);
		}
		drawText(s, x, y, w, flags);
	}

	private static final void drawHealthBar(int x, int y) {
		// Follows the HUD slide of the letterbox animation.
		int slideY = transitionStep * 30 / 4;
		int maxValue;
		int value;
		if (Unit.partner != null) {
			maxValue = 40;
			// With a partner, health is a percentage scaled to a 40-pixel bar, never shown empty
			// while above zero: 50 becomes 20, 1 becomes 1.
			if ((value = Unit.partner.health * 40 / 100) == 0 && 0 != Unit.partner.health) {
				value = 1;
			}
		} else {
			maxValue = Unit.player.maxHealth;
			value = Unit.player.health;
		}
		// Damage starts the border flash the first time the bar is redrawn during a flash.
		if (flashTimer > 0 && flashFrames == 0) {
			flashFrames = flashTimer;
			flashColor = 16724497;
		}
		int barW = 4;
		g.setColor(1781280);
		setClipRect(g, x, y + slideY, maxValue, barW);
		g.fillRect(x, y + slideY, maxValue, barW);
		if (value <= 0) {
			return;
		}
		// The colour switches at a quarter and at half of the maximum.
		if (value <= (maxValue >> 2)) {
			g.setColor(16724497);
		} else if (value <= (maxValue >> 1)) {
			g.setColor(16777010);
		} else {
			g.setColor(5755904);
		}
		// The bar is drawn as 3-pixel segments 4 pixels apart, one per 4 points rounded up, e.g.
		// 10 points give 3 segments.
		value = value / 4 + (value % 4 == 0 ? 0 : 1);
		for (int k = 0; k < value; k++) {
			g.fillRect(x, y + slideY, 3, barW);
			x += 3 + 1;
		}
	}

	private static final void playMusicSlot(int index) {
		try {
			// Music indices below 7 are remembered as the current track, but only once the players
			// exist.
			if (index < 7 && players != null) {
				lastMusicId = index;
			}
			if (players != null) {
				// A player already built is reused; one closed by stopMusic (indices 0 to 5) is
				// rebuilt from midiData.
				if (players[index] != null) {
					return;
				}
				ByteArrayInputStream bais = new ByteArrayInputStream(midiData[index]);
				players[index] = Manager.createPlayer(bais, "audio/midi");
				players[index].realize();
				return;
			}
			ByteArrayInputStream bais = null;
			// The first call builds all 14 players from blob 3; its offset table lists end
			// offsets, so entry j spans from entry j-1's end to its own, e.g. ends 300 and 700
			// give sizes 300 and 400.
			DataInputStream dis = openChunk(3, 0);
			if (players == null) {
				players = new Player[soundSlots];
			}
			int k = 0;
			chunkSize = 0;
			for (int j = 0; j < soundSlots; j++) {
				k += chunkSize;
				chunkSize = readU16(offsetTable, j * 2) - k;
				byte[] va = new byte[chunkSize];
				readInto(dis, va, 0, chunkSize);
				// Only the first six tracks keep a copy, since those are the ones stopMusic
				// closes.
				if (j < 6) {
					midiData[j] = new byte[chunkSize];
					System.arraycopy(va, 0, midiData[j], 0, chunkSize);
				}
				bais = new ByteArrayInputStream(va);
				if (j <= 6) {
					players[j] = Manager.createPlayer(bais, "audio/midi");
				} else {
					players[j] = Manager.createPlayer(bais, "audio/amr");
				}
				players[j].realize();
			}
			closeChunk(dis);
			collectGarbage();
		} catch (Exception e) {
		}
	}

	public static final void playMusic(int i) {
		// Negative ids and muted audio play nothing.
		if (!musicOn || 0 > i) {
			return;
		}

		// A request for the player that is already running is ignored.
		if (i == lastPlayingMusic && -1 < lastPlayingMusic && lastPlayingMusic < soundSlots) {
			if (Player.STARTED == players[lastPlayingMusic].getState()) {
				return;
			}
		}

		// Ids below 7 are tracks: switching stops the current one and ensures the new player
		// exists.
		if (i < 7) {
			if (i != lastMusicId) {
				stopMusic(lastMusicId);
				playMusicSlot(i);
			}
		} else {
			// Ids from 7 up are effects and are dropped while a track is playing; a running effect
			// is interrupted only by effect 7.
			if (lastMusicId >= 0 && null != players[lastMusicId] && Player.STARTED == players[lastMusicId].getState()) {
				return;
			}

			if (queuedMusicId >= 7) {
				if (Player.STARTED == players[queuedMusicId].getState()) {
					if (7 != i) {
						return;
					}
					stopMusic(queuedMusicId);
				}
				queuedMusicId = i;
			} else {
				queuedMusicId = i;
			}
			stopMusic(0);
		}
		try {
			// Each start plays once; a failure stops the player so the next request can rebuild
			// it.
			players[i].setLoopCount(1);
			players[i].start();
			lastPlayingMusic = i;
		} catch (Exception e) {
			stopMusic(i);
		}
	}

	public static final void stopMusic(int i) {
		try {
			// Works on the player named by lastPlayingMusic, moving it from started to stopped and
			// from prefetched to deallocated.
			if (0 > lastPlayingMusic || lastPlayingMusic >= soundSlots) {
				return;
			} else if (null == (players[lastPlayingMusic])) {
				return;
			}

			if (Player.STARTED == players[lastPlayingMusic].getState()) {
				players[lastPlayingMusic].stop();
			}

			if (Player.PREFETCHED == players[lastPlayingMusic].getState()) {
				players[lastPlayingMusic].deallocate();
			}

			// Players 0 to 5 are also closed and dropped so their memory is freed; playMusicSlot
			// rebuilds them from midiData.
			if (lastPlayingMusic < 6) {
				players[lastPlayingMusic].close();
				players[lastPlayingMusic] = null;
				lastPlayingMusic = -1;
			}
		} catch (Exception e) {
		}
	}

	public static final boolean isOnScreen(int slot) {
		// Uses the record's stored position when the actor is not spawned, otherwise its live
		// position; bytes 9 to 12 of the record are bounds in half-pixels around that point.
		int offset = actorOffsets[slot], x, y;
		if (actors[slot] == null) {
			x = readU16(levelData, offset + 5);
			y = readU16(levelData, offset + 7);
		} else {
			x = actors[slot].posX >> 8;
			y = actors[slot].posY >> 8;
		}
		// Visible when the bounds overlap the 208x160 view widened by 48 pixels on each side, e.g.
		// a view at x 100 accepts right edges from 52 up and left edges up to 356.
		if (x + (levelData[offset + 9] << 1) <= (Unit.camLeft >> 8) + 208 + 48 && y + (levelData[offset + 10] << 1) <= (Unit.camTop >> 8) + 160 + 48
				&& x + (levelData[offset + 11] << 1) >= (Unit.camLeft >> 8) - 48 && y + (levelData[offset + 12] << 1) >= (Unit.camTop >> 8) - 48) {
			return true;
		}
		return false;
	}

	public final void updateActors() {
		int layer = 1;
		int waitingCount = 0;
		renderCount = 0;
		for (int j3 = 0; j3 < actors.length; j3++) {
			Unit npc = actors[j3];
			// Record slots spawn when record byte 3 has bit 8 and either bit 4 or an on-screen
			// check, and retire, saving their state first, when inactive or when off screen and
			// not engaged.
			if (j3 < actorSlots) {
				if (npc == null) {
					byte b;
					if (((b = levelData[actorOffsets[j3] + 3]) & 8) != 0 && ((b & 4) != 0 || isOnScreen(j3))) {
						npc = createActor(j3);
					}
				} else if (!npc.active || !npc.engaged && !isOnScreen(j3)) {
					npc.store();
					npc.release();
					npc = null;
				}
			} else if (npc != null && !npc.active) {
				npc.release();
				npc = null;
			}
			// After the last record slot, the waiting kind-1 actors parked at the end of the list
			// are appended, and any layers not yet started begin here.
			if (j3 == actorSlots) {
				for (int j4 = 1; j4 <= waitingCount; j4++) {
					actorsSorted[renderCount++] = actorsSorted[actorSlots + 30 - j4];
				}
				while (layer < layerSizes.length) {
					layerStart[layer++] = renderCount;
				}
			}
			if (npc != null) {
				if (j3 < actorSlots) {
					// layerStart records where each kind threshold first appears, relying on the
					// records being ordered by kind.
					for (int j4 = layer; j4 < layerSizes.length - 1 && npc.kind >= layerSizes[j4]; j4++) {
						layerStart[j4] = renderCount;
						layer = j4 + 1;
					}
					// Waiting kind-1 actors are stored from the end of actorsSorted downward so
					// they can be appended after the other record actors.
					if (npc.kind == 1 && npc.waiting) {
						waitingCount++;
						actorsSorted[actorSlots + 30 - waitingCount] = npc;
						continue;
					}
				}
				actorsSorted[renderCount++] = npc;
			}
		}
		Unit.alerted = false;
		// When actors are frozen, the cutscene driver still ticks.
		if (!actorsActive && playerRef != null) {
			playerRef.tick();
		}
		for (int j3 = 0; j3 < renderCount; j3++) {
			Unit unit;
			if ((unit = actorsSorted[j3]).invulnerable > 0) {
				unit.invulnerable--;
			}
			// Active targetable actors and kind 10 tick; a kind-12 actor at step 1 shakes the
			// camera and plays effect 13; the rest only emit their signal while not paused.
			if (actorsActive && unit.canTarget || unit.kind == 10) {
				unit.tick();
			} else if (unit.kind == 12 && unit.step == 1 && !paused) {
				shakeY = 4;
				playMusic(13);
			} else if (!paused) {
				actorsSorted[j3].emitSignal();
			}
		}
		if (actorsActive) {
			Unit.updateCamera(false);
		}
		boolean cameraCorrected = false;
		// Every other group of 4 frames, if the locked actor is outside the view and no actor is
		// found inside the view around the player, an arrow toward it is drawn after the actors.
		if ((frameCount & 4) == 0 && Unit.lockedSlot != -1 && !actors[Unit.lockedSlot].triggered
				&& (actors[Unit.lockedSlot].posX > Unit.camRight || actors[Unit.lockedSlot].posY > Unit.camBottom || actors[Unit.lockedSlot].posX < Unit.camLeft
						|| actors[Unit.lockedSlot].posY < Unit.camTop)
				&& Unit.player.findInBox(Unit.camLeft - Unit.player.posX, Unit.camTop - Unit.player.posY, Unit.camRight - Unit.player.posX,
						Unit.camBottom - Unit.player.posY) == null
				&& actorsActive && levelIndex < 9) {
			cameraCorrected = true;
		}
		int oldCamTop = Unit.camTop;
		int oldCamLeft = Unit.camLeft;
		if (shakeY > 0) {
			// Shake offsets alternate in sign and shrink: shakeY 4, 3, 2, 1 moves the view by -7,
			// +5, -3 and +1 pixels; the real position is restored at the end of the frame.
			Unit.camTop += ((shakeY << 1) - 1) * (((shakeY & 1) << 1) - 1) << 8;
			Unit.camTop = Unit.clamp(Unit.camTop, 0, mapPixelHeightFine - 40960);
		}
		if (shakeX > 0) {
			Unit.camLeft += ((shakeX << 1) - 1) * (((shakeX & 1) << 1) - 1) << 8;
			Unit.camLeft = Unit.clamp(Unit.camLeft, 0, mapPixelWidthFine - 53248);
		}
		// Converts the view origin to whole pixels for the tile cache.
		updateCamera(Unit.camLeft >> 8, Unit.camTop >> 8);
		if (Unit.partner == null && levelIndex < 9 && (playerRef == null || playerRef.action != 1)) {
			// The player's shadow is drawn 18 pixels lower because the play area starts at screen
			// y 18.
			sprites[10].paint(2 + frameCount % 3, Unit.player.posX - Unit.camLeft >> 8, Unit.player.posY - Unit.camTop + 4608 >> 8, false, false);
		}
		int j3;
		for (j3 = layerStart[6]; j3 < renderCount; j3++) {
			if (actorsSorted[j3].kind == 9) {
				sprites[10].paint(0, actorsSorted[j3].posX - Unit.camLeft >> 8, actorsSorted[j3].posY + actorsSorted[j3].jumpSpeed - Unit.camTop + 4608 >> 8, false,
						false);
			}
		}
		// Sorted by ground y plus jump height so lower actors draw over higher ones.
		sortActorsRange(0, renderCount - 1);
		// scratch served as the swap temporary in sortActorsRange and is cleared afterwards.
		Unit.scratch = null;
		for (j3 = 0; j3 < renderCount; j3++) {
			if (!actorsSorted[j3].disabled && (actorsActive || actorsSorted[j3].kind != 0 && actorsSorted[j3].kind != 13)) {
				actorsSorted[j3].render(Unit.camLeft, Unit.camTop);
			} else if (actorsSorted[j3] == Unit.player && flashTimer % 2 == 1) {
				actorsSorted[j3].advanceFrame();
			}
			// Clearing each entry leaves the list empty for the next frame's rebuild.
			actorsSorted[j3] = null;
		}
		if (playerRef == Unit.player && playerRef.threat != null) {
			playerRef.threat.render(Unit.camLeft, Unit.camTop);
		}
		if (guideRects != null && levelIndex < 7) {
			sprites[24].paint(1, guideRects[0], guideRects[1], false, false);
			sprites[24].paint(1, guideRects[2], guideRects[3], false, false);
		}
		if (cameraCorrected) {
			Unit.drawLockArrow();
		}
		// Random sparks are drawn on about three frames out of four.
		if (showLaser && Unit.randomRange(0, 3) != 0) {
			setClipRect(g, 0, 18, 208, 160);
			g.setColor(Unit.randomRange(0, 2) == 0 ? 14914373 : 14656585);
			int startX = Unit.randomRange(0, 208);
			int endX = startX + Unit.randomRange(-3, 4);
			int startY = Unit.randomRange(18, 178);
			int endY = Unit.randomRange(18, 178);
			int sparkY = endY >= startY ? endY : startY;
			int sparkX = sparkY == endY ? endX : startX;
			g.drawLine(startX, startY, endX, endY);
			sprites[11].paint(Unit.randomRange(4, 7), sparkX, sparkY, false, false);
			if (!actorsActive) {
				Unit.player.ctrl2X = frameCount;
			}
		}
		drawHud();
		if (wipeOpening) {
			drawFadeWipe(false);
		}
		// Level ending: play freezes, only the player or partner animates, and transitionStep
		// counts up; it pauses at 5 for 20 frames, and accept keys or reaching 41 finish the
		// stage.
		if (levelEnding) {
			actorsActive = false;
			paused = true;
			if (null != Unit.partner) {
				Unit.partner.advanceFrame();
			} else {
				Unit.player.advanceFrame();
			}
			if ((pressedKeys & 0x1010) != 0) {
				stageDone = true;
			}
			if (transitionStep == 5 && Unit.player.counter < 20) {
				Unit.player.counter++;
			} else {
				transitionStep++;
				if (transitionStep > 40) {
					stageDone = true;
				}
			}
		} else if (actorsActive) {
			// In normal play the bars retract one step per frame.
			if (transitionStep > 0) {
				transitionStep--;
				redrawMode = 3;
			}
		} else if (null != playerRef && playerRef.action == 1) {
			if (++transitionStep > 5) {
				transitionStep = 5;
			}
			if ((pressedKeys & 0x1010) != 0 && playerRef != null && Unit.cutsceneDelay == 0 && 9 != playerRef.params[4]) {
				playerRef.pathDone = true;
				heldKeys = 0;
			}
		}
		if (transitionStep > 0) {
			// At step 5 the bars reach 18 and 30 pixels, exactly covering the message strip and
			// HUD areas.
			int topBar = transitionStep * 18 / 5;
			int bottomBar = transitionStep * 30 / 5;
			int playerY = (Unit.player.posY >> 8) - (Unit.camTop >> 8) + 18;
			setClipRect(g, 0, 0, 208, 208);
			g.setColor(0);
			if (transitionStep > 3) {
				g.fillRect(0, 0, 208, topBar);
				g.fillRect(0, 208 - bottomBar, 208, bottomBar);
			}
			if (5 == transitionStep && null != playerRef && 0 == Unit.cutsceneDelay && 9 != playerRef.params[4] || levelIndex == 9) {
				fonts[0].selectPalette(5);
				drawText(strings[128], 0, 190, 208, 512);
			}
			// Once the bars reach the player, the player is drawn again on top so it stays
			// visible.
			if (levelEnding && (topBar >= playerY - 28 || bottomBar >= 178 - playerY)) {
				if (null != Unit.partner) {
					Unit.partner.render(Unit.camLeft, Unit.camTop);
				} else {
					Unit.player.render(Unit.camLeft, Unit.camTop);
				}
			}
		}
		if (null == playerRef || needsClear) {
			drawMessage();
		}
		// Final level: every 100 frames a new page of strings[28] is drawn into stageImage,
		// scrolling by the last paragraph gap or by 160 pixels.
		if (9 == levelIndex) {
			if (0 == stateCounter) {
				setClipRect(g, 0, 178, 208, 30);
				g.setColor(0);
				g.fillRect(0, 178, 208, 30);
				cinemaY = 0;
			}
			playMusic(3);
			if (stateCounter++ % 100 == 0) {
				stageGraphics.setClip(0, 0, 104, 160);
				stageGraphics.setColor(0);
				stageGraphics.fillRect(0, 0, 104, 160);
				fonts[0].selectPalette(0);
				breakY = 0;
				pageOverflow = false;
				drawText(strings[28], 0, cinemaY, 102, 1049088);
				if (pageOverflow) {
					cinemaY -= breakY;
					stageGraphics.setClip(0, breakY, 104, 24);
					stageGraphics.setColor(0);
					stageGraphics.fillRect(0, breakY, 104, 24);
				} else {
					cinemaY -= 160;
				}
			}
			g.drawImage(stageImage, 0, 18, 20);
			// Accepting, or the cutscene driver ending, leads to the score table with the new
			// entry blinking.
			if ((pressedKeys & 0x1010) != 0 || null == playerRef) {
				if ((pressedKeys & 0x1010) != 0) {
					playMusic(6);
				}
				gameState = 8;
				showNewScore = true;
				stateCounter = 0;
			}
		}
		if (shakeY > 0) {
			shakeY--;
			Unit.camTop = oldCamTop;
		}
		if (shakeX > 0) {
			shakeX--;
			Unit.camLeft = oldCamLeft;
		}
		// Garbage is collected every 16 frames.
		if ((frameCount & 0xf) == 0) {
			collectGarbage();
		}
	}

	public static final void loadFont(int c) {
		// The font index also selects which glyph resource IndexedSprite loads.
		fonts[c] = new IndexedSprite();
		fonts[c].load(c);
	}

	static final int readU16(byte[] buf, int pos) {
		// Reads a big-endian unsigned 16-bit value, e.g. bytes 0x01 0x2C give 300.
		return ((buf[pos] & 0xff) << 8) | (buf[pos + 1] & 0xff);
	}

	static final void writeU16(byte[] buf, int pos, int v) {
		// Writes the low 16 bits of v big-endian; scores are stored as two such halves (v >> 16
		// then v).
		buf[pos + 1] = (byte) (v & 0xff);
		buf[pos] = (byte) ((v >> 8) & 0xff);
	}

	static final DataInputStream openChunk(int blobId, int sub) throws Exception {
		// Ids 8 and up have no blob and give null.
		if (blobId >= 8) {
			return null;
		}
		currentStream = new ByteArrayInputStream(resourceBlobs[blobId]);
		DataInputStream dis = new DataInputStream(currentStream);
		// Blobs 2 to 4 start with a count and a table of chunk end offsets; chunk sub begins at
		// the previous end (0 for sub 0), e.g. ends 100 and 250 with sub 1 skip 100 and set
		// chunkSize to 150.
		if (blobId >= 2 && blobId <= 4) {
			chunkSize = dis.readUnsignedShort();
			offsetTable = new byte[chunkSize * 2];
			dis.readFully(offsetTable, 0, chunkSize * 2);
			int offset = 0;
			if (sub > 0) {
				offset = readU16(offsetTable, (sub - 1) * 2);
			}
			chunkSize = readU16(offsetTable, sub * 2) - offset;
			dis.skip(offset);
		}
		return dis;
	}

	static final void closeChunk(DataInputStream dis) throws Exception {
		// Must follow each openChunk; it closes the shared stream and drops the offset table,
		// which later readers must not use.
		dis.close();
		if (currentStream != null) {
			currentStream.close();
			currentStream = null;
		}
		offsetTable = null;
		collectGarbage();
	}

	final int countResourceBytes(String path) throws Exception {
		int count = 0;
		int last = 1;
		byte[] tmp = new byte[1];
		DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));
		// Reads one byte at a time until read returns something other than 1; the final increment
		// is for the end-of-stream read, e.g. 3 bytes give 4 passes and return 3.
		while (last == 1) {
			last = dis.read(tmp);
			count++;
		}
		count--;
		dis.close();
		return count;
	}

	final void loadResource(int id) {
		try {
			// Ids 1 to 50 load data; id 51 builds all sound players and then frees the sound blob;
			// id 0 does nothing.
			if (id >= 1 && id <= 50) {
				loadResourceIndex(id);
				return;
			}
			switch (id) {
			case 51:
				playMusicSlot(-1);
				resourceBlobs[3] = null;
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
	}

	public final void loadResourceIndex(int id) throws Exception {
		String[] chunk = new String[] { "/picn.bin", "/anim.bin", "/pf.bin", "/sound.bin", "/scene.bin", "/string.bin", "/font.gli", "/fontnum.gli" };
		// Id 1 must run first because it allocates the blob array that later ids fill.
		if (id == 1) {
			resourceBlobs = new byte[8][];
		}
		// Ids 1 to 8 copy whole files into resourceBlobs[id - 1], sized by a prior counting pass.
		if (id >= 1 && id < 9) {
			int index = id - 1;
			int size = countResourceBytes(chunk[index]);
			DataInputStream dis = new DataInputStream(chunk[index].getClass().getResourceAsStream(chunk[index]));
			resourceBlobs[index] = new byte[size];
			for (int i3 = 0; i3 < size; i3++) {
				resourceBlobs[index][i3] = dis.readByte();
			}
			dis.close();
			return;
		}
		switch (id) {
		default:
			break;
		case 9:
			// Id 9 creates the tile cache image that drawMapTiles fills.
			tileImage = Image.createImage(224, 176);
			tileGraphics = tileImage.getGraphics();
			tileDirect = DirectUtils.getDirectGraphics(tileGraphics);
			break;
		case 10:
			// Ids 10 to 13 parse blobs into strings, sprites, fonts and cinematic frames, freeing
			// each blob afterwards.
			loadStrings();
			resourceBlobs[5] = null;
			break;
		case 11:
			loadSprites();
			resourceBlobs[1] = null;
			break;
		case 12:
			loadFont(0);
			resourceBlobs[6] = null;
			loadFont(1);
			resourceBlobs[7] = null;
			break;
		case 13:
			loadCinematic();
			resourceBlobs[0] = null;
			break;
		case 50:
			// Id 50 drops the name tables once all images exist; loadExtraImage still reads
			// extraStrings, so only images already loaded remain available afterwards.
			extraStrings = null;
			imageNames = null;
			collectGarbage();
			break;
		}
		if (id >= 14 && id < 50) {
			int k2;
			String l2;
			// Ids 14 to 49 load images[id - 14]: id 14 uses extraStrings[0], and id 45 (index 31)
			// uses imageNames[0].
			if ((k2 = id - 1 - 8 - 5) > extraStrings.length - 1) {
				l2 = imageNames[k2 - extraStrings.length];
			} else {
				l2 = extraStrings[k2];
			}
			images[k2] = Image.createImage(l2);
		}
	}

	static final int readInto(InputStream is, byte[] buf, int off, int len) {
		try {
			// Copies len bytes one call at a time and returns len, or -1 if the stream throws.
			for (int i = 0; i < len; i++) {
				buf[off + i] = (byte) is.read();
			}
			return len;
		} catch (Exception ex) {
			return -1;
		}
	}

	static final int readU16Stream(InputStream is) {
		try {
			// Reads two bytes through the shared lengthBuffer and decodes them big-endian.
			for (int i2 = 0; i2 < 2; i2++) {
				lengthBuffer[i2] = (byte) is.read();
			}
			return readU16(lengthBuffer, 0);
		} catch (Exception ex) {
			return -1;
		}
	}

	static final void loadStrings() {
		try {
			DataInputStream dis;
			// The first 130 strings go to strings and the rest, up to 31, to extraStrings, which
			// also supplies image file names.
			int total = (dis = openChunk(5, 0)).readUnsignedShort();
			if (strings != null) {
				strings = null;
			}
			if (extraStrings != null) {
				extraStrings = null;
			}
			strings = new String[130];
			extraStrings = new String[31];
			int count = 130 < total ? 130 : total;
			int i;
			for (i = 0; i < count; i++) {
				strings[i] = dis.readUTF();
			}
			count = total - 130;
			for (i = 0; i < count; i++) {
				extraStrings[i] = dis.readUTF();
			}
			closeChunk(dis);
			// The '|' in strings[28] is replaced by the MIDlet-Version attribute.
			int barPos = strings[28].indexOf("|");
			strings[28] = new StringBuffer().append(strings[28].substring(0, barPos)).append(MainMIDlet.getAppProperty("MIDlet-Version")).append(strings[28].substring(barPos + 1))
					.toString();
		} catch (Exception e) {
		}
	}

	public static final void loadSprites() {
		try {
			DataInputStream dis;
			int size = (dis = openChunk(1, 0)).readUnsignedShort();
			// Sheets already present are kept, so calling this again reads only missing ones.
			if (sprites == null) {
				sprites = new SpriteSheet[size];
			}
			for (int i2 = 0; i2 < size; i2++) {
				if (sprites[i2] == null) {
					sprites[i2] = new SpriteSheet();
					sprites[i2].read(dis);
				}
			}
			closeChunk(dis);
			// Sheets 31 and 32 hold the glyph records used by drawText for the two fonts.
			metrics1 = sprites[31].pixels;
			metrics2 = sprites[32].pixels;
		} catch (Exception e) {
		}
	}

	private static final Image loadExtraImage(int index) {
		try {
			// Ids are offset by 130 and the image is created only once, e.g. 155 loads slot 25
			// from extraStrings[25].
			index -= 130;
			if (images[index] == null) {
				images[index] = Image.createImage(extraStrings[index]);
			}
		} catch (Exception ex) {
		}
		return images[index];
	}

	public final void loadCinematic() throws Exception {
		try {
			DataInputStream dis = openChunk(0, 0);
			byte[] header = new byte[4];
			readInto(dis, header, 0, 4);
			// The header holds the number of offsets; n offsets bound n-1 frame sets, each sized
			// as the difference of consecutive offsets.
			int offsetCount = readBigEndian(header, 0, 4);
			byte[] frameOffsets = new byte[offsetCount * 4];
			readInto(dis, frameOffsets, 0, offsetCount * 4);
			cinematicFrames = new byte[offsetCount - 1][];
			for (int st = 0; st < offsetCount - 1; st++) {
				int size = readBigEndian(frameOffsets, 4 * (st + 1), 4) - readBigEndian(frameOffsets, 4 * st, 4);
				cinematicFrames[st] = new byte[size];
				readInto(dis, cinematicFrames[st], 0, size);
			}
			closeChunk(dis);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		collectGarbage();
	}

	static final int readBigEndian(byte[] buf, int pos, int width) {
		int result = 0;
		// Assembles width bytes with the last one most significant, e.g. 01 02 00 00 gives 513;
		// negative bytes are corrected by adding 256.
		for (int i2 = width - 1; i2 >= 0; i2--) {
			result <<= 8;
			result += buf[i2 + pos];
			if (buf[i2 + pos] < 0) {
				result += 256;
			}
		}

		return result;
	}

	public static final short bytesToShort(byte b0, byte b1) {
		// Little-endian: b0 is the low byte, so 0x34 and 0x12 give 0x1234.
		return (short) ((b0 & 0xff) | ((b1 & 0xff) << 8));
	}

	public static final void loadFrameImage(int imgSlot, int frameOffset, int frameIndex) {
		// A negative frame offset skips loading.
		if (frameOffset < 0) {
			return;
		}
		byte[] data = cinematicFrames[frameIndex];
		// A frame set begins with three little-endian lengths (prefix, suffix, frame size), then
		// prefix and suffix bytes, 2 skipped bytes and the frames; one frame is joined between
		// prefix and suffix to form an image.
		short header1 = bytesToShort(data[0], data[1]);
		short header2 = bytesToShort(data[2], data[3]);
		short frameSize = bytesToShort(data[4], data[5]);
		byte[] cut_a = new byte[header1 + header2 + frameSize];
		System.arraycopy(data, 6, cut_a, 0, header1);
		System.arraycopy(data, 6 + header1, cut_a, header1 + frameSize, header2);
		int offset = 6 + header1 + header2 + 2;
		System.arraycopy(data, offset + frameOffset * frameSize, cut_a, header1, frameSize);
		try {
			images[imgSlot] = Image.createImage(cut_a, 0, header1 + frameSize + header2);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	static final void updateCamera(int camX, int camY) {
		// The cache covers 14 columns and 11 rows from the tile under the view origin.
		int newCol = camX / 16, newCol2 = newCol + 13;
		int newRow = camY / 16, newRow2 = newRow + 10;
		// A forced redraw, or a move farther than the cache can wrap, repaints the whole cache.
		if (forceRedraw || ((tileCol > newCol ? tileCol - newCol : newCol - tileCol) > 14) || ((tileRow > newRow ? tileRow - newRow : newRow - tileRow) > 11)) {
			forceRedraw = false;
			tileCol = newCol;
			tileRow = newRow;
			tileColEnd = newCol2;
			tileRowEnd = newRow2;
			drawMapTiles(newCol, newRow, newCol2, newRow2);
		}
		if (tileCol != newCol) {
			int newTileCol, newTileColEnd;
			// Moving right draws the columns past the old end; moving left draws from the new
			// start to just before the old one; rows are handled the same way afterwards.
			if (tileCol < newCol) {
				newTileCol = tileColEnd + 1;
				newTileColEnd = newCol2;
			} else {
				newTileCol = newCol;
				newTileColEnd = tileCol - 1;
			}
			drawMapTiles(newTileCol, newRow, newTileColEnd, newRow2);
			tileCol = newCol;
			tileColEnd = newCol2;
		}
		if (tileRow != newRow) {
			int newTileRow, newTileRowEnd;
			if (tileRow < newRow) {
				newTileRow = tileRowEnd + 1;
				newTileRowEnd = newRow2;
			} else {
				newTileRow = newRow;
				newTileRowEnd = tileRow - 1;
			}
			drawMapTiles(newCol, newTileRow, newCol2, newTileRowEnd);
			tileRow = newRow;
			tileRowEnd = newRow2;
		}
		// The cache wraps, so the view may span its edge: at x 300, mapX is 76 and the end wraps
		// to 60, so 148 pixels come from x 76 and 60 from x 0 at screen x 148.
		int mapX = camX % 224;
		int mapY = camY % 176;
		int mapEndX = (camX + 208) % 224;
		int mapEndY = (camY + 160) % 176;
		if (mapEndX > mapX) {
			if (mapEndY > mapY) {
				drawMapRegion(mapX, mapY, 208, 160, 0, 18);
				return;
			}
			drawMapRegion(mapX, mapY, 208, 160 - mapEndY, 0, 18);
			drawMapRegion(mapX, 0, 208, mapEndY, 0, 178 - mapEndY);
			return;
		}
		if (mapEndY > mapY) {
			drawMapRegion(mapX, mapY, 208 - mapEndX, 160, 0, 18);
			drawMapRegion(0, mapY, mapEndX, 160, 208 - mapEndX, 18);
			return;
		}
		drawMapRegion(mapX, mapY, 208 - mapEndX, 160 - mapEndY, 0, 18);
		drawMapRegion(mapX, 0, 208 - mapEndX, mapEndY, 0, 178 - mapEndY);
		drawMapRegion(0, mapY, mapEndX, 160 - mapEndY, 208 - mapEndX, 18);
		drawMapRegion(0, 0, mapEndX, mapEndY, 208 - mapEndX, 178 - mapEndY);
	}

	private static final void drawMapTiles(int colStart, int rowStart, int colEnd, int rowEnd) {
		// Destination positions wrap within the cache, which is 224 pixels (14 tiles) wide and 176
		// (11 tiles) tall.
		int destY = rowStart * 16 % 176;
		for (int row = rowStart; row <= rowEnd; row++) {
			int destX = colStart * 16 % 224;
			for (int col = colStart; col <= colEnd; col++) {
				// Cells outside the map are left unchanged.
				int dataIdx = (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) ? ((row * mapWidth + col) << 1) : -1;
				if (dataIdx >= 0) {
					int tile = mapData[dataIdx + 1] & 0xff;
					int srcY = tile / tilesPerRow * 16;
					int srcX = tile % tilesPerRow * 16;
					// Cell byte 0 holds a horizontal flip (0x80), a vertical flip (0x40) and a
					// tileset choice (0x20 set means tilesetB); byte 1 is the tile index in
					// row-major order.
					int flagH = mapData[dataIdx] & 0x80;
					int flagV = mapData[dataIdx] & 0x40;
					int fromTilesetA = (mapData[dataIdx] & 0x20) == 0 ? 1 : 0;
					int transform = 0;
					// Uses the DirectGraphics constants: both flips become ROTATE_180 (180),
					// otherwise FLIP_HORIZONTAL (8192) or FLIP_VERTICAL (16384).
					if (flagH != 0) {
						transform = flagV != 0 ? 180 : 8192;
					} else if (flagV != 0) {
						transform = 16384;
					}
					// Clips to the single 16x16 cell so the scratch image cannot spill into
					// neighbours.
					Game.setClipRect(tileGraphics, destX, destY, 16, 16);
					tileGraphics.clipRect(destX, destY, 16, 16);
					if (transform == 0) {
						tileScratchGraphics.drawImage(fromTilesetA != 0 ? tilesetA : tilesetB, -srcX, -srcY, 20);
						tileGraphics.drawImage(tileScratch, destX, destY, 20);
					} else {
						tileScratchGraphics.drawImage(fromTilesetA != 0 ? tilesetA : tilesetB, -srcX, -srcY, 20);
						tileDirect.drawImage(tileScratch, destX, destY, 20, transform);
					}
				}
				destX += 16;
				if (destX >= 224) {
					destX -= 224;
				}
			}
			destY += 16;
			if (destY >= 176) {
				destY -= 176;
			}
		}
	}

	private static final void drawMapRegion(int srcX, int srcY, int w, int h, int dstX, int dstY) {
		// Clips the copy so it never extends below y 178, where the HUD begins.
		Game.setClipRect(g, dstX, dstY, w, dstY + h <= 178 ? h : 178 - dstY);
		g.drawImage(tileImage, dstX - srcX, dstY - srcY, 20);
	}

	public static final int tileAt(int col, int row) {
		// Returns the low 5 bits of the cell's flag byte as its collision type, or -1 outside the
		// map.
		if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
			return mapData[row * mapWidth + col << 1] & 0x1f;
		}
		return -1;
	}

	public static final boolean isTileFree(int x, int y, boolean existsCheck) {
		// With existsCheck, types 0 to 2, 5 and 7 count as free; without it only types 0 to 2;
		// positions outside the map are never free.
		if (x >= 0 && x < mapPixelWidth && y >= 0 && y < mapPixelHeight) {
			int idx = (y >> 4) * mapWidth + (x >> 4);
			int type = mapData[idx << 1] & 0x1f;
			if (existsCheck) {
				if (type >= 3 && type != 5 && type != 7) {
					return false;
				}
				return true;
			}
			if (type < 3) {
				return true;
			}
			return false;
		}
		return false;
	}

	public final void sortActorsRange(int lo, int hi) {
		// In-place quicksort on ground y plus jump height, pivoting on the last element and
		// swapping through Unit.scratch.
		if (lo >= hi) {
			return;
		}
		int i = lo - 1;
		int j = hi;
		int pivot = actorsSorted[hi].posY + actorsSorted[hi].jumpSpeed;
		do {
			while (actorsSorted[++i].posY + actorsSorted[i].jumpSpeed < pivot)
				;
			while (actorsSorted[--j].posY + actorsSorted[j].jumpSpeed > pivot && i < j)
				;
			// When the scans cross, the pivot is swapped into place at i, and both sides are then
			// sorted recursively.
			if (i >= j) {
				Unit.scratch = actorsSorted[i];
				actorsSorted[i] = actorsSorted[hi];
				actorsSorted[hi] = Unit.scratch;
				break;
			}
			Unit.scratch = actorsSorted[i];
			actorsSorted[i] = actorsSorted[j];
			actorsSorted[j] = Unit.scratch;
		} while (true);
		if (lo + 1 >= hi) {
			return;
		}
		if (lo < i - 1) {
			sortActorsRange(lo, i - 1);
		}
		if (i + 1 < hi) {
			sortActorsRange(i + 1, hi);
		}
	}

	public static final void initActors() {
		// levelData starts with the record count; each record's first byte is its length, so the
		// next record starts at offset + 1 + length, e.g. a 20-byte record at 2 leads to 23.
		actorSlots = readU16(levelData, 0);
		actors = new Unit[actorSlots + 30];
		actorsSorted = new Unit[actorSlots + 30];
		actorOffsets = new int[actorSlots];
		int offset = 2;
		for (int i = 0; i < actorSlots; i++) {
			byte k = levelData[offset + 1];
			actorOffsets[i] = offset;
			// Kind 1 with byte 14 equal to 0 becomes the player, and kind 0 becomes the
			// always-active leader; kind-14 records with byte 2 set mark actorFlags entries.
			if (k == 1 && levelData[offset + 13 + 1] == 0) {
				Unit.player = (PlayerUnit) createActor(i);
			} else if (k == 0) {
				Unit.leader = createActor(i);
				Unit.leader.active = true;
			} else if (actorFlags != null && k == 14 && levelData[offset + 2] == 1) {
				actorFlags[levelData[offset + 13 + 3]] = true;
			}
			offset += 1 + levelData[offset];
		}
	}

	public static final Unit createActor(int slot) {
		// Returns the existing unit if the slot is already spawned, so repeated calls do not
		// duplicate actors.
		if (actors[slot] != null) {
			return actors[slot];
		}
		byte k;
		// Kinds 2 to 4 use Chaser and kind 1 uses PlayerUnit; load then reads the record for this
		// slot.
		if ((k = levelData[actorOffsets[slot] + 1]) == 2 || k == 3 || k == 4) {
			actors[slot] = new Chaser();
		} else if (k == 1) {
			actors[slot] = new PlayerUnit();
		} else {
			actors[slot] = new Unit();
		}
		actors[slot].slot = slot;
		actors[slot].load(slot);
		return actors[slot];
	}

	public static final boolean updateMessageQueue(int what, String s, int param) {
		int i;
		// Command 1 pops the head, 2 clears the queue and forces the strip to be cleared, and 0
		// pushes a message with a type.
		switch (what) {
		default:
			return false;
		case 1:
			if (stringCount == 0) {
				return false;
			}
			messageQueue[messageHead] = null;
			messageHead = (byte) ((messageHead + 1) % 3);
			stringCount--;
			return true;
		case 2:
			for (i = 0; i < 3; i++) {
				messageQueue[i] = null;
			}
			messageDelay = 0;
			stringCount = 0;
			messageHead = 0;
			messageLock = null;
			messageLockBits = 0;
			needsClear = true;
			return true;
		case 0:
			break;
		}
		// With sound effects off, types below 20 are dropped; a full queue or null text is
		// refused.
		if (!sfxOn && 20 > param) {
			return false;
		} else if (3 == stringCount || null == s) {
			return false;
		} else if (messageQueue[(messageHead + stringCount + 3 - 1) % 3] == s) {
			return true;
		}
		messageQueue[(messageHead + stringCount) % 3] = s;
		messageTypes[(messageHead + stringCount) % 3] = (byte) param;
		stringCount++;
		return true;
	}

	public final void drawMessage() {
		int color;
		// Clears the 18-pixel message strip when asked, restoring the colour afterwards.
		if (needsClear) {
			setClipRect(g, 0, 0, 208, 18);
			color = g.getColor();
			g.setColor(0);
			g.fillRect(0, 0, 208, 18);
			g.setColor(color);
		}
		if (stringCount > 0 && null == playerRef) {
			// Accept keys skip a blocking message (type 10 or above) unless it requires specific
			// keys.
			if (0 == messageLockBits && (pressedKeys & 0x1010) != 0 && messageTypes[messageHead] >= 10) {
				heldKeys = 0;
				pressedKeys = 0;
				messageDelay = 80;
			}
			// The head advances after 10 frames if more messages wait, or after 80 frames in any
			// case, and play resumes.
			if (10 <= messageDelay && stringCount > 1 || 80 <= messageDelay) {
				updateMessageQueue(1, null, 0);
				setClipRect(g, 0, 0, 208, 18);
				color = g.getColor();
				g.setColor(0);
				g.fillRect(0, 0, 208, 18);
				g.setColor(color);
				messageDelay = 0;
				paused = false;
				actorsActive = true;
			}
			if (stringCount > 0) {
				// Types 10 and above freeze actors while shown; types below 15 are text in the
				// strip, and 15 and above are panels.
				if (messageTypes[messageHead] >= 10 && messageDelay == 0) {
					actorsActive = false;
					paused = true;
				}
				int align = 512;
				int boxHeight = 18;
				// A type-5 message longer than 40 characters gets a 26-pixel strip.
				if (5 == messageTypes[messageHead] && null != messageQueue[messageHead] && messageQueue[messageHead].length() > 40) {
					boxHeight += 8;
					needsClear = true;
				}
				int textX = 0;
				int promptY = 120 - IndexedSprite.frameHeight - (IndexedSprite.frameHeight >> 1);
				if (15 > messageTypes[messageHead] && (0 == messageDelay || needsClear)) {
					if (5 > messageTypes[messageHead]) {
						fonts[0].selectPalette(1);
					} else if (10 > messageTypes[messageHead]) {
						fonts[0].selectPalette(0);
					} else {
						fonts[0].selectPalette(3);
					}
					setClipRect(g, 0, 0, 208, boxHeight);
					color = g.getColor();
					g.setColor(0);
					g.fillRect(0, 0, 208, boxHeight);
					g.setColor(color);
					messageText = messageQueue[messageHead];
					drawText(messageText, 0, 5, 208, 512);
					messageDelay++;
				} else if (15 <= messageTypes[messageHead] && 0 == messageDelay) {
					if (16 == messageTypes[messageHead]) {
						// Type 16 starts with a 2-digit sprite sheet and a 3-digit frame, drawn
						// beside the text.
						msgSpriteId = Integer.parseInt(messageQueue[messageHead].substring(0, 2));
						msgSpriteFrame = Integer.parseInt(messageQueue[messageHead].substring(2, 5));
						messageText = messageQueue[messageHead].substring(5);
					} else if (17 == messageTypes[messageHead]) {
						// Type 17 starts with 8 hex digits forming the key mask that dismisses it.
						messageLockBits = Integer.parseInt(messageQueue[messageHead].substring(0, 8), 16);
						messageLock = messageQueue[messageHead];
						messageText = messageLock.substring(8);
					} else {
						messageText = messageQueue[messageHead];
					}
					messageDelay++;
				} else if (15 > messageTypes[messageHead]) {
					messageDelay++;
				}
				if (15 <= messageTypes[messageHead]) {
					int panelHeight = 32;
					int panelTop;
					int textY;
					if (17 == messageTypes[messageHead]) {
						panelTop = 0;
						// The text is drawn above the screen only to measure it; two 8-pixel lines
						// end at y -16, and negating, shifting and halving gives 7, centring the
						// text in the 32-pixel top panel.
						textY = 0 + (-drawText(messageText, 0, -32, 208, 512) >> 16 >> 1);
					} else {
						if (16 == messageTypes[messageHead]) {
							textX = 32;
							align = 256;
						}
						setClipRect(g, 0, 0, 1, 1);
						// Measures text plus the prompt line under a 1x1 clip, then centres the
						// panel vertically on the 208-pixel screen.
						int textHeight = drawText(new StringBuffer().append(messageText).append("^").append(strings[116]).toString(), textX, 0, 208, align) >> 16;
						panelTop = (textY = 208 - textHeight >> 1) - 2;
						panelHeight = textHeight + 5;
						promptY = textY + textHeight - 8;
					}
					fonts[0].selectPalette(5);
					setClipRect(g, 0, panelTop, 208, panelHeight);
					color = g.getColor();
					g.setColor(0);
					g.fillRect(0, panelTop, 208, panelHeight);
					g.setColor(color);
					if (16 == messageTypes[messageHead]) {
						sprites[msgSpriteId].paint(msgSpriteFrame, 16, textY + 16, false, false);
						setClipRect(g, 0, panelTop, 208, panelHeight);
					}
					drawText(messageText, textX, textY, 208, align);
					if (15 <= messageTypes[messageHead] && 17 != messageTypes[messageHead]) {
						drawText(strings[116], textX, promptY + 1, 208, align);
					}
				}
			}
		}
		// The clear request lasts only one frame.
		needsClear = false;
	}

	private final int mapKey(int keyCode) {
		// Maps device key codes to the game's key bits; several codes share a bit so that
		// different keypads drive the same actions.
		switch (keyCode) {
		case -7:
			return 1048576;
		case -6:
			return 2097152;
		case -5:
			return 16;
		case -4:
			return 8;
		case -3:
			return 4;
		case -2:
			return 2;
		case -1:
			return 1;
		case 1:
			return 1;
		case 2:
			return 4;
		case 5:
			return 8;
		case 6:
			return 2;
		case 8:
			return 16;
		case 10:
			return 32;
		case 20:
			return 16;
		case 21:
			return 1048576;
		case 22:
			return 2097152;
		case 35:
			return 524288;
		case 42:
			return 262144;
		case 48:
			return 131072;
		case 49:
			return 256;
		case 50:
			return 512;
		case 51:
			return 1024;
		case 52:
			return 2048;
		case 53:
			return 4096;
		case 54:
			return 8192;
		case 55:
			return 16384;
		case 56:
			return 32768;
		case 57:
			return 65536;
		default:
			return 0;
		}
	}

	protected final synchronized void keyPressed(int keyCode) {
		// Offset by 50 so that handleNameKey can index nameAlphabet, e.g. key code 50 gives 0.
		lastKeyCode = keyCode - 50;
		// Input is ignored once the stage has finished.
		if (!stageDone) {
			pendingPress |= mapKey(keyCode);
		}
	}

	protected final synchronized void keyReleased(int keyCode) {
		lastKeyCode = keyCode - 50;
		if (!stageDone) {
			pendingRelease |= mapKey(keyCode);
		}
	}

	private final synchronized void latchInput() {
		// Latches the edges collected since the last frame; a key pressed and released within one
		// frame appears in both and is not left held.
		pressedKeys = pendingPress;
		releasedKeys = pendingRelease;
		heldKeys |= pressedKeys;
		heldKeys &= ~releasedKeys;
		pendingPress = 0;
		pendingRelease = 0;
	}

	protected final void hideNotify() {
		// Play pauses and audio stops when the canvas is hidden.
		paused = true;
		stopMusic(0);
	}

	protected final void showNotify() {
		if (playerRef != null) {
			paused = false;
		} else {
			// On return, play stays paused while a blocking message is at the head of the queue.
			paused = stringCount != 0 && messageTypes[messageHead] >= 10;
		}
		// Input is reset and a full repaint is forced; gameplay is switched to the pause menu with
		// comboTime mirrored as on a manual pause.
		releasedKeys = 0;
		pressedKeys = 0;
		heldKeys = 0;
		pendingRelease = 0;
		pendingPress = 0;
		stateChanged = true;
		needsClear = true;
		redrawMode = 3;
		if (gameState == 4) {
			gameState = 11;
			optionIndex = 0;
			Unit.comboTime = frameCount - Unit.comboTime;
			return;
		}
		if (13 == gameState) {
			forceRedraw = true;
		}
	}

	static final void saveScore(boolean store) {
		try {
			saveStore = RecordStore.openRecordStore("/score.sav", true);
			// An empty store is seeded with one record of seven default entries whose scores fall
			// by about 2000 per rank from 20000, with names from strings[120] to strings[126].
			if (saveStore.getNumRecords() < 1) {
				char[] defaultName = new char[6];
				// Loops until the record id is at least 1 so that setRecord(1, ...) has a target.
				while (saveStore.addRecord(null, 0, 0) < 1) {
				}
				for (int i2 = 0; i2 < 7; i2++) {
					int score = Unit.randomRange(20000 - (i2 + 1) * 2000, 20000 - i2 * 2000);
					writeU16(scoreRecord, i2 * 10, score >> 16);
					writeU16(scoreRecord, i2 * 10 + 2, score);
					strings[120 + i2].getChars(0, strings[120 + i2].length(), defaultName, 0);
					for (int i3 = 0; i3 < 6; i3++) {
						scoreRecord[i2 * 10 + 4 + i3] = (byte) defaultName[i3];
						defaultName[i3] = '\0';
					}
				}
				scoreRecord[70] = 7;
				saveStore.setRecord(1, scoreRecord, 0, scoreRecord.length);
			}
			if (store) {
				byte lastRank;
				// With store true, ranks 0 to lastRank (bestRank capped at 6) are scanned for the
				// first stored score that the new score reaches.
				if ((lastRank = bestRank) >= 7) {
					lastRank = 6;
				}
				int i2 = 0;
				while (i2 <= lastRank) {
					int stored = (scoreRecord[i2 * 10] << 24 & ~0xffffff) | (scoreRecord[i2 * 10 + 1] << 16 & 0xff0000) | (scoreRecord[i2 * 10 + 2] << 8 & 0xff00)
							| scoreRecord[i2 * 10 + 3] & 0xff;
					if (Unit.score < stored) {
						i2++;
						continue;
					}
					// The rows from that rank up to lastRank - 1 move down one place, overwriting
					// row lastRank: with lastRank 6 and a score fitting at 2, rows 2 to 5 become
					// rows 3 to 6.
					if (i2 < lastRank) {
						int len = 10 * (lastRank - i2);
						byte[] shifted = new byte[len];
						System.arraycopy(scoreRecord, i2 * 10, shifted, 0, len);
						System.arraycopy(shifted, 0, scoreRecord, (i2 + 1) * 10, len);
					}
					writeU16(scoreRecord, i2 * 10, Unit.score >> 16);
					writeU16(scoreRecord, i2 * 10 + 2, Unit.score);
					for (int i7 = 4; i7 < 10; i7++) {
						scoreRecord[i2 * 10 + i7] = (byte) nameChars[i7 - 4];
					}
					bestRank = (byte) i2;
					scoreRecord[70] = bestRank;
					break;
				}
				saveStore.setRecord(1, scoreRecord, 0, scoreRecord.length);
			} else {
				try {
					if (saveStore.getNumRecords() > 0) {
						// Loading reads the table and the rank of the latest entry back into
						// memory.
						saveStore.getRecord(1, scoreRecord, 0);
						bestRank = scoreRecord[70];
					}
				} catch (Exception e) {
				}
			}
			saveStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	static final void saveLevel(boolean store, boolean nameOnly) {
		try {
			saveStore = RecordStore.openRecordStore("/level.sav", true);
			// Creates an empty record the first time so record 1 exists.
			if (saveStore.getNumRecords() < 1) {
				while (saveStore.addRecord(null, 0, 0) < 1) {
				}
			}
			if (store) {
				levelRecord[0] = levelIndex;
				levelRecord[1] = PlayerUnit.level;
				writeU16(levelRecord, 2, Unit.score >> 16);
				writeU16(levelRecord, 4, Unit.score);
				for (int i = 0; i < 6; i++) {
					levelRecord[6 + i] = (byte) nameChars[i];
				}
				saveStore.setRecord(1, levelRecord, 0, levelRecord.length);
			} else {
				try {
					if (saveStore.getNumRecords() > 0) {
						saveStore.getRecord(1, levelRecord, 0);
					}
				} catch (Exception e) {
				}
				// Loading only the name leaves an already typed name alone; otherwise it takes the
				// saved name and, if one exists, the saved stage.
				if (nameOnly) {
					if (nameChars[0] != '\0') {
						saveStore.closeRecordStore();
						return;
					}
					for (int i = 0; i < 6; i++) {
						nameChars[i] = (char) levelRecord[6 + i];
					}
					if (nameChars[0] == '\0') {
						saveStore.closeRecordStore();
						return;
					}
					levelIndex = levelRecord[0];
				} else {
					// A new game from the first menu entry at stage 0 starts from level 0 with no
					// score; otherwise the saved level, score and, if none is set, name are
					// restored.
					if (menuSelection == 0 && levelIndex == 0) {
						PlayerUnit.level = 0;
						Unit.score = 0;
					} else {
						PlayerUnit.level = levelRecord[1];
						Unit.startScore = Unit.score = (readU16(levelRecord, 2) << 16) + readU16(levelRecord, 4);
						if (playerName == null) {
							for (int i = 0; i < 6; i++) {
								nameChars[i] = (char) levelRecord[6 + i];
							}
							if (nameChars[0] == '\0') {
								playerName = strings[100];
							} else {
								playerName = String.valueOf(nameChars);
							}
						}
					}
					Unit.speedBoost = -1;
					Unit.shieldBoost = -1;
				}
			}
			saveStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	static final void saveCheckpoint(boolean store) {
		// The final level keeps no checkpoint.
		if (levelIndex == 9) {
			return;
		}
		if (store) {
			writeU16(checkpointRecord, 0, Unit.score >> 16);
			writeU16(checkpointRecord, 2, Unit.score);
			checkpointRecord[4] = (byte) Unit.lockedSlot;
			checkpointRecord[5] = Unit.boostKind;
			checkpointRecord[6] = PlayerUnit.level;
			// The level byte keeps the level in its low 5 bits and flags the active boosts with
			// 0x40 and 0x20.
			if (Unit.speedBoost >= 0) {
				checkpointRecord[6] |= 0x40;
			}
			if (Unit.shieldBoost >= 0) {
				checkpointRecord[6] |= 0x20;
				return;
			}
		} else {
			// Restoring refills active boosts to their caps and re-engages the locked actor,
			// spawning it if needed.
			PlayerUnit.level = (byte) (checkpointRecord[6] & 0x1f);
			PlayerUnit.applyLevel();
			Unit.speedBoost = (checkpointRecord[6] & 0x40) == 0 ? -1 : Unit.speedBoostCap;
			Unit.shieldBoost = (checkpointRecord[6] & 0x20) == 0 ? -1 : Unit.shieldBoostCap;
			Unit.player.linkedSlot = 30;
			Unit.score = (readU16(checkpointRecord, 0) << 16) + readU16(checkpointRecord, 2);
			if (checkpointRecord[4] == -1) {
				Unit.lockedSlot = -1;
			} else {
				Unit.lockedSlot = checkpointRecord[4] & 0xff;
				createActor(Unit.lockedSlot).engaged = true;
			}
			Unit.boostKind = checkpointRecord[5];
		}
	}

	static final void backupActors(boolean store) {
		// Storing saves every spawned actor into its record, then copies levelData, so the copy
		// holds each actor's state at the checkpoint.
		if (store) {
			for (int i = 0; i < actorSlots; i++) {
				if (actors[i] != null) {
					actors[i].store();
				}
			}
			if (levelBackup == null) {
				levelBackup = new byte[levelData.length];
			}
			System.arraycopy(levelData, 0, levelBackup, 0, levelData.length);
			return;
		}
		// Restoring releases all record actors and puts the snapshot back before initActors parses
		// it again.
		for (int i = 0; i < actorSlots; i++) {
			if (actors[i] != null) {
				actors[i].release();
			}
		}
		Unit.player = null;
		Unit.leader = null;
		System.arraycopy(levelBackup, 0, levelData, 0, levelData.length);
	}

	static final void restartLevel() {
		// Order matters: levelData must be restored before initActors recreates the player, and
		// the checkpoint needs that new player and may spawn the locked actor.
		Unit.scrollLimits = null;
		Unit.scratch = null;
		Unit.partner = null;
		playerRef = null;
		backupActors(false);
		initActors();
		saveCheckpoint(false);
		Unit.comboCount = 0;
		Unit.comboTimer = 0;
		flashFrames = 0;
		redrawMode = 3;
		actorsActive = true;
		paused = false;
		stateCounter = 104;
		wipeOpening = true;
		levelEnding = false;
		showLaser = false;
		stageTimer = 0;
		PlayerUnit.wasTouching = false;
		lastEquip = -1;
		flashTimer = 0;
		Chaser.dispatchCount = 0;
		guideRects = null;
		updateMessageQueue(2, null, 0);
		heldKeys = 0;
		Unit.updateCamera(true);
		gameState = 4;
	}

	private final void drawNameInput() {
		clearScreen();
		// The accept label appears only once the first character is set.
		drawPrompt(48, '\0' != nameChars[0] ? 49 : -1, strings[43]);
		g.setColor(5325117);
		setClipRect(g, 0, 86, 208, 208);
		g.fillRect(76, 86, 54, 12);
		for (int i = 0; i < 6; i++) {
			displayName[i] = nameChars[i];
			if (nameChars[i] != '\0') {
				// Letters after the first are shown in lower case.
				if (i > 0 && nameChars[i] >= 'A' && nameChars[i] <= 'Z') {
					displayName[i] += 32;
				}
			} else if (i == nameCursor && stateCounter % 12 >= 6) {
				displayName[i] = '_';
			}
		}
		stateCounter++;
		if (displayName[nameCursor] == '_') {
			drawText(String.valueOf(displayName), 1, 88, 208, 512);
		} else {
			drawText(String.valueOf(displayName), 0, 88, 208, 512);
		}
		drawText(strings[104], 0, 158, 208, 512);
		if (0 != pressedKeys) {
			// Key bit 8 moves to the next position once the current one holds a letter, stopping
			// at the sixth.
			if ((pressedKeys & 8) != 0) {
				if (nameChars[nameCursor] != '\0') {
					nameCursor++;
					if (nameCursor > 5) {
						nameCursor = 5;
					} else {
						nameRepeatKey = 0;
					}
					nameDirty = false;
				}
			} else if ((pressedKeys & 0x40000) != 0) {
				nameRepeatKey = 0;
				if (nameChars[nameCursor] == '\0' && nameCursor > 0) {
					nameCursor--;
				}
				nameChars[nameCursor] = '\0';
				nameDirty = true;
				if (nameCursor < 0) {
					nameCursor = 0;
				}
			} else if ((pressedKeys & 0x200000) != 0) {
				// Accepting a non-empty name lowercases letters after the first, starts a new run
				// at stage 0 and saves it.
				if (nameChars[0] != '\0') {
					nameCursor = 0;
					for (int i = 0; i < 6; i++) {
						if (nameChars[i] != '\0' && i > 0 && nameChars[i] >= 'A' && nameChars[i] <= 'Z') {
							nameChars[i] += 32;
						}
					}
					playerName = String.valueOf(nameChars);
					levelIndex = 0;
					gameState = 18;
					PlayerUnit.level = 0;
					Unit.score = 0;
					Unit.lastGain = 0;
					Unit.startScore = 0;
					saveLevel(true, false);
					nameRepeatKey = 0;
				}
			} else if ((pressedKeys & 0x100000) != 0) {
				nameChars = new char[6];
				gameState = 19;
				nameCursor = 0;
				nameRepeatKey = 0;
			} else if ((pressedKeys & 0x1fe00) != 0) {
				handleNameKey(6);
			}
			nameInputTime = System.currentTimeMillis();
			return;
		}
		long now;
		// One second without a key confirms the letter just typed and moves the cursor on.
		if ((now = System.currentTimeMillis()) - nameInputTime > 1000L) {
			if (nameCursor < 5 && nameChars[nameCursor] != '\0' && nameDirty) {
				nameDirty = false;
				nameCursor++;
				nameRepeatKey = 0;
			}
			nameInputTime = now;
		}
	}

	private final void handleNameKey(int maxLength) {
		nameDirty = true;
		// Pressing a different key from the last one moves to the next position and starts at that
		// key's first letter.
		if ((pressedKeys & nameRepeatKey) == 0 && 0 != nameRepeatKey) {
			if (nameCursor < maxLength - 1) {
				nameCursor++;
				nameChars[nameCursor] = nameAlphabet[lastKeyCode];
				nameRepeatKey = pressedKeys;
			}
			return;
		}
		// A first press sets the letter to one before the group start, so the increment gives the
		// start letter; each repeat steps on and wraps at the next group, e.g. key 50 gives A, B,
		// C, then A.
		if (nameRepeatKey == 0 && nameAlphabet[lastKeyCode] != nameChars[nameCursor]) {
			nameChars[nameCursor] = (char) (nameAlphabet[lastKeyCode] - 1);
		}
		nameChars[nameCursor]++;
		if (nameChars[nameCursor] == nameAlphabet[lastKeyCode + 1]) {
			nameChars[nameCursor] = nameAlphabet[lastKeyCode];
		}
		nameRepeatKey = pressedKeys;
	}
}
