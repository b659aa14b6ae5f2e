// Stand-in for the kd.bos platform class, which can't be had here: a user's company and department from its bos_user record.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The bos_user record's "company" and "dept" reference its bos_adminorg records. */
public class UserServiceHelper {
    public static Map<Long, Long> getCompanyByUserIds(List<Long> userIds) {
        Map<Long, Long> companies = new HashMap<>();
        for (Long userId : userIds) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
            if (user != null && user.get("company") != null) {
                companies.put(userId, user.getLong("company"));
            }
        }
        return companies;
    }

    public static Long getUserMainOrgId(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        return user == null || user.get("dept") == null ? null : user.getLong("dept");
    }
}
