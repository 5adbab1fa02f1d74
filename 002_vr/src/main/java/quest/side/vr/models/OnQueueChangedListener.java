package quest.side.vr.models;

public interface OnQueueChangedListener
{
    /**
     * Receives an int describing the queue after it changes.
     */
    void changed(int queue);
}
