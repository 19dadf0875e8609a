/*
 * Draws the layered scrolling scenery of the current level, plus a minimap, onto a J2ME Graphics.
 * loadImages uses the current levelLayout row to pick image names for the background, back layers,
 * scene tiles and ground, loads each from /map/<name>.png, and then computeMapLength lays the
 * scene tiles end to end to get the map length. draw paints from far to near: black fill,
 * background and clouds, back layers, ground with goal and near sprites, then scene tiles. Each
 * layer is offset by GameScreen camera values and shifted down by groundOffset. All state is
 * static, so enterLevel (or loadImages) must run before any draw method.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {

	/**
	 * First index into levelLayout; the draw methods also test it directly for per-world placement
	 * cases.
	 */
	public static int worldId; // 地图ID
	/**
	 * Second index into levelLayout, the row within the chosen world.
	 */
	public static int levelIndex; // 层ID
	/**
	 * Added to almost every y coordinate below, which moves the whole scene down by 48 pixels.
	 */
	private static int groundOffset = 48;

	public static int[] levelSteps = new int[] { 0, 3, 6, 9, 13, 17, 21, 25, 28 };

	// 每关的图层配置：背景，背景层，场景图，地面，-，小地图尺寸，场景序列
	public static int[][][] levelLayout = {
			// 第1个世界
			{
					{ 4, 5, 5, 4, 0, 0, 6 },
					{ 4, 5, 5, 4, 0, 0, 8 },
					{ 4, 5, 6, 4, 0, 0, 9 }, },
			// 第2个世界
			{
					{ 1, 4, 8, 6, 0, 2, 3 },
					{ 5, 4, 9, 4, 0, 0, 3 },
					{ 1, 4, 10, 7, 0, 3, 8 }, },
			// 第3个世界
			{
					{ 1, 4, 2, 1, 1, 0, 1 },
					{ 1, 4, 2, 1, 1, 0, 1 },
					{ 0, 4, 2, 1, 1, 0, 5 }, },
			// 第4个世界
			{
					{ 2, 4, 3, 2, 0, 0, 2 },
					{ 2, 4, 3, 2, 0, 0, 2 },
					{ 2, 4, 3, 2, 0, 0, 2 },
					{ 2, 4, 3, 2, 0, 0, 2 }, },
			// 第5个世界
			{
					{ 3, 4, 4, 3, 0, 0, 3 },
					{ 3, 4, 4, 3, 0, 0, 3 },
					{ 3, 4, 4, 3, 0, 0, 3 },
					{ 1, 4, 11, 8, 0, 0, 10 }, },
			// 第6个世界
			{
					{ 5, 5, 5, 4, 0, 0, 6 },
					{ 5, 5, 5, 4, 0, 0, 11 },
					{ 5, 5, 5, 4, 0, 0, 11 },
					{ 5, 5, 6, 4, 0, 0, 9 }, },
			// 第7个世界
			{
					{ 1, 4, 7, 4, 0, 0, 4 },
					{ 1, 4, 7, 4, 0, 0, 7 },
					{ 1, 4, 7, 4, 0, 0, 4 },
					{ 1, 4, 12, 9, 0, 1, 10 }, }, };

	// 背景图名称
	public static String[][] backImageNames = { { "1x3" }, { null }, { "4x0" }, { "5x0" },
			{ "6x1" }, { "0x5" }, { "6x5" } };

	// 背景层图名称
	public static String[][] backLayerNames = { { null, "1x0" },
			{ null, "1x0", "1x1" }, { null, "1x2" }, { "1x1" }, { null },
			{ null, null, "6x3" }, { "0x0", "0x1" } };

	// 场景图序列
	public static String[][] midLayerNames = { 
			{ "1x5", "1x6","1x7" }, 
			{ "1x8" }, 
			{ "3x1", "3x2" }, 
			{ "4x2", "4x3" }, 
			{ "5x2" },
			{ "6x4", "6x0" }, 
			{ "6x4", "6x2", "6x0" }, 
			{ "7x0", "7x1", "7x3", "7x4" },
			{ "0x0" }, 
			{ "0x6" }, 
			{ "0x1" }, 
			{ "5x3", "5x3" }, 
			{ "7x5", "7x5" } };

	// 地面图名称
	public static String[] groundNames = { "1x4", "3x0", "4x1", "5x1", "6x3", "7x2",
			"0x2", "0x7", "5x4", "7x6" };

	/** 背景层索引. */
	private static final int BACK_LAYER = 1;
	/** 场景id. */
	private static final int MID_SEQUENCE = 6;

	/**
	 * Slots are addressed through midTileIndices, so every index in the chosen sequence must be
	 * below this array's length.
	 */
	private static Image midImages[]; // 场景层
	/**
	 * Only slot 0 is drawn, by drawCloudLayer.
	 */
	private static Image bgImages[]; // 背景
	/**
	 * Up to three strips, each drawn at its own height; null slots are skipped.
	 */
	private static Image backImages[]; // 背景层
	private static Image groundImage; // 地面
	private static Image goalImage; // 终点
	private static Image skyImage; // 天空
	private static Image cloudImages[]; // 云
	private static Image spriteImages[]; // 远景装饰
	/**
	 * Each entry indexes spriteImages.
	 */
	private static int spriteTypes[]; // 远景装饰的类型
	/**
	 * The sign chooses the drawer: negatives go to drawFarSprites, which uses the absolute value
	 * as world x; zero and positives go to drawGround.
	 */
	private static int spriteX[]; // 远景装饰的x坐标，负数画在远处
	/**
	 * World x of each tile's left edge, one entry per sequence entry rather than per image.
	 */
	private static int midOffsets[]; // 场景层每块图的x起点
	/**
	 * computeMapLength adds to this value, so it must be zeroed first; releaseResources does that.
	 */
	private static int mapLength; // 地图总长度
	/**
	 * Moves by ±2 per drawCloudLayer call and is clamped at 0.
	 */
	public static int bgScroll; // 背景滚动位置
	/**
	 * releaseResources leaves this array alone, so cloud positions carry over between levels.
	 */
	public static int[] cloudX; // 云的位置
	/**
	 * Wraps from 1001 back to 0; sprite drawing uses it modulo 3 to pick a frame.
	 */
	private static int frameCounter; // 帧计数

	// 小地图
	private static int mapWidth = 0;
	/**
	 * Divisor for the minimap y scale; it is read from minimapData when a level is entered.
	 */
	private static int minimapHeight = 0;
	/**
	 * Minimap clip box: x, y, width, height, then the x padding and the y base for the dots.
	 */
	private static int minimapX = 4;
	private static int minimapY = 196;
	private static int minimapW = 95;
	private static int minimapH = 35;
	private static int minimapPad = 4;
	private static int minimapOffsetY = 150;
	// 小地图宽高对
	private static short[] minimapData = { 177, 128, 209, 100, 180, 128, 160, 148 };
	// 场景层每个序列所用的图索引
	private static int[][] midTileIndices = { { 0, 1, 2, 0, 1, 2 }, { 0, 0 },
			{ 0, 1, 0, 1, 0, 1 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 1 },
			{ 0, 0, 1 }, { 1, 0, 0 }, { 0, 0, 0, 2, 3, 3 }, { 0, 0 },
			{ 0, 0, 1, 2 }, { 0, 1 }, { 0, 0, 0 }, };

	/**
	 * Valid only after computeMapLength has run for the current level.
	 */
	public static final int getMapLength() {
		return mapLength;
	}

	/**
	 * Walks the level's tile sequence and records the running total as each tile's left edge
	 * before adding that tile's width. For example, world 0 level 0 has layout {4,5,5,4,0,0,6}:
	 * the images are midLayerNames[5] = {"6x4","6x0"} and the sequence is midTileIndices[6] =
	 * {1,0,0}. Tile 0 ("6x0") starts at 0, and the next two ("6x4") follow, so mapLength =
	 * width(6x0) + 2·width(6x4).
	 */
	private void computeMapLength() {
		int stage = 0;
		try {
			if (midImages.length > 0) {
				stage = 1;
				midOffsets = new int[midTileIndices[levelLayout[worldId][levelIndex][MID_SEQUENCE]].length];
				stage = 2;
				for (int i = 0; i < midOffsets.length; i++) {
					// Storing the offset before adding the width makes it the tile's left edge,
					// not its right edge.
					midOffsets[i] = mapLength;
					stage = 4;
					mapLength += midImages[midTileIndices[levelLayout[worldId][levelIndex][MID_SEQUENCE]][i]]
							.getWidth();
					stage = 3;
				}
				System.out.println("mapLength = " + mapLength);
			}
		} catch (Exception e) {
			// The exception is swallowed, so mapLength and midOffsets may be left partly filled;
			// stage shows which step failed.
			System.out.println("getRandomMapError = " + e + stage);
		}
	}

	/**
	 * worldId comes from GameScreen.worldIndex, not from the first parameter. Map width is read
	 * after loadImages because computeMapLength runs inside it.
	 */
	public final void enterLevel(int thisWorldIndex, int levelindex) {
		worldId = GameScreen.worldIndex;
		levelIndex = levelindex;
		loadImages();

		// mapWidth becomes the divisor for minimap x positions.
		mapWidth = getMapLength();
		minimapHeight = getMinimapHeight();
	}

	/**
	 * Drops every loaded image so the collector can reclaim it, and zeroes mapLength and bgScroll
	 * so the next level starts fresh. cloudX and frameCounter are not reset.
	 */
	public static final void releaseResources() {
		mapLength = 0;
		midOffsets = null;

		bgScroll = 0;
		bgImages = null;
		backImages = null;
		midImages = null;
		groundImage = null;
		goalImage = null;
		skyImage = null;
		cloudImages = null;
		spriteImages = null;
		spriteTypes = null;
		spriteX = null;

		System.gc();
	}

	/**
	 * For each layer kind, a levelLayout column picks a name set: column 0 for background, 1 for
	 * back layers, 2 for scene tiles, 3 for ground. Each non-null name is loaded and null names
	 * leave their slot null. It runs releaseResources first, so old images and mapLength never mix
	 * with the new level.
	 */
	public final void loadImages() {
		int stage = 0;
		try {
			releaseResources();
			stage = 1;
			// 背景
			bgImages = new Image[backImageNames[levelLayout[worldId][levelIndex][0]].length];
			stage = 10;
			for (int i = 0; i < bgImages.length; i++) {
				if (backImageNames[levelLayout[worldId][levelIndex][0]][i] != null) {
					bgImages[i] = ImageUtil.loadImage("/map/"
							+ backImageNames[levelLayout[worldId][levelIndex][0]][i]
							+ ".png");
				}
			}

			// 背景层
			stage = 2;
			// Example: world 5 uses column 1 = 5, so backLayerNames[5] = {null,null,"6x3"}; only
			// slot 2 gets an image.
			backImages = new Image[backLayerNames[levelLayout[worldId][levelIndex][BACK_LAYER]].length];
			for (int i = 0; i < backImages.length; i++) {
				if (backLayerNames[levelLayout[worldId][levelIndex][BACK_LAYER]][i] != null) {
					backImages[i] = ImageUtil.loadImage("/map/"
							+ backLayerNames[levelLayout[worldId][levelIndex][BACK_LAYER]][i]
							+ ".png");
				}
			}

			// 场景层
			stage = 3;
			midImages = new Image[midLayerNames[levelLayout[worldId][levelIndex][2]].length];
			for (int i = 0; i < midImages.length; i++) {
				if (midLayerNames[levelLayout[worldId][levelIndex][2]][i] != null) {
					midImages[i] = ImageUtil.loadImage("/map/"
							+ midLayerNames[levelLayout[worldId][levelIndex][2]][i]
							+ ".png");
				}
			}

			// 地面
			stage = 4;
			// Ground is a single image with no null check; world 0 level 0 (column 3 = 4) loads
			// groundNames[4], "6x3".
			groundImage = ImageUtil.loadImage("/map/"
					+ groundNames[levelLayout[worldId][levelIndex][3]]
					+ ".png");

			// Must come after the scene tiles load, because tile widths decide the map length and
			// offsets.
			computeMapLength();
		} catch (Exception e) {
			// A failure stops loading at that point, so later layers stay null from
			// releaseResources.
			System.out.println("load map error = " + e + stage);
		}
	}

	private static int getFrame() {
		return frameCounter;
	}

	/**
	 * Keeps the counter small; since 1001 frames are not a multiple of 3, the sprite frame
	 * sequence jumps slightly at each wrap.
	 */
	private static void advanceFrame() {
		frameCounter++;
		if (frameCounter > 1000) {
			frameCounter = 0;
		}
	}

	/**
	 * Each call advances the animation by one frame.
	 */
	public static final void tick() {
		advanceFrame();
	}

	/**
	 * Painter's order: later calls cover earlier ones, so the scene tiles end up on top of the
	 * ground and back layers.
	 */
	public final void draw(Graphics graphics) {
		int stage = 0;
		try {
			// Clears the whole screen so no gaps show old pixels.
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

			drawCloudLayer(graphics);
			stage = 1;
			drawBackLayer(graphics);
			stage = 2;
			drawGround(graphics);
			drawMidLayer(graphics);
			stage = 3;
		} catch (Exception e) {
			System.out.println("map draw error:" + e + stage);
		}
	}

	// 天空和远处的装饰
	public static final void drawFarSprites(Graphics graphics) {
		// Sky is tiled horizontally, then far sprites are drawn one by one, each clipped to a
		// single animation frame.
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

		// 1. 天空
		if (skyImage != null) {
			int skyWidth = skyImage.getWidth();
			// Tile count must cover the screen width plus a shift of up to skyWidth−1. With width
			// 240 and sky 100: 240/100+1 = 3, and 300−240 = 60 < 100 raises it to 4, covering 400
			// px.
			int loopCount = GameScreen.screenWidth / skyWidth + 1;
			if (loopCount * skyWidth - GameScreen.screenWidth < skyWidth) {
				loopCount++;
			}
			// The remainder repeats the sky every skyWidth pixels of camera movement.
			int loopX = GameScreen.cameraX % skyWidth;
			for (int i = loopCount - 1; i >= 0; i--) {
				graphics.drawImage(skyImage, i * skyWidth - loopX, 0, Graphics.LEFT
						| Graphics.TOP);
			}
		}

		// 2. 远处的装饰（x为负数的）
		if (spriteImages != null) {
			for (int i = 0; i < spriteTypes.length; i++) {

				if (spriteX[i] < 0) {
					int type = spriteTypes[i];
					int spriteWidth = spriteImages[type].getWidth();
					// The image stacks three equal frames vertically.
					int spriteHeight = spriteImages[type].getHeight() / 3;
					int x = Math.abs(spriteX[i]);
					// World-space y near the screen bottom, before the camera is subtracted.
					int y = GameScreen.screenHeight - spriteHeight + 5;

					// Culls sprites outside the camera rectangle, using world coordinates.
					if (!isVisible(x, y, spriteWidth, spriteHeight)) {
						continue;
					}
					// The clip keeps only one frame. Shifting the image up by frame·spriteHeight
					// lines the chosen frame (0, 1 or 2) up with the clip.
					graphics.setClip(x - GameScreen.cameraX, y - GameScreen.cameraY, spriteWidth,
							spriteHeight);
					// 图片竖排3帧，按帧计数切换
					graphics.drawImage(
							spriteImages[type],
							x - GameScreen.cameraX,
							y - getFrame() % 3 * spriteHeight - GameScreen.cameraY, Graphics.LEFT
									| Graphics.TOP);
					// Restores the full-screen clip for the next drawing.
					graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				}
			}
		}
	}

	// 地面
	public static final void drawGround(Graphics graphics) {

		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

		// Ground rows use the image height as the vertical step between stacked copies.
		int imageWidth = groundImage.getWidth();
		int imageHeight = groundImage.getHeight();

		// Same tile-count rule as the sky, so tiles stay seamless for any cameraX.
		int numImages = GameScreen.screenWidth / imageWidth + 1;
		if (numImages * imageWidth - GameScreen.screenWidth < imageWidth) {
			numImages++;
		}
		int offsetX = GameScreen.cameraX % (imageWidth);
		for (int i = numImages - 1; i >= 0; i--) {
			// World 0 stacks two rows from 142; world 6 level 3 uses a single band at 150; all
			// other levels stack three rows from 128.
			if (worldId == 0) {
				graphics.drawImage(
						groundImage,
						i * imageWidth - offsetX,
						-GameScreen.cameraY + 142 + groundOffset, Graphics.LEFT
								| Graphics.TOP);
				graphics.drawImage(
						groundImage,
						i * imageWidth - offsetX,
						-GameScreen.cameraY + 142 + imageHeight + groundOffset,
						Graphics.LEFT | Graphics.TOP);
			} else if (worldId == 6 && levelIndex == 3) {
				// This clip is a fixed 240×320 rather than the screen size.
				graphics.setClip(0, 0, 240, 320);
				graphics.drawImage(
						groundImage,
						0 * imageWidth - offsetX,
						-GameScreen.cameraY + 150 + groundOffset, Graphics.LEFT
								| Graphics.TOP);
				ImageUtil.drawClipped(graphics, 0, 0, imageWidth, imageHeight,
						1 * imageWidth - offsetX, -GameScreen.cameraY + 150
								+ groundOffset, 1, groundImage);
			} else {
				graphics.drawImage(
						groundImage,
						i * imageWidth - offsetX,
						-GameScreen.cameraY + 128 + groundOffset, Graphics.LEFT
								| Graphics.TOP);
				graphics.drawImage(
						groundImage,
						i * imageWidth - offsetX,
						-GameScreen.cameraY + 128 + imageHeight + groundOffset,
						Graphics.LEFT | Graphics.TOP);
				graphics.drawImage(
						groundImage,
						i * imageWidth - offsetX,
						-GameScreen.cameraY + 128 + imageHeight * 2
								+ groundOffset, Graphics.LEFT | Graphics.TOP);
			}
		}

		// 终点放在地图最右端
		if (goalImage != null) {
			int goalWidth = goalImage.getWidth();
			int goalHeight = goalImage.getHeight();
			// The goal's right edge lines up with the map's right end.
			int x = getMapLength() - goalWidth;
			int y = GameScreen.screenHeight - imageHeight - goalHeight + 40;

			// The visibility test and clip use y without groundOffset, while the image itself is
			// drawn with it.
			if (isVisible(x, y, goalWidth, goalHeight)) {
				graphics.setClip(x - GameScreen.cameraX, y - GameScreen.cameraY, goalWidth,
						goalHeight);
				graphics.drawImage(goalImage, x - GameScreen.cameraX, y - GameScreen.cameraY
						+ groundOffset, Graphics.LEFT | Graphics.TOP);
				graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			}
		}

		// 地面上的装饰（x不为负数的）
		if (spriteImages != null) {
			for (int i = 0; i < spriteTypes.length; i++) {
				// Near sprites are drawn after the ground, so they appear on top of it.
				if (spriteX[i] >= 0) {
					int type = spriteTypes[i];
					int spriteWidth = spriteImages[type].getWidth();
					int spriteHeight = spriteImages[type].getHeight() / 3;
					int x = spriteX[i];
					// Places the sprite above a band one ground image tall, 5 px up from it.
					int y = GameScreen.screenHeight - imageHeight - spriteHeight - 5;

					if (!isVisible(x, y, spriteWidth, spriteHeight)) {
						continue;
					}
					graphics.setClip(x - GameScreen.cameraX, y - GameScreen.cameraY, spriteWidth,
							spriteHeight);
					graphics.drawImage(spriteImages[type], x - GameScreen.cameraX, y
							- getFrame() % 3 * spriteHeight - GameScreen.cameraY + groundOffset,
							Graphics.LEFT | Graphics.TOP);
					graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				}
			}
		}
	}

	// 场景层，按序列把图从左到右排开，底部对齐
	public final void drawMidLayer(Graphics graphics) {
		// Each tile is drawn at its midOffsets x with a BOTTOM|LEFT anchor, so the given y is the
		// tile's bottom edge.
		int stage = 0;
		try {
			graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

			if (midImages != null) {
				for (int i = 0; i < midTileIndices[levelLayout[worldId][levelIndex][MID_SEQUENCE]].length; i++) {
					int x = midOffsets[i];
					stage = 1;
					int y = 0;
					int width = midImages[midTileIndices[levelLayout[worldId][levelIndex][MID_SEQUENCE]][i]]
							.getWidth();
					stage = 2;
					int height = midImages[midTileIndices[levelLayout[worldId][levelIndex][MID_SEQUENCE]][i]]
							.getHeight();
					stage = 3;

					// In worlds 0 and 5 the bottom sits at the tile's own height, which puts its
					// top at groundOffset − cameraY.
					if (worldId == 0 || worldId == 5) {
						graphics.drawImage(
								midImages[midTileIndices[levelLayout[worldId][levelIndex][MID_SEQUENCE]][i]],
								x - GameScreen.cameraX,
								y - GameScreen.cameraY + height + groundOffset, Graphics.BOTTOM
										| Graphics.LEFT);
					} else if (worldId == 4 && levelIndex == 3) {
						// World 4 level 3 uses sequence {0,1} over {"5x3","5x3"}; index 0 is drawn
						// whole with its bottom at 128, and other indices go through drawClipped
						// on a 288×128 region of midImages[0].
						if (midTileIndices[levelLayout[worldId][levelIndex][MID_SEQUENCE]][i] == 0) {
							graphics.drawImage(
									midImages[midTileIndices[levelLayout[worldId][levelIndex][MID_SEQUENCE]][i]],
									x - GameScreen.cameraX, y - GameScreen.cameraY + 128 + groundOffset,
									Graphics.BOTTOM | Graphics.LEFT);
						} else {
							ImageUtil.drawClipped(graphics, 0, 0, 288, 128, x
									- GameScreen.cameraX, 0 - GameScreen.cameraY + groundOffset, 1,
									midImages[0]);
						}
					} else if (worldId == 6 && levelIndex == 3) {
						// World 6 level 3 puts the tile bottom at 160 instead of 128.
						graphics.drawImage(
								midImages[midTileIndices[levelLayout[worldId][levelIndex][MID_SEQUENCE]][i]],
								x - GameScreen.cameraX, y - GameScreen.cameraY + 160 + groundOffset,
								Graphics.BOTTOM | Graphics.LEFT);
					} else {
						graphics.drawImage(
								midImages[midTileIndices[levelLayout[worldId][levelIndex][MID_SEQUENCE]][i]],
								x - GameScreen.cameraX, y - GameScreen.cameraY + 128 + groundOffset,
								Graphics.BOTTOM | Graphics.LEFT);
					}

					stage = 4;
				}
			}
		} catch (Exception e) {
			System.out.println("drawMidLayer error = " + e + stage);
		}
	}

	// 背景层，最多3层
	public static final void drawBackLayer(Graphics graphics) {
		// Tiles up to three strips at fixed heights: strip 0 top at 0, strip 1 top at 44, strip 2
		// bottom at 142. All of them scroll with cameraX only.
		try {

			// Slot 0 exists for every name set, because each backLayerNames row has at least one
			// entry.
			if (backImages[0] != null) {
				int imageWidth = backImages[0].getWidth();

				int numImages = GameScreen.screenWidth / imageWidth + 1;
				if (numImages * imageWidth - GameScreen.screenWidth < imageWidth) {
					numImages++;
				}
				int offsetX = GameScreen.cameraX % (imageWidth);
				for (int i = numImages - 1; i >= 0; i--) {
					graphics.drawImage(
							backImages[0],
							i * imageWidth - offsetX,
							-GameScreen.cameraY + groundOffset, Graphics.LEFT | Graphics.TOP);
				}
			}

			// The length check is needed because rows hold one to three names.
			if (backImages.length > 1 && backImages[1] != null) {
				int imageWidth = backImages[1].getWidth();

				int numImages = GameScreen.screenWidth / imageWidth + 1;
				if (numImages * imageWidth - GameScreen.screenWidth < imageWidth) {
					numImages++;
				}
				int offsetX = GameScreen.cameraX % (imageWidth);
				for (int i = numImages - 1; i >= 0; i--) {
					graphics.drawImage(
							backImages[1],
							i * imageWidth - offsetX,
							44 - GameScreen.cameraY + groundOffset, Graphics.LEFT | Graphics.TOP);
				}
			}

			if (backImages.length > 2 && backImages[2] != null) {
				int imageWidth = backImages[2].getWidth();

				int numImages = GameScreen.screenWidth / imageWidth + 1;
				if (numImages * imageWidth - GameScreen.screenWidth < imageWidth) {
					numImages++;
				}
				int offsetX = GameScreen.cameraX % (imageWidth);
				for (int i = numImages - 1; i >= 0; i--) {
					// The BOTTOM anchor makes 142 the strip's bottom edge, not its top.
					graphics.drawImage(backImages[2], i * imageWidth - offsetX,
							142 - GameScreen.cameraY
							+ groundOffset, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
		} catch (Exception e) {
			// Any failure skips the rest of the strips for this frame.
			System.out.println("drawbacklayer error = " + e);
		}
	}

	// 背景和云，随镜头移动方向滚动
	public static final void drawCloudLayer(Graphics graphics) {
		// Set from the camera's direction and also reused to push the clouds.
		int offset = 0; // 滚动步长
		if (bgImages[0] != null) {
			graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			int imageWidth = bgImages[0].getWidth();

			int numImages = GameScreen.screenWidth / imageWidth + 1;
			if (numImages * imageWidth - GameScreen.screenWidth < imageWidth) {
				numImages++;
			}

			if (GameScreen.cameraSpeedX > 0) {
				offset = 2;
			} else if (GameScreen.cameraSpeedX < 0) {
				offset = -2;
			}
			bgScroll += offset;
			// Keeping the value non-negative keeps offsetX in [0, imageWidth), since Java's % can
			// return a negative result.
			if (bgScroll <= 0) {
				bgScroll = 0;
			}

			int offsetX = bgScroll % (imageWidth);
			for (int i = numImages - 1; i >= 0; i--) {
				graphics.drawImage(bgImages[0], i * imageWidth - offsetX,
						-GameScreen.cameraY + groundOffset, Graphics.LEFT | Graphics.TOP);
			}
		}

		// 云
		if (cloudImages != null) {
			for (int i = 0; i < cloudImages.length; i++) {
				int cloudWidth = cloudImages[i].getWidth();
				// Cloud i moves i+1 px per call plus the scroll step. It returns to 0 once it
				// passes screenWidth + cloudWidth.
				cloudX[i] += (i + 1) + offset;
				if (cloudX[i] > GameScreen.screenWidth + cloudWidth) {
					cloudX[i] = 0;
				}

				// After subtracting cloudWidth and cameraX, the screen x is screenWidth −
				// cloudX[i], so each cloud drifts leftward from the right edge as cloudX grows.
				int cloudRight = GameScreen.cameraX + GameScreen.screenWidth + cloudWidth - cloudX[i];
				graphics.drawImage(cloudImages[i], cloudRight - cloudWidth - GameScreen.cameraX, 20 + i * 20
						- GameScreen.cameraY + groundOffset, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * 小地图：画出玩家和敌人的位置.
	 */
	public static final void drawMinimap(Graphics graphics) {
		// The dot baseline depends on the level: 125 for world 6 level 3, 160 for world 1 level 2,
		// and 150 otherwise.
		if (worldId == 6 && levelIndex == 3) {
			minimapOffsetY = 125;
		} else if (worldId == 1 && levelIndex == 2) {
			minimapOffsetY = 160;
		} else {
			minimapOffsetY = 150;
		}

		graphics.setColor(0xff0000);
		// The clip is the minimap box plus 3 px below it, so no dot is drawn outside it.
		graphics.setClip(minimapX, minimapY, minimapW, minimapH + 3);

		// 玩家
		graphics.setColor(0xff0000);
		// Multiplying before dividing keeps integer precision. Example: xPos 500, mapWidth 1000
		// gives 500·95/1000 + 4 = 51.
		graphics.fillRect(GameScreen.player.xPos * minimapW / mapWidth + minimapPad,
				GameScreen.player.zPos * minimapH / minimapHeight + minimapOffsetY, 2, 2);

		// 敌人
		graphics.setColor(0x00ffff);
		for (int i = 0; i < GameScreen.enemies.length; i++) {
			if (GameScreen.enemies[i].isActive()) {
				// Bosses are drawn as red 4×2 marks, other active enemies as cyan 2×2 marks.
				if (GameScreen.enemies[i].isBoss) {
					graphics.setColor(0xff0000);
					graphics.fillRect(GameScreen.enemies[i].xPos * minimapW / mapWidth
							+ minimapPad, GameScreen.enemies[i].zPos * minimapH / minimapHeight
							+ minimapOffsetY, 4, 2);
				} else {
					graphics.setColor(0x00ffff);
					graphics.fillRect(GameScreen.enemies[i].xPos * minimapW / mapWidth
							+ minimapPad, GameScreen.enemies[i].zPos * minimapH / minimapHeight
							+ minimapOffsetY, 2, 2);
				}
			}
		}
	}

	public final int getMinimapWidth() {
		// minimapData holds width/height pairs, and layout column 5 picks the pair. For world 1
		// level 0 the column is 2, giving width minimapData[4] = 180.
		return minimapData[levelLayout[worldId][levelIndex][5] * 2];
	}

	public final int getMinimapHeight() {
		return minimapData[levelLayout[worldId][levelIndex][5] * 2 + 1];
	}

	/**
	 * 判断区域是否在镜头内
	 */
	public static final boolean isVisible(int x, int y, int width, int height) {
		// Overlap test in world coordinates with inclusive edges, so a rectangle that just touches
		// the camera view counts as visible.
		if (x + width >= GameScreen.cameraX && y + height >= GameScreen.cameraY
				&& x <= GameScreen.cameraX + GameScreen.screenWidth
				&& y <= GameScreen.cameraY + GameScreen.screenHeight) {
			return true;
		}
		return false;
	}
}
