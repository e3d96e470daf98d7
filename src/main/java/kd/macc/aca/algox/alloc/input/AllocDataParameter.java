/*
 * Serializable holder of the lookups that allocation functions read while they process rows: bill
 * scopes, material element pairs, standard values, product-group materials and dimensions, plus a
 * few run flags. The processor fills it through the setters and hands it to AllocFunction.setPara.
 * The getters return the stored maps and sets themselves, not copies, so any change made through
 * them is seen by every function holding this parameter.
 */
package kd.macc.aca.algox.alloc.input;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.macc.aca.algox.enums.ScaAllocEnum;

/**
 * 分配函数的输入参数
 */
public class AllocDataParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Bill id -> (cost driver id -> allocation scope keys "material@auxpty"). */
    private Map<Long, Map<Long, Set<String>>> collDataMap;

    /** Material key -> "element@subelement". */
    private Map<String, String> matIdToPairMap;

    /** Cost driver key -> (value key -> standard value). */
    private Map<String, Map<String, BigDecimal>> allocStdValueColls;

    /** Product group id -> materials of the group. */
    private Map<Long, Set<String>> productGroupMatSet;

    /**
     * Null until setAllocDims is called; there is no default set.
     */
    private Set<String> allocDims;

    /**
     * Starts empty and has no setter, so callers add entries through getPageParamMap and the map
     * itself is never null.
     */
    private Map<String, Object> pageParamMap = new HashMap<>();

    private String processingAllocEntity;

    /**
     * Defaults to the confirm status of ScaAllocEnum until setAllocStatus replaces it; the setter
     * accepts any string, null included.
     */
    private String allocStatus = ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue();

    /**
     * A primitive, so it reads 0 until setAllocor is called.
     */
    private long allocor;

    /**
     * False unless setReworkAllocSelf(true) is called.
     */
    private boolean reworkAllocSelf;

    public Map<Long, Map<Long, Set<String>>> getCollDataMap() {
        return collDataMap;
    }

    public void setCollDataMap(Map<Long, Map<Long, Set<String>>> collDataMap) {
        this.collDataMap = collDataMap;
    }

    public Map<String, String> getMatIdToPairMap() {
        return matIdToPairMap;
    }

    public void setMatIdToPairMap(Map<String, String> matIdToPairMap) {
        this.matIdToPairMap = matIdToPairMap;
    }

    public Map<String, Map<String, BigDecimal>> getAllocStdValueColls() {
        return allocStdValueColls;
    }

    public void setAllocStdValueColls(Map<String, Map<String, BigDecimal>> allocStdValueColls) {
        this.allocStdValueColls = allocStdValueColls;
    }

    public Map<Long, Set<String>> getProductGroupMatSet() {
        return productGroupMatSet;
    }

    public void setProductGroupMatSet(Map<Long, Set<String>> productGroupMatSet) {
        this.productGroupMatSet = productGroupMatSet;
    }

    public Set<String> getAllocDims() {
        return allocDims;
    }

    public void setAllocDims(Set<String> allocDims) {
        this.allocDims = allocDims;
    }

    public Map<String, Object> getPageParamMap() {
        return pageParamMap;
    }

    public void setProcessingAllocEntity(String processingAllocEntity) {
        this.processingAllocEntity = processingAllocEntity;
    }

    public String getAllocStatus() {
        return allocStatus;
    }

    public void setAllocStatus(String allocStatus) {
        this.allocStatus = allocStatus;
    }

    public long getAllocor() {
        return allocor;
    }

    public void setAllocor(long allocor) {
        this.allocor = allocor;
    }

    public boolean isReworkAllocSelf() {
        return reworkAllocSelf;
    }

    public void setReworkAllocSelf(boolean reworkAllocSelf) {
        this.reworkAllocSelf = reworkAllocSelf;
    }
}
