/*
 * Checks the e-sign contract service by name against seeded rows: a provider whose factoryclass
 * names StandInESignSrvFactory, a law entity for org 7, and an online app configuration joining
 * them. The seed also holds a template that requires a corporate seal, and one corporate and one
 * legal seal. Contracts are started with toSign or multFiletoSign and signed on the person's side
 * by flagging the esignsp_contract row. They are then signed by the company, checked, previewed,
 * cancelled or abolished. Most operations come in an org-id form and a SignReqParam form ending in
 * New, and the tests cover both as well as an org with no law entity.
 */
package kd.hr.hrcs.mservice;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hrcs.bussiness.service.esign.ESignConstants;
import kd.hr.hrcs.stub.esign.StandInESignSrvFactory;

public class HRCSESignServiceTest {

    private static final Long ORG = 7L;
    private DynamicObject sp;
    private DynamicObject le;
    private DynamicObject cfg;
    private DynamicObject tpl;
    private DynamicObject corpSeal;
    private DynamicObject legalSeal;

    @Before
    public void seed() {
        HRBaseServiceHelper.clearAll();
        RequestContext.get().setCurrUserId(1L);
        sp = save("hrcs_esignsp", "factoryclass", StandInESignSrvFactory.class.getName());
        le = save("hrcs_lawentity", "org", ORG);
        cfg = save("hrcs_esignappcfg", "esignsp", sp, "lawentity", le, "online", true);
        DynamicObject corpType = save("hrcs_sealtype");
        // Only the legal seal type gets the fixed id from ESignConstants. The corporate type takes
        // whatever id saving assigns, and the template points at it.
        DynamicObject legalType = save("hrcs_sealtype", "id", ESignConstants.SEAL_TYPE_ID_LEGAL);
        tpl = save("hrcs_econtemplate", "sealtypeid", corpType, "corporateseal", true);
        corpSeal = save("hrcs_cosealmgr", "esignsp", sp, "lawentity", le, "sealtype", corpType, "sealid", 501L);
        // Seal ids 501 and 502 are nonzero; isUploadSignatureNewNeedsSealsAndCorporateSeal shows
        // that a zero seal id counts as no seal.
        legalSeal = save("hrcs_cosealmgr", "esignsp", sp, "lawentity", le, "sealtype", legalType, "sealid", 502L);
    }

    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject row = new DynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            row.set((String) kv[i], kv[i + 1]);
        }
        return new HRBaseServiceHelper(entity).saveOne(row);
    }

    private static Object call(String method, Object... args) {
        return HRMServiceHelper.invokeBizService("hr", "hrcs", "IHRCSEContractService", method, args);
    }

    private SignReqParam req(boolean corpSign, String... files) {
        // Builds the request for org 7 and the seeded template with the given files. With corpSign
        // true the company must also sign before the contract counts as signed.
        SignReqParam req = new SignReqParam(ORG, tpl.getLong("id"), Arrays.asList(files), corpSign);
        req.setLawEntityId(le.getLong("id"));
        req.setName("Li Lei");
        req.setMobile("13800000000");
        return req;
    }

    private String start(boolean corpSign) {
        return ((SignRespParam) call("toSign", req(corpSign, "a.pdf"))).getContractNo();
    }

    private static void personSigns(String no) {
        // Marks the person's side as signed on the provider's contract row with that number;
        // queryOne expects that row to exist.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("esignsp_contract");
        DynamicObject contract = helper.queryOne("", new QFilter("number", QCP.equals, no));
        contract.set("personsigned", true);
        helper.updateOne(contract);
    }

    @Test
    public void toSignAndMultFiletoSignStartContracts() {
        SignRespParam one = (SignRespParam) call("toSign", req(false, "a.pdf"));
        SignRespParam two = (SignRespParam) call("multFiletoSign", req(false, "a.pdf", "b.pdf"));
        assertTrue(one.isSuccess() && two.isSuccess());
        // Each start yields its own contract number, whether it has one file or two.
        assertNotEquals(one.getContractNo(), two.getContractNo());
    }

    @Test
    public void signLinksForOneContractAndABatch() {
        String a = start(false);
        String b = start(false);
        assertTrue(((SignRespParam) call("getHandSignUrl", a, req(false))).getUrl().contains("/sign/" + a));
        Map<String, Object> params = new HashMap<>();
        params.put("contractNos", Arrays.asList(a, b));
        params.put("lawEntityId", le.getLong("id"));
        // The batch link ends with the contract numbers joined by commas in list order, e.g. a,b.
        assertTrue(((SignRespParam) call("getBatchSignUrl", params)).getUrl().endsWith(a + "," + b));
        params.remove("lawEntityId");
        // Without lawEntityId the batch call throws rather than returning a failed response.
        try {
            call("getBatchSignUrl", params);
            fail();
        } catch (KDException e) {
            assertEquals("lawEntityId is empty", e.getMessage());
        }
    }

    @Test
    public void signAndSignNewCompleteTheCompanysPart() {
        String a = start(true);
        String b = start(true);
        personSigns(a);
        personSigns(b);
        // With corpSign true the person's signature alone is not enough. The status turns true
        // only after sign (org form) or signNew signs the company part.
        assertFalse((Boolean) call("contractSignStatusNew", req(true), a));
        assertTrue(((SignRespParam) call("sign", ORG, null, a)).isSuccess());
        assertTrue(((SignRespParam) call("signNew", req(true), b)).isSuccess());
        assertTrue((Boolean) call("contractSignStatusNew", req(true), a));
        assertTrue((Boolean) call("contractSignStatus", ORG, b));
    }

    @Test
    public void previewCancelAndAbolish() {
        String a = start(false);
        String b = ((SignRespParam) call("multFiletoSign", req(false, "a.pdf", "b.pdf"))).getContractNo();
        assertTrue(((SignRespParam) call("getPrevAndDown", ORG, a)).getDownloadUrl().endsWith(a + ".pdf"));
        // A single-file contract downloads as a .pdf, and a two-file contract as a .zip.
        assertTrue(((SignRespParam) call("getPrevAndDownNew", req(false), b)).getDownloadUrl().endsWith(b + ".zip"));
        assertTrue((Boolean) call("cancel", ORG, a));
        assertTrue((Boolean) call("cancelNew", req(false), start(false)));
        personSigns(b);
        assertTrue(((SignRespParam) call("abolish", b, req(false))).isSuccess());
    }

    @Test
    public void signStatusesAreMarkedOnTheFlowRecord() {
        String a = start(false);
        DynamicObject flow = new DynamicObject("hrcs_signflow");
        flow.set("contractno", a);
        flow.getDynamicObjectCollection("personentry").addNew().set("personsignstatus", "unsigned");
        flow.getDynamicObjectCollection("orgentry").addNew().set("orgsignstatus", "unsigned");
        new HRBaseServiceHelper("hrcs_signflow").saveOne(flow);
        assertFalse((Boolean) call("signStatus", req(false), a));
        personSigns(a);
        // For a person-only contract, signStatus turns true once the person signs and marks the
        // person entry signed, but leaves the flow's header status null. contractSignStatus then
        // sets both the header and the org entry to signed.
        assertTrue((Boolean) call("signStatus", req(false), a));
        flow = new HRBaseServiceHelper("hrcs_signflow").loadSingle(flow.getPkValue());
        assertEquals("signed", flow.getDynamicObjectCollection("personentry").get(0).getString("personsignstatus"));
        assertNull(flow.getString("signstatus"));
        assertTrue((Boolean) call("contractSignStatus", ORG, a));
        flow = new HRBaseServiceHelper("hrcs_signflow").loadSingle(flow.getPkValue());
        assertEquals("signed", flow.getString("signstatus"));
        assertEquals("signed", flow.getDynamicObjectCollection("orgentry").get(0).getString("orgsignstatus"));
    }

    @Test
    public void subjectAndSignatureFromTheOnlineAppAndSeals() {
        assertTrue((Boolean) call("contSubjectExists", ORG));
        assertTrue((Boolean) call("isUploadSignatureNew", req(false)));
        // the org-based form has no template to read
        assertFalse((Boolean) call("isUploadSignature", ORG));
        // Taking the only app configuration offline leaves the law entity with no contract subject
        // and no signature upload.
        cfg.set("online", false);
        new HRBaseServiceHelper("hrcs_esignappcfg").updateOne(cfg);
        assertFalse((Boolean) call("contSubjectExistsNew", req(false)));
        assertFalse((Boolean) call("isUploadSignatureNew", req(false)));
    }

    @Test
    public void authStatusAsWritten() {
        assertTrue((Boolean) call("authStatus", req(false)));
        assertNull(call("getAuthStatus", req(false)));
    }

    @Test
    public void flowRecordsSignConfigRoutesOtherwiseTheOnlineApp() {
        String a = start(false);
        String b = start(false);
        // Contract a is routed through its flow record's own signconfig even though that
        // configuration is now offline, so its link succeeds. Contract b's flow record has no
        // signconfig, so b goes to the other online provider and fails there. A new contract is
        // started with the other provider, whose id appears in the link.
        cfg.set("online", false);
        new HRBaseServiceHelper("hrcs_esignappcfg").updateOne(cfg);
        DynamicObject other = save("hrcs_esignsp", "factoryclass", StandInESignSrvFactory.class.getName());
        save("hrcs_esignappcfg", "esignsp", other, "lawentity", le, "online", true);
        save("hrcs_signflow", "contractno", a, "signconfig", cfg);
        save("hrcs_signflow", "contractno", b);
        assertTrue(((SignRespParam) call("getHandSignUrl", a, req(false))).isSuccess());
        assertFalse(((SignRespParam) call("getHandSignUrl", b, req(false))).isSuccess());
        assertTrue(((SignRespParam) call("toSign", req(false, "c.pdf"))).getUrl().contains("/" + other.getPkValue() + "/"));
    }

    @Test
    public void orgFormsWithoutLawEntity() {
        // Org 8 has no law entity, so value-returning forms give null and boolean forms give false
        // instead of throwing.
        Long none = 8L;
        assertNull(call("sign", none, null, "EC1"));
        assertNull(call("getPrevAndDown", none, "EC1"));
        assertFalse((Boolean) call("cancel", none, "EC1"));
        assertFalse((Boolean) call("contractSignStatus", none, "EC1"));
        assertFalse((Boolean) call("contSubjectExists", none));
        assertFalse((Boolean) call("isUploadSignature", none));
    }

    @Test
    public void isUploadSignatureNewNeedsSealsAndCorporateSeal() {
        HRBaseServiceHelper seals = new HRBaseServiceHelper("hrcs_cosealmgr");
        HRBaseServiceHelper tpls = new HRBaseServiceHelper("hrcs_econtemplate");
        // isUploadSignatureNew needs the template's corporateseal flag, a corporate seal with a
        // nonzero seal id, and a legal seal. Each block takes one of these away and expects false.
        tpl.set("corporateseal", false);
        tpls.updateOne(tpl);
        assertFalse((Boolean) call("isUploadSignatureNew", req(false)));
        tpl.set("corporateseal", true);
        tpls.updateOne(tpl);
        corpSeal.set("sealid", 0L);
        seals.updateOne(corpSeal);
        assertFalse((Boolean) call("isUploadSignatureNew", req(false)));
        corpSeal.set("sealid", 501L);
        seals.updateOne(corpSeal);
        seals.deleteOne(legalSeal.getPkValue());
        assertFalse((Boolean) call("isUploadSignatureNew", req(false)));
        seals.deleteOne(corpSeal.getPkValue());
        seals.saveOne(legalSeal);
        assertFalse((Boolean) call("isUploadSignatureNew", req(false)));
    }
}
