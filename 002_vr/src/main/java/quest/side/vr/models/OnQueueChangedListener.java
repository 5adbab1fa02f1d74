package quest.side.vr.models;

public interface OnQueueChangedListener
{
    /**
     * Receives the number of tasks in the queue after it changes.
     */
    void changed(int count);
}
