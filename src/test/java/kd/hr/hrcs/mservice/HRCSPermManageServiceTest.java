/*
 * Tests the permission-management service by calling it by name through
 * HRMServiceHelper.invokeBizService, with positional arguments, instead of through a Java
 * reference. Each test saves rows through HRBaseServiceHelper, calls one or more service methods,
 * and checks both the returned value and the rows left in storage. setUp runs before every test,
 * so each test starts from the enabled role r1 alone. Return values arrive as Object and are cast
 * to HrApiResponse, Map or List, depending on the method.
 */
package kd.hr.hrcs.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleBatchAssignBean;

import org.apache.commons.lang3.tuple.Triple;
import org.junit.Before;
import org.junit.Test;

public class HRCSPermManageServiceTest {

    /**
     * The saved perm_role row r1; tests store this saved object as a reference, so a dotted read
     * such as role.number goes through it.
     */
    private DynamicObject role;

    @Before
    public void setUp() {
        // The exact counts asserted later, such as no rows for user 6, assume this leaves nothing
        // from earlier tests; it runs before r1 is saved so the seed row survives.
        HRBaseServiceHelper.clearAll();
        RequestContext.get().setCurrUserId(1L);
        role = row("perm_role", "number", "r1", "enable", "1");
    }

    /**
     * Arguments are matched to the service method's parameters only by position and type, so the
     * compiler checks neither; ids are written as 5L, not 5, to pass Long values.
     */
    private static Object call(String method, Object... args) {
        return HRMServiceHelper.invokeBizService("hr", "hrcs", "IHRCSPermManageService", method, args);
    }

    /**
     * kv alternates property name and value; an odd count throws ArrayIndexOutOfBoundsException at
     * kv[i + 1]. The saved object is returned so that its id or reference can be used later.
     */
    private static DynamicObject row(String entity, Object... kv) {
        DynamicObject obj = new DynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        return new HRBaseServiceHelper(entity).saveOne(obj);
    }

    private static DynamicObject[] userRoles(long userId) {
        return new HRBaseServiceHelper("hrcs_userrole").query("*", new QFilter("userid", "=", userId).toArray());
    }

    @Test
    public void assignsRoleWithCustomDataAndRejectsUnknownRole() {
        // Org 20 maps to custom data in which key 7 holds two ids, 70 and 71; the size-2 check on
        // customdata below expects one row for each id.
        UserBucaPermDataParam data = new UserBucaPermDataParam(Collections.singletonMap(7L, Arrays.asList(70L, 71L)));
        HrApiResponse resp = (HrApiResponse) call("userAssignRole", 5L, "r1", new Date(0), new Date(9), true,
            Collections.singletonMap(20L, data), 1L);
        assertEquals("200", resp.getCode());
        DynamicObject assigned = userRoles(5L)[0];
        assertEquals(20L, assigned.getLong("orgid"));
        assertEquals("r1", assigned.getString("role.number"));
        assertEquals(2, assigned.getDynamicObjectCollection("customdata").size());
        // A disabled role named off, for the batch below.
        row("perm_role", "number", "off", "enable", "0");
        resp = (HrApiResponse) call("batchUserAssignRole", Arrays.asList(
            new UserRoleBatchAssignBean(6L, "r1", null, null, false, null, 1L),
            new UserRoleBatchAssignBean(6L, "off", null, null, false, null, 1L)));
        assertEquals("500", resp.getCode());
        assertTrue(resp.getMessage().contains("off"));
        // The batch holds one valid entry (r1) and one with the disabled role, yet user 6 must end
        // with no rows, so the whole batch is expected to fail together.
        assertEquals(0, userRoles(6L).length);
    }

    @Test
    public void deletesUserRoles() {
        // User 5 holds r1 in orgs 20 and 21, and user 6 holds it in org 20; the deletes below must
        // leave user 6 untouched.
        row("hrcs_userrole", "userid", 5L, "role", role, "orgid", 20L);
        row("hrcs_userrole", "userid", 5L, "role", role, "orgid", 21L);
        row("hrcs_userrole", "userid", 6L, "role", role, "orgid", 20L);
        // The triple (user 5, r1, org 21) deletes exactly one row, so user 5 keeps the org 20 row.
        // deleteUserRole, which takes no org, then removes that last row.
        assertEquals(1, ((HrApiResponse) call("batchDeleteUserRole",
            Collections.singletonList(Triple.of(5L, "r1", 21L)))).getData());
        assertEquals(1, userRoles(5L).length);
        assertEquals(1, ((HrApiResponse) call("deleteUserRole", 5L, "r1")).getData());
        assertEquals(0, userRoles(5L).length);
        assertEquals(1, userRoles(6L).length);
    }

    @Test
    public void copiesUserRoles() {
        row("hrcs_userrole", "userid", 5L, "role", role, "orgid", 20L);
        // Copies user 5's roles in org 20 to user 6 in org 30, with dates 1 and 2. The copy must
        // carry org 30 and end date 2, and user 5's row must remain.
        Map<?, ?> result = (Map<?, ?>) call("copyUserRole", 5L, 20L, 6L, 30L, new Date(1), new Date(2));
        assertEquals(Collections.singletonList("r1"), result.get("roleNumbers"));
        DynamicObject copy = userRoles(6L)[0];
        assertEquals(30L, copy.getLong("orgid"));
        assertEquals(new Date(2), copy.getDate("validend"));
        assertEquals(1, userRoles(5L).length);
    }

    @Test
    public void readsEntityPropsAndControlledOnes() {
        DynamicObject meta = new DynamicObject("bos_entityobject");
        meta.set("number", "hrpi_emp");
        // Two props whose names are their keys in upper case; getEntityProps must map org to ORG.
        for (String key : new String[] {"name", "org"}) {
            DynamicObject prop = meta.getDynamicObjectCollection("props").addNew();
            prop.set("key", key);
            prop.set("name", key.toUpperCase());
        }
        new HRBaseServiceHelper("bos_entityobject").saveOne(meta);
        DynamicObject dim = row("hrcs_dimension", "number", "orgdim", "name", "Org");
        row("hrcs_entityctrl", "entitytype", "hrpi_emp", "propkey", "org", "dimension", dim);
        assertEquals("ORG", ((Map<?, ?>) call("getEntityProps", "hrpi_emp")).get("org"));
        // Only org has an hrcs_entityctrl row, so the list must leave out name.
        assertEquals(Collections.singletonList("org"), call("getPermConfigFields", "hrpi_emp"));
    }

    @Test
    public void syncsPermFilesByLabourRelationStatus() {
        DynamicObject active = row("hrpi_person", "laborrelstatus", 1L);
        DynamicObject left = row("hrpi_person", "laborrelstatus", 2L);
        row("hrcs_permfile", "person", active, "enable", "0");
        row("hrcs_permfile", "person", left, "enable", "1");
        // With 1 passed in, both files change (data 2): the status-1 person's disabled file and
        // the status-2 person's enabled file; afterwards one enabled file belongs to a status-1
        // person.
        assertEquals(2, ((HrApiResponse) call("syncPermFiles", Collections.singletonList(1L))).getData());
        assertEquals(1, new HRBaseServiceHelper("hrcs_permfile").count(
            new QFilter("enable", "=", "1").and("person.laborrelstatus", "=", 1L).toArray()));
        // The first person moves to status 2, so only that person's file changes on the next sync
        // (data 1), and no file stays enabled.
        active.set("laborrelstatus", 2L);
        new HRBaseServiceHelper("hrpi_person").updateOne(active);
        assertEquals(1, ((HrApiResponse) call("syncPermFiles", Collections.singletonList(1L))).getData());
        assertEquals(0, new HRBaseServiceHelper("hrcs_permfile").count(new QFilter("enable", "=", "1").toArray()));
    }

    @Test
    public void getsRoleDimsByAppNumber() {
        row("bos_devportal_bizapp", "number", "hrpi");
        // Reads the app id back by taking the first bizapp row; this relies on hrpi being the only
        // one. The service is then called with the number hrpi while the func stores the id.
        String appId = new HRBaseServiceHelper("bos_devportal_bizapp").query("id", null)[0].getString("id");
        DynamicObject func = row("hrcs_permfunc", "app", appId, "entitytype", "hrpi_emp");
        row("hrcs_role", "role", role);
        DynamicObject dim = row("hrcs_dimension", "number", "orgdim");
        row("hrcs_roledim", "role", role, "func", func, "dimension", dim);
        Map<?, ?> result = (Map<?, ?>) call("getRoleDims", "r1", "hrpi", "hrpi_emp");
        assertEquals("200", result.get("code"));
        assertEquals(Collections.singletonList(dim.getLong("id")), result.get("roleDim"));
    }

    @Test
    public void getRoleDimsFails() {
        row("hrcs_permfunc", "app", "app9", "entitytype", "hrpi_job");
        row("perm_role", "number", "off", "enable", "0");
        // none has no perm_role row and off is disabled, so both expect the same message. r1
        // exists but has no hrcs_role row in this test, so it expects another message.
        for (String roleNumber : new String[] {"none", "off", "r1"}) {
            Map<?, ?> result = (Map<?, ?>) call("getRoleDims", roleNumber, "app9", "hrpi_job");
            assertEquals("500", result.get("code"));
            assertTrue(result.get("msg").toString().contains(roleNumber.equals("r1") ? "hmp" : "bos or disabled"));
        }
        // No hrcs_permfunc row has entity hrpi_none, so the message must name it.
        Map<?, ?> result = (Map<?, ?>) call("getRoleDims", "r1", "app9", "hrpi_none");
        assertEquals("500", result.get("code"));
        assertTrue(result.get("msg").toString().contains("hrpi_none"));
    }

    @Test
    public void mapsControlledPropsToDimensions() {
        DynamicObject orgDim = row("hrcs_dimension", "number", "orgdim", "name", "Org");
        DynamicObject jobDim = row("hrcs_dimension", "number", "jobdim", "name", "Job");
        row("hrcs_entityctrl", "entitytype", "hrpi_emp", "propkey", "org", "dimension", orgDim);
        row("hrcs_entityctrl", "entitytype", "hrpi_emp", "propkey", "job", "dimension", jobDim);
        List<?> dims = (List<?>) call("getCtrlDimensionByEntity", "hrpi_emp", "job");
        assertEquals(1, dims.size());
        assertEquals("jobdim", ((Map<?, ?>) dims.get(0)).get("number"));
        Map<?, ?> mapping = (Map<?, ?>) call("getPropDimensionMappingByEntity", "hrpi_emp");
        // The key order job, org is asserted, the reverse of the order in which the rows were
        // saved.
        assertEquals(Arrays.asList("job", "org"), Arrays.asList(mapping.keySet().toArray()));
        // assertEquals here compares objects, so the map's id must be a Long; the same number as
        // an Integer would fail.
        assertEquals(orgDim.getLong("id"), ((Map<?, ?>) mapping.get("org")).get("id"));
    }
}
