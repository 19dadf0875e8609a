/**
 * Extends GameObject with integer sprite fields and one static image loader read from GameScreen.
 */
public class Actor extends GameObject {

	public static ImageUtil imageLoader = GameScreen.imageCache;

	public int type;

	public int slot;

	public int frame;

	public int width;

	public int height;

	public int velX;

	public int velY;
}
