public final class GameWorker implements Runnable {
	public static boolean running;
	public static int step;
	public final void start2(int stepIn) {
		GameWorker.step = stepIn;
		GameWorker.running = true;
		Thread t = new Thread(this);
		t.start();
	}
	
	private void runStep(int workerStep) throws Exception {
		switch(workerStep) {
		case 3:
			break;
		case 4:
			// Swap menu images for the resources of the current world and level
			System.gc();
			GameCanvas.releaseMainMenuImages();
			System.gc();
			GameCanvas.loadRoleImages();
			if(GameCanvas.inVillage) {
				Stage.resetState();
				System.gc();
				ConfigTable.applyConfig();
				System.gc();
				GameCanvas.tileMap.enterLevel(GameCanvas.worldIndex, GameCanvas.levelIndex);
				System.gc();
				Stage.loadImages();
				System.gc();
				HudImages.loadImages();
				System.gc();
				SharedResources.loadResources();
				System.gc();
				ItemImages.loadImages();
				System.gc();
				GameCanvas.loadGameImages();
				System.gc();
			} else {
				System.gc();
				Stage.resetState();
				System.gc();
				LevelLoader.loadData(LevelTable.levelSteps[GameCanvas.worldIndex] + GameCanvas.levelIndex);
				System.gc();
				GameCanvas.tileMap.enterLevel(GameCanvas.worldIndex, GameCanvas.levelIndex);
				System.gc();
				Stage.loadImages();
				System.gc();
				SharedResources.loadResources();
				System.gc();
				LevelResources.loadResources();
				System.gc();
				EnemyImages.loadImages();
				System.gc();
				HudImages.loadImages();
				System.gc();
				SpriteLoader.loadSprites();
				System.gc();
				ItemImages.loadImages();
				System.gc();
				EffectImages.loadImages();
				System.gc();
				GameCanvas.loadGameImages();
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
