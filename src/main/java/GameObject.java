/**
 * An object is active unless its state is -1; setScreen stores one shared static screen.
 */
public class GameObject {

	public int state;

	public static GameScreen current;

	public static void setScreen(GameScreen s) {
		current = s;
	}

	public boolean isActive() {
		return state != -1;
	}
}
