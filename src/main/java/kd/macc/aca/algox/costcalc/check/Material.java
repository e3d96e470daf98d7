package kd.macc.aca.algox.costcalc.check;

/**
 * 嵌套领用检查的物料节点：父物料（耗用方）领用子物料，path 为 "@id@id@" 形式的领用链
 */
public class Material {

    private long parentId;

    private long materialId;

    private long costCenterId;

    private String path;

    public long getParentId() {
        return parentId;
    }

    /** A null id is stored as 0, the value the walk treats as "no parent". */
    public void setParentId(Long parentId) {
        this.parentId = parentId == null ? 0L : parentId;
    }

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId == null ? 0L : materialId;
    }

    public void setCostCenterId(long costCenterId) {
        this.costCenterId = costCenterId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** One node per issue relation: the path the walk sets is not part of it. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Material)) {
            return false;
        }
        Material m = (Material) o;
        return parentId == m.parentId && materialId == m.materialId && costCenterId == m.costCenterId;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(parentId, materialId, costCenterId);
    }
}
