/*
 * Serves as the MIDlet entry point. The first startApp creates the SpaceRacerScreen, shows it and
 * starts its run loop on a new thread; each later call only clears paused. pauseApp and destroyApp
 * set paused, and destroyApp and exit also clear looping so the loop ends.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet
{
  public static SpaceRacerScreen screen;
  public Display display;
  public static MainMidlet instance;
  public boolean started=false;
  
  public void startApp()
  {
    // The started guard keeps a resume from creating a second screen and thread.
    if(!started)
    {
      started=true;
      instance=this;
      screen=new SpaceRacerScreen();
      SpaceRacerScreen.looping=true;
      showScreen(screen);
      SpaceRacerScreen.thread=new Thread(screen);
      SpaceRacerScreen.thread.start();
    }
    // Clearing paused lets tick() go on, at the first start and after each resume.
    SpaceRacerScreen.paused=false;
  }
  
  public void pauseApp()
  {
    SpaceRacerScreen.paused=true;
    notifyPaused();
  }
  
  public void destroyApp(boolean unconditional)throws MIDletStateChangeException
  {
    SpaceRacerScreen.paused=true;
    SpaceRacerScreen.looping=false;
  }
  
  public void showScreen(Displayable s)
  {
    // A null argument returns the display to the game screen.
    if(s==null)s=screen;
    Display.getDisplay(this).setCurrent(s);
    display=Display.getDisplay(this);
  }
  
  public void exit()
  {
    try
    {
      SpaceRacerScreen.looping=false;
      notifyDestroyed();
      destroyApp(true);
    }
    catch(Exception x){}
  }
}
