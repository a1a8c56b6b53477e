/*
 * Stand-in for the business platform (not the platform): a field of an entity; the project reads
 * fields by their keys only.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
}
