package kd.hr.hrcs.bussiness.service.esign.factory;

import kd.hr.hrcs.bussiness.service.esign.api.BatchInitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CancelSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CorpSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.DisuseSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.DownLoadSignFile;
import kd.hr.hrcs.bussiness.service.esign.api.InitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.ObtainSignLink;
import kd.hr.hrcs.bussiness.service.esign.api.QuerySignTask;

/**
 * The tasks of one e-sign provider for one law entity. An implementation has a public constructor
 * (String spId, String lawEntityId) and is named by the provider's factoryclass, see ServiceRouter.
 */
public interface ESignSrvFactory {

    InitiateSignTask getInitiateSignTask();

    BatchInitiateSignTask getBatchInitiateSignTask();

    ObtainSignLink getObtainSignLink();

    CorpSignTask getCorpSignTask();

    DownLoadSignFile getDownLoadSignFile();

    CancelSignTask getCancelSignTask();

    DisuseSignTask getDisuseSignTask();

    QuerySignTask getQuerySignTask();
}
