/*
 * Turns a provider id, or a law entity's online app config, into that provider's factory of e-sign
 * tasks. The provider row gives a class name, which is loaded by reflection and built with the
 * provider id and law entity id as its two constructor arguments. getOnlineSrvFactory first
 * resolves the provider through ESignAppCfgUtil and then goes through getSrvFactory. Every failure
 * along the way ends in a KDException, so callers get a factory or an exception, never null.
 */
package kd.hr.hrcs.bussiness.service.esign.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;

/**
 * Finds a provider's factory from the provider row (hrcs_esignsp) and its factoryclass.
 */
public final class ServiceRouter {

    private ServiceRouter() {
    }

    /**
     * A new factory instance is built on every call; nothing is cached between calls.
     */
    public static ESignSrvFactory getSrvFactory(String spId, String lawEntityId) {
        // The provider id is used as the primary key of the provider row, and only its
        // factoryclass is read.
        DynamicObject sp = new HRBaseServiceHelper("hrcs_esignsp").queryOne("factoryclass", spId);
        // Without a provider row there is no class name to load, so a localized KDException is
        // thrown.
        if (sp == null) {
            throw new KDException(ResManager.loadKDString("电子签服务商不存在。", "ServiceRouter_0", "hrmp-hrcs-mservice"));
        }
        try {
            // The class must be on the classpath, have a public constructor of two Strings and
            // implement ESignSrvFactory; a missing class or constructor, a failing constructor or
            // a wrong type all end in the catch below.
            return (ESignSrvFactory) Class.forName(sp.getString("factoryclass"))
                .getConstructor(String.class, String.class).newInstance(spId, lawEntityId);
        } catch (ReflectiveOperationException | ClassCastException e) {
            // The cause's text is appended to the localized message, so the log shows which class
            // or constructor failed.
            throw new KDException(ResManager.loadKDString("电子签服务商的服务无法创建。", "ServiceRouter_1",
                "hrmp-hrcs-mservice") + e);
        }
    }

    /** The factory of the provider of the law entity's online app config. */
    public static ESignSrvFactory getOnlineSrvFactory(Long lawEntityId) {
        // Resolves the provider through the law entity's config that is marked online.
        ESignAppInfo appInfo = ESignAppCfgUtil.getOnlineAppInfoByCorpId(lawEntityId);
        if (appInfo == null) {
            throw new KDException(ResManager.loadKDString("法律实体没有在线的电子签应用配置。", "ServiceRouter_2",
                "hrmp-hrcs-mservice"));
        }
        // The law entity id is passed on as text, so 42 reaches the factory constructor as "42".
        return getSrvFactory(appInfo.getSpId(), String.valueOf(lawEntityId));
    }
}
