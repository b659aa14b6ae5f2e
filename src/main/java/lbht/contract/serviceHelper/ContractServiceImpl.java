/*
 * Wraps the outbound HTTP calls used by contract work. A company-information lookup is sent as a
 * GET with an Authorization token and one-second timeouts, and an empty reply becomes a fixed
 * error text for the caller. Customer or supplier master data is posted with the account, password
 * and URL taken from enabled rows of fxyz_maindatamethod. There is also a generic post, and online
 * users are rendered through OnlineUserUtils. Posting and reply filtering are handed to ApiUtils,
 * and the caller's header map is filled in along the way.
 */
package lbht.contract.serviceHelper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import lbht.contract.util.ApiUtils;
import lbht.contract.util.OnlineUserUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * @Description: 服务实现
 */
public class ContractServiceImpl implements IContractService {
    private static final Log logger = LogFactory.getLog(ContractServiceImpl.class);
    /**
     * The value is in milliseconds, as RequestConfig reads it. It is used alike for waiting on the
     * pool, connecting and reading, so a slow endpoint fails after about one second in any of
     * these phases.
     */
    private static final int CONNECTION_TIMEOUT = 1000;

    /**
     * 天眼查查询公司信息
     * @param url           查询的接口地址
     * @param token         接口身份校验token
     * @return 查询结果，接口报错时返回提示信息
     */
    @Override
    public String getTYCCompanyInfo(String url, String token) {
        // executeGet returns "" for any exception while sending, reading or closing. A successful
        // reply whose body is empty therefore also gets replaced by the error text.
        String companyInfo = executeGet(url, token);
        if("".equals(companyInfo)) {
            companyInfo = "天眼查接口报错，请联系信息中心客服人员处理!";
        }
        return companyInfo;
    }

    /**
     * 发送主数据
     * @param masterInfo        主数据信息
     * @param listHeader        请求头
     * @param data              请求主数据参数对象
     * @param billnotype        单据类型
     */
    @Override
    public String sendMasterData(Object masterInfo, Map<String, Object> listHeader, String data, String billnotype) {
        String result = "";

        // masterInfo must serialize to a JSON array whose first element is an object. Only element
        // 0 is used, and a non-array or an empty array throws here.
        JSONArray jsonArray = (JSONArray) JSONArray.parse(masterInfo.toString());
        JSONObject jsonObject = (JSONObject) jsonArray.get(0);
        // fxyz_merchants picks the target below: "0" goes to the customer branch and "1" to the
        // supplier branch.
        String type = jsonObject.getString("fxyz_merchants");

        // The request body is rebuilt from that first element and the bill type, and it replaces
        // the value passed in as data.
        data = ApiUtils.sendClientInfo(jsonObject,billnotype);

        // Only rows with status C and enable 1 qualify. Each row holds one target's account,
        // password and URL, and the targets are told apart by a code contained in the row's name.
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and(new QFilter("enable", "=", "1"));
        QFilter[] filters = {qFilter};
        DynamicObject[] maindatamethod = BusinessDataServiceHelper.load("fxyz_maindatamethod", "number,name,fxyz_password,fxyz_account,fxyz_url",filters);

        // With no config rows or another type, result stays empty and responseJson gives "".
        if(maindatamethod.length > 0){
            // A type other than "0" or "1" skips both branches, so nothing is posted and an empty
            // result is filtered.
            if(type.equals("0")){
                //客户
                List<DynamicObject> temp = Arrays.asList(maindatamethod).stream().filter(t -> t.getString("name").contains("HT_TO_MDM_KH")).collect(Collectors.toList());
                // If several rows contain the customer code, only the first one in load order is
                // used.
                if(temp.size() > 0){
                    // The credentials are written into the caller's map, so that map keeps
                    // usercode and password after the call.
                    listHeader.put("usercode",temp.get(0).getString("fxyz_account"));
                    listHeader.put("password",temp.get(0).getString("fxyz_password"));
                    //提交数据到主数据系统
                    result = ApiUtils.executePost(temp.get(0).getString("fxyz_url"),listHeader,data);
                }else{ return "没有设置主数据客户的连接配置"; }
            }else if(type.equals("1")) {
                //供应商
                List<DynamicObject> temp = Arrays.asList(maindatamethod).stream().filter(t -> t.getString("name").contains("HT_TO_MDM_GYS")).collect(Collectors.toList());
                // The supplier branch mirrors the customer branch, using the rows that contain the
                // supplier code. It returns its own message when none match.
                if(temp.size() > 0){
                    listHeader.put("usercode",temp.get(0).getString("fxyz_account"));
                    listHeader.put("password",temp.get(0).getString("fxyz_password"));
                    //提交数据到主数据系统
                    result = ApiUtils.executePost(temp.get(0).getString("fxyz_url"),listHeader,data);
                }else{ return "没有设置主数据供应商的连接配置"; }
            }
        }
        //过滤返回信息
        return ApiUtils.responseJson(result,billnotype);
    }

    /**
     * Sends one GET with the token as the raw Authorization header and reads the body as UTF-8.
     * The body is returned whatever the HTTP status is.
     */
    private String executeGet(String url, String token) {
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(CONNECTION_TIMEOUT)    // 设置请求超时时间
                .setConnectTimeout(CONNECTION_TIMEOUT)    // 设置连接超时时间
                .setSocketTimeout(CONNECTION_TIMEOUT)    // 设置读取超时时间
                .build();
        // A new client is built on every call and closed in finally, so no connection is reused
        // between lookups.
        CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        String result = null;
        try {
            HttpGet get = new HttpGet(url);
            get.setHeader("Authorization", token);
            get.setConfig(requestConfig);
            HttpResponse response = httpClient.execute(get);
            HttpEntity entity = response.getEntity();
            result = EntityUtils.toString(entity, "utf-8");
        } catch (Exception e) {
            logger.info("天眼查接口报错：" + e.getMessage());
            result = "";
        } finally {
            if (httpClient != null) {
                try {
                    httpClient.close();
                } catch (IOException e) {
                    logger.info("天眼查接口报错：" + e.getMessage());
                    // A failure on close also discards a body that was already read, and the call
                    // is reported as failed.
                    result = "";
                }
            }
        }
        return result;
    }

    @Override
    public String sendData(String url, Map<String, Object> listHeader,Object data){
        // Both the request and the raw reply are printed to standard error as well as sent and
        // returned.
        System.err.println(data.toString());
        String result = ApiUtils.executePost(url,listHeader,data.toString());
        System.err.println(result);
        // Unlike sendMasterData, the reply is filtered without a bill type.
        return ApiUtils.responseJsonObject(result);
    }

    @Override
    public String getOnlineUser() {
        return new OnlineUserUtils().renderOnlineUserData();
    }
}
