/*
 * A help, ranking, message and profile screen built on BaseScreen, and which of its four
 * constructors is used decides the layout and the meaning of pageType. The help and ranking menus
 * keep a depth counter in index: menu selection raises it and the back command lowers it, and some
 * levels send a ranking request packet whose reply arrives through showReply. Tabbed messages and
 * profile pages share items and ids, with index picking the current entry. Profile edits are
 * queued in ProfileEditForm.text or pickedValue and only take effect when applyPendingEdit runs.
 */
package ixrebex.game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ixrebex.comm.Packet;
import ixrebex.control.BaseScreen;
import ixrebex.control.GridSelector;
import ixrebex.control.MainCanvas;
import ixrebex.control.MessageBar;
import ixrebex.control.MultiStateControl;
import ixrebex.control.OptionList;
import ixrebex.control.TabBar;
import ixrebex.util.GameUtil;

/**
 * Key and pointer input goes first to the active control, in this order: the avatar picker, then
 * the menu list, then the tab or content list.
 */
public final class InfoScreen extends BaseScreen {
   private TabBar tabBar;
   private MultiStateControl titleBar;
   private OptionList contentList;
   /**
    * This is the top of the content panel, just under a text title. addHeader moves it below the
    * avatar, so any control placed after addHeader must read the new value.
    */
   private int contentY = font.getHeight() + 8;
   /**
    * Height of the content panel, from contentY down to 6 pixels above the message bar. It is
    * recomputed whenever contentY changes.
    */
   private int contentHeight = this.getScreenHeight() - MessageBar.barHeight - this.contentY - 6;
   /**
    * Titles indexed by page number. The single-int constructor swaps this array for a shorter one
    * when its type is 100 or less.
    */
   private String[] titles = new String[]{"游戏帮助", "菜鸟大扫盲", "排行榜", "公会总动员", "斗地主 游戏帮助", "成都斗地主 游戏帮助", "锄大地 游戏帮助", "碰碰鱼 游戏帮助", "俄罗斯 游戏帮助", "连连看 游戏帮助", "查看资料", "聊天记录"};
   /**
    * Help texts. texts[0] is the general help, texts[1] to texts[4] are the help-menu sections
    * (menu item n shows texts[n + 1]), and texts[5] onward are per-game help reached through type
    * - 96.
    */
   private String[] texts = new String[]{"捉鱼游乐园是手机联网休闲平台,目前已有5款游戏.\n游乐园大厅里为大家开设了\"新手帮助\",新人先到这里领份游园须知吧!还有偶们的客服MM在线为你答疑呢!\n其他问题请登录:\nportal.example\n或拨打客服电话:\n000-00000000", "[快捷键]\n*键:查看新消息.\n#键:打开好友列表和聊天记录.\n详细游戏操作请在进入游戏后选菜单\"游戏帮助\"\n", "[我的家]\n偶们温馨的小窝哦!资料修改,好友管理,公会管理和游戏设置都在这里进行.\n[互动中心]\n聊天室,排行榜,公会互动,论坛应有尽有，是个交友的好场所哈!\n[新手帮助]\n游乐园指南.新人先到这里领份游园须知吧!\n[游乐设施]\n海底碰碰鱼,三国连连看,俄罗斯工地,斗地主茶馆和锄大地果园\n[货币系统]\n游乐园的流通货币为J币.在游乐园里玩游戏获胜的话可得J币奖励;菜鸟表担心,多玩几局就可得到小天使随机发放J币奖励哦!", "[发喇叭]\n1.打开菜单即可发送喇叭.大喇叭(50J币)小喇叭(5J币)\n[收消息]\n1.*键查看\n[加好友]\n1.当别人加你为好友时,按*键回加.\n2.在游戏房间/聊天室中可加其他玩家为好友\n3.好友列表中可查找好友.\n[私聊]\n1.打开好友列表给好友发消息.\n2.收到消息后,按(回复)发消息.\n3.选择座位上的玩家，打开菜单给他发消息.\n[公聊]\n1.进入游戏和同桌玩家聊天.\n4.进入聊天室聊天.\n[聊天记录]\n1.聊天记录中可查看最近的消息,下线后清空\n", "请先进入portal.example创建/加入公会.", "[操作方法]\n左右键:选择\n上下键:提起/放下\n左软键:出牌\n右软键:过牌\n", "[游戏规则]\n成都斗地主只能三带一,不能三带二.\n在叫分之后,玩家可选择\"倒\",\"跟\"地主.选择\"倒\",\"跟\"后的玩家底分加倍.\n[操作方法]\n左右键:选择\n上下键:提起/放下\n左软键:出牌\n右软键:过牌\n", "[操作方法]\n左右键:选择\n上下键:提起/放下\n左软键:出牌\n右软键:过牌\n", "[游戏规则]\n将横竖相邻的图案交换,有三个以上相同即可消去.\n进度最先达到100%的获胜.\n[操作方法]\n4/左键:向左移动\n6/右键:向右移动\n2/上键:向上移动\n8/下键:向下移动\n5/确认键:确认选择\n[道具]\n按(道具)后,左右键切换道具,上下键切换使用对象.\n魔法提示棒:提示一对可交换的图案\n加速药水:增加5%进度\n减速药水:减少5％进度\n骷髅头:禁手5秒\n混乱之锤:方向键产生反向效果5秒\n宝石:消除同花色所有图案\n", "[游戏规则]\n将下落的方块垒在一起,堆满一层时则该层自动消去.\n当方块垒到顶端时游戏失败.\n[操作方法]\n4/左键:向左移动方块\n6/右键:向右移动方块\n2/上键:变形\n8/下键:加速下落\n5/确认键:直接落下\n[道具]\n砖头:增加1层\n强化砖:增加2层\n按(道具)后,左右键切换道具,上下键切换使用对象.\n", "[游戏规则]\n选择相同的2个图案,如2个图案间连线不超过3条则可消去.\n最先消完所有图案的玩家获胜.\n[操作方法]\n4/左键:向左移动\n6/右键:向右移动\n2/上键:向上移动\n8/下键:向下移动\n5/确认键:确认选择\n[道具]\n按(道具)后,左右键切换道具,上下键切换使用对象.\n 重置:重新排列图案.\n提示:提示一对可消除的图案.\n暂停:7秒内不能操作.\n障碍:增加3对方块.\n"};
   /**
    * Holds one message per tab in tab mode and one entry per displayed line in profile mode.
    * applyPendingEdit and openItem index this array by line number.
    */
   private String[] items = null;
   /**
    * Sender ids kept parallel to items; its length is the tab count. An id of "-2" hides the
    * friend soft key.
    */
   private String[] ids = null;
   /**
    * Tab position in tab mode, and menu depth on the help and ranking menus (0 is the top menu).
    */
   private int index = 0;
   /**
    * Page kind: 1 is the help menu, 2 the ranking menu, 901 a single message or profile, 902
    * tabbed messages, and values above 100 are single game help pages.
    */
   private int pageType = 0;
   private OptionList menuList;
   private String[] menuItems = null;
   private BaseScreen returnScreen = null;
   /**
    * Profile line numbers that openItem can edit. The same list decides whether the edit soft key
    * is shown.
    */
   private int[] editableLines = new int[]{0, 1, 2, 7, 8, 9};
   private boolean profileMode = false;
   private GridSelector avatarPicker;
   /**
    * Avatar index chosen in the picker, or -1 when no avatar change is pending.
    */
   private int pickedValue = -1;
   /**
    * Menu entry whose ranking was requested. showReply uses it as the title.
    */
   private String savedSelection;
   /**
    * Title to restore when backing out of a ranking reply.
    */
   private String savedTitle;

   /**
    * Shows one plain help text, where type selects both the title and the text.
    */
   public InfoScreen(int type) {
      this.pageType = type;
      int pos;
      // Above 100, the title and the text come from neighbouring slots. For example, type 101
      // gives title titles[4] and text texts[5].
      if(type > 100) {
         pos = type - 97;
      } else {
         // At 100 or less, the tens digit picks both entries. For example, type 20 gives title
         // "功能介绍" and text texts[2].
         this.titles = new String[]{"游戏帮助", "基本操作", "功能介绍", "聊天交友", "公会生活"};
         pos = type / 10;
      }

      this.addTitle(this.titles[pos]);
      if(type > 100) {
         pos = type - 96;
      } else {
         pos = type / 10;
      }

      this.showText(this.texts[pos], true);
      this.updateSoftKeys(type);
   }

   /**
    * Builds a top menu with one icon per row. Type 2 gives the ranking boards and type 1 gives the
    * help sections; any other type leaves menuItems null.
    */
   public InfoScreen(int type, Image icon) {
      this.pageType = type;
      this.index = 0;
      int[] iconInfo = null;
      if(type == 2) {
         this.menuItems = new String[]{"积分榜", "富豪榜", "在线时长榜", "公会排行榜"};
         iconInfo = new int[]{11, 11, 11, 11};
      } else if(type == 1) {
         this.menuItems = new String[]{"基本操作", "功能介绍", "聊天交友", "帮派生活"};
         // The five icon indices are one more than the four help menu rows.
         iconInfo = new int[]{5, 5, 5, 5, 5};
      }

      // Here titles is still the full array, so type 1 and type 2 take titles[1] and titles[2].
      this.addTitle(this.titles[type]);
      this.menuList = new OptionList(3);
      this.menuList.setBounds(10, this.contentY + 4, this.getScreenWidth() - 20, this.contentHeight - 8);
      this.menuList.setItems(this.menuItems);
      this.menuList.setItemImage(icon, icon.getHeight(), icon.getHeight());
      this.menuList.enableScrollbar();
      this.menuList.setImageIndices(iconInfo);
      this.addControl(this.menuList);
      // These colours match the ones showText gives to the content list.
      this.menuList.setColors(16772829, 10040064, 16768324);
      this.menuList.setBorderColors(16768443, 10040064, 15641207);
      this.updateSoftKeys(type);
   }

   /**
    * With several messages this makes one tab per message and shows the first. A single message
    * becomes a plain page with pageType forced to 901.
    */
   public InfoScreen(int type, String[] senderIds, String[] messages) {
      this.pageType = type;
      this.items = messages;
      this.ids = senderIds;
      if(messages.length != 1) {
         this.initTabs(messages.length);
         this.contentList.setText(messages[0]);
      } else {
         // updateSoftKeys below still gets the original type, not 901.
         this.pageType = 901;
         this.addTitle("玩家资料");
         this.showText(messages[0], true);
      }

      this.updateSoftKeys(type);
   }

   /**
    * Commits queued profile changes into playerData, the header and items, then reloads the
    * content list. This assumes the profile constructor has set up titleBar, items and
    * contentList.
    */
   public final void applyPendingEdit() {
      if(this.pickedValue != -1) {
         // An avatar change updates the stored avatar and redraws the header image, then clears
         // the pending value so it is applied only once.
         MIDMain.playerData.avatar = (byte)this.pickedValue;
         this.titleBar.setItem(0, GameUtil.createAvatarImage(this.pickedValue, 7851263));
         this.pickedValue = -1;
      }

      String pending;
      int slot;
      if(ProfileEditForm.text != null) {
         // the first character is the index of the edited line
         if((slot = (pending = ProfileEditForm.text).charAt(0) - 48) == 2) {
            // Slot 2 is stored under the "u-p" key rather than shown in items.
            GameUtil.saveString("u-p", pending.substring(1));
         } else {
            // Any other slot keeps its label up to and including the first colon and replaces the
            // rest. For example, items[8] "X:old" with pending "8new" becomes "X:new".
            this.items[slot] = this.items[slot].substring(0, this.items[slot].indexOf(":") + 1) + pending.substring(1);
         }

         // Clearing the text stops the same edit being applied again on the next call.
         ProfileEditForm.text = null;
      }

      this.contentList.setItems(this.items);
   }

   /**
    * Builds a player profile page. When userId is the logged-in player the lines become editable
    * and a hidden 21-cell avatar picker is added over the content area.
    */
   public InfoScreen(int pageType, Image avatar, String nickName, String userId, String info, BaseScreen returnScreen) {
      this.pageType = pageType;
      this.ids = new String[]{userId};
      this.items = new String[]{info};
      // Both branches call addHeader before showText, so the content list is placed below the
      // avatar.
      if(GameUtil.stringsEqual(this.ids[0], MIDMain.playerData.userId)) {
         this.addHeader(avatar, nickName);
         // Passing false splits the text into one selectable row per line, which the edit soft key
         // and openItem need.
         this.showText(this.items[0], false);
         this.profileMode = true;
         this.avatarPicker = new GridSelector(MIDMain.iconImage, MIDMain.iconImage.getHeight(), MIDMain.iconImage.getHeight());
         this.avatarPicker.setBounds(0, this.contentY, this.getScreenWidth(), this.getScreenHeight() - MessageBar.barHeight - this.contentY);
         this.avatarPicker.setCount(21);
         this.avatarPicker.setEnabled(false);
         this.addControl(this.avatarPicker);
         this.avatarPicker.setColors(16443874, 16173493, 15872414);
         this.avatarPicker.setBorderColors(backgroundColor, accentColor, highlightColor);
      } else {
         this.addHeader(avatar, nickName);
         // Other players' profiles are shown as wrapped text that cannot be selected.
         this.showText(this.items[0], true);
      }

      // Reads the lines back from the list so items holds one entry per displayed line;
      // applyPendingEdit and openItem index items by line number.
      this.items = this.contentList.getItems();
      this.returnScreen = returnScreen;
      this.updateSoftKeys(pageType);
   }

   /**
    * Picks the left soft-key label for the page; the right key is always 3, which handleCommand
    * treats as back. Label 10 adds a friend, 11 edits a line, 2 selects, and -1 shows nothing.
    */
   private void updateSoftKeys(int pageType) {
      int label;
      if(pageType >= 901) {
         // Pages from 901 up read ids[index], so ids must not be null there.
         if(!this.ids[this.index].equals("-2")) {
            if(!this.profileMode) {
               label = 10;
            } else if(this.isEditableLine(this.contentList.getSelectedIndex())) {
               label = 11;
            } else {
               label = -1;
            }
         } else {
            label = -1;
         }
      } else if((pageType < 101 && pageType >= 10) || pageType >= 10 || pageType == 0 || pageType == 1 && this.index == 1) {
         label = -1;
      } else {
         label = 2;
      }

      // Repaints straight away so the changed soft key is visible.
      this.messageBar.setSelection(label, 3);
      this.requestRepaint();
   }

   /**
    * Sets up count tabs from the /tab.png strip, which is cut into 8 frames of equal height, and
    * puts a hidden text list under the tab row.
    */
   private void initTabs(int count) {
      Image image = null;

      // A failed load leaves image null, so getWidth below would throw.
      try {
         image = Image.createImage("/tab.png");
      } catch (Exception e) {
         ;
      }

      this.tabBar = new TabBar(image, image.getWidth(), image.getHeight() / 8);
      this.tabBar.setBounds(4, 5, this.getScreenWidth() - 8, this.getScreenHeight() - 8 - MessageBar.barHeight);
      int[] frames = new int[count];

      // Tab n uses frame n + 2 of the strip.
      for(int idx = 0; idx < frames.length; ++idx) {
         frames[idx] = 2 + idx;
      }

      this.tabBar.setFrameIndices(frames);
      this.addControl(this.tabBar);
      this.tabBar.setColors(13412898, 1350648, 16041908);
      this.tabBar.setBorderColors(16372045, 16443874, 16443874);
      this.contentList = new OptionList(0);
      this.contentList.enableScrollbar();
      this.contentList.setVisible(false);
      // The list starts 3 pixels below the tab row and fills the height down to the message bar.
      this.contentList.setBounds(12, 5 + this.tabBar.getSlotHeight() + 3, this.getScreenWidth() - 24, this.getScreenHeight() - this.tabBar.getSlotHeight() - MessageBar.barHeight - 16);
      this.addControl(this.contentList);
      this.contentList.setColors(16772829, 10040064, 16768324);
   }

   /**
    * Splits on each newline, keeping empty lines in the middle but dropping an empty final piece.
    * For example, "a\n\nb\n" gives {"a", "", "b"}, and "" gives an empty array.
    */
   private static String[] splitLines(String value) {
      Vector found = new Vector();

      while(value.indexOf("\n") != -1) {
         found.addElement(value.substring(0, value.indexOf("\n")));
         value = value.substring(value.indexOf("\n") + 1);
      }

      if(!value.equals("")) {
         found.addElement(value);
      }

      String[] values = new String[found.size()];
      found.copyInto(values);
      return values;
   }

   /**
    * Adds a new content list inside the framed panel and points contentList at it. With asText
    * true the text is shown as a single hidden-style text body; with false each line becomes a
    * selectable row.
    */
   private void showText(String text, boolean asText) {
      if(asText) {
         this.contentList = new OptionList(0);
         this.contentList.setVisible(false);
      } else {
         this.contentList = new OptionList(3);
      }

      // Placing uses the current contentY and contentHeight, so a header must already be added.
      this.contentList.setBounds(10, this.contentY + 4, this.getScreenWidth() - 20, this.contentHeight - 8);
      if(asText) {
         this.contentList.enableScrollbar();
         this.contentList.setText(text);
      } else {
         this.contentList.enableScrollbar();
         this.contentList.setItems(splitLines(text));
      }

      // Each call adds another control and does not remove the one added before.
      this.addControl(this.contentList);
      this.contentList.setColors(16772829, 10040064, 16768324);
   }

   /**
    * Puts the avatar and name into the title strip, then moves the content panel down to 10 pixels
    * below the avatar.
    */
   private void addHeader(Image avatar, String title) {
      this.titleBar = new MultiStateControl(1);
      this.titleBar.setBounds(10, 6, this.getScreenWidth() - 10, avatar.getHeight() + 2);
      this.titleBar.setInts(new int[]{0, 0, 1});
      this.titleBar.setItems(new Object[]{avatar, title});
      this.addControl(this.titleBar);
      this.titleBar.setColors(backgroundColor, 14544639, backgroundColor);
      this.titleBar.setBorderColors(11197951, 0, 0);
      // Example: with a 32-pixel avatar, content starts at y 42.
      this.contentY = avatar.getHeight() + 10;
      this.contentHeight = this.getScreenHeight() - MessageBar.barHeight - this.contentY - 6;
   }

   private void addTitle(String value) {
      this.titleBar = new MultiStateControl(1);
      this.titleBar.setBounds(10, 6, this.getScreenWidth() - 10, font.getHeight() + 2);
      this.titleBar.setInts(new int[]{0, 0, 1});
      this.titleBar.setItems(new Object[]{value});
      this.addControl(this.titleBar);
      this.titleBar.setColors(backgroundColor, 14544639, backgroundColor);
   }

   private void openItem(int field) {
      // Takes the current value after the label's first colon, for example "Name:Tom" gives "Tom".
      String value = this.items[field].substring(this.items[field].indexOf(":") + 1);
      ProfileEditForm form;
      // Row 0 opens the avatar picker in place. Rows 1, 2, 7, 8 and 9 open an edit form, and the
      // form's result comes back through ProfileEditForm.text.
      switch(field) {
      // Row 0 sets soft key 2, so the select command goes to sendPick.
      case 0:
         this.avatarPicker.setEnabled(true);
         this.messageBar.setSelection(2, 3);
         return;
      case 1:
         // The nickname form is filled from playerData, not from the row text.
         form = new ProfileEditForm(2, MIDMain.playerData.nickname);
         break;
      case 2:
         // Row 2 opens a form with no prefilled value; applyPendingEdit saves its result apart
         // from items.
         form = new ProfileEditForm(16);
         break;
      case 7:
         form = new ProfileEditForm(4, value);
         break;
      case 8:
         form = new ProfileEditForm(5, value);
         break;
      case 9:
         form = new ProfileEditForm(6, value);
         break;
      // Rows that are not editable do nothing.
      default:
         return;
      }

      MIDMain.setDisplay(form);
   }

   /**
    * Runs on each update tick. It blocks input while an overlay is shown and redraws the content
    * list while it is active.
    */
   public final void update() {
      int state;
      if(this.overlay != null) {
         this.overlay.invalidate();
         state = 1;
      } else {
         state = 0;
      }

      this.inputBlock = state;
      // When an avatar picker exists, the list is only refreshed while the picker is not active.
      if(this.avatarPicker != null?this.contentList != null && this.contentList.isActive() && !this.avatarPicker.isActive():this.contentList != null && this.contentList.isActive()) {
         this.contentList.invalidate();
         this.requestRepaint();
      }

   }

   /**
    * Handles soft-key commands after BaseScreen has had its chance; every command it reaches is
    * reported as handled.
    */
   public final boolean handleCommand(int keyCode) {
      if(super.handleCommand(keyCode)) {
         return true;
      } else {
         // Command 3 steps back one level. The open avatar picker closes first, then menu depth
         // goes down, and otherwise the screen is left.
         if(keyCode == 3) {
            if(this.avatarPicker != null && this.avatarPicker.isActive()) {
               this.avatarPicker.setEnabled(false);
               this.updateSoftKeys(this.pageType);
               return true;
            }

            if(this.menuList != null) {
               if(this.menuList.isActive()) {
                  // At depth 0 the menu page leaves the screen.
                  if(this.index == 0) {
                     MainCanvas.getInstance().back();
                  } else {
                     --this.index;
                     // Back from the score board submenu rebuilds the top ranking menu.
                     if(this.pageType == 2 && this.index == 0) {
                        this.titleBar.setItem(0, "排行榜");
                        this.menuList.setItems(new String[]{"积分榜", "富豪榜", "在线时长榜", "公会排行榜"});
                        this.menuList.setImageIndices(new int[]{11, 11, 11, 11});
                        this.requestRepaint();
                     } else if(this.pageType == 2 && this.index == 1) {
                        this.contentList.setEnabled(false);
                        this.menuList.setEnabled(true);
                        this.messageBar.setSelection(2, 3);
                        this.requestRepaint();
                     }
                  }
               } else {
                  // Back from a ranking reply restores the title saved before the request and
                  // re-enables the menu.
                  if(this.contentList != null && this.contentList.isActive()) {
                     --this.index;
                     this.titleBar.setItem(0, this.savedTitle);
                     this.contentList.setEnabled(false);
                     this.menuList.setEnabled(true);
                     this.messageBar.setSelection(2, 3);
                     this.requestRepaint();
                     return true;
                  }

                  // Help text lists are made hidden, so backing out of a help section goes through
                  // showSection.
                  this.showSection(this.index);
               }
            } else if(this.returnScreen == null) {
               MainCanvas.getInstance().back();
            } else {
               MIDMain.showScreenWithMode(this.returnScreen, 2);
            }
         } else if(keyCode == 10) {
            // The friend request targets the sender of the current tab or the profile's user.
            if(FriendChat.tryAddFriend(this, this.ids[this.index])) {
               GameUtil.showMessageScreen("请稍候");
            }
         } else if(keyCode == 2) {
            if(this.avatarPicker != null && this.avatarPicker.isActive()) {
               this.sendPick();
               return true;
            }

            // This assumes a menu page, since menuList is used without a null check.
            this.selectMenuItem(this.menuList.getSelectedIndex());
         } else if(keyCode == 11) {
            this.openItem(this.contentList.getSelectedIndex());
         }

         return true;
      }
   }

   public final void paint(Graphics g) {
      // Tabbed messages use the base background. All other pages draw a bordered background and a
      // content panel framed twice, once offset by a pixel.
      if(this.pageType == 902) {
         super.paint(g);
         this.paintControls(g);
      } else {
         g.setFont(font);
         if(fullRepaint) {
            GameUtil.fillBorderedRect(g, 0, 0, this.getScreenWidth(), this.getScreenHeight(), 1153535, 6737151);
            g.setColor(16772829);
            g.fillRect(7, this.contentY + 1, this.width - 14, this.contentHeight);
            g.setColor(16768324);
            g.drawRect(7, this.contentY + 1, this.width - 14, this.contentHeight);
            g.drawRect(6, this.contentY + 2, this.width - 14, this.contentHeight);
         }

         this.paintControls(g);
      }
   }

   /**
    * Goes back from a help section to the help menu. It restores the menu title, lowers the depth
    * and resets pageType to 1 so the select soft key comes back.
    */
   private void showSection(int idx) {
      this.titleBar.setItem(0, this.titles[idx]);
      // After selectMenuItem has raised index to 1, this brings it back to 0, and titles[1] is the
      // title the help menu first showed.
      --this.index;
      this.contentList.setEnabled(false);
      this.menuList.setEnabled(true);
      this.pageType = 1;
      this.updateSoftKeys(this.pageType);
   }

   private boolean isEditableLine(int line) {
      boolean found = false;

      for(int i = 0; i < this.editableLines.length; ++i) {
         if(line == this.editableLines[i]) {
            found = true;
            break;
         }
      }

      return found;
   }

   private void sendPick() {
      // Stores the picked avatar so the next applyPendingEdit can update playerData and the
      // header.
      this.pickedValue = this.avatarPicker.getSelected();
      this.avatarPicker.setEnabled(false);
      // Queues "0" plus the picked index so the next applyPendingEdit call also takes slot 0 and writes
      // the text after the digit back into items[0].
      ProfileEditForm.text = new StringBuffer().append("0").append(this.pickedValue).toString();
      // Sends the chosen avatar index as a single byte after a one-byte field of 1, then shows a
      // wait message until the reply.
      Packet packet = new Packet(new byte[]{0, 15});
      packet.add(new byte[]{1});
      packet.add(new byte[]{(byte)this.pickedValue});
      MIDMain.network.send(packet);
      GameUtil.showMessageScreen("请稍候");
      this.updateSoftKeys(this.pageType);
   }

   /**
    * Shows the reply to a ranking request one level deeper. It uses the saved menu entry as the
    * title and shows each reply line as a row.
    */
   public final void showReply(String text) {
      ++this.index;
      this.titleBar.setItem(0, this.savedSelection);
      this.menuList.setEnabled(false);
      // The new list is added while the menu list stays in place, only disabled.
      this.showText(text, false);
      this.messageBar.setSelection(-1, 3);
   }

   /**
    * Acts on the chosen menu row. On the help menu it opens the section text; on the ranking menu
    * it opens the score submenu or sends a ranking request.
    */
   private void selectMenuItem(int field) {
      if(this.pageType == 1) {
         ++this.index;
         this.menuList.setEnabled(false);
         this.titleBar.setItem(0, this.menuItems[field]);
         // Row n shows texts[n + 1]. For example, row 0 gives texts[1].
         this.showText(this.texts[field + 1], true);
      } else if(this.pageType == 2) {
         // The first top-level ranking row opens a five-game submenu and does not send a request.
         if(this.index == 0 && this.menuList.getSelectedIndex() == 0) {
            ++this.index;
            this.titleBar.setItem(0, "积分榜");
            this.menuList.setItems(new String[]{"斗地主积分榜", "锄大地积分榜", "碰碰鱼积分榜", "俄罗斯积分榜", "连连看积分榜"});
            this.menuList.setImageIndices(new int[]{11, 11, 11, 11, 11});
         } else {
            Packet packet;
            byte boardCode;
            // At the top level the row index is sent directly, so rows 1 to 3 send codes 1 to 3.
            if(this.index == 0) {
               this.savedTitle = "排行榜";
               this.savedSelection = this.menuList.getSelectedItem();
               packet = new Packet(new byte[]{0, 40});
               boardCode = (byte)this.menuList.getSelectedIndex();
            } else {
               this.savedTitle = "积分榜";
               this.savedSelection = this.menuList.getSelectedItem();
               packet = new Packet(new byte[]{0, 40});
               packet.add(new byte[]{0});
               if(this.menuList.getSelectedIndex() == 0) {
                  boardCode = 101;
               } else {
                  boardCode = (byte)(this.menuList.getSelectedIndex() + 102);
               }
            }

            // The board code is always the last byte of the request.
            packet.add(new byte[]{boardCode});
            MIDMain.network.send(packet);
            GameUtil.showMessageScreen("请稍候");
         }
      }

      this.updateSoftKeys(this.pageType);
   }

   protected final boolean handleKey(int keyCode) {
      if(super.handleKey(keyCode)) {
         return true;
      } else {
         int action = this.gameAction(keyCode);
         // Raw keys go to the active picker, then the active menu, then tab navigation, and
         // otherwise to the content list. FIRE confirms in the picker and the menu.
         if(this.avatarPicker != null && this.avatarPicker.isActive()) {
            this.avatarPicker.handleKey(keyCode);
            if(action == Canvas.FIRE) {
               this.sendPick();
            }

            this.requestRepaint();
         } else if(this.menuList != null && this.menuList.isActive()) {
            this.menuList.handleKey(keyCode);
            if(action == Canvas.FIRE) {
               this.selectMenuItem(this.menuList.getSelectedIndex());
            }
         } else if(this.pageType == 902) {
            switch(action) {
            case Canvas.UP:
            case Canvas.DOWN:
               this.contentList.handleKey(keyCode);
               break;
            case Canvas.LEFT:
               this.tabBar.handleKey(keyCode);
               --this.index;
               // Left from the first tab wraps to the last. For example, with 3 tabs, index 0
               // becomes 2.
               if(this.index < 0) {
                  this.index = this.ids.length - 1;
               }

               this.contentList.setText(this.items[this.index]);
               this.updateSoftKeys(this.pageType);
               break;
            case Canvas.RIGHT:
               this.tabBar.handleKey(keyCode);
               ++this.index;
               // Right from the last tab wraps back to 0, so index stays in range for items.
               if(this.index > this.ids.length - 1) {
                  this.index = 0;
               }

               this.contentList.setText(this.items[this.index]);
               this.updateSoftKeys(this.pageType);
               break;
            default:
               break;
            }

            this.requestRepaint();
         } else {
            this.contentList.handleKey(keyCode);
            // After each key the edit soft key is recomputed for the newly selected row, and FIRE
            // opens that row for editing.
            if(this.profileMode) {
               this.updateSoftKeys(901);
               if(action == Canvas.FIRE) {
                  this.openItem(this.contentList.getSelectedIndex());
               }
            }

            this.requestRepaint();
         }

         return true;
      }
   }

   public final boolean handlePointer(int x, int y) {
      if(super.handlePointer(x, y)) {
         return true;
      } else if(this.avatarPicker != null && this.avatarPicker.isActive()) {
         this.avatarPicker.handlePointer(x, y);
         this.requestRepaint();
         return true;
      } else if(this.menuList != null && this.menuList.isActive()) {
         this.menuList.handlePointer(x, y);
         this.requestRepaint();
         return true;
      } else {
         this.contentList.handlePointer(x, y);
         if(this.profileMode) {
            this.updateSoftKeys(901);
         }

         // A tap that changes the tab bar selection copies it into index and shows that tab's
         // message.
         if(this.tabBar != null && this.tabBar.isActive()) {
            this.tabBar.handlePointer(x, y);
            if(this.index != this.tabBar.getSelectedIndex()) {
               this.index = this.tabBar.getSelectedIndex();
               this.contentList.setText(this.items[this.index]);
               this.updateSoftKeys(this.pageType);
               this.requestRepaint();
            }

            return true;
         } else {
            this.requestRepaint();
            return true;
         }
      }
   }
}
