/*
 * Tests document upload to the QYS signing service and forum notification sending, against stub
 * services. setUp snapshots the draft and base app parameters, sets an eid on base, writes a fresh
 * RSA public key to a PEM temp file, saves the forum and main-data config records and creates
 * three users; restore writes the snapshots back. qys must run before any upload, since it stores
 * the key path, the RSA-encrypted token and secret and the private-server flag that the upload and
 * AttachmentServiceImpl.getHeader read. The static fields are shared by every test.
 */
package lbht.contract.serviceHelper;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.*;

import javax.crypto.Cipher;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import lbht.contract.TestHost;
import lbht.contract.exception.BBSNotificationException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.StubServices;

class SignUploadAndNotificationTest {
    static final String P1 = "13977120001", P2 = "13977120002", P3 = "13977120003";
    static AppParam draft, base;
    static Map<String, Object> draftBefore, baseBefore;
    static KeyPair keys;
    static File keyFile;
    static long u1, u2;

    @BeforeAll
    static void setUp() throws Exception {
        TestHost.HOST.length();
        draft = new AppParam(AppMetadataCache.getAppInfo("fxyz_draft").getId(), 100L);
        base = new AppParam(AppMetadataCache.getAppInfo("base").getId(), 100L);
        // Snapshots taken before anything changes, so restore can put both parameter sets back.
        draftBefore = SystemParamServiceHelper.loadAppParameterFromCache(draft);
        baseBefore = SystemParamServiceHelper.loadAppParameterFromCache(base);
        // A copy is changed so that the snapshot in baseBefore stays as it was.
        Map<String, Object> b = new HashMap<>(baseBefore);
        b.put("eid", "eid-7712");
        SystemParamServiceHelper.saveAppParameter(base, b);
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        keys = g.generateKeyPair();
        keyFile = File.createTempFile("qys", ".pem");
        keyFile.deleteOnExit();
        // PEM body: the MIME Base64 encoder wraps the X.509 key at 76 characters per line.
        Files.write(keyFile.toPath(), ("-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n").getBytes());
        // The main-data config carries the stub's account, secret and send path.
        config("fxyz_maindatamethod", "pub-7712", StubServices.PUB_SECRET, "/pubacc/pubsend");
        // The token config leaves account and password empty and keeps only the forum topic URL
        // prefix.
        config("fxyz_token", "", "", "http://bbs.test/topic?id=");
        u1 = user(P1, "oid-7712-1");
        u2 = user(P2, "oid-7712-2");
        // This user has a phone but an empty open id, which the errorPaths test uses for the
        // forum-user error.
        user(P3, "");
    }

    @AfterAll
    static void restore() {
        SystemParamServiceHelper.saveAppParameter(draft, draftBefore);
        SystemParamServiceHelper.saveAppParameter(base, baseBefore);
    }

    static void config(String entity, String account, String password, String url) {
        TestHost.save(entity, "number", "bbs", "name", "bbs", "status", "C", "enable", "1", "createtime", new Date(),
                "fxyz_account", account, "fxyz_password", password, "fxyz_url", url);
    }

    static long user(String phone, String openId) {
        return TestHost.save("bos_user", "number", "u" + phone, "name", "u" + phone, "phone", phone,
                "useropenid", openId, "company", null, "dept", null).getLong("id");
    }

    static void qys(String secret, boolean privateServer) throws Exception {
        // Each call starts again from the original draft parameters, so one test's settings never
        // carry into the next call.
        Map<String, Object> p = new HashMap<>(draftBefore);
        p.put("fxyz_public_key_file", keyFile.getPath());
        p.put("fxyz_qys_token", encrypt(StubServices.QYS_TOKEN));
        p.put("fxyz_qys_secret", encrypt(secret));
        p.put("fxyz_is_private_server", privateServer);
        SystemParamServiceHelper.saveAppParameter(draft, p);
    }

    /**
     * Encrypting with the private key means only the public key in keyFile can recover the text;
     * 1024-bit PKCS#1 padding fits at most 117 bytes of plaintext.
     */
    static String encrypt(String text) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
        return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes("UTF-8")));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> attachment(String billno, byte[] data) {
        Object id = TestHost.save("fxyz_contract_draft", "billno", billno, "fxyz_contractno", billno).getPkValue();
        Map<String, Object> att = new HashMap<>();
        att.put("name", "合同.pdf");
        att.put("uid", "rc-upload-1-7712");
        TestHost.call("IAttachmentService", "saveAndBindAttachmentByData", "fxyz_contract_draft", id, "attachmentpanel", att, data);
        return ((List<Map<String, Object>>) TestHost.call("IAttachmentService", "getAttachmentsURL",
                "fxyz_contract_draft", id.toString(), "attachmentpanel")).get(0);
    }

    /**
     * uploadDocument must return the document id and also write it into the map under
     * qys_documentid and onto the bos_attachment record.
     */
    static String upload(Map<String, Object> att) {
        String id = (String) TestHost.call("IAttachmentService", "uploadDocument", att, "C-7712");
        assertEquals(id, att.get("qys_documentid"));
        assertEquals(id, BusinessDataServiceHelper.loadSingle(att.get("attPkId"), "bos_attachment").getString("fxyz_qys_documentid"));
        return id;
    }

    /**
     * Arguments: topic "t/1", title, body, tag, phones joined by ";" (empty for everyone) and a
     * serial; the reply is JSON with cosmicMsgID and cloudHubMsgID.
     */
    static JSONObject send(String phone, String serial) {
        return JSON.parseObject((String) TestHost.call("IBBSNotificationService", "sendNotification",
                "t/1", "Notice " + serial, "Body", "tag", phone, serial));
    }

    static String serial() {
        // A random serial keeps each message apart from earlier ones under the duplicate check.
        return "sn-" + UUID.randomUUID();
    }

    /**
     * Failures must surface as a RuntimeException with the given message that wraps a
     * BBSNotificationException.
     */
    static void fails(String message, String phone, String serial) {
        RuntimeException e = assertThrows(RuntimeException.class, () -> send(phone, serial));
        assertEquals(message, e.getMessage());
        assertInstanceOf(BBSNotificationException.class, e.getCause());
    }

    @Test
    void uploadDocumentSavesTheDocumentIdWithBothHeaderKinds() throws Exception {
        byte[] data = "pdf-7712".getBytes();
        Map<String, Object> att = attachment("SIGN-7712-1", data);
        Set<String> ids = new HashSet<>();
        // Private servers expect the token under x-qys-accesstoken, public ones under
        // x-qys-open-accesstoken.
        for (boolean privateServer : new boolean[]{true, false}) {
            qys(StubServices.QYS_SECRET, privateServer);
            Map<String, String> h = AttachmentServiceImpl.getHeader();
            assertEquals(StubServices.QYS_TOKEN, h.get(privateServer ? "x-qys-accesstoken" : "x-qys-open-accesstoken"));
            String id = upload(att);
            assertFalse(id.isEmpty());
            ids.add(id);
            // The stub stores each upload under FILES/qys/<id>; the first stored file must hold
            // the original bytes.
            File[] stored = new File(TestHost.FILES, "qys/" + id).listFiles();
            assertArrayEquals(data, Files.readAllBytes(stored[0].toPath()));
        }
        // Uploading the same attachment twice must give two different document ids.
        assertEquals(2, ids.size());
    }

    @Test
    void sendNotificationToAllAndToPhones() {
        // An empty phone list sends to everyone, and the content URL is the host +
        // "/ierp/?formId=fxyz_bbs_notification&param=" + topic.
        JSONObject all = send("", serial());
        MessageInfo m = MessageCenterServiceHelper.getSentMessages().get(all.getLong("cosmicMsgID"));
        assertTrue(m.isToAll());
        assertEquals(TestHost.HOST + "/ierp/?formId=fxyz_bbs_notification&param=t/1", m.getContentUrl());
        assertNotNull(JSON.parseObject(all.getString("cloudHubMsgID")).getJSONObject("data").getString("msgId"));

        String sn = serial();
        // Two phones separated by ";" resolve to users u1 and u2, in that order.
        JSONObject some = send(P1 + ";" + P2, sn);
        m = MessageCenterServiceHelper.getSentMessages().get(some.getLong("cosmicMsgID"));
        assertEquals("Notice " + sn, m.getTitle());
        assertFalse(m.isToAll());
        assertEquals(Arrays.asList(u1, u2), m.getUserIds());
        assertTrue(JSON.parseObject(some.getString("cloudHubMsgID")).getBoolean("success"));
    }

    @Test
    void errorPaths() throws Exception {
        // An unknown phone, a serial reused even for another phone, and a user without an open id
        // must each fail with their own message.
        fails("查无此人", "13977129999", serial());
        String sn = serial();
        send(P1, sn);
        fails("消息重复", P2, sn);
        fails("论坛用户有误！", P3, serial());

        Map<String, Object> att = attachment("SIGN-7712-2", "x".getBytes());
        qys(StubServices.QYS_SECRET, false);
        String id = upload(att);
        // With a wrong secret the upload fails on the signature check, and the id from the earlier
        // successful upload stays in both the map and the attachment record.
        qys("wrong-secret", false);
        RuntimeException e = assertThrows(RuntimeException.class, () -> upload(att));
        assertEquals("签名校验失败", e.getCause().getMessage());
        assertEquals(id, att.get("qys_documentid"));
        assertEquals(id, BusinessDataServiceHelper.loadSingle(att.get("attPkId"), "bos_attachment").getString("fxyz_qys_documentid"));
    }
}
