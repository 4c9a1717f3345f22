/*
 * Declares a public class with no fields, constructors or methods.
 */
package top.norretor.ser.lang;

public class FileSerializeManage {
}
