/*
 * Tests the IAttachmentService calls made through TestHost's dispatcher, against the file
 * directory and HTTP stub that TestHost starts. Attachments are stored on contract drafts from a
 * URL or from bytes, then read back as lists, URLs, Base64 data and file paths; they are also
 * bound to another bill, removed, and posted as a form upload. Helpers build bills with their own
 * numbers (ATTSVC-<n>), attachment descriptors, and files written under TestHost.FILES together
 * with a download URL. The BeforeAll user must be saved first because the context's user id is set
 * from it. Each test uses its own bill and uid suffix, so records shared in the store do not mix
 * between tests.
 */
package lbht.contract.serviceHelper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import lbht.contract.TestHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AttachmentServiceTest {
    /**
     * Entity and panel used by most calls; tests that work on another entity or panel pass theirs
     * directly.
     */
    static final String E = "fxyz_contract_draft", P = "attachmentpanel";

    @BeforeAll
    static void user() {
        // The user is saved with an empty useropenid and null company and dept; its generated id
        // becomes the context user for every test.
        DynamicObject u = TestHost.save("bos_user", "number", "attsvc-user", "name", "Att User", "phone", "13800009931",
                "useropenid", "", "company", null, "dept", null);
        RequestContext.get().setUserId(u.getLong("id"));
    }

    static Object call(String m, Object... a) {
        return TestHost.call("IAttachmentService", m, a);
    }

    /**
     * The ByNo lookups search for the bill number ATTSVC-<no>; the method returns the generated
     * id.
     */
    static long bill(String no) {
        return TestHost.save(E, "billno", "ATTSVC-" + no, "fxyz_contractno", "ATTSVC-C" + no).getLong("id");
    }

    /**
     * The last segment of the uid shows up as the suffix of the record's fnumber, for example -71
     * for rc-upload-1-71.
     */
    static Map<String, Object> att(String name, String idx) {
        Map<String, Object> m = new HashMap<>();
        m.put("name", name);
        m.put("uid", "rc-upload-1-" + idx);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> byData(String e, long id, String name, String idx, String text) {
        // Attaches the UTF-8 bytes of text directly, with no download; the answer is the new
        // attachment record as a map that carries id and fnumber.
        return (Map<String, Object>) call("saveAndBindAttachmentByData", e, id, P, att(name, idx), text.getBytes(UTF_8));
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(String m, Object... a) {
        return (List<Map<String, Object>>) call(m, a);
    }

    /**
     * Writes text to rel under TestHost.FILES and returns the download.do URL with "/" + rel
     * URL-encoded; for attsvc/a.txt the query becomes path=%2Fattsvc%2Fa.txt.
     */
    static String url(String rel, String text) throws Exception {
        File f = new File(TestHost.FILES, rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(UTF_8));
        return TestHost.HOST + "/ierp/attachment/download.do?path=" + URLEncoder.encode("/" + rel, "UTF-8");
    }

    /**
     * Finds the bos_attachment row by the returned fnumber and requires exactly one row, with the
     * returned id, the entity as FBillType and the bill id as text in FInterID; the row's FFileId
     * is the stored file path.
     */
    static DynamicObject record(Map<String, Object> r, String e, long bill) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("bos_attachment", "id,FBillType,FInterID,FFileId",
                new QFilter[]{new QFilter("FNUMBER", "=", r.get("fnumber"))});
        assertEquals(1, rows.length);
        assertEquals(r.get("id"), rows[0].getPkValue());
        assertEquals(e, rows[0].getString("FBillType"));
        assertEquals(String.valueOf(bill), rows[0].getString("FInterID"));
        return rows[0];
    }

    static String decode(Object b64) {
        return new String(Base64.getDecoder().decode((String) b64), UTF_8);
    }

    /**
     * Maps each entry's name to one of its values; if a name appears twice, the later entry's
     * value wins.
     */
    static Map<Object, Object> byName(List<Map<String, Object>> l, String key) {
        Map<Object, Object> m = new HashMap<>();
        l.forEach(x -> m.put(x.get("name"), x.get(key)));
        return m;
    }

    @Test
    void savesBindsListsAndReadsAttachmentsBack() throws Exception {
        long id = bill("1");
        @SuppressWarnings("unchecked")
        Map<String, Object> r1 = (Map<String, Object>) call("saveAndBindAttachment",
                url("attsvc/a.txt", "from url"), E, id, P, att("a.txt", "71"));
        assertTrue(((String) r1.get("fnumber")).endsWith("-71"));
        String path = record(r1, E, id).getString("FFileId");
        record(byData(E, id, "b.txt", "72", "from data"), E, id);

        Map<String, String> want = new HashMap<>();
        want.put("a.txt", "from url");
        want.put("b.txt", "from data");
        // getAttachmentsURL takes the bill id as a string, while the ById calls take a long.
        List<Map<String, Object>> urls = list("getAttachmentsURL", E, String.valueOf(id), P);
        List<Map<String, Object>> simple = list("getSimpleAttachmentsById", E, id, P);
        // Both listings must give the same URL for each file name, and the ByNo listing must equal
        // the ById one.
        assertEquals(byName(urls, "url"), byName(simple, "url"));
        assertEquals(simple, list("getSimpleAttachmentsByNo", E, "ATTSVC-1", P));
        for (Map<String, Object> s : simple) {
            // The simple entries carry only name and url.
            assertEquals(2, s.size());
            // With the \A delimiter, Scanner reads the whole stream as one token, so the
            // downloaded body must equal the text that was written.
            try (Scanner sc = new Scanner(new URL((String) s.get("url")).openStream(), "UTF-8")) {
                assertEquals(want.get(s.get("name")), sc.useDelimiter("\\A").next());
            }
        }
        // Both data listings put the Base64 content under the url key, not a link.
        for (Object m : new Object[]{list("getAttachmentsDataById", E, id, P), list("getAttachmentsDataByNo", E, "ATTSVC-1", P)}) {
            Map<Object, Object> data = byName((List<Map<String, Object>>) m, "url");
            assertEquals(want.keySet(), data.keySet());
            data.forEach((k, v) -> assertEquals(want.get(k), decode(v)));
        }
        // The FFileId path of the first attachment works with both calls: the Base64 call returns
        // its content, and the real-path call returns a local file whose bytes match.
        assertEquals("from url", decode(call("getBase64DataFromURL", path)));
        String real = (String) call("getAttachmentRealPath", path);
        assertEquals("from url", new String(Files.readAllBytes(Paths.get(real)), UTF_8));

        // base data has no billno: ByNo finds it by number
        long type = TestHost.save("fxyz_contracttype", "number", "ATTSVC-T1", "name", "Att type").getLong("id");
        byData("fxyz_contracttype", type, "t.txt", "73", "type file");
        List<Map<String, Object>> t = list("getSimpleAttachmentsByNo", "fxyz_contracttype", "ATTSVC-T1", P);
        assertEquals(1, t.size());
        assertEquals("t.txt", t.get(0).get("name"));
        assertEquals("type file", decode(list("getAttachmentsDataByNo", "fxyz_contracttype", "ATTSVC-T1", P).get(0).get("url")));
    }

    @Test
    void downloadAndSaveFormUrlAnswersTheRecordId() throws Exception {
        long id = bill("2");
        // Here the order is entity, id, panel, url, descriptor; saveAndBindAttachment takes the
        // url first. The result is the new record's key as a Long.
        Object pk = call("downloadAndSaveFormURL", E, id, P, url("attsvc/d.txt", "downloaded"), att("d.txt", "74"));
        assertTrue(pk instanceof Long);
        DynamicObject rec = BusinessDataServiceHelper.loadSingle(pk, "bos_attachment");
        assertEquals(String.valueOf(id), rec.getString("FInterID"));
        // FFileId is relative to TestHost.FILES, so the file is resolved from there.
        assertEquals("downloaded", new String(Files.readAllBytes(new File(TestHost.FILES, rec.getString("FFileId")).toPath()), UTF_8));
    }

    @Test
    void brokenDownloadFailsWithItsReadError() throws Exception {
        long id = bill("8");
        try (ServerSocket server = new ServerSocket(0)) {
            // The reply declares 100 bytes but sends 7 and then the socket closes, so reading the
            // download fails part-way.
            TestHost.answerOnce(server, "HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\npartial", false);
            RuntimeException e = assertThrows(RuntimeException.class, () -> call("saveAndBindAttachment",
                    "http://127.0.0.1:" + server.getLocalPort() + "/f.txt", E, id, P, att("f.txt", "81")));
            // The service's RuntimeException has the IOException from that read as its cause.
            assertInstanceOf(IOException.class, e.getCause());
        }
        // The failed download leaves no attachment on the bill.
        assertTrue(list("getSimpleAttachmentsById", E, id, P).isEmpty());
    }

    @Test
    void bindingCopiesTheSourceFilesToTheTarget() {
        long src = bill("3"), tar = bill("4");
        byData(E, src, "s1.txt", "75", "one");
        byData(E, src, "s2.txt", "76", "second");
        // Binding src's attachmentpanel onto tar's tarpanel answers true; the target rows get the
        // same FFileId and size, so they point at the same stored files.
        assertEquals(true, call("attachmentBindingBill", E, "" + src, P, E, "" + tar, "tarpanel"));
        List<Map<String, Object>> from = list("getAttachmentsURL", E, "" + src, P);
        List<Map<String, Object>> to = list("getAttachmentsURL", E, "" + tar, "tarpanel");
        assertEquals(2, to.size());
        assertEquals(byName(from, "FFileId"), byName(to, "FFileId"));
        assertEquals(byName(from, "size"), byName(to, "size"));
        // A null target entity makes the call answer false rather than throw.
        assertEquals(false, call("attachmentBindingBill", E, "" + src, P, null, "" + tar, "tarpanel"));
    }

    @Test
    void removeDocumentDropsOneAndByIdDropsAll() {
        long id = bill("5");
        // removeDocument identifies the attachment by this fnumber.
        String uid = (String) byData(E, id, "r1.txt", "77", "x").get("fnumber");
        byData(E, id, "r2.txt", "78", "y");
        call("removeDocument", E, id, P, uid);
        List<Map<String, Object>> left = list("getSimpleAttachmentsById", E, id, P);
        assertEquals(1, left.size());
        assertEquals("r2.txt", left.get(0).get("name"));
        // removeDocumentById takes no panel, and afterwards the panel lists nothing.
        call("removeDocumentById", E, id);
        assertTrue(list("getSimpleAttachmentsById", E, id, P).isEmpty());
    }

    @Test
    void uploadFilePostsFieldsAndEveryAttachment() {
        long id = bill("6");
        byData(E, id, "u1.txt", "79", "abc");
        byData(E, id, "u2.txt", "80", "abcdefg");
        Map<String, String> data = new LinkedHashMap<>();
        data.put("title", "Contract");
        data.put("code", "42");
        // Posts to the stub's /form/upload with empty headers, the data fields and each attachment
        // of the panel under the form name file; the stub answers JSON holding fields and files.
        JSONObject res = JSON.parseObject((String) call("uploadFile", TestHost.HOST + "/form/upload",
                new HashMap<String, String>(), data, "file", E, "" + id, P));
        assertEquals(data, res.getJSONObject("fields"));
        Map<Object, Object> sizes = new HashMap<>();
        res.getJSONArray("files").forEach(f -> {
            assertEquals("file", ((JSONObject) f).get("name"));
            sizes.put(((JSONObject) f).get("fileName"), ((JSONObject) f).get("size"));
        });
        Map<Object, Object> want = new HashMap<>();
        // The sizes are byte lengths: 3 for "abc" and 7 for "abcdefg".
        want.put("u1.txt", 3);
        want.put("u2.txt", 7);
        assertEquals(want, sizes);
    }

    @Test
    void noAttachmentsOrUnknownNumberGiveEmptyLists() {
        long id = bill("7");
        // A bill without attachments and an unknown bill number both give empty lists, not null
        // and not an exception.
        assertTrue(list("getAttachmentsURL", E, "" + id, P).isEmpty());
        assertTrue(list("getSimpleAttachmentsById", E, id, P).isEmpty());
        assertTrue(list("getAttachmentsDataById", E, id, P).isEmpty());
        assertTrue(list("getSimpleAttachmentsByNo", E, "ATTSVC-none", P).isEmpty());
        assertTrue(list("getAttachmentsDataByNo", E, "ATTSVC-none", P).isEmpty());
    }
}
