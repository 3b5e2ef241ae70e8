// Stand-in for the platform's entity property (kd.bos): a field of a metadata-typed entity.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
	String getName();

	Class<?> getPropertyType();
}
