// Stand-in for the host platform's bill entity type (a main entity shown by a bill form).
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }
}
