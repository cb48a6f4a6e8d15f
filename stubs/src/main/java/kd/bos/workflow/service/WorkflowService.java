// Stand-in for the host platform's WorkflowService.
package kd.bos.workflow.service;

import kd.bos.workflow.engine.ManagementService;

public interface WorkflowService {

    ManagementService getManagementService();
}
