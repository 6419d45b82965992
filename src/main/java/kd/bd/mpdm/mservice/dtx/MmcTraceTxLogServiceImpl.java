/*
 * Builds the set of strings under which transaction log records for one bill can be looked up. It
 * adds the entity-qualified id and the bare id. It adds the bill number when the entity has a
 * billno field. It also adds the results of any formulas configured for the entity in
 * mpdm_dtxlogcfg. For formulas, every variable is first mapped to a queryable field path, then all
 * those fields are read in one query of the bill, and each formula is evaluated against the row.
 */
package kd.bd.mpdm.mservice.dtx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.MpdmDyObjUtils;
import kd.bd.mpdm.mservice.api.dtx.IMmcTraceTxLogService;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * <p>
 * mmc 事务日志追踪接口
 * </p>
 */
public class MmcTraceTxLogServiceImpl implements IMmcTraceTxLogService {

    private static final String TRACE_TX_LOG_CONFIG_ENTITY = "mpdm_dtxlogcfg";
    private static final String TRACE_TX_LOG_ENTRY = "entry";
    private static final String FORMULA_FIELD = "formula_tag";
    private static final String BILLNO_FIELD = "billno";
    private static final Log logger = LogFactory.getLog(MmcTraceTxLogServiceImpl.class);

    /**
     * For entity x and pk 100, the first two keys are x#100 and 100. Because a set is returned, a
     * bill number or formula result equal to an existing key adds nothing new.
     */
    @Override
    public Set<String> buildQueryKeys(Object pk, String entityId) {
        Set<String> keys = new HashSet<>(16);

        // 1. 单据的 entityid#billid
        keys.add(entityId + "#" + pk);
        // 2. 单据的 billid 纯判断
        keys.add(String.valueOf(pk));
        // 3. 若实体存在 billno字段，取单据编号
        appendBillnoKey(pk, entityId, keys);
        // 4. 若配置了自定义公式，取公式返回值
        appendFormulaQueryKeys(pk, entityId, keys);

        return keys;
    }

    /**
     * billno 字段 取单据编号
     *
     * @param pk
     * @param entityId
     * @param keys
     * @return void
     */
    private void appendBillnoKey(Object pk, String entityId, Set<String> keys) {
        // An entity without a billno property contributes no number key and skips the query.
        IDataEntityProperty billNoProperty = EntityMetadataCache.getDataEntityType(entityId).findProperty(BILLNO_FIELD);
        if (billNoProperty == null) {
            return;
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                MmcTraceTxLogServiceImpl.class.getName() + "#appendBillnoKey", entityId,
                BILLNO_FIELD, new QFilter[]{new QFilter("id", QCP.equals, pk)}, null)) {
            // Each returned row with a non-empty billno adds that number as a key.
            for (Row row : ds) {
                String billno = row.getString(BILLNO_FIELD);
                if (StringUtils.isNotEmpty(billno)) {
                    keys.add(billno);
                }
            }
        }
    }

    /**
     * 执行自定义公式，取公式的返回值放入 keys中
     *
     * @param pk
     * @param entityId
     * @param keys
     * @return void
     */
    private void appendFormulaQueryKeys(Object pk, String entityId, Set<String> keys) {
        // 1.查询配置
        QFilter entityFilter = new QFilter("bizentity", QCP.equals, entityId);
        Map<Object, DynamicObject> configMap = BusinessDataServiceHelper.loadFromCache(TRACE_TX_LOG_CONFIG_ENTITY, "id,entry.formula_tag", new QFilter[]{entityFilter});
        // With no config for this entity there are no formula keys. Otherwise only the first
        // config the map's iterator yields is read below.
        if (ObjectUtils.isEmpty(configMap)) {
            return;
        }
        // 2.取出该实体的公式集
        DynamicObject config = configMap.values().iterator().next();
        DynamicObjectCollection entryList = config.getDynamicObjectCollection(TRACE_TX_LOG_ENTRY);
        if (ObjectUtils.isEmpty(entryList)) {
            return;
        }
        // 3. 将每个公式所有依赖的自字段集中查询
        Map<String, String> fieldPathMap = collectFormulaFields(entryList, entityId);
        // If no formula variable resolves to a field of the entity, the method returns here, so no
        // formula runs at all, not even one without variables.
        if (fieldPathMap.isEmpty()) {
            return;
        }
        // Different variables can resolve to the same path, so the paths are deduplicated before
        // being joined into the select list.
        String selectFields = String.join(",", new HashSet<>(fieldPathMap.values()));

        // 4. 在当前单据上查询当前单据字段
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                MmcTraceTxLogServiceImpl.class.getName() + "#appendFormulaQueryKeys", entityId,
                selectFields, new QFilter[]{new QFilter("id", QCP.equals, pk)}, null)) {
            // Every formula is evaluated once for each returned row.
            for (Row row : ds) {
                execFormulasByRow(entryList, row, fieldPathMap, keys);
            }
        }
    }

    /**
     * 收集所有公式中依赖的字段,在一次查询中都取出来
     *
     * @param entryList
     * @param entityId
     * @return java.util.Map<java.lang.String, java.lang.String>
     */
    private Map<String, String> collectFormulaFields(DynamicObjectCollection entryList, String entityId) {
        // Keys are the variable names exactly as they appear in the expressions; values are the
        // field paths used to select them. A variable already mapped by an earlier formula is
        // skipped.
        Map<String, String> fieldPathMap = new HashMap<>(16);
        Map<String, IDataEntityProperty> allProps = EntityMetadataCache.getDataEntityType(entityId).getAllFields();

        for (DynamicObject entry : entryList) {
            String formulaStr = entry.getString(FORMULA_FIELD);
            if (StringUtils.isEmpty(formulaStr)) {
                continue;
            }
            CRFormula formulaObj = SerializationUtils.fromJsonString(formulaStr, CRFormula.class);
            if (formulaObj == null || StringUtils.isEmpty(formulaObj.getExpression())) {
                continue;
            }

            String expr = formulaObj.getExpression();
            String[] columns = FormulaEngine.extractVariables(expr);
            if (columns == null) {
                continue;
            }
            for (String col : columns) {
                if (fieldPathMap.containsKey(col)) {
                    continue;
                }
                // A dotted variable is split at its first dot. For material.number, firstSeg is
                // material and suffix is .number, so the field material is located on the entity
                // and .number is appended to its resolved path. A name with no dot, or one
                // starting with a dot, is looked up whole.
                int dotIdx = col.indexOf('.');
                String firstSeg = dotIdx > 0 ? col.substring(0, dotIdx) : col;
                String suffix   = dotIdx > 0 ? col.substring(dotIdx)    : "";

                IDataEntityProperty property = allProps.get(firstSeg);
                // A variable that is not a field of the entity gets no mapping, so it is absent
                // from the variable map when the formulas run.
                if (property != null) {
                    String fullPath = MpdmDyObjUtils.getFieldPath(firstSeg, property.getParent()) + suffix;
                    fieldPathMap.put(col, fullPath);
                }
            }
        }
        return fieldPathMap;
    }

    /**
     * 执行每行的公式,将返回结果加入结果集合
     *
     * @param entryList
     * @param row
     * @param fieldPathMap
     * @param keys
     * @return void
     */
    private void execFormulasByRow(DynamicObjectCollection entryList, Row row,
                                   Map<String, String> fieldPathMap, Set<String> keys) {
        // Values are read from the row by full path but stored under the variable name the
        // expressions use.
        Map<String, Object> variableMap = new HashMap<>(16);
        for (Map.Entry<String, String> e : fieldPathMap.entrySet()) {
            variableMap.put(e.getKey(), row.get(e.getValue()));
        }

        for (DynamicObject entry : entryList) {
            String formulaStr = entry.getString(FORMULA_FIELD);
            if (StringUtils.isEmpty(formulaStr)) {
                continue;
            }
            // Any exception from parsing or evaluating one formula is logged and the loop moves
            // on, so one failing formula does not keep the others from adding keys.
            try {
                CRFormula formulaObj = SerializationUtils.fromJsonString(formulaStr, CRFormula.class);
                if (formulaObj == null || StringUtils.isEmpty(formulaObj.getExpression())) {
                    continue;
                }
                BOSUDFunction[] udFunctions = buildUDFunctions(formulaObj.getExpression());
                Object result = FormulaEngine.execExcelFormula(formulaObj.getExpression(), variableMap, udFunctions);
                // Results are trimmed, and a null or blank result adds no key.
                if (result != null && StringUtils.isNotEmpty(String.valueOf(result).trim())) {
                    keys.add(String.valueOf(result).trim());
                }
            } catch (Exception e) {
                logger.warn("MmcTraceTxLogServiceImpl formula exec error, formula=" + formulaStr, e);
            }
        }
    }

    /**
     * Creates instances only for functions that the expression calls and that are registered in
     * FunctionManage. Unregistered names are skipped, and each instance is given a context built
     * with a null argument.
     */
    private static BOSUDFunction[] buildUDFunctions(String expression) {
        BOSExpression bosExpression = new BOSExpression(expression);
        BOSExpressionContext expContext = new BOSExpressionContext(null); // 无上下文
        FunctionManage funcLib = FunctionManage.get();
        List<BOSUDFunction> instances = new ArrayList<>(4);
        for (String funcName : bosExpression.getFuncs()) {
            if (funcLib.getFuncMap().containsKey(funcName)) {
                instances.add(funcLib.getFuncMap().get(funcName).getInstance(expContext));
            }
        }
        return instances.toArray(new BOSUDFunction[0]);
    }
}
