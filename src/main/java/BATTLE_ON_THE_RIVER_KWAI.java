import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: the MIDlet that the jar's manifest names (MIDlet-1).
public class BATTLE_ON_THE_RIVER_KWAI extends MIDlet
{
    protected void startApp()
    {
        BATTLE_ON_THE_RIVER_KWAI_S1 game = new BATTLE_ON_THE_RIVER_KWAI_S1();
        Display.getDisplay(this).setCurrent(game);
        new Thread(game).start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
