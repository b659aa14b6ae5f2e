package lbht.contract;

import java.io.File;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stubs.StubServices;

/**
 * The host's part for the tests: the stub services on a free port, the settings that point the
 * code at them, records in the stand-in and calls through DispatchService.
 */
public final class TestHost {
    public static final String FACTORY = "lbht.contract.serviceHelper.ServiceFactory";
    public static final String HOST;
    public static final File FILES;

    static {
        try {
            FILES = Files.createTempDirectory("kd-files").toFile();
            HttpServer server = StubServices.start(0, FILES);
            HOST = "http://127.0.0.1:" + server.getAddress().getPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("kd.web.url", HOST + "/ierp");
        System.setProperty("kd.fileserver.dir", FILES.getPath());
        System.setProperty("YunZhiJiaAppHost", HOST);
        System.setProperty("QYSAppHost", HOST);
        System.setProperty("lbht.aes.key", "0123456789abcdef");
        RequestContext.get().setOrgId(100L);
        RequestContext.get().setAccountId("tenant-1");
    }

    private TestHost() {
    }

    /** Calls a registered service the way other apps do. */
    public static Object call(String service, String method, Object... args) {
        return ServiceLookup.lookup(DispatchService.class, "base").invoke(FACTORY, service, method, args);
    }

    /** A new record of the entity with the given property/value pairs, saved. */
    public static DynamicObject save(String entity, Object... values) {
        DynamicObject record = newRecord(entity, values);
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /** A new record, not saved: for entry rows and for records the test changes first. */
    public static DynamicObject newRecord(String entity, Object... values) {
        DynamicObject record = new DynamicObject(ORM.create().getDataEntityType(entity));
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        return record;
    }
}
