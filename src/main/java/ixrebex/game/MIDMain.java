/*
 * MIDlet entry point that sets up shared state other classes read statically: the connection
 * singleton, the Display in GameUtil, the device and connection option values, and the player's
 * data. The constructor restores the saved connection mode and puts MainCanvas on screen. The
 * first startApp then resets the FriendChat stores and opens LoginScreen; later startApp calls
 * return to the displayable recorded by pauseApp or setDisplay. exitApp stops the network unless
 * asked to keep it, then tears down the instance.
 */
package ixrebex.game;

import ixrebex.comm.Connection;
import ixrebex.control.BaseScreen;
import ixrebex.control.MainCanvas;
import ixrebex.control.MessageBar;
import ixrebex.pock.ItemInfo;
import ixrebex.util.GameUtil;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MIDMain extends MIDlet {

   /**
    * True from construction until the first startApp, which uses it to show the login screen only
    * once.
    */
   private boolean firstStart = false;

   public static MIDMain       instance = null;      // the running MIDlet instance.
   public static Connection    network = null;       // only initialize network layer once.
   public static Displayable   currentDisplay = null; // Store the Display that was active before pausing.
   public static ItemInfo      playerData = null;    // Store the player's own info.
   public static Image         iconImage = null;
   
   public static int   connectionOption = 0;
   public static int   deviceType = 1;
   public static int    deviceParam = 21;
   public static String description = "";

   /** Create a new instance of the MIDMain class. */
   public MIDMain() {
      System.gc();
      firstStart = true;
      
      if( network == null) {
         network = Connection.getInstance();
      }
      
      // Restores the connection mode stored under "cm", defaulting to 1. A stored value that is
      // not numeric makes parseInt throw NumberFormatException.
      String saved = GameUtil.readString("cm");
      if (saved != null) {
         Connection.mode = Integer.parseInt(saved);
      } else {
         Connection.mode = 1;
      }

      instance = this;
      
      description = this.getAppProperty("MIDlet-Description");
      if( description == null) {
         description = "";
      }
      // Seeds currentDisplay so that the first startApp takes its login branch.
      currentDisplay = MainCanvas.getInstance();
      GameUtil.display = Display.getDisplay(MIDMain.instance);
      GameUtil.display.setCurrent(MainCanvas.getInstance());
      // Type 2 falls in no special range, so connectionOption stays 0 when it is applied on the
      // next line.
      setDevice( 2, 21);
      Connection.applyConnectionOption(MIDMain.connectionOption);
   }
   
   public static void setDevice(int newType, int newParam) {
       MIDMain.deviceType = newType;
       // Both values are reset on every call, so only the branch below that matches newType
       // changes them.
       MIDMain.connectionOption = 0;
       MessageBar.setKeyMode(0);
       MIDMain.deviceParam = newParam;
      
       // Examples: 124 gives key mode 3 and other values from 121 to 129 give 2; 161 to 179 give
       // 1; type 1 or 21 to 39 set connectionOption to 3; anything above 180 keeps the defaults.
       if( newType > 120 && newType < 130) {
           if( newType == 124)
                MessageBar.setKeyMode(3);
           else
              MessageBar.setKeyMode(2);
       } else if (newType > 160 && newType < 180) {
           MessageBar.setKeyMode(1);
       } else if (newType <= 180) {
           if( newType == 1) {
               MIDMain.connectionOption = 3;
           } else if( newType > 20 && newType < 40) {
               MIDMain.connectionOption = 3;
           }
       }
   }
   

   /**
    * Show a screen.
    *
    * @param screen the screen
    */
   public static void showScreen( BaseScreen screen)
   {
       showScreenWithMode( screen, 0);
   }


   public static void showScreenWithMode( BaseScreen screen, int mode)
   {
      MainCanvas.getInstance().showScreen( screen, mode);
   }


   public static void setDisplay(Displayable displayable) {
      Displayable current;
       // Remembers the outgoing displayable before switching, skipping null.
       if ((current = GameUtil.display.getCurrent()) != null) {
           currentDisplay = current;
       }

      GameUtil.display.setCurrent(displayable);
   }

   /**
    * Pause the game.
    */
   protected void pauseApp() {
      // Records what was visible so the next startApp can put it back.
      currentDisplay = Display.getDisplay(MIDMain.instance).getCurrent();
      GameUtil.state = 1;
   }

   protected void startApp() throws MIDletStateChangeException {
       GameUtil.state = 0;
       if (currentDisplay != null) {
           if (this.firstStart) {
               FriendChat.resetStores();
               MIDMain.showScreen(new LoginScreen());
               this.firstStart = false;
               return;
           }
           MIDMain.setDisplay(currentDisplay);
       }
   }

   public final boolean openPlatformRequest(String url) {
       boolean opened = true;

       try {
           // Device type 1 never calls platformRequest: it shows an empty message and reports
           // false.
           if (deviceType == 1) {
               opened = false;
           }
           if (deviceType == 1) {
               BaseScreen.showMessage(MainCanvas.getInstance().getCurrent(), "", "");
           } else {
               this.platformRequest(url);
           }
       } catch (Exception e) {
           // Any exception from platformRequest also yields false.
           opened = false;
       }
       return opened;
   }


   protected void destroyApp(boolean unconditional) {
      GameUtil.state = 2;
   }


   public static void exitApp(boolean keepNetwork) {
      // With keepNetwork false, the shared connection is stopped and cleared, so the next MIDMain
      // constructor fetches one again from Connection.getInstance.
      if (!keepNetwork && network != null) {
         network.stop();
         network = null;
      }

      // instance must still be set here; it is nulled only after notifyDestroyed.
      instance.notifyDestroyed();
      GameUtil.state = 2;
      instance = null;
   }
}
