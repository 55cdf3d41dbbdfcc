// Stand-in for the host platform's list query description: entity, fields, filters and order of a list query.
package kd.bos.entity.list;

import kd.bos.orm.query.QFilter;

public class QueryBuilder {

    private String entityName;
    private String selectFields;
    private QFilter[] filters = new QFilter[0];
    private String orderBys;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters == null ? new QFilter[0] : filters;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }
}
