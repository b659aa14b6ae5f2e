/*
 * Tests the IContractService calls made through TestHost against the stub services: the company
 * lookup, master data sync of records to the /esb/md endpoint, a direct sendData post and the
 * online-user listing. setUp saves two connection configs, kh and gys, with the stub's ESB account
 * and password, plus the organization, customer type and supplier records that the library rows
 * reference. sync turns a record into JSON with StringUtil.jsonDynamicObj and calls
 * sendMasterData. Tests check the returned text, then reload the record to check fxyz_sync and
 * fxyz_synresult. masterDataErrors changes the shared configs and restores them in finally,
 * because other tests sync through them.
 */
package lbht.contract.serviceHelper;

import static org.junit.jupiter.api.Assertions.*;
import static stubs.StubServices.*;

import com.alibaba.fastjson.*;
import java.net.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Future;
import kd.bos.dataentity.entity.*;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionInfo;
import kd.bos.session.service.SessionDBService;
import lbht.contract.TestHost;
import lbht.contract.util.*;
import org.junit.jupiter.api.*;

class ContractServiceTest {
    static final String LIB = "fxyz_othersidelibrary";
    /**
     * Created once in setUp and shared by all tests; masterDataErrors changes kh and gys.
     */
    static DynamicObject kh, gys, org, custType, supp;

    @BeforeAll
    static void setUp() {
        kh = config("CST-KH", "CST HT_TO_MDM_KH");
        gys = config("CST-GYS", "CST HT_TO_MDM_GYS");
        org = TestHost.save("fxyz_organization", "number", "CST-ORG", "name", new LocaleString("组织"));
        custType = TestHost.save("fxyz_customertype", "number", "CST-CT", "name", new LocaleString("客户类"));
        supp = TestHost.save("fxyz_supplier", "number", "CST-SP", "name", new LocaleString("供应商类"));
    }

    static DynamicObject config(String number, String name) {
        // Saves an enabled config with status C, the stub's ESB account and password, and the
        // /esb/md URL of the test host.
        return TestHost.save("fxyz_maindatamethod", "number", number, "name", name, "status", "C", "enable", "1",
                "createtime", new Date(), "fxyz_account", ESB_USER, "fxyz_password", ESB_PASSWORD,
                "fxyz_url", TestHost.HOST + "/esb/md");
    }

    /**
     * fxyz_merchants picks the config: 0 syncs through kh and 1 through gys, while 2 answers empty
     * text. The name goes into fxyz_mulname, where an empty one is rejected.
     */
    static DynamicObject library(String merchants, String name) {
        return TestHost.save(LIB, "billno", "CST-" + merchants + name, "fxyz_merchants", merchants,
                "fxyz_customer", custType, "fxyz_supplier", supp, "fxyz_address", "深圳",
                "fxyz_legalrepresentativd", "周文远", "fxyz_type", "1", "fxyz_mulname", new LocaleString(name),
                "fxyz_unifiedsocial", "91440300CST" + merchants, "fxyz_organization", org,
                "fxyz_accountbank", "招商银行", "fxyz_account", "6225001", "fxyz_accountaddress", "深圳南山");
    }

    static Object sync(DynamicObject record, String billnotype) {
        // Passes the record's JSON text, an empty map, an empty string and the entity name
        // billnotype; an fxyz_otherside record gets a different answer from a library row.
        return TestHost.call("IContractService", "sendMasterData", StringUtil.jsonDynamicObj(record),
                new HashMap<String, Object>(), "", billnotype);
    }

    static DynamicObject reload(DynamicObject record) {
        // Reloads from the store so the test sees the fields sendMasterData wrote, not the
        // in-memory record.
        return BusinessDataServiceHelper.loadSingle(record.getPkValue(), LIB);
    }

    /**
     * Saves right after setting, so the next sync reads the changed config.
     */
    static void set(DynamicObject record, String property, String value) {
        record.set(property, value);
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    @Test
    void companyLookup() throws Exception {
        String body = (String) TestHost.call("IContractService", "getTYCCompanyInfo",
                TestHost.HOST + "/company/search?keyword=" + URLEncoder.encode("青禾", "UTF-8"), TYC_TOKEN);
        JSONObject result = JSON.parseObject(body).getJSONObject("result");
        assertEquals(2, result.getIntValue("total"));
        assertTrue(body.contains("深圳市青禾智能科技有限公司") && body.contains("成都青禾农业发展有限公司"), body);
        // The socket is closed before the call, so nothing listens on that port; the failed lookup
        // answers the service's fixed error text instead of throwing.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertEquals("天眼查接口报错，请联系信息中心客服人员处理!", TestHost.call("IContractService",
                "getTYCCompanyInfo", "http://127.0.0.1:" + port + "/company/search?keyword=x", TYC_TOKEN));
    }

    @Test
    void masterDataSync() {
        // For both merchants values that sync, the stored record gets an MD code of eight digits,
        // fxyz_sync 0 and the success text.
        for (String merchants : new String[]{"0", "1"}) {
            DynamicObject record = library(merchants, "青禾同步" + merchants);
            assertEquals("成功！", sync(record, LIB));
            DynamicObject stored = reload(record);
            assertTrue(stored.getString("fxyz_masterdata").matches("MD\\d{8}"), stored.getString("fxyz_masterdata"));
            assertEquals("0", stored.getString("fxyz_sync"));
            assertEquals("成功！", stored.getString("fxyz_synresult"));
        }
        DynamicObject otherside = TestHost.save("fxyz_otherside", "number", "CST-OS", "name", new LocaleString("蓝鲸"),
                "fxyz_merchants", "1", "fxyz_supplier", supp, "fxyz_address", "上海", "fxyz_type", "1",
                "fxyz_codes", "91310115CST", "fxyz_legalpersona", "陈海峰", "fxyz_organization", org,
                "fxyz_bank", "工商银行", "fxyz_accounta", "6222", "fxyz_accountaddress", "上海浦东");
        // An fxyz_otherside record uses other field names, and its sync answers "0", not the
        // success text.
        assertEquals("0", sync(otherside, "fxyz_otherside"));
    }

    @Test
    void sendData() {
        // The serialised record is a JSON array; its first object is turned into the ESB payload
        // by ApiUtils.sendClientInfo.
        JSONObject record = JSON.parseArray(StringUtil.jsonDynamicObj(library("1", "青禾发送"))).getJSONObject(0);
        Map<String, Object> headers = new HashMap<>();
        headers.put("usercode", ESB_USER);
        headers.put("password", ESB_PASSWORD);
        // sendData answers the reply's DESC text, which is "busy" in the next test.
        assertEquals("成功", TestHost.call("IContractService", "sendData", TestHost.HOST + "/esb/md", headers,
                ApiUtils.sendClientInfo(record, LIB)));
    }

    @Test
    void sendDataClosesItsConnection() throws Exception {
        String body = "{\"ESB\":{\"RESULT\":\"E\",\"DESC\":\"busy\"}}";
        try (ServerSocket server = new ServerSocket(0)) {
            // The stub answers one request with RESULT E and DESC busy and then waits for the
            // client's next byte; -1 means sendData closed the connection after reading.
            Future<Integer> next = TestHost.answerOnce(server, "HTTP/1.1 200 OK\r\n"
                    + "Content-Type: application/json\r\nContent-Length: " + body.length() + "\r\n\r\n" + body, true);
            assertEquals("busy", TestHost.call("IContractService", "sendData", "http://127.0.0.1:" + server.getLocalPort()
                    + "/esb/md", new HashMap<String, Object>(), "{}"));
            assertEquals(-1, next.get());
        }
    }

    @Test
    void onlineUsers() {
        // Sessions are cleared first so that only the two added here are listed, in the order they
        // were added.
        SessionDBService.clearSessions();
        // The login time is 300000 ms (five minutes) ago, which is why onlinetime is "5".
        String login = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 300000));
        for (int i = 0; i < 2; i++) {
            SessionInfo s = new SessionInfo();
            s.setUserId(7001 + i);
            s.setUserName("cst" + i);
            s.setOrgId(100);
            s.setLoginIP("10.0.0." + i);
            // The second session has no login time, and its row then leaves out both logintime and
            // onlinetime.
            s.setLoginTime(i == 0 ? login : null);
            SessionDBService.addSession(s);
        }
        JSONArray rows = JSON.parseArray((String) TestHost.call("IContractService", "getOnlineUser"));
        assertEquals(2, rows.size());
        JSONObject first = rows.getJSONObject(0);
        assertEquals(7001, first.getIntValue("userid"));
        assertEquals("cst0", first.getString("username"));
        assertEquals(login, first.getString("logintime"));
        assertEquals("5", first.getString("onlinetime"));
        assertEquals(100, first.getIntValue("org"));
        // The tenant comes from the account id that TestHost sets on the context.
        assertEquals("tenant-1", first.getString("tenant"));
        assertEquals("10.0.0.0", first.getString("loginIp"));
        JSONObject second = rows.getJSONObject(1);
        assertFalse(second.containsKey("logintime") || second.containsKey("onlinetime"), second.toString());
    }

    @Test
    void masterDataErrors() {
        DynamicObject customer = library("0", "青禾错误");
        DynamicObject rejected = library("0", "");
        // The empty name is rejected with this message; it becomes the sync result and is stored
        // together with fxyz_sync 1.
        assertEquals("名称(DESC1)不能为空", sync(rejected, LIB));
        assertEquals("1", reload(rejected).getString("fxyz_sync"));
        assertEquals("名称(DESC1)不能为空", reload(rejected).getString("fxyz_synresult"));
        assertEquals("", sync(library("2", "青禾其他"), LIB));
        try {
            set(kh, "fxyz_password", "wrong");
            // With a wrong password on kh, a merchants 0 record gets the login error as its
            // result.
            assertEquals("用户名或密码错误", sync(customer, LIB));
            set(kh, "enable", "0");
            // With kh disabled, the customer config is reported as missing.
            assertEquals("没有设置主数据客户的连接配置", sync(customer, LIB));
            set(kh, "enable", "1");
            set(gys, "enable", "0");
            // With gys disabled, a merchants 1 record reports the supplier config as missing.
            assertEquals("没有设置主数据供应商的连接配置", sync(library("1", "青禾无配置"), LIB));
        } finally {
            // Restores kh in memory and saves it at the end, so later tests see both configs
            // enabled with the right password.
            kh.set("fxyz_password", ESB_PASSWORD);
            kh.set("enable", "1");
            set(gys, "enable", "1");
            SaveServiceHelper.save(new DynamicObject[]{kh});
        }
    }
}
