package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/** Preview and download addresses of a contract's file. */
public interface DownLoadSignFile {

    SignRespParam getPrevAndDown(SignReqParam signReqParam, String contractNo);
}
