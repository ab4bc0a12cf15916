/*
 * Declares an empty class with no fields or methods.
 */
package com.galvanor.YFJYStudentWeb.interf;

public class DownLoadManager {

}
