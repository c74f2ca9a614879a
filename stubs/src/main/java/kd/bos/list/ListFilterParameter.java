// Stand-in for the host platform's type: the filters a list (or a base-data picker) applies to its records.
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;

public class ListFilterParameter extends FilterParameter {
}
