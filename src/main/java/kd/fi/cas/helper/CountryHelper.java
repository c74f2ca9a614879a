/*
 * Tells whether a country record is China by its number CN; a null record is not.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 国家地区
 */
public class CountryHelper {

    /**
     * 是否中国
     */
    public static boolean isChina(DynamicObject country) {
        return country != null && "CN".equals(country.getString("number"));
    }
}
