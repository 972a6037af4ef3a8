/*
 * Runs the game's frame loop on its own thread. It centres a 240×266 play area, calls
 * SpaceRacerScreen.init, then on each pass runs any pending resource batch, repaints synchronously
 * (paint hands the shifted Graphics to SpaceRacerScreen.tick) and pads the frame to at least 33
 * ms. Key presses and soft commands are folded into the static pressedKeys bit mask. The four-byte
 * saveData array is stored as record 1 of the "cosmo" record store, which loadRecord creates on
 * first run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable ,CommandListener
{
  
  public static volatile boolean paused;
  public static volatile boolean looping;
  public static long startTime;
  public static int frameDelta;
  public static int tickTimer;
  public static boolean blinkPhase;
  public static boolean tick;
  public static int tickCount;
  public static int pendingTicks;
  public static int offsetX;
  public static int offsetY;
  public static int canvasWidth;
  public static int canvasHeight;
  
  public static Thread thread;
  
  
  public void run()
  {
    
    canvasHeight=getHeight();
    canvasWidth=getWidth();
    
    // A 240×320 screen gives offsetX 0 and offsetY 27; a screen smaller than the play area gives
    // negative offsets, so its edges are cut off.
    offsetX=(canvasWidth-240)/2;
    offsetY=(canvasHeight-266)/2;
    
      // setCommands works on MainMidlet.screen, so that field must be set before this thread
      // starts, as startApp does.
      setCommandListener(this);
      setCommands(SpaceRacerScreen.cmdSelect,SpaceRacerScreen.cmdBlank);

     looping=true;
        SpaceRacerScreen.init();
    
    while(looping)
    {
      // A queued batch of loads runs here on the loop thread before the frame is drawn, so the
      // loop stalls until flush returns.
      if(ResourceLoader.batching)
        ResourceLoader.flush();
      
    
     

      startTime=System.currentTimeMillis();
      // serviceRepaints makes paint finish before the time is read, so frameDelta includes drawing
      // time.
      repaint();
      serviceRepaints();
      
      Thread.yield();
      
      frameDelta=(int)(System.currentTimeMillis()-startTime);

      // Short frames spin with yield until 33 ms have passed, which caps the loop near 30 frames a
      // second; long frames are clamped to 100 so one stall counts as at most one tick period.
      if(frameDelta<33)
      {
        while(frameDelta<33)
        {
          Thread.yield();
          frameDelta=(int)(System.currentTimeMillis()-startTime);
        }
      }
      else if(frameDelta>100)
      {
        frameDelta=100;
      }
      
      // tickTimer counts down by real frame time. About every 100 ms blinkPhase flips, tick is
      // true for exactly one frame and tickCount goes up by one.
      if(tickTimer<=0)
      {
        tickTimer=100;
        blinkPhase=!blinkPhase;
        tick=true;
        tickCount++;
      }
      else
        tick=false;
    
      // With 40 ms frames, tickTimer goes 60, 20, -20 and then resets, so tick fires every third
      // frame, about 120 ms apart.
      tickTimer-=frameDelta;
      
    }
  }
  
  public static void playSound(int sound)
  {
    
  }

  public void paint(Graphics g)
  {
    // Cancels any translation already on g and applies only the centring offsets, so drawing code
    // can use 240×266 coordinates.
    g.translate(-g.getTranslateX()+offsetX,-g.getTranslateY()+offsetY);
    
    SpaceRacerScreen.gfx=g;
    
    SpaceRacerScreen.tick();
  }
  
  /**
   * All six known commands are removed first, so repeated calls swap the soft-key pair instead of
   * piling up commands.
   */
  public static void setCommands(Command right,Command left)
  {
    Displayable d=MainMidlet.screen;
    d.removeCommand(SpaceRacerScreen.cmdYes);
    d.removeCommand(SpaceRacerScreen.cmdNo);
    d.removeCommand(SpaceRacerScreen.cmdQuit);
    d.removeCommand(SpaceRacerScreen.cmdBack);
    d.removeCommand(SpaceRacerScreen.cmdSelect); 
    d.removeCommand(SpaceRacerScreen.cmdBlank); 
    
    d.addCommand(right);
    d.addCommand(left);
  }
  
  /**
   * Bits 0–4 come from the game action and bits 9–20 from the keypad key itself, so a key such as
   * 2 that maps to UP can set both 4 and 1<<11. keyCode 0 gives 0.
   */
  public int gameActionToMask(int keyCode)
  {
    int flags=0;
    if(keyCode==0)return 0;

    switch(getGameAction(keyCode))
    {
    case LEFT:
      flags |= 1;
      break;
    case RIGHT:
      flags |= 2;
      break;
    case UP:
      flags |= 4;
      break;
    case DOWN:
      flags |= 8;
      break;
    case FIRE:
      flags |= 0x10;
    }
    
    switch(keyCode)
    {

         case KEY_NUM0: flags |= 1 << 9; break;
         case KEY_NUM1: flags |= 1 << 10; break;
         case KEY_NUM2: flags |= 1 << 11; break;
         case KEY_NUM3: flags |= 1 << 12; break;
         case KEY_NUM4: flags |= 1 << 13; break;
         case KEY_NUM5: flags |= 1 << 14; break;
         case KEY_NUM6: flags |= 1 << 15; break;
         case KEY_NUM7: flags |= 1 << 16; break;
         case KEY_NUM8: flags |= 1 << 17; break;
        case KEY_NUM9: flags |= 1 << 18; break;
        
        case KEY_STAR: flags |= 1 << 19; break;
        case KEY_POUND: flags |= 1 << 20; break;
        
    }
    
    return flags;
    
  }
  
  //HW keys
  public void keyPressed(int keyCode)
  {
     // Press ORs bits in and release clears the same bits, so several held keys are tracked at
     // once.
     pressedKeys|=(gameActionToMask(keyCode));
    
  }
  
  public void keyReleased(int keyCode)
  {
    pressedKeys&=~(gameActionToMask(keyCode));
    
  }
  
  public void commandAction(Command c,Displayable d)
  {
    // Commands replace the whole mask instead of ORing into it: bit 21 for yes/select, bit 22 for
    // no/quit/blank/back. Any held keys are dropped.
    if(c==SpaceRacerScreen.cmdYes||c==SpaceRacerScreen.cmdSelect)pressedKeys=1<<21;
    else if(c==SpaceRacerScreen.cmdNo||c==SpaceRacerScreen.cmdQuit||c==SpaceRacerScreen.cmdBlank||c==SpaceRacerScreen.cmdBack)pressedKeys=1<<22;
    else pressedKeys=0;
    
    
  }
  
  public static int pressedKeys;
  
  public static boolean isKeyHeld(int key)
  {
    return false;
  }
 
  public static void setProgress(int i, int max)
  {
    
  }
  
  public static void showText(String s)
  {
    
  }
  
  public static void logMessage(String message)
  {
  }
  
  public static void reset()
  {
  }
  
  public static void setFlag(int index,boolean value)
  {
    
  }
  
  
  public static boolean isPaused()
  {
    return false;
  }
  
  private static final int RECORD_ID=1;
  
  public static byte[] saveData={0,0,0,0};
  
  public static final void saveRecord()
  {
    try
    {
      // setRecord needs record 1 to exist, which loadRecord adds on first run. Exceptions are
      // swallowed, so a failed save is silent.
      RecordStore rs=RecordStore.openRecordStore("cosmo",true);
      rs.setRecord(RECORD_ID,saveData,0,saveData.length);
      rs.closeRecordStore();
    }
    catch (Exception ex){}
  }
  
  
  
 
  public static final boolean loadRecord()
  {
    byte[] rec = null;
    try
    {
      RecordStore rs=RecordStore.openRecordStore("cosmo",true);
      int numRec=rs.getNumRecords();
      // On an empty store the current saveData becomes record 1, and false reports that nothing
      // was read.
      if(numRec==0)
      {
        rec=saveData;
        rs.addRecord(rec,0,rec.length);
        rs.closeRecordStore();
        return false;
      }
      
      // Copies the stored bytes into saveData in place; on any exception the method returns false.
      rs.getRecord(RECORD_ID,saveData,0);
      rs.closeRecordStore();
      
      return true;
    }
    catch (Exception ex){}
    return false;
  }
  
  
  
  public static Runtime runtime=Runtime.getRuntime();
}
/*********************eof***********************/
