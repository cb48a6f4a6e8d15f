package kd.hr.hrcs.bussiness.service.esign;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Sign flow records (hrcs_signflow): contract number, sign config, the person's rows (personentry,
 * personsignstatus), the org's rows (orgentry, orgsignstatus) and the contract's signstatus.
 */
public class SignFlowService {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_signflow");

    public DynamicObject queryOneByNo(String contractNo) {
        return helper.queryOne("id,signconfig", new QFilter("contractno", QCP.equals, contractNo));
    }

    public void updatePersonSignStatus(String contractNo, boolean signed) {
        update(contractNo, signed, false);
    }

    /** The whole contract: the person's and the org's rows and the record's signstatus. */
    public void updateContractSignStatus(String contractNo, boolean signed) {
        update(contractNo, signed, true);
    }

    /** A contract without a flow record is left alone. */
    private void update(String contractNo, boolean signed, boolean whole) {
        DynamicObject flow = queryOneByNo(contractNo);
        if (flow == null) {
            return;
        }
        String status = signed ? "signed" : "unsigned";
        flow.getDynamicObjectCollection("personentry").forEach(row -> row.set("personsignstatus", status));
        if (whole) {
            flow.getDynamicObjectCollection("orgentry").forEach(row -> row.set("orgsignstatus", status));
            flow.set("signstatus", status);
        }
        helper.updateOne(flow);
    }
}
