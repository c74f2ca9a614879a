// Stand-in for the host platform's type: how a base-data form is opened.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
