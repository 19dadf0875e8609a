/*
 * Reusable visual effects that show as active while state is not -1. spawn or spawnText starts an
 * effect, update moves it each tick, and render draws it. Type 4 is a rising number drawn with
 * digit images, and type 5 is an image that chases GameScreen.fireEffect until CollisionChecker
 * deactivates it on contact. Every other type plays a frame animation once from the static tables,
 * which loadResources must fill before those types are drawn.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EffectObject extends Actor {
	public int effectType;
	public int flip;
	/**
	 * Per effect type, the source-rectangle shapes. Frame records refer to them by a 1-based
	 * signed index.
	 */
	public static short[][][] shapes = null;
	/**
	 * Per effect type, frame records of four shorts per piece: image index, signed shape index, x
	 * offset and y offset.
	 */
	public static short[][][] drawShapes = null;
	/**
	 * Indexed [effectType][state], each entry lists the drawShapes frame indices to play in order.
	 */
	public static short[][][] frameSeq = null;
	public static Image[] images = new Image[5];
	public String text;
	public int startY;
	public int step;
	public int x;
	public int jump;
	public int y;
	public int id;

	public EffectObject() {
		deactivate();
	}

	/**
	 * Resetting frame and state to 0 makes the effect active. startY is kept as the base against
	 * which type 4 measures its rise.
	 */
	public final void spawn(int effectType, int targetX, int targetJump,
			int targetY, int facing, int baseY) {
		frame = 0;
		state = 0;

		this.effectType = effectType;
		x = targetX;
		jump = targetJump;
		y = targetY;
		flip = facing;
		startY = baseY;
	}

	/**
	 * step starts at 2 and is the chase speed that type 5 increases on each update.
	 */
	public final void spawnText(int slotIndex, int effectType, int targetX,
			int targetJump, int targetY, int baseY, String messageText,
			int unusedParam) {
		id = slotIndex;
		frame = 0;
		state = 0;

		this.effectType = effectType;
		x = targetX;
		jump = targetJump;
		y = targetY;
		startY = baseY;
		text = messageText;
		step = 2;
	}

	public final void update() {
		if (state == -1)
			return;
		// jump falls by 2 per call until it is at or below startY - 20. With startY 0, that takes
		// 10 calls, after which jump and startY are reset and the effect ends.
		if (effectType == 4) {
			jump -= 2;
			if (jump <= startY - 20) {
				jump = 0;
				startY = 0;
				deactivate();
			}
		} else if (effectType == 5) {
			// chase the fire effect with growing speed
			step++;
			if (x < GameScreen.fireEffect.xPos + 12
					&& x > GameScreen.fireEffect.xPos - 12) {
				// already within horizontal reach
			} else if (x < GameScreen.fireEffect.xPos - 12) {
				x += step;
				
			} else {
				x -= step;
			}
			// Vertical chase compares the box top, jump + y, with the fire effect's top. With a
			// fire top of 100, an effect top of 80 increases jump, a top of 120 decreases it, and
			// tops between 86 and 109 hold still.
			if (getBox()[1] < GameScreen.fireEffect.getBounds()[1] + 10
					&& getBox()[1] > GameScreen.fireEffect.getBounds()[1] - 15) {
				return;
			}
			if (getBox()[1] < GameScreen.fireEffect.getBounds()[1] - 15) {
				jump += step;
				return;
			}
			jump -= step;
		}
	}

	public final void render(Graphics g) {
		switch (effectType) {
		case 4:
			if (state != -1) {
				// The number is drawn 10 pixels left of and above the effect position, relative to
				// the camera.
				ImageUtil.drawDigits(g, text, 7, 8, x - GameScreen.cameraX
						- 10, y + jump - GameScreen.cameraY - 10,
						GameScreen.numberImage, false);
			}
			break;
		case 5:
			if (state != -1) {
				g.setClip(0, 0, GameScreen.screenWidth,
						GameScreen.screenHeight);
				// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner sits
				// at the effect position.
				g.drawImage(images[4], x - GameScreen.cameraX, y + jump
						- GameScreen.cameraY, 20);
				g.setColor(255);
			}
			break;
		default:
			drawFrame(g);
		}
	}

	public final void drawFrame(Graphics g) {
		if (state == -1) {
			return;
		}
		// Each piece takes four shorts, so length >> 2 gives the piece count. With flip 0, pieces
		// mirror by subtracting the offset and the shape width (shape[2]), and with flip 1 the
		// offset is added. Any other flip value draws nothing, but the frame still advances.
		short[] drawFrame = getFrameData(currentFrameIndex());
		for (int s = 0; s < drawFrame.length >> 2; s++) {
			short[] shape = getShape(drawFrame[1 + (s << 2)]);
			int drawMode = sign(drawFrame[1 + (s << 2)]);
			Image img;
			if ((img = getImage(drawFrame[s << 2])) != null) {
				switch (flip) {
				case 0:
					ImageUtil.drawSpriteFlipped(g, shape, x - GameScreen.cameraX
							- drawFrame[2 + (s << 2)] - shape[2], jump + y
							- GameScreen.cameraY + drawFrame[3 + (s << 2)],
							drawMode, img);
					break;
				case 1:
					ImageUtil
							.drawSpriteFrame(g, shape, x - GameScreen.cameraX
									+ drawFrame[2 + (s << 2)], jump + y
									- GameScreen.cameraY
									+ drawFrame[3 + (s << 2)], drawMode, img);
				}
			} else
				System.out.println(new StringBuffer()
						.append("4PIC NOT EXIST ERROR = ")
						.append(drawFrame[s << 2]).toString());
		}
		// Every render call advances the animation by one frame.
		advanceFrame();
	}

	public final void advanceFrame() {
		frame++;
		// Past the end of the sequence for the current state, frame is clamped to the last index
		// and the effect ends, so these animations play once.
		if (frame >= frameSeq[effectType][state].length) {
			frame = frameSeq[effectType][state].length - 1;
			deactivate();
		}
	}

	public final int[] getBox() {
		// A fixed 10 by 10 box at the drawn position, with y as element 4 for the depth tests in
		// CollisionChecker.
		return new int[] { x, jump + y, 10, 10, y };
	}

	public final void setPosition(int newX, int newY, int newZ) {
		x = newX;
		// startY is added back, so newY is taken relative to the spawn base.
		jump = newY + startY;
		y = newZ;
	}

	public final void deactivate() {
		state = -1;
	}

	public final boolean isActive() {
		return state != -1 ? true : false;
	}

	public final int currentFrameIndex() {
		return frameSeq[effectType][state][frame];
	}

	public final short[] getFrameData(int idx) {
		return drawShapes[effectType][idx];
	}

	public final short[] getShape(int idx) {
		// Shape indexes are 1-based and signed, so the index must not be zero.
		return shapes[effectType][Math.abs(idx) - 1];
	}

	public final Image getImage(int idx) {
		return images[idx];
	}

	public static final int sign(int i) {
		// Maps a positive value to 0, a negative value to 1 and zero to -1, and drawFrame passes
		// the result on as the draw mode.
		return i > 0 ? 0 : (i < 0 ? 1 : -1);
	}

	public static final void loadResources() throws Exception {
		loadEffectData();
		for (int i = 0; i < images.length; i++) {
			images[i] = ImageUtil.loadImage(new StringBuffer().append("/effects/E").append(i).append(".png").toString());
		}
	}

	/**
	 * Reads shapes, drawShapes and frameSeq in that order from one stream. Each table starts with
	 * an int count, then an int length for each nested array, then the short values. A read error
	 * is printed, and any table not yet reached keeps its previous value.
	 */
	public static final void loadEffectData() {
		try {
			DataInputStream in = new DataInputStream(Runtime.getRuntime()
					.getClass().getResourceAsStream("/res/data/effect"));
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
			frameSeq = new short[in.readInt()][][];
			for (int i = 0; i < frameSeq.length; i++) {
				frameSeq[i] = new short[in.readInt()][];
				for (int j = 0; j < frameSeq[i].length; j++) {
					frameSeq[i][j] = new short[in.readInt()];
					for (int k = 0; k < frameSeq[i][j].length; k++) {
						frameSeq[i][j][k] = in.readShort();
					}
				}
			}
			in.close();
		} catch (Exception e) {
			System.out.println(new StringBuffer()
					.append("load_Effects_Data_error").append(e).toString());
		}
	}
}
