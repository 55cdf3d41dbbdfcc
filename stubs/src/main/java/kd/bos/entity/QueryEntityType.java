// Replacement for the host platform's query entity type: an entity joined from several entities (none are defined here).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class QueryEntityType extends MainEntityType {

    private final List<MainEntityType> joinEntityTypes = new ArrayList<>();

    public QueryEntityType(String name) {
        super(name);
    }

    public List<MainEntityType> getAllJoinEntityType() {
        return joinEntityTypes;
    }
}
