// Stand-in for the host platform's cached values of a filter panel: the fast-search conditions last entered.
package kd.bos.filter;

import kd.bos.entity.filter.FilterKeyValueCollections;

public class FilterContainerFilterValues {

    private FilterKeyValueCollections fastFilterValues;

    public FilterKeyValueCollections getFastFilterValues() {
        return fastFilterValues;
    }

    public void setFastFilterValues(FilterKeyValueCollections fastFilterValues) {
        this.fastFilterValues = fastFilterValues;
    }
}
