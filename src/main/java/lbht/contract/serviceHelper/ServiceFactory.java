/*
 * Maps service interface names to implementation class names. It hands out one shared instance per
 * class through TypesContainer, so an implementation's fields are shared by every caller. Callers
 * pass the interface's simple name as a string, as SignServiceImpl does through DispatchService.
 */
package lbht.contract.serviceHelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;

/**
 * @Description: 工厂类
 */
public class ServiceFactory {
    /**
     * Filled once by the static block and only read afterwards.
     */
    private static Map<String, String> serviceMap = new HashMap<>();

    static{
        /**
         * 服务接口具体实现
         */
        serviceMap.put("IContractService", "lbht.contract.serviceHelper.ContractServiceImpl");
        serviceMap.put("IBBSNotificationService", "lbht.contract.serviceHelper.BBSNotificationServiceImpl");
        serviceMap.put("IAttachmentService", "lbht.contract.serviceHelper.AttachmentServiceImpl");
        serviceMap.put("ISelectFieldQueryService", "lbht.contract.serviceHelper.SelectFieldQueryServiceImpl");
        serviceMap.put("ICAEncryptService", "lbht.contract.serviceHelper.CAEncryptServiceImpl");
        serviceMap.put("ISignService", "lbht.contract.serviceHelper.SignServiceImpl");
        serviceMap.put("IISCService", "lbht.contract.serviceHelper.ISCServiceImpl");
        serviceMap.put("IQYSSignService", "lbht.contract.serviceHelper.QYSSignServiceImpl");
    }

    public static Object getService(String serviceName){
        String className = serviceMap.get(serviceName);
        // An unknown name fails at once with a localized message naming the service and the
        // running app, rather than returning null.
        if (className == null){
            String appName = Instance.getAppName();
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现在%s未找到", "ServiceFactory_Contract", "fxyz.contract.serviceHelper"), serviceName, appName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
