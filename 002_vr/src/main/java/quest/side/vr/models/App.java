package quest.side.vr.models;

/**
 * One app of the catalogue list (AllGamesFragment).
 */
public class App {
    public String name = null;
    public String image = null;
    public int appId = 0;
    public boolean is_multi_url = false;
    public boolean is_oculus_store = false;
}
