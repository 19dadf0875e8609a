/*
 * Projectile and effect actor whose looks and collision data come from static tables shared by
 * every instance, filled from one binary resource by loadImages and loadData before any bullet is
 * launched. launch, or activate for the player's special, sets type, position, velocity and
 * animation state. Each tick updateLogic moves or retires the bullet by type and state, and render
 * draws a shadow and the current frame's pieces, then advances frameIndex while animating. An
 * instance counts as active while animState is not -1, so deactivate and isActive work as a slot
 * flag that getHitBox also respects.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bullet extends Actor {

    /**
     * Indexed by type, then piece number; each entry is handed to the ImageUtil draw routines, and
     * its element 2 is used when mirroring.
     */
    private static short[][][] pieceData = null;
    /**
     * Indexed by type, then frame id; each entry is a flat run of four-short groups read by
     * drawPieces.
     */
    private static short[][][] framePieces = null;
    /**
     * Indexed by type, then animation state; each entry lists the frame ids played in order.
     */
    private static short[][][] animSequences = null;
    /**
     * Per type: an x offset, a y offset, then two values copied unchanged into getHitBox's result.
     */
    public static int[][] hitBoxes = null;
    public static int[][] bounds = null;
    /**
     * Per type: element 0 is a horizontal launch offset mirrored by facing, element 1 is added to
     * the launch y.
     */
    public static int[][] drawOffsets = null;
    /**
     * Nonzero makes velX positive at launch; for drawing, 1 draws pieces unflipped, 0 draws them
     * mirrored, and any other value draws nothing.
     */
    public int facing;
    public int targetId = -1;
    public static final int[][] launchOffsets = {
            {60, -200, 0, 100, -200, 0, -60, -200, 0, -100, -200, 0},
            {60, -200, 0, 0, -200, -30, -60, -200, 0, 0, -200, 30},
            {60, -200, -30, 60, -200, 0, 60, -200, 30},
            {-60, -200, -30, -60, -200, 0, -60, -200, 30},
    };
    /**
     * Types whose entry is -1 (0 and 5 here) never get a hit box.
     */
    private int[] activeTypes = {-1, 0, 0, 0, 0, -1};
    public static Image[] bulletImages = new Image[6];
    public short[] currentFrames;
    /**
     * Types 2 and 3 retire when this is true; every retire path in updateLogic clears it again.
     */
    public boolean hitFlag;
    /**
     * render advances frames only while true; types 0 and 5 clear it on their last frame so that
     * frame is held.
     */
    private boolean animating;
    public int posX;
    public int posY;
    public int posZ;
    public int velZ;
    public int frameIndex;
    /**
     * -1 marks a free slot; any other value must index animSequences for the current type.
     */
    public int animState;
    public int ownerId;

    public Bullet() {
        animState = -1;
    }

    /**
     * Needs loadData to have run, since drawOffsets and animSequences are read here. A nonzero
     * facing adds the x offset and forces velX positive, zero subtracts it and forces velX
     * negative: launchX 100, offset 20, facing 0, velX 5 gives posX 80 and velX -5.
     */
    public final void launch(int ownerId, int type, int animState, int launchX, int launchY, int launchZ, int velX, int velY, int velZ, int facing, int targetId) {

        System.out.println("t_type   = " + type);

        frameIndex = 0;

        this.ownerId = ownerId;
        this.type = type;
        this.animState = animState;

        this.facing = facing;

        if (this.facing != 0) {
            posX = launchX + drawOffsets[type][0];
            this.velX = Math.abs(velX);
        } else {
            posX = launchX - drawOffsets[type][0];
            this.velX = -Math.abs(velX);
        }
        this.velY = velY;
        this.velZ = velZ;

        posY = launchY + drawOffsets[type][1];
        posZ = launchZ;


        this.targetId = targetId;

        // Resets frameIndex, selects the sequence, and lets render start advancing frames.
        setAnimState(this.animState);
        animating = true;
    }

    public final void setAnimState(int animId) {
        frameIndex = 0;
        animState = animId;

        currentFrames = animSequences[type][animState];
    }

    // 0 for a positive value, 1 for a negative one, -1 for zero
    public final int signum(int x) {
        if (x > 0) {
            return 0;
        } else if (x < 0) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Runs once per tick; Y grows downward, with 0 as the ground line and negative values above
     * it.
     */
    public final void updateLogic() {
        switch (type) {
            case 0:
                switch (animState) {
                    case 0:
                        // Follows the player's x and sits on the ground line.
                        posX = GameScreen.player.xPos;
                        posY = 0;
                        // Clamping to the last frame and stopping the animation keeps nextFrame
                        // from wrapping back to frame 0.
                        if (frameIndex >= currentFrames.length - 1) {
                            frameIndex = currentFrames.length - 1;
                            animating = false;
                        }
                        break;
                    case 1:
                        // Drops 10 per tick until it is no longer above -20, and may overshoot:
                        // -45, -35, -25, -15, then stops.
                        if (posY < -20) {
                            posY += 10;
                        }

                        if (frameIndex >= currentFrames.length - 1) {
                            frameIndex = currentFrames.length - 1;
                            animating = false;
                        }
                        break;
                    case 2:
                        posY -= 10;

                        if (frameIndex >= currentFrames.length - 1) {
                            frameIndex = currentFrames.length - 1;
                            animating = false;
                        }
                        break;
                    default:

                        break;
                }
                break;
            case 1:

                // Speed grows by one each tick in its current direction; 3 becomes 4, -3 becomes
                // -4, and 0 counts as leftward and becomes -1.
                velX += velX > 0 ? 1 : -1;

                // The frame comes from height, not the sequence: above -20 shows frame 2 and velY
                // grows by 1; from -20 to -11 shows frame 0; -10 or lower on screen shows frame 1;
                // the last two subtract 2 from velY. For example posY -15 picks frame 0.
                if (posY < -20) {
                    frameIndex = 2;

                    velY++;
                } else {
                    if (posY >= -10) {
                        frameIndex = 1;
                    } else {
                        frameIndex = 0;
                    }
                    velY -= 2;
                }
                // Leaving the camera's horizontal span frees the slot, but applyVelocity still
                // moves it once this tick.
                if (posX < GameScreen.cameraX || posX > GameScreen.cameraX + GameScreen.screenWidth) {
                    deactivate();
                    targetId = -1;
                    hitFlag = false;
                }

                applyVelocity();

                break;
            case 2:
                // Allows 60 extra pixels past the right edge, and also retires on a hit.
                if (posX < GameScreen.cameraX || posX > GameScreen.cameraX + GameScreen.screenWidth + 60 || hitFlag) {
                    deactivate();
                    targetId = -1;
                    hitFlag = false;
                }

                applyVelocity();
                break;
            case 3:
                if (posX < GameScreen.cameraX || posX > GameScreen.cameraX + GameScreen.screenWidth) {
                    deactivate();
                    targetId = -1;
                    hitFlag = false;
                }

                switch (animState) {
                    case 0:
                        // Moves only while above ground; once posY reaches 0 or more it is freed
                        // if it hit something, otherwise it switches to state 1.
                        if (posY < 0) {
                            applyVelocity();
                        } else {

                            if (hitFlag) {
                                posY = 0;
                                deactivate();
                                targetId = -1;
                                hitFlag = false;
                            } else {
                                setAnimState(1);
                            }

                        }
                        break;
                    case 1:

                        // State 1 ends the bullet once its sequence reaches the last frame.
                        if (frameIndex >= currentFrames.length - 1) {
                            posY = 0;
                            deactivate();
                            targetId = -1;
                            hitFlag = false;
                        }
                        break;
                    default:

                        break;
                }
                break;
            case 4:
                // Gravity adds 1 per tick; at or below the ground, velY is negated and shifted
                // right by 2, so an impact at 9 bounces with -3.
                velY++;
                applyVelocity();
                if (posY >= 0) {
                    velY = -velY >> 2;
                    // Zero comes only from a velY between -3 and 0 while still at or below ground,
                    // for example -2 giving 2 >> 2 = 0; that ends the bounce with a screen shake.
                    if (velY == 0) {
                        GameScreen.startShake(2, 6);
                        deactivate();
                        hitFlag = false;
                    }
                }
                break;
            case 5:
                switch (animState) {
                    case 0:
                        // Follows only the player's x and keeps its own y.
                        posX = GameScreen.player.xPos;

                        if (frameIndex >= currentFrames.length - 1) {
                            frameIndex = currentFrames.length - 1;
                            animating = false;
                        }
                        break;
                    case 1:
                        System.out.println("y = " + posY + "role.y = " + GameScreen.player.yPos);
                        if (posY < -20) {
                            posY += 10;
                        }

                        if (frameIndex >= currentFrames.length - 1) {
                            frameIndex = currentFrames.length - 1;
                            animating = false;
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Moves one tick's worth on all three axes.
     */
    public final void applyVelocity() {
        posY += velY;
        posX += velX;
        posZ += velZ;
    }

    /**
     * The shadow goes first so the sprite covers it; the frame advances after drawing, so the next
     * call shows the next frame.
     */
    public final void render(Graphics g) {
        drawShadow(g);

        drawPieces(g);
        if (animating) {
            nextFrame();
        }
    }

    /**
     * Wraps to 0, so non-terminal sequences loop.
     */
    public final void nextFrame() {

        frameIndex++;

        if (frameIndex >= currentFrames.length) {
            frameIndex = 0;
        }
    }

    /**
     * Each group's piece id sign carries its flip: signum gives 0 for positive and 1 for negative,
     * and getPieceData maps both 3 and -3 to index 2.
     */
    public final void drawPieces(Graphics g) {
        if (frameIndex >= 0) {
            short[] fp = getFramePieces(currentFrameId());
            // each piece entry holds four values: image index, piece id, x offset, y offset
            for (int i = 0; i < fp.length >> 2; i++) {
                short[] piece = getPieceData(fp[(i << 2) + 1]);
                int dir = signum(fp[(i << 2) + 1]);
				Image img = null;
				// A missing image skips that piece and logs its index.
				if ((img = getImage(fp[i << 2])) != null)
                    switch (facing) {
                    case 1:
                        ImageUtil.drawSpriteFrame(g,
							piece,
							posX - GameScreen.cameraX  + fp[i * 4 + 2],
                            posZ + posY - GameScreen.cameraY + fp[i * 4 + 3], dir, img);
                        break;
                    // Mirrored drawing negates the x offset and also subtracts piece[2]; fp[i << 2
                    // | 3] equals fp[i * 4 + 3] because the low two bits of i << 2 are zero.
                    case 0:
                        ImageUtil.drawSpriteFlipped(g,
							piece,
							posX - GameScreen.cameraX - fp[i * 4 + 2] - piece[2],
                            posZ + posY - GameScreen.cameraY + fp[i << 2 | 3],
                            dir, img);
                        break;
                } else {
                    System.out.println("3PIC NOT EXIST ERROR = " + fp[i * 4]);
                }
            }
        }

    }

    public final void drawShadow(Graphics g) {
        // Resets the clip to the full screen before drawing the shadow.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(0);
        // A 20 by 6 ellipse centred on posX at posZ, ignoring posY, so the shadow stays on the
        // ground while the bullet rises.
        g.fillArc(posX - 10 - GameScreen.cameraX, posZ - 3 - GameScreen.cameraY, 20, 3 << 1, 0, 360);
        g.setColor(0);
    }

    public final int currentFrameId() {
        return currentFrames[frameIndex];
    }

    public final short[] getFramePieces(int frameId) {
        return framePieces[type][frameId];
    }

    public final short[] getPieceData(int id) {
        return pieceData[type][id < 0 ? -id - 1 : id - 1];
    }

    public final Image getImage(int idx) {
        return bulletImages[idx];
    }

    /**
     * Returns world-space x, y (posZ + posY plus offsets), the two copied hitBoxes values and
     * posZ; null for non-colliding types or free slots.
     */
    public final int[] getHitBox() {
        if (activeTypes[type] != -1) {
            int[] hitBox = hitBoxes[type];

            if (isActive()) {
                return new int[]{posX + hitBox[0], posZ + posY + hitBox[1], hitBox[2], hitBox[3], posZ};
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns x, y, z, facing, then the type's four bounds values.
     */
    public final int[] getState() {
        return new int[]{posX, posY, posZ, this.facing, bounds[type][0], bounds[type][1], bounds[type][2], bounds[type][3]};
    }

    public final void deactivate() {
        animState = -1;
    }

    // launches this slot as the player's special (type 0) at the player's position
    public final void activate() {
        // Relaunches only when the slot is free or its animation has stopped, so repeated calls
        // don't restart a running special.
        if (!isActive() || !animating) {
            launch(0, 0, 0, GameScreen.player.xPos, GameScreen.player.yPos, GameScreen.player.zPos, 0, 0, 0, GameScreen.player.facing, -1);
        }
    }

    public final boolean isActive() {
        if (animState != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tables are read first, then images B0 to B5, one per bulletImages slot.
     */
    public static final void loadImages() throws Exception {
        loadData();
        for (int i = 0; i < bulletImages.length; i++) {
            bulletImages[i] = ImageUtil.loadImage("/bullet/B" + i + ".png");
        }
    }

    public static final void loadData() throws Exception {
		// Each table is a count followed by length-prefixed nested arrays of big-endian values;
		// the read order below must match the resource layout exactly.
		DataInputStream dataInput = new DataInputStream(
            Runtime.getRuntime().getClass().getResourceAsStream("/res/data/bullet"));
					
        // read piece data;
        pieceData = new short[dataInput.readInt()][][];
        for (int i = 0; i < pieceData.length; i++) {
            pieceData[i] = new short[dataInput.readInt()][];
            for (int j = 0; j < pieceData[i].length; j++) {
                pieceData[i][j] = new short[dataInput.readInt()];
                for (int k = 0; k < pieceData[i][j].length; k++) {
                    pieceData[i][j][k] = dataInput.readShort();
                }
            }
        }
        // read framePieces
        framePieces = new short[dataInput.readInt()][][];
        for (int i = 0; i < framePieces.length; i++) {
            framePieces[i] = new short[dataInput.readInt()][];
            for (int j = 0; j < framePieces[i].length; j++) {
                framePieces[i][j] = new short[dataInput.readInt()];
                for (int k = 0; k < framePieces[i][j].length; k++) {
                    framePieces[i][j][k] = dataInput.readShort();
                }
            }
        }
        // read anim sequences data
        animSequences = new short[dataInput.readInt()][][];
        for (int i = 0; i < animSequences.length; i++) {
            animSequences[i] = new short[dataInput.readInt()][];
            for (int j = 0; j < animSequences[i].length; j++) {
                animSequences[i][j] = new short[dataInput.readInt()];
                for (int k = 0; k < animSequences[i][j].length; k++) {
                    animSequences[i][j][k] = dataInput.readShort();
                }
            }
        }
        // read hit boxes data
        hitBoxes = new int[dataInput.readInt()][];
        for (int i = 0; i < hitBoxes.length; i++) {
            hitBoxes[i] = new int[dataInput.readInt()];
            for (int j = 0; j < hitBoxes[i].length; j++) {
                hitBoxes[i][j] = dataInput.readInt();
            }
        }
        // read bounds data
        bounds = new int[dataInput.readInt()][];
        for (int i = 0; i < bounds.length; i++) {
            bounds[i] = new int[dataInput.readInt()];
            for (int j = 0; j < bounds[i].length; j++) {
                bounds[i][j] = dataInput.readInt();
            }
        }
        // read draw offsets data
        drawOffsets = new int[dataInput.readInt()][];
        for (int i = 0; i < drawOffsets.length; i++) {
            drawOffsets[i] = new int[dataInput.readInt()];
            for (int j = 0; j < drawOffsets[i].length; j++) {
                drawOffsets[i][j] = dataInput.readInt();
            }
        }
        dataInput.close();
    }
}
