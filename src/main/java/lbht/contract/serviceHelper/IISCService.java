/*
 * Declares the lookup of the database table name behind a metadata entity.
 */
package lbht.contract.serviceHelper;

public interface IISCService {
    public String getMetaTableName(String metaName);
}
