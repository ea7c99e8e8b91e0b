/*
 * Stand-in for the ad SDK's start/end wrapper, which is not rebuilt and shows no ad: it starts
 * the game's own code at start and ends the MIDlet at the end.
 */
public class VSERV_BCI_CLASS_000
{
    private supertonicMan240 midlet;

    public VSERV_BCI_CLASS_000(supertonicMan240 midlet)
    {
        this.midlet = midlet;
    }

    public void showAtStart()
    {
        midlet.VSERV_BCI_orgApp_Start_000();
        midlet.VSERV_BCI_orgApp_Start_001();
    }

    public void showAtEnd()
    {
        midlet.notifyDestroyed();
    }
}
