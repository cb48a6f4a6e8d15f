// Stand-in for the host platform's message centre: stores a business task in wf_biztask and answers it with its id.
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class MessageCenterServiceHelper {

    private MessageCenterServiceHelper() {
    }

    public static TaskInfo createBizTask(TaskEntityInfo taskEntityInfo) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wf_biztask");
        DynamicObject task = helper.generateEmptyDynamicObject();
        taskEntityInfo.getValues().forEach(task::set);
        helper.saveOne(task);
        return new TaskInfo(task.getLong("id"));
    }
}
