/*
 * Checks the ServiceFactory mapping from interface name to implementation: each name "IXxx" must
 * give an instance of "lbht.contract.serviceHelper.XxxImpl" that also implements that interface.
 * Unknown names must raise a RuntimeException whose message names the service.
 */
package lbht.contract.serviceHelper;

import static org.junit.jupiter.api.Assertions.*;

import lbht.contract.TestHost;
import org.junit.jupiter.api.Test;

class ServiceFactoryTest {

    @Test
    void eachRegisteredNameGivesItsImplementation() throws Exception {
        String[] names = {"IContractService", "IBBSNotificationService", "IAttachmentService",
                "ISelectFieldQueryService", "ICAEncryptService", "ISignService", "IISCService", "IQYSSignService"};
        for (String name : names) {
            Object service = ServiceFactory.getService(name);
            // For example "ISignService" drops its first letter to "SignService" and expects the
            // class "lbht.contract.serviceHelper.SignServiceImpl".
            assertEquals("lbht.contract.serviceHelper." + name.substring(1) + "Impl", service.getClass().getName());
            assertTrue(Class.forName("lbht.contract.serviceHelper." + name).isInstance(service), name);
        }
    }

    @Test
    void unknownNameThrowsNamingTheService() {
        RuntimeException direct = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("INoSuchService"));
        assertTrue(direct.getMessage().contains("INoSuchService"), direct.getMessage());
        // Lookup is case-sensitive: "IContractservice", with a lower-case s, is unknown, and the
        // error reached through TestHost.call must still carry that name.
        RuntimeException called = assertThrows(RuntimeException.class,
                () -> TestHost.call("IContractservice", "getOnlineUser"));
        assertTrue(called.getMessage().contains("IContractservice"), called.getMessage());
    }
}
