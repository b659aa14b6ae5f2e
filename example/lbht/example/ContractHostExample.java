/*
 * Runs the contract plug-in's services from a command-line main and prints what each call returns.
 * It saves a user record and sets the request context and an online session from that user's id.
 * It then saves one contract draft and calls services by name, each one through call, which
 * invokes the fixed factory class on the "base" DispatchService. The context, session and records
 * must exist before the calls that read them. The company lookup URL is built from the
 * YunZhiJiaAppHost address, so the stub services have to be listening there.
 */
package lbht.example;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionInfo;
import kd.bos.session.service.SessionDBService;

import stubs.StubServices;

/**
 * Plays the host of the plug-in: sets the request context, puts a few records into the platform
 * stand-in and calls the registered services the way other apps do, through DispatchService.
 * The stub services must run at the address in system property YunZhiJiaAppHost (see README).
 */
public class ContractHostExample {
    /**
     * Factory class handed to every DispatchService.invoke; the service and method names passed
     * with it are resolved by that factory.
     */
    private static final String FACTORY = "lbht.contract.serviceHelper.ServiceFactory";

    public static void main(String[] args) throws Exception {
        // Falls back to local port 18080 when the property is unset; here only the company lookup
        // URL is built from it.
        String stubHost = System.getProperty("YunZhiJiaAppHost", "http://127.0.0.1:18080");

        // 请求上下文与在线会话
        DynamicObject user = save("bos_user", "number", "zhangsan", "name", "张三", "phone", "13800000000", "useropenid", "open-1");
        // The user id comes from the record saved just above, so that save must run first; org 100
        // and the tenant match the session below.
        RequestContext.get().setUserId(user.getLong("id"));
        RequestContext.get().setOrgId(100L);
        RequestContext.get().setAccountId("tenant-1");
        SessionInfo session = new SessionInfo();
        session.setUserId(user.getLong("id"));
        session.setUserName("张三");
        // Login time is formatted five minutes before now (5 × 60000 ms = 300000 ms), so
        // getOnlineUser has a non-zero online time to report.
        session.setLoginTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 5 * 60000L)));
        session.setOrgId(100L);
        session.setLoginIP("127.0.0.1");
        // Registers the session so that getOnlineUser has a row to return.
        SessionDBService.addSession(session);

        // 一张合同草稿
        DynamicObject contract = save("fxyz_contract_draft", "billno", "HT-2026-001", "fxyz_contractno", "HT-2026-001");

        // Each result is printed by string concatenation, so a null result prints as null.
        print("IISCService.getMetaTableName", call("IISCService", "getMetaTableName", "fxyz_contract_draft"));
        // The cipher text is kept so that decryptSM4 can be given it back with the same key text
        // and the same 16.
        String sm4 = (String) call("ICAEncryptService", "encryptSM4", "合同密码", "0123456789abcdef", 16);
        print("ICAEncryptService.encryptSM4", sm4);
        print("ICAEncryptService.decryptSM4", call("ICAEncryptService", "decryptSM4", sm4, "0123456789abcdef", 16));
        // The query keyword is already percent-encoded, and the token is the one StubServices
        // defines.
        print("IContractService.getTYCCompanyInfo", call("IContractService", "getTYCCompanyInfo",
                stubHost + "/company/search?keyword=%E9%9D%92%E7%A6%BE", StubServices.TYC_TOKEN));
        print("IContractService.getOnlineUser", call("IContractService", "getOnlineUser"));

        // Attachment descriptor holding a file name and an upload uid.
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("name", "合同正文.txt");
        attachment.put("uid", "rc-upload-1-1");
        // Stores the UTF-8 bytes as a file on the draft's attachmentpanel; the two reads below
        // find it again by the bill number saved above.
        print("IAttachmentService.saveAndBindAttachmentByData", call("IAttachmentService", "saveAndBindAttachmentByData",
                "fxyz_contract_draft", contract.getPkValue(), "attachmentpanel", attachment, "合同正文".getBytes(StandardCharsets.UTF_8)));
        print("IAttachmentService.getSimpleAttachmentsByNo", call("IAttachmentService", "getSimpleAttachmentsByNo",
                "fxyz_contract_draft", "HT-2026-001", "attachmentpanel"));
        print("IAttachmentService.getAttachmentsDataByNo", call("IAttachmentService", "getAttachmentsDataByNo",
                "fxyz_contract_draft", "HT-2026-001", "attachmentpanel"));

        // Any RuntimeException raised for the unknown service name is caught and its message
        // printed, so main still ends normally.
        try {
            call("INoSuchService", "anything");
        } catch (RuntimeException e) {
            print("INoSuchService", e.getMessage());
        }
    }

    /**
     * The varargs are passed on unchanged as the invoked method's argument array.
     */
    private static Object call(String service, String method, Object... args) {
        return ServiceLookup.lookup(DispatchService.class, "base").invoke(FACTORY, service, method, args);
    }

    /**
     * Sets alternating property/value pairs; an odd count makes values[i + 1] throw
     * ArrayIndexOutOfBoundsException. The same object is returned so callers can read its id after
     * the save, as main does.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject record = new DynamicObject(ORM.create().getDataEntityType(entity));
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /**
     * Prints one result line in the form name -> value.
     */
    private static void print(String what, Object result) {
        System.out.println(what + " -> " + result);
    }
}
