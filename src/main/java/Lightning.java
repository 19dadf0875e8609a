/*
 * Draws a full-screen lightning storm. show arms it for 50 render calls; each call may flash the
 * screen pale grey (12 in 100) and regenerate and draw a bolt (50 in 100). generate must run
 * before drawBolts because it sizes the arrays to the screen height and fills three column paths,
 * one main and two branches, with -1 marking rows a branch does not cover.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Lightning {

	public boolean active;
	public int   lifetime;
	public int   height;
	public int   width;

	public static Random rng = new Random();

	public int[] pathA;
	public int[] pathB;
	public int[] pathC;


	public final void show() {
		active = true;
		lifetime = 50;
	}

	public final void generate() {
		width  = GameScreen.screenWidth;
		height = GameScreen.screenHeight;

		allocate();

		pathA[0] = Math.abs(rng.nextInt() % width);
		pathB[0] = pathA[0];
		pathC[0] = pathA[0];

		// Branch starts fall between rows 2 and height-1, so the y-2 lookups in the branch loops
		// stay in range.
		int branchStartB = Math.abs(rng.nextInt() % (height - 2)) + 2;
		int branchStartC = Math.abs(rng.nextInt() % (height - 2)) + 2;

		// A branch runs from 1 up to about half the screen height; if its end falls past the last
		// row, nothing is trimmed.
		int branchEndB = branchStartB
				+ (Math.abs(rng.nextInt() % height) >> 1) + 1;
		int branchEndC = branchStartC
				+ (Math.abs(rng.nextInt() % height) >> 1) + 1;

		for (int y = 1; y < height; y++) {
			// Remainders 6 to 9 step right and 0 to 5 step left, so the main path leans slightly
			// left.
			pathA[y] = pathA[y - 1]
					+ (Math.abs(rng.nextInt() % 10) > 5 ? 1 : -1);
			pathB[y] = -1;
			pathC[y] = -1;
		}

		pathB[branchStartB] = pathA[branchStartB];

		for (int y = branchStartB + 1; y < height; y++) {
			// A branch that just moved left either keeps moving left or goes straight; otherwise
			// it goes straight or moves right.
			if (pathB[y - 2] > pathB[y - 1]) {
				pathB[y] = pathB[y - 1]
						+ (Math.abs(rng.nextInt() % 10) > 5 ? -1 : 0);
			} else {
				pathB[y] = pathB[y - 1]
						+ (Math.abs(rng.nextInt() % 10) > 5 ? 0 : 1);
			}
		}

		pathC[branchStartC] = pathA[branchStartC];

		for (int y = branchStartC + 1; y < height; y++) {
			if (pathC[y - 2] > pathC[y - 1]) {
				pathC[y] = pathC[y - 1]
						+ (Math.abs(rng.nextInt() % 10) > 5 ? -1 : 0);
			} else {
				pathC[y] = pathC[y - 1]
						+ (Math.abs(rng.nextInt() % 10) > 5 ? 0 : 1);
			}
		}

		for (int y = branchEndB; y < height; y++) {
			pathB[y] = -1;
		}
		for (int y = branchEndC; y < height; y++) {
			pathC[y] = -1;
		}
	}

	public final void drawBolts(Graphics g) {
		for (int y = 1; y < height; y++) {
			// Skips points within 2 pixels of an edge, so the 3-pixel glow stays on screen; this
			// also skips the -1 rows.
			if (pathA[y] >= 2 && pathA[y] < width - 2) {
				g.setColor(0x90F0F8);
				g.drawLine(pathA[y] - 1, y, pathA[y] - 1, y);
				g.drawLine(pathA[y] + 1, y, pathA[y] + 1, y);

				// -1 sets every colour bit, which gives a white core between the two glow pixels.
				g.setColor(-1);
				g.drawLine(pathA[y], y, pathA[y], y);
			}

			if (pathB[y] >= 2 && pathB[y] < width - 2) {
				g.setColor(0x90F0F8);
				g.drawLine(pathB[y] - 1, y, pathB[y] - 1, y);
				g.drawLine(pathB[y] + 1, y, pathB[y] + 1, y);

				g.setColor(-1);
				g.drawLine(pathB[y], y, pathB[y], y);
			}

			if (pathC[y] >= 2 && pathC[y] < width - 2) {
				g.setColor(0x90F0F8);
				g.drawLine(pathC[y] - 1, y, pathC[y] - 1, y);
				g.drawLine(pathC[y] + 1, y, pathC[y] + 1, y);

				g.setColor(-1);
				g.drawLine(pathC[y], y, pathC[y], y);
			}
		}
	}

	public final void allocate() {
		pathA = new int[height];
		pathB = new int[height];
		pathC = new int[height];
	}

	public final void render(Graphics g) {
		if (active) {

			g.setClip(0, 0, width, height);

			if (Math.abs(rng.nextInt() % 100) < 12) {
				// Each channel gets 192 to 255, the same value for all three, so the flash is a
				// light grey.
				int flash = Math.abs(rng.nextInt() % 0x40) + 0xC0;
				g.setColor(flash, flash, flash);
				g.fillRect(0, 0, width, height);
			}

			if (Math.abs(rng.nextInt() % 100) < 50) {
				generate();
				drawBolts(g);
			}

			lifetime--;
			if (lifetime <= 0) {
				lifetime = 0;
				stop();
			}
		}
	}

	public final void stop() {
		active = false;
	}
}
