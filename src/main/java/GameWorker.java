/**
 * Runs one resource-loading step on a new background thread. start stores the step in the static
 * step field, sets running to true and spawns a thread whose run calls runStep. Step 4 releases
 * the menu images and loads the resources for the current worldIndex and levelIndex, loading a
 * smaller set when inVillage is true. It calls System.gc between loads to free memory. Step 3 does
 * nothing. running is cleared only after a step finishes without an exception, so callers can poll
 * it, but a failure leaves it true.
 */
public final class GameWorker implements Runnable {
	public static boolean running;
	public static int step;
	public final void start(int stepIn) {
		GameWorker.step = stepIn;
		GameWorker.running = true;
		new Thread(this).start();
	}
	
	private void runStep(int workerStep) throws Exception {
		switch(workerStep) {
		case 3:
			break;
		case 4:
			// Swap menu images for the resources of the current world and level
			System.gc();
			GameScreen.releaseMenuImages();
			System.gc();
			GameScreen.loadRoleImages();
			if(GameScreen.inVillage) {
				Actor2.loadData();
				System.gc();
				ConfigTable.applyConfig();
				System.gc();
				GameScreen.tileMap.enterLevel(GameScreen.worldIndex, GameScreen.levelIndex);
				System.gc();
				Actor2.loadImages();
				System.gc();
				Bullet.loadImages();
				System.gc();
				EffectObject.loadResources();
				System.gc();
				GoodsSprite.loadImages();
				System.gc();
				GameScreen.loadGameImages();
				System.gc();
			} else {
				System.gc();
				Actor2.loadData();
				System.gc();
				Enemy.loadData(MapRenderer.levelSteps[GameScreen.worldIndex] + GameScreen.levelIndex);
				System.gc();
				GameScreen.tileMap.enterLevel(GameScreen.worldIndex, GameScreen.levelIndex);
				System.gc();
				Actor2.loadImages();
				System.gc();
				EffectObject.loadResources();
				System.gc();
				TrapObject.loadResources();
				System.gc();
				AnimalSprite.loadImages();
				System.gc();
				Bullet.loadImages();
				System.gc();
				Npc.loadSprites();
				System.gc();
				GoodsSprite.loadImages();
				System.gc();
				BuildSprite.loadImages();
				System.gc();
				GameScreen.loadGameImages();
				System.gc();
			}
			break;
		}
	}
	
	public final void run() {
		try {
			this.runStep(GameWorker.step);
			running = false;
			return;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
