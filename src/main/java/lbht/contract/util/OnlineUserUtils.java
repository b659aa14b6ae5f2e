/*
 * Renders every active session as a JSON array of rows with user, login time, minutes online,
 * organization, tenant and login IP. Sessions come from SessionDBService and the fetch time is
 * logged. A null session list gives a localized failure message instead of JSON.
 */
package lbht.contract.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.session.SessionInfo;
import kd.bos.session.service.SessionDBService;

public class OnlineUserUtils  {
	
	private static Log logger = LogFactory.getLog(OnlineUserUtils.class);
	
	/**
	 * Returns JSON text on success or a plain message on failure, so callers must tell the two
	 * apart.
	 */
	public String renderOnlineUserData() {
		long start = System.currentTimeMillis();	
		String result = "";
		List<SessionInfo> sessionList=SessionDBService.getAllSessions();
		logger.info(String.format("OnlineUserPlugin--getAllSessions,cost:%sms",String.valueOf(System.currentTimeMillis()-start)));	
		
		if(sessionList!=null) {
			List<Map<String, Object>> list = makeLabBySession(sessionList);		
			result = JSON.toJSONString(list);		
		}else {
			// Loaded from the bos-smc-plugin resources under key OnlineUserPlugin_0.
			result = ResManager.loadKDString("查询在线用户失败", "OnlineUserPlugin_0", "bos-smc-plugin");
		}
		
		return result;
	}
	
	private List<Map<String, Object>> makeLabBySession(List<SessionInfo> sessionList) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();	
		if(sessionList!=null) {
			// One reference time for all rows, so online minutes are comparable.
			Date currentTime = new Date();
			for(SessionInfo sessionInfo : sessionList) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("userid", sessionInfo.getUserId());
				map.put("username", sessionInfo.getUserName());
				String loginTimeInSession = sessionInfo.getLoginTime();
				// Rows without a login time carry neither logintime nor onlinetime.
				if(loginTimeInSession!=null && StringUtils.isNotBlank(loginTimeInSession)) {
					Date loginTime=DateUtils.parseDate(loginTimeInSession);
					try {
						// Whole minutes, truncated: a login at 10:00 read at 11:30:59 gives 90; if
						// the parsed date is null the exception is swallowed and onlinetime is
						// left out while logintime is still set.
						int onlineTime = (int) ((currentTime.getTime() - loginTime.getTime()) / (1000 * 60));
						map.put("onlinetime", String.valueOf(onlineTime));				
					}catch (Exception e) {
						//不处理
					}				
					map.put("logintime", loginTimeInSession);
				}
				map.put("org", sessionInfo.getOrgId());
				// The tenant is the current request's account, the same on every row.
				map.put("tenant", RequestContext.get().getAccountId());
				map.put("loginIp", sessionInfo.getLoginIP());
				list.add(map);
			}
		}
		return list;
	}

}
