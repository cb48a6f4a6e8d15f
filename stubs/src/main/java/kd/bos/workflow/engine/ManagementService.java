// Stand-in for the host workflow's ManagementService.
package kd.bos.workflow.engine;

public interface ManagementService {

    String validateApi(Long processInstanceId, String operation);
}
