package quest.side.vr.models;

public interface OnQueueListener
{
 /**
  * Download and install events for one item, keyed by game and id. The url names the source and
  * path names the local file.
  */
 void startdownload(String game, String id, String url);
 void progressdownload(Integer progress, String game, String id, String url);
 void donedownload(String game, String id, String url, String path);
 void startinstall(String game, String id, String path);
 void progressinstall(Integer progress, String game, String id, String path);
 void doneinstall(String game, String id, String path, boolean obbinstall, String obbpath);
 void error(String game, String id, String path, String error);

 void donetransfer(String game, String id, String path, String packagename);
}
