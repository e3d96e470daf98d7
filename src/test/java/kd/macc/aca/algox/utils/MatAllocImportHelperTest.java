package kd.macc.aca.algox.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.OrmData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J6 on data/alloc.json: WIP order entry 5002 is cost object 202 of org 1; account 11 is started for aca. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MatAllocImportHelperTest {

    @BeforeAll
    static void load() {
        OrmData.load("src/test/resources/data/alloc.json");
    }

    /** Imported collection lines as matcollect=allocstatus/useqty/useamount. */
    private static String imported() {
        Map<Long, String> m = new TreeMap<>();
        for (DynamicObject r : QueryServiceHelper.query("aca_matalloc", "matcollect,allocstatus,useqty,useamount",
                new QFilter("matcollect", ">", 0L).toArray())) {
            m.put(r.getLong("matcollect"), r.getString("allocstatus") + "/" + r.getBigDecimal("useqty").stripTrailingZeros()
                    .toPlainString() + "/" + r.getBigDecimal("useamount").stripTrailingZeros().toPlainString());
        }
        return m.toString();
    }

    /** Without an orgId option the org is 0: nothing is found or imported. */
    @Test
    @Order(1)
    void noOrgOptionImportsNothing() {
        Map<String, String> r = MatAllocImportHelper.importByWIP(new HashMap<>(), Collections.singletonList(5002L),
                OperateOption.create());
        assertEquals("0", r.get("successQty"));
        assertEquals("{}", imported());
    }

    /** Only the order's line is imported, not the public line or order 5001's line; the count stays "0". */
    @Test
    @Order(2)
    void importsTheOrdersCollectionLines() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("orgId", "1");
        option.setVariableValue("accounts", "[11]");
        Map<String, String> r = MatAllocImportHelper.importByWIP(new HashMap<>(), Collections.singletonList(5002L), option);
        assertEquals("0", r.get("successQty"));
        assertEquals("{10012=2/4/40}", imported());
    }
}
