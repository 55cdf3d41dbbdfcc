// Stand-in for the host platform's designer element type: the class and display name of one kind of form or entity element.
package kd.bos.metadata.domainmodel;

import kd.bos.dataentity.entity.LocaleString;

public class ElementType {

    private final String id;
    private final String className;
    private final LocaleString name;

    public ElementType(String id, String className, LocaleString name) {
        this.id = id;
        this.className = className;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getClassName() {
        return className;
    }

    public LocaleString getName() {
        return name;
    }
}
