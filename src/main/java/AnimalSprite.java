/*
 * Animates and draws small multi-part sprites that move relative to the camera in GameScreen. A
 * sprite's kind picks one row of each static table. animSequences[kind][animState] lists frame
 * ids, partOffsets[kind][frameId] lists the parts of each frame, and partSources[kind] gives each
 * part's rectangle inside an image loaded by loadImages. After init, each tick calls update to
 * move the sprite and render to draw the current frame and advance it. An animState of -1 marks
 * the sprite inactive; update sets it when the sprite leaves the view or finishes its path.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimalSprite extends Actor {
	/**
	 * Indexed as [kind][animState]; each inner array is a loop of frame ids that advanceFrame
	 * steps through and wraps.
	 */
	public static final short[][][] animSequences = new short[][][] {
			{ { 0, 1, 2, 3 } },
			{
					{ 0, 1, 1, 1, 2, 2, 2 },
					new short[3],
					new short[0] },
			{
					{ 2, 3, 4, 5, 2, 3, 4, 5, 2, 3, 4, 5, 2, 3, 4, 5, 2, 3, 4, 5 },
					{ 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1 },
					new short[0] },
			{
					{ 4, 5, 6 },
					{ 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2 },
					{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1 } },
			{
					{ 0, 1, 2 },
					new short[0],
					new short[0] } };
	/**
	 * Indexed as [kind][partId - 1]; each entry is {x, y, width, height} inside the part's image,
	 * e.g. partSources[0][3] is the 20x16 rectangle at (96, 9).
	 */
	public static final short[][][] partSources = new short[][][] {
			{
					{ 0, 0, 48, 20 },
					{ 48, 0, 48, 20 },
					{ 96, 0, 20, 9 },
					{ 96, 9, 20, 16 },
					{ 0, 20, 48, 20 },
					{ 48, 20, 48, 20 },
					{ 96, 25, 20, 9 } },
			{ { 0, 0, 461, 43 } },
			{ { 0, 0, 38, 165 } },
			{
					{ 0, 0, 32, 26 },
					{ 32, 0, 32, 26 },
					{ 64, 0, 32, 26 },
			} };
	/**
	 * Indexed as [kind][frameId]; a frame is a run of four-value groups {image index, signed part
	 * id, x offset, y offset}, so {0, 4, 15, -27} draws partSources[0][3] from image 0 unflipped
	 * at 15, -27 from the sprite.
	 */
	public static final short[][][] partOffsets = new short[][][] {
			{
					{ 0, 4, 15, -27, 0, 3, -25, -29, 0, 7, -5, -29, 0, 1, -25, -20 },
					{ 0, 4, 15, -27, 0, 3, -25, -29, 0, 7, -5, -29, 0, 2, -25, -20 },
					{ 0, 4, 15, -27, 0, 3, -25, -29, 0, 7, -5, -29, 0, 5, -25, -20 },
					{ 0, 4, 15, -27, 0, 3, -25, -29, 0, 7, -5, -29, 0, 6, -25, -20 }
			},
			{ { 1, 1, -232, -43 } },
			{ { 2, 1, -18, -165 } },
			{
					{ 3, 1, -16, -26 },
					{ 3, 2, -16, -26 },
					{ 3, 3, -16, -26 },
			}
	};
	/**
	 * A slot stays null if its image fails to load, and drawParts then skips the parts that use
	 * it.
	 */
	public static Image[] images = new Image[4];

	/**
	 * Only index 2 has an entry, holding ten values, the same count as init's parameters.
	 */
	public static final int[][][] placements = new int[][][] {
			new int[0][0],
			new int[0][0],
			new int[][] { { 0, 250, 0, 250, 4, 0, 0, 250, 0, 0 } },
			new int[0][0],
			new int[0][0],
			new int[0][0],
			new int[0][0],
			new int[0][0],
			new int[0][0],
			new int[0][0],
			new int[0][0],
			new int[0][0],
			new int[0][0],
			new int[0][0],
			new int[0][0],
			new int[0][0],
			new int[0][0],
			new int[0][0],
			new int[0][0],
			new int[0][0],
			new int[0][0]
	};
	public int slotIndex;

	public int kind;

	public int frameIndex;

	public int xPos;

	public int yPos;

	public int velX;

	public int velY;

	/**
	 * Added to jumpOffset on every step; negative values move the sprite up.
	 */
	public int velJump;

	public int gravity;

	/**
	 * Vertical offset added to yPos when drawing; kind 1 treats 0 as the ground and clamps to it.
	 */
	public int jumpOffset;

	/**
	 * 0 draws mirrored and makes setVelocity's horizontal speed negative; any other value keeps it
	 * positive, and only 1 draws unmirrored.
	 */
	public int direction;

	/**
	 * Re-read by init and setAnimation; setting animState directly, as update does for -1, leaves
	 * it unchanged.
	 */
	public short[] frames;

	public int animState;

	public AnimalSprite() {
		// Starts inactive, so a fresh sprite is neither drawn nor reported active until init runs.
		this.animState = -1;
	}

	public final void init(final int slotIndex, final int kind, final int state, final int x, final int jump, final int y,
			final int speedX, final int speedJump, final int speedY, final int facing) {
		System.out.println(new StringBuffer("typehhhhhhhhhhhh   ==").append(this.kind).toString());
		this.frameIndex = 0;
		this.slotIndex = slotIndex;
		this.kind = kind;
		this.animState = state;
		this.xPos = x;
		this.jumpOffset = jump;
		this.yPos = y;
		// Must be set before setVelocity, which reads direction to choose the sign of velX.
		this.direction = facing;
		this.setVelocity(speedX, speedJump, speedY);
		this.gravity = 2;
		this.frames = animSequences[this.kind][this.animState];
	}

	public final void setAnimation(final int animSeq) {
		this.frameIndex = 0;
		this.animState = animSeq;
		this.frames = animSequences[this.kind][this.animState];
	}

	public final int currentFrame() {
		return this.frames[this.frameIndex];
	}

	public final short[] getPartLayout(final int frameId) {
		return partOffsets[this.kind][frameId];
	}

	public final short[] getPartSource(final int partId) {
		// Part ids are 1-based and signed, so 4 and -4 both select entry 3; signOf reads the sign
		// separately.
		return partSources[this.kind][Math.abs(partId) - 1];
	}

	public final Image getImage(final int index) {
		return images[index];
	}

	public final int signOf(final int partId) {
		// Positive ids give mode 0 (as stored), negative ids give 1 (mirrored in drawClipped), and
		// zero gives -1, for which drawClipped draws nothing.
		int drawMode = 0;
		if (partId > 0) {
			drawMode = 0;
		}
		else if (partId < 0) {
			drawMode = 1;
		}
		else {
			drawMode = -1;
		}
		return drawMode;
	}

	public final void step() {
		// The vertical jump runs in every state, but while animState is 1 the sprite holds its x
		// and y.
		this.jumpOffset += this.velJump;
		if (this.animState != 1) {
			this.xPos += this.velX;
			this.yPos += this.velY;
		}
	}

	public final void setVelocity(final int speedX, final int speedJump, final int speedY) {
		// Only the magnitude of speedX counts: -3 with direction 1 gives velX 3, and with
		// direction 0 gives -3.
		if (this.direction == 0) {
			this.velX = -Math.abs(speedX);
		}
		else {
			this.velX = Math.abs(speedX);
		}
		this.velJump = speedJump;
		this.velY = speedY;
	}

	// The loop counter advances by the running sum, not by one.
	public final int calcLaunchSpeed(final int accel, final int height) {
		// Trace with accel 2 and height 5: i=0 makes speed 2, i=2 makes speed 4, i=6 ends the
		// loop, so it returns -4; a height of 0 or less returns 0.
		int speed = 0;
		for (int i = 0; i < height; i += speed) {
			speed += accel;
		}
		return -speed;
	}

	public final void advanceFrame() {
		++this.frameIndex;
		if (this.frameIndex >= this.frames.length) {
			this.frameIndex = 0;
		}
	}

	public final void render(final Graphics graphics) {
		// The frame is drawn before the index advances, so the frame shown is the one current at
		// the start of the call.
		if (this.animState != -1) {
			this.drawParts(graphics);
			this.advanceFrame();
		}
	}

	private void drawParts(final Graphics graphics) {
		if (this.frameIndex >= 0) {
			final short[] partLayout = this.getPartLayout(this.currentFrame());
			// Each part takes four shorts, so length >> 2 is the part count, and group i starts at
			// i << 2, the same as i * 4.
			for (int i = 0; i < partLayout.length >> 2; ++i) {
				final short[] partSource = this.getPartSource(partLayout[(i << 2) + 1]);
				final int drawMode = this.signOf(partLayout[(i << 2) + 1]);
				final Image image;
				if ((image = this.getImage(partLayout[i << 2])) != null) {
					// Mirrored parts are placed at x - offset - width, so offsets mirror about
					// xPos; directions other than 0 and 1 draw nothing.
					switch (this.direction) {
						case 1: {
							ImageUtil.drawSpriteFrame(graphics, partSource, this.xPos - GameScreen.cameraX + partLayout[i * 4 + 2], this.yPos + jumpOffset - GameScreen.cameraY + partLayout[i * 4 + 3], drawMode, image);
							break;
						}
						case 0: {
							ImageUtil.drawSpriteFlipped(graphics, partSource, this.xPos - GameScreen.cameraX - partLayout[i * 4 + 2] - partSource[2], this.yPos + this.jumpOffset - GameScreen.cameraY + partLayout[i * 4 + 3], drawMode, image);
							break;
						}
					}
				}
				else {
					// Only this part is skipped; the rest of the frame still draws.
					System.out.println(new StringBuffer("2PIC NOT EXIST ERROR = ").append(partLayout[i * 4]).toString());
				}
			}
		}
	}

	public final void update() {
		switch (this.kind) {
			case 0: {
				this.step();
				// Re-applying the velocity keeps the sign of velX matched to direction; the sprite
				// is dropped once it is more than 50 px past either edge of the view.
				this.setVelocity(this.velX, this.velJump, this.velY);
				if (this.xPos > GameScreen.cameraX + GameScreen.screenWidth + 50 || this.xPos < GameScreen.cameraX - 50) {
					this.animState = -1;
					return;
				}
				break;
			}
			case 1: {
				this.step();
				// Gravity is added to velJump after each step, so the hop slows, turns and falls
				// back toward jumpOffset 0.
				this.setVelocity(this.velX, this.velJump + this.gravity, this.velY);
				if (this.jumpOffset >= 0) {
					this.jumpOffset = 0;
					this.velJump = 0;
					this.setAnimation(1);
					// On landing a new hop starts: calcLaunchSpeed(2, 5) is -4, so velJump is -4
					// and velX is 4 toward the facing side; the pair of setAnimation calls leaves
					// animation 0 playing from frame 0.
					this.setVelocity(4, this.calcLaunchSpeed(this.gravity, 5), 0);
					this.setAnimation(0);
				}
				if (this.xPos > GameScreen.cameraX + GameScreen.screenWidth + 50 || this.xPos < GameScreen.cameraX - 50) {
					this.animState = -1;
					return;
				}
				break;
			}
			case 2: {
				if (this.frameIndex >= this.frames.length - 1) {
					// At the last frame, animation 0 or 1 is chosen at random; animation 1 keeps
					// the sprite still.
					this.setAnimation(ImageUtil.randomBelow(2));
				}
				switch (this.animState) {
					case 0: {
						if (GameScreen.worldIndex != 0) {
							this.step();
							if (this.xPos < GameScreen.cameraX - 50) {
								this.animState = -1;
								return;
							}
							break;
						}
						else {
							// In world 0 the sprite paces instead: only x moves, and once it is
							// more than 50 px beyond the edge it is heading for, it turns, flips
							// direction and gets a new yPos from 110 to 189.
							if (this.direction != 1) {
								this.xPos += this.velX;
								if (this.xPos >= GameScreen.cameraX - 50) {
									break;
								}
								this.yPos = 110 + ImageUtil.randomBelow(80);
								this.velX = -this.velX;
								this.direction = 1;
								return;
							}
							this.xPos += this.velX;
							if (this.xPos <= GameScreen.cameraX + GameScreen.screenWidth + 50) {
								break;
							}
							this.yPos = 110 + ImageUtil.randomBelow(80);
							this.velX = -this.velX;
							this.direction = 0;
							return;
						}
					}
					case 1: {
						return;
					}
				}
				break;
			}
			case 3: {
				switch (this.animState) {
					case 0: {
						this.step();
						if (this.xPos > GameScreen.cameraX + GameScreen.screenWidth + 50 || this.xPos < GameScreen.cameraX - 50) {
							this.animState = -1;
							return;
						}
						break;
					}
					case 1:
					case 2: {
						// Animations 1 and 2 stand still and pick 1 or 2 at random at each
						// sequence end.
						if (this.frameIndex >= this.frames.length - 1) {
							this.setAnimation(1 + ImageUtil.randomBelow(2));
							return;
						}
						break;
					}
				}
				break;
			}
			case 4: {
				this.step();
				// While scrolling is locked, the sprite runs at 9 px per tick toward 30 px inside
				// the right edge and stops there facing 1; past 20 px inside the edge it is pushed
				// back and faces 0.
				if (GameScreen.scrollLocked) {
					if (this.xPos > GameScreen.cameraX + GameScreen.screenWidth - 30) {
						this.direction = 1;
						this.setVelocity(0, 0, 0);
					}
					else if (this.xPos < GameScreen.cameraX + GameScreen.screenWidth - 30) {
						this.setVelocity(9, 0, 0);
					}
					if (this.xPos + 20 > GameScreen.cameraX + GameScreen.screenWidth) {
						this.xPos = GameScreen.cameraX + GameScreen.screenWidth - 20;
						this.direction = 0;
						return;
					}
				}
				else {
					// Unlocked, it rises 8 per tick while drifting 1 px sideways and is dropped at
					// -150 or above; from 0 at -8 per tick that takes nineteen ticks.
					this.setVelocity(1, -8, 0);
					if (this.jumpOffset > -150) {
						break;
					}
					this.animState = -1;
					break;
				}
				break;
			}
		}
	}

	public final boolean isActive() {
		if (this.animState != -1) {
			return true;
		}
		return false;
	}

	public static final void loadImages() throws Exception {
		for (int i = 0; i < images.length; ++i) {
			// The /res prefix is added by loadImage.
			images[i] = ImageUtil.loadImage(new StringBuffer("/animal/A").append(i).append(".png").toString());
		}
	}
}
