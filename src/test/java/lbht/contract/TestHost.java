package lbht.contract;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /**
     * Answers one request on server, in the background, with the raw response text. With thenRead
     * the future holds what the client does next (-1: it closed the connection), else the
     * connection is dropped at once.
     */
    public static CompletableFuture<Integer> answerOnce(ServerSocket server, String response, boolean thenRead) {
        return CompletableFuture.supplyAsync(() -> {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(3000);
                InputStream in = socket.getInputStream();
                StringBuilder head = new StringBuilder();
                while (head.indexOf("\r\n\r\n") < 0) {
                    head.append((char) in.read());
                }
                Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
                for (int n = length.find() ? Integer.parseInt(length.group(1)) : 0; n > 0; n--) {
                    in.read();
                }
                socket.getOutputStream().write(response.getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().flush();
                return thenRead ? in.read() : 0;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
