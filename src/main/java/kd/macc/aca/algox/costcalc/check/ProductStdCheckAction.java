/*
 * Checks, before a cost calculation, that the product allocation standard covers every cost center
 * of the current org and cost account, and in the "aca" app that the material cost methods on that
 * standard are consistent. doCheck reads the standard bill for the app and drops every cost center
 * that has a matching entry. If any center is left, the check fails and names those centers. Only
 * when every center is covered and the app is "aca" does it group sub-entries by cost center and
 * call checkAllSubEleSet twice and checkBomSetting once. All failures are joined into one
 * description on the single-check context, and the per-object BOM messages are also added as
 * detail results.
 */
package kd.macc.aca.algox.costcalc.check;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.AcaAlgoxElementHelper;
import kd.macc.aca.algox.utils.AcaCalcRangeHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.BomSettingHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 产品分配标准检查
 */
public class ProductStdCheckAction extends AbstractSingleCalcCheckAction {

    /**
     * doCheck never marks the check as passed; it only sets pass to false and the joined message
     * when some step cleared checkFlag, so a clean run leaves the context untouched.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void doCheck() {
        CalcCheckContext context = this.getContext();
        String appNum = context.getAppNum();
        List<Long> costCenters = context.getCostCenterIds();

        // Starts true; any failing step sets it to false, and only the final block reads it.
        boolean checkFlag = true;

        QFilter qfOrg = new QFilter("org", "=", context.getOrgId());
        QFilter qfCostAccount = new QFilter("costaccount", "=", context.getCostAccountId());
        // Together with the org, account and billstatus filters, this keeps only bills whose
        // effectstatus is 1 and billstatus is C.
        QFilter effectStatus = new QFilter("effectstatus", "=", "1");
        QFilter qfBillStatus = new QFilter("billstatus", "=", "C");

        // Becomes true only when no cost center in scope is left without a standard.
        boolean isStd = false;
        DynamicObjectCollection proAllocStds = null;
        // Any appNum other than aca or sca leaves proAllocStds null, so the map stays empty and
        // every center in scope is reported as missing.
        if ("aca".equals(appNum)) {
            proAllocStds = QueryServiceHelper.query("aca_proallocstd", "costaccount,allocentry.costcenter costcenter,allocentry.costdriver costdriver", new QFilter[]{qfOrg, qfCostAccount, qfBillStatus, effectStatus});
        } else if ("sca".equals(appNum)) {
            proAllocStds = QueryServiceHelper.query("sca_proallocstd", "costaccount,allocentry.costcenter costcenter,allocentry.costdriver costdriver", new QFilter[]{qfOrg, qfCostAccount, qfBillStatus, effectStatus});
        }

        //配置分配标准，并且有效的成本中心
        String costCenterNames = "";
        // A row without a cost center is keyed by the account id alone and acts as a default for
        // every center; a row with one is keyed "account@center". For example, account 100 and
        // center 7 give "100@7", and a row without a center gives "100". A duplicate key keeps the
        // last row's driver.
        Map<String, String> proAllocStdMap = new HashMap(8);
        if (proAllocStds != null) {
            Iterator proAllocStdIterator = proAllocStds.iterator();
            while(proAllocStdIterator.hasNext()) {
                DynamicObject proAllocStd = (DynamicObject)proAllocStdIterator.next();
                String costCenter = proAllocStd.getString("costcenter");
                String costAccount = proAllocStd.getString("costaccount");
                String costDriver = proAllocStd.getString("costdriver");
                if (CadEmptyUtils.isEmpty(costCenter)) {
                    proAllocStdMap.put(String.format("%s", costAccount), costDriver);
                } else {
                    proAllocStdMap.put(String.format("%s@%s", costAccount, costCenter), costDriver);
                }
            }
        }

        // With no centers in the context, the list comes from CostCenterHelper.getCostCenterByOrg.
        // Otherwise it is copied into a new ArrayList, so the iterator.remove below does not
        // change the context's own list.
        if (CadEmptyUtils.isEmpty(costCenters)) {
            costCenters = CostCenterHelper.getCostCenterByOrg(context.getOrgId(), new Long[]{4L});
        } else {
            costCenters = Lists.newArrayList(costCenters);
        }

        if (!CadEmptyUtils.isEmpty(costCenters)) {
            Iterator iterator = costCenters.iterator();

            while (iterator.hasNext()) {
                //成本中心
                Long costCenterId = (Long) iterator.next();
                // The center-specific key is tried first and the account-only key second. If only
                // "100" exists, center 7 still finds a driver and is removed. An entry whose cost
                // driver is empty counts as not set, so that center stays in the list.
                String proAllocStd = proAllocStdMap.get(String.format("%s@%s", context.getCostAccountId(), costCenterId));
                if (StringUtils.isEmpty(proAllocStd)) {
                    proAllocStd = proAllocStdMap.get(String.format("%s", context.getCostAccountId()));
                }
                if (!StringUtils.isEmpty(proAllocStd)) {
                    iterator.remove();
                }
            }
        }

        // After the loop the list holds only the uncovered centers, so an empty list means every
        // center has a standard; otherwise their names are loaded for the message.
        if (costCenters != null && costCenters.isEmpty()) {
            isStd = true;
        } else {
            DynamicObjectCollection costCenterDos = QueryServiceHelper.query("bos_costcenter", "name", new QFilter[]{new QFilter("id", "in", costCenters)});
            if (!CadEmptyUtils.isEmpty(costCenterDos)) {
                for (DynamicObject costCenter : costCenterDos) {
                    String name = costCenter.getString("name");
                    // The first name gets no separator, so three centers read "A、B、C" in query
                    // order.
                    if (costCenterNames.length() == 0) {
                        costCenterNames = costCenterNames.concat(name);
                        continue;
                    }
                    costCenterNames = costCenterNames.concat("、").concat(name);
                }
            }
        }

        String checkDesc = "";
        if (!isStd) {
            checkFlag = false;
            // Both messages are filled with the joined names; sca swaps in its own wording of the
            // same rule.
            checkDesc = String.format(ResManager.loadKDString("当前核算组织和成本账簿下，成本中心【%s】“在产品分配标准”未设置，请设置“在产品分配标准”。", "ProductStdCheckAction_12", "macc-aca-algox"), costCenterNames);
            if ("sca".equals(appNum)) {
                checkDesc = String.format(ResManager.loadKDString("当前核算组织和成本账簿下，成本中心【%s】“在制品分配标准”未设置，请设置“在制品分配标准”。", "ProductStdCheckAction_13", "macc-aca-algox"), costCenterNames);
            }
        } else {
            // The detailed method rules run only for aca; sca passes as soon as every center has a
            // standard.
            if (StringUtils.isNotBlank(appNum) && "aca".equals(appNum)) {
                Map<Long, Set<Long>> assemblyMap = new HashMap(8);
                Map<Long, Set<Long>> bomMap = new HashMap(8);
                Map<Long, Set<Long>> costTypeMap = new HashMap(8);

                //1.直接材料（组件清单）成本计算方式设置中，如果存在一种方式设置为“完工材料成本按成本BOM计算”，那么其它都设置为“完工材料成本按成本BOM计算”
                //2.直接材料（组件清单）成本计算方式设置中，一个成本中心各成本要素相同的成本子要素必须按照同是“组件清单计算”或“成本BOM计算”
                //3.成本中心在产品分配标准设置整体品成本计算方式时，成本中心成本类型必须在成本BOM设置中设置
                //"3"：完工材料成本按组件清单计算，"5"：完工材料成本按成本BOM计算
                QFilter qfAssembly = new QFilter("allocentry.productsubentry.costdriverdetail", "in", new String[]{"3", "5"});
                // Reads the product sub-entry rows again, one per sub-element, restricted by
                // qfAssembly to cost-driver details 3 and 5.
                DynamicObjectCollection proAllocStdList = QueryServiceHelper.query("aca_proallocstd", "allocentry.costcenter costcenter,allocentry.productsubentry.subelement subelement,allocentry.productsubentry.costdriverdetail costdriverdetail,allocentry.productsubentry.costtype costtype", new QFilter[]{qfOrg, qfCostAccount, qfAssembly, qfBillStatus, effectStatus});
                if (!CadEmptyUtils.isEmpty(proAllocStdList)) {
                    Iterator proAllocStdListIterator = proAllocStdList.iterator();

                    while (proAllocStdListIterator.hasNext()) {
                        DynamicObject dynamicObject = (DynamicObject) proAllocStdListIterator.next();
                        long costCenter = dynamicObject.getLong("costcenter");
                        long subElement = dynamicObject.getLong("subelement");
                        String costDriverDetail = dynamicObject.getString("costdriverdetail");
                        long costType = dynamicObject.getLong("costtype");
                        // Rows with "3" record their sub-element under the center in assemblyMap.
                        // Rows with "5" and a cost type record it in both costTypeMap and bomMap.
                        // Each "5" row whose cost type CadEmptyUtils judges empty appends the
                        // missing-cost-type message again.
                        if ("3".equals(costDriverDetail)) {
                            assemblyMap.computeIfAbsent(costCenter, (val) -> {
                                return new HashSet();
                            }).add(subElement);
                        } else if ("5".equals(costDriverDetail)) {
                            if (!CadEmptyUtils.isEmpty(costType)) {
                                costTypeMap.computeIfAbsent(costCenter, (val) -> {
                                    return new HashSet();
                                }).add(costType);
                                bomMap.computeIfAbsent(costCenter, (val) -> {
                                    return new HashSet();
                                }).add(subElement);
                            } else {
                                checkFlag = false;
                                checkDesc = checkDesc.concat(ResManager.loadKDString("有成本子要素设置了“完工材料成本按成本BOM计算”，但成本类型未录入，请完善。", "ProductStdCheckAction_5", "macc-aca-algox"));
                            }
                        }
                    }

                    // This id-to-name map is the full set of material sub-elements that each
                    // center must cover under whichever method it uses.
                    Map<Long, String> matSubElement = AcaAlgoxElementHelper.getMatSubElements();
                    String errorMsg = ResManager.loadKDString("成本中心“%1$s”下成本子要素“%2$s”已设置了“完工材料成本按组件清单计算”，则其它物料属性的成本子要素需要使用同一规则。目前检测到成本子要素“%3$s”没有设置，请完善。", "ProductStdCheckAction_3", "macc-aca-algox");
                    // The two rules are checked independently, so a center that appears in both
                    // maps is compared with the full set twice.
                    String errorDesc = this.checkAllSubEleSet(assemblyMap, matSubElement, errorMsg);
                    if (StringUtils.isNotBlank(errorDesc)) {
                        checkFlag = false;
                        checkDesc = checkDesc.concat(errorDesc);
                    }

                    errorMsg = ResManager.loadKDString("成本中心“%1$s”下成本子要素“%2$s”已设置了“完工材料成本按成本BOM计算”，则其它物料属性的成本子要素需要使用同一规则。目前检测到成本子要素“%3$s”没有设置，请完善。", "ProductStdCheckAction_4", "macc-aca-algox");
                    errorDesc = this.checkAllSubEleSet(bomMap, matSubElement, errorMsg);
                    if (StringUtils.isNotBlank(errorDesc)) {
                        checkFlag = false;
                        checkDesc = checkDesc.concat(errorDesc);
                    }


					errorMsg = ResManager.loadKDString("“在产品分配标准”设置为“完工材料成本按成本BOM计算”，但对应成本类型未设置“成本BOM设置”。", "ProductStdCheckAction_14", "macc-aca-algox");
					// Returns, per cost center, the cost objects whose material lacks a BOM
					// setting for a cost type used by that center; an empty map means the BOM rule
					// holds.
					Map<Long, List<String>> errorMap = this.checkBomSetting(costTypeMap, getContext().getOrgId(), context.getCostAccountId(), context.getPeriodId(), context.getManuOrgId());
					if (!CadEmptyUtils.isEmpty(errorMap)) {
						checkFlag = false;
						checkDesc = checkDesc.concat(errorMsg);
						// The summary message is appended once, while every per-object message
						// becomes its own detail row tagged with its cost center.
						for (Map.Entry<Long, List<String>> costCenterErrMsgEntry : errorMap.entrySet()) {
							Long costCenter = costCenterErrMsgEntry.getKey();
							List<String> errMsgs = costCenterErrMsgEntry.getValue();
							for (String errMsg : errMsgs) {
								CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
								info.setCostCenter(costCenter);
								info.setCheckDetailResult(errMsg);
								getSingleCheckContext().getCheckDetailResult().add(info);
							}
						}
					}
                }
            }
        }

        // checkDesc is the concatenation of every failed rule's text, with no separator between
        // them.
        if (!checkFlag) {
            this.getSingleCheckContext().setPass(false);
            this.getSingleCheckContext().setCheckResult(checkDesc);
        }

    }

	/**
	 * 在产品分配标准设置为“完工材料成本按成本BOM计算”时，校验各成本中心下成本核算对象的物料在对应成本类型下是否已有“成本BOM设置”。
	 *
	 * @param costCenterCostTypeMap 成本中心+成本类型
	 * @param orgId                 核算组织
	 * @param costAccountId         成本账簿
	 * @param periodId              会计期间
	 * @param manuOrgId             生产组织
	 * @return 成本中心以及对应校验不通过原因
	 */
    private Map<Long, List<String>> checkBomSetting(Map<Long, Set<Long>> costCenterCostTypeMap, Long orgId, Long costAccountId, Long periodId, Long manuOrgId) {
        // Stays empty when no "5" row had a cost type, so the caller adds nothing.
        Map<Long, List<String>> result = new HashMap(8);
        if (!CadEmptyUtils.isEmpty(costCenterCostTypeMap)) {
            //成本中心下使用的成本类型
            Set<Long> costTypes = new HashSet(8);
            // Cost types from all centers are merged so that a single BOM-setting query covers
            // them all.
            for (Map.Entry<Long, Set<Long>> costCenterCostTypeEntry : costCenterCostTypeMap.entrySet()) {
                costTypes.addAll(costCenterCostTypeEntry.getValue());
            }

            //核算成本对象
            Set<Long> costObjectIds = AcaCalcRangeHelper.getCalcCurPeriodCostobjectRange(orgId, costAccountId, periodId, manuOrgId);
            QFilter idQFilter = new QFilter("id", "in", costObjectIds);

            // Loads every cost object in this period's calculation range, whatever its center; the
            // maps below index it by object, material and center for later lookups.
            DynamicObjectCollection costObjects = QueryServiceHelper.query("cad_costobject", "id,material,name,costcenter,costcenter.name costCenterName", new QFilter[]{idQFilter});

            if (!CadEmptyUtils.isEmpty(costObjects)) {
                Map<Long, String> costObjectIdNameMap = new HashMap(8);//成本对象名称
                Map<Long, String> costCenterIdNameMap = new HashMap(8);//成本中心名称
                Map<Long, Set<Long>> materialCostObjects = new HashMap(8);//物料+成本对象
                Map<Long, Set<Long>> ccMaterials = new HashMap(8);//成本中心+物料
                Map<Long, Set<Long>> ccCostObjectIds = new HashMap(8);//成本中心+成本对象

                Set<Long> materials = new HashSet(8);

                for (DynamicObject costObject : costObjects) {
                    long costObjectId = costObject.getLong("id");
                    String costObjectName = costObject.getString("name");
                    long material = costObject.getLong("material");
                    costObjectIdNameMap.put(costObjectId, costObjectName);

                    // Only centers that own at least one cost object in range get a name here. A
                    // center from costCenterCostTypeMap with no such objects produces no messages
                    // below.
                    long costCenter = costObject.getLong("costcenter");
                    String costCenterName = costObject.getString("costCenterName");
                    costCenterIdNameMap.put(costCenter, costCenterName);

                    //物料+成本对象
                    materialCostObjects.computeIfAbsent(material, (val) -> {
                        return new HashSet();
                    }).add(costObjectId);

                    materials.add(material);

                    //成本中心+物料
                    ccMaterials.computeIfAbsent(costCenter, (val) -> {
                        return new HashSet();
                    }).add(material);

                    ccCostObjectIds.computeIfAbsent(costCenter, (val) -> {
                        return new HashSet();
                    }).add(costObjectId);
                }

                //成本BOM
                DynamicObjectCollection bomSettings = BomSettingHelper.getCostTypeBomSettings(costTypes, materials);

                // Maps each cost type to the materials that have a BOM setting under it.
                Map<Long, Set<Long>> costTypeMatMap = new HashMap(8);
                if (!CadEmptyUtils.isEmpty(bomSettings)) {
                    for (DynamicObject bomSetting : bomSettings) {
                        long costType = bomSetting.getLong("costtype");
                        long material = bomSetting.getLong("material");

                        costTypeMatMap.computeIfAbsent(costType, (val) -> {
                            return new HashSet();
                        }).add(material);
                    }
                }

                // Rebuilt for each cost type, so an object missing BOMs under two cost types is
                // reported twice in its center's list.
                Set<Long> diffCostObjectIds ;
                for (Map.Entry<Long, Set<Long>> ccCostTypeEntry : costCenterCostTypeMap.entrySet()) {
                    Long costCenter = ccCostTypeEntry.getKey();//成本中心
                    String costCenterName = costCenterIdNameMap.get(costCenter);//成本中心名称

                    Set<Long> costTypeSet = ccCostTypeEntry.getValue();//成本类型
                    Set<Long> currMats = ccMaterials.get(costCenter);//当前成本中心物料

                    if (currMats == null) {
                        currMats = new HashSet(0);
                    }
                    for (Long costType : costTypeSet) {
                        //成本BOM设置必须有该成本类型
                        if (costTypeMatMap.containsKey(costType)) {
                            Set<Long> costTypeMats = costTypeMatMap.get(costType);//成本BOM物料

                            if (costTypeMats == null) {
                                costTypeMats = new HashSet(0);
                            }

                            //在产品分配标准用到，但成本BOM中未设置的物料
                            Set<Long> diffMat = Sets.difference(currMats, costTypeMats);

                            diffCostObjectIds = new HashSet<>(8);//在产品分配标准中设置，但成本BOM未设置的成本对象

                            Set<Long> matObjIds;//物料+成本对象
                            if (!CadEmptyUtils.isEmpty(diffMat)) {
                                for (Long materialId : diffMat) {
                                    matObjIds = materialCostObjects.get(materialId);
                                    if (!CadEmptyUtils.isEmpty(matObjIds)) {
                                        // One material can have cost objects in several centers,
                                        // so the intersection keeps only this center's objects.
                                        // The center's set exists here, because a non-empty
                                        // diffMat means the center has materials and therefore
                                        // cost objects.
                                        diffCostObjectIds.addAll(Sets.intersection(matObjIds, ccCostObjectIds.get(costCenter)));
                                    }
                                }
                            }

                            if (!CadEmptyUtils.isEmpty(diffCostObjectIds)) {
                                for (Long diffObjectId : diffCostObjectIds) {
                                    String diffObjectName = costObjectIdNameMap.get(diffObjectId);// 成本对象

                                    // Objects with a blank name are skipped, so they never reach
                                    // the result.
                                    if (StringUtils.isNotBlank(diffObjectName)) {
                                        result.computeIfAbsent(costCenter, (val) -> {
                                            return new ArrayList();
                                        }).add(String.format(ResManager.loadKDString("成本中心“%1$s”成本核算对象“%2$s”在产品分配标准设置为“完工材料成本按成本BOM计算”，但对应成本类型未设置“成本BOM设置”。请维护物料的成本BOM设置。", "ProductStdCheckAction_7", "macc-aca-algox"),
                                                costCenterName, diffObjectName));
                                    }
                                }
                            }
                        } else {
                            //成本BOM未设置，则该成本中心点对象下，全部都不通过
                            Set<Long> costObjs = ccCostObjectIds.get(costCenter);
                            if (costObjs != null) {
                                for (Long costObj : costObjs) {
                                    String costObjName = costObjectIdNameMap.get(costObj);//成本核算对象

                                    if (StringUtils.isNotBlank(costObjName)) {
                                        result.computeIfAbsent(costCenter, (val) -> {
                                            return new ArrayList();
                                        }).add(String.format(ResManager.loadKDString("成本中心“%1$s”成本核算对象“%2$s”在产品分配标准设置为“完工材料成本按成本BOM计算”，但对应成本类型未设置“成本BOM设置”。请维护物料的成本BOM设置。", "ProductStdCheckAction_7", "macc-aca-algox"),
                                                costCenterName, costObjName));
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
        return result;
    }

    /**
     * For each center, compares the sub-elements it set against the full material set and appends
     * one formatted message per incomplete center. The placeholders are the center name, the set
     * names and the missing names. For example, with {1:A,2:B,3:C} and a center that set {1}, the
     * difference is {2,3}, so the message shows "A" and "B,C".
     */
    private String checkAllSubEleSet(Map<Long, Set<Long>> costCenterItems, Map<Long, String> matSubElement, String errorMsg) {
        String errorDesc = "";
        if (!CadEmptyUtils.isEmpty(costCenterItems)) {
            Set<Long> costCenterSet = costCenterItems.keySet();
            // Center names are fetched in one query for all keys; a center without a row formats
            // as null.
            DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter", "id,name", new QFilter[]{new QFilter("id", "in", costCenterSet)});
            Map<Long, String> idNameMap = new HashMap(costCenters.size());
            if (!CadEmptyUtils.isEmpty(costCenters)) {

                for (DynamicObject costCenter : costCenters) {
                    idNameMap.put(costCenter.getLong("id"), costCenter.getString("name"));
                }
            }

            for (Map.Entry<Long, Set<Long>> costCenterSubEleEntry : costCenterItems.entrySet()) {
                Long costCenterId = costCenterSubEleEntry.getKey();
                Set<Long> subEleSet = costCenterSubEleEntry.getValue();
                // The difference runs from the full set to the center's set, so extra sub-elements
                // outside matSubElement never trigger a message; their names come out null in the
                // set list.
                Set<Long> diff = Sets.difference(matSubElement.keySet(), subEleSet);
                if (!diff.isEmpty()) {
                    // The name sets are hash sets, so the join order is not fixed and equal names
                    // merge.
                    Set<String> subEleNameSet = Sets.newHashSetWithExpectedSize(subEleSet.size());
                    Set<String> diffEleNameSet = Sets.newHashSetWithExpectedSize(diff.size());

                    for (Long subEleId : subEleSet) {
                        subEleNameSet.add(matSubElement.get(subEleId));
                    }

                    //本次缺失的的成本子要素
                    for (Long diffEle : diff) {
                        diffEleNameSet.add(matSubElement.get(diffEle));
                    }
                    errorDesc = errorDesc.concat(String.format(errorMsg, idNameMap.get(costCenterId),
                            StringUtils.join(subEleNameSet, ","), StringUtils.join(diffEleNameSet, ",")));
                }
            }
        }
        // Returns an empty string when every center is complete or the map is empty; the caller
        // tests it with isNotBlank.
        return errorDesc;
    }
}
