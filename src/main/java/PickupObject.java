/*
 * A rectangular zone that shows as active while state is not -1. spawn places it and clears
 * touched, and reset deactivates it. getBounds gives its x, jump, width and height for overlap
 * tests. render only sets the clip and a colour while active. The static shapes and rects tables
 * are not read anywhere in this class.
 */
import javax.microedition.lcdui.Graphics;

public final class PickupObject extends Actor {

	public static final int[][] shapes = {
		{0, 1, 2}, 
		{0, 1, 2, 3}, 
		{0, 1, 2}, 
		{0, 1, 2, 3}, 
		{0, 1, 2, 3}, 
		{0, 1, 2, 3}, 
		{0, 1, 2, 3}
	};
	public static final int[][][] rects = {
		{
			{640, 160, 10, 100, 1},
			{520, 160, 10, 100, 2},
			{740, 160, 10, 100, -1}
		},
		{
			{760, 160, 10, 100, 1},
			{950, 160, 10, 100, 2},
			{850, 160, 10, 100, -1}
		},
		{
			{500, 160, 10, 100, 1},
			{500, 160, 10, 100, 2},
			{380, 160, 10, 100, -1}
		},
		{
			{800, 160, 10, 100, 1},
			{800, 160, 10, 100, 2},
			{800, 160, 10, 100, 3},
			new int[0]
		},
		{
			{750, 160, 10, 100, 1},
			{750, 160, 10, 100, 2},
			{750, 160, 10, 100, 3},
			new int[0]
		},
		{
			{640, 160, 10, 100, 1},
			{805, 160, 10, 100, 2},
			{805, 160, 10, 100, 3},
			new int[0]
		},
		{
			{900, 160, 10, 100, 1},
			{855, 160, 10, 100, 2},
			{900, 160, 10, 100, 3},
			new int[0]
		}
	};

	public boolean touched;
	public int kind;
	public int x;
	public int jump;

	public PickupObject() {
		reset();
	}

	/**
	 * Sets state to 0, which activates the zone, and clears touched so a previous contact does not
	 * carry over.
	 */
	public final void spawn(int xPos, int yPos, int w, int h, int kind) {
		state = 0;
		x = xPos;
		jump = yPos;
		width = w;
		height = h;
		touched = false;
		this.kind = kind;
	}
	
	public final void render(Graphics g) {
		if (!isActive()) {
			return;
		}
		
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		g.setColor(16773120);
	}

	public final int[] getBounds() {
		// Holds four elements with no depth entry, so it suits tests that read only indexes 0 to
		// 3, such as intersects.
		return new int[] { x, jump, width, height };
	}

	public final void reset() {
		touched = false;
		state = -1;
	}
	
	public final boolean isActive() {
		return state != -1 ? true : false;
	}
}
