// Replacement for the host platform's simple property interface: a property holding one plain value.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
