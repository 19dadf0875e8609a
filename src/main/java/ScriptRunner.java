/**
 * Runs scripted scenes from static tables. On each call, and only while no dialog is open,
 * updateActions walks the entries of the current scriptTable row, and runActionList sends each
 * entry to runRoleAction for the player or runEnemyAction for an enemy. Each entry keeps its own
 * position in stepIndex within an actionTable list. A step repeats on every call until its
 * condition is met (a target coordinate, a tick count, the last animation frame or a free enemy
 * slot), and then the position advances. syncSteps lets the player's list pull the enemy lists
 * forward, and updateCamera scrolls the view after the actors have been updated.
 */
public final class ScriptRunner {
    /**
     * One tick counter shared by every entry, player and enemy alike. Wait steps increment it, and
     * most other player actions and several enemy actions reset it to 0. For example, after a move
     * step has reset it, the wait row {1, 10} holds the player for 10 calls.
     */
    public static int repeatCount = 0;

    private static final short[] unused = {2, 2, 1, 1, 150, -221, 125, 30, -1, 250, 2, 2, 1, 1, 200, -221, 160, 60, -1, 250, 2, 2, 1, 1, 150, -221, 190, 30, -1, 250};
    /**
     * Rows are selected by a spawn step's parameter index. Column 0 is passed to setFacing, column
     * 1 is compared with 0 to give setFacing's boolean, and column 2 is passed to spawnEnemy.
     */
    public static final int[][] spawnTable = {new int[3], new int[]{0, 0, 1}, new int[]{0, 0, 2}};
    /**
     * Maps a message step's parameter index to a message id. Column 0 is the only one read, and it
     * indexes messages.
     */
    public static final int[][] messageIds = {new int[1], new int[]{1}, new int[]{2}};
    private static final int[][] unusedTable = {new int[0], new int[0]};
    /**
     * Wait parameters as {facing value for setFacing, number of calls before the step advances}.
     * For example, row 1 = {1, 1} lets the step advance on its first call.
     */
    public static final int[][] waitTable = {new int[]{1, 10}, new int[]{1, 1}};
    /**
     * Move parameters. Column 0 goes to setFacing, column 1 is compared with 0, and columns 2 to 4
     * are the x, y and z velocity. Column 5 is the target x and column 7 the target z, the latter
     * read only by enemy moves. For example, row 0 moves at velX 4 until xPos reaches 180.
     */
    public static final int[][] moveTable = {new int[]{1, 0, 4, 0, 0, 180, 0, 150}, new int[]{0, 1, 4, 0, 0, 120, 0, 150}, new int[]{1, 0, 4, 0, 0, 180, 0, 149}, new int[]{1, 0, 0, 0, 3, 160, 0, 161}, new int[]{1, 0, 0, 0, -3, 160, 0, 160}, new int[]{0, 0, 4, 0, 0, 140, 0, 150}};
    /**
     * Parameters for the player action in state 11, with the same column layout as moveTable's
     * first five columns.
     */
    public static final int[][] frameTable = {new int[]{1, 0, 0, 0, 0, 0, 0, 150}, new int[0]};
    /**
     * Parameters for the player attack states. Only columns 0 to 4 (facing, flag, velocity) are
     * read here.
     */
    public static final int[][] attackTable = {new int[]{1, 0, 0, 0, 0, 0, 0, 150}, new int[]{0, 0, 0, 0, 0, 0, 0, 150}};
    /**
     * One action list per scriptTable entry, made of {action code, parameter index} rows. The code
     * is interpreted by runRoleAction or runEnemyAction, and the index selects a row of the table
     * that action reads. A code with no matching case, such as -1, does nothing and never advances
     * the step. Lists 1 to 3 therefore idle until syncSteps moves them to position 3 or 9, where a
     * spawn or move row waits.
     */
    public static final int[][][] actionTable = {new int[][]{new int[]{4, 0}, new int[]{3, 0}, new int[]{1, 0}, new int[]{3, 0}, new int[]{4, 1}, new int[]{3, 0}, new int[]{1, 1}, new int[]{5, 2}, new int[]{3, 1}, new int[]{6, 0}, new int[]{7, 0}, new int[]{8, 0}, new int[]{9, 0}, new int[]{10, 0}, new int[]{7, 1}, new int[]{8, 1}, new int[]{9, 1}, new int[]{11, 1}, new int[]{4, 5}, new int[]{12, 1}, new int[]{3, 0}, new int[]{1, 2}, new int[]{13, 0}, new int[]{14, 0}}, new int[][]{new int[]{-1, 0}, new int[]{-1, 0}, new int[]{-1, 0}, new int[]{0, 0}, new int[]{-1, 0}, new int[]{-1, 0}, new int[]{-1, 0}, new int[]{-1, 0}, new int[]{-1, 0}, new int[]{4, 3}, new int[]{3, 1}, new int[]{-1, 0}, new int[]{-1, 0}, new int[]{-1, 0}}, new int[][]{new int[]{-1, 0}, new int[]{-1, 0}, new int[]{-1, 0}, new int[]{0, 1}, new int[]{-1, 0}, new int[]{-1, 0}, new int[]{-1, 0}, new int[]{-1, 0}, new int[]{-1, 0}, new int[]{-1, 0}, new int[]{-1, 0}, new int[]{-1, 0}, new int[]{-1, 0}}, new int[][]{new int[]{-1, 0}, new int[]{-1, 0}, new int[]{-1, 0}, new int[]{0, 2}, new int[]{-1, 0}, new int[]{-1, 0}, new int[]{-1, 0}, new int[]{-1, 0}, new int[]{-1, 0}, new int[]{4, 4}, new int[]{3, 1}, new int[]{-1, 0}, new int[]{-1, 0}, new int[]{-1, 0}}};
    // Each script row holds triples of (actor kind, object index, action table index)
    public static final int[][] scriptTable = {new int[]{0, 0, 0, 2, 0, 1, 2, 1, 2, 2, 2, 3}, new int[0]};
    /**
     * Dialog texts indexed by message id. showMessage passes the text together with its id to
     * startDialog.
     */
    public static final String[] messages = {"00\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",
            "00\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u01ba\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02e3\ufffd\ufffd\ufffd\u0429\ufffd\u04bb\ufffd\ufffd\u023b\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u06b0\ufffd\ufffd\ufffd\f02\ufffd\u0276\ufffd\ufffd\ufffd\ufffd\ufffd\u08ec\ufffd\ufffd\u063f\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0721\ufffd\f00\u05bb\u01be\ufffd\ufffd\ufffd\ufffd\ufffd\u2f38\u05bb\ufffd\ufffd\u0421\ufffd\u0135\u063e\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05e1\ufffd\u04a3\ufffd\f02\ufffd\ufffd\u023b\ufffd\ufffd\u0421\ufffd\ufffd\ufffd\ufffd\ufffd\u01e3\ufffd\u0271\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u08e1",
            "02\ufffd\u07e3\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u01a3\ufffd\ufffd\ufffd\ufffd\u02e3\ufffd\ufffd\ufffd\ufffd\ufffd\f00\ufffd\ufffd\ufffd\ufffd",
            "0\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02e3\ufffd\ufffd\u00fb\ufffd\u04ea\ufffd\u063a\u00fa\ufffd\ufffd\ufffd\u03e2\ufffd\ufffd\ufffd\ufffd\ufffd\u02e1\ufffd"};
    /**
     * Selects the row of scriptTable that runActionList reads. scriptCount must not exceed that
     * row's length divided by 3.
     */
    public static int scriptIndex = 0;
    /**
     * Current step position per script entry, indexed the same way as the entry triples. It needs
     * at least scriptCount elements, and at least 4 because syncSteps writes indices 1 to 3.
     */
    public static int[] stepIndex;
    public static int scriptCount = 0;
    
    public static final void updateActions() {
        // While a dialog is open, no script step, actor state or camera update runs. A message
        // step therefore freezes the whole scene until the dialog ends.
        if (!GameScreen.dialogActive) {

            for (int i = 0; i < ScriptRunner.scriptCount; i++) {
                runActionList(i);
            }

            // The player's and enemies' own state logic runs after the scripts. Any state or
            // velocity a step has just set takes effect in this same call.
            GameScreen.player.runStateAction();
            updateEnemies();

            // The camera follows the player's horizontal velocity only when the player is active
            // and visible. Otherwise speed stays 0, and updateCamera can only nudge or snap the
            // view.
            int speed = 0;
            if (GameScreen.player.isActive() && GameScreen.player.isOnScreen()) {
                speed = GameScreen.player.velX;
            }
            updateCamera(0, speed);
        }
    }

    public static final void syncSteps() {
        // When the player's list (entry 0) reaches position 3 or 9, the three enemy entries jump
        // to the same position. Their lists hold their real work at exactly those rows. For
        // example, the player's message step at position 2 advances to 3, so entries 1 to 3 become
        // 3 and run spawn rows {0,0}, {0,1} and {0,2}.
        if (ScriptRunner.stepIndex[0] == 3 || ScriptRunner.stepIndex[0] == 9) {
            ScriptRunner.stepIndex[1] = ScriptRunner.stepIndex[0];
            ScriptRunner.stepIndex[2] = ScriptRunner.stepIndex[0];
            ScriptRunner.stepIndex[3] = ScriptRunner.stepIndex[0];
        }
    }

    public static final void showMessage(int messageId) {
        GameScreen.startDialog(messageId, messages[messageId]);
        // The screen state is switched after the dialog is started. Together with dialogActive,
        // this keeps updateActions idle until the dialog is dismissed.
        GameScreen.screenState = 7;
    }

    public static final void updateEnemies() {
        // Inactive enemy slots are skipped, so slots not yet filled by a spawn step cost nothing.
        for (int i = 0; i < GameScreen.enemies.length; i++) {
            if (GameScreen.enemies[i].isActive()) {
                GameScreen.enemies[i].runState();
            }
        }
    }

    /**
     * Reads the triple for this entry at offset entryIndex * 3. For example, entry 2 of row 0
     * reads {2, 1, 2}: an enemy step with object index 1 on action list 2.
     */
    private static void runActionList(int entryIndex) {
        int type = scriptTable[scriptIndex][(entryIndex * 3) + 0];
        int objectIndex = scriptTable[scriptIndex][(entryIndex * 3) + 1];
        int actionListId = scriptTable[scriptIndex][(entryIndex * 3) + 2];
        switch (type) {
            case 0:
                runRoleAction(objectIndex, actionListId, entryIndex);
                return;
            // Kind 1 has no behaviour, so such an entry never advances.
            case 1:
                return;
            case 2:
                runEnemyAction(objectIndex, actionListId, entryIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Enemy steps. Codes 0 (spawn), 3 (wait) and 4 (move) act, and every other code returns
     * without advancing. Codes 1, 5, 6, 10 and 11 only reset repeatCount. The enemy argument
     * indexes GameScreen.enemies directly, apart from the spawn step, which picks its own slot.
     */
    private static void runEnemyAction(int enemy, int actionListId, int entryIndex) {
        int action = actionTable[actionListId][ScriptRunner.stepIndex[entryIndex]][0];
        int actionIndex = actionTable[actionListId][ScriptRunner.stepIndex[entryIndex]][1];
        switch (action) {
            case 0:
                // If no free slot is found, the method returns without advancing, and the spawn is
                // tried again on the next call.
                int availableIndex = GameScreen.findFreeSlot(GameScreen.enemies);
                System.out.println("actionIndex = " + actionIndex);

                if (availableIndex >= 0) {
                    try {
                        GameScreen.spawnEnemy(availableIndex, spawnTable[actionIndex][2]);
                        
                        // The new enemy's facing comes from spawnTable, and ready is cleared
                        // before the step advances.
                        GameScreen.enemies[availableIndex].setFacing(spawnTable[actionIndex][0], spawnTable[actionIndex][1] == 0);
                        GameScreen.enemies[availableIndex].ready = false;
                        ScriptRunner.stepIndex[entryIndex] = ScriptRunner.stepIndex[entryIndex] + 1;
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                return;
            case 1:
                repeatCount = 0;
                return;
            case 4:
                break;
            case 3:
                // A waiting enemy is held in state 0 with zero velocity on every call while
                // repeatCount counts up, which increments the counter shared with the player's
                // waits.
                GameScreen.enemies[enemy].setState(0);
                GameScreen.enemies[enemy].setFacing(waitTable[actionIndex][0], true);
                GameScreen.enemies[enemy].setVelocity(0, 0, 0);
                repeatCount++;
                if (repeatCount >= waitTable[actionIndex][1]) {
                    ScriptRunner.stepIndex[entryIndex] = ScriptRunner.stepIndex[entryIndex] + 1;
                    return;
                }
                return;
            case 5:
                repeatCount = 0;
                return;
            case 6:
                repeatCount = 0;
                return;
            case 7:
                return;
            case 8:
                return;
            case 9:
                return;
            case 10:
                repeatCount = 0;
                return;
            case 11:
                repeatCount = 0;
                return;
            default:
                return;
        }
        // A move step starts the motion only once, when the enemy is not already in state 1. Later
        // calls just check whether the targets are reached.
        repeatCount = 0;
        if (GameScreen.enemies[enemy].state != 1) {
            GameScreen.enemies[enemy].setState(1);
            GameScreen.enemies[enemy].setFacing(moveTable[actionIndex][0], moveTable[actionIndex][1] == 0);
            GameScreen.enemies[enemy].setVelocity(moveTable[actionIndex][2], moveTable[actionIndex][3], moveTable[actionIndex][4]);
        }
        System.out.println("MyCanvas.enemy[objectId].z = " + GameScreen.enemies[enemy].zPos);
        // The sign of velZ chooses the direction of the test: moving down stops at or below the
        // target z, and otherwise at or above it. The coordinate is then clamped to the target so
        // that it does not overshoot.
        if (GameScreen.enemies[enemy].velZ < 0) {
            if (GameScreen.enemies[enemy].zPos <= moveTable[actionIndex][7]) {
                GameScreen.enemies[enemy].zPos = moveTable[actionIndex][7];
                ScriptRunner.stepIndex[entryIndex] = ScriptRunner.stepIndex[entryIndex] + 1;
            }
        } else if (GameScreen.enemies[enemy].zPos >= moveTable[actionIndex][7]) {
            GameScreen.enemies[enemy].zPos = moveTable[actionIndex][7];
            ScriptRunner.stepIndex[entryIndex] = ScriptRunner.stepIndex[entryIndex] + 1;
        }
        // The x test runs on every call as well. Whenever it finds its target reached, it clamps
        // xPos and advances the step, independently of the z test above.
        if (GameScreen.enemies[enemy].velX < 0) {
            if (GameScreen.enemies[enemy].xPos <= moveTable[actionIndex][5]) {
                GameScreen.enemies[enemy].xPos = moveTable[actionIndex][5];
                ScriptRunner.stepIndex[entryIndex] = ScriptRunner.stepIndex[entryIndex] + 1;
            }
        } else if (GameScreen.enemies[enemy].xPos >= moveTable[actionIndex][5]) {
            GameScreen.enemies[enemy].xPos = moveTable[actionIndex][5];
            ScriptRunner.stepIndex[entryIndex] = ScriptRunner.stepIndex[entryIndex] + 1;
        }
    }

    /**
     * Player steps. Codes 1 (message), 3 (wait), 4 and 5 (moves into states 1 and 10), 6 (state
     * 11), 7 to 11 (attack states) and 12 (launch into state 18) act, and any other code does
     * nothing. Only codes 1, 3 and 4 call syncSteps after advancing, so only those can release the
     * enemy lists.
     */
    private static void runRoleAction(int obj, int actionListId, int entryIndex) {
        int action = actionTable[actionListId][ScriptRunner.stepIndex[entryIndex]][0];
        int actionIndex = actionTable[actionListId][ScriptRunner.stepIndex[entryIndex]][1];
        switch (action) {
            case 1:
                repeatCount = 0;
                // The step advances and syncs before the dialog opens. Because updateActions then
                // stops running, the script resumes at the following step once the dialog closes.
                // For example, row {1, 1} shows message id messageIds[1][0] = 1.
                ScriptRunner.stepIndex[entryIndex] = ScriptRunner.stepIndex[entryIndex] + 1;
                syncSteps();
                System.out.println("value===" + ScriptRunner.stepIndex[entryIndex]);
                System.out.println("actionListId = " + entryIndex);
                if (!GameScreen.dialogActive) {
                    showMessage(messageIds[actionIndex][0]);
                    return;
                }
                return;
            case 3:
                GameScreen.player.setState(0);
                GameScreen.player.setFacing(waitTable[actionIndex][0], true);
                GameScreen.player.setVelocity(0, 0, 0);
                // The player's timer is zeroed on each wait call, so the player's state logic sees
                // it at 0 for the whole wait.
                GameScreen.player.timer = 0;
                repeatCount++;
                if (repeatCount >= waitTable[actionIndex][1]) {
                    ScriptRunner.stepIndex[entryIndex] = ScriptRunner.stepIndex[entryIndex] + 1;
                    syncSteps();
                    return;
                }
                return;
            case 4:
                repeatCount = 0;
                // The move begins only from state 0. For example, row 0 sets velocity (4, 0, 0),
                // and a player moving right stops once xPos >= 180, is clamped to 180, and
                // advances.
                if (GameScreen.player.state == 0) {
                    GameScreen.player.setState(1);
                    GameScreen.player.setFacing(moveTable[actionIndex][0], moveTable[actionIndex][1] == 0);
                    GameScreen.player.setVelocity(moveTable[actionIndex][2], moveTable[actionIndex][3], moveTable[actionIndex][4]);
                }
                // A negative velX means the target lies to the left, so arrival is xPos at or
                // below the target. Otherwise arrival is at or above it.
                if (GameScreen.player.velX < 0) {
                    if (GameScreen.player.xPos <= moveTable[actionIndex][5]) {
                        GameScreen.player.xPos = moveTable[actionIndex][5];
                        ScriptRunner.stepIndex[entryIndex] = ScriptRunner.stepIndex[entryIndex] + 1;
                        syncSteps();
                        return;
                    }
                    return;
                }
                if (GameScreen.player.xPos >= moveTable[actionIndex][5]) {
                    GameScreen.player.xPos = moveTable[actionIndex][5];
                    ScriptRunner.stepIndex[entryIndex] = ScriptRunner.stepIndex[entryIndex] + 1;
                    syncSteps();
                    return;
                }
                return;
            case 5:
                repeatCount = 0;
                // This branch works like the code-4 move but enters state 10, and it does not call
                // syncSteps on arrival.
                if (GameScreen.player.state == 0) {
                    GameScreen.player.setState(10);
                    GameScreen.player.setFacing(moveTable[actionIndex][0], moveTable[actionIndex][1] == 0);
                    GameScreen.player.setVelocity(moveTable[actionIndex][2], moveTable[actionIndex][3], moveTable[actionIndex][4]);
                }
                if (GameScreen.player.velX < 0) {
                    if (GameScreen.player.xPos <= moveTable[actionIndex][5]) {
                        GameScreen.player.xPos = moveTable[actionIndex][5];
                        ScriptRunner.stepIndex[entryIndex] = ScriptRunner.stepIndex[entryIndex] + 1;
                        return;
                    }
                    return;
                }
                if (GameScreen.player.xPos >= moveTable[actionIndex][5]) {
                    GameScreen.player.xPos = moveTable[actionIndex][5];
                    ScriptRunner.stepIndex[entryIndex] = ScriptRunner.stepIndex[entryIndex] + 1;
                    return;
                }
                return;
            case 6:
                repeatCount = 0;
                // The action is started from state 0 using frameTable. Later calls advance the
                // step once the animation shows its last frame.
                if (GameScreen.player.state == 0) {
                    GameScreen.player.setState(11);
                    GameScreen.player.setFacing(frameTable[actionIndex][0], frameTable[actionIndex][1] == 0);
                    GameScreen.player.setVelocity(frameTable[actionIndex][2], frameTable[actionIndex][3], frameTable[actionIndex][4]);
                    return;
                } else if (GameScreen.player.frame == GameScreen.player.frames.length - 1) {
                    ScriptRunner.stepIndex[entryIndex] = ScriptRunner.stepIndex[entryIndex] + 1;
                    return;
                } else {
                    return;
                }
            case 7:
                repeatCount = 0;
                // The attack state is entered once. The step then advances when the animation
                // reaches its last frame, and frame is reset to 0 so that the finished frame does
                // not carry over.
                if (GameScreen.player.state != 6) {
                    GameScreen.player.setState(6);
                    GameScreen.player.setFacing(attackTable[actionIndex][0], attackTable[actionIndex][1] == 0);
                    GameScreen.player.setVelocity(attackTable[actionIndex][2], attackTable[actionIndex][3], attackTable[actionIndex][4]);
                    return;
                } else if (GameScreen.player.frame == GameScreen.player.frames.length - 1) {
                    System.out.println("attack1111111111");
                    GameScreen.player.frame = 0;
                    ScriptRunner.stepIndex[entryIndex] = ScriptRunner.stepIndex[entryIndex] + 1;
                    return;
                } else {
                    return;
                }
            case 8:
                repeatCount = 0;
                if (GameScreen.player.state != 7) {
                    GameScreen.player.setState(7);
                    GameScreen.player.setFacing(attackTable[actionIndex][0], attackTable[actionIndex][1] == 0);
                    GameScreen.player.setVelocity(attackTable[actionIndex][2], attackTable[actionIndex][3], attackTable[actionIndex][4]);
                    return;
                } else if (GameScreen.player.frame == GameScreen.player.frames.length - 1) {
                    GameScreen.player.frame = 0;
                    System.out.println("attack2222222222222222");
                    ScriptRunner.stepIndex[entryIndex] = ScriptRunner.stepIndex[entryIndex] + 1;
                    return;
                } else {
                    return;
                }
            case 9:
                repeatCount = 0;
                // Unlike codes 7 and 8, this branch leaves frame unchanged when it advances.
                if (GameScreen.player.state != 8) {
                    GameScreen.player.setState(8);
                    GameScreen.player.setFacing(attackTable[actionIndex][0], attackTable[actionIndex][1] == 0);
                    GameScreen.player.setVelocity(attackTable[actionIndex][2], attackTable[actionIndex][3], attackTable[actionIndex][4]);
                    return;
                }
                System.out.println("MyCanvas.role.frame = " + GameScreen.player.frame);
                if (GameScreen.player.frame == GameScreen.player.frames.length - 1) {
                    System.out.println("attack333333333333333333");
                    ScriptRunner.stepIndex[entryIndex] = ScriptRunner.stepIndex[entryIndex] + 1;
                    return;
                } else {
                    return;
                }
            case 10:
                repeatCount = 0;
                if (GameScreen.player.state != 9) {
                    GameScreen.player.setState(9);
                    GameScreen.player.setFacing(attackTable[actionIndex][0], attackTable[actionIndex][1] == 0);
                    GameScreen.player.setVelocity(attackTable[actionIndex][2], attackTable[actionIndex][3], attackTable[actionIndex][4]);
                    return;
                } else if (GameScreen.player.frame == GameScreen.player.frames.length - 1) {
                    System.out.println("attack44444444444444444444");
                    ScriptRunner.stepIndex[entryIndex] = ScriptRunner.stepIndex[entryIndex] + 1;
                    return;
                } else {
                    return;
                }
            case 11:
                repeatCount = 0;
                if (GameScreen.player.state != 17) {
                    GameScreen.player.setState(17);
                    GameScreen.player.setFacing(attackTable[actionIndex][0], attackTable[actionIndex][1] == 0);
                    GameScreen.player.setVelocity(attackTable[actionIndex][2], attackTable[actionIndex][3], attackTable[actionIndex][4]);
                    return;
                } else if (GameScreen.player.frame == GameScreen.player.frames.length - 1) {
                    ScriptRunner.stepIndex[entryIndex] = ScriptRunner.stepIndex[entryIndex] + 1;
                    return;
                } else {
                    return;
                }
            case 12:
                repeatCount = 0;
                if (GameScreen.player.state != 18) {
                    // autoTransition is cleared before state 18 is entered. The second velocity
                    // component comes from calcLaunchSpeed with gravity 2 and the argument 60. The
                    // step advances on the state's last animation frame.
                    GameScreen.player.autoTransition = false;
                    GameScreen.player.setState(18);
                    GameScreen.player.gravity = 2;
                    GameScreen.player.setVelocity(0, GameScreen.player.calcLaunchSpeed(GameScreen.player.gravity, 60), 0);
                    return;
                } else if (GameScreen.player.frame == GameScreen.player.frames.length - 1) {
                    ScriptRunner.stepIndex[entryIndex] = ScriptRunner.stepIndex[entryIndex] + 1;
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Mode 0 follows the player and mode 1 pans by speed. Other modes only clamp the current
     * position. cameraMaxX is refreshed from the map length on every call, and cameraY is read and
     * written back unchanged.
     */
    public static final void updateCamera(int mode, int speed) {
        int deltaX = speed;
        int cameraX = GameScreen.cameraX;
        int cameraY = GameScreen.cameraY;
        GameScreen.cameraSpeedX = 0;
        GameScreen.cameraMaxX = MapRenderer.getMapLength();
        switch (mode) {
            case 0:
                // While moving, the camera scrolls with the player's speed once the player comes
                // within half a screen of the edge it faces. For example, with screenWidth 240,
                // facing 0, player x 300 and camera x 200, the gap 100 < 120 shifts the camera by
                // speed.
                if (!GameScreen.player.isStopped()) {
                    if (GameScreen.player.facing == 0) {
                        if (GameScreen.player.xPos - GameScreen.cameraX < (GameScreen.screenWidth >> 1)) {
                            GameScreen.cameraSpeedX = deltaX;
                            cameraX += deltaX;
                        }
                    } else if ((GameScreen.cameraX + GameScreen.screenWidth) - GameScreen.player.xPos < (GameScreen.screenWidth >> 1)) {
                        GameScreen.cameraSpeedX = deltaX;
                        cameraX += deltaX;
                    }
                } else {
                    // While stopped, the camera drifts 4 pixels once the player is within five
                    // eighths of a screen of the faced edge, for example 150 when the width is
                    // 240. cameraSpeedX is then forced back to 0, so the drift moves the view but
                    // reports no speed.
                    if (GameScreen.player.facing == 0) {
                        if (GameScreen.player.xPos - GameScreen.cameraX < (GameScreen.screenWidth >> 3) * 5) {
                            GameScreen.cameraSpeedX = -4;
                            cameraX += -4;
                        }
                    } else if ((GameScreen.cameraX + GameScreen.screenWidth) - GameScreen.player.xPos < (GameScreen.screenWidth >> 3) * 5) {
                        GameScreen.cameraSpeedX = 4;
                        cameraX += 4;
                    }
                    GameScreen.cameraSpeedX = 0;
                }
                // A player outside the view pulls the camera 20 pixels per call toward the
                // player's side. This overrides the speed set above.
                if (!GameScreen.player.isOnScreen()) {
                    if (GameScreen.player.xPos < GameScreen.cameraX) {
                        cameraX += -20;
                        GameScreen.cameraSpeedX = -20;
                        break;
                    } else {
                        cameraX += 20;
                        GameScreen.cameraSpeedX = 20;
                        break;
                    }
                }
                break;
            case 1:
                cameraX += speed;
                GameScreen.cameraSpeedX = deltaX;
                break;
        }
        // The first clamp keeps the view between cameraMinX and the map end minus one screen
        // width, and zeroes the reported speed whenever it clips.
        if (cameraX <= GameScreen.cameraMinX) {
            cameraX = GameScreen.cameraMinX;
            GameScreen.cameraSpeedX = 0;
        } else if (cameraX >= GameScreen.cameraMaxX - GameScreen.screenWidth) {
            cameraX = GameScreen.cameraMaxX - GameScreen.screenWidth;
            GameScreen.cameraSpeedX = 0;
        }
        GameScreen.cameraX = cameraX;
        GameScreen.cameraY = cameraY;
        // The second clamp, after the write-back, also bounds the camera at 0 and at map length
        // minus screen width, and zeroes the speed whenever it clips.
        if (GameScreen.cameraX < 0) {
            GameScreen.cameraX = 0;
            GameScreen.cameraSpeedX = 0;
        } else if (GameScreen.cameraX + GameScreen.screenWidth > MapRenderer.getMapLength()) {
            GameScreen.cameraX = MapRenderer.getMapLength() - GameScreen.screenWidth;
            GameScreen.cameraSpeedX = 0;
        }
    }
}
