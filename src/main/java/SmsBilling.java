/*
 * Runs in-game purchases by text message and keeps each purchase's progress as one int in small
 * record stores. Game code calls checkAccess, checkSkill, showGoldPrompt or showRestorePrompt to
 * open a payment screen. setScreen saves the screen in a static field, and refreshScreen picks the
 * SMS port, the payload and the wrapped prompt lines for it. Each frame the game calls
 * updateScreen and paint. When key 4096 is pressed on a payment screen, setSubState runs the
 * matching send routine, and then setScreen(0) shows Success or Fail. Progress sits in stores
 * named m1 to m10, read and written through readStoreInt and writeStoreInt, which also reload and
 * bump a persisted counter.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javax.microedition.io.Connector;

/**
 * Each instance has its own purchase result and shop cursor. screen, smsPort and smsText are
 * static, so every instance shares them.
 */
public final class SmsBilling {

  /**
   * refreshScreen overwrites this port and smsText for screens 10 to 13, so any send uses the
   * values chosen by the last payment screen that was refreshed.
   */
  private static int smsPort = 106610985;
  private static String smsText = "J 236";
  public static byte screen;
  /**
   * Records which send routine ran last. updateSubState reads it to decide where the result screen
   * leads.
   */
  public byte subState;
  /**
   * Set by processSubState, drawn by paint on screen 0, and cleared whenever the result screen is
   * left with key 4096 in sub-states 0 to 4.
   */
  private boolean success;
  /**
   * Bumped by every writeStoreInt, saved to the store "sendCount" and reloaded by every
   * readStoreInt, so it counts store writes rather than messages.
   */
  public int sendCount = 0;

  /**
   * Set only on the restore success path in processSubState.
   */
  public boolean purchased;


  /**
   * Gold added to the player when a gold purchase succeeds in processSubState case 4.
   */
  public int rewardAmount = 2000;
  public String extraText = "";
  /**
   * Appended after the chosen message, indexed by the stored step. Every entry is empty here, so
   * the step only decides which slot is used.
   */
  public String[] suffixes = { "", "", "", "", "", "" };
  /**
   * Index 0 is used by screen 10, 1 by screen 11, 2 by screen 12 and 3 by screen 13.
   */
  public String[] messages = { "Chỉ với 15000 đồng để kích hoạt bản đầy đủ và trải nghiệm hành trình cùng Hoa Hoà Thượng - Lỗ Trí Thâm.\n",

  "Chỉ với 5000 đồng để khôi phục đẩy đủ máu và kỹ năng.\n",

  "Chỉ với 5000 đồng bạn có thể sử dụng tất cả các kỹ năng trong game.\n",

  "Chỉ với 10000 đồng bạn sẽ nhận được 2000 vàng.\n" };

  /**
   * Wrapped prompt text built by refreshScreen and drawn by the four paint helpers. It is null
   * until the first refresh.
   */
  public String[] lines;

  /**
   * processSubState uses index 0 for state 0, 1 for state 1, 2 for both states 2 and 3, and 3 for
   * state 4.
   */
  public byte[] opCodes = { (byte) 14, (byte) 16, (byte) 21, (byte) 13 };

  /**
   * Shop labels, drawn from y = 70 in 25-pixel steps. paintShop also reads the entry at selected.
   */
  public String[] items = new String[0];

  /**
   * Shop cursor, wrapping over 0 to 6. Entry i maps to the store named "m" + (i + 4).
   */
  public int selected = 0;

  private static String gameName = "游戏";

  // The help text is built here but never kept.
  static {
    String[] debugStr = { "原因可能如下:", "并非中国移动用户", "电话卡已经过期", "余额不足", "信号不足", "其它" };
    new StringBuffer()
      .append("如果按支付后,直接转到用户取消页面,请按下面步骤设置:").append('^')
      .append("完全退出游戏,然后游戏->")
      .append(gameName)
      .append("->右软键更多->权限->信息功能->选择'每次询问',").append("再重新打开'")
      .append(gameName)
      .append("'就可以付费,并进行游戏.").append('^')
      .append("本游戏收费暂时不支持索爱K700C,K300C,诺基亚的QD和7650").toString();
  }

  /**
   * The argument is ignored. All state comes from the field initialisers and the record stores.
   */
  public SmsBilling(GameScreen lgc) {

  }

  /**
   * The field is set before the refresh so that later updateScreen and paint calls use it. Screens
   * with no case in refreshScreen (0, 14, 15) keep the port, payload and lines they already had.
   */
  public final void setScreen(byte state) {
    screen = state;
    refreshScreen(screen);
  }

  /**
   * Builds the prompt as message + suffix + extraText, wrapped to screenWidth - 20. Each
   * readStoreInt call here reopens the store and reloads sendCount.
   */
  public final void refreshScreen(byte state) {
    switch (state) {
    case 10:
      smsPort = 8763;
      smsText = "LTT KICHHOAT";
      // m1 values 0, 1 and 2 pick the suffix with the same index. Any other value, such as -1 for
      // a store never written or 3 after a full activation, falls to the else branch and uses
      // suffixes[4].
      if (readStoreInt("m1") == 0 || readStoreInt("m1") == 1
        || readStoreInt("m1") == 2) {
        if (readStoreInt("m1") == 0) {
          lines = GameScreen.wrapText(new StringBuffer(String.valueOf(messages[0])).append(suffixes[0])
            .append(extraText).toString(),
            GameScreen.font, GameScreen.screenWidth - 20);
        } else if (readStoreInt("m1") == 1) {
          lines = GameScreen.wrapText(new StringBuffer(String.valueOf(messages[0])).append(suffixes[1])
            .append(extraText).toString(),
            GameScreen.font, GameScreen.screenWidth - 20);
        } else if (readStoreInt("m1") == 2) {
          lines = GameScreen.wrapText(new StringBuffer(String.valueOf(messages[0])).append(suffixes[2])
            .append(extraText).toString(),
            GameScreen.font, GameScreen.screenWidth - 20);
        }
      } else {
        lines = GameScreen.wrapText(new StringBuffer(String.valueOf(messages[0])).append(suffixes[4])
          .append(extraText).toString(),
            GameScreen.font, GameScreen.screenWidth - 20);
      }
      break;
    case 11:
      smsPort = 8563;
      smsText = "LTT PHUCHOI";
      // A value of 0 builds the lines. A value of 1 leaves lines as the previous refresh set them.
      // Any other value, such as -1 when unset or 4 after a completed restore, uses suffixes[5].
      if (readStoreInt("m2") == 0 || readStoreInt("m2") == 1) {

        if (readStoreInt("m2") == 0)
          lines = GameScreen.wrapText(new StringBuffer(String.valueOf(messages[1])).append(suffixes[3])
            .append(extraText).toString(),
            GameScreen.font, GameScreen.screenWidth - 20);
      } else {

        lines = GameScreen.wrapText(new StringBuffer(String.valueOf(messages[1])).append(suffixes[5])
          .append(extraText).toString(),
            GameScreen.font, GameScreen.screenWidth - 20);
      }
      // Counts each time screen 11 is refreshed through setScreen or refreshScreen.
      GameScreen.restorePromptCount++;

      break;
    case 12:
      smsPort = 8563;
      smsText = "LTT KYNANG";
      System.out.println(new StringBuffer("get = ").append(
        readStoreInt("m3")).toString());
      // The first branch needs both skill stores at 0 or 1, and it builds lines only when either
      // one is 0. If either store holds -1 or any other value, suffixes[5] is used.
      if ((readStoreInt("m3") == 0 || readStoreInt("m3") == 1)
        && (readStoreInt("m4") == 0 || readStoreInt("m4") == 1)) {

        if (readStoreInt("m3") == 0 || readStoreInt("m4") == 0)
          lines = GameScreen.wrapText(new StringBuffer(String.valueOf(messages[2])).append(suffixes[3])
            .append(extraText).toString(),
            GameScreen.font, GameScreen.screenWidth - 20);
      } else {

        lines = GameScreen.wrapText(new StringBuffer(String.valueOf(messages[2])).append(suffixes[5])
          .append(extraText).toString(),
            GameScreen.font, GameScreen.screenWidth - 20);
      }

      break;
    case 13:
      smsPort = 8663;
      smsText = "LTT VANG";
      // A gold purchase leaves m5 at 4, so later visits to this screen take the suffixes[5]
      // branch.
      if (readStoreInt("m5") == 0 || readStoreInt("m5") == 1) {

        if (readStoreInt("m5") == 0)
          lines = GameScreen.wrapText(new StringBuffer(String.valueOf(messages[3])).append(suffixes[3])
            .append(extraText).toString(),
            GameScreen.font, GameScreen.screenWidth - 20);
      } else {

        lines = GameScreen.wrapText(new StringBuffer(String.valueOf(messages[3])).append(suffixes[5])
          .append(extraText).toString(),
            GameScreen.font, GameScreen.screenWidth - 20);
      }

      break;
    }
  }

  /**
   * Storing the field before processSubState lets the result screen know which purchase ran.
   * Callers invoke this before setScreen(0).
   */
  public final void setSubState(byte state) {
    subState = state;
    processSubState(state);
  }

  /**
   * Sends the message on the calling thread. Success comes from the stored value afterwards, and
   * only case 2 also checks the send result.
   */
  public final void processSubState(byte state) {
    System.out.println(new StringBuffer("aaaaaaaastate = ")
      .append(state).toString());
    byte result;
    switch (state) {
    case 0:
        System.out.println(new StringBuffer("getPassedLevel= ").append(
          readStoreInt("m1")).toString());
        // May send several messages. success becomes true only once m1 reaches 3. A send that
        // fails midway leaves m1 at its last step, so the next attempt resumes from there.
        result = checkPayment(opCodes[0], "m1");
        System.out.println(new StringBuffer("getPassedLevel= ").append(
          readStoreInt("m1")).toString());
        if (readStoreInt("m1") == 3) {
          success = true;
        } else {
          success = false;
        }
      break;
    case 1:
      result = verifyPurchase(opCodes[1], "m2");

      // Setting m2 to 4 moves it out of 0 and 1. The next restore then resets it to 0 and sends
      // twice, stepping 4 → 0 → 1.
      if (readStoreInt("m2") == 1) {
        success = true;
        purchased = true;
        writeStoreInt(4, "m2");

      } else {
        success = false;
      }
      break;
    case 2:
      result = confirmPurchase(opCodes[2], "m3");
      // m3 may already be 1 from an earlier purchase, so the send result is checked as well here.
      if (readStoreInt("m3") == 1 && result == 0) {
        success = true;
      } else {
        success = false;
      }
      break;
    case 3:
      // Uses the same op code as case 2 but tracks progress in m4.
      result = confirmPurchase(opCodes[2], "m4");
      if (readStoreInt("m4") == 1) {
        success = true;
      } else {
        success = false;
      }
      break;
    case 4:
      result = confirmPurchase(opCodes[3], "m5");
      if (readStoreInt("m5") == 1) {
        // Resetting m5 to 4 after granting gold means a later failed send, which leaves m5
        // untouched, cannot read 1 and grant the reward again.
        GameScreen.player.gold += rewardAmount;
        success = true;
        writeStoreInt(4, "m5");
      } else {
        success = false;
      }
      break;
    }
  }

  /**
   * Screen 15 has no case here, so this method ignores keys while that screen shows.
   */
  public final void updateScreen() {
    switch (screen) {
    case 0:
      updateSubState();
      break;
    case 10:
      updateActivate();
      break;
    case 11:
      updateRestore();
      break;
    case 12:
      updateSkill();
      break;
    case 13:
      updatePrompt();
      break;
    case 14:
      updateShop();
      break;
    }
  }

  public final void paint(Graphics g) {
    g.setFont(GameScreen.font);
    switch (screen) {
    case 0:
      g.setColor(0);
      g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      // MIDP setColor uses only the low 24 bits of this value, which gives white. Anchor 17 is
      // HCENTER|TOP, 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
      g.setColor(268435455);
      if (success)
        g.drawString("Success", GameScreen.screenWidth >> 1, 40, 17);
      else
        g.drawString("Fail", GameScreen.screenWidth >> 1, 40, 17);
      g.drawString("Ok", 4, GameScreen.screenHeight - 4, 36);
      break;
    case 10:
      paintPayment(g);
      break;
    case 11:
      paintNotice(g);
      break;
    case 12:
      paintResult(g);
      break;

    case 13:
      paintConfirm(g);
      break;
    case 14:
      paintShop(g);
      break;
    case 15:
      g.setColor(0);
      g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      g.setColor(268435455);
      g.drawString("本游戏资费20元封顶", GameScreen.screenWidth >> 1, 54, 17);
      g.drawString("只需发送1条信息", GameScreen.screenWidth >> 1, 80, 17);
      g.drawString("(2元/条,不含通信费)", GameScreen.screenWidth >> 1, 106, 17);
      g.drawString("确定", 4, GameScreen.screenHeight - 4, 36);
      g.drawString("返回", GameScreen.screenWidth - 4, GameScreen.screenHeight - 4, 40);
      break;
    }
  }

  private void paintShop(Graphics g) {
    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    // Highlight colour depends on the store for the selected entry. For example, selected 2 reads
    // "m6". A store never written reads -1, which counts as nonzero.
    if (readStoreInt((new StringBuffer("m")).append(String.valueOf(selected + 4)).toString()) != 0)
      g.setColor(12565699);
    else
      g.setColor(6493467);
    // The highlight is as wide as the label text and sits at the label's y position.
    g.fillRect(5, 70 + selected * 25, GameScreen.textWidth(items[selected]),
      GameScreen.font.getHeight());
    g.drawString("商店", GameScreen.screenWidth >> 1, 1, 17);
    for (int i = 0; i < items.length; i++) {
      g.setColor(16777215);
      g.drawString(items[i], 5, 70 + i * 25, 20);
    }
    g.drawString("Ok", 4, GameScreen.screenHeight - 4, 36);
    g.drawString("Quay lại", GameScreen.screenWidth - 4,
      GameScreen.screenHeight - 4, 40);
  }

  /**
   * Clears the screen and centres each wrapped line at y = 20 + i * 24, so the third line lands at
   * 68. paintNotice, paintPayment and paintConfirm use the same layout.
   */
  private void paintResult(Graphics g) {
    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    g.setColor(16777215);
    if (lines != null) {
      for (int i = 0; i < lines.length; i++)
        g.drawString(lines[i], GameScreen.screenWidth >> 1, 20 + i * 24, 17);

    }
    g.drawString("Ok", 4, GameScreen.screenHeight - 4, 36);
    g.drawString("Quay lại", GameScreen.screenWidth - 4,
      GameScreen.screenHeight - 4, 40);
  }

  private void paintNotice(Graphics g) {
    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    g.setColor(16777215);
    if (lines != null) {
      for (int i = 0; i < lines.length; i++)
        g.drawString(lines[i], GameScreen.screenWidth >> 1, 20 + i * 24, 17);

    }
    g.drawString("Ok", 4, GameScreen.screenHeight - 4, 36);
    g.drawString("Quay lại", GameScreen.screenWidth - 4,
      GameScreen.screenHeight - 4, 40);
  }

  private void paintPayment(Graphics g) {
    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    g.setColor(16777215);

    if (lines != null) {
      for (int i = 0; i < lines.length; i++)
        g.drawString(lines[i], GameScreen.screenWidth >> 1, 20 + i * 24, 17);

    }
    g.drawString("Ok", 4, GameScreen.screenHeight - 4, 36);
    g.drawString("Quay lại", GameScreen.screenWidth - 4,
      GameScreen.screenHeight - 4, 40);
  }

  private void paintConfirm(Graphics g) {
    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    g.setColor(16777215);
    if (lines != null) {
      for (int i = 0; i < lines.length; i++)
        g.drawString(lines[i], GameScreen.screenWidth >> 1, 20 + i * 24, 17);

    }
    g.drawString("Ok", 4, GameScreen.screenHeight - 4, 36);
    g.drawString("Quay lại", GameScreen.screenWidth - 4,
      GameScreen.screenHeight - 4, 40);
  }

  /**
   * Key 4096 runs the gold purchase and then shows the result. Key 8192 returns to game state 0
   * rather than the menu.
   */
  private void updatePrompt() {
    if (GameScreen.isKeyPressed(4096)) {
      setSubState((byte) 4);
      setScreen((byte) 0);
    } else if (GameScreen.isKeyPressed(8192))
      GameScreen.changeGameState( 0);
  }

  /**
   * Leaves the result screen on key 4096. On failure, sub-states 0, 2 and 3 go to menu state 0
   * with state 3. A successful skill purchase applies the costume for equipCursor and opens menu
   * state 12.
   */
  private void updateSubState() {
    switch (subState) {
    case 0:
      if (GameScreen.isKeyPressed(4096))
        if (success) {
          GameScreen.changeGameState( 0);
          success = false;
        } else {
          GameScreen.changeMenuState( 0);
          GameScreen.changeState(3);
          success = false;
        }
      break;
    case 1:
      if (GameScreen.isKeyPressed(4096))
        if (success) {
          GameScreen.changeGameState(0);
          success = false;
        } else {
          GameScreen.changeGameState(0);
          success = false;
        }
      break;
    case 2:
      if (GameScreen.isKeyPressed(4096))
        if (success) {
          GameScreen.player.setCostumeType( GameScreen.equipCursor);
          GameScreen.changeMenuState( 12);
          success = false;
        } else {
          GameScreen.changeMenuState(0);
          GameScreen.changeState(3);
          success = false;
        }

      break;
    case 3:
      if (GameScreen.isKeyPressed(4096)) {
        if (success) {
          GameScreen.player.setCostumeType( GameScreen.equipCursor);
          GameScreen.changeMenuState( 12);
          success = false;
        } else {
          GameScreen.changeMenuState(0);
          GameScreen.changeState(3);
          success = false;
        }
      }
      break;
    case 4:
      if (GameScreen.isKeyPressed(4096))
        if (success) {
          GameScreen.changeGameState(0);
          success = false;
        } else {
          GameScreen.changeGameState(0);
          success = false;
        }
      break;
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
      if (GameScreen.isKeyPressed(4096))
        GameScreen.changeGameState(0);
      break;
    }
  }

  /**
   * The key 8192 check is not part of the else-if chain, so navigation and confirm keys are still
   * handled in the same frame.
   */
  private void updateShop() {
    if (GameScreen.isKeyPressed(8192))
      GameScreen.changeGameState( 0);
    if (GameScreen.isKeyPressed(1)) {
      // Wraps the cursor: moving up from 0 gives 6 and moving down from 6 gives 0.
      selected = selected != 0 ? --selected : 6;
    } else if (GameScreen.isKeyPressed(2)) {
      selected = selected != 6 ? ++selected : 0;
    } else if ((GameScreen.isKeyPressed(4096))
      || (GameScreen.isKeyPressed(16)))
      switch (selected) {
      case 0:
        if (readStoreInt("m4") != 0)
          setScreen((byte) 15);
        break;
      case 1:
        if (readStoreInt("m5") != 0)
          setScreen((byte) 15);

        break;
      case 2:
        if (readStoreInt("m6") != 0)
          setScreen((byte) 15);

        break;
      case 3:
        if (readStoreInt("m7") != 0)
          setScreen((byte) 15);
        break;
      case 4:
        if (readStoreInt("m8") != 0)
          setScreen((byte) 15);
        break;
      case 5:
        if (readStoreInt("m9") != 0)
          setScreen((byte) 15);
        break;
      case 6:
        if (readStoreInt("m10") != 0)
          setScreen((byte) 15);
        break;
      }
  }

  /**
   * equipCursor 1 uses sub-state 2 and store m3. Any other value uses sub-state 3 and store m4.
   */
  private void updateSkill() {
    if (GameScreen.isKeyPressed(4096)) {
      if ( GameScreen.equipCursor == 1) {
        setSubState((byte) 2);
        setScreen((byte) 0);
      } else {
        setSubState((byte) 3);
        setScreen((byte) 0);
      }
    } else if ( GameScreen.isKeyPressed(8192))
      GameScreen.changeMenuState( 0);
  }

  /**
   * Confirm runs the restore purchase. Cancel returns to menu state 0 and state 3, the same target
   * as updateActivate.
   */
  private void updateRestore() {
    if (GameScreen.isKeyPressed(4096)) {
      setSubState((byte) 1);
      setScreen((byte) 0);
    } else if (GameScreen.isKeyPressed(8192)) {
      GameScreen.changeMenuState(0);
      GameScreen.changeState(3);
    }
  }

  private void updateActivate() {
    if (GameScreen.isKeyPressed(4096)) {
      setSubState((byte) 0);
      setScreen((byte) 0);
    } else if (GameScreen.isKeyPressed(8192)) {
      GameScreen.changeMenuState( 0);
      GameScreen.changeState(3);
    }
  }

  /**
   * For map 0, zone 0, access is granted while cameraX < 200 or the scroll is unlocked. Otherwise
   * the result is false, and the activation screen opens in game state 9 only when m1 is not 3.
   * Every other map and zone returns true.
   */
  public final boolean checkAccess(int mapID, int zone) {
    if (mapID == 0 && zone == 0)
      if (GameScreen.cameraX < 200 ||  !GameScreen.scrollLocked)
        return true;
      else {
        if (readStoreInt("m1") != 3) {
          GameScreen.changeGameState((byte) 9);
          setScreen((byte) 10);
        }
        return false;
      }
    return true;
  }

  /**
   * Skill 1 needs m3 equal to 1 and skill 2 needs m4 equal to 1. Otherwise the skill payment
   * screen opens in menu state 13. Any other id returns true.
   */
  public final boolean checkSkill(int id) {
    if (id == 1 && readStoreInt("m3") != 1) {
      GameScreen.changeMenuState( 13);
      setScreen((byte) 12);
      return false;
    }
    if (id == 2 && readStoreInt("m4") != 1) {
      GameScreen.changeMenuState( 13);
      setScreen((byte) 12);
      return false;
    }
    return true;
  }

  /**
   * Switches to game state 9 first, then opens the gold payment screen.
   */
  public final void showGoldPrompt() {
    GameScreen.changeGameState( 9);
    setScreen((byte) 13);
  }

  /**
   * Switches to game state 9 first, then opens the restore payment screen.
   */
  public final void showRestorePrompt() {
    GameScreen.changeGameState( 9);
    setScreen((byte) 11);
  }

  /**
   * Writes 1 to the store only when the send returns 0. A nonzero result is returned with the
   * store untouched.
   */
  public final byte confirmPurchase(byte opCode, String id) {
    byte result = sendSms(smsPort, smsText, String.valueOf(opCode));
    if (result != 0)
      return result;
    if (result == 0) {
      writeStoreInt(1, id);
      result = 0;
    }
    return 0;
  }

  /**
   * From an unset store (-1): one send, a reset to 0, a second send, then 1 is written, so two
   * messages go out. From 0: one send, then 1. From 1: one send and no write.
   */
  public final byte verifyPurchase(byte opCode, String id) {
    byte result = sendSms(smsPort, smsText, String.valueOf(opCode));
    if (result != 0)
      return result;
    if (result == 0 && readStoreInt(id) != 0 && readStoreInt(id) != 1) {
      writeStoreInt(0, id);

      result = sendSms(smsPort, smsText, String.valueOf(opCode));
    }
    if (result != 0) {
      return result;
    }
    if (result == 0 && readStoreInt(id) == 0)
      writeStoreInt( 1, id);
    System.out.println(new StringBuffer("result = ").append(result)
      .toString());
    return 0;
  }

  /**
   * Sends using the static port and payload last chosen by refreshScreen.
   */
  public final byte sendSmsCode(byte opCode) {
    byte tempResult;

    tempResult = sendSms(smsPort, smsText, String.valueOf(opCode));

    return tempResult;
  }

  // Sends one message per stored step, moving the stored value up through 0..3.
  public final byte checkPayment(byte opCode, String id) {
    byte result, tempResult = 0;

    result = sendSmsCode(opCode);
    System.out.println(new StringBuffer("result = ").append(result).toString());
    if (result != 0)
      return result;

    // Trace from an unset store (-1): the first send, then 0 and a send, 1 and a send, 2 and a
    // send, and finally 3, so four messages go out. A store holding 1 skips the first two steps,
    // writes 2, sends once more and then writes 3.
    if (result == 0 && readStoreInt(id) != 0 && readStoreInt(id) != 1 && readStoreInt(id) != 2) {
      writeStoreInt(0, id);

      result = sendSmsCode(opCode);
    }

    if (result != 0) {
      return result;
    }

    if (result == 0 && readStoreInt(id) == 0 && readStoreInt(id) != 1 && readStoreInt(id) != 2) {
      writeStoreInt(1, id);

      result = sendSmsCode(opCode);
    }

    if (result != 0) {
      return result;
    }

    if (result == 0 && readStoreInt(id) == 1 && readStoreInt(id) != 2) {
      writeStoreInt(2, id);

      result = sendSmsCode(opCode);
    }

    // 3 is written only when the final send returned 0.
    if (result == 0 && tempResult == 0 && readStoreInt(id) == 2) {
      writeStoreInt( 3, id);
    }
    return 0;
  }

  // Returns 0 when sent, 1 when the user refused, -1 on any other failure.
  private byte sendSms(int port, String code, String logic) {
    byte result = -1;
    int count = 0;
    MessageConnection mConnection = null;
    String url = new StringBuffer()
      .append("sms://").append(port).toString();
    TextMessage textMessage = null;
    long time_begin = 0;
    try {
      mConnection = (MessageConnection) Connector.open(url);
      textMessage = (TextMessage) mConnection.newMessage("text");
      textMessage.setAddress(url);
      textMessage.setPayloadText(code);
      time_begin = System.currentTimeMillis();
      // Blocks until the message is sent or an exception is thrown.
      mConnection.send(textMessage);
      result = 0;
    } catch (SecurityException ex) {
      result = 1;
      System.out.println("SEND_USERCANCLE");
    } catch (Exception ex) {
      System.out.println("SEND_NOREC");
      result = -1;
    } finally {
      // Closes the connection after success or failure. An IOException on close is only logged, so
      // it does not change the result.
      try {
        if (mConnection != null)
          mConnection.close();

      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  /**
   * Opens the store, creating it if absent, and reads record 1 as a 4-byte big-endian int. Returns
   * -1 when there is no record or an exception occurs before the read. Calls loadSendCount first.
   */
  public final int readStoreInt(String name) {
    loadSendCount();
    int state = -1;
    try {
      RecordStore rs = RecordStore.openRecordStore(name, true);
      if (rs.getNumRecords() > 0) {
        byte[] dataToBeStored = rs.getRecord(1);
        ByteArrayInputStream bais = new ByteArrayInputStream(dataToBeStored);
        DataInputStream dis = new DataInputStream(bais);
        state = dis.readInt();
        dis.close();
        bais.close();
      }
      if (rs != null) {
        rs.closeRecordStore();
      }
    } catch (RecordStoreNotOpenException e) {
      e.printStackTrace();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return state;
  }

  /**
   * Bumps and saves sendCount before writing the value, so every write, resets included, also
   * updates the counter. Record 1 is overwritten when present; otherwise it is added, so each
   * store holds one record.
   */
  public final void writeStoreInt(int state, String name) {
    saveSendCount();


    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      dos.writeInt(state);
      dos.flush();
      byte[] Data = baos.toByteArray();
      RecordStore rs = RecordStore.openRecordStore(name, true);
      if (rs.getNumRecords() > 0) {
        rs.setRecord(1, Data, 0, Data.length);
      } else {
        rs.addRecord(Data, 0, Data.length);
      }
      baos.close();
      dos.close();
      rs.closeRecordStore();
    } catch (RecordStoreNotOpenException e) {
      e.printStackTrace();
    } catch (InvalidRecordIDException e) {
      e.printStackTrace();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * The in-memory count is incremented before the write, so it still rises if saving to the store
   * fails.
   */
  public final void saveSendCount() {
    sendCount++;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      dos.writeInt(sendCount);
      dos.flush();
      byte[] Data = baos.toByteArray();
      RecordStore rs = RecordStore.openRecordStore("sendCount", true);
      if (rs.getNumRecords() > 0) {
        rs.setRecord(1, Data, 0, Data.length);
      } else {
        rs.addRecord(Data, 0, Data.length);
      }
      baos.close();
      dos.close();
      rs.closeRecordStore();
    } catch (RecordStoreNotOpenException e) {
      e.printStackTrace();
    } catch (InvalidRecordIDException e) {
      e.printStackTrace();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * The loaded count is delivered through the sendCount field. The return value is -1 on every
   * path.
   */
  public final int loadSendCount() {
    try {
      int state = 0;
      RecordStore rs = RecordStore.openRecordStore("sendCount", true);
      if (rs.getNumRecords() > 0) {
        byte[] dataToBeStored = rs.getRecord(1);
        ByteArrayInputStream bais = new ByteArrayInputStream(dataToBeStored);
        DataInputStream dis = new DataInputStream(bais);
        sendCount = dis.readInt();
        dis.close();
        bais.close();
      }
      if (rs != null) {
        rs.closeRecordStore();
      }
    } catch (RecordStoreNotOpenException e) {
      e.printStackTrace();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return -1;
  }
}
