package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;

/** The person's and the whole contract's sign status. */
public interface QuerySignTask {

    boolean signStatus(SignReqParam signReqParam, String contractNo);

    boolean contractSignStatus(SignReqParam signReqParam, String contractNo);
}
