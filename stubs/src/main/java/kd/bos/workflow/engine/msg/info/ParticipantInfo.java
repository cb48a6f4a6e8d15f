// Stand-in for the host workflow's ParticipantInfo: a user who takes part in a task.
package kd.bos.workflow.engine.msg.info;

public class ParticipantInfo {

    private final long userId;
    private final int type;

    public ParticipantInfo(long userId, int type) {
        this.userId = userId;
        this.type = type;
    }

    public long getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return userId + ":" + type;
    }
}
