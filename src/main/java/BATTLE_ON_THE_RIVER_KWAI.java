import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: the MIDlet that the jar's manifest names (MIDlet-1).
public class BATTLE_ON_THE_RIVER_KWAI extends MIDlet
{
    private BATTLE_ON_THE_RIVER_KWAI_S1 game;

    // startApp runs again when the MIDlet resumes from a pause: the running game goes on
    protected void startApp()
    {
        // Only the first start builds the game and its frame thread; a resume after pauseApp
        // reuses both, so two loops never run.
        if(game == null)
        {
            game = new BATTLE_ON_THE_RIVER_KWAI_S1();
            new Thread(game).start();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
