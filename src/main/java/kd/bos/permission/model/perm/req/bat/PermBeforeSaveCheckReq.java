package kd.bos.permission.model.perm.req.bat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.permission.enums.EnumsImportType;

/**
 * Data read from an import sheet, to be checked before it is saved.
 * needCheckBeanList (or needCheckBeanMap, keyed by number) holds the rows; checkNeedParamMap the
 * lookup data the check uses; keyFieldList the fields that match existing data on override.
 */
public class PermBeforeSaveCheckReq<T> {
    private EnumsImportType enumsImportType;
    private List<String> keyFieldList;
    private List<T> needCheckBeanList;
    private Map<String, T> needCheckBeanMap;
    private Map<String, Object> checkNeedParamMap = new HashMap<>(16);

    public EnumsImportType getEnumsImportType() {
        return enumsImportType;
    }

    public void setEnumsImportType(EnumsImportType enumsImportType) {
        this.enumsImportType = enumsImportType;
    }

    public List<String> getKeyFieldList() {
        return keyFieldList;
    }

    public void setKeyFieldList(List<String> keyFieldList) {
        this.keyFieldList = keyFieldList;
    }

    public List<T> getNeedCheckBeanList() {
        return needCheckBeanList;
    }

    public void setNeedCheckBeanList(List<T> needCheckBeanList) {
        this.needCheckBeanList = needCheckBeanList;
    }

    public Map<String, T> getNeedCheckBeanMap() {
        return needCheckBeanMap;
    }

    public void setNeedCheckBeanMap(Map<String, T> needCheckBeanMap) {
        this.needCheckBeanMap = needCheckBeanMap;
    }

    public Map<String, Object> getCheckNeedParamMap() {
        return checkNeedParamMap;
    }

    public void setCheckNeedParamMap(Map<String, Object> checkNeedParamMap) {
        this.checkNeedParamMap = checkNeedParamMap;
    }
}
