package ixrebex.game;

import ixrebex.comm.Packet;
import ixrebex.control.MainCanvas;
import ixrebex.control.MessageBar;
import ixrebex.util.GameUtil;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class ProfileEditForm extends Form implements CommandListener, ItemStateListener, Runnable {
   private TextField input;
   private TextField oldPassword = new TextField("旧密码: ", "", 20, 0);
   private TextField newPassword = new TextField("新密码: ", "", 20, 0);
   private Command sendCommand = new Command("发送", 4, 0);
   private Command okCommand = new Command("确定", 4, 0);
   private Command backCommand = new Command("返回", 4, 5);
   private Command addEmojiCommand = new Command("加入表情", 4, 0);
   private Command bigSpeakerCommand = new Command("大喇叭(50)", 4, 0);
   private Command smallSpeakerCommand = new Command("小喇叭(5)", 4, 0);
   private Packet packet;
   private int mode;
   private String extra;
   private ChoiceGroup choices;
   private int zodiacIndex;
   private String[] zodiacNames = new String[]{
      "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "魔羯座", "水瓶座", "双鱼座", "偶不告诉你"
   };
   private String[] colorNames = new String[]{"黑色", "红色", "蓝色", "绿色", "青色", "粉红", "紫罗兰"};
   public static String text = null;
   private static int colorIndex = 0;

   public ProfileEditForm(int mode) {
      super("");
      this.setupForMode(mode);
   }

   public ProfileEditForm(int mode, String extra) {
      super("");
      this.extra = extra;
      if (mode == 6) {
         this.zodiacIndex = 12;

         for(int index = 0; index < this.zodiacNames.length; ++index) {
            if (GameUtil.stringsEqual(extra, this.zodiacNames[index])) {
               this.zodiacIndex = index;
               break;
            }
         }
      }

      this.setupForMode(mode);
   }

   public ProfileEditForm(int mode, int zodiacIndex) {
      super("");
      this.zodiacIndex = zodiacIndex;
      this.setupForMode(mode);
   }

   public final void run() {
      GameUtil.sleep(500);
      this.setCommandListener(this);
      this.setItemStateListener(this);
   }

   private void setupForMode(int mode) {
      this.mode = mode;
      switch (mode) {
         case 0:
            this.input = new TextField("请输入内容,25字以内", "", 25, 0);
            this.setTitle("发送信息");
            if (text != null) {
               this.input.setString(text);
            }

            this.insert(0, this.input);
            this.addCommand(this.sendCommand);
            break;
         case 1:
            this.setTitle("发送喇叭");
            this.input = new TextField("请输入内容,25字以内", "", 25, 0);
            if (text != null) {
               this.input.setString(text);
            }

            this.insert(0, this.input);
            this.addCommand(this.bigSpeakerCommand);
            this.addCommand(this.smallSpeakerCommand);
            break;
         case 2:
            this.setTitle("修改性别");
            this.choices = new ChoiceGroup("性别", 1, new String[]{"偶不告诉你", "女", "男"}, null);
            this.choices.setSelectedIndex(MIDMain.playerData.gender, true);
            this.insert(0, this.choices);
            this.addCommand(this.okCommand);
            break;
         case 3:
            this.input = new TextField("请输入内容,25字以内", "", 25, 0);
            this.setTitle("自写消息");
            if (text != null) {
               this.input.setString(text);
            }

            this.insert(0, this.input);
            this.addCommand(this.sendCommand);
            break;
         case 4:
         case 5:
            this.input = new TextField("请输入内容,25字以内", "", 25, 0);
            if (mode == 5) {
               this.setTitle("签名");
            } else {
               this.setTitle("地区");
            }

            this.insert(0, this.input);
            this.input.setString(this.extra);
            this.addCommand(this.okCommand);
            break;
         case 6:
            this.choices = new ChoiceGroup("星座", 1, this.zodiacNames, null);
            this.choices.setSelectedIndex(this.zodiacIndex, true);
            this.insert(0, this.choices);
            this.addCommand(this.okCommand);
            break;
         case 16:
            this.setTitle("修改密码");
            this.insert(0, this.oldPassword);
            this.insert(1, this.newPassword);
            this.addCommand(this.okCommand);
            break;
         case 39:
            this.setTitle("查找好友");
            this.input = new TextField("", "", 20, 0);
            this.insert(0, this.input);
            this.addCommand(this.okCommand);
            break;
         case 100:
            this.input = new TextField("请输入内容,25字以内", "", 25, 0);
            this.setTitle("发送信息");
            this.insert(0, this.input);
            if (text != null) {
               this.input.setString(text);
            }

            this.choices = new ChoiceGroup("字体颜色", 1, this.colorNames, null);
            this.choices.setSelectedIndex(colorIndex, true);
            this.insert(1, this.choices);
            break;
         case 101:
            this.input = new TextField("请输入内容,25字以内", "", 25, 0);
            this.setTitle("自写消息");
            if (text != null) {
               this.input.setString(text);
            }

            this.append(this.input);
            this.append("遇到难题了吗?快来找我们的客服MM吧!");
            this.addCommand(this.sendCommand);
      }

      this.addCommand(this.backCommand);
      if (mode == 100) {
         this.addCommand(this.sendCommand);
         this.addCommand(this.addEmojiCommand);
      }

      // In these application states the listeners are attached after a short delay on a separate thread.
      if (MIDMain.deviceType <= 120 || MIDMain.deviceType >= 130) {
         this.setCommandListener(this);
         this.setItemStateListener(this);
      } else {
         new Thread(this).start();
      }

   }

   private static void showAlert(String message) {
      Alert alert = new Alert("提示", message, null, AlertType.WARNING);
      GameUtil.display.setCurrent(alert);
   }

   public static void appendEmoji(int emojiIndex) {
      text = text + "^" + emojiIndex;
   }

   // Replaces each "^N" marker (N up to maxIndex) with "/" followed by the character whose code is N.
   private static String decodeEmoji(int maxIndex, String message) {
      StringBuffer result = new StringBuffer();

      while(message.indexOf("^") != -1) {
         int markerPos = message.indexOf("^");
         result.append(message.substring(0, markerPos));
         if (markerPos + 1 < message.length()) {
            int digit;
            if ((digit = message.charAt(markerPos + 1) - 48) >= 0 && digit <= 9) {
               String singleCode = "/" + String.valueOf((char)digit);
               if (markerPos + 2 < message.length() && message.charAt(markerPos + 2) >= '0' && message.charAt(markerPos + 2) <= '9') {
                  int number;
                  if ((number = digit * 10 + (message.charAt(markerPos + 2) - 48)) > maxIndex) {
                     result.append(singleCode);
                     message = message.substring(markerPos + 2);
                  } else {
                     String doubleCode = "/" + String.valueOf((char)number);
                     System.out.println(number);
                     result.append(doubleCode);
                     message = message.substring(markerPos + 3);
                  }
               } else {
                  System.out.println(digit);
                  result.append(singleCode);
                  message = message.substring(markerPos + 2);
               }
            } else {
               message = message.substring(markerPos + 1);
               result.append("^");
            }
         } else {
            result.append("^");
            message = "";
         }
      }

      result.append(message);
      return result.toString();
   }

   private boolean validateInput() {
      text = this.input.getString();
      if (text.length() == 0) {
         showAlert("输入的内容不能为空");
         return false;
      } else {
         return true;
      }
   }

   public final void itemStateChanged(Item item) {
      if (item == this.input && (this.mode == 100 || this.mode == 0 || this.mode == 1 || this.mode == 3 || this.mode == 95)) {
         text = this.input.getString();
      }

   }

   public final void commandAction(Command command, Displayable displayable) {
      if (command == this.addEmojiCommand) {
         text = this.input.getString();
         colorIndex = this.choices.getSelectedIndex();
         if (text.length() + 3 > 25) {
            showAlert("加入表情将超过最大字数");
         } else {
            ((MainScreen)MainCanvas.getInstance().getCurrent()).showEmojiPicker();
            MIDMain.setDisplay(MIDMain.currentDisplay);
         }
      } else if (command != this.sendCommand && command != this.smallSpeakerCommand && command != this.bigSpeakerCommand && command != this.okCommand) {
         if (command == this.backCommand) {
            if (this.mode == 100) {
               MainScreen.markDirty();
            }

            MIDMain.setDisplay(MIDMain.currentDisplay);
         }
      } else {
         switch (this.mode) {
            case 2:
               this.packet = new Packet(new byte[]{0, 15});
               this.packet.add(new byte[]{2});
               MIDMain.playerData.gender = (byte)this.choices.getSelectedIndex();
               this.packet.add(new byte[]{MIDMain.playerData.gender});
               text = MIDMain.playerData.gender == 0 ? "1偶不告诉你" : (MIDMain.playerData.gender == 1 ? "1女" : "1男");
               GameUtil.showMessageScreen("请稍候");
               break;
            case 4:
            case 5:
               String value;
               if ((value = this.input.getString()).length() == 0) {
                  value = " ";
               }

               this.packet = new Packet(new byte[]{0, 15});
               this.packet.add(new byte[]{(byte)this.mode});
               this.packet.add(value);
               text = this.mode + 3 + value;
               GameUtil.showMessageScreen("请稍候");
               break;
            case 6:
               this.packet = new Packet(new byte[]{0, 15});
               this.packet.add(new byte[]{(byte)this.mode});
               this.packet.add(this.zodiacNames[this.choices.getSelectedIndex()]);
               text = "9" + this.zodiacNames[this.choices.getSelectedIndex()];
               GameUtil.showMessageScreen("请稍候");
               break;
            case 16:
               String stored;
               if ((stored = GameUtil.loadString("u-p")).indexOf(0) != -1) {
                  GameUtil.saveStoreName = stored.substring(0, 5);
                  stored = stored.substring(6);
               }

               String savedPassword = stored.substring(stored.indexOf("\n") + 1);
               if (!GameUtil.stringsEqual(this.oldPassword.getString(), savedPassword)) {
                  showAlert("对不起,旧密码不正确!");
                  return;
               }

               String enteredPassword;
               if (GameUtil.containsInvalidChar(enteredPassword = this.newPassword.getString(), false)) {
                  showAlert("对不起,你的密码含有非法字符，请重新输入!");
                  return;
               }

               this.packet = new Packet(new byte[]{0, 15});
               this.packet.add(new byte[]{3});
               this.packet.add(enteredPassword);
               this.packet.add(this.oldPassword.getString());
               GameUtil.showMessageScreen("请稍候");
               text = "2" + GameUtil.saveStoreName + "\u0000" + MIDMain.playerData.account + "\n" + enteredPassword;
               break;
            case 39:
               if (!this.validateInput()) {
                  return;
               }

               this.packet = new Packet(new byte[]{0, 34});
               this.packet.add(new byte[]{0});
               this.packet.add(text);
               GameUtil.showMessageScreen("请稍候");
               text = "";
               break;
            case 100:
               if (!this.validateInput()) {
                  return;
               }

               this.packet = new Packet(new byte[]{80, 30});
               text = decodeEmoji(22, text);
               this.packet.add(text);
               colorIndex = this.choices.getSelectedIndex();
               this.packet.add(new byte[]{(byte)colorIndex});
               MessageBar.postMessage("消息已发送", 2);
               MainScreen.markDirty();
               text = "";
               break;
            case 101:
               if (!this.validateInput()) {
                  return;
               }

               this.packet = new Packet(new byte[]{0, 47});
               this.packet.add(new byte[]{0});
               this.packet.add(this.input.getString());
               text = "";
               MessageBar.postMessage("消息已发送", 2);
               break;
            default:
               if (!this.validateInput()) {
                  return;
               }

               this.packet = new Packet(new byte[]{0, 30});
               if (command == this.smallSpeakerCommand) {
                  this.packet.add(new byte[]{2});
               } else if (command == this.bigSpeakerCommand) {
                  this.packet.add(new byte[]{1});
               } else {
                  this.packet.add(new byte[]{(byte)this.mode});
               }

               if (this.extra == null) {
                  this.extra = "0";
               }

               MessageBar.postMessage("消息已发送", 2);
               this.packet.add(this.extra);
               this.packet.add(text);
               text = "";
         }

         MIDMain.setDisplay(MIDMain.currentDisplay);
         GameUtil.sleep(500);
         MIDMain.network.send(this.packet);
      }

   }
}
