package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;

/** Withdraws a contract that is not yet fully signed. */
public interface CancelSignTask {

    boolean cancel(SignReqParam signReqParam, String contractNo);
}
