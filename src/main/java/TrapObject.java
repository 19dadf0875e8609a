/*
 * Traps of types 0, 1 and 2, driven by state, where -1 means gone. setState picks the animation
 * for the current type and state. update moves types 0 and 1 while in state 1 and counts down type
 * 2's lifetime in state 3. render draws the trap and ends a state-1 run of type 0 or 1 when its
 * animation finishes. CollisionChecker advances the states on hits, and type 1 drops a pickup into
 * GameScreen.goods when removed. loadResources must fill the static tables before any trap is
 * spawned.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrapObject extends Actor {

	private static short[][][] shapes = null;
	private static short[][][] drawShapes = null;
	private static short[][][] animFrames = null;
	
	/**
	 * Per type, {dx, dy, width, height}, which getBounds adds to the trap's position.
	 */
	public static int[][] offsets = null;
	public static int[][] slots = null;
	public int flip;
	public int speedX;
	public int speedY;
	public int speedZ;
	public int lifetime;
	public int x;
	public int jump;
	public int y;
	public int id;

	/**
	 * Per type, a frame value: CollisionChecker ignores a trap while its current frame equals this
	 * value.
	 */
	public static int[] frameLimits = null;
	public static int[][] timings = null;
	public static int[][][] paths = null;
	public static Image[] images = new Image[3];
	/**
	 * The animFrames row for the current type and state. It keeps its last value when the state
	 * becomes -1.
	 */
	public short[] frameSequence;

	public TrapObject() {
		state = -1;
	}

	/**
	 * lifetime starts at 100 update ticks and only runs down for type 2 in state 3. flip starts at
	 * 1, which draws pieces unmirrored.
	 */
	public final void spawn(int slotIdx, int type, int state, int xPos,
			int yPos, int zPos, int motionY) {
		flip = 1;
		id = slotIdx;
		this.type = type;
		this.state = state;
		x = xPos;
		jump = yPos;
		y = zPos;
		frame = 0;
		lifetime = 100;
		speedY = motionY;
		setState(this.state);
	}

	public final void setState(int targetState) {
		// frame goes back to 0 on every change, so the new state's animation starts at its first
		// frame.
		frame = 0;
		state = targetState;
		if (state != -1) {
			frameSequence = animFrames[type][state];
		}
		switch (type) {
		case 0:
			break;
		case 1:
			// A pickup is dropped only when a type 1 trap is removed and the goods array exists.
			if (state != -1 || GameScreen.goods == null)
				break;
			int slot;
			if ((slot = GameScreen.findFreeSlot(GameScreen.goods)) != -1) {
				int[] allowedBurstTypes = new int[4];
				allowedBurstTypes[1] = 1;
				allowedBurstTypes[3] = 4;

				// The choices are {0, 1, 0, 4}, so two of the four indexes give type 0. The pickup
				// appears at the trap's x, jump and y. When findFreeSlot returns -1, nothing is
				// dropped.
				int randomIndex = ImageUtil
						.randomBelow(allowedBurstTypes.length);
				int burstType = allowedBurstTypes[randomIndex];
				GameScreen.goods[slot].spawn(slot, burstType, 0, x, jump, y);
			}
			break;
		case 2:
			break;
		}
	}

	public final void move() {
		jump += speedY;
		x += speedX;
		y += speedZ;
	}

	public final int sign(int value) {
		return value > 0 ? 0 : (value < 0 ? 1 : -1);
	}

	public final void update() {
		switch (type) {
		case 0:
		case 1:
			if (state != 1) {
				break;
			}
			move();
			break;
		// In state 3, lifetime falls by one per update, so 100 updates after spawn the trap ends.
		// state is set directly here, skipping setState, so frame is not reset and no pickup is
		// dropped.
		case 2:
			if (state != 3) {
				break;
			}
			lifetime--;
			if (lifetime > 0)
				break;
			lifetime = 0;
			state = -1;
		}
	}

	public final void render(Graphics g) {
		if (state != -1) {
			drawShadow(g);
			drawSprites(g);
			// Each render advances one frame. Once past the end, isAnimationDone holds the last
			// frame, and a state-1 trap of type 0 or 1 is removed through setState, which drops
			// type 1's pickup.
			tick();
			if (!isAnimationDone())
				return;
			if (type == 0 || type == 1) {
				if (state == 1) {
					setState(-1);
				}
			}
		}
	}

	public final void tick() {
		frame++;
	}

	public final void drawSprites(Graphics g) {
		if (frame < 0)
			return;
		short[] currentFrame = getFrameData(currentFrame());
		for (int s = 0; s < currentFrame.length >> 2; s++) {
			short[] shape = getShape(currentFrame[1 + (s << 2)]);
			int flipCode = sign(currentFrame[1 + (s << 2)]);
			Image img;
			if ((img = getImage(currentFrame[s << 2])) != null) {
				switch (flip) {
				case 0:
					ImageUtil.drawSpriteFlipped(g, shape, x - GameScreen.cameraX
							- currentFrame[2 + (s << 2)] - shape[2], jump + y
							- GameScreen.cameraY + currentFrame[3 + (s << 2)],
							flipCode, img);
					break;
				case 1:
					ImageUtil
							.drawSpriteFrame(g, shape, x - GameScreen.cameraX
									+ currentFrame[2 + (s << 2)], jump + y
									- GameScreen.cameraY
									+ currentFrame[3 + (s << 2)], flipCode, img);
				}
			} else
				System.out.println(new StringBuffer()
						.append("6PIC NOT EXIST ERROR = ")
						.append(currentFrame[s << 2]).toString());
		}
	}

	public final void drawShadow(Graphics g) {
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		g.setColor(0);
		// A 20 by 6 ellipse centred on the ground position x, y, ignoring jump, so the shadow
		// stays on the ground while the sprite rises.
		g.fillArc(-10 + x - GameScreen.cameraX, -3 + y - GameScreen.cameraY,
				20, 6, 0, 360);
		g.setColor(65535);
		getBounds();
	}

	public final int currentFrame() {
		// frame must stay below the sequence length, which render maintains through
		// isAnimationDone.
		return frameSequence[frame];
	}

	public final short[] getFrameData(int idx) {
		return drawShapes[type][idx];
	}

	public final short[] getShape(int idx) {
		return shapes[type][Math.abs(idx) - 1];
	}

	public final Image getImage(int idx) {
		return images[idx];
	}

	public final int[] getBounds() {
		int[] offset = offsets[type];
		// Element 4 is y, the depth that CollisionChecker compares against other boxes.
		return new int[] { x + offset[0], jump + y + offset[1], offset[2],
				offset[3], y };
	}

	public final boolean isAnimationDone() {
		// Clamping to the last index means later renders keep drawing the final frame.
		if (frame >= frameSequence.length) {
			frame = frameSequence.length - 1;
			return true;
		}
		return false;
	}

	public final boolean isActive() {
		return state != -1 ? true : false;
	}

	public static final void loadResources() throws Exception {
		loadTrapData();
		for (int i = 0; i < images.length; i++) {
			images[i] = ImageUtil.loadImage(new StringBuffer()
					.append("/trap/T").append(i).append(".png").toString());
		}
	}

	/**
	 * Reads shapes, drawShapes and animFrames as shorts, then offsets, slots, frameLimits, timings
	 * and paths as ints. Every array is preceded by its int length, so the order must match the
	 * resource. A read error is printed, and any table not yet reached keeps its previous value.
	 */
	public static final void loadTrapData() {
		try {
			DataInputStream in = new DataInputStream(Runtime.getRuntime()
					.getClass().getResourceAsStream("/res/data/trap"));
			shapes = new short[in.readInt()][][];
			for (int i = 0; i < shapes.length; i++) {
				shapes[i] = new short[in.readInt()][];
				for (int j = 0; j < shapes[i].length; j++) {
					shapes[i][j] = new short[in.readInt()];
					for (int k = 0; k < shapes[i][j].length; k++) {
						shapes[i][j][k] = in.readShort();
					}
				}
			}
			drawShapes = new short[in.readInt()][][];
			for (int i = 0; i < drawShapes.length; i++) {
				drawShapes[i] = new short[in.readInt()][];
				for (int j = 0; j < drawShapes[i].length; j++) {
					drawShapes[i][j] = new short[in.readInt()];
					for (int k = 0; k < drawShapes[i][j].length; k++) {
						drawShapes[i][j][k] = in.readShort();
					}
				}
			}
			animFrames = new short[in.readInt()][][];
			for (int i = 0; i < animFrames.length; i++) {
				animFrames[i] = new short[in.readInt()][];
				for (int j = 0; j < animFrames[i].length; j++) {
					animFrames[i][j] = new short[in.readInt()];
					for (int k = 0; k < animFrames[i][j].length; k++) {
						animFrames[i][j][k] = in.readShort();
					}
				}
			}
			offsets = new int[in.readInt()][];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = new int[in.readInt()];
				for (int j = 0; j < offsets[i].length; j++) {
					offsets[i][j] = in.readInt();
				}
			}
			slots = new int[in.readInt()][];
			for (int i = 0; i < slots.length; i++) {
				slots[i] = new int[in.readInt()];
				for (int j = 0; j < slots[i].length; j++) {
					slots[i][j] = in.readInt();
				}
			}
			frameLimits = new int[in.readInt()];
			for (int i = 0; i < frameLimits.length; i++) {
				frameLimits[i] = in.readInt();
			}
			timings = new int[in.readInt()][];
			for (int i = 0; i < timings.length; i++) {
				timings[i] = new int[in.readInt()];
				for (int j = 0; j < timings[i].length; j++) {
					timings[i][j] = in.readInt();
				}
			}
			paths = new int[in.readInt()][][];
			for (int i = 0; i < paths.length; i++) {
				paths[i] = new int[in.readInt()][];
				for (int j = 0; j < paths[i].length; j++) {
					paths[i][j] = new int[in.readInt()];
					for (int k = 0; k < paths[i][j].length; k++) {
						paths[i][j][k] = in.readInt();
					}
				}
			}
			in.close();
		} catch (Exception e) {
			System.out.println(new StringBuffer()
					.append("load_Trap_Data_error").append(e).toString());
		}
	}
}
