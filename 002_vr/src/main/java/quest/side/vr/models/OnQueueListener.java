package quest.side.vr.models;

public interface OnQueueListener
{
 /**
  * Download and install events for one task, keyed by its id. Each carries the task's status text
  * and name.
  */
 void startdownload(String id, String status, String name);
 void progressdownload(Integer progress, String id, String status, String name);
 void donedownload(String result, String id, String status, String name);
 void startinstall(String id, String status, String name);
 void progressinstall(Integer progress, String id, String status, String name);
 void doneinstall(String result, String id, String status, boolean finished, String name);
 void error(String error, String id, String status, String name);

 void donetransfer(String result, String id, String status, String name);
}
