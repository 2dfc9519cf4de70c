/* Stand-in for the host platform (not the platform itself): number formats of an export; this one keeps the values as they are. */
package kd.bos.entity;

public class NumberFormatProvider {
}
