package kd.macc.aca.algox.costcalc.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.orm.impl.OrmData;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;

/** J29 on data/alloc.json: steel (101) goes into the frame (102), the frame into the bike (103); the trailer (104) is only received. */
class ActMaterialLvlCalcActionTest {

    @BeforeAll
    static void load() {
        OrmData.load("src/test/resources/data/alloc.json");
    }

    private static List<Set<Long>> levels(long period) {
        return new ActMaterialLvlCalcAction().costRecGetMatLvlV1(ActCostCalcArgs.fromJSONString("{\"orgId\":1,"
                + "\"costaccount\":11,\"period\":" + period + ",\"startDate\":\"2025-01-01 00:00:00\","
                + "\"endDate\":\"2025-01-31 23:59:59\"}"));
    }

    private static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    void semiFinishedBeforeProductAndReceivedProductOnLastLevel() {
        assertEquals(Arrays.asList(ids(101L), ids(102L), ids(103L, 104L)), levels(202501L));
    }

    /** A period without allocated material use: the products received in the dates form the only level. */
    @Test
    void periodWithoutMaterialUseGivesReceivedProductsOnly() {
        assertEquals(Collections.singletonList(ids(103L, 104L)), levels(202412L));
    }
}
