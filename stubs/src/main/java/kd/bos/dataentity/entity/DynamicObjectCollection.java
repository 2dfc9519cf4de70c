/* Stand-in for the host platform (not the platform itself): a collection of business objects (entries, multi base data). */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
}
