package lbht.contract.serviceHelper;

import java.util.Map;

/**
 * @Description: 合同相关服务接口
 */
public interface IContractService {

    /**
     * 天眼查查询公司信息
     * @param url           查询的接口地址
     * @param token         接口身份校验token
     * @return String
     */
    public String getTYCCompanyInfo(String url, String token);
    /**
     * 发送主数据
     * @param masterInfo    主数据信息
     * @param listHeader    请求头
     * @param data    		请求主数据参数对象
     * @param billnotype    单据类型
     * @return resultJson   返回结果
     */
    public String sendMasterData(Object masterInfo, Map<String, Object> listHeader, String data, String billnotype);



    /**
     * 发送数据
     * @param url         	请求URL
     * @param listHeader    请求头
     * @param data        	请求数据
     * @return resultJson   返回结果
     */
    public String sendData(String url, Map<String, Object> listHeader, Object data);
    /**
     * ContractServiceImpl returns the online-user data rendered by a new OnlineUserUtils on each
     * call; nothing is cached between calls.
     */
    public String getOnlineUser();
}
