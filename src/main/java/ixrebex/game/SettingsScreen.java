/*
 * Shows either a single network-connection choice or the sound and prop-use choices in a list,
 * starting from stored values and current static state. Events go first to the base screen, and
 * anything it does not consume goes to the list. The FIRE key or command key 2 calls saveSettings,
 * which writes the selections to static state and storage and then returns to the previous screen
 * with mode 1.
 */
package ixrebex.game;

import ixrebex.comm.Connection;
import ixrebex.control.BaseScreen;
import ixrebex.control.ChoiceList;
import ixrebex.control.MainCanvas;
import ixrebex.control.MessageBar;
import ixrebex.util.GameUtil;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SettingsScreen extends BaseScreen {
   private ChoiceList optionList = null;
   private String propSetting = null;
   private boolean networkMode = true;

   public SettingsScreen(boolean networkMode) {
      this.networkMode = networkMode;
      String value;
      // With no "prop" record the value "1" is used, which later selects index 1 ("自动") in the
      // sound and prop layout.
      if (GameUtil.recordStoreExists("prop")) {
         value = GameUtil.loadString("prop");
      } else {
         value = "1";
      }

      this.propSetting = value;
      this.optionList = new ChoiceList();
      // These bounds sit 5 pixels inside the filled panel that paint draws at left + 8, top + 11.
      this.optionList.setBounds(this.left + 13, top + 16, width - this.left - 26 - 1, height - MessageBar.barHeight - 4 - 18);
      String[] titles;
      String[][] options;
      int[] selected;
      int slot;
      int choice;
      if (networkMode) {
         titles = new String[]{"网络设置"};
         options = new String[][]{{"连接1", "连接2", "连接3"}};
         selected = new int[1];
         slot = 0;
         // Connection.mode counts from 1 while list indexes count from 0, so mode 1 shows "连接1" at
         // index 0; saveSettings adds the 1 back.
         choice = Connection.mode - 1;
      } else {
         titles = new String[]{"音效设置", "道具使用"};
         options = new String[][]{{"开", "关"}, {"手动", "自动"}};
         selected = new int[2];
         // Music on maps to index 0 ("开") and music off maps to index 1 ("关").
         selected[0] = MusicPlayer.musicEnabled ? 0 : 1;
         slot = 1;
         // Only the exact string "0" selects "手动"; any other stored text, including the default
         // "1", selects "自动".
         choice = GameUtil.stringsEqual("0", this.propSetting) ? 0 : 1;
      }

      // slot and choice let both layouts share one assignment: the network layout sets entry 0,
      // and the other layout sets entry 1 after entry 0 was filled above.
      selected[slot] = choice;
      this.optionList.setItems(titles, options, selected);
      this.addControl(this.optionList);
      this.optionList.setColors(16772846, 16772846, 16772846);
      messageBar.setSelection(2, 3);
   }

   public final void paint(Graphics graphics) {
      // Background and frame are redrawn only on a full repaint, but the list is invalidated on
      // every call so it paints over them.
      if (fullRepaint) {
         GameUtil.fillBorderedRect(graphics, 0, 0, getScreenWidth(), getScreenHeight(), 1153535, 6737151);
         graphics.setColor(16768324);
         graphics.drawRect(this.left + 6, top + 9, width - this.left - 14, height - MessageBar.barHeight - 4 - 10);
         graphics.drawRect(this.left + 7, top + 10, width - this.left - 14 - 2, height - MessageBar.barHeight - 4 - 10 - 2);
         graphics.setColor(16772846);
         graphics.fillRect(this.left + 8, top + 11, width - this.left - 16 - 1, height - MessageBar.barHeight - 4 - 13);
      }

      this.optionList.invalidate();
      super.paint(graphics);
   }

   public final boolean handlePointer(int x, int y) {
      if (super.handlePointer(x, y)) {
         return true;
      } else {
         // The event counts as handled even when the list ignores it.
         this.optionList.handlePointer(x, y);
         return true;
      }
   }

   public final boolean handleKey(int keyCode) {
      if (super.handleKey(keyCode)) {
         return true;
      } else {
         // FIRE saves the settings instead of reaching the list.
         if (gameAction(keyCode) == Canvas.FIRE) {
            this.saveSettings();
         } else {
            this.optionList.handleKey(keyCode);
         }

         return true;
      }
   }

   private void saveSettings() {
      int[] selected = this.optionList.getSelectedIndex();
      String key;
      int value;
      if (this.networkMode) {
         Connection.mode = selected[0] + 1;
         key = "cm";
         value = Connection.mode;
      } else {
         MusicPlayer.setMusicEnabled(selected[0] == 0);
         // The stored digit is the inverse of the flag: "0" means on and "1" means off.
         GameUtil.saveString("musicset", new StringBuffer().append(MusicPlayer.musicEnabled ? 0 : 1).append("").toString());
         // Index 1 is "自动", so autoUseItems is true only when automatic prop use is chosen, and
         // the same index is persisted under "prop".
         GameRoom.autoUseItems = selected[1] == 1;
         key = "prop";
         value = selected[1];
      }

      // Each branch stores one number as text, so picking "连接3" saves "3" under "cm".
      GameUtil.saveString(key, new StringBuffer().append(value).append("").toString());
      MIDMain.showScreenWithMode(MainCanvas.getInstance().getPrevious(), 1);
   }

   public final boolean handleCommand(int key) {
      if (super.handleCommand(key)) {
         return true;
      } else {
         if (key == 2) {
            this.saveSettings();
         } else if (key == 3) {
            MainCanvas.getInstance().back();
         }

         return true;
      }
   }
}
