/*
 * Recomputes a contract's state after CA signing and writes it to both the contract bill and its
 * contract book. It reads every signer entry of one fxyz_contract_sign_detail record and folds
 * confirmer states and the other signers' completion into a state code. That code is saved on the
 * contract bill whose form and id come from the detail's fxyz_draft_bill and fxyz_contract_fid.
 * For state E, the contract book is filled from the contract and its creator, receives the signing
 * attachments, is saved and is then archived. For any other state, only the book's state is
 * updated.
 */
package lbht.contract.serviceHelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * @Description: CA签约服务接口拆分公共方法
 */
public class SignServiceImpl implements ISignService {

    /**
     * 日志对象
     */
    private static final Log LOGGER = LogFactory.getLog(SignServiceImpl.class);

    /**
     * 根据合同的签署数据计算合同整体的状态 后改变（合同簿归档、合同状态改变）
     * @param pkid 签约表单主键
     */
    @Override
    public void rewriteStatusAndArchive(Long pkid){
        //重写合同台账状态，并根据状态执行是否归档
        DynamicObject signDetail = BusinessDataServiceHelper.loadSingle(pkid,"fxyz_contract_sign_detail");

        //查询签署信息
        DataSet caSignerStatus = QueryServiceHelper.queryDataSet(SignServiceImpl.class.getName(), "fxyz_contract_sign_detail",
                "fxyz_entry_ca_sign.fxyz_ca_signer_state, fxyz_entry_ca_sign.fxyz_is_confirmation" ,
                new QFilter("id", "=", pkid).toArray(), null);
        //记录最终状态

        //初始为填写中
        String signStatus = "A";

        // Becomes false as soon as one non-confirming signer has a state other than 3. If there
        // are no such signers, it stays true.
        boolean isOtherComplete = true;

        // Each row is one signer entry of the detail record.
        while(caSignerStatus.hasNext()) {
            Row next = caSignerStatus.next();
            Boolean isConfirmation = next.getBoolean("fxyz_entry_ca_sign.fxyz_is_confirmation");
            String status = next.getString("fxyz_entry_ca_sign.fxyz_ca_signer_state");

            //判断确认人的状态
            if(isConfirmation) {
                //签完为已生效 审批中-生效中 填写中-提交时已签完为已生效 无需计算
                if("3".equals(status)) {
                    // A confirmer in state 3 moves the starting state A to B. Further signed
                    // confirmers leave B as it is.
                    if("A".equals(signStatus)) {
                        signStatus = "B";
                    } else {
                        if("C".equals(status)) {
                            signStatus = "E";
                        }
                    }
                }
            } else {
                //判断签署人的状态
                if(!"3".equals(status)) {
                    isOtherComplete = false;
                }
            }
        }
        // The query is closed before any save so its resources are released.
        caSignerStatus.close();

        //其他签署人全部签完
        if(isOtherComplete) {
            // Worked cases: with every other signer done, no signed confirmer gives C and a signed
            // confirmer gives E. If any other signer is unfinished, the state stays A or B.
            if("A".equals(signStatus)) {
                signStatus = "C";
            } else if("B".equals(signStatus)) {
                signStatus = "E";
            }
        }

        // fxyz_contract_fid is stored as text and parsed as a long. auditdate is loaded only so it
        // can be copied into the charge date.
        DynamicObject contractData = BusinessDataServiceHelper.loadSingle(Long.parseLong(signDetail.getString("fxyz_contract_fid")), signDetail.getString("fxyz_draft_bill"), "fxyz_contractno,fxyz_astate,fxyz_chargedate,auditdate");
        contractData.set("fxyz_astate", signStatus);
        //设置签约成功的日期
        if("E".equals(signStatus)) {
            // The signing date is taken from the contract's audit date.
            contractData.set("fxyz_chargedate", contractData .getDate("auditdate"));
        }
        SaveServiceHelper.save(new DynamicObject[]{contractData});


        //成功后直接将合同簿更新并归档
        QFilter filter = new QFilter("fxyz_contractno","=",contractData.getString("fxyz_contractno")).and(new QFilter("fxyz_identification","=",signDetail.getString("fxyz_draft_bill")));
        // The contract book is matched by contract number together with the draft form id.
        if("E".equals(signStatus)) {
            DynamicObject contractBook = BusinessDataServiceHelper.loadSingle("fxyz_contractparameter", "id,auditdate,creator,fxyz_astate,fxyz_chargedate,fxyz_deposit,fxyz_is_archive,fxyz_filelocation", filter.toArray());

            //绑定附件到合同簿
            DispatchService service = ServiceLookup.lookup(DispatchService.class, "base");
            // The class name contains no format specifiers, so format returns it unchanged and the
            // extra arguments are ignored.
            String factory = String.format(ServiceFactory.class.getName(), "fxyz_contract", Instance.getAppName());
            // Runs through the base app's DispatchService before the book is saved. It copies the
            // draft bill's fxyz_attachment_casign attachments to the book's fxyz_attachment_pof
            // panel, passing the source details first and the target details second.
            Boolean invokeResult = (Boolean) service.invoke(factory, "IAttachmentService", "attachmentBindingBill", new Object[]{signDetail.getString("fxyz_draft_bill"), signDetail.getString("fxyz_contract_fid"), "fxyz_attachment_casign", "fxyz_contractparameter", String.valueOf(contractBook.getLong("id")), "fxyz_attachment_pof"});

            //赋值字段
            DynamicObject user = contractBook.getDynamicObject("creator");
            contractBook.set("fxyz_chargedate", contractData .getDate("auditdate"));
            // The book's creator is also stored as its depositor.
            contractBook.set("fxyz_deposit", user);
            contractBook.set("fxyz_is_archive", true);
            contractBook.set("fxyz_astate", signStatus);
            List<Long> userIds=new ArrayList<Long>();
            userIds.add(user.getLong("id"));
            // The file location combines the creator's company and main organization; for example,
            // company "A" and department "B" give "A_B".
            Long companyId = UserServiceHelper.getCompanyByUserIds(userIds).get(user.getLong("id"));
            Long departmentId = UserServiceHelper.getUserMainOrgId(user.getLong("id"));
            String company = BusinessDataServiceHelper.loadSingle(companyId, "bos_adminorg").getString("name");
            String department = BusinessDataServiceHelper.loadSingle(departmentId, "bos_adminorg").getString("name");
            contractBook.set("fxyz_filelocation",company +"_"+department);
            // The book is saved before the archive operation so that archiving sees the new
            // fields.
            SaveServiceHelper.save(new DynamicObject[]{contractBook});
            try {
                // Archive failures are logged and swallowed. The saved state E and the new field
                // values remain even if archiving fails.
                OperationServiceHelper.executeOperate("archive", "fxyz_contractparameter", new Object[] {contractBook.getLong("id")}, OperateOption.create());
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error(e);
            }
        } else {
            // Only id and state are loaded here, and only the state is overwritten.
            DynamicObject contractBook = BusinessDataServiceHelper.loadSingle("fxyz_contractparameter", "id,fxyz_astate", filter.toArray());
            contractBook.set("fxyz_astate", signStatus);
            SaveServiceHelper.save(new DynamicObject[]{contractBook});
        }

    }
}
