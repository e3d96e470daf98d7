package kd.macc.aca.algox.costcalc.common;

import java.util.HashSet;
import java.util.Set;

/**
 * One issue edge of the nested material check: the material issued to its parent, with the
 * allocation bills of the edge and the path walked so far.
 */
public class MatNestModel {

    private Long materialId;

    private String materinalNum;

    private Long parentId;

    private String parentNum;

    private String path;

    private String numberPath;

    private Set<Long> billNos = new HashSet<>();

    /**
     * The key of the edge, parentId@materialId.
     */
    public String getMaterialKey() {
        return parentId + "@" + materialId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public String getMaterinalNum() {
        return materinalNum;
    }

    public void setMaterinalNum(String materinalNum) {
        this.materinalNum = materinalNum;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getParentNum() {
        return parentNum;
    }

    public void setParentNum(String parentNum) {
        this.parentNum = parentNum;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getNumberPath() {
        return numberPath;
    }

    public void setNumberPath(String numberPath) {
        this.numberPath = numberPath;
    }

    public Set<Long> getBillNos() {
        return billNos;
    }
}
