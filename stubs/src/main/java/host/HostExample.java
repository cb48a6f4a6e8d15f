// Plays the host platform's part, and no more: seeds a few rows, sets the current user, calls each of the four
// services through the dispatcher and prints what comes back.
package host;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hrcs.stub.esign.StandInESignSrvFactory;

public final class HostExample {

    private HostExample() {
    }

    public static void main(String[] args) {
        RequestContext.get().setCurrUserId(1001L);
        RequestContext.get().setTraceId("example");
        DynamicObject user = save("bos_user", "id", 1001L, "name", "Wang Fang");
        activity(user);
        label();
        perm();
        esign();
    }

    private static void activity(DynamicObject user) {
        DynamicObject activity = save("hrcs_activity", "name", "Confirm onboarding documents");
        DynamicObject scheme = new DynamicObject("hrcs_activityscheme");
        scheme.set("number", "ONBOARD");
        scheme.set("version", "1");
        scheme.getDynamicObjectCollection("actschemeentry").addNew().set("activity", activity);
        new HRBaseServiceHelper("hrcs_activityscheme").saveOne(scheme);
        DynamicObject process = save("wf_process", "entitynumber", "hom_onbrdbill", "name", "Onboarding");
        DynamicObject node = process.getDynamicObjectCollection("elements").addNew();
        node.set("id", "node1");
        node.set("type", "HRActivity");
        node.set("activityid", activity.getString("id"));
        new HRBaseServiceHelper("wf_process").updateOne(process);
        save("wf_task", "id", 5001L, "status", "open");
        Object[] args = {user.getLong("id"), "9001", "ONB-001", "hom_onbrdbill", null, null, null, null, 5000L, 5002L,
            5001L, "ONBOARD", "1", activity.getLong("id"), new Long[] {user.getLong("id")}};
        OperationResult created = (OperationResult) call("IHRCSActivityService", "generateActivityTask", args);
        Long instanceId = (Long) created.getSuccessPkIds().get(0);
        print("activity", "generateActivityTask", created.getSuccessPkIds());
        print("activity", "isCurrentHandler", call("IHRCSActivityService", "isCurrentHandler", instanceId));
        OperationResult consented = (OperationResult) call("IHRCSActivityService", "consentTask", instanceId, "Looks good");
        print("activity", "consentTask", consented.isSuccess() + ", task status now "
            + new HRBaseServiceHelper("hrcs_activityins").loadSingle(instanceId).getString("taskstatus"));
    }

    private static void label() {
        DynamicObject app = save("bos_devportal_bizapp", "number", "hrpi");
        DynamicObject object = save("hrcs_lblobject", "number", "PERSON", "mainentity", "hrpi_person");
        DynamicObject label = save("hrcs_label", "number", "SKILL", "enable", "1", "status", "C");
        DynamicObject scene = save("hrcs_lblscene", "number", "TALENT", "bizappid", app, "labelobject", object,
            "labels", refs(label));
        save("hrcs_lblpolicy", "number", "TALENT-2026", "startdate", new Date(), "labelscene", refs(scene));
        Map<String, Object> params = new HashMap<>();
        params.put("bizApp", "hrpi");
        params.put("sceneNumber", "TALENT");
        print("labels", "listPoliciesByScene", call("IHRCSLabelService", "listPoliciesByScene", params));
        print("labels", "queryLabelObjectsByEntityNumber",
            call("IHRCSLabelService", "queryLabelObjectsByEntityNumber", "hrpi_person"));
    }

    private static void perm() {
        DynamicObject role = save("perm_role", "number", "HR_ADMIN", "enable", "1");
        save("hrcs_role", "role", role);
        print("permissions", "userAssignRole", call("IHRCSPermManageService", "userAssignRole", 1001L, "HR_ADMIN",
            new Date(), null, false, Collections.emptyMap(), 1001L));
        print("permissions", "copyUserRole",
            call("IHRCSPermManageService", "copyUserRole", 1001L, 0L, 1002L, 0L, new Date(), null));
    }

    private static void esign() {
        DynamicObject provider = save("hrcs_esignsp", "factoryclass", StandInESignSrvFactory.class.getName());
        DynamicObject lawEntity = save("hrcs_lawentity", "org", 10L);
        save("hrcs_esignappcfg", "esignsp", provider, "lawentity", lawEntity, "online", true);
        SignReqParam req = new SignReqParam(10L, null, Arrays.asList("offer.pdf"), false);
        req.setLawEntityId(lawEntity.getLong("id"));
        req.setName("Wang Fang");
        req.setMobile("13900000000");
        SignRespParam started = (SignRespParam) call("IHRCSEContractService", "toSign", req);
        print("e-sign", "toSign", started.getContractNo());
        SignRespParam link = (SignRespParam) call("IHRCSEContractService", "getHandSignUrl", started.getContractNo(), req);
        print("e-sign", "getHandSignUrl", link.getUrl());
        print("e-sign", "contractSignStatus", call("IHRCSEContractService", "contractSignStatus", 10L,
            started.getContractNo()));
    }

    private static Object call(String service, String method, Object... args) {
        return HRMServiceHelper.invokeBizService("hr", "hrcs", service, method, args);
    }

    private static void print(String area, String method, Object answer) {
        System.out.println(area + " / " + method + ": " + JSON.toJSONString(answer));
    }

    private static MulBasedataDynamicObjectCollection refs(DynamicObject... referenced) {
        MulBasedataDynamicObjectCollection refs = new MulBasedataDynamicObjectCollection();
        Arrays.stream(referenced).forEach(refs::addRef);
        return refs;
    }

    private static DynamicObject save(String entity, Object... values) {
        DynamicObject row = new DynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return new HRBaseServiceHelper(entity).saveOne(row);
    }
}
