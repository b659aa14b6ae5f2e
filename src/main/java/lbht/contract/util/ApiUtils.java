/*
 * Exchanges other-party master data with a remote JSON service whose envelope root is ESB.
 * sendClientInfo builds the request body from a form's JSON data, executePost sends it over HTTP,
 * and responseJson or responseJsonObject reads the reply. Request and reply share one nesting,
 * ESB, then DATA, then DATAINFOS, then a DATAINFO array, and each record is keyed by UUID, the
 * source record's id. For fxyz_othersidelibrary, responseJson also writes the sync outcome back to
 * the records named by those UUIDs. The class holds no state and every method is static.
 */
package lbht.contract.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class ApiUtils {


    /**
     * 发送post请求
     * @param url
     * @param listHeader
     * @param data
     * @return
     */
    public static String executePost(String url, Map<String, Object> listHeader, String data) {
        // Socket, connect and connection-lease timeouts are each 150000 ms (150 s), so a stalled
        // call can block the caller that long in each phase.
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(150000).setConnectTimeout(150000)
                .setConnectionRequestTimeout(150000).build();
        // 基于默认配置创建 CloseableHttpClient 对象
        CloseableHttpClient httpClient = HttpClients.createDefault();
        // Declared outside the try so the finally block can close it; it stays null if execute
        // fails before a response arrives.
        CloseableHttpResponse response = null;
        HttpEntity httpEntity = null;
        // Stays null when any step in the try throws, so callers get null rather than an exception
        // on failure.
        String responseContent = null;

        // 创建一个post对象
        HttpPost httpPost = new HttpPost(url);

        // 添加请求头header
        // 添加content-type请求头
        httpPost.addHeader("Content-type", "application/json; charset=utf-8");
        httpPost.setHeader("Accept", "application/json");

        // Caller headers are applied after the defaults with setHeader, which replaces a header of
        // the same name, so a map entry such as Accept overrides the JSON default. listHeader must
        // not be null and no value may be null, since toString is called on each.
        for (Map.Entry<String, Object> entry : listHeader.entrySet()) {
            httpPost.setHeader(entry.getKey(), entry.getValue().toString());
        }
        try {

            // 封装post请求参数
            StringEntity stringEntity = new StringEntity(data, "UTF-8");

            stringEntity.setContentType("application/x-www-form-urlencoded");

            httpPost.setEntity(stringEntity);
            httpPost.setConfig(requestConfig);

            // 执行post请求,发送请求,相当于点发送请求
            response = httpClient.execute(httpPost);

            httpEntity = response.getEntity();

            // Reads the whole body as UTF-8 text, which also consumes the entity so the connection
            // can be released.
            responseContent = EntityUtils.toString(httpEntity, "UTF-8");

        } catch (Exception e) {
            // Any failure, whether connect, timeout, I/O or a bad URL, is only printed; the method
            // then returns null.
            e.printStackTrace();
        } finally {
            // 关闭响应和客户端，释放连接
            try {
                if (response != null) {
                    response.close();
                }
                // A new client is created and closed on each call, so no connection is reused
                // between calls.
                httpClient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return responseContent;
    }

    /**
     * Builds the outgoing JSON for one other-party record. Two keys shape it: fxyz_merchants picks
     * the customer ("0") or supplier ("1") layout, and billnotype picks which source fields supply
     * the legal person, name, code and bank data. Any other fxyz_merchants value skips both type
     * blocks but still emits the common fields. Example: fxyz_merchants "1", billnotype
     * fxyz_otherside and a non-empty fxyz_bank give DESC10 from fxyz_legalpersona and a second
     * VALUELIST entry with SPECIALITYCODE B01.
     */
    public static String sendClientInfo(JSONObject dynamicObject,String billnotype) {
        JSONObject jsonObject = new JSONObject();
        JSONObject dataObject = new JSONObject();
        JSONObject datainfos = new JSONObject();
        JSONObject datainfo = new JSONObject();
        JSONArray datas = new JSONArray();
        // Must be present: equals is called on it directly, so a missing key throws
        // NullPointerException.
        String type = dynamicObject.getString("fxyz_merchants"); //其他方类型

        JSONObject data = new JSONObject();
        if(type.equals("0")){

            // Loads the fxyz_customertype record whose id is held in fxyz_customer; its number and
            // zh_CN name become the category code and name.
            DynamicObject customer = BusinessDataServiceHelper.loadSingle(dynamicObject.get("fxyz_customer"), "fxyz_customertype");

            data.put("CATEGORYCODE",customer.getString("number"));
            data.put("CATEGORYNAME", customer.getLocaleString("name").getLocaleValue_zh_CN());
            data.put("DESC12", dynamicObject.getString("fxyz_address"));
            // A missing tax rate is sent as 0 instead of null.
            data.put("DESC14", dynamicObject.getBigDecimal("fxyz_taxrate") != null ? dynamicObject.getBigDecimal("fxyz_taxrate") : 0);
            data.put("DESC28", 0);
            if (billnotype.equals("fxyz_othersidelibrary")) {
                data.put("DESC6", dynamicObject.get("fxyz_legalrepresentativd"));
            } else if (billnotype.equals("fxyz_otherside")) {
                data.put("DESC6", dynamicObject.get("fxyz_legalpersona"));

            }
        }else if(type.equals("1")){
            // Loads the fxyz_supplier record referenced by fxyz_supplier; its number and zh_CN
            // name become the category.
            DynamicObject supplier = BusinessDataServiceHelper.loadSingle(dynamicObject.get("fxyz_supplier"), "fxyz_supplier");
            data.put("CATEGORYCODE", supplier.getString("number"));
            data.put("CATEGORYNAME", supplier.getLocaleString("name").getLocaleValue_zh_CN());
            data.put("DESC9", dynamicObject.getString("fxyz_address"));
            // Set unconditionally, then replaced below when billnotype matches one of the two
            // known types; for any other billnotype this value stays.
            data.put("DESC10", dynamicObject.get("fxyz_legalrepresentativd"));
            data.put("DESC17", 0);
            if (billnotype.equals("fxyz_othersidelibrary")) {
                data.put("DESC10", dynamicObject.get("fxyz_legalrepresentativd"));
            } else if (billnotype.equals("fxyz_otherside")) {
                data.put("DESC10", dynamicObject.get("fxyz_legalpersona"));

            }

        }
        //公共部分
        data.put("DESC2", dynamicObject.getString("fxyz_type").equals("0")? "个人" : "企业");
        // The two bill types keep name and code under different keys: fxyz_mulname or name, each a
        // JSONObject holding a zh_CN entry. An unknown billnotype leaves DESC1 and DESC3 unset.
        if (billnotype.equals("fxyz_othersidelibrary")) {
            JSONObject mulname = (JSONObject) dynamicObject.get("fxyz_mulname");
            data.put("DESC1", mulname.get("zh_CN"));
            data.put("DESC3", dynamicObject.get("fxyz_unifiedsocial"));
        } else if (billnotype.equals("fxyz_otherside")) {
            JSONObject mulname = (JSONObject) dynamicObject.get("name");
            data.put("DESC1", mulname.get("zh_CN"));
            data.put("DESC3", dynamicObject.get("fxyz_codes"));

        }

        JSONObject multicode = new JSONObject();
        JSONArray valuelist = new JSONArray();
        JSONObject value = new JSONObject();
        // Every record gets one VALUELIST entry with the organization number, LISTCODE pk and
        // SPECIALITYCODE F01; fxyz_organization must reference an existing record.
        DynamicObject organization = BusinessDataServiceHelper.loadSingle(dynamicObject.get("fxyz_organization"), "fxyz_organization");
        value.put("DESC1", organization.getString("number"));
        value.put("LISTCODE", "pk");
        value.put("SPECIALITYCODE", "F01"); //pk 是否创建中间交换专用名单 F01
        valuelist.add(value);
        if(type.equals("1")){
            //供应商数据，需要增加账户信息
            JSONObject valueobj = new JSONObject();
            if (billnotype.equals("fxyz_othersidelibrary")) {

                // An account entry is added only if at least one of bank, account or account
                // address is non-empty; all three must be present as strings, since length() is
                // called on each. Its LISTCODE is the source billno.
                if (dynamicObject.getString("fxyz_accountbank").length() > 0 || dynamicObject.getString("fxyz_account").length() > 0 || dynamicObject.getString("fxyz_accountaddress").length() > 0) {
                    valueobj.put("DESC1", dynamicObject.getString("fxyz_accountbank"));
                    valueobj.put("DESC2", dynamicObject.getString("fxyz_account"));
                    valueobj.put("DESC3", dynamicObject.getString("fxyz_accountaddress"));
                    valueobj.put("LISTCODE", dynamicObject.getString("billno"));
                    valueobj.put("SPECIALITYCODE", "B01"); //层级专业编码：账户信息 B01
                    valuelist.add(valueobj);
                }


            } else if (billnotype.equals("fxyz_otherside")) {
                // Same rule, but bank and account come from fxyz_bank and fxyz_accounta.
                if (dynamicObject.getString("fxyz_bank").length() > 0 || dynamicObject.getString("fxyz_accounta").length() > 0 || dynamicObject.getString("fxyz_accountaddress").length() > 0) {
                    valueobj.put("DESC1", dynamicObject.getString("fxyz_bank"));
                    valueobj.put("DESC2", dynamicObject.getString("fxyz_accounta"));
                    valueobj.put("DESC3", dynamicObject.getString("fxyz_accountaddress"));
                    valueobj.put("LISTCODE", dynamicObject.getString("billno"));
                    valueobj.put("SPECIALITYCODE", "B01"); //层级专业编码：账户信息 B01
                    valuelist.add(valueobj);
                }
            }

        }
        multicode.put("VALUELIST", valuelist);

        data.put("MULTICODE", multicode);
        // responseJson later loads the record by this UUID to write the sync result back.
        data.put("UUID", dynamicObject.get("id")); //主键id

        datas.add(data);
        datainfo.put("DATAINFO", datas);
        // PUUID repeats the same id one level up; the DATAINFO array built here holds exactly one
        // element.
        datainfo.put("PUUID", dynamicObject.get("id")); //主键id
        datainfos.put("DATAINFOS", datainfo);
        dataObject.put("DATA", datainfos);
        jsonObject.put("ESB", dataObject);

        return jsonObject.toJSONString();
    }

    /**
     * Reads a reply envelope and returns a message; for fxyz_othersidelibrary it also updates and
     * saves each referenced record. An empty string returns "", RESULT E returns DESC, and any
     * RESULT other than S or E returns "". With several DATAINFO entries the last handled one sets
     * the message: statuses 0 then 1 return the second entry's SYNRESULT.
     */
    public static String responseJson(String jsonStr,String billnotype) {
        String result = "";
        if (jsonStr.length() > 0) {
            JSONObject ipObj = (JSONObject) JSONObject.parseObject(jsonStr).get("ESB");
            // RESULT S means the call itself ran; each entry's SYNSTATUS then decides that
            // record's outcome.
            if (ipObj.get("RESULT").equals("S")) { //接口执行成功
                JSONObject dataJson = (JSONObject) ipObj.get("DATA");
                JSONObject datainfos = (JSONObject) dataJson.get("DATAINFOS");
                JSONArray datainfo = (JSONArray) datainfos.get("DATAINFO");
                for (int i = 0; i < datainfo.size(); i++) {
                    JSONObject info = (JSONObject) datainfo.get(i);
                    // Status 0: for fxyz_othersidelibrary the record gets fxyz_masterdata from
                    // CODE, fxyz_sync 0 and the success text; for other bill types the raw status
                    // "0" is returned.
                    if (info.get("SYNSTATUS").equals("0")) {
                        if (billnotype.equals("fxyz_othersidelibrary")) {
                            result = "成功！";
                            String uuid = info.getString("UUID");
                            // The echoed UUID must be the id of an existing fxyz_othersidelibrary
                            // record, as sendClientInfo sent it.
                            DynamicObject othersidelibrary = BusinessDataServiceHelper.loadSingle(uuid,"fxyz_othersidelibrary");
                            othersidelibrary.set("fxyz_masterdata", info.get("CODE")); //主数据ID
                            othersidelibrary.set("fxyz_sync", 0); //同步状态
                            othersidelibrary.set("fxyz_synresult", result); //同步信息
                            // Each entry is saved on its own, so an error later in the loop leaves
                            // earlier entries saved.
                            SaveServiceHelper.save(new DynamicObject[]{othersidelibrary});

                        } else {
                            result = info.get("SYNSTATUS").toString();
                        }
                    } else if (info.get("SYNSTATUS").equals("1")) {
                        // Status 1 writes only SYNRESULT and fxyz_sync 1; fxyz_masterdata keeps
                        // its old value.
                        if (billnotype.equals("fxyz_othersidelibrary")) {
                            result = info.get("SYNRESULT").toString();
                            String uuid = info.getString("UUID");
                            DynamicObject othersidelibrary = BusinessDataServiceHelper.loadSingle(uuid,"fxyz_othersidelibrary");
                            othersidelibrary.set("fxyz_synresult", result); //同步信息
                            othersidelibrary.set("fxyz_sync", 1); //同步状态
                            SaveServiceHelper.save(new DynamicObject[]{othersidelibrary});

                        } else {
                            result = info.get("SYNRESULT").toString();
                        }
                    } else if (info.get("SYNSTATUS").equals("4")) { //QTB出现异常
                        // Status 4 writes CODE, fxyz_sync 4 and SYNRESULT, like status 0 but
                        // keeping the remote text. Any other status leaves result unchanged.
                        if (billnotype.equals("fxyz_othersidelibrary")) {
                            result = info.get("SYNRESULT").toString();
                            String uuid = info.getString("UUID");
                            DynamicObject othersidelibrary = BusinessDataServiceHelper.loadSingle(uuid,"fxyz_othersidelibrary");
                            othersidelibrary.set("fxyz_masterdata", info.get("CODE")); //主数据ID
                            othersidelibrary.set("fxyz_sync", 4); //同步状态
                            othersidelibrary.set("fxyz_synresult", result); //同步信息
                            SaveServiceHelper.save(new DynamicObject[]{othersidelibrary});
                        } else {
                            result =  info.get("SYNRESULT").toString();
                        }
                    }
                }
            } else if (ipObj.get("RESULT").equals("E")) { //接口未成功
                result = ipObj.get("DESC").toString();

            }
        }
        return result;
    }

    /**
     * Same envelope reading as responseJson, but with no database writes and no empty-input check;
     * it returns 成功 for status 0 and the remote text for 1 or 4, again keeping the last entry's
     * message.
     */
    public static String responseJsonObject(String jsonStr) {
        String result = "";
        JSONObject ipObj = (JSONObject) JSONObject.parseObject(jsonStr).get("ESB");
        if (ipObj.get("RESULT").equals("S")) { //接口执行成功
            JSONObject dataJson = (JSONObject) ipObj.get("DATA");
            JSONObject datainfos = (JSONObject) dataJson.get("DATAINFOS");
            JSONArray datainfo = (JSONArray) datainfos.get("DATAINFO");
            for (int i = 0; i < datainfo.size(); i++) {
                JSONObject info = (JSONObject) datainfo.get(i);
                if (info.get("SYNSTATUS").equals("0")) {
                    result = "成功";
                } else if (info.get("SYNSTATUS").equals("1")) {
                    // A cast rather than toString: SYNRESULT must be a JSON string or absent,
                    // otherwise ClassCastException is thrown.
                    result = (String) info.get("SYNRESULT");
                } else if (info.get("SYNSTATUS").equals("4")) { //QTB出现异常
                    result = (String) info.get("SYNRESULT");
                }
            }
        } else if (ipObj.get("RESULT").equals("E")) { //接口未成功
            result = (String) ipObj.get("DESC");

        }
        return result;
    }


}
