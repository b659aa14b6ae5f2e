/*
 * Declares recomputing a contract's state from its signing record and archiving it.
 */
package lbht.contract.serviceHelper;

/***
 * @decription : 拆分CA签约服务公共单据
 */
public interface ISignService {
    public void rewriteStatusAndArchive(Long id);
}
