/*
 * Holds one material entry. Id and number can be set and read, and the cost object id can be set
 * and read. Level, aux property and version can only be set.
 */
package kd.macc.aca.algox.costcalc.common;

/**
 * One material of a material level; for products also the cost object.
 */
public class ActCalcMaterial {

    private Long materialId;

    private String materialNumber;

    private int level;

    private Long materialAuxPropId;

    private Long materialVer;

    /**
     * Stays null until setCostObjectId is called; nothing here derives it from the material
     * fields.
     */
    private Long costObjectId;

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public String getMaterialNumber() {
        return materialNumber;
    }

    public void setMaterialNumber(String materialNumber) {
        this.materialNumber = materialNumber;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setMaterialAuxPropId(Long materialAuxPropId) {
        this.materialAuxPropId = materialAuxPropId;
    }

    public void setMaterialVer(Long materialVer) {
        this.materialVer = materialVer;
    }

    public Long getCostObjectId() {
        return costObjectId;
    }

    public void setCostObjectId(Long costObjectId) {
        this.costObjectId = costObjectId;
    }
}
