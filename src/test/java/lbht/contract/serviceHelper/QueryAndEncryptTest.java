/*
 * Tests the select-field query, meta table name and CA encryption services, all reached by
 * interface name through TestHost.call, and the locale and JSON helpers of StringUtil. A bill must
 * be saved before its query template, since the query reads the stored bill by contract number.
 * The template helper links each template to the draft contract type and a query group, and the
 * select helper always queries the draft entity.
 */
package lbht.contract.serviceHelper;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.openapi.common.exception.OpenApiException;
import lbht.contract.TestHost;
import lbht.contract.util.StringUtil;

class QueryAndEncryptTest {
    private static final String DRAFT = "fxyz_contract_draft";

    /** A template of group on the draft bill with rows {propname, paramname, level}. */
    private static void template(String group, Object[]... rows) {
        // Each call saves a contract type numbered DRAFT and a group numbered by the group
        // argument, then points the template at both.
        DynamicObject t = TestHost.newRecord("fxyz_query_templete", "number", group, "name", group,
                "fxyz_contract", TestHost.save("fxyz_contracttype", "number", DRAFT, "name", "QE draft"),
                "group", TestHost.save("fxyz_query_group", "number", group, "name", group));
        // The entry collection is created with the template as its parent, so the rows belong to
        // the template record.
        DynamicObjectCollection entry = new DynamicObjectCollection(t.getDynamicObjectType(), t);
        for (Object[] r : rows) {
            // Each row is {property path, output parameter name, level}; a dotted path such as
            // "fxyz_customer.number" reads a field of a referenced record or of an entry row.
            entry.add(TestHost.newRecord("fxyz_query_templete", "fxyz_propname", r[0], "fxyz_paramname", r[1], "fxyz_level", r[2]));
        }
        t.set("fxyz_entryentity", entry);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{t});
    }

    /**
     * The arguments are the group number, the draft entity name and the contract number to look
     * up.
     */
    private static Object select(String group, String contractNo) {
        return TestHost.call("ISelectFieldQueryService", "getSelectField", group, DRAFT, contractNo);
    }

    @Test
    void selectFieldMapsBillByTemplate() {
        DynamicObject bill = TestHost.newRecord(DRAFT, "billno", "QE-B1", "fxyz_contractno", "QE-C1",
                "fxyz_customer", TestHost.save("fxyz_otherside", "number", "QE-CUST", "name", "QE customer"));
        DynamicObjectCollection lines = new DynamicObjectCollection(bill.getDynamicObjectType(), bill);
        lines.add(TestHost.newRecord(DRAFT, "fxyz_qty", 5));
        bill.set("fxyz_entry", lines);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{bill});
        template("QE-GRP", new Object[]{"billno", "code", 1}, new Object[]{"fxyz_entry", "lines", 1},
                new Object[]{"fxyz_entry.fxyz_qty", "qty", 2}, new Object[]{"fxyz_customer.number", "customerNo", 1});
        // Traced: billno "QE-B1" becomes code, the customer's number "QE-CUST" becomes customerNo,
        // and the level-2 row fxyz_entry.fxyz_qty nests qty=5 inside each item of the level-1 list
        // "lines".
        assertEquals("{code=QE-B1, customerNo=QE-CUST, lines=[{qty=5}]}", String.valueOf(select("QE-GRP", "QE-C1")));
        // An unknown group and an unknown contract number both give null rather than an exception.
        assertNull(select("QE-NONE", "QE-C1"));
        assertNull(select("QE-GRP", "QE-NOBILL"));
        // A header field placed at level 2, with no level-1 entry to hold it, makes the service
        // throw OpenApiException.
        template("QE-BAD", new Object[]{"billno", "code", 2});
        assertThrows(OpenApiException.class, () -> select("QE-BAD", "QE-C1"));
    }

    @Test
    void metaTableNameIsTheEntityTable() {
        // The expected table name is the entity name with the prefix "tk_".
        assertEquals("tk_fxyz_contract_draft", TestHost.call("IISCService", "getMetaTableName", DRAFT));
    }

    @Test
    void encryptionRoundTrips() throws Exception {
        // The result must be Base64 text of AES/ECB/PKCS5Padding ciphertext under the UTF-8 bytes
        // of system property lbht.aes.key; AES accepts only 16, 24 or 32 key bytes.
        String aes = (String) TestHost.call("ICAEncryptService", "getCAEncrypt", "qe-secret");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(System.getProperty("lbht.aes.key").getBytes(StandardCharsets.UTF_8), "AES"));
        assertEquals("qe-secret", new String(cipher.doFinal(Base64.getDecoder().decode(aes)), StandardCharsets.UTF_8));
        // Sixteen ASCII characters give a 16-byte key, matching the 16 passed to both SM4 calls.
        String key = "qe-sm4-key-01234";
        String sm4 = (String) TestHost.call("ICAEncryptService", "encryptSM4", "qe-plain", key, 16);
        assertNotEquals("qe-plain", sm4);
        assertEquals("qe-plain", TestHost.call("ICAEncryptService", "decryptSM4", sm4, key, 16));
    }

    @Test
    void stringUtilCopiesLocalesAndWritesJson() {
        OrmLocaleValue name = new OrmLocaleValue();
        name.put("zh_CN", "合同");
        name.put("en_US", "Contract");
        // An OrmLocaleValue comes back equal to the input, while a plain String is rejected with a
        // RuntimeException.
        assertEquals(name, StringUtil.getLocaleString(name));
        assertThrows(RuntimeException.class, () -> StringUtil.getLocaleString("text"));
        DynamicObject type = TestHost.save("fxyz_customertype", "number", "QE-T", "name", "QE type");
        // The record is serialised as a one-element JSON array: a reference becomes its primary
        // key and a multi-language value becomes an object keyed by locale.
        JSONArray json = JSON.parseArray(StringUtil.jsonDynamicObj(
                TestHost.newRecord("fxyz_otherside", "number", "QE-J", "name", name, "fxyz_type", type)));
        assertEquals(1, json.size());
        JSONObject record = json.getJSONObject(0);
        assertEquals("QE-J", record.getString("number"));
        assertEquals(type.getPkValue(), record.getLong("fxyz_type"));
        assertEquals("合同", record.getJSONObject("name").getString("zh_CN"));
    }
}
