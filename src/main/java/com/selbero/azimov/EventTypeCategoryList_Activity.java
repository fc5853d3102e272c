/*
 * Declares no members; all behaviour comes from IndexCategoryList_Activity.
 */
package com.selbero.azimov;

@Deprecated
public class EventTypeCategoryList_Activity extends IndexCategoryList_Activity {

}
