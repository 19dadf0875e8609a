/*
 * Holds one animated actor's stats, position, facing and animation, and draws it from tables
 * shared by every actor. loadData fills the static tables from three length-prefixed resource
 * streams. loadImages then reads imageIds, imageSizes and costumeType to fill actorImages, so it
 * must run after loadData. Drawing follows a chain of lookups: frames gives a frame id, frameParts
 * lists that frame's parts, bodyParts gives each part's record and actorImages its image. The hit
 * and attack boxes are chosen through animationMap and frameOffsets. syncViewport copies the
 * camera into the view bounds that isOnScreen reads.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor2 extends Actor {

	/**
	 * Visible world rectangle, shared by all actors; syncViewport sets it and isOnScreen reads it,
	 * so it is stale until syncViewport runs.
	 */
	public static int viewLeft;

	public static int viewRight;

	public static int viewTop;

	public static int viewBottom;

	/**
	 * Sequence of frame ids for the current animation, indexed by the inherited frame counter;
	 * setFrames swaps it.
	 */
	public short[] frames;

	/**
	 * Direction set by setFacing; only the value 1 makes setVelocity produce a positive velX.
	 */
	public int direction;

	/**
	 * Drawing and box orientation: 1 draws parts unmirrored and 0 draws them mirrored; drawParts
	 * draws nothing for any other value.
	 */
	public int facing;

	public int state;

	public int hpBonus;

	public int maxHp;

	public int hp;

	public int maxEnergy;

	public int energy;

	public int maxAttackBonus;

	public int attackBonus;

	public int maxGauge;

	public int gauge;

	public int gold;

	/**
	 * Current shadow half-width while airborne; drawShadow grows and shrinks it and resets it to
	 * maxWidth on the ground.
	 */
	public int shadowWidth;

	public int extraA;

	public int extraB;

	public int extraC;

	/**
	 * Static, so one costume choice applies to every actor; loadImages reads it to pick recolor
	 * tables for imageIds row 0.
	 */
	public static int costumeType;

	public EffectObject effect;

	public EffectObject spareEffect;

	public boolean needsRefresh;

	public boolean locked;

	public boolean hidden;

	public int[] cache;

	public int cacheCount;

	public int cacheIndex;

	public boolean visible;

	public int animTick;

	public boolean paused;

	public int shakeTimer;

	public int xPos;

	public int yPos;

	public int zPos;

	public int velZ;

	public int typeIndex;

	public int nextState;

	public int blinkTimer;

	public boolean wasHit;

	public int[] hitData;

	public static short[][][] bodyParts;

	public static short[][][] frameParts;

	public static short[][][] actorData;

	public static int[][][] frameOffsets;

	/**
	 * Table of 26 values, kept as given.
	 */
	public static int[] hitDelays = { 20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50,
		20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 60, 50 };

	public static int[][][] hitBoxes;

	public static int[][][] attackBoxes;

	public static int[][] soundIds;

	public static int[][] animationMap;

	public static int[] imageSets;

	public static int[][] imageIds;

	public static int[][] actorSizes;

	public static int[][] imageSizes;

	public static int[] stateTable;

	public static int[][] attackIds;

	public static int[] flagTable;

	public int lastY;

	public int jumpCounter;

	public static Image[] actorImages;

	public static Image[] spareImages;

	static {
		costumeType = 0;
		// stateTable, attackIds and flagTable each hold 13 entries, so an index valid in one is
		// valid in the others.
		stateTable = new int[] { -1, 6, 6, 6, 0, 0, 2, 0, 6, 6, 0, 6, 1 };
		attackIds = new int[][] { new int[0], { 6, 13 }, { 6, 13 }, { 6, 13 },
			{ 6 }, { 6 }, { 8, 9 }, { 6, 7, 8 }, { 6, 13 }, { 6, 13 },
			{ 6, 7 }, { 6, 13 }, { 6, 8 } };
		flagTable = new int[] { 0, -1, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1,
			2 };

	}

	public Actor2() {
		effect = new EffectObject();
		spareEffect = new EffectObject();
		visible = true;
		lastY = 0;
	}

	public static final void syncViewport() {
		viewLeft = GameScreen.cameraX;
		viewRight = GameScreen.cameraX + GameScreen.screenWidth;
		viewTop = GameScreen.cameraY;
		viewBottom = GameScreen.cameraY + GameScreen.screenHeight;
	}

	/**
	 * A negative index leaves frames unchanged, so callers can pass -1 to keep the current
	 * animation.
	 */
	public final void setFrames(short[][] frameSets, int index) {
		if (index >= 0) {
			frames = frameSets[index];
		}
	}

	/**
	 * With keepFacing false, facing is the opposite of dir: dir 1 gives facing 0 and any other dir
	 * gives facing 1; direction always keeps dir.
	 */
	public final void setFacing(int dir, boolean keepFacing) {
		direction = dir;
		facing = dir;
		if (!keepFacing) {
			if (facing == 1) {
				facing = 0;
			} else {
				facing = 1;
			}
		}
	}

	public final void setVelocity(int speed, int speedY, int speedZ) {
		// Only the magnitude of speed is used; direction supplies the sign, e.g. speed -3 with
		// direction 0 gives velX -3 and with direction 1 gives 3.
		if (direction == 1) {
			velX = Math.abs(speed);
		} else {
			velX = -Math.abs(speed);
		}
		this.velY = speedY;
		this.velZ = speedZ;
	}

	public final void setPosition(int x, int y, int z) {
		xPos = x;
		yPos = y;
		zPos = z;
	}

	/**
	 * Caps gold at 99999 with no lower bound, so a negative value is stored as is.
	 */
	public final void setGold(int value) {
		gold = value;
		if (gold > 99999) {
			gold = 99999;
		}
	}

	/**
	 * Clamps only from above; a value of zero or below is stored unchanged.
	 */
	public final void setHp(int value) {
		hp = value;
		if (hp >= maxHp) {
			hp = maxHp;
		}
	}

	public final void setEnergy(int value) {
		energy = value;
		if (energy >= maxEnergy) {
			energy = maxEnergy;
		}
	}

	public final void setAttackBonus(int value) {
		attackBonus = value;
		if (attackBonus >= maxAttackBonus) {
			attackBonus = maxAttackBonus;
		}
	}

	public final void setGauge(int value) {
		gauge = value;
		if (gauge > maxGauge) {
			gauge = maxGauge;
		}
	}

	public final void markDirty(boolean force) {
		needsRefresh = true;
	}

	public final void setCostumeType(int type) {
		costumeType = type;
	}

	public final int getCostumeType() {
		return costumeType;
	}

	/**
	 * Negative damage heals but is held to maxHp, and overkill floors at 0: hp 10 with damage 15
	 * gives -5, then 0.
	 */
	public final void applyDamage(int damage) {
		setHp(hp - damage);
		if (hp >= maxHp) {
			setHp(maxHp);
		} else if (hp <= 0) {
			setHp(0);
		}
	}

	/**
	 * Moves one frame forward; only a value beyond frames.length is pulled back to the last index,
	 * so frame can equal frames.length, which isFinished reports as finished.
	 */
	public void advanceFrame() {
		frame++;
		if (frame > frames.length) {
			frame = frames.length - 1;
		}
	}

	public final void drawParts(final Graphics g) {
		// phase records how far drawing got, for the error message
		int phase = 0;
		try {
			// A negative frame draws nothing.
			if (frame >= 0) {
				final int frameId = currentFrame();
				phase = 1;
				final short[] parts = getFrameParts(frameId);
				phase = 2;
				// Each part takes four shorts: image id, signed body-part index, x offset, y
				// offset. For example {2, -5, 10, -20} uses image 2, body part 4, flip 1, and sits
				// 10 right and 20 up of the actor.
				for (int partIndex = 0; partIndex < parts.length >> 2; ++partIndex) {
					final short[] body = getBodyPart(parts[(partIndex << 2) + 1]);
					phase = 3;
					// The sign of the body-part index selects the flip argument through signOf,
					// while its magnitude selects the record in getBodyPart.
					final int flip = signOf(parts[(partIndex << 2) + 1]);
					phase = 4;
					final Image image = getImage(parts[partIndex << 2]);
					phase = 5;
					if (image != null) {
						// Mirrored drawing negates the x offset and also subtracts body[2].
						// Unmirrored, with xPos 100, cameraX 40 and offset 10, the part lands at
						// screen x 70. The y value is zPos + yPos - cameraY plus the offset in
						// both cases.
						switch (facing) {
						case 0: {
							ImageUtil.drawSpriteFlipped(g, body, xPos
									- GameScreen.cameraX
									- parts[partIndex * 4 + 2] - body[2], zPos
									+ yPos - GameScreen.cameraY
									+ parts[partIndex * 4 + 3], flip, image);
							break;
						}
						case 1: {
							ImageUtil.drawSpriteFrame(g, body, xPos
									- GameScreen.cameraX
									+ parts[partIndex * 4 + 2], zPos + yPos
									- GameScreen.cameraY
									+ parts[partIndex * 4 + 3], flip, image);
							break;
						}
						}
					} else {
						// A missing image skips only that part; the remaining parts still draw.
						System.out.println(new StringBuffer().append(
								"1PIC NOT EXIST ERROR = ").append(
								parts[partIndex * 4]).toString());
					}
				}
			}
		} catch (Exception e) {
			// Any exception is swallowed here, so one broken frame never stops the game loop;
			// phase shows which lookup was reached.
			System.out.println(new StringBuffer().append("actor  error = ")
					.append(e).append(phase).toString());
		}
	}

	public final void drawShadow(final Graphics g, final int maxWidth) {
		// Resets the clip to the whole screen so that clipping left from earlier drawing does not
		// cut the shadow.
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		g.setColor(0);
		// while airborne the shadow grows when falling and shrinks when rising
		adjustWidth: {
			// Negative yPos means airborne. Falling grows the shadow by 2 only while height has
			// not increased since lastY; any other vertical velocity shrinks it by 2.
			if (yPos < 0) {
				if (velY > 0) {
					if (Math.abs(yPos) <= Math.abs(lastY)) {
						shadowWidth += 2;
					}
				} else {
					shadowWidth -= 2;
				}
				// The half-width never drops below 10; when it is clamped, lastY is left unchanged
				// for that call.
				if (shadowWidth < 10) {
					shadowWidth = 10;
					break adjustWidth;
				}
				lastY = yPos;
				break adjustWidth;
			}
		}
		if (shadowWidth > maxWidth) {
			shadowWidth = maxWidth;
		}
		// Airborne, the ellipse spans twice shadowWidth, centred on xPos. On the ground it spans
		// maxWidth, and shadowWidth is reset so the next jump starts from full size.
		if (yPos < 0) {
			g.fillArc(xPos - GameScreen.cameraX - shadowWidth, zPos - 3
					- GameScreen.cameraY, shadowWidth * 2, 5, 0, 360);
		} else {
			shadowWidth = maxWidth;
			g.fillArc(xPos - maxWidth / 2 - GameScreen.cameraX, zPos - 3
					- GameScreen.cameraY, maxWidth, 6, 0, 360);
		}
	}

	/**
	 * Reports the end of the animation and clamps frame back to the last valid index, so
	 * currentFrame stays in range afterwards.
	 */
	public final boolean isFinished() {
		if (frame >= frames.length) {
			frame = frames.length - 1;
			return true;
		}
		return false;
	}

	/**
	 * Maps the current frame of an animation to a row index for attackBoxes; getHitBox treats a
	 * negative value as "no hit box on this frame".
	 */
	public final int getFrameOffset(final int animIndex) {
		return frameOffsets[typeIndex][animIndex][frame];
	}

	public final boolean isStopped() {
		return velX == 0;
	}

	public final boolean isOnScreen() {
		// Uses half the width each side of xPos horizontally, and a full height above and below
		// yPos + zPos vertically, so actors slightly past the edge still count as visible.
		return xPos + (width >> 1) >= viewLeft
				&& xPos - (width >> 1) <= viewRight
				&& yPos + zPos + height >= viewTop
				&& yPos + zPos - height <= viewBottom;
	}

	public boolean isActive() {
		// State 2 is the only state reported as inactive.
		return state != 2;
	}

	public final int[] getHitBox() {
		int animId;
		// A negative entry in animationMap means the current state has no animation with a hit
		// box.
		if ((animId = animationMap[typeIndex][state]) < 0) {
			return null;
		}
		if (getFrameOffset(animId) < 0) {
			return null;
		}
		// The box is chosen per animation, not per frame; the frame offset only decides whether it
		// is present. The result is {x, y, width, height, zPos}.
		final int[] box = hitBoxes[typeIndex][animId];
		if (facing == 1) {
			return new int[] { xPos + box[0], zPos + yPos + box[1], box[2],
					box[3], zPos };
		}
		// Mirrors the x offset. With box {5, -40, 20, 30} and xPos 100, facing 1 gives x 105 and
		// facing 0 gives 100 - 20 - 5 = 75.
		return new int[] { xPos - box[2] - box[0], zPos + yPos + box[1],
				box[2], box[3], zPos };
	}

	public final int[] getBodyBox() {
		final int[] box = new int[5];
		if (facing == 1) {
			box[0] = xPos - (width >> 1);
		} else {
			box[0] = xPos - (width >> 1);
		}
		// Top edge of the body, so the feet sit at zPos + yPos; box[4] carries depth for
		// same-plane checks.
		box[1] = zPos + yPos - height;
		box[2] = width;
		box[3] = height;
		box[4] = zPos;
		return box;
	}

	public final int[] getAttackBox() {
		// Layout: x, y, z, facing, then four values taken from the attackBoxes row of the current
		// frame, with attackBonus added to the first.
		final int[] box = new int[8];
		final int animId = animationMap[typeIndex][state];
		box[0] = xPos;
		box[1] = yPos;
		box[2] = zPos;
		box[3] = facing;
		final int frameId = animId < 0 ? -1 : getFrameOffset(animId);
		// With no animation for the state, box[4] is 0 and box[5..7] keep their default zeros.
		if (animId < 0) {
			box[4] = 0;
			return box;
		} else {
			box[4] = attackBoxes[typeIndex][frameId][0] + attackBonus;
		}
		box[5] = attackBoxes[typeIndex][frameId][1];
		box[6] = attackBoxes[typeIndex][frameId][2];
		box[7] = attackBoxes[typeIndex][frameId][3];
		return box;
	}

	// speed needed to cover the distance under constant deceleration, negated
	public final int calcLaunchSpeed(final int gravity, final int distance) {
		// Simulates rising under constant gravity: each tick adds gravity to the step until the
		// summed steps reach the distance. Gravity 2 and distance 10 give steps 2, 4, 6 (total
		// 12), return -6, and leave jumpCounter at 6, twice the tick count.
		int travelled = 0;
		int step = 0;
		// Distance 0 or less returns 0 with jumpCounter 0; a positive distance needs positive
		// gravity or the loop never ends.
		for (jumpCounter = 0; travelled < distance; travelled += step, jumpCounter += 2) {
			step += gravity;
		}
		return -step;
	}

	public int currentFrame() {
		return frames[frame];
	}

	public short[] getFrameParts(final int frame) {
		// Frame parts are shared per image set, so several actor types can reuse one set of
		// frames.
		final int imageSet = imageSets[typeIndex];
		return frameParts[imageSet][frame];
	}

	public short[] getBodyPart(final int partIndex) {
		final int imageSet = imageSets[typeIndex];
		// Body-part indices are 1-based and signed; the sign only carries the flip, so -3 and 3
		// both select the third record.
		return bodyParts[imageSet][Math.abs(partIndex) - 1];
	}

	public Image getImage(final int imageId) {
		return actorImages[imageId];
	}

	/**
	 * Turns the signed part index into the flip argument: positive gives 0, negative gives 1, zero
	 * gives -1.
	 */
	public final int signOf(final int value) {
		if (value > 0) {
			return 0;
		}
		if (value < 0) {
			return 1;
		}
		return -1;
	}

	public static final void loadData() throws Exception {
		DataInputStream bodyStream;
		// Each table is length-prefixed: an outer count, then for each row its own count followed
		// by its values. The reads must stay in this exact order or every later table is misread.
		bodyParts = new short[(bodyStream = new DataInputStream(
				Runtime.getRuntime().getClass().getResourceAsStream(
						"/res/data/actorImage"))).readInt()][][];
		// Loads bodyParts from the actorImage resource; the stream holds this table alone.
		for (int group = 0; group < bodyParts.length; ++group) {
			bodyParts[group] = new short[bodyStream.readInt()][];
			for (int row = 0; row < bodyParts[group].length; ++row) {
				bodyParts[group][row] = new short[bodyStream.readInt()];
				for (int cell = 0; cell < bodyParts[group][row].length; ++cell) {
					bodyParts[group][row][cell] = bodyStream.readShort();
				}
			}
		}
		bodyStream.close();
		DataInputStream frameStream;
		// Loads frameParts from the actorframe resource, with the same nested layout as bodyParts.
		frameParts = new short[(frameStream = new DataInputStream(
				Runtime.getRuntime().getClass().getResourceAsStream(
						"/res/data/actorframe"))).readInt()][][];
		for (int group = 0; group < frameParts.length; ++group) {
			frameParts[group] = new short[frameStream.readInt()][];
			for (int row = 0; row < frameParts[group].length; ++row) {
				frameParts[group][row] = new short[frameStream.readInt()];
				for (int cell = 0; cell < frameParts[group][row].length; ++cell) {
					frameParts[group][row][cell] = frameStream.readShort();
				}
			}
		}
		frameStream.close();
		DataInputStream dataStream;
		// The actor resource holds actorData as shorts, then every later table in this method as
		// ints, all in one stream.
		actorData = new short[(dataStream = new DataInputStream(Runtime
				.getRuntime().getClass().getResourceAsStream("/res/data/actor")))
				.readInt()][][];
		for (int group = 0; group < actorData.length; ++group) {
			actorData[group] = new short[dataStream.readInt()][];
			for (int row = 0; row < actorData[group].length; ++row) {
				actorData[group][row] = new short[dataStream.readInt()];
				for (int cell = 0; cell < actorData[group][row].length; ++cell) {
					actorData[group][row][cell] = dataStream.readShort();
				}
			}
		}
		frameOffsets = new int[dataStream.readInt()][][];
		for (int group = 0; group < frameOffsets.length; ++group) {
			frameOffsets[group] = new int[dataStream.readInt()][];
			for (int row = 0; row < frameOffsets[group].length; ++row) {
				frameOffsets[group][row] = new int[dataStream.readInt()];
				for (int cell = 0; cell < frameOffsets[group][row].length; ++cell) {
					frameOffsets[group][row][cell] = dataStream.readInt();
				}
			}
		}
		hitBoxes = new int[dataStream.readInt()][][];
		for (int group = 0; group < hitBoxes.length; ++group) {
			hitBoxes[group] = new int[dataStream.readInt()][];
			for (int row = 0; row < hitBoxes[group].length; ++row) {
				hitBoxes[group][row] = new int[dataStream.readInt()];
				for (int cell = 0; cell < hitBoxes[group][row].length; ++cell) {
					hitBoxes[group][row][cell] = dataStream.readInt();
				}
			}
		}
		attackBoxes = new int[dataStream.readInt()][][];
		for (int group = 0; group < attackBoxes.length; ++group) {
			attackBoxes[group] = new int[dataStream.readInt()][];
			for (int row = 0; row < attackBoxes[group].length; ++row) {
				attackBoxes[group][row] = new int[dataStream.readInt()];
				for (int cell = 0; cell < attackBoxes[group][row].length; ++cell) {
					attackBoxes[group][row][cell] = dataStream.readInt();
				}
			}
		}
		// From here on the tables are two-level: a row count, then each row's length and values.
		soundIds = new int[dataStream.readInt()][];
		for (int row = 0; row < soundIds.length; ++row) {
			soundIds[row] = new int[dataStream.readInt()];
			for (int cell = 0; cell < soundIds[row].length; ++cell) {
				soundIds[row][cell] = dataStream.readInt();
			}
		}
		animationMap = new int[dataStream.readInt()][];
		for (int row = 0; row < animationMap.length; ++row) {
			animationMap[row] = new int[dataStream.readInt()];
			for (int cell = 0; cell < animationMap[row].length; ++cell) {
				animationMap[row][cell] = dataStream.readInt();
			}
		}
		// A flat list with one image-set index per actor type, used by getFrameParts and
		// getBodyPart.
		imageSets = new int[dataStream.readInt()];
		for (int cell = 0; cell < imageSets.length; ++cell) {
			imageSets[cell] = dataStream.readInt();
		}
		imageIds = new int[dataStream.readInt()][];
		for (int row = 0; row < imageIds.length; ++row) {
			imageIds[row] = new int[dataStream.readInt()];
			for (int cell = 0; cell < imageIds[row].length; ++cell) {
				imageIds[row][cell] = dataStream.readInt();
			}
		}
		actorSizes = new int[dataStream.readInt()][];
		for (int row = 0; row < actorSizes.length; ++row) {
			actorSizes[row] = new int[dataStream.readInt()];
			for (int cell = 0; cell < actorSizes[row].length; ++cell) {
				actorSizes[row][cell] = dataStream.readInt();
			}
		}
		imageSizes = new int[dataStream.readInt()][];
		for (int row = 0; row < imageSizes.length; ++row) {
			imageSizes[row] = new int[dataStream.readInt()];
			for (int cell = 0; cell < imageSizes[row].length; ++cell) {
				imageSizes[row][cell] = dataStream.readInt();
			}
		}
		dataStream.close();
	}

	public static final void releaseData() {
		// Drops every loaded table; loadData must run again before any actor is drawn or its boxes
		// are queried.
		bodyParts = null;
		frameParts = null;
		actorData = null;
		frameOffsets = null;
		hitBoxes = null;
		attackBoxes = null;
		soundIds = null;
		animationMap = null;
		imageSets = null;
		imageIds = null;
		actorSizes = null;
		imageSizes = null;
		// Clears each slot but keeps the actorImages array itself; spareImages is not touched
		// here.
		if (actorImages != null) {
			for (int index = 0; index < actorImages.length; ++index) {
				if (actorImages[index] != null) {
					actorImages[index] = null;
				}
			}
		}
	}

	public static void loadImages() throws Exception {
		int maxId = 0;
		int maxNeg = 0;
		// The largest non-negative id sizes actorImages so any id can index it directly; the
		// largest magnitude among negative ids sizes spareImages.
		for (int row = 0; row < imageIds.length; ++row) {
			for (int cell = 0; cell < imageIds[row].length; ++cell) {
				int value;
				if ((value = imageIds[row][cell]) > maxId) {
					maxId = value;
				}
				if (value < 0) {
					final int abs;
					if ((abs = Math.abs(imageIds[row][cell])) > maxNeg) {
						maxNeg = abs;
					}
				}
			}
		}
		actorImages = new Image[maxId + 1];
		spareImages = new Image[maxNeg];
		// the player's images are recolored according to the costume type
		for (int slot = 0; slot < imageIds[0].length; ++slot) {
			final int imageId = imageIds[0][slot];
			if (costumeType == 0) {
				switch (imageId) {
				case 0: {
					actorImages[imageId] = Actor.imageLoader.loadRecoloredImage(
							new StringBuffer().append("/res/actor/A").append(
									imageId).append(".png").toString(),
							imageSizes[0], imageSizes[1]);
					break;
				}
				case 3: {
					actorImages[imageId] = Actor.imageLoader.loadRecoloredImage(
							new StringBuffer().append("/res/actor/A").append(
									imageId).append(".png").toString(),
							imageSizes[0], imageSizes[1]);
					break;
				}
				case 5: {
					actorImages[imageId] = Actor.imageLoader.loadRecoloredImage(
							new StringBuffer().append("/res/actor/A").append(
									imageId).append(".png").toString(),
							imageSizes[0], imageSizes[1]);
					break;
				}
				case 7: {
					actorImages[imageId] = Actor.imageLoader.loadRecoloredImage(
							new StringBuffer().append("/res/actor/A").append(
									imageId).append(".png").toString(),
							imageSizes[8], imageSizes[9]);
					break;
				}
				case 8: {
					actorImages[imageId] = Actor.imageLoader.loadRecoloredImage(
							new StringBuffer().append("/res/actor/A").append(
									imageId).append(".png").toString(),
							imageSizes[4], imageSizes[5]);
					break;
				}
				case 10: {
					actorImages[imageId] = Actor.imageLoader.loadRecoloredImage(
							new StringBuffer().append("/res/actor/A").append(
									imageId).append(".png").toString(),
							imageSizes[4], imageSizes[5]);
					break;
				}
				case 11: {
					actorImages[imageId] = Actor.imageLoader.loadRecoloredImage(
							new StringBuffer().append("/res/actor/A").append(
									imageId).append(".png").toString(),
							imageSizes[4], imageSizes[5]);
					break;
				}
				case 12: {
					actorImages[imageId] = Actor.imageLoader.loadRecoloredImage(
							new StringBuffer().append("/res/actor/A").append(
									imageId).append(".png").toString(),
							imageSizes[4], imageSizes[5]);
					break;
				}
				case 13: {
					actorImages[imageId] = Actor.imageLoader.loadRecoloredImage(
							new StringBuffer().append("/res/actor/A").append(
									imageId).append(".png").toString(),
							imageSizes[4], imageSizes[5]);
					break;
				}
				case 14: {
					actorImages[imageId] = Actor.imageLoader.loadRecoloredImage(
							new StringBuffer().append("/res/actor/A").append(
									imageId).append(".png").toString(),
							imageSizes[4], imageSizes[5]);
					break;
				}
				case 15: {
					actorImages[imageId] = Actor.imageLoader.loadRecoloredImage(
							new StringBuffer().append("/res/actor/A").append(
									imageId).append(".png").toString(),
							imageSizes[4], imageSizes[5]);
					break;
				}
				case 16: {
					actorImages[imageId] = Actor.imageLoader.loadRecoloredImage(
							new StringBuffer().append("/res/actor/A").append(
									imageId).append(".png").toString(),
							imageSizes[4], imageSizes[5]);
					break;
				}
				default: {
					actorImages[imageId] = ImageUtil
							.loadImage(new StringBuffer().append("/actor/A")
									.append(imageId).append(".png").toString());
					break;
				}
				}
			} else if (costumeType == 1) {
				switch (imageId) {
				case 0: {
					actorImages[imageId] = Actor.imageLoader.loadRecoloredImage(
							new StringBuffer().append("/res/actor/A").append(
									imageId).append(".png").toString(),
							imageSizes[2], imageSizes[3]);
					break;
				}
				case 3: {
					actorImages[imageId] = Actor.imageLoader.loadRecoloredImage(
							new StringBuffer().append("/res/actor/A").append(
									imageId).append(".png").toString(),
							imageSizes[2], imageSizes[3]);
					break;
				}
				case 5: {
					actorImages[imageId] = Actor.imageLoader.loadRecoloredImage(
							new StringBuffer().append("/res/actor/A").append(
									imageId).append(".png").toString(),
							imageSizes[2], imageSizes[3]);
					break;
				}
				case 7: {
					actorImages[imageId] = Actor.imageLoader.loadRecoloredImage(
							new StringBuffer().append("/res/actor/A").append(
									imageId).append(".png").toString(),
							imageSizes[10], imageSizes[11]);
					break;
				}
				case 8: {
					actorImages[imageId] = Actor.imageLoader.loadRecoloredImage(
							new StringBuffer().append("/res/actor/A").append(
									imageId).append(".png").toString(),
							imageSizes[6], imageSizes[7]);
					break;
				}
				case 10: {
					actorImages[imageId] = Actor.imageLoader.loadRecoloredImage(
							new StringBuffer().append("/res/actor/A").append(
									imageId).append(".png").toString(),
							imageSizes[6], imageSizes[7]);
					break;
				}
				case 11: {
					actorImages[imageId] = Actor.imageLoader.loadRecoloredImage(
							new StringBuffer().append("/res/actor/A").append(
									imageId).append(".png").toString(),
							imageSizes[6], imageSizes[7]);
					break;
				}
				case 12: {
					actorImages[imageId] = Actor.imageLoader.loadRecoloredImage(
							new StringBuffer().append("/res/actor/A").append(
									imageId).append(".png").toString(),
							imageSizes[6], imageSizes[7]);
					break;
				}
				case 13: {
					actorImages[imageId] = Actor.imageLoader.loadRecoloredImage(
							new StringBuffer().append("/res/actor/A").append(
									imageId).append(".png").toString(),
							imageSizes[6], imageSizes[7]);
					break;
				}
				case 14: {
					actorImages[imageId] = Actor.imageLoader.loadRecoloredImage(
							new StringBuffer().append("/res/actor/A").append(
									imageId).append(".png").toString(),
							imageSizes[6], imageSizes[7]);
					break;
				}
				case 15: {
					actorImages[imageId] = Actor.imageLoader.loadRecoloredImage(
							new StringBuffer().append("/res/actor/A").append(
									imageId).append(".png").toString(),
							imageSizes[6], imageSizes[7]);
					break;
				}
				case 16: {
					actorImages[imageId] = Actor.imageLoader.loadRecoloredImage(
							new StringBuffer().append("/res/actor/A").append(
									imageId).append(".png").toString(),
							imageSizes[6], imageSizes[7]);
					break;
				}
				default: {
					actorImages[imageId] = ImageUtil
							.loadImage(new StringBuffer().append("/actor/A")
									.append(imageId).append(".png").toString());
					break;
				}
				}
			} else {
				// Any other costume type loads every player image without recoloring.
				actorImages[imageId] = ImageUtil
						.loadImage(new StringBuffer().append("/actor/A")
								.append(imageId).append(".png").toString());
			}
		}
		// Enemy.enemyInfo is a flat list of records, each enemyInfoSkipCount entries long, whose
		// first entry is an actor type indexing imageIds.
		for (int index = 0; index < Enemy.enemyInfo.length
				/ Enemy.enemyInfoSkipCount; ++index) {
			final short enemyType = Enemy.enemyInfo[index
					* Enemy.enemyInfoSkipCount];
			for (int cell = 0; cell < imageIds[enemyType].length; ++cell) {
				int value;
				// Negative ids are skipped, and an id that is already loaded is not reloaded, so
				// images shared between enemies or with the player load once.
				if ((value = imageIds[enemyType][cell]) >= 0
						&& actorImages[value] == null) {
					actorImages[value] = ImageUtil
							.loadImage(new StringBuffer().append("/actor/A")
									.append(value).append(".png").toString());
				}
			}
		}
	}
}
