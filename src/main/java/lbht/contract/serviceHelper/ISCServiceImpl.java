/*
 * Resolves an entity's metadata through MetadataServiceHelper and returns its alias, which is the
 * name of the data table that stores that entity.
 */
package lbht.contract.serviceHelper;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/***
 * @decription : 服务实现
 */
public class ISCServiceImpl implements IISCService {
    /***
     * @decription ：获取元数据对应的数据表名
     * @param metaName
     * @return
     */
    @Override
    public String getMetaTableName(String metaName){
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(metaName);
        return dataEntityType.getAlias();
    }
}
