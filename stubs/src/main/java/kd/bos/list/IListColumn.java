// Stand-in for the host platform's list column interface.
package kd.bos.list;

public interface IListColumn {

    String getKey();

    String getListFieldKey();
}
