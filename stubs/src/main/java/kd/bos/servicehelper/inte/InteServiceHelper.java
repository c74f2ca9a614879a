// Stand-in for the host platform's type: a user's regional settings; the stand-in's users share the plain formats.
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {
    public static FormatObject getUserFormat(long userId) {
        return new FormatObject();
    }
}
