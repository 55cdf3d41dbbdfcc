// Replacement for the host platform's list data provider: runs the list query (entity, fields, filters, order) on the database and returns one page.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {

    private static final int MAX_COUNT = 100000;

    private QueryBuilder queryBuilder = new QueryBuilder();
    private final QueryResult queryResult = new QueryResult();

    /** The rows from start, at most limit of them; the total goes to the query result. */
    public DynamicObjectCollection getData(int start, int limit) {
        QueryBuilder qb = getQueryBuilder();
        String orderBy = getOrderByExpr();
        DynamicObjectCollection all = orderBy == null || orderBy.isEmpty()
            ? QueryServiceHelper.query(qb.getEntityName(), qb.getSelectFields(), qb.getFilters())
            : QueryServiceHelper.query(qb.getEntityName(), qb.getSelectFields(), qb.getFilters(), orderBy);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = Math.max(0, start); i < all.size() && page.size() < limit; i++) {
            page.add(all.get(i));
        }
        // the platform counts a list's rows up to 100000
        queryResult.setDataCount(Math.min(all.size(), MAX_COUNT));
        queryResult.setBillDataCount(Math.min(all.size(), MAX_COUNT));
        queryResult.setCollection(page);
        return page;
    }

    /** The number of rows the list query returns (the query runs when it has not run yet). */
    public int getBillDataCount() {
        if (queryResult.getCollection() == null) {
            getData(0, Integer.MAX_VALUE);
        }
        return queryResult.getBillDataCount();
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /** The list's order ("field asc|desc, ..."), or null. */
    public String getOrderByExpr() {
        return queryBuilder.getOrderBys();
    }
}
