/*
 * Tests ISignService.rewriteStatusAndArchive, which reads a sign detail and rewrites the state of
 * its draft contract and of that contract's book (fxyz_contractparameter). make saves the three
 * records and links them: the book shares the contract number, and the detail names the draft
 * entity and holds the contract's primary key as text. run calls the service with the detail's key
 * and reloads the contract and book, so the assertions see only what was saved. The signer rows of
 * each detail decide whether the state becomes A, B, C or E.
 */
package lbht.contract.serviceHelper;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import lbht.contract.TestHost;

class SignServiceTest {
    private static final String DRAFT = "fxyz_contract_draft", DETAIL = "fxyz_contract_sign_detail";
    /**
     * A fixed audit date lets the book's charge date be compared for equality after archiving.
     */
    private static final Date AUDIT = new Date(1700000000000L);
    /**
     * Shared across tests so that each make call gets new bill numbers: SIGN-T-1, SIGN-T-2 and so
     * on.
     */
    private static int seq;
    /**
     * Created once on first use and reused; its company and department feed the book's file
     * location.
     */
    private static DynamicObject user;

    /** Saves contract, book (created by a user of company and dept) and sign detail with rows {state, confirmer}. */
    private static DynamicObject[] make(Object[]... rows) {
        if (user == null) {
            user = TestHost.save("bos_user", "number", "sign-t-user", "name", "Sign T", "phone", "13900007731", "useropenid", "",
                    "company", TestHost.save("bos_adminorg", "number", "sign-t-co", "name", "SignCo"),
                    "dept", TestHost.save("bos_adminorg", "number", "sign-t-dept", "name", "Legal"));
        }
        String no = "SIGN-T-" + (++seq);
        // The contract starts in state A, so any other state afterwards was written by the
        // service.
        DynamicObject contract = TestHost.save(DRAFT, "billno", no, "fxyz_contractno", no, "fxyz_astate", "A", "auditdate", AUDIT);
        // The book names the draft entity in fxyz_identification and has the shared user as
        // creator, whose record the archive reads.
        DynamicObject book = TestHost.save("fxyz_contractparameter", "billno", no, "fxyz_contractno", no,
                "fxyz_identification", DRAFT, "fxyz_astate", "A", "creator", user);
        DynamicObject detail = TestHost.newRecord(DETAIL, "billno", no, "fxyz_draft_bill", DRAFT,
                "fxyz_contract_fid", contract.getPkValue().toString());
        DynamicObjectCollection entry = new DynamicObjectCollection(detail.getDynamicObjectType(), detail);
        for (Object[] row : rows) {
            // Each row is {signer state, is confirmer}; for example {"3", true} is a confirmer at
            // state "3".
            entry.add(TestHost.newRecord(DETAIL, "fxyz_ca_signer_state", row[0], "fxyz_is_confirmation", row[1]));
        }
        detail.set("fxyz_entry_ca_sign", entry);
        SaveServiceHelper.save(new DynamicObject[]{detail});
        return new DynamicObject[]{contract, book, detail};
    }

    private static DynamicObject load(DynamicObject record) {
        return BusinessDataServiceHelper.loadSingle(record.getPkValue(), record.getDynamicObjectType().getName());
    }

    private static DynamicObject[] run(DynamicObject[] made) {
        TestHost.call("ISignService", "rewriteStatusAndArchive", made[2].getPkValue());
        return new DynamicObject[]{load(made[0]), load(made[1])};
    }

    /** The state of contract and book; only E archives the book. */
    private static String state(Object[]... rows) {
        // Whatever the rows, contract and book must end with the same state, and the book is
        // archived exactly when that state is E.
        DynamicObject[] after = run(make(rows));
        String state = after[0].getString("fxyz_astate");
        assertEquals(state, after[1].getString("fxyz_astate"));
        assertEquals("E".equals(state), after[1].getBoolean("fxyz_is_archive"));
        return state;
    }

    @Test
    void signedContractIsArchivedInItsBook() {
        // One confirmer and one signer, both at state "3", the case that leads to E.
        DynamicObject[] made = make(new Object[]{"3", true}, new Object[]{"3", false});
        Map<String, Object> file = new HashMap<>();
        file.put("name", "sign-t.pdf");
        file.put("uid", "rc-upload-1-1");
        // The signed file is bound to the contract's fxyz_attachment_casign field before the run,
        // so archiving has a file to carry over to the book.
        TestHost.call("IAttachmentService", "saveAndBindAttachmentByData", DRAFT, made[0].getPkValue(),
                "fxyz_attachment_casign", file, "signed".getBytes());
        DynamicObject[] after = run(made);
        DynamicObject book = after[1];
        assertEquals("E", after[0].getString("fxyz_astate"));
        assertEquals("E", book.getString("fxyz_astate"));
        assertTrue(book.getBoolean("fxyz_is_archive"));
        // After archiving, the charge date comes from the contract's audit date and the depositor
        // is the book's creator.
        assertEquals(AUDIT, book.getDate("fxyz_chargedate"));
        assertEquals(user.getPkValue(), book.getDynamicObject("fxyz_deposit").getPkValue());
        // The file location joins the creator's company and department names with "_": "SignCo" +
        // "_" + "Legal".
        assertEquals("SignCo_Legal", book.getString("fxyz_filelocation"));
        // The contract's signed attachment must now be listed once under the book's
        // fxyz_attachment_pof field.
        List<?> files = (List<?>) TestHost.call("IAttachmentService", "getSimpleAttachmentsById",
                "fxyz_contractparameter", book.getPkValue(), "fxyz_attachment_pof");
        assertEquals(1, files.size());
        assertEquals("sign-t.pdf", ((Map<?, ?>) files.get(0)).get("name"));
        assertTrue(OperationServiceHelper.getExecutedOperations()
                .contains("archive fxyz_contractparameter [" + book.getPkValue() + "]"));
    }

    @Test
    void statusFollowsSigners() {
        // Rows are {state, is confirmer}: state "3" means done and "1" or "2" means not yet.
        Object[] confirmed = {"3", true}, unconfirmed = {"1", true}, signed = {"3", false}, unsigned = {"2", false};
        // With no signer rows the expected state is C.
        assertEquals("C", state());
        assertEquals("E", state(confirmed, signed, signed));
        // A confirmer not yet done, with every signer done, gives C; the reverse case below gives
        // B.
        assertEquals("C", state(unconfirmed, signed));
        assertEquals("B", state(confirmed, signed, unsigned));
        // When neither the confirmer nor the signer is done, the state stays A.
        assertEquals("A", state(unconfirmed, unsigned));
    }
}
